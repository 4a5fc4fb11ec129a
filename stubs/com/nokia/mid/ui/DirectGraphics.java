// Stand-in for the Nokia UI API type of the same name (not the vendor's code):
// the extra drawing calls the game uses, done with plain MIDP 2.0 on the Graphics it
// is bound to. Pixels and polygons go through Image.createRGBImage(..., true) +
// Graphics.drawImage, so alpha blends and the Graphics' current translate and clip
// apply at call time (drawRGB does not blend in the emulator).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws w x h pixels; pixel (c, r) is pix[offset + r * scanlength + c].
     * format 444: 0x?RGB, opaque. format 4444: 0xARGB, alpha used when transparency is set.
     * manipulation is ignored (the game passes 0).
     */
    public void drawPixels(short[] pix, boolean transparency, int offset, int scanlength,
                           int x, int y, int w, int h, int manipulation, int format) {
        if (w <= 0 || h <= 0) return;
        // Here any format other than 4444 is read as 444; the Nokia class throws
        // IllegalArgumentException on an unknown format.
        boolean alpha = format == 4444 && transparency;
        int[] argb = new int[w * h];
        for (int r = 0; r < h; r++) {
            int src = offset + r * scanlength;
            int dst = r * w;
            for (int c = 0; c < w; c++) {
                int s = pix[src + c] & 0xFFFF;
                int a = alpha ? (s >> 12) & 0xF : 0xF;
                argb[dst + c] = (a * 17) << 24 | (((s >> 8) & 0xF) * 17) << 16
                        | (((s >> 4) & 0xF) * 17) << 8 | (s & 0xF) * 17;
            }
        }
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the polygon (xs[xOff + i], ys[yOff + i]), i < n, with an ARGB colour, alpha blended.
     * A pixel is inside when its centre is inside by the even-odd rule.
     */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        if (n < 3 || (argb >>> 24) == 0) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            int px = xs[xOff + i], py = ys[yOff + i];
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
        }
        // Only the part inside the current clip can show (clip is read now, in translated coordinates).
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) return;

        int[] img = new int[w * h];
        double[] cross = new double[n];
        boolean any = false;
        for (int r = 0; r < h; r++) {
            double cy = minY + r + 0.5;
            int k = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double yi = ys[yOff + i], yj = ys[yOff + j];
                if ((yi <= cy) != (yj <= cy)) {
                    double xi = xs[xOff + i], xj = xs[xOff + j];
                    cross[k++] = xi + (cy - yi) * (xj - xi) / (yj - yi);
                }
            }
            // insertion sort of the k crossings
            for (int a = 1; a < k; a++) {
                double v = cross[a];
                int b = a - 1;
                while (b >= 0 && cross[b] > v) { cross[b + 1] = cross[b]; b--; }
                cross[b + 1] = v;
            }
            for (int p = 0; p + 1 < k; p += 2) {
                // pixel c is inside when its centre minX + c + 0.5 lies in [cross[p], cross[p+1])
                int c0 = (int) Math.ceil(cross[p] - 0.5 - minX);
                int c1 = (int) Math.ceil(cross[p + 1] - 0.5 - minX);
                if (c0 < 0) c0 = 0;
                if (c1 > w) c1 = w;
                for (int c = c0; c < c1; c++) { img[r * w + c] = argb; any = true; }
            }
        }
        if (!any) return;
        g.drawImage(Image.createRGBImage(img, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    /** g.drawImage(img, x, y, anchor); manipulation is ignored (the game passes 0). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Unlike the Nokia class, a nonzero manipulation gives no flip or rotation.
        g.drawImage(img, x, y, anchor);
    }
}
