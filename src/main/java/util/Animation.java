/*
 * Loads packed sprite animations from resource files, caches them, and plays and draws them on
 * J2ME Graphics. load parses a binary file into geometry arrays: sprites, frames made of placed
 * sprite parts, per-frame clip and box rectangles, and named sequences of frame indices. Its
 * images come through loadImage, which may shift a PNG palette with recolorImage and the CRC
 * helpers before decoding. Each instance keeps its own playback state: play or setFrame choose
 * what to show, advance moves one step per call, and draw or drawAt sync the frame from the step
 * and render each part through drawRegion.
 */
package util;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {
	// //////////////////////////////////////////
	// sprite data
	private short[][] sprites; // 0=x,1=y,2=w,3=h,4=imageIndex
	/**
	 * Indexed by frame; each part places one sprite at an x/y offset from the draw position, using
	 * a Sprite transform constant.
	 */
	private short[][][] frameParts;// 0=spriteNumber, 1=xo, 2=yo, 3=transform
	/**
	 * One rectangle per frame, or null for frames whose flag byte in the file left it out; boxes
	 * below follow the same rule.
	 */
	public short[][] clips; // 0=x,1=y,2=w,3=h
	public short[][] boxes; // 0=x,1=y,2=w,3=h
	/**
	 * Each sequence is a list of frame indices, and step indexes into the current one.
	 */
	private short[][] sequences;
	private String[] partNames;
	private String[] sequenceNames;

	// //////////////////////////////////////
	public String name;
	public int tag;
	public Image[] images;
	/**
	 * Recomputed from the step only in play, draw and drawAt, so getFrame reports the value as of
	 * the last such call.
	 */
	private int frame;
	private int step = 0;
	/**
	 * Zero or negative repeats forever; a positive value is the number of passes before the last
	 * step is held.
	 */
	private int loops = 0;
	private int loopsDone = 0;
	private int sequence;
	private boolean playing = false;

	// //////////////////////////////////////
	// draw position
	public int posX;
	public int posY;

	// //////////////////////////////////////
	// image colors
	public static Hashtable colorMap; // per-image color offsets

	// //////////////////////////////////////
	// caches
	private static Hashtable cache;
	/**
	 * Images are shared by path across all animations and survive clearCache.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * A cache hit returns a copy, so each caller gets its own playback state over shared arrays;
	 * the first load returns the cached instance itself.
	 */
	public static final Animation load(String path) {
		if (cache == null) {
			cache = new Hashtable();
		}
		Animation anim = (Animation) cache.get(path);
		if (anim != null) {
			return anim.copy();
		}
		anim = new Animation();
		try {
			System.out.println("load anim:" + path);
			DataInputStream in;
			in = new DataInputStream(path.getClass().getResourceAsStream("/" + path));
			byte imageCount = in.readByte();
			String[] imageNames = new String[imageCount];
			int i;
			for (i = 0; i < imageCount; i++) {
				imageNames[i] = in.readUTF();
			}
			short spriteCount = in.readShort();
			anim.sprites = new short[spriteCount][];
			for (i = 0; i < spriteCount; i++) {
				// Slot 4, the image index, stays 0 until the stacking pass below assigns it.
				short[] sprite = new short[5];
				sprite[0] = in.readShort();
				sprite[1] = in.readShort();
				sprite[2] = in.readShort();
				sprite[3] = in.readShort();
				anim.sprites[i] = sprite;
			}
			short frameCount = in.readShort();
			anim.frameParts = new short[frameCount][][];
			anim.clips = new short[frameCount][];
			anim.boxes = new short[frameCount][];
			anim.partNames = new String[frameCount];
			for (i = 0; i < frameCount; i++) {
				byte flags = in.readByte();
				if (flags == 1) {
					anim.clips[i] = new short[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
				} else if (flags == 2) {
					anim.boxes[i] = new short[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
				} else if (flags == 0) {
					anim.clips[i] = new short[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
					anim.boxes[i] = new short[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
				}
				anim.partNames[i] = in.readUTF();
				int p;
				short partCount = in.readShort();
				anim.frameParts[i] = new short[partCount][];
				for (p = 0; p < partCount; p++) {
					short part[] = new short[4];
					part[0] = in.readShort();
					part[1] = in.readShort();
					part[2] = in.readShort();
					part[3] = in.readShort();
					anim.frameParts[i][p] = part;
				}
			}
			int s;
			short seqCount = in.readShort();
			anim.sequences = new short[seqCount][];
			anim.sequenceNames = new String[seqCount];
			for (s = 0; s < seqCount; s++) {
				anim.sequenceNames[s] = in.readUTF();
				short seqLen = in.readShort();
				anim.sequences[s] = new short[seqLen];
				for (int t = 0; t < seqLen; t++) {
					anim.sequences[s][t] = in.readShort();
				}
			}
			in.close();
			anim.images = new Image[imageNames.length];
			for (i = 0; i < anim.images.length; i++) {
				anim.images[i] = loadImage(imageNames[i]);
			}
			// sprites are stored with y relative to the stacked images; find each sprite's image
			if (anim.images.length > 1) {
				int j, p;
				for (s = 0; s < anim.sprites.length; s++) {
					// Boundaries are tried from the highest down, and j sums the heights of images
					// 0..i. With heights 64, 32, 48, y=100 meets j=96 at i=1, giving image 2 with
					// y 4; y=70 fails 96 but meets 64, giving image 1 with y 6; y=10 stays on
					// image 0.
					for (i = anim.images.length - 2; i >= 0; i--) {
						for (j = 0, p = 0; p <= i; p++) {
							j += anim.images[p].getHeight();
						}
						if (anim.sprites[s][1] >= j) {
							anim.sprites[s][4] = (short) (i + 1);
							anim.sprites[s][1] -= j;
							break;
						}
					}
				}
			}
			// Clamps the width to the image's right edge: on an image 100 wide, x=90 and w=20
			// becomes w=10.
			for (i = 0; i < anim.sprites.length; i++) {
				if (anim.sprites[i][0] + anim.sprites[i][2] > anim.images[anim.sprites[i][4]].getWidth()) {
					anim.sprites[i][2] = (short) (anim.images[anim.sprites[i][4]].getWidth() - anim.sprites[i][0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		cache.put(path, anim);
		return anim;
	}

	/**
	 * Drops only the animation cache; decoded images stay in imageCache.
	 */
	public final static void clearCache() {
		cache = null;
	}

	private Animation() {

	}

	public final void setFrame(int frame) {
		// An out-of-range frame is ignored; a valid one stops sequence playback so draw shows this
		// fixed frame.
		if (frame >= 0 && frame < frameParts.length) {
			this.playing = false;
			this.frame = frame;
		}
	}

	/**
	 * A name that matches no sequence leaves the state unchanged.
	 */
	public final void playByName(String name, int loops) {
		if (sequenceNames == null) {
			return;
		}
		for (int i = 0; i < sequenceNames.length; i++) {
			if (name.equals(sequenceNames[i])) {
				play(i, loops);
				return;
			}
		}
	}

	public final void play(int sequence, int loops) {
		// Repeating the same request while it plays does nothing, so it can be called every update
		// without restarting the sequence.
		if (playing && sequence == this.sequence && this.loops == loops) {
			return;
		}
		// step and loopsDone are reset even for an out-of-range index, in which case the current
		// sequence and playing flag are kept.
		this.loops = loops;
		this.step = 0;
		this.loopsDone = 0;
		if (sequence >= 0 && sequence < sequences.length) {
			this.sequence = sequence;
			this.playing = true;
			this.frame = sequences[this.sequence][this.step];
		}
	}

	public final String getSequenceName() {
		return sequenceNames[sequence];
	}

	public final short[] getClip() {
		if (clips == null) {
			return null;
		}
		return clips[frame];
	}

	/**
	 * Returns null for frames that had no box in the file.
	 */
	public final short[] getBox() {
		return boxes[frame];
	}

	public final int getFrame() {
		return frame;
	}

	public final int getStep() {
		return step;
	}

	/**
	 * With loops 2 and a sequence of length 3: steps 0, 1, 2, then a wrap with loopsDone 1, then
	 * 0, 1, 2, and the next call sets loopsDone to 2 and holds step 2. playing stays true, so the
	 * last frame keeps drawing.
	 */
	public final void advance() {
		if (!playing) {
			return;
		}
		step++;
		if (step >= sequences[sequence].length) {
			if (loops > 0) {
				loopsDone++;
				if (loopsDone < loops) {
					step = 0;
				} else {
					step = sequences[sequence].length - 1;
					loopsDone = loops;
					return;
				}
			} else {
				step = 0;
			}
		}
	}

	/**
	 * With finite loops this is true only once all passes are done and the step is on the last
	 * entry; with endless loops it is true whenever a pass reaches its last step.
	 */
	public final boolean isFinished() {
		if (loops > 0) {
			if (loopsDone == loops && step >= sequences[sequence].length - 1) {
				return true;
			}
		} else {
			if (step >= sequences[sequence].length - 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * cx and cy are subtracted from the given position; draw does the same with posX and posY.
	 */
	public final void drawAt(Graphics g, int cx, int cy, int x, int y) {
		if (playing) {
			frame = sequences[sequence][step];
		}
		drawFrame(g, frame, x - cx, y - cy);
	}

	public final void draw(Graphics g, int cx, int cy) {
		if (playing) {
			frame = sequences[sequence][step];
		}
		drawFrame(g, frame, posX - cx, posY - cy);
	}

	private void drawFrame(Graphics g, int frame, int x, int y) {
		int i;
		// Parts are drawn in stored order, so later parts overlay earlier ones.
		for (i = 0; i < frameParts[frame].length; i++) {
			short[] part = frameParts[frame][i];
			short[] sprite = sprites[part[0]];
			drawRegion(g, images[sprite[4]], sprite[0], sprite[1], sprite[2], sprite[3], part[3], x + part[1], y + part[2]);
		}
	}

	/**
	 * The copy shares the sprite, frame, clip, box, sequence and image arrays by reference; name,
	 * tag, position, part names and playback fields start at their defaults.
	 */
	public final Animation copy() {
		Animation anim = new Animation();
		anim.sprites = this.sprites;
		anim.frameParts = this.frameParts;
		anim.clips = this.clips;
		anim.boxes = this.boxes;
		anim.sequences = this.sequences;
		anim.sequenceNames = this.sequenceNames;
		anim.images = this.images;
		return anim;
	}

	public final static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
		// Untransformed: clip to the destination rectangle and draw the whole image shifted so the
		// source region lands in it; the clip stays set on g after return.
		if (transform == Sprite.TRANS_NONE) {
			g.setClip(x_dest, y_dest, width, height);
			g.drawImage(src, x_dest - x_src, y_dest - y_src, 0);
			return;
		}

		int x_src2 = x_src;
		int y_src2 = y_src;
		int width2 = width;
		int height2 = height;
		int transform2 = transform;

		// The other transforms go through Nokia DirectGraphics, which transforms the whole image,
		// so the region's origin is recomputed inside the transformed image. For TRANS_MIRROR on a
		// 100-wide image with region x=10, w=20, the flipped region starts at 100-10-20=70.
		switch (transform) {
		case Sprite.TRANS_MIRROR_ROT180:
			x_src2 = x_src;
			y_src2 = src.getHeight() - y_src - height;
			transform2 = DirectGraphics.FLIP_VERTICAL;
			break;
		case Sprite.TRANS_MIRROR:
			x_src2 = src.getWidth() - x_src - width;
			transform2 = DirectGraphics.FLIP_HORIZONTAL;
			break;
		case Sprite.TRANS_ROT180:
			x_src2 = src.getWidth() - x_src - width;
			y_src2 = src.getHeight() - y_src - height;
			transform2 = DirectGraphics.ROTATE_180;
			break;
		// Quarter-turn rotations exchange the axes, so region width and height swap and the source
		// coordinates trade places.
		case Sprite.TRANS_MIRROR_ROT270:
			x_src2 = y_src;
			y_src2 = x_src;
			width2 = height;
			height2 = width;
			transform2 = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
			break;
		case Sprite.TRANS_ROT90:
			x_src2 = src.getHeight() - y_src - height;
			y_src2 = x_src;
			width2 = height;
			height2 = width;
			transform2 = DirectGraphics.ROTATE_270;
			break;
		case Sprite.TRANS_ROT270:
			x_src2 = y_src;
			y_src2 = src.getWidth() - x_src - width;
			width2 = height;
			height2 = width;
			transform2 = DirectGraphics.ROTATE_90;
			break;
		case Sprite.TRANS_MIRROR_ROT90:
			x_src2 = src.getHeight() - y_src - height;
			y_src2 = src.getWidth() - x_src - width;
			width2 = height;
			height2 = width;
			transform2 = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
			break;
		}
		g.setClip(x_dest, y_dest, width2, height2);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(src, x_dest - x_src2, y_dest - y_src2, 0, transform2);

	}

	/**
	 * Reads the resource named by the path up to its first dot plus ".i", so "hero.png" reads
	 * "/hero.i". The cache key stays the original path; a failed load returns null and is not
	 * cached, so the next call tries again.
	 */
	public static final Image loadImage(String path) {
		Image img = (Image) imageCache.get(path);
		if (img == null) {
			try {
				System.out.println("load image:" + path);
				byte[] b = readResource("/" + path.substring(0, path.indexOf(".")) + ".i");
				int[] color;
				// A colorMap entry for this path triggers recoloring; if recolorImage returns
				// null, the plain decode below is used.
				if (colorMap != null && (color = (int[]) colorMap.get(path)) != null) {
					img = recolorImage(b, color[0], color[1], color[2]);
					System.out.println("change image color:" + path + "," + color[0] + "," + color[1] + "," + color[2]);
				}
				if (img == null) {
					img = Image.createImage(b, 0, b.length);
				}
				imageCache.put(path, img);
			} catch (Exception e) {
				img = null;
				e.printStackTrace();
			}
		}
		return img;
	}

	/*
	 * Recolors an 8-bit indexed PNG image by shifting every palette entry except the first.
	 * @param pngData - the PNG data; it is modified in place
	 * @param red, green, blue - offsets added to each channel, clamped to 0..255
	 * @return an immutable image, or null if the data is null or too short
	 */

	private static long[] crcTable;

	public final static Image recolorImage(byte[] pngData, int red, int green, int blue) {
		if (pngData == null || pngData.length <= 1) {
			return null;
		}
		// The table is built once on first use and shared by every later call.
		if (crcTable == null) {
			buildCrcTable();
		}

		int i;
		String[] searchFor = new String[] { "50", "4c", "54", "45" };
		// search for "PLTE" and once found, read the color palette so it can be recomputed and reapplied
		int startOfPLTE = 0;
		// Compares each byte's hex text with the bytes of "PLTE"; negative bytes give long hex
		// strings and never match.
		for (i = 0; i < pngData.length; i++) {
			if (Integer.toHexString(pngData[i]).equals(searchFor[0]) && Integer.toHexString(pngData[i + 1]).equals(searchFor[1])
					&& Integer.toHexString(pngData[i + 2]).equals(searchFor[2])
					&& Integer.toHexString(pngData[i + 3]).equals(searchFor[3])) {
				startOfPLTE = i;
				break;
			}
		}
		// go backwards four bytes to get chunk size
		int bCounter = startOfPLTE - 4; // where chunk is loc (chunk size)
		// The chunk length is the big-endian int four bytes before the type; the masks undo the
		// sign extension of each byte.
		int chunkSize = ((pngData[bCounter] << 24) & 0xFF000000) | ((pngData[bCounter + 1] << 16) & 0x00FF0000)
				| ((pngData[bCounter + 2] << 8) & 0x0000FF00) | ((pngData[bCounter + 3]) & 0x000000FF);
		// Three bytes per RGB entry, so a 48-byte chunk gives 16 entries.
		int numOfValues = chunkSize / 3;
		int[] array = new int[numOfValues];
		// Skips the 4-byte length and 4-byte type to reach the first palette byte.
		bCounter = 8 + bCounter; // now pointing to first value in chunk
		// convert all 3-byte values to one integer value (0xRRGGBB)
		int j, k, temp;
		for (i = 0; i < array.length; i++) {
			temp = (pngData[bCounter + 0] & 0x000000FF);
			j = (pngData[bCounter + 1] & 0x000000FF);
			k = (pngData[bCounter + 2] & 0x000000FF);
			array[i] = (temp << 16) | (j << 8) | k;
			bCounter += 3;
		}
		// skip the first palette entry; all others get the offsets
		for (i = 1; i < array.length; i++) {
			// get all 4 color components
			int a = (array[i] & 0xFF000000) >> 24;
			int r = (array[i] & 0x00FF0000) >> 16;
			int g = (array[i] & 0x0000FF00) >> 8;
			int b = array[i] & 0x000000FF;

			// Offsets may be negative, and each channel is clamped: 250 + 20 = 270 becomes 255,
			// and 10 - 30 becomes 0.
			r += red;
			g += green;
			b += blue;

			if (r < 0) {
				r = 0;
			}
			if (r > 255) {
				r = 255;
			}
			if (g < 0) {
				g = 0;
			}
			if (g > 255) {
				g = 255;
			}
			if (b < 0) {
				b = 0;
			}
			if (b > 255) {
				b = 255;
			}
			array[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		// replace array values in the byte array with the new value
		bCounter = startOfPLTE + 4; // now pointing to first value in chunk
		// Writes back the low 24 bits of each entry and leaves bCounter just past the palette,
		// where the chunk's CRC sits.
		for (i = 0; i < array.length; i++) {
			pngData[bCounter + 0] = (byte) (array[i] >> 16);
			pngData[bCounter + 1] = (byte) (array[i] >> 8);
			pngData[bCounter + 2] = (byte) array[i];
			bCounter += 3;
		}
		// compute new CRC
		int c = 0;
		k = startOfPLTE;
		i = k + 4 + (array.length * 3); // the CRC covers the "PLTE" type bytes and the palette data
		c = crc32(pngData, k, i);

		// The CRC is stored big-endian right after the palette data, as the PNG chunk layout
		// requires.
		pngData[bCounter + 0] = (byte) ((c >> 24) & 0xFF);
		pngData[bCounter + 1] = (byte) ((c >> 16) & 0xFF);
		pngData[bCounter + 2] = (byte) ((c >> 8) & 0xFF);
		pngData[bCounter + 3] = (byte) (c & 0xFF);

		// create an immutable image from the modified data
		return Image.createImage(pngData, 0, pngData.length);
	}

	/**
	 * Builds the reflected CRC-32 table for polynomial 0xEDB88320, the CRC used by PNG; longs keep
	 * the 32-bit values unsigned.
	 */
	private static void buildCrcTable() {
		crcTable = new long[256];
		long c;
		int n, k;

		for (n = 0; n < 256; n++) {
			c = n;
			for (k = 0; k < 8; k++) {
				if ((c & 1L) == 1) {
					c = 0xedb88320L ^ (c >> 1);
				} else {
					c = c >> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Standard CRC-32 over buf[start..end), where end is an exclusive end index.
	 */
	private static int crc32(byte[] buf, int start, int end) {
		long c = 0xffffffffL;
		int n;
		for (n = start; n < end; n++) {
			// The byte is sign-extended in the xor, but the mask keeps only its low 8 bits, so the
			// table index stays within 0..255.
			c = crcTable[(int) ((c ^ buf[n]) & 0xffL)] ^ (c >> 8);
		}
		c = c ^ 0xffffffffL;
		return (int) c;
	}

	public final static void clearImageCache() {
		// Also forgets colorMap, so later loads decode without recoloring until a new map is set.
		imageCache.clear();
		colorMap = null;
	}

	// read resource as byte
	private static byte[] readResource(String filename) {
		try {
			DataInputStream in;
			in = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(bufferSize);
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
				bo.write(buffer, 0, read);
			}
			bo.close();
			in.close();
			return bo.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
