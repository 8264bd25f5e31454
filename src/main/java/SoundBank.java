import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// One player a sound. A player that cannot be made (no sound device) stays null: that sound is silent.
public final class SoundBank {
    public static boolean muted;
    private Player[] players;
    private Player playing;

    public SoundBank(String[] files) {
        this.players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                this.players[i] = Manager.createPlayer(getClass().getResourceAsStream(files[i]),
                        files[i].endsWith(".wav") ? "audio/x-wav" : "audio/midi");
                this.players[i].realize();
            } catch (Exception e) {
                this.players[i] = null;
            }
        }
    }

    // Stops what plays and starts that sound; loopCount -1 plays it forever.
    public void play(int index, int loopCount) {
        stop();
        if (muted || this.players[index] == null) {
            return;
        }
        try {
            this.players[index].setLoopCount(loopCount);
            this.players[index].start();
            this.playing = this.players[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (this.playing != null) {
            try {
                this.playing.stop();
                this.playing.setMediaTime(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.playing = null;
        }
    }
}
