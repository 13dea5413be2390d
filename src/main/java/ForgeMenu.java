/*
 * Runs a forge and shop screen with four tabs: weapons and armour from the player's bag,
 * consumables from the bag, and a fixed shop list. setTab builds the item list, icons, animations
 * and cached stat texts for a tab, and paint draws the list, a description strip, player stats,
 * the action panel, popups and effects from that state. onKeyPressed sends each key through
 * handleKey, then recomputes the key hint and the attack and defence texts. Gold, bag, equipment,
 * hp and mp are read and changed directly on MapScene.player. While a popup message is up, it
 * takes every key until it is dismissed, confirmed with soft key 1 or cancelled with soft key 2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.Animation;

public final class ForgeMenu {

    /* ref */ public GameCanvas canvas;

    /* data */
    public static byte TAB_ATTACK = 0;   // 攻击选项卡
    /**
     * Tab ids run 0 to 3 in screen order, and the LEFT and RIGHT handling steps tab by one and
     * clamps it to TAB_ATTACK..TAB_SHOP.
     */
    public static byte TAB_DEFENSE = 1;  // 防御选项卡
    public static byte TAB_CONSUMABLE = 2; // 消耗品选项卡
    public static byte TAB_SHOP = 3;      // 商店选项卡
    /**
     * Rows of the current tab. On the weapon, armour and consumable tabs these are the bag's own
     * Item objects, so a change made through a row (level, quantity, type) changes the bag entry
     * too. On the shop tab they are fresh Items built by setTab.
     */
    private Vector items = new Vector();

    /**
     * Reloaded on every setTab call. paint sets panelAnim's frame per tab before drawing, and
     * menuAnim's frame records which action (1 forge, 2 enhance, 3 equip, 4 sell) the open panel
     * points at; frame 0 means closed.
     */
    public static Animation panelAnim;  // 面板动画
    public static Animation menuAnim;   // 菜单动画

    private String levelText;   // 等级：X

    private String attackText;  // 攻击：

    private String defenseText; // 防御：

    /**
     * Written by setTab and also stepped directly by the LEFT/RIGHT keys before setTab reloads the
     * list.
     */
    private byte tab; // 当前选项卡

    /**
     * Index into items. scrollTop <= selected <= scrollTop + 4 is kept by the UP/DOWN handling so
     * the selected row is one of the five drawn.
     */
    private int selected;  // 当前选中项
    private int scrollTop; // 列表首个可见项
    /**
     * X positions of two copies of a description too wide for the strip; marqueeX2 at -1000 means
     * the second copy is not scrolling yet.
     */
    private int marqueeX;  // 跑马灯X
    private int marqueeX2; // 跑马灯X2
    /**
     * Power of the selected item minus the equipped item's power, recomputed whenever the
     * selection moves; paint shows it next to the stat text.
     */
    private int attackDelta;   // 攻击差异（预览）
    private int defenseDelta; // 防御差异（预览）
    /**
     * When not null, a centred popup is shown and handleKey routes every key to the popup first.
     */
    private String message; // 消息

    /* UI 状态 */
    private boolean actionOpen = false; // 操作面板打开标志
    /**
     * Set only together with a question message (buy or sell); tells handleKey that soft key 1
     * must perform the action rather than just close the popup.
     */
    private boolean confirmPending = false; // 确认等待标志
    /**
     * Template Items kept only for their icons, drawn beside the stock counts in the forge and
     * enhance panels.
     */
    private Item materialIcon;        // 装备材料图标
    private Item gemIcon;             // 升级宝石图标
    private Item coreIcon;            // 核心图标
    /**
     * Drawn behind the forge and enhance detail panels, centred horizontally and vertically within
     * the 70 pixel panel.
     */
    private Image background;          // 背景

    // 缓存的材料数量（用于更新 HUD）
    private int materialStock;   // 装备材料
    private int gemStock;    // 升级
    private int coreStock;  // 锻造

    // 特效动画

    private Vector effects = new Vector();  // 效果 动画

    // 滚动提示动画
    private Animation scrollUpAnim;   // 向上滚动动画
    private Animation scrollDownAnim; // 向下滚动动画

    // 按键提示
    private String hint = null;

    /**
     * Only stores the canvas. setTab creates the animations, icons, texts and list that paint and
     * the key handlers read, so it has to run before either of them.
     */
    public ForgeMenu(GameCanvas core) {
        canvas = core;
    }

    // 加载选项卡清单
    public final void setTab(byte category) {
        // The bag-derived lists are rebuilt from scratch here, so calling setTab again picks up
        // items added or removed elsewhere.
        this.tab = category;
        items.removeAllElements();
        // Restarts the description scroller: the first copy begins 30 pixels in and the second is
        // parked at -1000, which paint treats as inactive.
        marqueeX = 30;
        marqueeX2 = -1000;

        // 更新状态文字
        this.levelText = "等级：" + MapScene.player.level;
        // Totals are base stat plus the equipped item's getPower(); onKeyPressed rebuilds these
        // two texts after each key on the equipment tabs, while levelText changes only here.
        this.attackText = "攻击：" + (MapScene.player.attackPower + MapScene.player.weapon.getPower());
        this.defenseText = "防御：" + (MapScene.player.baseDefense + MapScene.player.armor.getPower());

        // 加载动画
        this.panelAnim = Animation.load("uiprop.anim");
        // The scroll arrows are copies of panelAnim so they can play their own "up" and "down"
        // sequences without disturbing the frame paint sets on panelAnim.
        this.menuAnim = Animation.load("propui2.anim");

        // 初始化滚动提示动画
        this.scrollUpAnim = this.panelAnim.copy();
        this.scrollUpAnim.playByName("up", 0);
        this.scrollUpAnim.posX = 120;
        this.scrollUpAnim.posY = 68;
        this.scrollDownAnim = this.panelAnim.copy();
        this.scrollDownAnim.playByName("down", 0);
        this.scrollDownAnim.posX = 120;
        this.scrollDownAnim.posY = 176;

        // 初始化材料图标
        this.materialIcon = new Item(22);
        // The three ids match the material types counted in countStock: 22 for materials, 23 for
        // gems, 24 for cores.
        this.gemIcon = new Item(23);
        this.coreIcon = new Item(24);

        // 加载背景
        this.background = Animation.loadImage("j22.png");

        // 加载商品
        if (tab == TAB_SHOP) {
            // Shop rows are built fresh on each visit with fixed prices; buying creates or adds a
            // separate Item, so these templates never enter the bag themselves.
            Item smallHpPotion = new Item(14);
            smallHpPotion.price = 200;
            items.addElement(smallHpPotion);

            Item largeHpPotion = new Item(15);
            largeHpPotion.price = 500;
            items.addElement(largeHpPotion);

            Item smallMpPotion = new Item(16);
            smallMpPotion.price = 200;
            items.addElement(smallMpPotion);

            Item largeMpPotion = new Item(17);
            largeMpPotion.price = 500;
            items.addElement(largeMpPotion);

            // 购买装备材料
            Item materials = new Item(22);
            // Stack items sell as bundles: quantity is how many one purchase gives, and paint
            // shows the count next to the name when it is above 1.
            materials.quantity = 10;
            materials.price = 1000;
            items.addElement(materials);

            // 购买核心
            Item cores = new Item(24);
            cores.quantity = 10;
            cores.price = 1000;
            items.addElement(cores);

            // 购买升级
            Item gems = new Item(23);
            gems.quantity = 5;
            gems.price = 800;
            items.addElement(gems);

            Item bronzeSword = new Item(1);
            bronzeSword.price = 1200;
            items.addElement(bronzeSword);

            Item topSword = new Item(6);
            topSword.price = 7200;
            items.addElement(topSword);

            Item silkRobe = new Item(8);
            silkRobe.price = 1200;
            items.addElement(silkRobe);

            Item topRobe = new Item(13);
            topRobe.price = 7200;
            items.addElement(topRobe);
        } else if (tab == TAB_ATTACK) {
            // Category 1 items go to the weapon tab and category 0 to the armour tab; the equipped
            // one is listed in the same position as any other, and paint marks it in red.
            for (int i = 0; i < MapScene.player.bag.size(); i++) {
                Item item = (Item) MapScene.player.bag.elementAt(i);
                if (item.category == 1) {
                    if (item == MapScene.player.weapon) {
                        items.addElement(item);
                    } else {
                        items.addElement(item);
                    }
                }
            }
        } else if (tab == TAB_DEFENSE) {
            for (int i = 0; i < MapScene.player.bag.size(); i++) {
                Item item = (Item) MapScene.player.bag.elementAt(i);
                if (item.category == 0) {
                    if (item == MapScene.player.armor) {
                        items.addElement(item);
                    } else {
                        items.addElement(item);
                    }
                }
            }
        } else {
            // Consumable tab keeps only the listed type ids, which cover the potions and the three
            // material types, so materials can be inspected here but only categories 2 and 3 can
            // be used.
            for (int i = 0; i < MapScene.player.bag.size(); i++) {
                Item item = (Item) MapScene.player.bag.elementAt(i);
                if (item.type == 14 || item.type == 15
                        || item.type == 16 || item.type == 17
                        || item.type == 22 || item.type == 23
                        || item.type == 24) {
                    items.addElement(item);
                }
            }
        }

        // Selection, scroll position, panel state and deltas reset with the list so indices from
        // the previous tab cannot point past the new list.
        selected = 0;
        scrollTop = selected;
        actionOpen = false;
        attackDelta = 0;
        defenseDelta = 0;
        // The delta preview compares the first row against whatever is equipped in the same slot;
        // for a row that is neither weapon nor armour both deltas stay 0.
        if (items.size() > 0) {
            Item item = (Item) items.elementAt(selected);
            if (item.category == 1) {
                attackDelta = item.getPower() - MapScene.player.weapon.getPower();
                defenseDelta = 0;
            } else if (item.category == 0) {
                attackDelta = 0;
                defenseDelta = item.getPower() - MapScene.player.armor.getPower();
            }
        }

        // 计算材料数量
        countStock();

        // The hint follows the same priority as opening the action panel: forge if affordable,
        // otherwise enhance, otherwise equip if not already worn. When all three fail, no hint is
        // shown. It reads items.elementAt(selected), so it relies on the tab list holding at least
        // one row.
        hint = null;
        if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
            Item cur = (Item) items.elementAt(selected);
            if (canForge(cur)) {
                hint = "按5键锻造";
            } else if (canEnhance(cur)) {
                hint = "按5键强化";
            } else if (cur != MapScene.player.weapon && cur != MapScene.player.armor) {
                hint = "按5键装备";
            }
        }
    }

    // 统计背包中的材料数量
    private void countStock() {
        // Sums quantities over every matching bag entry, so the HUD shows totals. It is called
        // again after forging and enhancing so the counts reflect what was just spent.
        materialStock = 0;
        gemStock = 0;
        coreStock = 0;
        for (int i = 0; i < MapScene.player.bag.size(); i++) {
            Item item = (Item) MapScene.player.bag.elementAt(i);
            if (item.type == 22) {
                materialStock += item.quantity;
            } else if (item.type == 23) {
                gemStock += item.quantity;
            } else if (item.type == 24) {
                coreStock += item.quantity;
            }
        }
    }

    // 绘制商店菜单
    public final void paint(Graphics g) {

        // Full-screen clip is restored first because the previous frame may have left a narrower
        // clip from the detail panels or the marquee.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(0x3B2919);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(202, 156, 73);
        // List area: five rows of 19 pixels from y = 69 fit inside this 118 pixel tall box.
        g.fillRect(12, 68, 216, 118);

        // 商品描述（跑马灯）绘制块
        g.setColor(0, 0, 0);
        g.fillRect(12, 190, 216, 20);

        // 绘制状态块
        g.fillRect(10, 221, 220, 73);

        // Filled from the selected row while the list is drawn, and the strip below is drawn only
        // when it holds text.
        String description = "";

        /* 绘制列表 */
        for (int i = scrollTop, yy = 69;
                i < items.size() && i < scrollTop + 5; ++i, yy += 19) {

            Item item = (Item) items.elementAt(i);

            // The selected row is highlighted darker while the action panel is open, brighter
            // otherwise. For equipment the strip shows its power instead of the item description.
            if (selected == i) {
                if (actionOpen) {
                    g.setColor(0x98, 0x60, 0x33);
                } else {
                    g.setColor(0xFF, 0xDE, 0x76);
                }
                g.fillRect(12, yy - 2, 216, 22);
                description = item.description;
                // 对于装备，描述改为显示攻击/防御力值
                if (item.category == 0) {
                    // 防具
                    description = "防御力：" + item.getPower();
                } else if (item.category == 1) {
                    // 武器
                    description = "攻击力：" + item.getPower();
                }
            }

            // Equipped items are drawn in red on the equipment tabs, matching the equipped label
            // written beside them.
            if ((tab == TAB_ATTACK || tab == TAB_DEFENSE) && (item == MapScene.player.weapon || item == MapScene.player.armor)) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }

            if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
                // 绘制名称、强化等级（如果 >0）
                if (item.level > 0) {
                    g.drawString("+" + item.level + " " + item.name, 90, yy, 0);
                } else {
                    g.drawString(item.name, 90, yy, 0);
                }

                // 显示装备状态
                if (item == MapScene.player.armor || item == MapScene.player.weapon) {
                    g.drawString("已装备", 170, yy, 0);
                } else {
                    g.drawString("未装备", 170, yy, 0);
                }
            } else if (tab == TAB_CONSUMABLE) {
                g.drawString(item.name, 90, yy, 0);
                g.drawString(String.valueOf(item.quantity), 180, yy, 0);
            } else {
                // Shop rows show the price at x = 180; bundle rows also show how many units one
                // purchase gives.
                if (item.quantity > 1) {
                    g.drawString(item.name + " " + item.quantity + "个", 90, yy, 0);
                    g.drawString(String.valueOf(item.price), 180, yy, 0);
                } else {
                    g.drawString(item.name, 90, yy, 0);
                    g.drawString(String.valueOf(item.price), 180, yy, 0);
                }
            }

            // 绘制图标
            item.icon.drawAt(g, 0, 0, 43, yy + 9);

            // The drawn position is stored on the icon so the forge and enhance handlers can place
            // their success effect next to this row's icon.
            item.icon.posX = 43;
            item.icon.posY = yy + 9;

            // 重置裁剪区
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        }

        if (description.length() > 0) {
            g.setColor(0xFFFFFF);
            int len = g.getFont().stringWidth(description);
            // Text narrower than 210 pixels is centred and still. Wider text scrolls 2 pixels per
            // frame inside a clip that matches the black strip.
            if (len < 210) {
                // 文本适合面板 - 在 y=192（面板内）居中
                g.drawString(description,
                             (canvas.getWidth() - len) / 2, 192, 0);
            } else {
                // Example with a 240 pixel wide canvas and a 300 pixel description: marqueeX falls
                // from 30 by 2 each frame. Once marqueeX + 300 < 120 (marqueeX below -180) and the
                // second copy is off screen, marqueeX2 restarts at 230, so a second copy trails in
                // from the right. The same test on the second copy later restarts the first.
                marqueeX -= 2;
                if (marqueeX + len < canvas.getWidth() / 2
                        && marqueeX2 + len < 0) {
                    marqueeX2 = 230;
                }
                g.setClip(12 + 2, 190, 212, 20);
                g.drawString(description, marqueeX, 192, 0);
                // The second copy only moves after its first restart; until then it stays at the
                // -1000 sentinel.
                if (marqueeX2 > -1000) {
                    marqueeX2 -= 2;
                    if (marqueeX2 + len < canvas.getWidth() / 2
                            && marqueeX + len < 0) {
                        marqueeX = 230;
                    }
                    g.drawString(description, marqueeX2, 192, 0);
                }

            }
        }

        // 绘制动画选择框，选择基于标签
        if (tab == TAB_SHOP) {
            // Frame 3 is used for the shop, 0 for weapons, 4 for armour and 5 for consumables.
            // Setting it every frame also undoes the popup frame set further down.
            panelAnim.setFrame(3);
        } else if (tab == TAB_ATTACK) {
            panelAnim.setFrame(0);
        } else if (tab == TAB_DEFENSE) {
            panelAnim.setFrame(4);
        } else {
            panelAnim.setFrame(5);
        }
        panelAnim.drawAt(g, 0, 0, 120, 200);

        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        g.setColor(0xffcb00);
        // Gold is read from the player each frame, so purchases and sales show without caching.
        g.drawString(String.valueOf(MapScene.player.gold), 113, 2, 0);

        // 绘制玩家状态
        g.setColor(0xffffff);
        g.drawString(levelText, 89, 230, 0);
        if (tab == TAB_CONSUMABLE) {
            // 在消耗品选项卡上，显示体力/法力而不是攻击/防御
            g.drawString("体力：" + MapScene.player.hp + "/" + MapScene.player.maxHp,
                         89, 250, 0);
            g.drawString("法力：" + MapScene.player.mp + "/" + MapScene.player.maxMp,
                         89, 270, 0);
        } else {
            g.drawString(attackText, 89, 250, 0);
            g.drawString(defenseText, 89, 270, 0);

            // 预览未装备的武器/防具时显示攻击/防御变化
            Item selItem = (Item) items.elementAt(selected);
            // Category 0 and 1 are armour and weapons; the change preview appears only for one not
            // currently worn, blue for a gain or no change and red for a loss. This also runs on
            // the shop tab for the sword and robe rows.
            if (selItem.category <= 1
                    && selItem != MapScene.player.weapon && selItem != MapScene.player.armor) {
                if (attackDelta >= 0) {
                    g.setColor(0x80ff);
                    g.drawString("+" + String.valueOf(attackDelta), 95 + g.getFont().stringWidth(attackText), 250, 0);
                } else {
                    g.setColor(0xff0000);
                    g.drawString(String.valueOf(attackDelta), 95 + g.getFont().stringWidth(attackText), 250, 0);
                }
                if (defenseDelta >= 0) {
                    g.setColor(0x80ff);
                    g.drawString("+" + String.valueOf(defenseDelta), 95 + g.getFont().stringWidth(defenseText), 270, 0);
                } else {
                    g.setColor(0xff0000);
                    g.drawString(String.valueOf(defenseDelta), 95 + g.getFont().stringWidth(defenseText), 270, 0);
                }
            }

        }
        /* 操作面板 */
        if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
            // The action panel exists only on the equipment tabs; when closed it is shown at frame
            // 0 as the default strip.
            if (!actionOpen) {
                // 操作面板关闭时显示默认帧
                menuAnim.setFrame(0);
                // 在中间底部定位操作面板
                menuAnim.drawAt(g, 0, 0, canvas.getWidth() / 2, 200 - 13);
            } else {
                // Only frames 1, 2 and 4 have a detail panel in the stat area; frame 3 (equip)
                // draws just the menu strip.
                menuAnim.drawAt(g, 0, 0, canvas.getWidth() / 2, 200 - 13);
                // 根据当前选项绘制对应的详情面板
                if (menuAnim.getFrame() == 1) {
                    paintForge(g, 11, 223);
                } else if (menuAnim.getFrame() == 2) {
                    paintEnhance(g, 11, 223);
                } else if (menuAnim.getFrame() == 4) {
                    paintSell(g, 11, 223);
                }
            }

        }

        // 绘制效果动画（购买/使用特效）
        for (int i = 0; i < effects.size(); i++) {
            // Each effect is drawn then advanced one step, so it plays at the paint rate and is
            // dropped once finished.
            Animation eff = (Animation) effects.elementAt(i);
            eff.draw(g, 0, 0);
            eff.advance();
            if (eff.isFinished()) {
                // Stepping i back after removal keeps the element that shifted into slot i from
                // being skipped.
                effects.removeElement(eff);
                --i;
            }
        }

        // 绘制滚动提示箭头
        if (scrollTop > 0) {
            // Arrows appear only when rows are hidden: above when scrollTop is past 0, below when
            // more than five rows follow scrollTop.
            scrollUpAnim.draw(g, 0, 0);
            scrollUpAnim.advance();
        }
        if (scrollTop + 5 < items.size()) {
            scrollDownAnim.draw(g, 0, 0);
            scrollDownAnim.advance();
        }

        // 居中的提示消息
        if (message != null) {
            // Popup backdrop is panelAnim frame 1 centred on screen; paint resets the tab frame on
            // the next call, so this does not stick.
            panelAnim.setFrame(1);
            panelAnim.drawAt(g, 0, 0, canvas.getWidth() / 2, canvas.getHeight() / 2);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(0xFFFFFF);
            g.drawString(message, (canvas.getWidth() - g.getFont().stringWidth(message)) / 2,
                         (canvas.getHeight() - g.getFont().getHeight()) / 2, 0);
        }

        // 操作面板关闭且有提示时绘制按键提示
        if (!actionOpen && hint != null) {
            // The hint sits just above the menu strip at y = 200 - 37 minus one font height, and
            // is hidden while the action panel is open.
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(0xFFFFFF);
            g.drawString(hint, (canvas.getWidth() - g.getFont().stringWidth(hint)) / 2,
                         200 - 37 - g.getFont().getHeight(), 0);
        }
    }

    /**
     * 绘制锻造界面（装备锻造）
     */
    private void paintForge(Graphics g, int xx, int yy) {
        // Left half shows the item now, right half the item after forging via upgradeCopy(), with
        // the material stock against upgradeCost and the gold price below.
        Item eq = (Item) items.elementAt(selected);
        if (eq.type == 6 || eq.type == 13) { // 顶级装备不能再锻造
            return;
        }
        // Both halves are 108 pixels wide; a 60 pixel text on the left lands at 11 + (108 - 60) /
        // 2 = 35.
        int wid = 218, hei = 70;
        g.setClip(xx, yy, wid, hei);
        g.setColor(0);
        g.fillRect(xx, yy, wid, hei);
        g.drawImage(background, (canvas.getWidth() - background.getWidth()) / 2,
                    yy + (hei - background.getHeight()) / 2, 0);
        int pad = 0;
        g.setColor(0xFFFFFF);
        String label = "攻";
        if (eq.category == 0) {
            label = "防";
        }
        String text = null;
        if (eq.level > 0) {
            text = "+" + eq.level + eq.name + ":" + label
                    + eq.getPower();
        } else {
            text = eq.name + ":" + label + eq.getPower();
        }
        g.drawString(text, xx + pad + (108 - pad - g.getFont().stringWidth(text)) / 2,
                     yy + pad + 5, 0);
        text = eq.upgradeCopy().name + ":" + label
                + eq.upgradeCopy().getPower();
        g.drawString(text,
                     canvas.getWidth() / 2 + (108 - pad - g.getFont().stringWidth(text)) / 2,
                     yy + pad + 5, 0);

        // Weapons (category 1) count cores and armour counts materials, mirroring the material
        // chosen when the forge runs.
        if (eq.category == 1) {
            text = String.valueOf(coreStock) + "/" + eq.upgradeCost;
        } else {
            text = String.valueOf(materialStock) + "/" + eq.upgradeCost;
        }
        g.drawString(text, xx + 35, yy + 52, 0);

        // The item's own price is the forge's gold cost; handleKey checks gold against the same
        // value before forging.
        text = "需要金钱：" + eq.price;
        g.drawString(text, xx + 80, yy + 52, 0);

        // Icons are offset 10 pixels left of each half's centre point at 54; the material icon
        // sits beside the stock count.
        eq.icon.drawAt(g, 0, 0, xx + 54 - 10, yy + 35);
        eq.upgradeCopy().icon.drawAt(g, 0, 0, canvas.getWidth() / 2 + 54 - 10, yy + 35);
        if (eq.category == 1) {
            coreIcon.icon.drawAt(g, 0, 0, 35, yy + 60);
        } else {
            materialIcon.icon.drawAt(g, 0, 0, 35, yy + 60);
        }
    }

    /**
     * 绘制强化界面
     */
    private void paintEnhance(Graphics g, int xx, int yy) {
        // Same layout as the forge panel, but both sides show the same item at its current and
        // next enhancement level.
        Item eq = (Item) items.elementAt(selected);
        if (eq.level > 4) { // 已达最高强化等级
            return;
        }
        int wid = 218, hei = 70;
        g.setClip(xx, yy, wid, hei);
        g.setColor(0);
        g.fillRect(xx, yy, wid, hei);
        g.drawImage(background, (canvas.getWidth() - background.getWidth()) / 2,
                    yy + (hei - background.getHeight()) / 2, 0);

        // Entry for the item's current level: index 0 is the number of gems required and index 1
        // the gold cost, as canEnhance and handleKey read them.
        int[] ent = eq.getBonusEntry();

        int pad = 0;
        g.setColor(0xFFFFFF);
        String label = "攻";
        if (eq.category == 0) {
            label = "防";
        }
        String text = eq.level + "级:" + label
                + eq.getPower();
        g.drawString(text, xx + pad + (108 - pad - g.getFont().stringWidth(text)) / 2,
                     yy + pad + 5, 0);
        // getPower with an explicit level previews the power after this enhancement without
        // changing the item.
        text = (eq.level + 1) + "级:" + label
                + eq.getPower(eq.level + 1);
        g.drawString(text,
                     canvas.getWidth() / 2 + (108 - pad - g.getFont().stringWidth(text)) / 2,
                     yy + pad + 5, 0);

        text = String.valueOf(gemStock) + "/" + ent[0];
        g.drawString(text, xx + 35, yy + 52, 0);

        text = "需要金钱：" + ent[1];
        g.drawString(text, xx + 80, yy + 52, 0);

        eq.icon.drawAt(g, 0, 0, xx + 54 - 10, yy + 35);
        // Enhancement keeps the item type, so the same icon is drawn on both sides.
        eq.icon.drawAt(g, 0, 0, canvas.getWidth() / 2 + 54 - 10, yy + 35);
        gemIcon.icon.drawAt(g, 0, 0, 35, yy + 60);
    }

    /**
     * 绘制出售界面
     */
    private void paintSell(Graphics g, int xx, int yy) {
        // Only the sale price from getCost is shown; the sale itself waits for the confirmation
        // popup.
        Item eq = (Item) items.elementAt(selected);
        int wid = 218, hei = 70;
        g.setClip(xx, yy, wid, hei);
        g.setColor(0);
        g.fillRect(xx, yy, wid, hei);
        g.setColor(0xFFFFFF);

        String text = "卖出价：" + eq.getCost();
        g.drawString(text, xx + 80, yy + 5, 0);
    }

    // 键盘事件
    public final void onKeyPressed(int keyCode) {
        // 转发到键处理程序
        handleKey(keyCode);

        // Recomputed after the key is handled so the hint reflects gold, materials and equipment
        // just changed.
        hint = null;
        if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
            Item cur = (Item) items.elementAt(selected);
            if (canForge(cur)) {
                hint = "按5键锻造";
            } else if (canEnhance(cur)) {
                hint = "按5键强化";
            } else if (cur != MapScene.player.weapon && cur != MapScene.player.armor) {
                hint = "按5键装备";
            }
            // 装备可能已更换，刷新攻击/防御文字
            attackText = "攻击：" + (MapScene.player.attackPower + MapScene.player.weapon.getPower());
            defenseText = "防御：" + (MapScene.player.baseDefense + MapScene.player.armor.getPower());
        }
    }

    private void handleKey(int keyCode) {
        // 消息弹窗处理优先
        int softKey = canvas.translateKey(keyCode);
        int action = canvas.getGameAction(keyCode);
        // While a popup is up, a key either answers a pending question or just closes the message;
        // it never reaches list navigation.
        if (message != null) {
            if (confirmPending) {
                if (tab == TAB_SHOP) {
                    // Shop purchase: gold was checked when the question was asked, and here the
                    // price is charged.
                    if (softKey == 1) {
                        Item eq = (Item) items.elementAt(selected);
                        // 处理购买/确认
                        if (eq.category == 0) {
                            // Finds the bag entry that is the worn armour so it can be removed and
                            // swapped for the purchase.
                            Item oldEq = null;
                            for (int i = 0; i < MapScene.player.bag.size(); ++i) {
                                oldEq = (Item) MapScene.player.bag.elementAt(i);
                                if (oldEq == MapScene.player.armor) {
                                    break;
                                }
                            }
                            // A new Item is built from the shop row's type so the shop template is
                            // never put in the bag or worn; the purchase is equipped at once.
                            MapScene.player.armor = new Item(eq.type);
                            MapScene.player.armor.level = eq.level;
                            MapScene.player.bag.removeElement(oldEq);
                            MapScene.player.bag.addElement(MapScene.player.armor);
                        } else if (eq.category == 1) {
                            Item oldEq = null;
                            for (int i = 0; i < MapScene.player.bag.size(); ++i) {
                                oldEq = (Item) MapScene.player.bag.elementAt(i);
                                if (oldEq == MapScene.player.weapon) {
                                    break;
                                }
                            }
                            MapScene.player.weapon = new Item(eq.type);
                            MapScene.player.weapon.level = eq.level;
                            MapScene.player.bag.removeElement(oldEq);
                            MapScene.player.bag.addElement(MapScene.player.weapon);
                        } else {
                            // Consumables and material bundles go through addItem, which receives
                            // the shop row with its bundle quantity.
                            MapScene.player.addItem(eq);
                        }
                        MapScene.player.gold -= eq.price;
                        message = null;
                        confirmPending = false;
                        // Buying one of these four equipment types also triggers a canvas event;
                        // forging into them does the same below.
                        if (eq.type == 5) {
                            canvas.showEvent(6);
                        } else if (eq.type == 6) {
                            canvas.showEvent(7);
                        } else if (eq.type == 12) {
                            canvas.showEvent(8);
                        } else if (eq.type == 13) {
                            canvas.showEvent(9);
                        }
                        return;
                    } else if (softKey == 2) { // 取消
                        message = null;
                        confirmPending = false;
                        return;
                    }
                } else if (actionOpen && menuAnim.getFrame() == 4) {
                    // 确认出售
                    if (softKey == 1) {
                        Item eq = (Item) items.elementAt(selected);
                        // If the last row is being sold, the selection moves up first so it stays
                        // within the shorter list; for example 3 rows with row 2 sold leaves
                        // selected at 1.
                        if (selected == items.size() - 1) {
                            --selected;
                        }
                        MapScene.player.bag.removeElement(eq);
                        items.removeElement(eq);
                        // The bag entry and the row are the same object, so removing it from both
                        // lists drops it entirely before the sale price is added.
                        MapScene.player.gold += eq.getCost();
                        message = null;
                        confirmPending = false;
                        return;
                    } else if (softKey == 2) {
                        message = null;
                        confirmPending = false;
                        return;
                    }
                }
            } else {
                // 关闭非确认消息
                message = null;
            }
            // Non-question popups close on any key, and that key does nothing else.
            return;
        }
        // 菜单导航
        if (actionOpen) {
            // 关闭操作面板，返回列表
            if (softKey == 2) {
                // Closing resets menuAnim to frame 0 so paint shows the closed strip again.
                menuAnim.setFrame(0);
                actionOpen = false;
                return;
            }
            // 上键也关闭面板
            if (action == Canvas.UP) {
                menuAnim.setFrame(0);
                actionOpen = false;
                return;
            }
            // LEFT and RIGHT step the panel frame between 1 (forge) and 4 (sell).
            if (action == Canvas.LEFT) {
                int frame = menuAnim.getFrame();
                if (frame > 1) {
                    --frame;
                }
                menuAnim.setFrame(frame);
                return;
            } else if (action == Canvas.RIGHT) {
                int frame = menuAnim.getFrame();
                if (frame < 4) {
                    ++frame;
                }
                menuAnim.setFrame(frame);
                return;
            } else if (softKey == 1 || action == Canvas.FIRE) {
                // Soft key 1 or FIRE runs the action for the current panel frame; the panel stays
                // open afterwards so results show in the popup and detail panel.
                int frame = menuAnim.getFrame();
                if (frame == 1) {
                    // 锻造（升级为下一级装备）
                    Item eq = (Item) items.elementAt(selected);
                    if (eq.type == 6 || eq.type == 13) {
                        message = "已是顶级装备！";
                        return;
                    }
                    if (MapScene.player.gold < eq.price) {
                        message = "你的金钱不够！";
                        return;
                    }
                    // Weapons forged on the attack tab consume cores (24), armour consumes
                    // materials (22), the same rule canForge uses.
                    int materialType = 0;
                    if (tab == TAB_ATTACK) {
                        materialType = 24;  /* 核心（武器） */
                    } else {
                        materialType = 22;  /* 材料（防具） */
                    }
                    Item material = null;
                    for (int i = 0; i < MapScene.player.bag.size(); ++i) {
                        material = (Item) MapScene.player.bag.elementAt(i);
                        if (material.type == materialType) {
                            break;
                        }
                        material = null;
                    }
                    // With no stack in the bag, a temporary zero-quantity item lets the shortage
                    // check fail and gives its name to the message.
                    if (material == null) {
                        material = new Item(materialType);
                        material.quantity = 0;
                    }
                    if (material.quantity < eq.upgradeCost) {
                        message = "你的" + material.name + "不够！";
                        return;
                    }
                    // Example: 12 cores with upgradeCost 10 leaves 2 in the stack; with exactly 10
                    // the stack drops to 0 and is removed from the bag.
                    material.quantity -= eq.upgradeCost;
                    if (material.quantity < 1) {
                        MapScene.player.bag.removeElement(material);
                    }
                    MapScene.player.gold -= eq.price;
                    // 保存图标位置，升级后恢复
                    int nx = eq.icon.posX;
                    int ny = eq.icon.posY;
                    // Forging turns the same Item into the next tier in place, so the row, the bag
                    // entry and any equipped reference all see the new tier.
                    eq.advanceType();
                    // nextTier is cleared after advancing. upgradeCopy(), used by paintForge,
                    // then shows the tier after the new one.
                    eq.nextTier = null;
                    eq.icon.posX = nx;
                    eq.icon.posY = ny;
                    message = "锻造成功！";
                    // 重新统计材料数量以更新 HUD
                    countStock();
                    // 播放成功特效
                    Animation eff = Animation.load("buxue.anim");
                    // Success effect plays once, placed 20 pixels left and 5 down from the row
                    // icon whose position paint stored.
                    eff.playByName("2", 1);
                    eff.posX = eq.icon.posX - 20;
                    eff.posY = eq.icon.posY + 5;
                    effects.addElement(eff);
                    if (eq.type == 5) {
                        canvas.showEvent(6);
                    } else if (eq.type == 6) {
                        canvas.showEvent(7);
                    } else if (eq.type == 12) {
                        canvas.showEvent(8);
                    } else if (eq.type == 13) {
                        canvas.showEvent(9);
                    }
                    return;
                } else if (frame == 2) {
                    // 强化（提升强化等级）
                    Item eq = (Item) items.elementAt(selected);
                    // Level 5 is the cap; the same test keeps paintEnhance from drawing and
                    // canEnhance from offering it.
                    if (eq.level > 4) {
                        message = "已是顶级装备！";
                        return;
                    }
                    // Costs come from the entry for the current level, read before the level is
                    // raised.
                    int[] ent = eq.getBonusEntry();
                    if (MapScene.player.gold < ent[1]) {
                        message = "你的金钱不够！";
                        return;
                    }
                    Item gem = null;
                    for (int i = 0; i < MapScene.player.bag.size(); ++i) {
                        gem = (Item) MapScene.player.bag.elementAt(i);
                        if (gem.type == 23) {
                            break;
                        }
                        gem = null;
                    }
                    if (gem == null) {
                        gem = new Item(23);
                        gem.quantity = 0;
                    }
                    if (gem.quantity < ent[0]) {
                        message = "你的" + gem.name + "不够！";
                        return;
                    }
                    // Gems are spent from the first stack of type 23 found, and an emptied stack
                    // is removed from the bag.
                    gem.quantity -= ent[0];
                    if (gem.quantity < 1) {
                        MapScene.player.bag.removeElement(gem);
                    }
                    MapScene.player.gold -= ent[1];
                    // Only the level changes; power for the new level comes from getPower on the
                    // next paint.
                    eq.level++;
                    message = "强化成功！";
                    // 更新 HUD 的材料计数
                    countStock();
                    Animation eff = Animation.load("buxue.anim");
                    eff.playByName("2", 1);
                    eff.posX = eq.icon.posX - 20;
                    eff.posY = eq.icon.posY + 5;
                    effects.addElement(eff);
                    return;
                } else if (frame == 3) {
                    // 装备（仅用于攻击/防御）
                    if (tab == TAB_ATTACK) {
                        // Equipping stores a reference to the bag entry itself; onKeyPressed then
                        // rebuilds the attack and defence texts from it.
                        MapScene.player.weapon = (Item) items.elementAt(selected);
                    } else {
                        MapScene.player.armor = (Item) items.elementAt(selected);
                    }
                    return;
                } else if (frame == 4) {
                    // 出售 - 确认
                    Item eq = (Item) items.elementAt(selected);
                    // Worn items cannot be sold, which keeps weapon and armor pointing at entries
                    // still in the bag.
                    if (MapScene.player.weapon == eq || MapScene.player.armor == eq) {
                        message = "已装备道具不能卖出！";
                        return;
                    }
                    // The sale happens only after soft key 1 answers this question, in the popup
                    // branch at the top.
                    message = "确定要卖出吗？";
                    confirmPending = true;
                    return;
                }
            }
        } else {
            // Soft key 2 with the panel closed leaves the screen by setting the canvas state to 0.
            if (softKey == 2) {
                // 返回
                canvas.state = 0;
                return;
            }
            if (action == Canvas.LEFT) {
                // tab is a byte, so stepping below 0 is caught and put back to TAB_ATTACK without
                // reloading.
                tab--;
                if (tab < 0) {
                    tab = TAB_ATTACK;
                    // 在边界上不要切换
                    return;
                }
                // 加载新的清单
                setTab(tab);
                selected = 0;
                scrollTop = selected;
                return;
            }
            if (action == Canvas.RIGHT) {
                tab++;
                // Stepping past the shop tab is clamped and the list is not reloaded.
                if (tab > TAB_SHOP) {
                    tab = TAB_SHOP;
                    return;
                }
                setTab(tab);
                selected = 0;
                scrollTop = selected;
                return;
            }
            // 项目导航（无循环）
            if (action == Canvas.UP) {
                // An empty list ignores UP, DOWN and select so no row lookup happens.
                if (items.size() < 1) {
                    return;
                }
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                // Moving above the first visible row scrolls the window up so the selection
                // becomes its top row.
                if (selected < scrollTop) {
                    scrollTop = selected;
                }
                // 重置跑马灯
                marqueeX = 30;
                marqueeX2 = -1000;
                // 预览攻击/防御
                attackDelta = 0;
                defenseDelta = 0;
                // Deltas are recalculated on each move against the currently equipped weapon or
                // armour.
                Item item = (Item) items.elementAt(selected);
                if (item.category == 1) {
                    attackDelta = item.getPower() - MapScene.player.weapon.getPower();
                    defenseDelta = 0;
                } else if (item.category == 0) {
                    attackDelta = 0;
                    defenseDelta = item.getPower() - MapScene.player.armor.getPower();
                }
            } else if (action == Canvas.DOWN) {
                if (items.size() < 1) {
                    return;
                }
                selected++;
                // Pressing DOWN on the last row opens the action panel on the equipment tabs,
                // choosing the frame with the same priority as the hint; if nothing applies, it
                // opens at forge.
                if (selected >= items.size()) {
                    selected = items.size() - 1;
                    // 已在最后一项时再按下键打开操作面板
                    if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
                        actionOpen = true;
                        Item cur = (Item) items.elementAt(selected);
                        if (canForge(cur)) {
                            menuAnim.setFrame(1);
                        } else if (canEnhance(cur)) {
                            menuAnim.setFrame(2);
                        } else if (cur != MapScene.player.weapon && cur != MapScene.player.armor) {
                            menuAnim.setFrame(3);
                        } else {
                            menuAnim.setFrame(1);
                        }
                    }
                    return;
                }
                // Keeps the selection on the fifth visible row; for example moving from row 4 to
                // row 5 with scrollTop 0 sets scrollTop to 1.
                if (selected > scrollTop + 4) {
                    scrollTop = selected - 4;
                }
                // 重置跑马灯
                marqueeX = 30;
                marqueeX2 = -1000;

                // 预览攻击/防御
                attackDelta = 0;
                defenseDelta = 0;
                Item item = (Item) items.elementAt(selected);
                if (item.category == 1) {
                    // 武器
                    attackDelta = item.getPower() - MapScene.player.weapon.getPower();
                    defenseDelta = 0;
                } else if (item.category == 0) {
                    // 防具
                    attackDelta = 0;
                    defenseDelta = item.getPower() - MapScene.player.armor.getPower();
                }

            } else if (softKey == 1 || action == Canvas.FIRE) {
                if (items.size() < 1) {
                    return;
                }
                // 打开包含锻造/强化/装备/出售选项的操作面板
                if (tab == TAB_ATTACK || tab == TAB_DEFENSE) {
                    // Selecting a row opens the action panel on its most useful action, in the
                    // same order as the hint.
                    actionOpen = true;
                    Item cur = (Item) items.elementAt(selected);
                    if (canForge(cur)) {
                        menuAnim.setFrame(1);
                    } else if (canEnhance(cur)) {
                        menuAnim.setFrame(2);
                    } else if (cur != MapScene.player.weapon && cur != MapScene.player.armor) {
                        menuAnim.setFrame(3);
                    } else {
                        menuAnim.setFrame(1);
                    }
                } else if (tab == TAB_CONSUMABLE) {
                    // 立即使用
                    Item eq = (Item) items.elementAt(selected);
                    // Category 2 restores hp and category 3 restores mp by getPower, each capped
                    // at its maximum; other types here only show a message.
                    if (eq.category == 2) {
                        MapScene.player.hp += eq.getPower();
                        // 不超过最大体力
                        if (MapScene.player.hp > MapScene.player.maxHp) {
                            MapScene.player.hp = MapScene.player.maxHp;
                        }
                        message = "已使用" + eq.name;
                        // Each use spends one unit; when the stack runs out it leaves both the bag
                        // and the list, and the selection steps back if it pointed past the end,
                        // so 2 rows with row 1 used up leaves selected at 0.
                        if (--eq.quantity < 1) {
                            MapScene.player.bag.removeElement(eq);
                            items.removeElement(eq);
                            if (selected > 0 && selected >= items.size()) {
                                --selected;
                            }
                        }
                        // 播放使用特效
                        Animation eff = Animation.load("buxue.anim");
                        // The use effect plays once at a fixed spot near the stat area, not at the
                        // row.
                        eff.playByName("1", 1);
                        eff.posX = 12;
                        eff.posY = 291;
                        effects.addElement(eff);
                    } else if (eq.category == 3) {
                        MapScene.player.mp += eq.getPower();
                        if (MapScene.player.mp > MapScene.player.maxMp) {
                            MapScene.player.mp = MapScene.player.maxMp;
                        }
                        message = "已使用" + eq.name;
                        if (--eq.quantity < 1) {
                            MapScene.player.bag.removeElement(eq);
                            items.removeElement(eq);
                            if (selected > 0 && selected >= items.size()) {
                                --selected;
                            }
                        }
                        Animation eff = Animation.load("buxue.anim");
                        eff.playByName("1", 1);
                        eff.posX = 12;
                        eff.posY = 291;
                        effects.addElement(eff);
                    } else {
                        message = "不能使用！";
                    }
                } else if (tab == TAB_SHOP) {
                    // 购买确认
                    Item eq = (Item) items.elementAt(selected);
                    // Gold is checked here before asking; the price is charged only after the
                    // confirmation in the popup branch.
                    if (MapScene.player.gold < eq.price) {
                        message = "你的钱不够！";
                        return;
                    }
                    message = "确定要购买吗？";
                    confirmPending = true;
                }
            }
        }
    }

    /** 检查给定物品是否满足锻造条件 */
    private boolean canForge(Item eq) {
        // Mirrors the forge branch of handleKey without changing anything, so the hint and the
        // opening panel frame predict whether forging will succeed.
        if (eq.type == 6 || eq.type == 13) {
            return false; // 已是顶级装备
        }
        if (MapScene.player.gold < eq.price) {
            return false;
        }
        // The material type follows the current tab, not the item's category: weapons on the
        // attack tab need type 24, everything else type 22. This matches the choice made when
        // forging under frame 1 in handleKey, so the hint and the action agree.
        int materialType = (tab == TAB_ATTACK) ? 24 : 22;
        Item material = null;
        // Leaves material holding the first bag entry whose type matches, or null when there is
        // none. material is reset to null after each mismatch, so the last item examined is never
        // returned by mistake.
        for (int i = 0; i < MapScene.player.bag.size(); ++i) {
            material = (Item) MapScene.player.bag.elementAt(i);
            if (material.type == materialType) {
                break;
            }
            material = null;
        }
        if (material == null) {
            material = new Item(materialType);
            material.quantity = 0;
        }
        // With no stack in the bag, the temporary item has quantity 0, so any positive upgradeCost
        // fails here.
        if (material.quantity < eq.upgradeCost) {
            return false;
        }
        return true;
    }

    /** 检查装备是否可以强化 */
    private boolean canEnhance(Item eq) {
        // Enhancement levels run from 0 to 5; an item already above level 4 cannot go higher.
        // paintEnhance and the frame 2 branch of handleKey use the same limit.
        if (eq.level > 4) {
            return false;
        }
        // Gold and gem checks use the entry for the current level, matching what the enhance
        // branch in handleKey spends.
        int[] ent = eq.getBonusEntry();
        if (MapScene.player.gold < ent[1]) {
            return false;
        }
        Item gem = null;
        for (int i = 0; i < MapScene.player.bag.size(); ++i) {
            gem = (Item) MapScene.player.bag.elementAt(i);
            if (gem.type == 23) {
                break;
            }
            gem = null;
        }
        if (gem == null) {
            gem = new Item(23);
            gem.quantity = 0;
        }
        // Reads only the first gem stack found in the bag, the same stack the enhance branch draws
        // from.
        if (gem.quantity < ent[0]) {
            return false;
        }
        return true;
    }
}
