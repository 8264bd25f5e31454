import java.io.DataInputStream;
import java.io.IOException;

// The game font's metrics, from /res/font.ssf:
// byte height, byte first character, byte count, then count bytes of widths.
public final class BitmapFont {
    public int height;
    private int first;
    private byte[] widths;

    public BitmapFont(DataInputStream in) throws IOException {
        this.height = in.readByte();
        this.first = in.readByte() & 0xFF;
        this.widths = new byte[in.readByte() & 0xFF];
        in.readFully(this.widths);
        in.close();
    }

    public int stringWidth(char[] chars) {
        int w = 0;
        for (int i = 0; i < chars.length; i++) {
            int c = chars[i] - this.first;
            if (c >= 0 && c < this.widths.length) {
                w += this.widths[c];
            }
        }
        return w;
    }
}
