/*
 * Drives the whole game through the Phone harness, with one scenario per test. Each test starts a
 * fresh game and often seeds the "rms" record store first. It then presses keys or walks letter
 * routes and checks the static MainCanvas screenState, viewState and showMenu flags together with
 * fields of phone.canvas. Across these tests a win ends on screenState 6, being caught ends on 5,
 * normal play runs at 2, and 3 follows the way back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    // The shortest wins of levels 1 to 16, one letter a step (see Phone.walk).
    private static final String[] WINS = { "", "EEESSSEE", "EEEEEBBSSWWWWW", "EEEEEESSSS", "EEEEEEESSSSWS",
            "WWSSSWNWWWNN", "EEEESS", "EESEENEESWWSSWWWW", "EESBBEEEESSS", "EEESSSSWWW", "EEEEEESSBBWWSW",
            "EEEESS", "EESSNEENEES", "SSEEEEEESSWWWWWW", "SSSSEEEEENNBBWWW", "WSSSWNWWWWNN", "EEEESS" };

    /**
     * Replaced before every test, and once more partway through
     * deathTrapLevelsLoadTheirOwnMapsWithoutACounterAndCanBeWon.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        this.phone = Phone.start(Phone.GAME);
    }

    /**
     * Seeds both unlock records with "16" before toMainMenu is called. Elsewhere the saved plan
     * and records are read back only after a return to the main menu.
     */
    private void unlockAll() throws Exception {
        Phone.store("rms", "plan", "16");
        Phone.store("rms", "deathModePlan", "16");
        this.phone.toMainMenu();
    }

    private Actor player() {
        return this.phone.canvas.player;
    }

    @Test
    public void newGamePlaysTheStoryAndThePrologueIntoLevelOne() throws Exception {
        this.phone.toMainMenu();
        // Chooses the first main-menu entry, which this test expects to start a new game.
        this.phone.choose(0);
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitForState(4);
        this.phone.press(Phone.FIRE);
        assertEquals(99, MainCanvas.screenState);
        // Keeps pressing FIRE until the state leaves 99, so the test does not depend on how many
        // story pages there are.
        while (MainCanvas.screenState == 99) {
            this.phone.press(Phone.FIRE);
        }
        this.phone.toPlay();
        assertEquals("the prologue's scene fades out in the cinema frame", 13, MainCanvas.viewState);
        this.phone.waitForState(4);
        assertEquals(1, this.phone.canvas.currentLevel);
        // Starting level 1 has written "1" as the saved plan.
        assertEquals("1", Phone.stored("rms", "plan"));
    }

    @Test
    public void aLevelOpensWithItsNameCoverIntroSceneAndMissionTitle() throws Exception {
        unlockAll();
        // The first argument is 0 for normal levels; the death-mode tests pass 1.
        this.phone.selectLevel(0, 3);
        this.phone.waitForState(4);
        this.phone.press(Phone.FIRE);
        // Polls the condition until it holds.
        this.phone.waitFor(() -> MainCanvas.viewState == 4);
        assertEquals(28, this.phone.canvas.game.state);
        this.phone.press(Phone.FIRE);
        assertEquals(15, MainCanvas.screenState);
        assertTrue(this.phone.canvas.levelTitle.startsWith("Mission 3"));
        this.phone.press(Phone.FIRE);
        assertEquals(2, MainCanvas.screenState);
        assertEquals(2, MainCanvas.viewState);
    }

    @Test
    public void stepsFollowTheControlModeAndWallsCostNoStep() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 3);
        this.phone.press(Phone.DOWN);
        // DOWN is one step to column 2. The first UP is a second step back to column 1, and the
        // second UP hits a wall, so stepsUsed stays at 2.
        assertEquals("Mode1: 8 is down right", 2, player().col);
        this.phone.press(Phone.UP, 2);
        assertEquals(1, player().col);
        assertEquals("the wall cost no step", 2, this.phone.canvas.stepsUsed);
        // This static flag selects the other key mapping, so the same DOWN key now moves down a
        // row instead.
        MainCanvas.directionMode = false;
        this.phone.press(Phone.DOWN);
        assertEquals("Mode2: 8 is down left", 2, player().row);
        assertEquals(1, player().col);
    }

    @Test
    public void doorsOpenOnlyWithAKeyAndTheKeyIsUsed() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 1);
        // The final S is refused at the locked door because no key is held yet, so the row stays
        // at 2.
        this.phone.walk("SEEES");
        assertEquals("the locked door stopped him", 2, player().row);
        assertEquals(0, player().keys);
        this.phone.walk("N");
        assertEquals(1, player().keys);
        // Passing the door uses up the key, and the door's tile is checked to be floor afterwards.
        this.phone.walk("SS");
        assertEquals(3, player().row);
        assertEquals(0, player().keys);
        assertEquals(LevelMap.FLOOR, this.phone.canvas.levelMap.tileAt(4, 3));
    }

    @Test
    public void aBombIsPickedUpPlantedAndBlowsAwayGuardsAndCrackedWallsNearIt() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 8);
        this.phone.walk("EES");
        assertEquals(1, player().bombs);
        // The first B plants the carried bomb while the actor of type 1 still exists. The second B
        // makes it go off, which removes that actor and resets bombCol to -1.
        this.phone.walk("B");
        assertEquals(0, player().bombs);
        assertNotNull(this.phone.canvas.levelMap.findActor((byte) 1));
        this.phone.walk("B");
        assertNull(this.phone.canvas.levelMap.findActor((byte) 1));
        assertEquals(-1, this.phone.canvas.levelMap.bombCol);
    }

    @Test
    public void aGuardWalksItsRoute() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 4);
        Actor guard = this.phone.canvas.levelMap.findActor((byte) 1);
        this.phone.walk("EEE");
        // After three player steps the actor is at column 6; one more step brings it back to 5.
        assertEquals(6, guard.col);
        this.phone.walk("E");
        assertEquals("the route turns it back", 5, guard.col);
    }

    @Test
    public void beingSeenLosesThen5PlaysAgainAndRightSoftGoesToTheMenu() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 3);
        // Two steps south are still play (state 2), and the third ends in the loss state 5.
        this.phone.walk("SS");
        assertEquals(2, MainCanvas.screenState);
        this.phone.walk("S");
        assertEquals(5, MainCanvas.screenState);
        // Every end screen in this class gets 20 frames before its key is pressed.
        this.phone.frames(20);
        this.phone.press(Phone.FIRE);
        // Plays the same level again, and the player is back at row 1.
        this.phone.playNext();
        assertEquals(1, player().row);
        this.phone.walk("SSS");
        this.phone.frames(20);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForState(3);
    }

    @Test
    public void theExitWinsAndSavesTheRecordAndTheUnlockForTheNextRun() throws Exception {
        // Only level 1 is unlocked, so winning it must raise the saved plan to "2".
        Phone.store("rms", "plan", "1");
        this.phone.toMainMenu();
        this.phone.playLevel(0, 1);
        this.phone.walk(WINS[1]);
        assertEquals(6, MainCanvas.screenState);
        // WINS[1] has eight letters, so eight steps are counted.
        assertEquals(8, this.phone.canvas.stepsUsed);
        assertTrue(this.phone.canvas.newHighScore);
        this.phone.frames(20);
        this.phone.press(Phone.FIRE);
        this.phone.waitForState(4);
        assertEquals(2, this.phone.canvas.currentLevel);
        // After a restart the test reads the saved data back: plan "2", a best of 8 steps with the
        // player's name in slot [0][0], and 117 kept in slot [0][1].
        this.phone.restart();
        this.phone.toMainMenu();
        assertEquals("2", Phone.stored("rms", "plan"));
        assertEquals(8, this.phone.canvas.scores[0][0]);
        assertEquals(this.phone.canvas.playerName, this.phone.canvas.scoreNames[0][0]);
        assertEquals(117, this.phone.canvas.scores[0][1]);
    }

    @Test
    public void everyLevelCanBeWonWithinItsStepsAndTheLastEndsInTheCredits() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 1);
        for (int level = 1; level <= 16; level++) {
            this.phone.walk(WINS[level]);
            assertEquals("level " + level + " won", 6, MainCanvas.screenState);
            // A level whose stepsUsed is -1 skips the limit check. Every other level must come in
            // at or under its baseScores entry.
            if (this.phone.canvas.stepsUsed != -1) {
                assertTrue(this.phone.canvas.stepsUsed <= this.phone.canvas.baseScores[this.phone.canvas.scoreSlot]);
            }
            this.phone.frames(20);
            this.phone.press(Phone.FIRE);
            // There is no next level after 16; the last win leads on to state 100 instead.
            if (level < 16) {
                this.phone.playNext();
            }
        }
        this.phone.waitForState(100);
        this.phone.press(Phone.FIRE);
        assertEquals(12, MainCanvas.screenState);
        // Posts FIRE on every poll until the state leaves 12, after which the game returns to
        // state 3.
        this.phone.waitFor(() -> {
            this.phone.post(Phone.FIRE);
            return MainCanvas.screenState != 12;
        });
        this.phone.waitForState(3);
    }

    @Test
    public void theLeftSoftKeyPausesAndThePauseMenuDoesWhatItSays() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 3);
        this.phone.press(Phone.LEFT_SOFT);
        assertTrue(MainCanvas.showMenu);
        this.phone.press(Phone.FIRE);
        assertFalse("Resume", MainCanvas.showMenu);
        // Putting another Displayable in front of the canvas hides it. The sleep lets that take
        // effect, and the pause menu must then be open.
        Display.getDisplay(Main.main).setCurrent(new Form("A call"));
        Thread.sleep(300);
        assertTrue("hidden, the game pauses", MainCanvas.showMenu);
        Display.getDisplay(Main.main).setCurrent(this.phone.canvas);
        Thread.sleep(300);
        // From the first pause item two DOWNs reach Help. After leaving Help with RIGHT_SOFT, the
        // cursor is still on Help, so one UP reaches Restart.
        this.phone.press(Phone.DOWN, 2);
        this.phone.press(Phone.FIRE);
        assertEquals("Help", 8, MainCanvas.screenState);
        this.phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, MainCanvas.screenState);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        assertEquals("Restart", 1, MainCanvas.screenState);
        this.phone.playNext();
        // In a freshly opened pause menu, two UPs reach the main-menu item, which asks for
        // confirmation (state 7) before going back.
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.press(Phone.UP, 2);
        this.phone.press(Phone.FIRE);
        assertEquals("Main menu asks first", 7, MainCanvas.screenState);
        this.phone.press(Phone.FIRE);
        this.phone.waitForState(3);
    }

    @Test
    public void deathModeCountsStepsDownAndLosesAtZero() throws Exception {
        unlockAll();
        this.phone.playLevel(1, 0);
        // Each step in death mode lowers stepCount by one (123, then 122 after an E).
        assertEquals(117 + 6, this.phone.canvas.stepCount);
        this.phone.walk("E");
        assertEquals(117 + 5, this.phone.canvas.stepCount);
        // Setting the counter to 1 directly makes the very next step the last one, and it ends in
        // a loss.
        this.phone.canvas.stepCount = 1;
        this.phone.walk("E");
        assertEquals(5, MainCanvas.screenState);
    }

    @Test
    public void deathTrapLevelsLoadTheirOwnMapsWithoutACounterAndCanBeWon() throws Exception {
        unlockAll();
        this.phone.playLevel(1, 3);
        // A death-trap level does not change stepCount while the route is walked.
        short steps = this.phone.canvas.stepCount;
        this.phone.walk("EEEBBSSWWW");
        assertEquals(steps, this.phone.canvas.stepCount);
        assertEquals(6, MainCanvas.screenState);
        // A new game is started so that level 7 is also played from a fresh run.
        this.phone = Phone.start(Phone.GAME);
        unlockAll();
        this.phone.playLevel(1, 7);
        this.phone.walk("SSSS");
        assertEquals(6, MainCanvas.screenState);
    }

    @Test
    public void theSlideShowEndsInTheWinScreenAndTheWinUnlocksTheNextDeathLevel() throws Exception {
        Phone.store("rms", "deathModePlan", "11");
        this.phone.toMainMenu();
        this.phone.choose(2);
        this.phone.press(Phone.FIRE);
        this.phone.waitForState(101);
        // Pushing showStart back by 20001 lets the slide show reach state 6 without the test
        // sitting through it.
        this.phone.canvas.showStart -= 20001;
        this.phone.waitForState(6);
        this.phone.frames(20);
        this.phone.press(Phone.FIRE);
        this.phone.waitForState(4);
        // Winning death level 11 raises both deathLevel and the saved deathModePlan to 12.
        assertEquals(12, this.phone.canvas.deathLevel);
        assertEquals("12", Phone.stored("rms", "deathModePlan"));
    }

    @Test
    public void aTriggerStartsItsSceneOnce() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 1);
        // The first DOWN on level 1 starts a scene (viewState 4). Stepping off with W and pressing
        // DOWN again onto the same square leaves the view at 2.
        this.phone.press(Phone.DOWN);
        assertEquals(4, MainCanvas.viewState);
        this.phone.toPlay();
        this.phone.walk("W");
        this.phone.press(Phone.DOWN);
        assertEquals(2, MainCanvas.viewState);
    }

    @Test
    public void theCheatWinsTheLevelWithoutARecord() throws Exception {
        unlockAll();
        this.phone.playLevel(0, 3);
        // The eight key presses 9-7-3-1-9-7-3-1 win the level at once, without setting
        // newHighScore.
        this.phone.press('9');
        this.phone.press('7');
        this.phone.press('3');
        this.phone.press('1');
        this.phone.press('9');
        this.phone.press('7');
        this.phone.press('3');
        this.phone.press('1');
        assertEquals(6, MainCanvas.screenState);
        assertFalse(this.phone.canvas.newHighScore);
    }
}
