import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game as Main starts it in MicroEmulator without a window: keys go in, frames are drawn here.
public final class Phone {
    /**
     * Negative codes are the phone's arrow, fire and soft keys; walk relies on UP to RIGHT being
     * -1 to -4 in that order.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final String GAME = "target/test-classes/game.jad";
    public static final String WITH_LINK = "target/test-classes/link.jad";

    public MainCanvas canvas;
    private DisplayAccess display;
    private int menuItem;

    public interface Condition {
        boolean holds();
    }

    private static Phone phone;

    // A phone with the game just started on empty record stores: the first in this JVM, or the last one
    // ended and its stores wiped.
    public static Phone start(String jad) throws Exception {
        if (phone == null) {
            // Cleared so that attach waits for the new Main, not one left from an earlier run.
            Main.main = null;
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "Main" });
            phone = new Phone();
            phone.attach();
        } else {
            // Each test after the first starts on empty record stores, so nothing it stores leaks
            // into the next.
            MIDletBridge.getRecordStoreManager().deleteStores();
            phone.restart();
        }
        return phone;
    }

    private void attach() throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s until the new Main shows its canvas.
        for (int i = 0; i < 500 && (Main.main == null || !(Display.getDisplay(Main.main).getCurrent() instanceof MainCanvas)); i++) {
            Thread.sleep(10);
        }
        this.canvas = (MainCanvas) Display.getDisplay(Main.main).getCurrent();
        this.display = MIDletBridge.getMIDletAccess(Main.main).getDisplayAccess();
    }

    // Ends the MIDlet as Exit does and starts it again on the same record stores, with the static state a
    // new run of the phone's VM has.
    public void restart() throws Exception {
        // The MIDlet may already have ended, as after Exit; destroying it again is skipped.
        if (MIDletBridge.getCurrentMIDlet() == Main.main) {
            Main.main.destroyApp(true);
        }
        Field running = MainCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        // Stops the old canvas's loop; the sleep gives its thread time to leave before the new run
        // starts.
        running.setBoolean(this.canvas, false);
        Thread.sleep(200);
        // These statics outlive the MIDlet in this JVM; without resetting them, a setting would
        // seem to survive a restart even if it was never stored.
        Config.showMap = true;
        MainCanvas.directionMode = true;
        SoundBank.muted = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    // The phone draws a frame; a frame that fails shows an Alert in place of the game.
    public void frame() {
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // Main.showError puts an Alert over the canvas, so any other current screen means a frame
        // threw.
        Assert.assertSame("a frame failed to draw", this.canvas, Display.getDisplay(Main.main).getCurrent());
    }

    public void waitFor(Condition condition) throws InterruptedException {
        // Up to 3000 tries with 5 ms sleeps, over 15 s, before the test fails.
        for (int i = 0; i < 3000; i++) {
            frame();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(5);
        }
        Assert.fail("the game did not get there");
    }

    public void waitForState(final int state) throws InterruptedException {
        waitFor(() -> MainCanvas.screenState == state);
    }

    // The key goes to the phone's event queue, as a key on the keypad does.
    public void post(int key) {
        // Press and release together, as one tap; no frame is drawn here.
        this.display.keyPressed(key);
        this.display.keyReleased(key);
    }

    public void press(int key) {
        post(key);
        // Eight frames after each key let the game act on it before the caller checks anything.
        frames(8);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    // From the logo through loading and the sound prompt (sound on) and the title to the main menu.
    public void toMainMenu() throws InterruptedException {
        waitForState(0);
        press(FIRE);
        waitForState(-1);
        press(FIRE);
        press(FIRE);
        Assert.assertEquals(3, MainCanvas.screenState);
        this.menuItem = 0;
    }

    // Writes a value to a record store as the game does, before the game reads it.
    public static void store(String store, String key, String value) throws Exception {
        RecordStorage records = new RecordStorage();
        records.open(store);
        records.put(key, value);
        records.close();
    }

    public static String stored(String store, String key) throws Exception {
        RecordStorage records = new RecordStorage();
        records.open(store);
        records.close();
        return RecordStorage.getString(key);
    }

    // From the main menu: turns the carousel to that item and takes it.
    public void choose(int item) {
        // Always turns right, wrapping: from item 6 to item 0 with 8 items, (0 - 6 + 8) % 8 = 2
        // presses.
        press(RIGHT, (item - this.menuItem + this.canvas.menuItems.length) % this.canvas.menuItems.length);
        this.menuItem = item;
        press(FIRE);
    }

    // Plays on through cover, scenes and mission titles until the player can move (or the level is over).
    public void toPlay() throws InterruptedException {
        // Waits out view 14 of screen 2 first; then && binds before ||, so FIRE goes on while
        // screen 15 or scene view 4 is up.
        waitFor(() -> MainCanvas.screenState != 2 || MainCanvas.viewState != 14);
        while (MainCanvas.screenState == 15 || MainCanvas.screenState == 2 && MainCanvas.viewState == 4) {
            press(FIRE);
        }
    }

    // From the main menu: picks that level and plays on to its start.
    public void playLevel(int mode, int level) throws InterruptedException {
        selectLevel(mode, level);
        playNext();
    }

    // From the main menu: the level select of the mode, to the top, then down that many rows, and takes it.
    public void selectLevel(int mode, int rows) {
        choose(mode == 0 ? 1 : 2);
        // 17 UP is more than the list's rows, so the cursor starts from the top whatever it was.
        press(UP, 17);
        press(DOWN, rows);
        press(FIRE);
    }

    // From the level's name on: the cover opens, the intro scene and the mission title, then play.
    public void playNext() throws InterruptedException {
        waitForState(4);
        press(FIRE);
        // Screen 102 takes one more FIRE before the level goes on.
        if (MainCanvas.screenState == 102) {
            press(FIRE);
        }
        toPlay();
        Assert.assertEquals(2, MainCanvas.viewState);
    }

    // Steps along a path on the map grid (W up left, N up right, S down left, E down right, B the bomb key),
    // playing through any scene on the way.
    public void walk(String path) throws InterruptedException {
        for (int i = 0; i < path.length(); i++) {
            int move = "WESN".indexOf(path.charAt(i));
            // The index in "WESN" gives the key: W 0 is UP, E 1 is DOWN (-1 - 1 = -2), S is LEFT,
            // N is RIGHT; B gives the key '0'.
            press(move >= 0 ? UP - move : '0');
            toPlay();
        }
    }
}
