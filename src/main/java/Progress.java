import java.util.Vector;

import util.GameUtil;
import util.RecordStoreUtil;

/**
 * The lasting facts of one run: collected props, switch and gate states, spent triggers and beaten
 * bosses. The map loader reads these lists on every load, so what they hold stays true from map to
 * map. save writes them with the player into one RMS record, and begin reads them back for a
 * Continue.
 */
public final class Progress {

    /** The record store that holds the one save. */
    public static final String STORE = "save";

    // Each is a String[3] {mapId, "XxY", "0" or "1" collected}.
    public static Vector propRecords = new Vector();
    // Each is a String[4] {"0" switch or "1" gate, mapId, anim name, sequence name}.
    public static Vector switchRecords = new Vector();
    // Each is an int[2] {mapId, trigger id} of a trigger that is spent.
    public static Vector removedRecords = new Vector();
    // The five boss slots; a boss sets its slot to 1 when it is beaten.
    public static int[] bossDefeated = new int[5];
    /**
     * A loaded save waiting for its map. loadMap calls restore once the map is built, which puts
     * the player where the save was made and clears it.
     */
    public static String[] savedState;

    /**
     * Stores a switch or gate record. A record with the same kind, map and name is replaced, because
     * the map loader takes the first match.
     */
    public static final void record(String[] rec) {
        for (int i = 0; i < switchRecords.size(); i++) {
            String[] old = (String[]) switchRecords.elementAt(i);
            if (old[0].equals(rec[0]) && old[1].equals(rec[1]) && old[2].equals(rec[2])) {
                switchRecords.setElementAt(rec, i);
                return;
            }
        }
        switchRecords.addElement(rec);
    }

    /**
     * Applies the pending save to the player: position, stats, skills, and the bag with what is
     * equipped. The map has loaded by now, so the player has an anim to move.
     */
    public static final void restore() {
        String[] save = savedState;
        // Cleared before anything is applied, so the save is used at most once, even if a later
        // line here throws.
        savedState = null;
        Player2 player = MapScene.player;
        // at[0] is the map id, which begin has already used to choose the map; only x and y are
        // needed here.
        int[] at = toInts(save[0]);
        player.anim.posX = at[1];
        player.anim.posY = at[2];
        int[] stats = toInts(save[1]);
        player.hp = stats[0];
        player.mp = stats[1];
        player.maxHp = stats[2];
        player.maxMp = stats[3];
        player.level = stats[4];
        player.exp = stats[5];
        player.attackPower = stats[6];
        player.baseDefense = stats[7];
        player.gold = stats[8];
        player.coins = stats[9];
        player.hasSkill1 = stats[10] == 1;
        player.hasSkill2 = stats[11] == 1;
        player.hasSkill3 = stats[12] == 1;
        // Item lines are "i,type,level,quantity,equipped", where equipped is 1 for the weapon and
        // 2 for the armour.
        player.bag.removeAllElements();
        for (int i = 4; i < save.length; i++) {
            if (save[i].startsWith("i,")) {
                // Dropping "i," leaves type first, so "i,2,1,3,1" gives type 2, level 1, quantity
                // 3, equipped as the weapon.
                int[] f = toInts(save[i].substring(2));
                Item item = new Item(f[0]);
                item.level = f[1];
                item.quantity = f[2];
                player.bag.addElement(item);
                if (f[3] == 1) {
                    player.weapon = item;
                } else if (f[3] == 2) {
                    player.armor = item;
                }
            }
        }
    }

    /**
     * Called on every map load without a boss. Nothing of a save is left pending past such a load;
     * the records themselves are kept.
     */
    public static final void reset() {
        savedState = null;
    }

