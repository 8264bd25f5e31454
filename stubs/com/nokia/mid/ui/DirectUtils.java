// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: called members only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // Draws the image flipped or turned by the manipulation (MIDP 2 drawRegion with a transform).
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only the exact values FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_180 are turned
                // here. Any other manipulation, including combined flags, draws the image
                // unchanged, whereas Nokia's DirectGraphics applies combined flips and rotations.
                int transform;
                switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case ROTATE_180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            // Fills the polygon row by row with the translucent ARGB colour (MIDP 2 drawRGB with alpha).
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int[] row = new int[0];
                int[] cross = new int[nPoints];
                // Scanline fill: a row y counts an edge only when y lies in [min, max) of that
                // edge's end points, so the bottom-most row is never drawn.
                for (int y = top; y < bottom; y++) {
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                        int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                        if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                            cross[n++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                        }
                    }
                    for (int i = 1; i < n; i++) {
                        for (int k = i; k > 0 && cross[k - 1] > cross[k]; k--) {
                            int t = cross[k];
                            cross[k] = cross[k - 1];
                            cross[k - 1] = t;
                        }
                    }
                    for (int i = 0; i + 1 < n; i += 2) {
                        int w = cross[i + 1] - cross[i];
                        if (w <= 0) {
                            continue;
                        }
                        if (row.length < w) {
                            row = new int[w];
                            for (int k = 0; k < w; k++) {
                                row[k] = argbColor;
                            }
                        }
                        g.drawRGB(row, 0, w, cross[i], y, w, 1, true);
                    }
                }
            }
        };
    }
}
