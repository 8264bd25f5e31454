/*
 * JUnit tests of the menus, driven through Phone: each test begins on a freshly started game with
 * empty record stores, presses keys and checks the canvas's fields and statics, with Phone.store
 * seeding saved values before the game reads them.
 */
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontEndTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        this.phone = Phone.start(Phone.GAME);
    }

    @Test
    public void startRunsLogoLoadingSoundPromptTitleAndMenuCarousel() throws Exception {
        // A frame is drawn first so that a failure while drawing shows up before the state is
        // checked.
        this.phone.frame();
        assertEquals(0, MainCanvas.screenState);
        this.phone.waitForState(1);
        this.phone.waitForState(-1);
        // FIRE at the sound prompt leaves sound on.
        this.phone.press(Phone.FIRE);
        assertFalse(SoundBank.muted);
        assertEquals(13, MainCanvas.screenState);
        this.phone.press(Phone.FIRE);
        assertEquals(3, MainCanvas.screenState);
        assertEquals(8, this.phone.canvas.menuItems.length);
        // The carousel wraps: left from item 0 lands on item 7.
        this.phone.press(Phone.LEFT);
        this.phone.press(Phone.FIRE);
        assertEquals("left from New game turns to Exit", 7, MainCanvas.screenState);
        // The right soft key cancels the question and returns to the menu, where the carousel
        // still stands on Exit.
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.FIRE);
        assertEquals("right from Exit turns to New game: the name entry", 8, MainCanvas.screenState);
    }

    @Test
    public void rightSoftKeyAtTheSoundPromptMutes() throws Exception {
        this.phone.waitForState(0);
        this.phone.press(Phone.FIRE);
        this.phone.waitForState(-1);
        this.phone.press(Phone.RIGHT_SOFT);
        assertTrue(SoundBank.muted);
        assertEquals(13, MainCanvas.screenState);
    }

    @Test
    public void helpScrollsAndAboutEndsWithTheVersion() throws Exception {
        this.phone.toMainMenu();
        this.phone.choose(4);
        TextBlock help = this.phone.canvas.textBlock;
        this.phone.press(Phone.DOWN, 2);
        assertEquals(2, help.scrollPos);
        // Three presses up from 2 stop at 0.
        this.phone.press(Phone.UP, 3);
        assertEquals(0, help.scrollPos);
        this.phone.press(Phone.RIGHT_SOFT);
        // choose counts from the item last taken, so from Help (4) it presses right (6 - 4 + 8) %
        // 8 = 2 times.
        this.phone.choose(6);
        TextBlock about = this.phone.canvas.textBlock;
        // 200 presses surely pass the end, where scrolling stops.
        this.phone.press(Phone.DOWN, 200);
        assertEquals("at the end no more to scroll", about.scrollCount - 1, about.scrollPos);
        assertEquals("1.0.0", about.lines[about.lines.length - 2]);
    }

    @Test
    public void settingsToggleAndTheControlModeSurvivesARestart() throws Exception {
        this.phone.toMainMenu();
        this.phone.choose(5);
        this.phone.press(Phone.FIRE);
        assertFalse(MainCanvas.directionMode);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        assertFalse(Config.showMap);
        this.phone.press(Phone.DOWN, 2);
        this.phone.press(Phone.FIRE);
        assertTrue(SoundBank.muted);
        // From row 3, three rows up is row 0, the control mode; it is toggled to true here and
        // once more to false before the restart.
        this.phone.press(Phone.UP, 3);
        this.phone.press(Phone.FIRE);
        assertTrue("the cursor is back on the control mode", MainCanvas.directionMode);
        this.phone.press(Phone.FIRE);
        // restart sets directionMode back to true, so false afterwards can only come from the
        // saved setting.
        this.phone.restart();
        this.phone.toMainMenu();
        assertFalse(MainCanvas.directionMode);
    }

    @Test
    public void mapOffSurvivesARestart() throws Exception {
        this.phone.toMainMenu();
        this.phone.choose(5);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.restart();
        this.phone.toMainMenu();
        assertFalse(Config.showMap);
    }

    @Test
    public void highScoresListTheLevelsAndShowTheTopThree() throws Exception {
        this.phone.toMainMenu();
        this.phone.choose(3);
        // The list stops at row 12 however far it is pushed; selectedRow plus scrollTop is the row
        // in the whole list.
        this.phone.press(Phone.DOWN, 20);
        assertEquals(12, this.phone.canvas.selectedRow + this.phone.canvas.scrollTop);
        this.phone.press(Phone.UP, 11);
        assertEquals(1, this.phone.canvas.selectedRow + this.phone.canvas.scrollTop);
        this.phone.press(Phone.FIRE);
        assertEquals(1, this.phone.canvas.scoreView);
        assertEquals(59, this.phone.canvas.scores[1][0]);
        assertEquals(89, this.phone.canvas.scores[1][2]);
        assertEquals("CCC", this.phone.canvas.scoreNames[1][2]);
        this.phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, this.phone.canvas.scoreView);
        this.phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MainCanvas.screenState);
    }

    @Test
    public void newGameAsksBeforeWipingProgressThenTakesTheName() throws Exception {
        // Saved progress makes New game ask before wiping it.
        Phone.store("rms", "plan", "4");
        this.phone.toMainMenu();
        this.phone.choose(0);
        assertEquals(7, MainCanvas.screenState);
        assertEquals(1, this.phone.canvas.dialogMode);
        // FIRE confirms; the next keys spell the name, and the left soft key ends the entry.
        this.phone.press(Phone.FIRE);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.LEFT_SOFT);
        assertEquals("B A", this.phone.canvas.playerName);
        assertEquals(this.phone.canvas.playerName, Phone.stored("playerName", "player"));
        this.phone.waitForState(4);
        assertEquals(0, this.phone.canvas.currentLevel);
        // Starting the new game stored progress back at 0.
        assertEquals("0", Phone.stored("rms", "plan"));
    }

    @Test
    public void levelSelectMovesWithinTheUnlockedLevels() throws Exception {
        Phone.store("rms", "plan", "2");
        this.phone.toMainMenu();
        // Five rows down from the top, but the cursor stops at level 2, the last unlocked.
        this.phone.selectLevel(0, 5);
        assertEquals(2, this.phone.canvas.currentLevel);
        this.phone.waitForState(4);
    }

    @Test
    public void deathModeLevelSelectMovesWithinItsUnlockedLevelsAndRightSoftGoesBack() throws Exception {
        Phone.store("rms", "deathModePlan", "1");
        this.phone.toMainMenu();
        this.phone.choose(2);
        this.phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MainCanvas.screenState);
        // With death mode progress at 1, five rows down end on level 1.
        this.phone.selectLevel(1, 5);
        assertEquals(1, this.phone.canvas.deathLevel);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        this.phone.toMainMenu();
        this.phone.choose(7);
        assertEquals(7, MainCanvas.screenState);
        this.phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MainCanvas.screenState);
        // The carousel still stands on Exit, so FIRE asks again.
        this.phone.press(Phone.FIRE);
        // Only posted, with no frames drawn, then polled until the emulator's current MIDlet is no
        // longer this one, for at most 100 waits of 20 ms.
        this.phone.post(Phone.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Main.main; i++) {
            Thread.sleep(20);
        }
        assertNotSame(Main.main, MIDletBridge.getCurrentMIDlet());
        // The canvas's private running flag, read by reflection, must be false once the MIDlet has
        // ended.
        Field running = MainCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(running.getBoolean(this.phone.canvas));
    }
}
