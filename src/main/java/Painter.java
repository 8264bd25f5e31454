import javax.microedition.lcdui.Graphics;

public final class Painter {
    public static SpriteLayer wrap(Graphics g) {
        return new SpriteLayer(g);
    }
}
