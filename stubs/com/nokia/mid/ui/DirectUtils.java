package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the phone maker's UI extension: hands out a DirectGraphics over a MIDP Graphics. */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
