// Stand-in for the Nokia UI API class of the same name (not the vendor's code):
// a full-screen Canvas on plain MIDP 2.0. Full-screen mode is switched on in the
// constructor, before anything asks for the size, so the canvas gets the whole
// screen and receives the soft keys (-6/-7) in keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, addCommand does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
