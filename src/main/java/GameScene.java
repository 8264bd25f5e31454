import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The level's scenes, played in the cinema view. A scene is a Vector: first an Integer saying what
// follows it (PLAY, NEXT_LEVEL or WIN), then for each line of dialogue an Integer portrait id and its text.
public final class GameScene {
    public static final int PLAY = 0;
    public static final int NEXT_LEVEL = 1;
    public static final int WIN = 2;

    public byte state;
    private MainCanvas canvas;
    private Vector scenes = new Vector();
    private String title = "";
    private Vector scene;
    private int line;

    public GameScene(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // A scene in the events files: byte what follows, byte line count, then each line as
    // byte portrait id and UTF text.
    public static Vector readScene(DataInputStream in) throws IOException {
        Vector scene = new Vector();
        // Element 0 tells end() what follows the scene; the dialogue pairs start at index 1.
        scene.addElement(new Integer(in.readByte()));
        // readByte is signed, so a count byte of 128 or more reads negative and the scene gets no
        // lines.
        for (int n = in.readByte(); n > 0; n--) {
            scene.addElement(new Integer(in.readByte()));
            scene.addElement(in.readUTF());
        }
        return scene;
    }

    // The level's scenes: byte count, the scenes, then the mission title as UTF ("" for none).
    public void readEvents(DataInputStream in) throws IOException {
        this.scenes.removeAllElements();
        // The same signed count applies here: 128 or more scenes read as none.
        for (int n = in.readByte(); n > 0; n--) {
            this.scenes.addElement(readScene(in));
        }
        this.title = in.readUTF();
    }

    public void start(int n) {
        restore((Vector) this.scenes.elementAt(n));
    }

    public void restore(Vector scene) {
        this.scene = scene;
        // Index 1 is the first line's portrait id and index 2 its text; index 0 stays for end().
        this.line = 1;
        // draw and keyPressed act only in state 28, so this makes the scene show and take keys.
        this.state = 28;
    }

    public void draw(Graphics g) {
        if (this.state != 28) {
            return;
        }
        this.canvas.drawSpeakerLabel(g, 5, 150, ((Integer) this.scene.elementAt(this.line)).intValue());
        this.canvas.drawSubtitle(g, (String) this.scene.elementAt(this.line + 1));
    }

    public void keyPressed(int keyCode, int action) {
        // Any other state or action is ignored; only action 8 moves the dialogue on.
        if (this.state != 28 || action != 8) {
            return;
        }
        // One line is two elements. With two lines the size is 5: line goes 1, 3, then 5, and the
        // scene ends.
        this.line += 2;
        if (this.line >= this.scene.size()) {
            end();
        }
    }

    private void end() {
        // Leaving state 28 first stops the scene drawing or taking keys, whatever the next step
        // does.
        this.state = 0;
        switch (((Integer) this.scene.elementAt(0)).intValue()) {
        case PLAY:
            this.canvas.startLevel();
            // Compared by reference: only the level's first scene as read by readEvents leads to
            // the mission title, and only if a title was read.
            if (this.scene == this.scenes.elementAt(0) && this.title.length() > 0) {
                this.canvas.levelTitle = this.title;
                MainCanvas.screenState = 15;
            }
            break;
        case NEXT_LEVEL:
            this.canvas.showMapPanel = true;
            MainCanvas.setFade(true, 0);
            MainCanvas.viewState = 13;
            break;
        case WIN:
            this.canvas.showGameOver();
            break;
        }
    }
}
