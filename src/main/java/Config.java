/*
 * Shared settings: the bold small system font, its height, the visible row count and the map
 * overlay switch.
 */
import javax.microedition.lcdui.Font;

public final class Config {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static byte visibleRows;
    public static boolean showMap = true;
}
