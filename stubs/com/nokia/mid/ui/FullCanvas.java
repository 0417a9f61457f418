// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas): a MIDP Canvas that
// takes the whole screen, for running the game in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no KEY_SOFTKEY key-code constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
