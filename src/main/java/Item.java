/**
 * Builds an item whose stats come from its type number. loadType sets category, baseValue,
 * upgradeCost, price, name, description and the icon animations: types 0–6 use category 1, 7–13
 * category 0, 14–15 category 2, 16–17 category 3 and 18–24 category 4. getPower adds a level bonus
 * from bonusTable. upgradeCopy makes and caches the next-tier item through advanceType. getCost
 * prices each type as a base plus a step per level.
 */
public final class Item {

	public int type;

	public int category;

	/**
	 * Strength before the level bonus; types 20–24 never set it, so it stays 0 for them.
	 */
	private int baseValue;

	/**
	 * Row index into bonusTable; getPower falls back to baseValue when it is outside 0–5.
	 */
	public int level = 0;

	/**
	 * -1 for types 6 and 13, where advanceType has no next tier. Types 14 and above leave it at 0.
	 */
	public int upgradeCost;

	public int price;

	public int quantity = 1;

	/**
	 * Rows are indexed by level, and column 2 is the bonus getPower adds: 0, 2, 4, 6, 8, 10.
	 * getBonusEntry hands out rows 0–4 only, so the last row matters only to getPower.
	 */
	private static int[][] bonusTable = {

    {2, 50, 0},

    {3, 100, 2},

    {5, 200, 4},

    {7, 500, 6},

    {10, 1000, 8},

    {0, 0, 10}

  };

	public String name;

	public String description;

	public util.Animation icon;

	public util.Animation baseIcon;

	public boolean selected = false;

	public Item nextTier;

	public Item(int type) {
		this.type = type;
		loadType();
	}

	/**
	 * Sets every stat from type; the constructor and advanceType call it. A type with no case
	 * leaves icon as it was.
	 */
	private void loadType() {
		switch (type) {
		case 0:
			category = 1;
			baseValue = 15;
			upgradeCost = 10;
			price = 10;
			name = "铁剑";
			description = "攻击力 +15";
			icon = util.Animation.load("wuqi1.anim");
			icon.playByName("icon", 0);
			break;
		case 1:
			category = 1;
			baseValue = 35;
			upgradeCost = 15;
			price = 100;
			name = "青铜剑";
			description = "攻击力 +35";
			icon = util.Animation.load("wuqi2.anim");
			icon.playByName("icon", 0);
			break;
		case 2:
			category = 1;
			baseValue = 55;
			upgradeCost = 35;
			price = 350;
			name = "狱火剑";
			description = "攻击力 +55";
			icon = util.Animation.load("wuqi3.anim");
			icon.playByName("icon", 0);
			break;
		case 3:
			category = 1;
			baseValue = 70;
			upgradeCost = 70;
			price = 800;
			name = "碧血剑";
			description = "攻击力 +70";
			icon = util.Animation.load("wuqi4.anim");
			icon.playByName("icon", 0);
			break;
		case 4:
			category = 1;
			baseValue = 85;
			upgradeCost = 100;
			price = 1500;
			name = "七星剑";
			description = "攻击力 +85";
			icon = util.Animation.load("wuqi5.anim");
			icon.playByName("icon", 0);
			break;
		case 5:
			category = 1;
			baseValue = 100;
			upgradeCost = 150;
			price = 3000;
			name = "倚天剑";
			description = "攻击力 +100";
			icon = util.Animation.load("wuqi6.anim");
			icon.playByName("icon", 0);
			break;
		case 6:
			category = 1;
			baseValue = 130;
			upgradeCost = -1;
			price = 0;
			name = "轩辕剑";
			description = "攻击力 +130";
			icon = util.Animation.load("wuqi7.anim");
			icon.playByName("icon", 0);
			break;
		case 7:
			category = 0;
			baseValue = 15;
			upgradeCost = 10;
			price = 10;
			name = "布衣";
			description = "防御力 +15";
			icon = util.Animation.load("prop4.anim");
			icon.playByName("icon", 0);
			break;
		case 8:
			category = 0;
			baseValue = 30;
			upgradeCost = 15;
			price = 100;
			name = "蚕衣";
			description = "防御力 +30";
			icon = util.Animation.load("prop5.anim");
			icon.playByName("icon", 0);
			break;
		case 9:
			category = 0;
			baseValue = 45;
			upgradeCost = 35;
			price = 200;
			name = "轻甲";
			description = "防御力 +45";
			icon = util.Animation.load("prop6.anim");
			icon.playByName("icon", 0);
			break;
		case 10:
			category = 0;
			baseValue = 60;
			upgradeCost = 70;
			price = 500;
			name = "古铜甲";
			description = "防御力 +60";
			icon = util.Animation.load("prop24.anim");
			icon.playByName("icon", 0);
			break;
		case 11:
			category = 0;
			baseValue = 75;
			upgradeCost = 100;
			price = 1000;
			name = "锁子甲";
			description = "防御力 +75";
			icon = util.Animation.load("prop25.anim");
			icon.playByName("icon", 0);
			break;
		case 12:
			category = 0;
			baseValue = 90;
			upgradeCost = 150;
			price = 3000;
			name = "金丝甲";
			description = "防御力 +90";
			icon = util.Animation.load("prop26.anim");
			icon.playByName("icon", 0);
			break;
		case 13:
			category = 0;
			baseValue = 130;
			upgradeCost = -1;
			price = 0;
			name = "龙纹袍";
			description = "防御力 +130";
			icon = util.Animation.load("prop27.anim");
			icon.playByName("icon", 0);
			break;
                
                
		case 14:
			category = 2;
			baseValue = 50;
			name = "小血瓶";
			description = "回复体力50";
			icon = util.Animation.load("prop9.anim");
			icon.playByName("icon", 0);
			break;
		case 15:
			category = 2;
			baseValue = 150;
			name = "大血瓶";
			description = "回复体力150";
			icon = util.Animation.load("prop7.anim");
			icon.playByName("icon", 0);
			break;
		case 16:
			category = 3;
			baseValue = 60;
			name = "小魔法瓶";
			description = "回复法力60";
			icon = util.Animation.load("prop10.anim");
			icon.playByName("icon", 0);
			break;
		case 17:
			category = 3;
			baseValue = 160;
			name = "大魔法瓶";
			description = "回复法力160";
			icon = util.Animation.load("prop8.anim");
			icon.playByName("icon", 0);
			break;
		case 18:
			category = 4;
			baseValue = 10;
			name = "钱币";
			description = "钱币";
			icon = util.Animation.load("prop11.anim");
			icon.playByName("icon", 0);
			break;
		case 19:
			category = 4;
			baseValue = 100;
			name = "钱袋";
			description = "钱袋";
			icon = util.Animation.load("prop12.anim");
			icon.playByName("icon", 0);
			break;
		case 20:
			category = 4;
			name = "技能卷轴";
			description = "技能卷轴";
			icon = util.Animation.load("prop16.anim");
			icon.playByName("icon", 0);
			break;
		case 21:
			category = 4;
			name = "怀表";
			description = "怀表";
			icon = util.Animation.load("prop15.anim");
			icon.playByName("icon", 0);
			break;
		case 22:
			category = 4;
			name = "甲玉";
			description = "锻造防具的必需品";
			icon = util.Animation.load("prop32.anim");
			icon.playByName("icon", 0);
			break;
		case 23:
			category = 4;
			name = "宝石";
			description = "能够强化武器和防具";
			icon = util.Animation.load("prop33.anim");
			icon.playByName("icon", 0);
			break;
		case 24:
			category = 4;
			name = "剑玉";
			description = "锻造武器的必需品";
			icon = util.Animation.load("prop34.anim");
			icon.playByName("icon", 0);
		}

		// Loaded after the switch, so every item gets it, even one whose type matched no case.
		baseIcon = util.Animation.load("prop0.anim");
		baseIcon.playByName("0", 0);
	}

