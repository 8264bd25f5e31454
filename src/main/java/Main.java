/*
 * Creates the game canvas once, shows it and runs it on a thread of its own; the static main lets
 * other code reach this MIDlet's Display, as showError does with an Alert that stays until
 * dismissed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static Main main;
    private MainCanvas canvas;

    public Main() {
        main = this;
    }

    protected void startApp() {
        // The MIDlet may be started again after a pause; this check keeps a second canvas and
        // thread from being made.
        if (this.canvas != null) {
            return;
        }
        try {
            this.canvas = new MainCanvas();
        } catch (Exception e) {
            showError(e);
            return;
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // Shows the player what went wrong, over the current screen.
    public static void showError(Exception e) {
        Display display = Display.getDisplay(main);
        Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        if (display.getCurrent() != null) {
            display.setCurrent(alert, display.getCurrent());
        } else {
            display.setCurrent(alert);
        }
    }
}
