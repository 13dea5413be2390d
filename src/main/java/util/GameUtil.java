package util;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Stateless helpers for a MIDP game: string splitting and wrapping, integer math, overlap tests
 * and a sine lookup.
 */
public final class GameUtil {
	/**
	 * Seeded from the clock, so random sequences differ from one run to the next.
	 */
	private static Random random = new Random(new Date().getTime());
	private static int[] sinTable =
		{0, 871, 1736, 2588, 3420, 4226, 4999, 5735, 6427, 7071, 7660, 8191,
		8660, 9063, 9396, 9659, 9848, 9961, 10000, 9961, 9848, 9659, 9396,
		9063, 8660, 8191, 7660, 7071, 6427, 5735, 4999, 4226, 3420, 2588, 1736,
		871, 0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6427, 7071, 7660,
		8191, 8660, 9063, 9396, 9659, 9848, 9961, 10000, 9961, 9848, 9659,
		9396, 9063, 8660, 8191, 7660, 7071, 6427, 5735, 5000, 4226, 3420, 2588,
		1736, 871, 0};// |sin| * 10000 in 5-degree steps, 0 to 360 degrees, 73 entries
	public final static String[] split(String s, char c) {

		// Null or empty input yields null rather than an empty array, so callers must check.
		if (s == null || "".equals(s)) {
			return null;
		}
		/* 手工实现 */
		Vector v = new Vector();
		char temp;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {

			temp = s.charAt(i);
			if (temp == c) {
				// Consecutive separators produce empty strings, so "a,,b" gives three entries.
				v.addElement(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(temp);
			}
		}

		//hasn't been add into vector !
		v.addElement(sb.toString());
		String[] array = new String[v.size()];
		for (int i = 0; i < array.length; i++) {
			// Each piece is trimmed, so " a , b " splits on ',' into "a" and "b".
			array[i] = ((String) v.elementAt(i)).trim();
		}

		return array;
	}
	public static final int abs(int x) {
		if (x < 0) {
			return -x;
		}
		return x;
	}
	/**
	 * Both bounds are inclusive; randomRange(3, 5) returns 3, 4 or 5. upper must not be below
	 * lower, or the modulus is zero or negative.
	 */
	public static final int randomRange(int lower, int upper) {
		// return value ranges from lower, lower+1
		// , lower+2, lower+3, ..., upper-1, upper
		int t = abs(random.nextInt() % (upper - lower + 1));
		return lower + t;
	}
	public static final int isqrt(final int i) {
		// this isqrt only allows up to 46340*46340.
		// As a result, you have to be much more
		// careful!
		return isqrtBounded(i, 46340);
	}
	/*
	 * Binary search for the integer square root of i, rounded to the nearest
	 * value. upper must not exceed 46340 so that upper * upper does not
	 * overflow; if i is greater than upper * upper, upper + 1 is returned.
	 */
	public static final int isqrtBounded(final int i, int upper) {

		// Zero and negative inputs both map to 0.
		if (i < 1) {
			return 0;
		}
		if (i == 1) {
			return 1;
		}
		else {
			int lower = 0;
			// now we know
			// if i == upper^2 then upper is the result
			// else if i > upper^2 then result > upper
			// else i < upper^2 then result < upper
			int uu = upper*upper;
			// A result of upper + 1 means only "above the search range", not the true root.
			if (uu < i) {
				return upper+1;
			} else {
				while (lower * lower != i) {

					if (upper * upper == i) {
						return upper;
					} else if (upper - lower < 2) {
						// When the bounds are adjacent, the square nearer to i wins; ties go to
						// upper. For i = 12, 9 and 16 are both 3 away, so 4 is returned.
						if (upper*upper - i > i - lower*lower) {
							return lower;
						} else {
							return upper;
						}
					} else {
						// lower + half the gap, instead of (lower + upper) / 2, keeps the sum from
						// overflowing.
						int middle = lower + (upper - lower) / 2;
						int mds = middle * middle;
						if (mds == i) {
							return middle;
						} else if (mds > i) {
							upper = middle;
						}
						else {
							lower = middle;
						}
					}
				}
				return lower;
			}
		}
	}
	/**
	 * Returns the text between the first ch1 and the next ch2 after it, or "" if either is
	 * missing. For "a[bc]d" with '[' and ']' the result is "bc".
	 */
	public static final String substringBetween(String s, char ch1, char ch2) {
		int i1 = s.indexOf(ch1);
		if (i1 == -1) {
			return "";
		}
		int i2 = s.indexOf(ch2, i1 + 1);
		if (i2 == -1) {
			return "";
		}
		return s.substring(i1 + 1, i2);
	}

	// Splits message into lines no wider than width; '\\' and '\n' force a line break.
	// A character followed by punctuation is moved to the next line together with it.
	public static final void wrapText(
		Vector wrapped,
		String message,
		Font f,
		int width) {

		wrapped.removeAllElements();
		char c;
		int w = 0;
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < message.length(); j++) {

			c = message.charAt(j);
			// Break markers are never copied into a line, and they add no width.
			if (c != '\\' && c != '\n') {
				w += f.charWidth(c);
				sb.append(c);
			}

			if (c == '\\' || c == '\n' || w >= width) {

				// When the next character is punctuation, the last character is dropped and j
				// steps back. The character then starts the next line with the punctuation, so a
				// line never begins with a comma or stop.
				if (c != '\\' && c != '\n' && sb.length() > 0 && j < message.length() - 1) {
					char nc = message.charAt(j + 1);
					if (nc == ','
						|| nc == ';'
						|| nc == '.'
						|| nc == '，'
						|| nc == '；'
						|| nc == '。'
						|| nc == '!'
						|| nc == '！'
						|| nc == '?'
						|| nc == '？'
						|| nc == '#'
						|| nc == '*'
						||nc == '、'
						||nc == ':'
						||nc == '：') {
						sb.deleteCharAt(sb.length() - 1);
						j--;
					}
				}
				// Empty lines are skipped, so back-to-back break markers do not add blank lines.
				if (sb.length() > 0) {
					wrapped.addElement(sb.toString());
				}
				sb.setLength(0);
				w = 0;
			}
			// The last partial line is flushed here, because the loop has no step after its final
			// iteration.
			if (j == message.length() - 1) {
				if (sb.length() > 0) {
					wrapped.addElement(sb.toString());
				}
			}
		}
		if (wrapped.size() > 0) {
			String last = (String) wrapped.lastElement();
			// A trailing line made only of spaces is dropped.
			if (last.trim().length() < 1) {
				wrapped.removeElementAt(wrapped.size() - 1);
			}
		}
	}
	/**
	 * Returns the centre of the overlap of two 1-D spans, starting from the shorter span. For
	 * spans (0, 10) and (6, 20) the overlap is 6..10, giving 8. When neither span crosses the
	 * other's edge, the shorter span's centre is used.
	 */
	public static final int overlapCenter(
		int start1,
		int len1,
		int start2,
		int len2) {

		int start = start1;
		int len = len1;
		if (len1 > len2) {
			start = start2;
			len = len2;
			start2 = start1;
			len2 = len1;
		}
		if (start < start2)
			return start2 + (start + len - start2) / 2;
		else if (start + len > start2 + len2) {
			return start + (start2 + len2 - start) / 2;
		} else {
			return start + len / 2;
		}
	}
	/**
	 * Same computation as overlapCenter, so any change must be made to both.
	 */
	public static final int overlapMidpoint(
		int start1,
		int len1,
		int start2,
		int len2) {
		int start = start1;
		int len = len1;
		if (len1 > len2) {
			start = start2;
			len = len2;
			start2 = start1;
			len2 = len1;
		}
		if (start < start2)
			return start2 + (start + len - start2) / 2;
		else if (start + len > start2 + len2) {
			return start + (start2 + len2 - start) / 2;
		} else {
			return start + len / 2;
		}
	}
	public static final boolean rectsOverlap(
		int x1,
		int y1,
		int w1,
		int h1,
		int x2,
		int y2,
		int w2,
		int h2) {

		// The edge test is inclusive on both axes, so touching rectangles overlap, in either order.
		boolean xoverlap = (x1 + w1 >= x2 && x1 <= x2 + w2);
		boolean yoverlap = (y1 + h1 >= y2 && y1 <= y2 + h2);
		return xoverlap && yoverlap;
	}