	/**
	 * Both icons share one position, so the base is drawn under the item icon.
	 */
	public final void setPosition(int x, int y) {
		icon.posX = x;
		icon.posY = y;

		baseIcon.posX = x;
		baseIcon.posY = y;
	}

	/**
	 * For example, baseValue 70 at level 3 gives 70 + 6 = 76.
	 */
	public final int getPower() {
		if ((level < 0) || (level >= bonusTable.length)) {
			return baseValue; // level outside the table
		}
		return baseValue + bonusTable[level][2];
	}
    
        
	/** 获得强化后的强度 */
	public final int getPower(int lv) {
		if ((lv < 0) || (lv >= bonusTable.length)) {
			return baseValue; // level outside the table
		}
		return baseValue + bonusTable[lv][2];
	}

	/** 强化表项 */
	public final int[] getBonusEntry() {
		// Returns null from level 5 on, where there is no later row to reach.
		if (level > 4) {
			return null;
		}
		return bonusTable[level];
	}

	/**
	 * Built once and cached, so later calls return the same object even if this item's level has
	 * changed since. Types with no advanceType case give a copy of the same type at level 0.
	 */
	public final Item upgradeCopy() {
		if (nextTier == null) {
			nextTier = new Item(type);
			nextTier.advanceType();
		}

		return nextTier;
	}

	public final int getCost() {
		// For example, type 2 at level 3 costs 2500 + 3*30 = 2590. Types 6, 13 and those without a
		// case cost 0.
		switch (type) {
		case 0:
			return 100 + level * 10;
		case 1:
			return 1000 + level * 20;
		case 2:
			return 2500 + level * 30;
		case 3:
			return 4000 + level * 40;
		case 4:
			return 6000 + level * 50;
		case 5:
			return 8000 + level * 60;

		case 7:
			return 100 + level * 10;
		case 8:
			return 1000 + level * 20;
		case 9:
			return 3000 + level * 30;
		case 10:
			return 4000 + level * 40;
		case 11:
			return 6000 + level * 50;
		case 12:
			return 8000 + level * 60;
		}
		return 0;
	}

	public final void advanceType() {
		// Moves 0–5 and 7–12 up by one type; 6, 13 and higher stay as they are.
		switch (type) {
		case 0:
			type = 1;
			break;
		case 1:
			type = 2;
			break;
		case 2:
			type = 3;
			break;
		case 3:
			type = 4;
			break;
		case 4:
			type = 5;
			break;
		case 5:
			type = 6;
			break;
		case 7:
			type = 8;
			break;
		case 8:
			type = 9;
			break;
		case 9:
			type = 10;
			break;
		case 10:
			type = 11;
			break;
		case 11:
			type = 12;
			break;
		case 12:
			type = 13;
		}

		loadType();
		// Reset after loadType, so the new tier starts with no bonus.
		level = 0;
	}
}
