import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames cut from a strip image. The data file: byte count, then for each frame
// its region in the strip as four shorts: x, y, width, height.
public final class Animation {
    private Image image;
    private short[] frames;
    private int frame;

    public Animation(String dataFile, String imageFile) {
        try {
            this.image = Image.createImage(imageFile);
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataFile));
            this.frames = new short[in.readByte() * 4];
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.frames = new short[0];
        }
    }

    // Draws the current frame standing on (x, y) and steps on.
    public void draw(Graphics g, int x, int y) {
        if (this.frames.length == 0) {
            return;
        }
        int f = this.frame * 4;
        g.drawRegion(this.image, this.frames[f], this.frames[f + 1], this.frames[f + 2], this.frames[f + 3],
                Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.LEFT);
        this.frame = (this.frame + 1) % (this.frames.length / 4);
    }
}
