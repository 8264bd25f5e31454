import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLayer {
    private final Graphics g;

    public SpriteLayer(Graphics g) {
        this.g = g;
    }

    // manipulation takes Nokia's values: 8192 flip horizontal, 16384 flip vertical, 180 turn half round.
    public void drawImage(Image image, int x, int y, int manipulation) {
        int transform;
        switch (manipulation) {
        case 8192:
            transform = Sprite.TRANS_MIRROR;
            break;
        case 16384:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        default:
            transform = Sprite.TRANS_NONE;
            break;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
