// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: called members only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, which rejects them.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
