/*
 * Checks Item's power by level, the forging line and pricing, by setting type and level on fresh
 * items and comparing getPower, getBonusEntry, upgradeCopy, advanceType and getCost with fixed
 * numbers. Each test calls Headless.ensure before it builds an Item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Item: equipment power by enhancement level, forging to the next tier, and price. */
public class ItemTest {

    @Test
    public void powerGrowsByTwoPerLevelUpToFive() {
        Headless.ensure();
        Item sword = new Item(0); // base 15
        // Each level adds 2 to the base, so level 3 gives 15 + 3 * 2 = 21. Level 6 lies past the
        // top and falls back to the base of 15.
        int[] expected = {15, 17, 19, 21, 23, 25, 15};
        for (int lv = 0; lv <= 6; lv++) {
            sword.level = lv;
            assertEquals("level " + lv, expected[lv], sword.getPower());
            // getPower(lv) on an untouched item must agree with getPower after level is set.
            assertEquals("preview of level " + lv, expected[lv], new Item(0).getPower(lv));
        }
        sword.level = 4;
        // A bonus entry exists below the top level, and at level 5 there is none.
        assertArrayEquals(new int[] {10, 1000, 8}, sword.getBonusEntry());
        sword.level = 5;
        assertNull(sword.getBonusEntry());
    }

    @Test
    public void forgingMovesUpItsOwnLineAndStopsAtTheTop() {
        Headless.ensure();
        Item sword = new Item(5);
        sword.level = 3;
        Item next = sword.upgradeCopy();
        // A second call returns the very same object, so the forged copy is built once and kept.
        assertSame(next, sword.upgradeCopy());
        assertEquals(6, next.type);
        assertEquals(0, next.level);
        assertEquals(130, next.getPower());
        // The copy starts at level 0 with upgradeCost -1, while the original keeps its own type.
        assertEquals(-1, next.upgradeCost);
        assertEquals(5, sword.type);

        Item top = new Item(6);
        top.level = 2;
        top.advanceType();
        assertEquals(6, top.type); // never becomes armour
        assertEquals(0, top.level);

        // Type 12 advances to 13, the end of its line, and a further advance leaves it at 13.
        Item armour = new Item(12);
        armour.advanceType();
        assertEquals(13, armour.type);
        assertEquals(0, armour.category);
        armour.advanceType();
        assertEquals(13, armour.type);
    }

    @Test
    public void costRisesWithLevelAndTopTiersAndPotionsCostNothing() {
        Headless.ensure();
        Item sword = new Item(2);
        assertEquals(2500, sword.getCost());
        sword.level = 3;
        // Three levels add 90, which is 30 a level. Armour type 9 at level 1 likewise costs 30
        // over its 3000.
        assertEquals(2590, sword.getCost());
        Item armour = new Item(9);
        armour.level = 1;
        assertEquals(3030, armour.getCost());
        assertEquals(0, new Item(6).getCost());
        assertEquals(0, new Item(13).getCost());
        assertEquals(0, new Item(14).getCost());
    }
}
