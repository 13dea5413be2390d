/*
 * Drives the script interpreter with small scripts built in memory: load splits each line into
 * words, keys each script's lines by its name and hands the table to init, then run starts a
 * script, steps it to its end and joins the first argument of each say line. The tests cover
 * nested if, else and endif, the comparison operators, set arithmetic, bracketed variable reads
 * and call with return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import util.Script;

/** util.Script: the script grammar the maps' triggers run on. "say" stands for any game command. */
public class ScriptTest {

    /** Each argument is one script; its first line is the name, the rest are its lines. */
    private static void load(String[]... scripts) {
        Hashtable table = new Hashtable();
        for (int s = 0; s < scripts.length; s++) {
            Vector lines = new Vector();
            for (int i = 1; i < scripts[s].length; i++) {
                // Trimming and then splitting on runs of spaces keeps the indentation, used only
                // for readability, from producing empty words.
                lines.addElement(scripts[s][i].trim().split(" +"));
            }
            table.put(scripts[s][0], lines);
        }
        Script.init(table);
    }

    /** Runs a script to its end and returns the arguments of its "say" lines. */
    private static String run(String name) {
        StringBuffer out = new StringBuffer();
        Script.start(name);
        // The 1000-step cap turns a script that never ends into the failure below instead of a
        // hanging test.
        for (int i = 0; i < 1000 && Script.isRunning(); i++) {
            if ("say".equals(Script.step())) {
                out.append(Script.getArg(0)).append(' ');
            }
        }
        assertFalse("script never ended", Script.isRunning());
        return out.toString().trim();
    }

    @Test
    public void ifElseEndifNestsAndComparesAsTheGrammarSays() {
        load(new String[] {"main",
            "set n = 3", "set k = 3",
            "if n = 3", "  say A",
            "  if n > 5", "    say X", "  else", "    say B",
            "    if n in 1 4", "      say C", "    endif",
            "  endif",
            "else", "  say X",
            "  if n = 3", "    say X", "  else", "    say X", "  endif",
            "endif",
            "if n ! 3", "  say X",
            "else",
            "  if n < [k]", "    say X", "  else", "    say D", "  endif",
            "  say E",
            "endif",
            "if n out 4 9", "  say F", "endif",
            "say G"});
        // With n = 3, n > 5 fails so B, 3 is in 1 4 so C, n ! 3 fails so its else gives D and E,
        // and 3 is out of 4 9 so F.
        assertEquals("A B C D E F G", run("main"));
    }

    @Test
    public void nestedIfWithoutElseKeepsTheOuterBranches() {
        load(new String[] {"main",
            "set n = 1",
            "if n = 1", "  if n = 2", "    say X", "  endif", "  say A",
            "else", "  say X",
            "endif",
            "if n = 2", "  if n = 1", "    say X", "  endif",
            "else", "  say B",
            "endif",
            "say C"});
        assertEquals("A B C", run("main"));
    }

    @Test
    public void manyIfElseBlocksInOneScript() {
        // Two header lines plus nine five-line if/else/endif blocks, each taking its if branch.
        String[] s = new String[2 + 5 * 9];
        s[0] = "main";
        s[1] = "set n = 1";
        for (int i = 0; i < 9; i++) {
            System.arraycopy(new String[] {"if n = 1", "say " + i, "else", "say X", "endif"}, 0, s, 2 + 5 * i, 5);
        }
        load(s);
        assertEquals("0 1 2 3 4 5 6 7 8", run("main"));
    }

    @Test
    public void setBracketsAndCallReturnToTheLineAfterTheCall() {
        // Traced: n goes 5, 7, 4 and m copies 4; sub says sub, leaf adds 11 to make 15, and the
        // caller then says after and 15.
        load(new String[] {"main",
            "set n = 5", "set n + 2", "set n - 3", "set m = [n]",
            "say [m]",
            "if m = 4", "  call sub", "  say after", "else", "  say X", "endif",
            "say [n]"},
            new String[] {"sub", "say sub", "call leaf", "say [n]"},
            new String[] {"leaf", "set n + 11"});
        // The set lines before a call must not run again when the caller resumes.
        assertEquals("4 sub 15 after 15", run("main"));
    }

    @Test
    public void aCallToAnUnknownScriptGoesOnAfterTheCall() {
        load(new String[] {"main", "say A", "call nosuch", "say B"});
        assertEquals("A B", run("main"));
    }
}