    /**
     * Writes the run at a save point. Line 0 is "mapId,x,y", line 1 the player's numbers, line 2
     * the boss slots and the two cleared flags, line 3 one digit per world-map node (visited or
     * not), and then one line per item ("i,"), prop ("p,"), switch or gate ("s,") and spent
     * trigger ("r,").
     */
    public static final void save() {
        Player2 player = MapScene.player;
        Vector lines = new Vector();
        // begin returns the first number of this line as the map to enter.
        lines.addElement(MapScene.mapId + "," + player.anim.posX + "," + player.anim.posY);
        lines.addElement(player.hp + "," + player.mp + "," + player.maxHp + "," + player.maxMp + ","
                + player.level + "," + player.exp + "," + player.attackPower + "," + player.baseDefense + ","
                + player.gold + "," + player.coins + "," + (player.hasSkill1 ? 1 : 0) + ","
                + (player.hasSkill2 ? 1 : 0) + "," + (player.hasSkill3 ? 1 : 0));
        // Seven numbers: the five boss slots, then the two cleared flags, which begin reads as
        // flags[5] and flags[6]. An example is "1,0,0,1,0,1,0".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bossDefeated.length; i++) {
            buf.append(bossDefeated[i]).append(',');
        }
        buf.append(GameCanvas.bossOneCleared ? 1 : 0).append(',').append(GameCanvas.bossThreeCleared ? 1 : 0);
        lines.addElement(buf.toString());
        buf = new StringBuffer();
        // One character per node, with no separators. begin reads each as charAt(i) - '0', so
        // every value must be a single digit, and the line must be at least as long as nodes.
        for (int i = 0; i < WorldMap.nodes.length; i++) {
            buf.append(WorldMap.nodes[i][4]);
        }
        lines.addElement(buf.toString());
        for (int i = 0; i < player.bag.size(); i++) {
            Item item = (Item) player.bag.elementAt(i);
            int equipped = 0;
            // The weapon is checked first, so an item that is both weapon and armour is written as
            // 1.
            if (item == player.weapon) {
                equipped = 1;
            } else if (item == player.armor) {
                equipped = 2;
            }
            lines.addElement("i," + item.type + "," + item.level + "," + item.quantity + "," + equipped);
        }
        for (int i = 0; i < propRecords.size(); i++) {
            String[] rec = (String[]) propRecords.elementAt(i);
            // Fields are joined with commas and split on commas in begin, so no field may contain
            // a comma.
            lines.addElement("p," + rec[0] + "," + rec[1] + "," + rec[2]);
        }
        for (int i = 0; i < switchRecords.size(); i++) {
            String[] rec = (String[]) switchRecords.elementAt(i);
            lines.addElement("s," + rec[0] + "," + rec[1] + "," + rec[2] + "," + rec[3]);
        }
        for (int i = 0; i < removedRecords.size(); i++) {
            int[] rec = (int[]) removedRecords.elementAt(i);
            lines.addElement("r," + rec[0] + "," + rec[1]);
        }
        String[] all = new String[lines.size()];
        lines.copyInto(all);
        RecordStoreUtil.saveStrings(STORE, all);
    }

    /**
     * Starts the record of a run: empty for a new game (save null), or rebuilt from a save, whose
     * player part then waits in savedState for the map to load. Returns the map to enter.
     */
    public static final int begin(String[] save) {
        // Cleared before the null check, so a Continue never mixes with records left from the run
        // before.
        propRecords.removeAllElements();
        switchRecords.removeAllElements();
        removedRecords.removeAllElements();
        bossDefeated = new int[5];
        GameCanvas.bossOneCleared = false;
        GameCanvas.bossThreeCleared = false;
        for (int i = 0; i < WorldMap.nodes.length; i++) {
            WorldMap.nodes[i][4] = 0;
        }
        // Set before the null check, so a new game also drops any save that was still pending.
        savedState = save;
        if (save == null) {
            return 0;
        }
        int[] flags = toInts(save[2]);
        for (int i = 0; i < bossDefeated.length; i++) {
            bossDefeated[i] = flags[i];
        }
        GameCanvas.bossOneCleared = flags[5] == 1;
        GameCanvas.bossThreeCleared = flags[6] == 1;
        for (int i = 0; i < WorldMap.nodes.length; i++) {
            WorldMap.nodes[i][4] = (byte) (save[3].charAt(i) - '0');
        }
        // "i," lines fall through all three tests; restore reads them later from savedState.
        for (int i = 4; i < save.length; i++) {
            String[] f = GameUtil.split(save[i], ',');
            if ("p".equals(f[0])) {
                propRecords.addElement(new String[] {f[1], f[2], f[3]});
            } else if ("s".equals(f[0])) {
                switchRecords.addElement(new String[] {f[1], f[2], f[3], f[4]});
            } else if ("r".equals(f[0])) {
                removedRecords.addElement(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])});
            }
        }
        return toInts(save[0])[0];
    }

    // Splits a line of comma-separated numbers.
    private static int[] toInts(String line) {
        // parseInt throws NumberFormatException on an empty or non-numeric part.
        String[] parts = GameUtil.split(line, ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
