/*
 * A walker on the tile grid, the player or a guard, working on the shared LevelMap and MainCanvas.
 * The player moves by keyPressed, which steps at once, and tick, which repeats the step while the
 * key is held. Each player step settles the target tile, counts steps, checks for being seen, and
 * fires a tile trigger or else lets the guards patrol. Guards move only by patrol along the route
 * from readData, and sees is their line of sight.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// Actor 0 is Michael, the others guards. Directions: 0 up left, 1 up right, 2 down left, 3 down right,
// a step on the tile grid each.
public final class Actor {
    /**
     * Direction 0 goes to col - 1, 1 to row - 1, 2 to row + 1, 3 to col + 1.
     */
    private static final int[] DCOL = { -1, 0, 0, 1 };
    private static final int[] DROW = { 0, -1, 1, 0 };
    /**
     * sees checks distances 0 to 3: the guard's own tile and three ahead.
     */
    private static final int SIGHT = 3;
    private static final int REPEAT_FRAMES = 4;

    public int x;
    public int y;
    public int portraitId;
    public int bombs;
    public int keys;
    public boolean moving;
    byte id;
    byte kind;
    int col;
    int row;
    int facing;
    /**
     * Direction indices cycled by patrol; an empty route keeps the guard still.
     */
    private byte[] route = new byte[0];
    private int routePos;
    private int heldDirection;
    private int heldFrames;
    private LevelMap map;
    private MainCanvas canvas;

    public Actor(LevelMap map, MainCanvas canvas, byte id, byte kind, int col, int row, int facing, int portraitId) {
        this.map = map;
        this.canvas = canvas;
        this.id = id;
        this.kind = kind;
        this.facing = facing;
        this.portraitId = portraitId;
        // moveTo reads the map, so map is set first; for actor 0 it also centres the view.
        moveTo(col, row);
    }

    public void start() {
        this.moving = false;
    }

    // A guard's route: byte length, then a direction a step, repeated.
    public void readData(DataInputStream in) throws IOException {
        this.route = new byte[in.readByte()];
        in.readFully(this.route);
    }

    // Actions, already turned by the control mode: 1 up left, 5 up right, 2 down left, 6 down right.
    public void keyPressed(int keyCode, int action) {
        // Key code 48 is the 0 key: it plants a bomb, or detonates the planted one.
        if (keyCode == 48) {
            useBomb();
            return;
        }
        int direction = action == 1 ? 0 : action == 5 ? 1 : action == 2 ? 2 : action == 6 ? 3 : -1;
        if (direction < 0) {
            return;
        }
        this.heldDirection = direction;
        // tick then repeats the step on the 4th, 8th, ... held frame.
        this.heldFrames = 0;
        this.moving = true;
        step(direction);
    }

    public void keyReleased(int action) {
        this.moving = false;
    }

    // Called each frame of play: while the key is held the player steps on every few frames.
    public void tick() {
        if (this.moving && ++this.heldFrames % REPEAT_FRAMES == 0) {
            step(this.heldDirection);
        }
    }

    private void useBomb() {
        if (this.map.bombCol >= 0) {
            this.map.detonate();
        } else if (this.bombs > 0) {
            this.bombs--;
            this.map.bombCol = this.col;
            this.map.bombRow = this.row;
        }
    }

    private void moveTo(int col, int row) {
        this.col = col;
        this.row = row;
        this.x = this.map.pointX(col, row);
        this.y = this.map.pointY(col, row);
        if (this.id == 0) {
            this.map.setView(this.x, this.y);
        }
    }

    /**
     * A blocked step ends before anything is counted; after the move, the exit, being seen,
     * running out of steps or a trigger each ends the turn before the guards move.
     */
    private void step(int direction) {
        this.facing = direction;
        int c = this.col + DCOL[direction];
        int r = this.row + DROW[direction];
        char tile = this.map.tileAt(c, r);
        if (tile == LevelMap.DOOR && this.keys == 0) {
            this.canvas.showMessage("The door is locked.");
            bump();
            return;
        }
        if (tile == LevelMap.WALL || tile == LevelMap.CRACKED) {
            bump();
            return;
        }
        moveTo(c, r);
        if (tile == LevelMap.DOOR) {
            this.keys--;
            this.map.setTile(c, r, LevelMap.FLOOR);
            this.canvas.sound.play(7, 1);
        } else if (tile == LevelMap.KEY || tile == LevelMap.BOMB) {
            if (tile == LevelMap.KEY) {
                this.keys++;
                this.canvas.showMessage("You got a key.");
            } else {
                this.bombs++;
                this.canvas.showMessage("You got a bomb.");
            }
            this.map.setTile(c, r, LevelMap.FLOOR);
            this.canvas.sound.play(5, 1);
        }
        // Mode 1 takes one of stepCount per step except on death levels 3 and 7; mode 0 adds to
        // stepsUsed unless it is -1.
        boolean counted = this.canvas.gameMode == 1 && this.canvas.deathLevel != 3 && this.canvas.deathLevel != 7;
        if (this.canvas.gameMode == 0 && this.canvas.stepsUsed != -1) {
            this.canvas.stepsUsed++;
        } else if (counted) {
            this.canvas.stepCount--;
        }
        if (tile == LevelMap.EXIT) {
            this.moving = false;
            this.canvas.showGameOver();
            return;
        }
        // Guards are checked before they move, then again after; with stepCount 1, the next
        // counted step reaches 0 and loses.
        if (this.map.playerSeen() || (counted && this.canvas.stepCount <= 0)) {
            caught();
            return;
        }
        // takeTrigger removes the trigger, so it fires once, and its scene replaces the guards'
        // turn.
        Vector scene = this.map.takeTrigger(c, r);
        if (scene != null) {
            this.moving = false;
            this.canvas.restoreGame(scene);
            return;
        }
        this.map.moveGuards();
        if (this.map.playerSeen()) {
            caught();
        }
    }

    private void bump() {
        this.moving = false;
        this.canvas.sound.play(4, 1);
    }

    private void caught() {
        this.moving = false;
        this.canvas.sound.play(8, 1);
        this.canvas.showLoseScreen();
    }

    // A guard's step: it turns to the route's next direction and walks on if that tile is floor.
    void patrol() {
        if (this.route.length == 0) {
            return;
        }
        // The index advances even when the step is blocked, so that route entry is spent.
        this.facing = this.route[this.routePos];
        this.routePos = (this.routePos + 1) % this.route.length;
        int c = this.col + DCOL[this.facing];
        int r = this.row + DROW[this.facing];
        // Only plain floor without another guard: keys, bombs, doors and the exit stop guards.
        if (this.map.tileAt(c, r) == LevelMap.FLOOR && this.map.guardAt(c, r) == null) {
            moveTo(c, r);
        }
    }

    // A guard sees its own tile and straight ahead up to the first tile that is a wall or a door.
    boolean sees(int c, int r) {
        // For example, at (5, 5) facing 3 it checks (5, 5), (6, 5), (7, 5), (8, 5); the blocker
        // test comes first, so a target on a wall tile is never seen.
        for (int i = 0; i <= SIGHT; i++) {
            int tc = this.col + DCOL[this.facing] * i;
            int tr = this.row + DROW[this.facing] * i;
            char tile = this.map.tileAt(tc, tr);
            if (tile == LevelMap.WALL || tile == LevelMap.CRACKED || tile == LevelMap.DOOR) {
                return false;
            }
            if (tc == c && tr == r) {
                return true;
            }
        }
        return false;
    }
}
