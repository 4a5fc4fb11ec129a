// Stand-in for the Nokia UI API class of the same name (not the vendor's code):
// hands out a DirectGraphics bound to a MIDP Graphics, and creates mutable images
// filled with a colour (MIDP mutable images are opaque, so alpha is dropped).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable w x h image filled with the colour's RGB part (always opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // Drops alpha, which the Nokia class keeps.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
