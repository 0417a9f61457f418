// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics): ARGB colour and
// flipped image drawing, implemented by DirectUtils on MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only two of Nokia's methods.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void setARGBColor(int argb);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
