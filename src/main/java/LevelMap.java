import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The isometric level: a grid of tiles, each a printable code. Tile (col, row) has its map point,
// the centre of its diamond, at x = (col - row) * tileW / 2 + originX, y = (col + row) * tileH / 2 + tileH / 2.
public final class LevelMap {
    public static final char FLOOR = '.';
    public static final char WALL = '#';
    public static final char CRACKED = '%';
    public static final char DOOR = 'D';
    public static final char KEY = 'k';
    public static final char BOMB = 'b';
    public static final char EXIT = 'E';

    public Image[] portraits;
    public int bombCol = -1;
    public int bombRow;
    private MainCanvas canvas;
    private int tileW;
    private int tileH;
    private String tileCodes;
    private Image[] tileImages;
    private Image[] actorImages;
    private Image bombImage;
    private int width;
    private int height;
    private byte[] tiles;
    private Vector actors = new Vector();
    private int viewX;
    private int viewY;
    private static Hashtable triggers = new Hashtable();

    public LevelMap(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // The shared map definition: byte tile width, byte tile height; byte count of tiles, each byte code
    // and UTF image; byte count of actor kinds, each UTF image; UTF image of a planted bomb;
    // byte count of portraits, each byte id and UTF image.
    public void init(MainCanvas canvas, String mpdFile) throws IOException {
        this.canvas = canvas;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mpdFile));
        this.tileW = in.readByte();
        this.tileH = in.readByte();
        StringBuffer codes = new StringBuffer();
        this.tileImages = new Image[in.readByte()];
        for (int i = 0; i < this.tileImages.length; i++) {
            codes.append((char) in.readByte());
            this.tileImages[i] = Image.createImage(in.readUTF());
        }
        this.tileCodes = codes.toString();
        this.actorImages = new Image[in.readByte()];
        for (int i = 0; i < this.actorImages.length; i++) {
            this.actorImages[i] = Image.createImage(in.readUTF());
        }
        this.bombImage = Image.createImage(in.readUTF());
        this.portraits = new Image[22];
        for (int n = in.readByte(); n > 0; n--) {
            this.portraits[in.readByte()] = Image.createImage(in.readUTF());
        }
        in.close();
    }

    public void reset() {
        this.tiles = null;
        this.actors.removeAllElements();
        this.bombCol = -1;
    }

    // Levels one after another: byte width, byte height, then the tile codes row by row.
    public void loadMap(String pak, int level) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(pak));
        for (int i = 0; i < level; i++) {
            in.skipBytes(in.readByte() * in.readByte());
        }
        this.width = in.readByte();
        this.height = in.readByte();
        this.tiles = new byte[this.width * this.height];
        in.readFully(this.tiles);
        in.close();
    }

    // Levels one after another: byte count, then for each actor byte id, kind, col, row, facing, portrait.
    // Actor 0 is the player.
    public void loadSprites(String pak, boolean b, byte level) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(pak));
        for (int i = 0; i < level; i++) {
            in.skipBytes(in.readByte() * 6);
        }
        for (int n = in.readByte(); n > 0; n--) {
            byte[] a = new byte[6];
            in.readFully(a);
            this.actors.addElement(new Actor(this, this.canvas, a[0], a[1], a[2], a[3], a[4], a[5]));
        }
        in.close();
        this.canvas.player = getActor((byte) 0);
    }

    // Levels one after another, each begun by an int: the byte count of the rest of its part.
    // The part begins with its triggers: byte count, each byte col, byte row and a scene.
    public static void readEvents(DataInputStream in, byte level) throws IOException {
        for (int i = 0; i < level; i++) {
            in.skipBytes(in.readInt());
        }
        in.readInt();
        triggers = new Hashtable();
        for (int n = in.readByte(); n > 0; n--) {
            int col = in.readByte();
            int row = in.readByte();
            triggers.put(new Integer(col * 256 + row), GameScene.readScene(in));
        }
    }

    // The scene of the trigger on that tile, once: null when there is none.
    public Vector takeTrigger(int col, int row) {
        return (Vector) triggers.remove(new Integer(col * 256 + row));
    }

    public char tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= this.width || row >= this.height) {
            return WALL;
        }
        return (char) this.tiles[row * this.width + col];
    }

    public void setTile(int col, int row, char code) {
        this.tiles[row * this.width + col] = (byte) code;
    }

    public int pointX(int col, int row) {
        return (col - row + this.height) * this.tileW / 2;
    }

    public int pointY(int col, int row) {
        return (col + row + 1) * this.tileH / 2;
    }

    public void setView(int x, int y) {
        this.viewX = x - 88;
        this.viewY = y - 104;
    }

    public Actor findActor(byte id) {
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public Actor getActor(byte id) {
        return findActor(id);
    }

    public Actor guardAt(int col, int row) {
        for (int i = 1; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            if (actor.col == col && actor.row == row) {
                return actor;
            }
        }
        return null;
    }

    // Each guard takes the next step of its route.
    public void moveGuards() {
        for (int i = 1; i < this.actors.size(); i++) {
            ((Actor) this.actors.elementAt(i)).patrol();
        }
    }

    // A guard sees the player, or stands on his tile.
    public boolean playerSeen() {
        for (int i = 1; i < this.actors.size(); i++) {
            if (((Actor) this.actors.elementAt(i)).sees(this.canvas.player.col, this.canvas.player.row)) {
                return true;
            }
        }
        return false;
    }

    // Guards and cracked walls in the 3 x 3 square round the bomb are gone.
    public void detonate() {
        this.canvas.sound.play(3, 1);
        for (int col = this.bombCol - 1; col <= this.bombCol + 1; col++) {
            for (int row = this.bombRow - 1; row <= this.bombRow + 1; row++) {
                if (tileAt(col, row) == CRACKED) {
                    setTile(col, row, FLOOR);
                }
                Actor guard = guardAt(col, row);
                if (guard != null) {
                    this.actors.removeElement(guard);
                    this.canvas.sound.play(2, 1);
                }
            }
        }
        this.bombCol = -1;
    }

    public void drawMap(Graphics g) {
        if (MainCanvas.screenState == 2 && MainCanvas.viewState == 2 && this.canvas.player != null) {
            this.canvas.player.tick();
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        for (int d = 0; d < this.width + this.height - 1; d++) {
            for (int col = 0; col < this.width; col++) {
                int row = d - col;
                if (row < 0 || row >= this.height) {
                    continue;
                }
                int x = pointX(col, row) - this.viewX;
                int y = pointY(col, row) - this.viewY;
                if (x < -this.tileW || x > 176 + this.tileW || y < -this.tileH || y > 208 + 3 * this.tileH) {
                    continue;
                }
                int t = this.tileCodes.indexOf(tileAt(col, row));
                if (t >= 0) {
                    g.drawImage(this.tileImages[t], x, y + this.tileH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (col == this.bombCol && row == this.bombRow) {
                    g.drawImage(this.bombImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
                for (int i = 0; i < this.actors.size(); i++) {
                    Actor actor = (Actor) this.actors.elementAt(i);
                    if (actor.col == col && actor.row == row) {
                        g.drawImage(MainCanvas.shadowImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(this.actorImages[actor.kind], x, y + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    // With the Map setting on, a small map of the level in the top right corner, 3 pixels a tile.
    public void drawOverlay(Graphics g) {
        if (!Config.showMap) {
            return;
        }
        int left = 174 - this.width * 3;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(left - 1, 1, this.width * 3 + 2, this.height * 3 + 2);
        for (int col = 0; col < this.width; col++) {
            for (int row = 0; row < this.height; row++) {
                char t = tileAt(col, row);
                if (t == FLOOR || t == KEY || t == BOMB) {
                    continue;
                }
                g.setColor(t == EXIT ? 0x00FF00 : 0x808080);
                g.fillRect(left + col * 3, 2 + row * 3, 3, 3);
            }
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            g.setColor(actor.id == 0 ? 0xFFFFFF : 0xFF0000);
            g.fillRect(left + actor.col * 3, 2 + actor.row * 3, 3, 3);
        }
    }
}
