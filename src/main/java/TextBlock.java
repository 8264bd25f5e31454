/*
 * Splits a text into display lines once, in the constructor, then draws a window of pageLines of
 * them starting at scrollPos. setStyle sets alignment, colour, outline and start line. handleKey
 * moves the window by a line or, for story text, by a page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text broken into lines at '\n' and, when wrapped, at word ends to fit the width.
public final class TextBlock {
    public String[] lines;
    public int scrollPos;
    public int scrollCount;
    private int width;
    private int lineHeight;
    private int pageLines;
    private Font font;
    private byte align;
    private int color;
    private int outline = -1;

    public TextBlock(String text, int width, int lineHeight, int pageLines, Font font, boolean wrap) {
        this.width = width;
        this.lineHeight = lineHeight;
        this.pageLines = pageLines;
        this.font = font;
        Vector result = new Vector();
        int start = 0;
        // The <= lets a trailing newline, or empty text, give one last empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (wrap && font.stringWidth(paragraph) > width) {
                // Backs off space by space until the part before it fits; e.g. if "aa bb cc" is
                // too wide but "aa bb" fits, the lines are "aa bb" and "cc".
                int cut = paragraph.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(paragraph.substring(0, cut)) > width) {
                    cut = paragraph.lastIndexOf(' ', cut - 1);
                }
                // With no fitting space, the rest stays one line, wider than width.
                if (cut <= 0) {
                    break;
                }
                result.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut + 1);
            }
            result.addElement(paragraph);
            start = end + 1;
        }
        this.lines = new String[result.size()];
        result.copyInto(this.lines);
        // Number of scroll positions: 10 lines with 4 a page give 7 (0 to 6); fewer lines than a
        // page still give 1.
        this.scrollCount = Math.max(1, this.lines.length - pageLines + 1);
    }

    // align 0 left, 1 right, 3 centred; outline -1 for none; a negative color is plain text in -color.
    public void setStyle(byte align, int color, int outline, int first) {
        this.align = align;
        this.color = color;
        this.outline = outline;
        this.scrollPos = first;
    }

    public void draw(Graphics g, int x, int y) {
        g.setFont(this.font);
        int end = Math.min(this.lines.length, this.scrollPos + this.pageLines);
        for (int i = this.scrollPos; i < end; i++, y += this.lineHeight) {
            int lx = x;
            if (this.align == 1) {
                lx = x + this.width - this.font.stringWidth(this.lines[i]);
            } else if (this.align == 3) {
                lx = x + (this.width - this.font.stringWidth(this.lines[i])) / 2;
            }
            // The outline is the text drawn one pixel left, right, up and down in the outline
            // colour, then covered by the text itself.
            if (this.color >= 0 && this.outline >= 0) {
                g.setColor(this.outline);
                g.drawString(this.lines[i], lx - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.lines[i], lx + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.lines[i], lx, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.lines[i], lx, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(Math.abs(this.color));
            g.drawString(this.lines[i], lx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Up and down scroll; in mode 0 (story text) the centre key pages on and is true past the last page.
    public boolean handleKey(int keyCode, int keyAction, byte mode) {
        // Actions 1, 6 and 8 are the MIDP game actions UP, DOWN and FIRE.
        if (keyAction == 1 && this.scrollPos > 0) {
            this.scrollPos--;
        } else if (keyAction == 6 && this.scrollPos < this.scrollCount - 1) {
            this.scrollPos++;
        } else if (mode == 0 && keyAction == 8) {
            // Paging can pass scrollCount - 1: with 10 lines and 4 a page it goes 0, 4, 8, then
            // returns true.
            if (this.scrollPos + this.pageLines >= this.lines.length) {
                return true;
            }
            this.scrollPos += this.pageLines;
        }
        return false;
    }
}