	public static final int lineYAtX(int x1, int y1, int x2, int y2, int x) {
		/*
		 * Point on the line through (x1, y1) and (x2, y2) at the coordinate
		 * given as last argument, solving (y' - y1) / (y2 - y1) =
		 * (x - x1) / (x2 - x1) for y'.
		 */
		return ((x - x1) * (y2 - y1) + y1 * (x2 - x1)) / (x2 - x1);
	}

	/**
	 * Rough segment-versus-rectangle test: after the bounding-side rejection, the segment's line
	 * is checked against the rectangle's left and right edges.
	 */
	public static final boolean lineHitsRect(
		int x1,
		int y1,
		int x2,
		int y2,
		int x,
		int y,
		int w,
		int h) {

		// segment lies entirely on one side of the rectangle
		if ((x1 < x && x2 < x)
			|| (x1 > x + w && x2 > x + w)
			|| (y1 < y && y2 < y)
			|| (y1 > y + h && y2 > y + h))
			return false;

		// horizontal or vertical segment
		if (x1 == x2 || y1 == y2)
			return true;

		// order the endpoints from left to right
		int lx, ly, rx, ry;
		// The endpoints are ordered so that x2 - x1 in lineYAtX is positive; the vertical case was
		// already returned, so it is nonzero.
		lx = Math.min(x1, x2);
		ly = (lx == x1 ? y1 : y2);
		rx = (lx == x1 ? x2 : x1);
		ry = (lx == x1 ? y2 : y1);
		int left_y = lineYAtX(lx, ly, rx, ry, x);
		int right_y = lineYAtX(lx, ly, rx, ry, x + w);
		if ((y < left_y && y < right_y && y + h < left_y && y + h < right_y)
			|| (y > left_y && y > right_y && y + h > left_y && y + h > right_y))
			return false;

		return true;
	}
	/**
	 * The result is |sin| scaled by 10000, and the input is in degrees. For example, 30 gives
	 * sinTable[6] = 4999. Negative angles are mirrored, and since every entry is non-negative, no
	 * sign is returned.
	 */
	public static final int sinScaled(int angle) {
		angle = angle < 0 ? -angle : angle;
		// sinTable has one entry per 5 degrees,
		// so angle must lie within 0..364
		return sinTable[angle / 5];
	}
}
