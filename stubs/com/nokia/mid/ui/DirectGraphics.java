// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: called members only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
