/*
 * Interprets small line-based scripts with one static, shared state, so only one script runs at a
 * time. init supplies a table from script name to a Vector of token arrays, command first and
 * arguments after; start selects a script, then the caller calls step repeatedly while isRunning.
 * step handles if/else/endif, set, call, print and random itself and returns each line's command
 * so the caller can act on others, reading arguments through getArg. The waiting flag is only
 * stored here for callers to set and read.
 */
package util;

import java.util.Hashtable;
import java.util.Vector;

public final class Script {
	private static Vector lines;
	/**
	 * Index of the next line step will run.
	 */
	private static int pc;
	/**
	 * After a return from a call, lines before this index are passed over one per step.
	 */
	private static int returnPc;
	private static Hashtable variables = new Hashtable();
	private static String[] currentLine;
	private static String[] peekLine;
	/**
	 * One flag per if nesting level, holding whether that level's condition was met; ifDepth
	 * indexes it, with -1 meaning outside any if, and the array has eight slots.
	 */
	private static boolean[] conditionStack = { false, false, false, false, false, false, false, false };
	private static int ifDepth;
	private static boolean running = false;
	private static boolean waiting;
	/**
	 * Each entry is {script name, line to resume at as text}.
	 */
	private static Vector callStack;
	private static Hashtable scripts;
	private static String currentName;

	/**
	 * Must run before start or step; reset clears the table, so start does nothing until init runs
	 * again.
	 */
	public static final void init(Hashtable _scripts) {
		scripts = _scripts;
		callStack = new Vector();
		lines = new Vector();
	}

	/**
	 * Clears if state and resume position; an unknown name runs as an empty script: the next step
	 * ends it, or returns to the line after its call.
	 */
	public final static void start(String script) {
		if (scripts == null) {
			return;
		}
		Vector found = (Vector) scripts.get(script);
		if (found == null) {
			pc = lines.size();
			return;
		}
		currentName = script;
		lines = found;
		for (int i = 0; i < conditionStack.length; i++) {
			conditionStack[i] = false;
		}
		ifDepth = -1;
		pc = 0;
		// The first line is loaded here so getArg works before the first step.
		currentLine = (String[]) lines.elementAt(pc);
		returnPc = 0;
		running = true;
		waiting = false;
	}

	public final static void reset() {
		lines = null;
		currentLine = null;
		peekLine = null;
		callStack = null;
		scripts = null;
	}

	public static final boolean isWaiting() {
		return waiting;
	}

	public static final void setWaiting(boolean b) {
		waiting = b;
	}

	private final static boolean advanceLine() {
		pc++;
		if (pc >= lines.size()) {
			return false;
		}
		return true;
	}

	public final static String getArg(int index) {
		String s = null;
		// Index 0 is the first token after the command; an index out of range gives null, and a
		// bracketed token such as "[hp]" gives the value of variable hp.
		if (index < 0 || index > currentLine.length - 2) {
			return s;
		}
		// if argument is enclosed in brackets, do variable lookup
		String brackets = GameUtil.substringBetween(currentLine[index + 1], '[', ']');
		if (!"".equals(brackets)) {
			s = getVariable(brackets);
		} else {
			s = currentLine[index + 1];
		}
		return s;
	}

	public final static int getArgCount() {
		return currentLine.length - 1;
	}

	public static final void setVariable(String variable, String s) {
		variables.put(variable, s);
	}

	public static final String getVariable(String variable) {
		return (String) variables.get(variable);
	}

	public static final boolean isRunning() {
		return running;
	}

