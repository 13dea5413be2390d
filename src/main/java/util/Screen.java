/*
 * Loads a tile map and its overlay data from a binary resource, then draws the visible part of it
 * through a scrolling view. The constructor reads the stream in a fixed order: the image name, the
 * tile and grid sizes, up to three tile layers, four lists of numbered rectangles, text labels,
 * and then scripts, which it hands to Script.init. The static screen size must be set before
 * construction, because the constructor derives the visible tile counts from it. setViewPosition
 * and scrollView move viewX/viewY, and every draw method reads them to turn map pixels into screen
 * pixels.
 */
package util;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Screen {

	/**
	 * Shared by all instances and read by the constructor. For example, a width of 240 with
	 * 16-pixel tiles gives visibleCols = 240/16+1 = 16.
	 */
	public static int screenWidth, screenHeight;

	public int tileWidth, tileHeight;

	public int rowCount, colCount;

	public int pixelWidth, pixelHeight;

	/**
	 * Map pixel coordinate of the screen's left edge; the draw methods subtract it from map x
	 * positions.
	 */
	public int viewX;

	public int viewY;

	private int firstRow, lastRow;

	private int firstCol, lastCol;

	private int visibleRows, visibleCols;

	private Image tileImage;

	/**
	 * Indexed [row][col]. A positive value n draws tile n-1 from tileSrcCoords. Zero or negative
	 * means nothing is drawn; bytes are signed, so stored values of 128 and up read as negative.
	 */
	public byte[][] layer0;

	public byte[][] layer1;

	public byte[][] layer2;

	/**
	 * Each row holds x, y, width, height in map pixels, then a number that drawRedRects prints as
	 * text.
	 */
	private short[][] redRects;

	private short[][] blueRects;

	private short[][] greenRects;

	private short[][] yellowRects;

	/**
	 * Each row holds an x string, a y string, and the text; drawLabels parses x and y with
	 * Integer.parseInt.
	 */
	private String[][] labels;

	/**
	 * Source pixel (x, y) in tileImage for each tile index, filled in after the image loads.
	 */
	private short[][] tileSrcCoords;

	public Screen(final String filename) {
		try {
			// filename.getClass() is String.class. The leading "/" resolves the name from the
			// classpath root.
			final DataInputStream din = new DataInputStream(filename.getClass().getResourceAsStream("/" + filename));
			final String imageName = din.readUTF();
			tileWidth = din.readShort();
			tileHeight = din.readShort();
			rowCount = din.readShort();
			colCount = din.readShort();
			pixelWidth = colCount * tileWidth;
			pixelHeight = rowCount * tileHeight;
			// The +1 covers a tile that is only partly shown when the view is not tile-aligned.
			visibleCols = screenWidth / tileWidth + 1;
			visibleRows = screenHeight / tileHeight + 1;
			// The three flag bytes come before any layer data; a layer is present only when its
			// flag equals 1. Each layer is stored row by row.
			final boolean has0 = din.readByte() == 1, has1 = din.readByte() == 1, has2 = din.readByte() == 1;
			if (has0) {
				layer0 = new byte[rowCount][colCount];
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						layer0[i][j] = din.readByte();
					}
				}
			}
			if (has1) {
				layer1 = new byte[rowCount][colCount];
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						layer1[i][j] = din.readByte();
					}
				}
			}
			if (has2) {
				layer2 = new byte[rowCount][colCount];
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						layer2[i][j] = din.readByte();
					}
				}
			}
			short count;
			// A count of zero or less leaves the array null. The getters then return null, and the
			// matching draw method draws nothing.
			if ((count = din.readShort()) > 0) {
				redRects = new short[count][5];
				for (int i = 0; i < count; i++) {
					redRects[i][0] = din.readShort();
					redRects[i][1] = din.readShort();
					redRects[i][2] = din.readShort();
					redRects[i][3] = din.readShort();
					redRects[i][4] = din.readShort();
				}
			}
			if ((count = din.readShort()) > 0) {
				blueRects = new short[count][5];
				for (int i = 0; i < count; i++) {
					blueRects[i][0] = din.readShort();
					blueRects[i][1] = din.readShort();
					blueRects[i][2] = din.readShort();
					blueRects[i][3] = din.readShort();
					blueRects[i][4] = din.readShort();
				}
			}
			if ((count = din.readShort()) > 0) {
				greenRects = new short[count][5];
				for (int i = 0; i < count; i++) {
					greenRects[i][0] = din.readShort();
					greenRects[i][1] = din.readShort();
					greenRects[i][2] = din.readShort();
					greenRects[i][3] = din.readShort();
					greenRects[i][4] = din.readShort();
				}
			}
			if ((count = din.readShort()) > 0) {
				yellowRects = new short[count][5];
				for (int i = 0; i < count; i++) {
					yellowRects[i][0] = din.readShort();
					yellowRects[i][1] = din.readShort();
					yellowRects[i][2] = din.readShort();
					yellowRects[i][3] = din.readShort();
					yellowRects[i][4] = din.readShort();
				}
			}
			if ((count = din.readShort()) > 0) {
				labels = new String[count][3];
				for (int i = 0; i < count; i++) {
					labels[i][0] = din.readUTF();
					labels[i][1] = din.readUTF();
					labels[i][2] = din.readUTF();
				}
			}
			// Scripts map each id to a Vector of String[] commands, with each token trimmed. They
			// are read after the labels, so any change to the read order breaks the format.
			Script.reset();
			final Hashtable scripts = new Hashtable();
			final short numScripts = din.readShort();
			for (int i = 0; i < numScripts; i++) {
				final String id = din.readUTF();
				final short numCmd = din.readShort();
				final Vector script = new Vector(numCmd);
				for (int j = 0; j < numCmd; j++) {
					final short length = din.readShort();
					final String[] cmd = new String[length];
					for (int k = 0; k < length; k++) {
						cmd[k] = din.readUTF().trim();
					}
					script.addElement(cmd);
				}
				scripts.put(id, script);
			}
			Script.init(scripts);
			din.close();
			// The image loads after the stream is closed. For a 128x64 image with 16-pixel tiles,
			// tileCols is 8 and there are 32 entries; index 10 maps to x = 10%8*16 = 32 and y =
			// 10/8*16 = 16.
			tileImage = Animation.loadImage(imageName);
			final int tileCols = tileImage.getWidth() / tileWidth;
			tileSrcCoords = new short[tileCols * (tileImage.getHeight() / tileHeight)][2];
			for (int i = 0; i < tileSrcCoords.length; i++) {
				tileSrcCoords[i][0] = (short) (i % tileCols * tileWidth);
				tileSrcCoords[i][1] = (short) (i / tileCols * tileHeight);
			}
		} catch (final Exception e) {
			// A failure at any step prints the stack trace, and the fields that had not yet been
			// read keep their defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Clamps the view inside the map, checking the left edge before the right. If the map is
	 * narrower than the screen, the right-edge clamp wins: with pixelWidth 200 and screenWidth
	 * 240, viewX ends at -40.
	 */
	public final void setViewPosition(final int x, final int y) {
		viewX = x;
		viewY = y;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewX + screenWidth > pixelWidth) {
			viewX = pixelWidth - screenWidth;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewY + screenHeight > pixelHeight) {
			viewY = pixelHeight - screenHeight;
		}
	}

	/**
	 * Uses the same clamping as setViewPosition, but applies it to an offset added to the current
	 * view.
	 */
	public final void scrollView(final int dx, final int dy) {
		viewX += dx;
		viewY += dy;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewX + screenWidth > pixelWidth) {
			viewX = pixelWidth - screenWidth;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewY + screenHeight > pixelHeight) {
			viewY = pixelHeight - screenHeight;
		}
	}

	public final short[][] getRedRects() {
		return redRects;
	}

	public final short[][] getBlueRects() {
		return blueRects;
	}

	public final short[][] getGreenRects() {
		return greenRects;
	}

	/**
	 * Hands over the labels and clears the field, so drawLabels then draws nothing and a second
	 * call returns null.
	 */
	public final String[][] takeLabels() {
		final String[][] taken = labels;
		labels = null;
		return taken;
	}

	/**
	 * Example: viewX 50 with 16-pixel tiles gives firstCol 3, and lastCol is 3+16 = 19, capped at
	 * colCount-1. Column 3 is drawn at x = 48-50 = -2. The layers are drawn in order 0, 1, 2, so
	 * later layers paint over earlier ones.
	 */
	public final void drawLayers(final Graphics g) {
		firstCol = viewX / tileWidth;
		if (firstCol < 0) {
			firstCol = 0;
		}
		lastCol = firstCol + visibleCols;
		if (lastCol >= colCount) {
			lastCol = colCount - 1;
		}
		firstRow = viewY / tileHeight;
		if (firstRow < 0) {
			firstRow = 0;
		}
		lastRow = firstRow + visibleRows;
		if (lastRow >= rowCount) {
			lastRow = rowCount - 1;
		}
		int x, y;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				if (layer0 != null && layer0[row][col] > 0) {
					x = col * tileWidth - viewX;
					y = row * tileHeight - viewY;
					// The tile value minus one selects the source cell in the tile image.
					Animation.drawRegion(g, tileImage, tileSrcCoords[layer0[row][col] - 1][0],
							tileSrcCoords[layer0[row][col] - 1][1], tileWidth, tileHeight, Sprite.TRANS_NONE, x, y);
				}
			}
		}
		if (layer1 != null) {
			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					if (layer1[row][col] > 0) {
						x = col * tileWidth - viewX;
						y = row * tileHeight - viewY;
						Animation.drawRegion(g, tileImage, tileSrcCoords[layer1[row][col] - 1][0],
								tileSrcCoords[layer1[row][col] - 1][1], tileWidth, tileHeight, Sprite.TRANS_NONE, x, y);
					}
				}
			}
		}
		if (layer2 != null) {
			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					if (layer2[row][col] > 0) {
						x = col * tileWidth - viewX;
						y = row * tileHeight - viewY;
						Animation.drawRegion(g, tileImage, tileSrcCoords[layer2[row][col] - 1][0],
								tileSrcCoords[layer2[row][col] - 1][1], tileWidth, tileHeight, Sprite.TRANS_NONE, x, y);
					}
				}
			}
		}
	}

	/**
	 * Resets the clip to the whole screen, then draws each rectangle outline in red. Its number is
	 * drawn in white, 2 pixels in from the top-left corner, with anchor 0.
	 */
	public final void drawRedRects(final Graphics g) {
		if (redRects != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < redRects.length; i++) {
				g.setColor(0xff0000);
				g.drawRect(redRects[i][0] - viewX, redRects[i][1] - viewY, redRects[i][2], redRects[i][3]);
				g.setColor(0xffffff);
				g.drawString(String.valueOf(redRects[i][4]), redRects[i][0] + 2 - viewX, redRects[i][1] + 2 - viewY, 0);
			}
		}
	}

	public final void drawBlueRects(final Graphics g) {
		if (blueRects != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < blueRects.length; i++) {
				g.setColor(0x0000ff);
				g.drawRect(blueRects[i][0] - viewX, blueRects[i][1] - viewY, blueRects[i][2], blueRects[i][3]);
				g.setColor(0xffffff);
				g.drawString(String.valueOf(blueRects[i][4]), blueRects[i][0] + 2 - viewX, blueRects[i][1] + 2 - viewY,
						0);
			}
		}
	}

	public final void drawGreenRects(final Graphics g) {
		if (greenRects != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < greenRects.length; i++) {
				g.setColor(0x00ff00);
				g.drawRect(greenRects[i][0] - viewX, greenRects[i][1] - viewY, greenRects[i][2], greenRects[i][3]);
				g.setColor(0xffffff);
				g.drawString(String.valueOf(greenRects[i][4]), greenRects[i][0] + 2 - viewX, greenRects[i][1] + 2
						- viewY, 0);
			}
		}
	}

	public final void drawYellowRects(final Graphics g) {
		if (yellowRects != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < yellowRects.length; i++) {
				g.setColor(0xffff00);
				g.drawRect(yellowRects[i][0] - viewX, yellowRects[i][1] - viewY, yellowRects[i][2], yellowRects[i][3]);
				g.setColor(0xffffff);
				g.drawString(String.valueOf(yellowRects[i][4]), yellowRects[i][0] + 2 - viewX, yellowRects[i][1] + 2
						- viewY, 0);
			}
		}
	}

	/**
	 * Draws each label in orange at its parsed position minus the view offset; the strings are
	 * parsed again on every call.
	 */
	public final void drawLabels(final Graphics g) {
		if (labels != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < labels.length; i++) {
				g.setColor(0xff8000);
				g.drawString(labels[i][2], Integer.parseInt(labels[i][0]) - viewX, Integer.parseInt(labels[i][1])
						- viewY, 0);
			}
		}
	}

}
