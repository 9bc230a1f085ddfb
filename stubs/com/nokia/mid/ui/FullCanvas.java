/*
 * Stand-in for com.nokia.mid.ui.FullCanvas from Nokia's UI API, which no package registry serves.
 * It is written from its one caller (GameCanvas2): a plain MIDP Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