	public final static String step() {
		// At the end of the lines, the most recent call is popped: the caller script restarts from
		// the top, clearing its if state, with returnPc set so the following steps pass over the
		// lines before the resume point.
		if (pc >= lines.size()) {
			int s = callStack.size();
			if (s >= 1) {
				String[] line = (String[]) callStack.elementAt(s - 1);
				start(line[0]);
				callStack.removeElementAt(s - 1);
				returnPc = Integer.parseInt(line[1]);
				return null;
			}
			running = false;
			return null;
		}

		currentLine = (String[]) lines.elementAt(pc);
		// Keeps a stray endif from pushing the depth below the outside level.
		if (ifDepth < -1) {
			ifDepth = -1;
		}
		if ("endif".equals(currentLine[0])) {
			ifDepth--;
		}
		// The first argument names the variable whose value is the left side; the right side is a
		// literal or a [var]. "=" and "!" compare text, ">" and "<" compare ints, and "in" and
		// "out" use an inclusive upper bound from the fourth argument: hp=5 with "if hp in 1 10"
		// is true. An unknown operator leaves b true.
		if ("if".equals(currentLine[0])) {
			ifDepth++;
			String left = (String) variables.get(getArg(0));
			String right = getArg(2);
			boolean b = true;
			String type = getArg(1);
			if ("=".equals(type)) {
				b = left.equals(right);
			} else if ("!".equals(type)) {
				b = !left.equals(right);
			} else {
				int a = Integer.parseInt(left);
				int c = Integer.parseInt(right);
				if (">".equals(type)) {
					b = a > c;
				} else if ("in".equals(type)) {
					int upper = Integer.parseInt(getArg(3));
					b = a >= c && a <= upper;
				} else if ("<".equals(type)) {
					b = a < c;
				} else if ("out".equals(type)) {
					int upper = Integer.parseInt(getArg(3));
					b = a < c || a > upper;
				}
			}
			if (!b) {
				conditionStack[ifDepth] = false;
				// condition not met skip to next else or endif
				int cd = ifDepth;
				while (true) {
					if (!advanceLine()) {
						return null;
					}
					peekLine = (String[]) lines.elementAt(pc);
					if ("if".equals(peekLine[0])) {
						cd++;
					} else if ("endif".equals(peekLine[0])) {
						if (cd == ifDepth) {
							// the endif is stepped over below, so its level is closed here
							ifDepth--;
							break;
						} else {
							cd--;
						}
					} else if ("else".equals(peekLine[0])) {
						if (cd == ifDepth) {
							break;
						}
					}
				}
			} else {
				conditionStack[ifDepth] = true;
			}
		}
		// With this level's flag true the true branch has run, so the else part is skipped to its
		// endif; with it false the else line itself does nothing.
		if (currentLine[0].equals("else")) {
			if (conditionStack[ifDepth]) {
				// skip to next endif
				int cd = ifDepth;
				while (true) {
					if (!advanceLine()) {
						return null;
					}
					peekLine = (String[]) lines.elementAt(pc);
					if ("if".equals(peekLine[0])) {
						cd++;
					} else if ("endif".equals(peekLine[0])) {
						if (cd == ifDepth) {
							ifDepth--;
							break;
						} else {
							cd--;
						}
					}
				}
			}
		}
		// skip lines until the stored return position is reached
		if (pc < returnPc) {
			advanceLine();
			return null;
		}
		if ("set".equals(currentLine[0])) {
			String var = getArg(0);
			String type = getArg(1);
			String s = getArg(2);
			if ("=".equals(type)) {
				variables.put(var, s);
			} else if ("+".equals(type)) {
				int i = Integer.parseInt((String) variables.get(var));
				variables.put(var, String.valueOf(i + Integer.parseInt(s)));
			} else if ("-".equals(type)) {
				int i = Integer.parseInt((String) variables.get(var));
				variables.put(var, String.valueOf(i - Integer.parseInt(s)));
			}
		} else if ("call".equals(currentLine[0])) {
			// push the next line position onto the stack
			callStack.addElement(new String[] { currentName, String.valueOf(pc + 1) });
			start(getArg(0));
			return null;
		} else if ("print".equals(currentLine[0])) {
			System.out.println(getArg(0));
		} else if ("random".equals(currentLine[0])) {
			// Arguments are min, max and the target variable name; the result is stored as text.
			int min = Integer.parseInt(getArg(0));
			int max = Integer.parseInt(getArg(1));
			setVariable(getArg(2), String.valueOf(GameUtil.randomRange(min, max)));
		}
		// Returns the command so the caller can handle ones not recognized here.
		advanceLine();
		return currentLine[0];
	}
}
