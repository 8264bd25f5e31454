/*
 * Runs the whole game screen as a state machine: the static screenState picks what paint draws and
 * how keyPressed reacts, while run repaints, sleeps frameDelay milliseconds and drives loading.
 * Loading is a handshake between threads. beginLoad switches to state 1 and starts a repaint
 * thread. drawLoading sets loadingReady, which lets run call updateLoading to do the work for
 * loadMode and stop that thread. Once the walker reaches its end, onLoadComplete chooses the next
 * state. Play (state 2) is split by viewState between the map, driven through player, and the
 * scene drawn by game, with a pause menu laid over it when showMenu is set. Settings, progress,
 * the player name and the best step counts are kept in RecordStorage stores, and each sub-screen
 * keeps its own cursor and animation fields, shared by its draw and key methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves both as the display (paint, keyPressed, keyReleased, showNotify, hideNotify) and as the
 * frame loop in run. A load never finishes unless run is executing, because run is the only caller
 * of updateLoading.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Top-level screen selector read by paint and keyPressed. -1 is the sound prompt, 0 the
     * splash, 1 loading, 2 play, 3 the main menu, 4 the level intro and 5 the lost screen. 6 is
     * the won screen, 7 a yes/no dialog, 8 a sub-menu chosen by menuType, 9 level select, 12
     * credits and 13 the title. 14 is the fade before the next level, 15 the map with a title bar,
     * 99 and 100 story text, 101 the picture show and 102 the step-limit hint. Values not listed
     * draw nothing and ignore keys.
     */
    public static byte screenState;
    /**
     * Selects the work of the current load; beginLoad sets it, and drawLoading, updateLoading and
     * onLoadComplete read it. Modes 6 and 0 read saved data, images and sounds; 6 then goes to the
     * sound prompt and 0 to the main menu. Mode 2 loads a level, 3 prepares the ending text or
     * credits, and 5 returns to the main menu.
     */
    private static byte loadMode;
    /**
     * Sub-state of screenState 2, read by drawGame and keyPressed. 2 is the map with the player
     * under key control and 4 the scene drawn by game. 13 fades the play band and then advances
     * the level. 14 slides the four background pieces apart over the map before game.start.
     */
    public static byte viewState;
    /**
     * Pause flag. While it is set, drawGame draws only the pause menu and keyPressed sends state-2
     * keys to handlePauseMenuKey. pauseGame sets it; the resume choice, loadLevel and enterEnding
     * clear it.
     */
    public static boolean showMenu;
    public Image background;
    /**
     * Taken from the Graphics at the start of each paint, so that the static fadeRect can fill
     * translucent polygons; fadeRect depends on paint having set it first.
     */
    public static DirectGraphics directGraphics;
    /**
     * When true, viewState 4 skips redrawing the map under the scene; loadLevel clears it for each
     * new level.
     */
    public boolean mapDirty;
    public LevelMap levelMap;
    /**
     * Actor 0 of levelMap, assigned by startLevel; it receives key presses in viewState 2 and
     * supplies the bomb and key counts drawn by drawHud.
     */
    public Actor player;
    /**
     * Toast state shared by showMessage and drawMessage: the flag turns on the panel, messageTimer
     * counts the frames it has been shown, and message holds its text.
     */
    private boolean showMessage;
    private String message;
    private byte messageTimer;
    /**
     * Created by boot load modes 0 and 6. Play indexes follow the file list there, so 0 is the
     * title tune, 1 the win tune and 6 the lose tune. It is null before that load, and stopSound
     * and hideNotify check for null.
     */
    public SoundBank sound;
    /**
     * Splash pictures, each shown for the number of paints in the matching splashDelays entry.
     * With one image and a delay of 110 the splash lasts 111 paints unless a key skips it.
     */
    private Image[] splashImages;
    private int[] splashDelays;
    private byte splashIndex;
    private byte splashFrame;
    /**
     * Owns the scene shown in viewState 4. It is created in the constructor with a reference back
     * to this canvas, and its state field decides whether keyPressed and keyReleased pass keys on.
     */
    public GameScene game;

    /**
     * Set by readPlatformUrl. It selects the longer main menu list, which has the more-games
     * entry, and makes loadCover load the more-games images.
     */
    private boolean hasPlatformUrl;

    /**
     * Main menu list in use. drawMainMenu reassigns it on every frame from one of two lists in
     * Strings, depending on hasPlatformUrl, and keyPressed wraps selectedItem against its length.
     */
    public String[] menuItems;

    /**
     * Set by drawLoading after its first draw, so run does not call updateLoading before the
     * loading screen and its images exist.
     */
    private boolean loadingReady;
    /**
     * True once drawLoading finds the walker at or past its end position; updateLoading then calls
     * onLoadComplete.
     */
    private boolean loadingComplete;
    /**
     * Ground tile and sign images for the loading screen, created lazily by drawLoading together
     * with loadingAnim and freed by releaseLoading. Missing files leave null entries.
     */
    public Image[] loadingImages;
    public Animation loadingAnim;

    /**
     * For dialog 0: confirming quits the application when true and returns to the main menu when
     * false.
     */
    private boolean confirmExit;
    /**
     * 0 is the exit or leave confirmation, 1 the warning that starting a new game deletes saved
     * progress.
     */
    public byte dialogMode;
    /**
     * Where the right soft key leads from sub-menus and dialogs: back to play (state 2) when true,
     * to the main menu (state 3) when false.
     */
    private boolean returnToMenu;
    /**
     * Full-screen picture drawn by drawCover on the title and main menu screens; loadCover loads
     * it and releaseCover drops it before each load.
     */
    private Image coverImage;
    /**
     * Counts passes of run from 0 to 4 and wraps.
     */
    private byte frameCount = 0;
    /**
     * Decremented by drawCover on each paint; each wraps from -176 back to 176.
     */
    private short coverX;
    private short coverY;
    /**
     * Offset of the bouncing menu arrows. It moves by one per frame between 0 and 5, and
     * arrowMoving gives the direction.
     */
    public int arrowOffset;
    public boolean arrowMoving;
    /**
     * Sub-menu shown in state 8: 1 help, 2 settings, 3 about, 4 more games, 5 high scores, 6 name
     * entry.
     */
    private byte menuType;
    /**
     * Cursor shared by the main menu and the pause menu. Both wrap it at their ends, and
     * openLevelMenu and the pause key reset it to 0.
     */
    private byte selectedItem;
    /**
     * Control layout. true is Mode1; false makes remapKey rotate the directions. It is stored
     * under "ctrl"/"value" as "0" for true and "1" for false, and any stored value other than "1"
     * loads as true.
     */
    public static boolean directionMode = true;
    /**
     * Row of the settings screen: 0 direction control, 1 map, 2 sound effects.
     */
    private byte settingsCursor;
    /**
     * Paged help or about text, built by openMenu and scrolled by its own handleKey.
     */
    public TextBlock textBlock;
    public String[] versionLines;
    public String aboutText;
    private Image bombIcon;
    private Image keyIcon;
    /**
     * Shrink of the toast panel. It starts at 10 and drops by 4 per frame, so the panel grows
     * before its text appears.
     */
    private byte messageOffset;
    /**
     * Toggled every 16 paints by the counter at the end of paint; the level intro and title
     * prompts are hidden in one phase, so they blink.
     */
    private boolean blink;
    private byte blinkCounter;

    /**
     * Cleared by loadLevel once the map view is placed on the player.
     */
    public boolean levelNeedsInit;

    /**
     * Skip-level code entry: keyBuffer collects digits, keyTime marks the first key of an attempt,
     * codeTyping shows an attempt is open, and cheatActivated stops insertScore for the level
     * completed that way.
     */
    public StringBuffer keyBuffer = new StringBuffer();
    public long keyTime = 0L;
    public boolean codeTyping;
    public boolean cheatActivated;

    /**
     * Level select cursor: selectRow is the highlighted visible row and selectScroll the index
     * shown in the first row, so the chosen index is their sum. selectTotal holds that sum while
     * moving down.
     */
    private int selectRow;
    private int selectScroll;
    private int selectTotal;
    /**
     * Pixels between rows in the level select and high-score lists; rows are fontHeight plus this
     * apart.
     */
    public byte lineGap = 4;

    /**
     * arrowIcon holds two frames stacked vertically, up on top and down below, which are shown
     * through clips. fingerIcon is split into left and right halves, and chooseBar is the
     * highlight revealed between them.
     */
    public Image arrowIcon;
    public Image fingerIcon;
    public Image chooseBar;
    /**
     * How far the two finger halves have moved apart from the centre; cleared on each cursor move
     * so the slide plays again.
     */
    public int slideOffset;
    /**
     * False while the selection slide is still opening; key handling for those lists ignores keys
     * until drawSlider reports it finished.
     */
    public boolean canSelect = true;
    /**
     * Index of the last visible list row (visibleRows - 1), the lowest row the cursor may reach
     * before the list scrolls.
     */
    private byte maxVisibleRows = 0;
    /**
     * loadProgress is the x position of the walking loading animation; loadTarget is the
     * right-hand reference (156) from which its end position is taken.
     */
    public static int loadProgress;
    public static int loadTarget;
    /**
     * Set once the work of the current load mode has run, so updateLoading does not repeat it on
     * the next pass of run.
     */
    public boolean loadingInit;
    /**
     * Scroll counter for the credits. Load mode 3 sets it to 140, and state 12 adds 3 per paint.
     */
    private int creditsY;
    /**
     * showMoreGames switches state 12 from the scrolling credits to the fixed closing page, and
     * moreGameDone lets the confirm key leave once that page is drawn.
     */
    private boolean showMoreGames;
    private boolean moreGameDone;
    public boolean showMapPanel;
    /**
     * Highest story level the player may pick. loadProgress replaces this starting value with the
     * saved one, or with 0 when nothing is saved.
     */
    private byte unlockedLevels = 15;
    public boolean tipShown;
    public static byte lineHeight;
    /**
     * Lines per page for help and about text. This start value comes from Config.fontHeight, and
     * initSizes and then the constructor overwrite it.
     */
    private static byte menuPageLines = (byte) (140 / Config.fontHeight);
    /**
     * Keeps run looping; it is cleared only just before the application is destroyed from the exit
     * dialog.
     */
    private boolean running = true;
    /**
     * Milliseconds run sleeps after each repaint, which sets the frame rate of all counters kept
     * in paint.
     */
    private byte frameDelay = 50;
    /**
     * Cleared while the win and lose covers slide in, so keyPressed ignores everything until paint
     * turns it back on.
     */
    private boolean inputEnabled;
    /**
     * Story level index, 0 to 16. Levels 0, 6, 11 and 16 have no step count (stepsUsed -1) and no
     * high-score slot.
     */
    public byte currentLevel;
    public static Image shadowImage;
    public static Image tipImage;
    private Image buttonImage;
    /**
     * Fade state shared by setFade and fadeRect: fadeIn picks the direction, fadeActive enables
     * drawing, and fadeAlpha holds an ARGB colour whose top byte moves by 0x11 per frame.
     */
    public static boolean fadeIn;
    public static boolean fadeActive;
    public static int fadeAlpha;
    private static Image digitsImage;
    /**
     * Keeps the repaint thread from beginLoad running; updateLoading clears it to end that thread.
     */
    public static boolean repaintLoop;
    public String levelTitle;
    public static Image barImage;
    public boolean coverDone = false;
    private Image arrowImage;
    /**
     * x,y pairs for the four 88x104 quarter pieces of the background, in order top-left,
     * top-right, bottom-left, bottom-right. coverStartX/Y are their assembled origin,
     * pieceDistance is how far each one travels, and pieceProgress is how far it has gone.
     */
    private int[] coverCorners = new int[8];
    private int coverStartX;
    private int coverStartY;
    private int pieceWidth;
    private int pieceHeight;
    /**
     * Pixels each piece moves per frame; with pieceDistance 104 a slide takes 13 frames.
     */
    private int pieceStepSize = 8;
    private int pieceDistance;
    private int pieceProgress;
    /**
     * Read from an application property by readPlatformUrl; the more-games page opens it through
     * platformRequest.
     */
    public static String platformUrl;

    public Image[] moreGameImages;
    public Image moreGameArrow;

    /**
     * More-games carousel: swipeState 1 means a slide is running, swipeDir its direction,
     * swipeOffset its progress up to 150, and currentGame/nextGame the images involved. bobOffset
     * and bobUp animate the corner arrows between 0 and 3.
     */
    public int swipeOffset = 0;
    public int swipeState = 0;
    public int swipeDir = 0;
    public int currentGame = 0;
    public int nextGame = 0;
    public int bobOffset = 0;
    public boolean bobUp;

    /**
     * Paged story text for states 99 and 100, built by showEndingText.
     */
    public TextBlock endingText;
    /**
     * Steps taken in a level with a step count, reset to 0 when such a level is loaded; -1 marks
     * levels without one, and insertScore ignores -1 and 0.
     */
    public short stepsUsed = -1;
    /**
     * High-score row of the current story level, skipping 0, 6, 11 and 16: levels 1-5 map to 0-4,
     * 7-10 to 5-8 and 12-15 to 9-12, giving the 13 rows that match baseScores.
     */
    public int scoreSlot;
    /**
     * High-score browser: scrollTop is the first level shown, selectedRow the highlighted row, and
     * scoreView 0 the list or 1 the detail page of one level.
     */
    public byte scrollTop;
    public byte selectedRow;
    public byte scoreView;

    /**
     * Three best step counts and names per scored level, best first; insertScore treats a lower
     * count as better.
     */
    public short[][] scores = new short[Strings.scoreLevelNames.length][3];
    public String[][] scoreNames = new String[Strings.scoreLevelNames.length][3];
    /**
     * Base step count per scored level. It seeds the default table (base, +15, +30) and, plus 6,
     * the step allowance in mode 1.
     */
    public final short[] baseScores = { 117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140 };

    /**
     * Set by insertScore when the finished level beat a table entry; the won screen then shows the
     * record line, and confirming it saves the table.
     */
    public boolean newHighScore;
    /**
     * Three-letter name being edited, starting as three copies of the first character of the
     * alphabet string, "AAA".
     */
    public StringBuffer nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1));
    public String playerName;
    /**
     * nameCursor is the edited position (0-2), and charIndex is the index of that position's
     * letter in the alphabet string.
     */
    public int nameCursor;
    public int charIndex;
    public int currentChar;

    /**
     * Bitmap font shared by all instances and loaded once by the constructor; its height spaces
     * text in the main menu, toasts, name entry and ending text.
     */
    public static BitmapFont font;

    /**
     * Step allowance in mode 1, set by loadLevel to baseScores[k] + 6 and drawn during play.
     */
    public short stepCount = 0;
    /**
     * 0 for the story levels, 1 for the mode whose progress is stored as "deathModePlan"; it
     * selects the level lists, the map packs and whether scores count.
     */
    public byte gameMode = 0;
    /**
     * deathUnlocked is the highest mode-1 entry the player may pick, and deathLevel the entry
     * being played.
     */
    public byte deathUnlocked = 0;
    public byte deathLevel = 0;

    /**
     * Picture show used by mode-1 entries 11 and 16 in place of a map: the images, whether the
     * show is active, the time it started and the current frame.
     */
    public Image[] showImages;
    public boolean showPlaying;
    public long showStart;
    public byte showFrame;

    static {
        platformUrl = null;
    }

    /**
     * The scene must exist before any paint. Errors in the try block are only printed, so
     * construction still completes.
     */
    public MainCanvas() throws Exception {
        splashIndex = 0;
        splashFrame = 0;
        this.inputEnabled = true;
        this.game = new GameScene(this);
        initSizes();
        this.background = Image.createImage("/res/bg.png");
        try {
            this.splashImages = new Image[] {
                    Image.createImage("/res/logo2.png")
            };
            this.splashDelays = new int[] {
                    110
            };
            screenState = 0;
            // The application property behind the more-games entry can be read only when Main.main
            // is already set.
            if (Main.main != null) {
                readPlatformUrl();
            }
            // font is static, so a second canvas reuses the font that is already loaded.
            if (font == null) {
                font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
            }
            // Replaces the value from initSizes with 140 divided by the real font height, for
            // example 10 lines at height 14.
            menuPageLines = (byte) (140 / font.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the lists from Config.fontHeight. For a height of 12, visibleRows is 208 / 16 - 4 = 9
     * (at most 17), and maxVisibleRows is 8.
     */
    private void initSizes() {
        menuPageLines = (byte) ((208 / Config.fontHeight) - 4);
        lineHeight = 16;
        Config.visibleRows = (byte) ((208 / (Config.fontHeight + this.lineGap)) - 4);
        if (Config.visibleRows > 17) {
            Config.visibleRows = 17;
        }
        this.maxVisibleRows = (byte) (Config.visibleRows - 1);
    }

    /**
     * Draws the current screenState, then updates the blink counter. States that return early from
     * inside the try skip the final clip reset and the blink update for that frame.
     */
    public final void paint(Graphics g) {
        // Must happen before any state draws, because fadeRect reads this static field.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try {
            switch (screenState) {
            case -1:
                drawBackground(g, 0, 0, "", true, (byte) 0);
                drawTextChoice(g, Strings.soundPrompt, 8, 104 - Config.fontHeight, (byte) 2, new int[] { 10679285, 6710886 }, 160, 10, true);
                drawSoftKeys(g, "", "");
                break;
            case 0: {
                // When every splash image has been shown, the splash array is freed and boot load
                // mode 6 starts; returning here leaves the rest of this paint undone.
                if (this.splashIndex >= this.splashImages.length) {
                    this.splashImages = null;
                    beginLoad((byte) 6);
                    return;
                }
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);

                int splashX = (176 - this.splashImages[this.splashIndex].getWidth()) / 2;
                int splashY = (208 - this.splashImages[this.splashIndex].getHeight()) / 2;
                g.drawImage(this.splashImages[this.splashIndex], splashX, splashY, 0);
                // Each paint counts one frame, and the next image is shown once the frame count
                // reaches its delay.
                if (this.splashFrame >= this.splashDelays[this.splashIndex]) {
                    this.splashIndex++;
                    this.splashFrame = 0;
                } else
                    this.splashFrame++;
                break;
            }
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawGame(g);
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 4: {
                drawBackground(g, 0, 0, "", true, (byte) 0);
                drawSelectedLevel(g);

                // This TextBlock is only used to count the wrapped lines of the hint. The hint is
                // placed so that its last line ends half a line above the bottom: with height 12
                // and two lines, y = 208 - 24 - 6 = 178.
                TextBlock text = new TextBlock(Strings.levelStartHint, 160, Config.fontHeight, 10, Config.font, true);
                if (!blink) {
                    drawTextChoice(g, Strings.levelStartHint, 8, 208 - Config.fontHeight
                            * text.lines.length - Config.fontHeight / 2, (byte) 2,
                            new int[] { 10679285, 6710886 }, 160, 10, true);
                }
                break;
            }
            case 5:
                // The lose screen stays on the sliding pieces until animateCoverIn reports them
                // assembled; only then is input enabled again and the text drawn.
                if (animateCoverIn(g)) {
                    this.inputEnabled = true;
                    drawBackground(g, 0, 0, "", true, (byte) 0);

                    int padding = 10;
                    int height = Config.fontHeight * 2 + padding;

                    int y = (208 - height) / 2;

                    // The title is drawn first, and its returned line count pushes the hint down
                    // directly below it.
                    int usedLines = drawTextChoice(g, Strings.loseTitle, 8, y, (byte) 1, new int[] { 10679285, 0 }, 160, 10, true);
                    y = y + Config.fontHeight * usedLines;
                    drawTextChoice(g, Strings.loseHint, 8, y, (byte) 1, new int[] { 10679285, 0 }, 160, 10, true);

                    drawSoftKeys(g, "", "");
                    return;
                }
                break;
            case 6:
                if (animateCoverIn(g)) {
                    this.inputEnabled = true;
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    g.setClip(0, 0, 176, 208);
                    // Panel height is worked out from the wrapped line counts at width 95. The
                    // steps text adds its lines plus one line for the number and 22 pixels of
                    // padding; without steps only the 22 are added. The record line adds its lines
                    // when newHighScore is set.
                    int panelHeight = new TextBlock(Strings.winText, 95, Config.fontHeight, 10, Config.font, true).lines.length * Config.fontHeight;
                    System.gc();
                    Thread.yield();
                    if (stepsUsed != -1) {
                        panelHeight += (new TextBlock("The steps you used :", 95, Config.fontHeight, 10, Config.font, true).lines.length + 1) * Config.fontHeight + 22;
                    } else {
                        panelHeight += 22;
                    }
                    System.gc();
                    Thread.yield();
                    if (newHighScore) {
                        panelHeight += new TextBlock("Congratulations! New record !", 95, Config.fontHeight, 10, Config.font, true).lines.length * Config.fontHeight;
                    }
                    System.gc();
                    Thread.yield();

                    // Centres the panel. When the player has a portrait, the panel moves down by
                    // half the portrait's height, and the portrait is drawn standing on top of it.
                    int panelY = (208 - panelHeight) / 2;
                    if (levelMap != null && levelMap.portraits != null && player != null && levelMap.portraits[player.portraitId] != null) {
                        panelY += levelMap.portraits[player.portraitId].getHeight() / 2;
                    }
                    if (levelMap != null && levelMap.portraits != null && player != null && levelMap.portraits[player.portraitId] != null) {
                        g.drawImage(levelMap.portraits[player.portraitId], 29, panelY - levelMap.portraits[player.portraitId].getHeight(), 0);
                    }
                    drawPanel(g, 29, panelY, 117, panelHeight);
                    int winLines = drawTextChoice(g, Strings.winText, 40, panelY + 11, (byte) 0, new int[] { 10679285, 10679285 }, 95, 10, true);
                    int stepsLines = 0;
                    // The step count and the record line appear only in mode 0 and are stacked
                    // below the win text by the line counts already drawn.
                    if (stepsUsed != -1 && gameMode == 0) {
                        stepsLines = drawTextChoice(g, "The steps you used :", 40, panelY + 11 + winLines * Config.fontHeight, (byte) 0, new int[] { 10679285, 10679285 }, 95, 10, true);
                        drawTextChoice(g, "" + stepsUsed, 40, panelY + 11 + (winLines + stepsLines) * Config.fontHeight, (byte) 0, new int[] { 15725074, 15725074 }, 95, 10, true);
                    }
                    if (newHighScore && gameMode == 0) {
                        drawTextChoice(g, "Congratulations! New record !", 40, panelY + 11 + (winLines + stepsLines + 1) * Config.fontHeight, (byte) 0, new int[] { 15725074, 15725074 }, 95, 10, true);
                    }

                    drawSoftKeys(g, "", null);
                    System.gc();
                    Thread.yield();
                    return;
                }
                break;
            case 7:
                // Dialog 0 asks to confirm leaving or quitting; dialog 1 warns that a new game
                // wipes the saved progress.
                switch (this.dialogMode) {
                case 0:
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawTextChoice(g, Strings.exitConfirm, 8, 104 - Config.fontHeight, (byte) 2, new int[] { 10679285, 6710886 }, 160, 10, true);
                    break;
                case 1:
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawTextChoice(g, "The saved game will be deleted . Continue ?", 8, 104
                            - Config.fontHeight * 2, (byte) 2, new int[] { 10679285, 6710886 }, 160, 10, true);
                    break;
                }
                drawSoftKeys(g, "", "");
                break;
            case 8:
                drawMenuScreen(g);
                break;
            case 9:
                drawLevelSelect(g);
                drawSoftKeys(g, "", "");
                break;
            case 12: {
                drawBackground(g, 0, 0, "", false, (byte) 0);
                TextBlock text1;
                // The second phase of the credits, reached after the scroll ends, is a fixed page;
                // once it is drawn, moreGameDone lets the confirm key leave.
                if (showMoreGames) {
                    g.setClip(0, 0, 176, 208);
                    final String moregame = "More fun games\n" + "www.acmegames.example";
                    int yy = (208 - (2 * (Config.fontHeight + 2))) / 2;

                    text1 = new TextBlock(moregame, 140, Config.fontHeight, 100, Config.font, true);
                    text1.setStyle((byte) 3, 10679285, -1, 0);
                    text1.draw(g, 18, yy);
                    drawSoftKeys(g, "", null);
                    moreGameDone = true;
                    return;
                }

                g.setClip(0, 0, 176, 208);
                final String credits = "Solid Weapon 2\n" + "\n" + "Developed and published by Acme Games - 100% game juice\n" + "Developing and distributing high-quality games .\n" + "Website\n" + "www.acmegames.example\n" + "\n" + "Credits\n" + "\n" + "Producer\n" + "Robin\n" + "Sam\n" + "\n" + "Design\n" + "Sam\n" + "Toby\n" + "Robin\n" + "Casey\n" + "\n" + "GRAPHIC DESIGN\n" + "Casey\n" + "Dana\n" + "Eli\n" + "Finn\n" + "Gale\n" + "\n" + "ORIGINAL MUSIC\n" + "Hugo\n" + "\n" + "PROGRAMMER\n" + "Robin\n" + "Ira\n" + "Jules\n" + "\n" + "Marketing\n" + "Kit\n" + "\n" + "QUALITY ASSURANCE\n" + "Lane\n" + "Max\n" + "Hugo\n" + "Nico";
                // Load mode 3 sets creditsY to 140, so the text starts at y = 208, just below the
                // screen, and rises 3 pixels per paint. When its top is more than its own height
                // plus 140 above the screen, the fixed page takes over.
                int n = 348 - creditsY;
                boolean showAd = false;
                text1 = new TextBlock(credits, 140, Config.fontHeight, 100, Config.font, true);
                text1.setStyle((byte) 3, 10679285, -1, 0);
                text1.draw(g, 18, n);

                // the credits have scrolled fully off the top
                if (n < -(text1.lines.length * font.height + 140)) showAd = true;

                if (!showAd) {
                    creditsY += 3;
                } else {
                    showMoreGames = true;
                    setFade(true, 0);
                }
                break;
            }
            case 13: {
                drawCover(g);

                TextBlock text1 = new TextBlock(Strings.titlePrompt, 142, Config.fontHeight, 10, Config.font, true);
                int fh = font.height;
                if (!blink) {
                    drawTextChoice(g, Strings.titlePrompt, 17, 208 - text1.lines.length * fh - fh / 2, (byte) 2, new int[] { 10679285, 0 }, 142, 10, true);
                }
                break;
            }
            case 14:
                // Fades the whole screen to black; once the fade reports it has finished,
                // onLevelDone loads the next level.
                if (fadeRect(g, 0, 0, 176, 208)) {
                    onLevelDone();
                }
                break;
            case 15: {
                levelMap.drawMap(g);
                // The level title is wrapped into a black bar at the bottom whose height follows
                // its line count, with 5 pixels of padding.
                TextBlock text1 = new TextBlock(levelTitle, 166, Config.fontHeight, 10, Config.font, true);
                text1.setStyle((byte) 0, 16776960, 0, 0);

                final int barHeight = text1.lines.length * Config.fontHeight + 5;
                final int textY = 208 - barHeight + 5;
                g.setColor(0);
                g.fillRect(0, 208 - barHeight, 176, barHeight);
                text1.draw(g, 5, textY);
                drawSoftKeys(g, "", null);
                break;
            }
            // 99 is the story text before the first level, drawn over the title-bar background;
            // 100 is the text after the last one, drawn without bars and only when it has been
            // built.
            case 99:
                drawBackground(g, 0, 0, "", true, (byte) 0);
                this.endingText.draw(g, 17, 34);
                drawSoftKeys(g, "", null);
                break;
            case 100:
                drawBackground(g, 0, 0, "", false, (byte) 0);
                if (this.endingText != null) this.endingText.draw(g, 17, 34);
                drawSoftKeys(g, "", null);
                break;
            case 101:
                drawShowScene(g);
                break;
            case 102: {
                drawBackground(g, 0, 0, "", true, (byte) 0);

                drawSoftKeys(g, "", null);
                TextBlock text1 = new TextBlock("You have limited steps to pass the stage.", 160, Config.fontHeight, 10, Config.font, true);
                text1.setStyle((byte) 3, 16776960, 0, 0);
                text1.draw(g, 8, 104);
                break;
            }
            default:
                break;
            }

            // Resets the clip that the states left behind, so the next paint starts from the full
            // screen.
            g.setClip(0, 0, 176, 208);
        } catch (final Exception e) {
            Main.showError(e);
            e.printStackTrace();
        }
        // blink flips after 16 paints, so the prompts that use it show for 16 frames and hide for
        // 16.
        if (blinkCounter >= 16) {
            blinkCounter = 0;
            blink = !blink;
        }
        blinkCounter++;
    }

    /**
     * Draws wrapped text in one of three looks and returns the number of lines drawn, which
     * callers use to stack more text below. Mode 0 is plain in colors[0], 1 is plain with a
     * one-pixel shadow, and 2 is drawn through drawStyledText with colors[1] as the second colour.
     * Any other mode draws nothing and returns 1.
     */
    private int drawTextChoice(Graphics g, String text, int x, int y, byte mode, int[] colors, int wrapWidth, int pageLines, boolean wrap) {
        int height = 1;
        switch (mode) {
        case 0:
            height = drawTextShadow(g, text, x, y, colors[0], false, wrapWidth, pageLines, Config.font, (byte) 3, wrap);
            break;
        case 1:
            height = drawTextShadow(g, text, x, y, colors[0], true, wrapWidth, pageLines, Config.font, (byte) 3, wrap);
            break;
        case 2:
            height = drawStyledText(g, text, x, y, colors[0], colors[1], true, wrapWidth, pageLines, Config.font, 3, wrap);
            break;
        }
        return height;
    }

    /**
     * Draws the loading screen and moves the walker. It is synchronized with releaseLoading, so
     * the images cannot be freed by the run thread halfway through a draw. The end position n is
     * the sign's centre: with a 40-pixel sign n = 156 - 20 = 136, and at 3 pixels per paint the
     * walk from 0 takes 46 paints.
     */
    private synchronized void drawLoading(Graphics g) {
        int n;
        if (this.loadingImages != null) {
            n = loadTarget - loadingImages[1].getWidth() / 2;
        } else {
            n = loadTarget - 4;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The images are created on the first paint of each load, because releaseLoading discards
        // them after every load.
        if (this.loadingImages == null) {
            this.loadingImages = new Image[2];
            for (int i2 = 0; i2 < this.loadingImages.length; i2++) {
                try {
                    this.loadingImages[i2] = Image.createImage("/res/loading" + i2 + ".png");
                } catch (IOException e) {
                }
            }

            loadingAnim = new Animation("/res/loading.dat", "/res/loading.png");
        }

        // The ground tiles run along y = 190 - tile height, repeated across the width plus one
        // extra tile to cover the remainder. The sign stands 5 pixels from the right edge and 36
        // pixels above the ground.
        int groundY = 190 - loadingImages[0].getHeight();
        int signX = 171 - loadingImages[1].getWidth();
        int signY = groundY - 36;
        int usedWidth = loadingImages[0].getWidth();
        int animX = loadProgress;
        int animY = groundY + 6;

        for (int index = 0; index < (176 / usedWidth) + 1; index++) {
            g.drawImage(loadingImages[0], index * usedWidth, groundY, 0);
        }
        g.drawImage(loadingImages[1], signX, signY, 0);

        // The walker is drawn only while it has not reached the sign.
        if (loadProgress < n) {
            loadingAnim.draw(g, animX, animY);
        }

        // Boot load mode 6 shows the credit text and a second line one blank line below it; level
        // loads show the name of the level being loaded.
        if (loadMode == 6) {
            int strY = 104 - Config.fontHeight * 2;
            int usedLines = drawTextChoice(g, Strings.loadingCredit, 8, strY, (byte) 2, new int[] { 10679285, 0 }, 160, 10, false);

            drawTextChoice(g, "2006-2008", 0, strY + usedLines * Config.fontHeight + usedLines * Config.fontHeight, (byte) 2, new int[] { 10679285, 0 }, 176, 10, false);
        } else if (loadMode == 2) {
            drawSelectedLevel(g);
        }
        if (loadProgress < n) {
            if (loadProgress + 3 <= n) {
                loadProgress = loadProgress + 3;
            } else {
                loadProgress = n;
            }

        }
        // loadingReady is set only after a full draw, which lets run start updateLoading;
        // loadingComplete tells updateLoading whether to finish.
        this.loadingComplete = loadProgress >= n;
        this.loadingReady = true;
    }

    /**
     * Frees the loading images and animation after a load and asks for garbage collection;
     * synchronized with drawLoading.
     */
    private synchronized void releaseLoading() {
        if (this.loadingImages != null) {
            for (int i = 0; i < loadingImages.length; i++) {
                loadingImages[i] = null;
            }
            loadingImages = null;
        }
        loadingAnim = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Opens the yes/no screen. returnToMenu decides where cancelling goes, and confirmExit decides
     * whether confirming quits or returns to the main menu.
     */
    private void setDialog(boolean returnToMenu, boolean confirmExit, byte mode) {
        this.confirmExit = confirmExit;
        this.returnToMenu = returnToMenu;
        screenState = 7;
        this.dialogMode = mode;
    }

    /**
     * Switches to a sub-menu and, for help (1) and about (3), builds the paged textBlock from the
     * long texts. Since versionLines was cleared just above, the about text gets the
     * MIDlet-Version property and a closing line appended. The other menu types keep their own
     * state and leave textBlock unchanged.
     */
    private void openMenu(boolean returnToMenu, byte type) {
        this.menuType = type;
        screenState = 8;
        this.returnToMenu = returnToMenu;
        this.settingsCursor = 0;

        this.versionLines = null;
        this.aboutText = null;
        if (this.menuType == 1) {
            this.aboutText = "Game Introduction\n\n" + "Dr.King is working on a secret weapon that threatens all humanity. " + "Michael, knowing his evil plan, is determined to stop him. " + "Will Michael succeed and save Ellen confronted with the looming dangers?\n\n" + "Instructions:\n\n" + "Player should try to avoid detection and complete all the missions .\n\n" + "How to play:\n\n" + "1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .\n\n2.Press Center key on pad " + "or number 5 key to confirm.\n" + "3.Press 0 key to plant and detonate the bomb.";
        } else if (this.menuType == 3) {
            this.aboutText = "Solid Weapon 2\n\n" + "Developed and published by Acme Games - 100% game juice\n" + "Developing and distributing high-quality games .\n\n" + "Website\n" + "www.acmegames.example\n\n" + "Credits\n\n" + "Producer\n" + "Robin\nSam\n\n" + "Design\n" + "Sam\n\nToby\nRobin\nCasey\n\n" + "GRAPHIC DESIGN\n" + "Casey\nDana\nEli\nFinn\nGale\n\n" + "ORIGINAL MUSIC\n" + "Hugo\n\n" + "PROGRAMMER\n" + "Robin\nIra\nJules\n\n" + "Marketing\n" + "Kit\n\n" + "QUALITY ASSURANCE\n" + "Lane\nMax\nHugo\nNico\n\n" + "Version\n";
        }

        if (versionLines != null || aboutText != null) {
            if (this.menuType == 1) {
                textBlock = new TextBlock(aboutText, 160, Config.fontHeight, menuPageLines, Config.font, true);
                textBlock.setStyle((byte) 3, 10679285, 997176, 0);
                return;
            } else if (this.menuType == 3) {

                if (this.versionLines != null) {
                    this.versionLines[this.versionLines.length - 2] = Main.main.getAppProperty("MIDlet-Version");
                } else {
                    this.aboutText = this.aboutText + (Main.main.getAppProperty("MIDlet-Version")) + "\n(c) 2007 Acme Games.";
                }
                textBlock = new TextBlock(aboutText, 160, Config.fontHeight, menuPageLines, Config.font, true);
                textBlock.setStyle((byte) 3, 10679285, 997176, 0);
            }
        }
    }

    /**
     * Draws the cover picture and sets coverDone, which lets resumeSound restart the title tune on
     * these screens.
     */
    private void drawCover(Graphics g) {
        this.coverDone = true;
        this.coverX--;
        this.coverY--;
        if (this.coverX <= -176) this.coverX = 176;
        if (this.coverY <= -176) this.coverY = 176;
        g.drawImage(this.coverImage, 0, 0, 0);
    }

    /**
     * Shows one main menu item at a time, three lines above the bottom, with bouncing arrows on
     * both sides. For an item 60 pixels wide, the left arrow sits at (176 - 60) / 2 - 9 = 49 minus
     * the bounce, and the right one at 49 + 60 + 9 = 118 plus the bounce.
     */
    private void drawMainMenu(Graphics g) {
        drawCover(g);
        if (!hasPlatformUrl) {
            menuItems = Strings.mainMenuItems;
        } else {
            menuItems = Strings.mainMenuItemsWithLink;
        }
        int fontHeight = font.height;
        int stringWidth1 = font.stringWidth(menuItems[selectedItem].toCharArray());

        int interval = (176 - stringWidth1) / 2 - 9;
        int y = 208 - fontHeight - (2 * fontHeight) + (fontHeight - 9) / 2 - 0;

        drawArrow(g, interval - arrowOffset, y, 0);
        drawArrow(g, interval + stringWidth1 + 9 + arrowOffset, y, 3);

        drawTextChoice(g, menuItems[selectedItem], 0, 208 - fontHeight - (2 * fontHeight), (byte) 0,
                new int[] { 10679285, -14277081 }, 176, 10, true);
        drawSoftKeys(g, "", "");
        // The bounce moves one pixel per frame out to 5 and back to 0, then turns around.
        if (arrowMoving) {
            if (arrowOffset < 5) arrowOffset++;
            else arrowMoving = false;
        } else {
            if (arrowOffset > 0) arrowOffset--;
            else arrowMoving = true;
        }
    }

    /**
     * Clears to black and tiles the background from (x, y) across the screen, plus one extra tile
     * in each direction to cover the edges. The cover animations pass shifted x, y values so that
     * each quarter piece shows its own part of the picture. With a title bar, black bands 34
     * pixels high cover the top and bottom, and the title is centred in the top band.
     */
    private void drawBackground(final Graphics g, int x, int y, final String title, final boolean withTitleBar, final byte titleAlign) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Without a background image only the black fill is drawn; the title bar is skipped as
        // well.
        if (this.background == null) return;
        for (int i = 0; i < (176 / this.background.getWidth()) + 1; i++) {
            for (int j = 0; j < (208 / this.background.getHeight()) + 1; j++) {
                g.drawImage(this.background, x + i * this.background.getWidth(), y + j * this.background.getHeight(), 0);
            }
        }

        if (withTitleBar) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 34);
            g.fillRect(0, 174, 176, 34);
            drawStyledText(g, title, 2, 17 - Config.fontHeight / 2, 10679285, 997176, true, 172, 10, Config.font, titleAlign, true);
        }
    }

    /**
     * Pause menu: items fontHeight + 4 apart, the block centred in the upper 176 pixels and moved
     * down 15. The slide under the selected item sets canSelect, so keys wait until it has opened.
     */
    private void drawPauseMenu(final Graphics g) throws Exception {
        drawBackground(g, 0, 0, "", true, (byte) 0);

        int itemHeight = Config.fontHeight + 4;
        int startY = (176 - (itemHeight * Strings.pauseMenuItems.length)) / 2 + 15;
        canSelect = drawSlider(g, 44, startY + selectedItem * itemHeight + 1);

        for (int i = 0; i < Strings.pauseMenuItems.length; i++) {
            if (i == selectedItem) {
                drawTextChoice(g, Strings.pauseMenuItems[i], 43, startY + 3, (byte) 0,
                        new int[] { 10679285, 10679285 }, 90, 10, true);
            } else {
                drawTextChoice(g, Strings.pauseMenuItems[i], 43, startY + 3, (byte) 2,
                        new int[] { 997176, 9276813 }, 90, 10,
                        true);
            }

            startY += itemHeight;
        }

        drawSoftKeys(g, "", "");
    }

    /**
     * Sub-menu screen. Help and about show the paged text with scroll arrows when more pages lie
     * above or below. Settings lists three toggles with arrows around the selected one, and its
     * last three types hand over to their own draw methods.
     */
    private void drawMenuScreen(Graphics g) throws Exception {
        String title = "";

        switch (menuType) {
        case 1:
            title = "Help";
            break;
        case 2:
            title = "Settings";
            break;
        case 3:
            title = "About";
            break;
        }
        drawBackground(g, 0, 0, title, true, (byte) 0);

        switch (menuType) {
        case 1:
        case 3:
            if (textBlock.scrollPos > 0) {
                drawArrow(g, 83, 25, 2);
            }
            if (textBlock.scrollPos < textBlock.scrollCount - 1) {
                drawArrow(g, 83, 174, 1);
            }
            if (textBlock != null)
                textBlock.draw(g, 8, 37);

            drawSoftKeys(g, null, "");
            break;
        case 2:
            int y = 44;
            int instrHeight = 1;
            g.setClip(0, 0, 176, 208);
            for (int i = 0; i < 3; i++) {
                switch (i) {
                case 0:
                    instrHeight = drawStyledText(g, "Direction Control  " + (directionMode ? "Mode1" : "Mode2"), 10, y,
                            i == settingsCursor ? 6710886 : 997176, i == settingsCursor ? 10679285 : 9276813,
                            true, 156, y, Config.font, 3, true);
                    if (i == settingsCursor) {
                        drawArrow(g, 10 - arrowOffset, y, 3);
                        drawArrow(g, 157 + arrowOffset, y, 0);
                    }

                    break;

                case 1:
                    instrHeight = drawStyledText(g, "Map  " + ((Config.showMap ? "On" : "Off")), 10, y, i == settingsCursor ? 6710886 : 997176, i == settingsCursor ? 10679285 : 9276813, true, 156, y, Config.font, 3, true);
                    if (i == settingsCursor) {
                        drawArrow(g, 10 - arrowOffset, y, 3);
                        drawArrow(g, 157 + arrowOffset, y, 0);
                    }
                    break;

                case 2:
                    instrHeight = drawStyledText(g, "Sound effects  " + (SoundBank.muted ? "Off" : "On"), 10, y,
                            i == settingsCursor ? 6710886 : 997176,
                            i == settingsCursor ? 10679285 : 9276813,
                            true, 156, y, Config.font, 3, true);
                    if (i == settingsCursor) {
                        drawArrow(g, 10 - arrowOffset, y, 3);
                        drawArrow(g, 157 + arrowOffset, y, 0);
                    }
                    break;
                }
                y += (Config.fontHeight * instrHeight);
            }

            // The two lines with the diagonal key layout appear only while the direction row is
            // selected, and they change with directionMode.
            if (settingsCursor == 0) {
                int padding = Config.fontHeight + 2;

                y += padding;

                instrHeight = drawStyledText(g, "Up Left" + (directionMode ? "2" : "4") + " "
                        + "Up Right"
                        + (directionMode ? "6" : "2"), 10, y, 6710886, 10679285, true, 156, 10, Config.font, 3, true);

                y += (Config.fontHeight * instrHeight);

                drawStyledText(g, "Down Left" + (directionMode ? "4" : "8") + " "
                        + "Down Right"
                        + (directionMode ? "8" : "6"), 10, y, 6710886, 10679285, true, 156, 10, Config.font, 3, true);
            }
            drawSoftKeys(g, "", "");
            if (arrowMoving) {
                if (arrowOffset < 5) arrowOffset++;
                else arrowMoving = false;
            } else {
                if (arrowOffset > 0) arrowOffset--;
                else arrowMoving = true;
            }
            break;
        case 4:
            drawMoreGames(g);
            break;
        case 5:
            drawHighScores(g);
            break;
        case 6:
            drawNameEntry(g);
            break;
        }
    }

    /**
     * Keys in sub-menus. Key code 7 leaves every type except the high scores, which handle that
     * key themselves. Help and about pass keys to the paged text. In settings, up and down move
     * the cursor within 0-2, and confirm (fire or code 6) toggles the selected row and saves it at
     * once.
     */
    private void handleMenuKey(final int keyCode, final int keyAction) {
        if (keyCode == 7 && menuType != 5) {
            screenState = returnToMenu ? (byte) 2 : (byte) 3;
            return;
        }
        switch (menuType) {
        case 0:
        case 1:
        case 3:
            if (textBlock != null) {
                textBlock.handleKey(keyCode, keyAction, (byte) 1);
                return;
            }
            break;
        case 2:
            if (keyAction != 8 && keyCode != 6) {
                if (keyAction == 1) {
                    if (settingsCursor > 0) --settingsCursor;
                } else if (keyAction == 6 && settingsCursor < 2) {
                    ++settingsCursor;
                }
                break;
            }
            switch (settingsCursor) {
            case 0:
                directionMode = !directionMode;
                // Stores "0" for Mode1 and "1" for Mode2, matching the read in updateLoading,
                // where anything but "1" means Mode1.
                saveRecord("ctrl", "value", (directionMode ? "0" : "1"));
                break;
            case 1:
                Config.showMap = !Config.showMap;
                saveRecord("ctrl", "smap", (Config.showMap ? "0" : "1"));
                break;
            case 2:
                // The sound toggle is not written to storage; resumeSound applies it at once by
                // stopping the music or restarting the title tune.
                toggleSound();
                resumeSound();
                break;
            }
            return;
        case 4:
            handleMoreGamesKey(keyAction);
            break;
        case 5:
            if (!canSelect) {
                return;
            }
            handleHighScoreKey(keyCode, keyAction);
            break;
        case 6:
            handleNameKey(keyCode, keyAction);
            break;
        }
    }

    /**
     * Pause menu keys. Any key restarts the slide, back closes the menu, and up and down wrap
     * around the list. Confirm picks by index: 0 resume, 1 restart the level through load mode 2,
     * 2 help, 3 settings, 4 the leave-to-menu dialog, 5 the quit dialog.
     */
    private void handlePauseMenuKey(final int keyCode, final int keyAction) throws Exception {
        slideOffset = 0;
        if (keyAction == 7) {
            showMenu = false;
            return;
        }
        if (keyAction == 8 || keyCode == 6) {
            switch (selectedItem) {
            case 0:
                showMenu = false;
                break;
            case 1:
                beginLoad((byte) 2);
                break;
            case 2:
                openMenu(true, (byte) 1);
                break;
            case 3:
                openMenu(true, (byte) 2);
                break;
            case 4:
                setDialog(true, false, (byte) 0);
                break;
            case 5:
                setDialog(true, true, (byte) 0);
                break;
            }
            return;
        }
        switch (keyAction) {
        case 1:
            if (selectedItem > 0) {
                --selectedItem;
            } else {
                selectedItem = (byte) (Strings.pauseMenuItems.length - 1);
            }
            break;
        case 6:
            if (selectedItem < Strings.pauseMenuItems.length - 1) {
                ++selectedItem;
            } else {
                selectedItem = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws play: the pause menu when it is open, otherwise the view chosen by viewState, with the
     * toast on top.
     */
    private void drawGame(Graphics g) throws Exception {
        if (showMenu) {
            drawPauseMenu(g);
            return;
        }
        switch (viewState) {
        case 2:
            levelMap.drawMap(g);
            drawHud(g);
            levelMap.drawOverlay(g);
            // The remaining steps are shown only in mode 1, and not on entries 3, 7, 11 and 16,
            // which use other packs or the picture show.
            if (gameMode == 1 && deathLevel != 3 && deathLevel != 7 && deathLevel != 11 && deathLevel != 16) {
                int stepsHeight = font.height * 3 / 2;

                g.setClip(0, 0, 176, 208);

                drawTextChoice(g, "Steps:" + stepCount, 0, 208 - stepsHeight, (byte) 2, new int[] { 9276813, 10679285 }, 176, 10, true);
            }
            drawArrow(g, 0, 199, 1);
            break;
        case 4:
            if (!this.mapDirty) levelMap.drawMap(g);
            drawFrame(g, 40);
            game.draw(g);
            break;
        case 13:
            // Fades the band from y 40 to 168; when the fade reports it has finished, the next
            // level is loaded.
            if (this.showMapPanel) {
                drawFrame(g, 40);
            }
            if (MainCanvas.fadeRect(g, 0, 40, 176, 128)) {
                finishLevelTransition();
            }
            break;
        case 14:
            levelMap.drawMap(g);
            // Slides the background pieces off the map; when they are gone, the scene starts at
            // position 0.
            if (animateCoverOut(g)) {
                startGameplay(0);
            }
            break;
        }
        this.drawMessage(g);
    }

    /**
     * Shows the bomb icon and count only while the player has bombs, and the key icon only while
     * the player has any keys.
     */
    private void drawHud(Graphics g) {
        if (this.player.bombs > 0) {
            g.drawImage(this.bombIcon, 5, 5, 0);
            drawDigits(g, player.bombs + "", 25, 5, 0);
        }

        if (this.player.keys > 0) {
            g.drawImage(this.keyIcon, 45, 2, 0);
        }
    }

    /**
     * Starts or restarts the toast; each call resets its timer and the panel's grow-in.
     */
    public final void showMessage(final String message) {
        this.showMessage = true;
        this.messageTimer = 0;
        this.message = message;
        this.messageOffset = 10;
    }

    /**
     * Toast at the top left. Its width is the text width capped at 116, and the text wraps inside
     * a margin of a tenth of that width on each side: at width 100, offset 10 and wrap width 80.
     * The panel height is cut by twice messageOffset (10, 6, 2, then -2), so the text appears only
     * after a few frames, and the toast closes after 11 frames.
     */
    private void drawMessage(Graphics g) {
        if (this.showMessage) {
            int w = font.stringWidth(message.toCharArray());
            if (w > 116) {
                w = 116;
            }
            int offset = (w / 10);

            TextBlock text = new TextBlock(message, w - offset * 2, Config.fontHeight, 10, Config.font, true);
            text.setStyle((byte) 3, 10679285, -1, 0);
            final int panelHeight = text.lines.length * font.height + 10;

            g.setClip(0, 0, 176, 208);

            drawPanel(g, 4, 2 + messageOffset, w, panelHeight - messageOffset * 2);
            if (messageTimer >= 10) {
                showMessage = false;
            }
            messageTimer++;
            if (messageOffset > 0) {
                messageOffset -= 4;
            } else {
                text.draw(g, 4 + offset, 5);
                messageOffset = 0;
            }
        }
    }

    /**
     * In Mode2 the four directions are rotated: up becomes right, right becomes down, down becomes
     * left and left becomes up. Mode1 and all other actions pass through unchanged.
     */
    private int remapKey(int keyAction) {
        int keyCode = keyAction;
        if (!directionMode) {
            switch (keyAction) {
            case 1:
                keyCode = 5;
                break;
            case 2:
                keyCode = 1;
                break;
            case 5:
                keyCode = 6;
                break;
            case 6:
                keyCode = 2;
                break;
            }
        }
        return keyCode;
    }

    /**
     * Silences the music, takes actor 0 as the player and enters map play.
     */
    public final void startLevel() {
        this.stopSound();
        this.player = levelMap.getActor((byte) 0);
        this.resumeGame();
    }

    /**
     * Black bars above top and below y 155 with grey lines along their edges frame the play band;
     * the result is always true and is not used.
     */
    private static boolean drawFrame(Graphics g, final int top) {
        g.setColor(0);
        g.fillRect(0, 0, 176, top);
        g.fillRect(0, 155, 176, 53);
        g.setColor(6710886);
        g.drawLine(0, top, 176, top);
        g.drawLine(0, 155, 176, 155);
        return true;
    }

    /**
     * Does nothing while the lose screen is up; otherwise enters map play and starts the player.
     */
    private void resumeGame() {
        if (screenState == 5) return;
        screenState = 2;
        viewState = 2;
        player.start();
    }

    /**
     * Restarts the music when the canvas becomes visible again, except on the won screen.
     */
    public final void showNotify() {
        if (screenState != 6) resumeSound();
    }

    /**
     * Losing visibility during play opens the pause menu. Music stops on every screen except the
     * won screen, which keeps its tune.
     */
    public final void hideNotify() {
        switch (screenState) {
        case 2:
            pauseGame();
            break;
        }
        if (screenState != 6 && this.sound != null) this.sound.stop();
    }

    private void pauseGame() {
        if (screenState == 2) {
            showMenu = true;
            stopSound();
        }
    }

    /**
     * Main key dispatcher, switched on screenState. It ignores all keys while input is disabled,
     * and during the scene unless game.state is 0 or 28 or the pause menu is open. Exceptions are
     * only printed.
     */
    public final void keyPressed(final int k) {
        if (!this.inputEnabled) return;
        if (screenState == 2 && viewState == 4 && game.state != 28 && game.state != 0 && !showMenu) return;

        // Nokia FullCanvas reports arrow and soft keys as negative codes, so the absolute value
        // lets getGameAction and the checks for 6 and 7 see small positive numbers.
        int keyCode = Math.abs(k);
        int keyAction = getGameAction(keyCode);
        try {
            switch (screenState) {
            // Sound prompt. Confirm turns sound on and loops the title tune, code 7 mutes; either
            // leads to the title screen, and other keys are ignored.
            case -1:
                if (keyAction != 8 && keyCode != 6) {
                    if (keyCode == 7) {
                        SoundBank.muted = true;
                        screenState = 13;
                    }
                    return;
                }
                SoundBank.muted = false;
                sound.play(0, -1);
                screenState = 13;
                return;
            // Any key ends the current splash image early.
            case 0:
                this.splashIndex++;
                this.splashFrame = 0;
                return;
            case 2:
                // Code 6 opens the pause menu with its cursor on the first item.
                if (!showMenu && isBackKey(keyCode)) {
                    this.selectedItem = 0;
                    this.pauseGame();
                    return;
                }

                if (showMenu) {
                    if (!this.canSelect) {
                        return;
                    }
                    handlePauseMenuKey(keyCode, keyAction);
                    return;
                }
                // Key code 35 is swallowed, so it reaches neither the player nor the code buffer.
                if (keyCode == 35) {
                    return;
                }
                switch (viewState) {
                case 2:
                    // In map play the player gets the raw code and the direction, rotated by
                    // remapKey when Mode2 is set.
                    player.keyPressed(keyCode, remapKey(keyAction));
                    break;
                case 4:
                    game.keyPressed(keyCode, keyAction);
                    break;
                }
                // collects the number keys 1, 3, 7 and 9 for the skip-level code
                if (!this.codeTyping) {
                    this.codeTyping = true;
                    this.keyTime = System.currentTimeMillis();
                    this.keyBuffer = null;
                    this.keyBuffer = new StringBuffer();
                }
                switch (keyCode) {
                case 49:
                    keyBuffer.append("1");
                    break;
                case 51:
                    keyBuffer.append("3");
                    break;
                case 55:
                    keyBuffer.append("7");
                    break;
                case 57:
                    keyBuffer.append("9");
                    break;
                }

                // An attempt expires five seconds after its first key, and the buffer is cleared,
                // so the digits must all be typed within that window.
                if (System.currentTimeMillis() - this.keyTime > 5000L) {
                    this.codeTyping = false;
                    this.keyBuffer = null;
                    this.keyBuffer = new StringBuffer();
                }
                // Entering this eight-digit sequence ends the level as won. In mode 0
                // cheatActivated is set first, so showGameOver records no score for it.
                if (this.keyBuffer.toString().equals("97319731")) {
                    if (this.gameMode == 0) {
                        this.cheatActivated = true;
                    }
                    showGameOver();
                    this.keyBuffer = null;
                    this.keyBuffer = new StringBuffer();
                    this.codeTyping = false;
                    return;
                }
                return;

            case 3:
                // Main menu: code 7 opens the quit dialog, up or left moves to the previous item
                // and down or right to the next, wrapping at both ends.
                if (keyAction != 8 && keyCode != 6) {
                    if (keyCode == 7) {
                        setDialog(false, true, (byte) 0);
                        return;
                    }
                    switch (keyAction) {
                    case 1:
                    case 2:
                        if (selectedItem > 0) {
                            --selectedItem;
                        } else {
                            selectedItem = (byte) (menuItems.length - 1);
                        }
                        return;
                    case 5:
                    case 6:
                        if (selectedItem < menuItems.length - 1) {
                            ++selectedItem;
                        } else {
                            selectedItem = 0;
                        }
                        return;
                    default:
                        return;
                    }
                }
                // The list with the platform link has a more-games entry at index 6, which moves
                // about and exit one place down; the other entries are the same in both branches.
                if (hasPlatformUrl) {
                    switch (selectedItem) {
                    case 0:
                        // With saved progress, new game first asks through dialog 1; without any,
                        // it resets progress and goes straight to name entry.
                        if (this.unlockedLevels > 0) {
                            setDialog(false, false, (byte) 1);
                        } else {
                            this.unlockedLevels = 0;
                            this.deathUnlocked = 0;
                            resetName();
                            openMenu(false, (byte) 6);
                        }
                        break;
                    case 1:
                        this.gameMode = 0;
                        // Before entering level select, the cursor is placed on the highest
                        // unlocked entry of the chosen mode.
                        this.syncLevelCursor();
                        screenState = 9;
                        break;
                    case 2:
                        gameMode = 1;
                        syncDeathLevelCursor();
                        screenState = 9;
                        break;
                    case 3:
                        openMenu(false, (byte) 5);
                        scoreView = 0;
                        break;
                    case 4:
                        openMenu(false, (byte) 1);
                        break;
                    case 5:
                        openMenu(false, (byte) 2);
                        break;
                    case 6:
                        openMenu(false, (byte) 4);
                        break;
                    case 7:
                        openMenu(false, (byte) 3);
                        break;
                    case 8:
                        setDialog(false, true, (byte) 0);
                        break;
                    }
                } else {
                    switch (selectedItem) {
                    case 0:
                        if (this.unlockedLevels > 0) {
                            setDialog(false, false, (byte) 1);
                        } else {
                            this.unlockedLevels = 0;
                            this.deathUnlocked = 0;
                            resetName();
                            openMenu(false, (byte) 6);
                        }
                        break;
                    case 1:
                        this.gameMode = 0;
                        this.syncLevelCursor();
                        screenState = 9;
                        break;
                    case 2:
                        gameMode = 1;
                        syncDeathLevelCursor();
                        screenState = 9;
                        break;
                    case 3:
                        openMenu(false, (byte) 5);
                        scoreView = 0;
                        break;
                    case 4:
                        openMenu(false, (byte) 1);
                        break;
                    case 5:
                        openMenu(false, (byte) 2);
                        break;
                    case 6:
                        openMenu(false, (byte) 3);
                        break;
                    case 7:
                        setDialog(false, true, (byte) 0);
                        break;
                    }
                }
                return;
            case 4:
                // Story level 0 first shows the opening story on fire; its text leads on to the
                // level through enterEnding.
                if (currentLevel == 0 && gameMode != 1) {
                    if (keyAction == 8) {
                        screenState = 99;
                        showEndingText("After Michael thwarted Dr.King's plan to mass-produce " +
                                "a bio-chemical weapon, everyone believed that peace had been restored," +
                                " except for Michael. He knew Dr.King was still alive. It turned out that" +
                                " he was right. Ellen, Dr.King's ex-assistant, was kidnapped and Michael" +
                                " followed the tracks to Dr.King's new base.");
                    }
                    return;
                }
                if (keyAction == 8) {
                    // Mode-1 entry 0 first shows the step-limit hint (state 102) before the level
                    // starts.
                    if (gameMode == 1 && deathLevel == 0) {
                        screenState = 102;
                        break;
                    }
                    enterEnding();
                    return;
                }
                return;
            // Lost screen: confirm reloads the same level, with the step count reset for levels
            // that have one; back returns to the main menu.
            case 5:
                if (keyAction != 8 && keyCode != 6) {
                    if (keyAction == 7) {
                        openLevelMenu();
                    }
                    return;
                }
                if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
                    this.stepsUsed = 0;
                } else {
                    this.stepsUsed = -1;
                }
                beginLoad((byte) 2);
                return;
            // Won screen: confirm fades out and then advances. A record from mode 0 is written to
            // storage first, and the flag is cleared before the fade.
            case 6:
                if (keyAction != 8 && keyCode != 6) {
                    return;
                }
                if (!newHighScore) {
                    screenState = 14;
                    setFade(true, 0);
                    return;
                }
                if (this.gameMode == 0) {
                    saveScores();
                }
                newHighScore = false;
                screenState = 14;
                setFade(true, 0);
                return;
            case 7:
                switch (this.dialogMode) {
                case 0:
                    if (keyAction == 7) {
                        screenState = this.returnToMenu ? (byte) 2 : (byte) 3;
                        return;
                    }
                    if (keyAction != 8 && keyCode != 6) {
                        return;
                    }
                    // Quitting stops the run loop before the application is destroyed.
                    if (this.confirmExit) {
                        this.running = false;
                        Main.main.destroyApp(true);
                        return;
                    }
                    openLevelMenu();
                    return;
                case 1:
                    if (keyAction == 7) {
                        screenState = 3;
                        return;
                    }
                    if (keyAction != 8 && keyCode != 6) {
                        return;
                    }
                    this.unlockedLevels = 0;
                    this.deathUnlocked = 0;
                    resetName();
                    openMenu(false, (byte) 6);
                    return;
                default:
                    return;
                }
            case 8:
                handleMenuKey(keyCode, keyAction);
                return;
            // Level select waits for the slide to open; back goes to the main menu, moves go to
            // moveSelection, and confirm starts the highlighted entry.
            case 9:
                if (!this.canSelect) return;
                if (keyAction == 7) {
                    screenState = 3;
                    return;
                }
                if (keyAction != 8 && keyCode != 6) {
                    moveSelection(keyAction);
                    return;
                }
                selectLevel();
                return;
            case 12:
                // The credits can be left only after the fixed closing page has been drawn.
                if ((keyAction == 8 || keyCode == 6) && moreGameDone) {
                    openLevelMenu();
                }
                return;
            case 13:
                if (keyAction == 8) {
                    screenState = 3;
                }
                return;
            case 15:
                if (keyAction == 8) {
                    screenState = 2;
                }
                return;
            case 99:
                // The story text steps through its pages, and when endingText.handleKey returns
                // true, the text before the first level leads into play and the text after the
                // last one leads into the credits.
                if (endingText.handleKey(keyCode, keyAction, (byte) 0)) {
                    enterEnding();
                }
                return;
            case 100:
                if (endingText.handleKey(keyCode, keyAction, (byte) 0)) {
                    screenState = 12;
                }
                return;
            case 102:
                if (keyAction == 8 || keyCode == 6) {
                    enterEnding();
                }
                return;
            default:
                return;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseChooseImages() {
        fingerIcon = null;
        chooseBar = null;
    }

    /**
     * Draws the selection highlight and opens it step by step. The two finger halves start
     * together at x 88 - fingerW and move apart by slideOffset, and the bar is clipped to the gap
     * between them. slideOffset goes 0, 13, 26, 39, 52, so the fifth paint is the first to return
     * true.
     */
    private boolean drawSlider(Graphics g, int x, int y) {
        if (fingerIcon == null) {
            try {
                fingerIcon = Image.createImage("/res/chooseLevelFinger.png");
                chooseBar = Image.createImage("/res/chooseLevelBar.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        int fingerW = fingerIcon.getWidth() / 2;
        int fingerH = fingerIcon.getHeight();
        int barX = (176 - (chooseBar.getWidth())) / 2;
        int barH = chooseBar.getHeight();
        int leftX = x + (44 - fingerW);
        int rightX = leftX + fingerW;
        g.setClip((leftX - slideOffset), y, slideOffset * 2 + fingerW * 2, barH);
        g.drawImage(chooseBar, barX, y, 0);
        g.setClip((leftX - slideOffset), y, fingerW, fingerH);
        g.drawImage(fingerIcon, (leftX - slideOffset), y, 0);
        g.setClip(rightX + slideOffset, y, fingerW, fingerH);
        g.drawImage(fingerIcon, rightX + slideOffset - fingerW, y, 0);
        g.setClip(0, 0, 176, 208);
        if (slideOffset < 44) {
            if (slideOffset + 13 < 88) {
                slideOffset += 13;
            } else {
                slideOffset = 88;
            }
            return false;
        }
        return true;
    }

    /**
     * Level list for the current mode, vertically centred in visibleRows rows. The up arrow shows
     * when the highlighted index is above 0, and the down arrow while it is below the unlocked
     * count. Unselected rows beyond that count read "Deactivated"; in mode 1, entries 3, 7, 11 and
     * 16 read "?????" instead.
     */
    private void drawLevelSelect(Graphics g) {
        int startY = (208 - (Config.visibleRows * (Config.fontHeight + lineGap))) / 2;
        g.setClip(0, 0, 176, 208);
        drawBackground(g, 0, 0, "Select Round", true, (byte) 0);

        if (arrowIcon == null) {
            try {
                arrowIcon = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException ex) {
            }
        }
        int arrowW = arrowIcon.getWidth();
        int arrowH = arrowIcon.getHeight() >> 1;
        int arrowX = (176 - arrowW) / 2;
        if (gameMode == 0) {
            if ((selectRow + selectScroll) > 0) {
                int arrowY = startY - 10;
                g.setClip(arrowX, arrowY, arrowW, arrowH);
                g.drawImage(arrowIcon, arrowX, arrowY, 0);
            }
            if ((selectRow + selectScroll) < unlockedLevels) {
                int clipY = startY + ((lineGap + Config.fontHeight) * Config.visibleRows) + 1;
                g.setClip(arrowX, clipY, arrowW, arrowH);
                // The bottom arrow is drawn one frame height higher, so the lower, downward frame
                // of the icon falls inside the clip.
                g.drawImage(arrowIcon, arrowX, clipY - arrowH, 0);
            }
            g.setColor(16777215);

            canSelect = drawSlider(g, 44, startY + selectRow * (lineGap + Config.fontHeight) - 2);

            for (int i = 0; i < Config.visibleRows; i++) {
                int offsetY = i * (lineGap + Config.fontHeight);
                int displayIndex = i + selectScroll;
                String levelName = Strings.levelName((byte) (displayIndex));
                if (displayIndex == (selectRow + selectScroll)) {
                    drawTextChoice(g, levelName, 8, startY + offsetY, (byte) 0,
                            new int[] { 10679285, 10679285 }, 160, 10, true);
                } else {
                    levelName = (displayIndex <= unlockedLevels) ? levelName : "Deactivated";
                    drawTextChoice(g, levelName, 8, startY + offsetY, (byte) 2,
                            new int[] { 997176, 9276813 }, 160, 10, true);
                }

            }
            return;
        }
        if (gameMode == 1) {
            if ((selectRow + selectScroll) > 0) {
                int arrowY = startY - 10;
                g.setClip(arrowX, arrowY, arrowW, arrowH);
                g.drawImage(arrowIcon, arrowX, arrowY, 0);
            }
            if ((selectRow + selectScroll) < deathUnlocked) {
                int clipY = startY + ((lineGap + Config.fontHeight) * Config.visibleRows) + 1;
                g.setClip(arrowX, clipY, arrowW, arrowH);
                g.drawImage(arrowIcon, arrowX, clipY - arrowH, 0);
            }
            g.setColor(16777215);

            canSelect = drawSlider(g, 44, startY + selectRow * (lineGap + Config.fontHeight) - 2);

            for (int i = 0; i < Config.visibleRows; i++) {
                int offsetY = i * (lineGap + Config.fontHeight);
                int displayIndex = i + selectScroll;
                String levelName = Strings.deathLevelNames[displayIndex];
                if (displayIndex == (selectRow + selectScroll)) {
                    drawTextChoice(g, levelName, 8, startY + offsetY, (byte) 0,
                            new int[] { 10679285, 10679285 }, 160, 10, true);
                } else {
                    levelName = (displayIndex <= deathUnlocked) ? levelName :
                        (displayIndex != 3 && displayIndex != 7 && displayIndex != 11 && displayIndex != 16) ? "Deactivated" : "?????";
                    drawTextChoice(g, levelName, 8, startY + offsetY, (byte) 2,
                            new int[] { 997176, 9276813 }, 160, 10, true);
                }
            }
        }
    }

    /**
     * Up moves the cursor row, then scrolls once it reaches the top. Down moves the row up to the
     * smaller of maxVisibleRows and the unlocked count, then scrolls while the index is below that
     * count. With 12 unlocked and maxVisibleRows 8, the row stops at 8 and the scroll at 4, giving
     * index 12.
     */
    private void moveSelection(final int keyAction) {
        slideOffset = 0;
        if (gameMode == 0) {
            switch (keyAction) {
            case 1:
                if (selectRow > 0) --selectRow;
                else if (selectRow <= 0 && selectScroll > 0) --selectScroll;
                break;
            case 6:
                selectTotal = (selectRow + selectScroll);
                byte e = maxVisibleRows > unlockedLevels ? unlockedLevels : maxVisibleRows;
                if (selectRow < e) ++selectRow;
                else if (selectRow >= maxVisibleRows && selectTotal < unlockedLevels) ++selectScroll;
                break;
            default:
                break;

            }
        } else if (gameMode == 1) {
            switch (keyAction) {
            case 1:
                if (selectRow > 0) --selectRow;
                else if (selectRow <= 0 && selectScroll > 0) --selectScroll;
                break;
            case 6:
                selectTotal = (selectRow + selectScroll);
                byte e = maxVisibleRows > deathUnlocked ? deathUnlocked : maxVisibleRows;
                if (selectRow < e) ++selectRow;
                else if (selectRow >= maxVisibleRows && selectTotal < deathUnlocked) ++selectScroll;
                break;
            default:
                break;
            }
        }
    }

    // Maps arrow and number key codes to action codes: 1 up, 6 down, 2 left, 5 right, 8 fire, 7 back.
    public final int getGameAction(final int keyCode) {
        switch (keyCode) {
        case 1:
        case 50:
            return 1;
        case 2:
        case 56:
            return 6;
        case 3:
        case 52:
            return 2;
        case 4:
        case 54:
            return 5;
        case 5:
        case 53:
            return 8;
        case 7:
        case 11:
            return 7;
        default:
            // 10000 matches no case in any handler, so unmapped keys act only through their raw
            // code.
            return 10000;
        }
    }

    /**
     * True only for key code 6, which keyPressed uses to open the pause menu during play.
     */
    private static boolean isBackKey(final int keyCode) {
        if (keyCode == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards key releases to the player as actions, with the same scene gate as keyPressed.
     */
    public final void keyReleased(final int keyCode) {
        if (screenState == 2 && viewState == 4 && game.state != 28 && game.state != 0) return;
        final int keyAction = getGameAction(Math.abs(keyCode));
        if (this.player != null) this.player.keyReleased(keyAction);
    }

    /**
     * Starts a load. The cover and more-games images are freed and the music stopped before the
     * loading screen appears. A helper thread repaints every 20 ms until updateLoading clears
     * repaintLoop, then repaints once more and ends. The flag is set in the thread's initializer,
     * before start, so a stale false cannot end it at once.
     */
    private void beginLoad(final byte loadMode) throws Exception {
        screenState = 1;
        MainCanvas.loadMode = loadMode;
        loadProgress = 0;
        loadTarget = 156;
        this.loadingReady = false;
        this.loadingComplete = false;
        this.loadingInit = false;
        releaseCover();
        stopSound();
        final Thread repainter = new Thread() {
            private final MainCanvas canvas;
            {
                this.canvas = MainCanvas.this;
                MainCanvas.repaintLoop = true;
            }

            public final void run() {
                while (true) {
                    try {
                        while (true) {
                            this.canvas.repaint(0, 0, 176, 208);
                            if (!MainCanvas.repaintLoop) {
                                break;
                            }
                            sleep(20L);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    this.canvas.repaint(0, 0, 176, 208);
                    return;
                }
            }
        };
        repainter.start();
        releaseChooseImages();
    }

    private void stopSound() {
        if (this.sound != null) {
            this.sound.stop();
        }
    }

    /**
     * Runs the current mode's work once, guarded by loadingInit, then puts the walker at its end
     * and stops the repaint thread. loadingComplete is computed by drawLoading, so onLoadComplete
     * runs on a later pass of run, after that draw has seen the walker at its end.
     */
    private void updateLoading() throws Exception {
        if (!this.loadingInit) {
            switch (loadMode) {
            case 0:
            case 6:
                loadRecord("rms", "record");
                final String value = loadRecord("ctrl", "value");
                if (value == null || !value.equals("1")) {
                    directionMode = true;
                } else {
                    directionMode = false;
                }
                // The map setting follows the same scheme as the direction: only a stored "1"
                // turns it off.
                Config.showMap = !"1".equals(loadRecord("ctrl", "smap"));
                loadProgress();
                loadPlayerName();
                loadImages();

                loadCover();

                this.sound = new SoundBank(new String[] { "/res/title.mid", "/res/win.mid", "/res/kill.wav", "/res/bomb.wav", "/res/knock.wav", "/res/tip.mid", "/res/lose.mid", "/res/open.mid", "/res/alarm.mid" });
                this.loadingInit = true;
                break;
            case 2:
                // Resets the step count the same way selectLevel does, so a reload from the pause
                // menu starts counting again.
                if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
                    this.stepsUsed = 0;
                } else {
                    this.stepsUsed = -1;
                }
                this.loadLevel(false);
                // Progress is saved each time a level is loaded, so a newly reached level stays
                // unlocked.
                this.saveProgress();
                this.loadingInit = true;
                break;

            case 3:
                this.creditsY = 140;
                if (levelMap != null) {
                    levelMap.reset();
                }
                loadCover();
                break;
            case 5:
                loadCover();
                this.loadingInit = true;
                break;
            }
        }

        // Puts the walker at the same end position that drawLoading uses, so its next draw reports
        // the load complete.
        if (this.loadingImages != null) {
            loadProgress = loadTarget - loadingImages[1].getWidth() / 2;
        } else {
            loadProgress = loadTarget - 4;
        }
        repaintLoop = false;
        this.repaint();
        if (this.loadingComplete) {
            onLoadComplete();
        }
    }

    private void startGameplay(final int n) throws Exception {
        screenState = 2;
        viewState = 4;
        game.start(n);
    }

    public final void restoreGame(Vector vector) {
        try {
            screenState = 2;
            viewState = 4;
            game.restore(vector);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a level's data in a fixed order: map events, scene events, a count byte, then data for
     * actors 1 to count; ids with no actor on the map are skipped.
     */
    private void loadLevelData(final String string, byte levelID) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(string));
        LevelMap.readEvents(dataInputStream, levelID);
        this.game.readEvents(dataInputStream);
        final byte count = dataInputStream.readByte();
        for (int i = 0; i < count; ++i) {
            Actor actor = this.levelMap.findActor((byte) (i + 1));
            if (actor != null) {
                actor.readData(dataInputStream);
            }
        }
        dataInputStream.close();
    }

    /**
     * Returns to the main menu through load mode 5, with the map reset and the menu cursor on the
     * first item.
     */
    private void openLevelMenu() throws Exception {
        if (levelMap != null) {
            this.levelMap.reset();
        }
        selectedItem = 0;
        beginLoad((byte) 5);
    }

    /**
     * The pieces start off screen and input stays off until paint has slid them together; the lose
     * tune plays once.
     */
    public final void showLoseScreen() {
        screenState = 5;
        setupCoverOut();
        this.inputEnabled = false;
        this.sound.play(6, 1);
    }

    public final void resetCredits() throws Exception {
        beginLoad((byte) 3);
        moreGameDone = false;
        showMoreGames = false;
    }

    /**
     * Shows the won screen. In mode 0, and only when the level was not skipped by the code, the
     * step count is offered to the high-score table, and any picture show is ended.
     */
    public final void showGameOver() {
        screenState = 6;

        if (this.gameMode == 0 && !this.cheatActivated) insertScore();
        if (this.showPlaying) {
            releaseShowImages();
        }
        setupCoverOut();
        this.inputEnabled = false;
        this.sound.play(1, 1);
    }

    /**
     * Starts the highlighted entry: its index becomes currentLevel in mode 0 or deathLevel in mode
     * 1, then the step counting and score slot follow currentLevel, and load mode 2 begins.
     */
    private void selectLevel() throws Exception {
        if (gameMode == 0) {
            currentLevel = (byte) (this.selectRow + this.selectScroll);
        } else if (gameMode == 1) {
            deathLevel = (byte) (this.selectRow + this.selectScroll);
        }
        if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
            this.stepsUsed = 0;
        } else {
            this.stepsUsed = -1;
        }
        // Skips the unscored levels: level 9, for example, lies in 7-10 and uses slot 9 - 2 = 7.
        if (this.currentLevel > 0 && this.currentLevel < 6) {
            scoreSlot = (currentLevel - 1);
        } else if (this.currentLevel > 6 && this.currentLevel < 11) {
            scoreSlot = (currentLevel - 2);
        } else if (this.currentLevel > 11 && this.currentLevel < 16) {
            scoreSlot = (currentLevel - 3);
        }
        beginLoad((byte) 2);
    }

    private void onLevelDone() throws Exception {
        advanceLevel();
    }

    /**
     * Moves to the next level of the current mode, or to the credits after the last one (story
     * level 16, or the last mode-1 entry). A level finished at the unlocked frontier also raises
     * the unlocked count, so the new level stays selectable.
     */
    public final void advanceLevel() throws Exception {
        if (gameMode == 0) {
            if (this.currentLevel + 1 >= 17) {
                resetCredits();
                return;
            }
            if (this.currentLevel < this.unlockedLevels) {
                ++this.currentLevel;
            } else if (this.currentLevel >= this.unlockedLevels) {
                ++this.currentLevel;
                ++this.unlockedLevels;
            }
        } else if (gameMode == 1) {
            if (this.deathLevel >= Strings.deathLevelNames.length - 1) {
                resetCredits();
                return;
            }
            if (this.deathLevel < this.deathUnlocked) {
                ++this.deathLevel;
            } else if (this.deathLevel >= this.deathUnlocked) {
                ++this.deathLevel;
                ++this.deathUnlocked;
            }
        }

        if (this.currentLevel > 0 && this.currentLevel < 6) {
            scoreSlot = (currentLevel - 1);
        } else if (this.currentLevel > 6 && this.currentLevel < 11) {
            scoreSlot = (currentLevel - 2);
        } else if (this.currentLevel > 11 && this.currentLevel < 16) {
            scoreSlot = (currentLevel - 3);
        }

        if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
            this.stepsUsed = 0;
        } else {
            this.stepsUsed = -1;
        }
        beginLoad((byte) 2);
    }

    private void finishLevelTransition() throws Exception {
        advanceLevel();
        this.showMapPanel = false;
    }

    /**
     * Bottom panel with wrapped text, 5 pixels from the edges; drawing it marks tipShown.
     */
    public final void drawSubtitle(Graphics g, final String text) {
        final TextBlock subtitle = new TextBlock(text, 158, Config.fontHeight, 10, Config.font, true);
        subtitle.setStyle((byte) 0, 9298906, 0, 0);
        final int panelHeight = subtitle.lines.length * Config.fontHeight + 8;
        final int panelY = 208 - panelHeight - 5;
        drawPanel(g, 5, panelY, 166, panelHeight);
        subtitle.draw(g, 9, panelY + 4 + 3);
        this.tipShown = true;
    }

    /**
     * Draws the speaker's portrait ending at y and the speaker's name one line above y, to its
     * right. Portrait ids 0, 21 and 20 have their own names; all others share the fourth name.
     * Nothing is drawn when the portrait is missing.
     */
    public final void drawSpeakerLabel(Graphics g, int x, int y, int portraitId) {
        String speaker;
        if (portraitId == 0) {
            speaker = Strings.speakerNames[0];
        } else if (portraitId == 21) {
            speaker = Strings.speakerNames[1];
        } else if (portraitId == 20) {
            speaker = Strings.speakerNames[2];
        } else {
            speaker = Strings.speakerNames[3];
        }

        if (levelMap.portraits[portraitId] != null) {
            Image portrait = levelMap.portraits[portraitId];
            g.drawImage(portrait, x, y - portrait.getHeight(), 0);

            int posX = x + portrait.getWidth();
            int posY = y - Config.fontHeight;
            final int width = 176 - x + portrait.getWidth();
            drawStyledText(g, speaker + ":", posX, posY, 15725074, 71447, true, width, 10, Config.font, 0, true);
        }
    }

    /**
     * Frame loop: repaint, expire a code attempt after five seconds, and in the loading state call
     * updateLoading once drawLoading is ready. Until then, the loading state loops without
     * sleeping.
     */
    public final void run() {
        while (this.running) {
            try {
                this.repaint();
                if (codeTyping && System.currentTimeMillis() - keyTime > 5000L) {
                    codeTyping = false;
                }

                switch (screenState) {
                case 1:
                    if (!this.loadingReady) {
                        break;
                    }
                    this.updateLoading();
                    Thread.sleep(this.frameDelay);
                    break;
                default:
                    Thread.sleep(this.frameDelay);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ++frameCount;
            if (frameCount >= 5) {
                frameCount = 0;
            }
        }
    }

    /**
     * Closes the pause menu and puts the background pieces together over play; drawGame then
     * slides them apart and starts the scene.
     */
    private void enterEnding() {
        MainCanvas.showMenu = false;
        screenState = 2;
        viewState = 14;
        setupCoverIn();
    }

    private void showLevelStart() {
        screenState = 4;
    }

    /**
     * Loads the current level into the shared map, created once from its base file. Mode 1 maps
     * entries onto story maps: 0-2 become 1-3, 4-5 stay, 6 becomes 7, and 8-10 and 12-15 stay. The
     * step allowance is taken from baseScores.
     */
    private void loadLevel(boolean b) throws Exception {
        this.cheatActivated = false;

        if (this.levelMap == null) {
            this.levelMap = new LevelMap(this);
            this.levelMap.init(this, "/res/0.mpd");
        }

        this.mapDirty = false;
        showMenu = false;

        levelMap.reset();
        if (gameMode == 0) {
            levelMap.loadMap("/res/map.pak", currentLevel);
            this.levelMap.setView(176, 208);
            this.levelMap.loadSprites("/res/spit.pak", b, currentLevel);
            loadLevelData("/res/event.pak", currentLevel);
        } else if (gameMode == 1) {
            int i = 0;
            byte levelID;
            if (deathLevel < 3) {
                levelID = (byte) (deathLevel + 1);
            } else if (deathLevel > 3 && deathLevel < 6) {
                levelID = deathLevel;
            } else if (deathLevel > 5 && deathLevel < 7) {
                levelID = (byte) (deathLevel + 1);
            } else if (deathLevel > 7 && deathLevel < 11) {
                levelID = deathLevel;
            } else if (deathLevel > 11 && deathLevel < 16) {
                levelID = deathLevel;
            } else {
                // Entries 3 and 7 load maps 0 and 1 of their own packs, and any other value not
                // matched above loads map 0. Entries 11 and 16 load the picture show and no map.
                if (deathLevel == 3) i = 0;
                else if (deathLevel == 7) i = 1;
                else if (deathLevel == 11 || deathLevel == 16) {
                    loadShowImages();
                    return;
                }

                levelMap.loadMap("/res/m0.pak", i);
                this.levelMap.setView(176, 208);
                this.levelMap.loadSprites("/res/s0.pak", b, (byte) i);
                loadLevelData("/res/e0.pak", (byte) i);
                this.levelMap.setView(this.player.x, this.player.y);
                this.levelNeedsInit = false;
                if (this.player != null) this.player.moving = false;
                return;
            }

            levelMap.loadMap("/res/map.pak", levelID);
            this.levelMap.setView(176, 208);
            this.levelMap.loadSprites("/res/spit.pak", b, levelID);
            loadLevelData("/res/event.pak", levelID);
            int k = 0;
            if (levelID > 0 && levelID < 6) {
                k = levelID - 1;
            } else if (levelID > 6 && levelID < 11) {
                k = levelID - 2;
            } else if (levelID > 11 && levelID < 16) {
                k = levelID - 3;
            }
            // The allowance is the slot's base plus 6: levelID 1 gives k = 0 and 117 + 6 = 123
            // steps.
            stepCount = (short) (baseScores[k] + 6);
        }
        levelMap.setView(this.player.x, this.player.y);
        this.levelNeedsInit = false;
        if (this.player != null) {
            this.player.moving = false;
        }

        if (this.currentLevel > 0 && this.currentLevel < 6) {
            scoreSlot = (currentLevel - 1);
        } else if (this.currentLevel > 6 && this.currentLevel < 11) {
            scoreSlot = (currentLevel - 2);
        } else if (this.currentLevel > 11 && this.currentLevel < 16) {
            scoreSlot = (currentLevel - 3);
        }
    }

    /**
     * Stores both unlocked counts as text under "plan" and "deathModePlan"; errors are only
     * printed.
     */
    private void saveProgress() {
        try {
            final RecordStorage recordStore = new RecordStorage();
            recordStore.open("rms");
            recordStore.put("plan", "" + this.unlockedLevels);
            recordStore.put("deathModePlan", "" + this.deathUnlocked);
            recordStore.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads both unlocked counts, 0 when they are missing, and puts both list cursors on the
     * highest entry.
     */
    private void loadProgress() {
        try {
            final RecordStorage recordStore = new RecordStorage();
            recordStore.open("rms");
            this.unlockedLevels = (byte) RecordStorage.getInt("plan", 0);
            this.deathUnlocked = (byte) RecordStorage.getInt("deathModePlan", 0);
            recordStore.close();
            syncLevelCursor();
            syncDeathLevelCursor();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the story list cursor on the highest unlocked level: with 12 unlocked and
     * maxVisibleRows 8, row 8 and scroll 4.
     */
    private void syncLevelCursor() {
        selectRow = unlockedLevels > maxVisibleRows ? maxVisibleRows : unlockedLevels;
        selectScroll = unlockedLevels - selectRow;
    }

    private void loadImages() throws Exception {
        digitsImage = Image.createImage("/res/nums.png");
        shadowImage = Image.createImage("/res/shadow.png");
        tipImage = Image.createImage("/res/tip.png");
        this.arrowImage = Image.createImage("/res/jiantou.png");
        this.buttonImage = Image.createImage("/res/button.png");
        this.bombIcon = Image.createImage("/res/b.png");
        this.keyIcon = Image.createImage("/res/key.png");
    }

    /**
     * Draws the button image halves for the soft keys, with null skipping a side. The labels are
     * not drawn; each side is clipped to 20x20, the left showing the image's first half and the
     * right its second.
     */
    private void drawSoftKeys(Graphics g, String optionLabel, String backLabel) {
        int y = 208 - this.buttonImage.getHeight();
        int rightX = (176 - this.buttonImage.getWidth() / 2) - 3;
        int leftX = 3;
        if (optionLabel != null) {
            g.setClip(leftX, y, 20, 20);
            g.drawImage(buttonImage, leftX, y - 1, 0);
        }
        if (backLabel != null) {
            g.setClip(rightX, y, 20, 20);
            g.drawImage(buttonImage, rightX - 20, y, 0);
        }
    }

    /**
     * Starts a fade: fading in begins with alpha 0x00 and fading out with 0xEE. The low bits of
     * the colour come from ms, and 0 gives black.
     */
    public static void setFade(boolean fadeIn, int ms) {
        MainCanvas.fadeIn = fadeIn;
        MainCanvas.fadeAlpha = fadeIn ? (0x00000000 | ms) : (0xEE000000 | ms);
        MainCanvas.fadeActive = true;
    }

    /**
     * Draws one fade step over the rectangle and returns true when the fade has finished. Fading
     * in raises alpha by 0x11 per call: 0x00 to 0xDD are drawn, and the fifteenth call, at 0xEE,
     * fills solid black and returns true. Fading out lowers alpha from 0xEE and returns true when
     * it reaches 0x11. It returns false while no fade is active.
     */
    public static final boolean fadeRect(final Graphics g, final int x, final int y, final int w, final int h) {
        final int step = 0x11000000;
        if (fadeActive) {
            if (fadeIn) {
                if ((fadeAlpha & 0xFF000000) == 0xEE000000) {
                    g.setColor(0);
                    g.fillRect(x, y, w, h);
                    return true;
                } else {
                    final int[] xs = new int[] {
                            x, (x + w), (x + w), x
                    };
                    final int[] ys = new int[] {
                            y, y, (y + h), (y + h)
                    };
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, fadeAlpha);
                    fadeAlpha += step;
                }
            } else {
                if ((fadeAlpha & 0xFF000000) == 0x11000000) {
                    return true;
                } else {
                    final int[] xs = new int[] {
                            x, (x + w), (x + w), x
                    };
                    final int[] ys = new int[] {
                            y, y, (y + h), (y + h)
                    };
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, fadeAlpha);
                    fadeAlpha -= step;
                }
            }
        }
        return false;
    }

    /**
     * Wraps and draws text through TextBlock, returning its line count. When outlined is false,
     * the fill colour is negated before it is passed on. Alignments 0, 1 and 3 set the style; any
     * other value leaves TextBlock's own style.
     */
    private static int drawStyledText(Graphics graphics, String text, int x, int y, int outlineColor, int color, boolean outlined, int width, int pageLines, Font textFont, int align, boolean wrap) {

        TextBlock textBlock = new TextBlock(text, width, Config.fontHeight, pageLines, textFont, wrap);

        if (!outlined) {
            color = -color;
        }
        switch (align) {
        case 0:
            textBlock.setStyle((byte) 0, color, outlineColor, 0);
            break;
        case 1:
            textBlock.setStyle((byte) 1, color, outlineColor, 0);
            break;
        case 3:
            textBlock.setStyle((byte) 3, color, outlineColor, 0);
            break;
        }
        textBlock.draw(graphics, x, y);
        return textBlock.lines.length;

    }

    /**
     * The shadow copy is drawn first, in colour 0 and one pixel down and to the right, so the real
     * text covers it.
     */
    private static int drawTextShadow(Graphics g, String text, int x, int y, int color, boolean drawShadow, int width, int pageLines, Font font, byte align, boolean wrap) {
        final TextBlock textBlock = new TextBlock(text, width, Config.fontHeight, pageLines, font, wrap);
        textBlock.setStyle(align, color, -1, 0);
        if (drawShadow) {
            TextBlock shadow = new TextBlock(text, width, Config.fontHeight, pageLines, font, wrap);
            shadow.setStyle(align, 0, -1, 0);
            shadow.draw(g, x + 1, y + 1);
        }
        textBlock.draw(g, x, y);
        return textBlock.lines.length;
    }

    /**
     * Draws a number from a strip of 8-pixel glyphs, 0-9 followed by "/" at index 10. For each
     * character, a clip window at the pen position shows the glyph by shifting the strip left by 8
     * times its index. The pen advances 7 + spacing pixels, so glyphs overlap by one pixel.
     * Strings starting with "-" are not drawn.
     */
    private static void drawDigits(Graphics g, String s, int x, int y, int spacing) {
        if (s.startsWith("-")) return;
        int startX = x;
        int charHeight = 9;
        int charWidth = 8;
        String digitText;
        int end = 1;
        final int length = s.length();
        if (s.equals("0")) {
            g.setClip(x, y, charWidth, charHeight + 2);
            g.drawImage(digitsImage, x, y, 0);
        } else {
            for (int n = 0; n < length; ++n) {
                digitText = s.substring(n, end);
                int digit;
                if (digitText.equals("/")) {
                    digit = 10;
                } else {
                    digit = Integer.parseInt(digitText);
                }
                int imageX = startX - charWidth * digit;
                g.setClip((imageX + charWidth * digit), y, charWidth, charHeight + 2);
                g.drawImage(digitsImage, imageX, y, 0);
                ++end;
                startX += spacing + charWidth - 1;
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Writes one value into a named store and closes it; failures are only printed.
     */
    private static void saveRecord(String rmsStore, String recordId, String data) {
        try {
            final RecordStorage recordStore = new RecordStorage();
            recordStore.open(rmsStore);
            recordStore.put(recordId, data);
            recordStore.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string, or null when it is missing or the read fails.
     */
    private static String loadRecord(String rmsStore, String recordId) {
        String value = null;
        try {
            final RecordStorage recordStore = new RecordStorage();
            recordStore.open(rmsStore);
            value = RecordStorage.getString(recordId);
            recordStore.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Chooses the screen that follows a load. Modes 0 and 5 go to the main menu with the title
     * tune. Mode 2 goes to the level intro, or to the picture show when one was loaded. Mode 3
     * goes to the closing story in mode 0 or the credits in mode 1. Mode 6 goes to the sound
     * prompt. The loading images are freed afterwards in every case.
     */
    private void onLoadComplete() {
        switch (loadMode) {
        case 0:
        case 5:
            screenState = 3;
            sound.play(0, -1);
            break;
        case 2:
            if (!this.showPlaying) {
                showLevelStart();
            } else {
                screenState = 101;
                showStart = System.currentTimeMillis();
            }
            break;
        case 3:
            setFade(false, 0);

            // The ending in mode 0 shows the story text first, and the credits follow from state
            // 100.
            if (gameMode == 0) {
                screenState = 100;
                showEndingText("Michael and Ellen successfully got out of the base. " +
                        "Ellen lived incognito and Michael kept up the chase for Dr.King " +
                        "and his bio-chemical weapon.");
            } else if (gameMode == 1) {
                screenState = 12;
            }
            sound.play(0, -1);
            break;

        case 6:
            screenState = -1;
            break;
        }
        releaseLoading();
    }

    private static void toggleSound() {
        SoundBank.muted = !SoundBank.muted;
    }

    /**
     * Applies the sound setting: when muted, the music is stopped; otherwise the title tune loops
     * again on the cover screens, the credits or the closing story.
     */
    private void resumeSound() {
        if (SoundBank.muted) {
            stopSound();
            return;
        }
        if (this.coverDone || screenState == 12 || screenState == 100) {
            sound.play(0, -1);
        }
    }

    /**
     * Draws a framed box: two outline rectangles, two nested fills and top and bottom strips, with
     * the corner image placed four times, flipped vertically, flipped horizontally and rotated 180
     * degrees.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        if (barImage == null) {
            try {
                barImage = Image.createImage("/res/bar.png");
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        int barIconHeight = barImage.getHeight();
        int barIconWidth = barImage.getWidth();
        DirectGraphics nokiaGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(6545616);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(4697506);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(71447);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
        graphics.setColor(473402);
        graphics.fillRect(x + 4, y + 4, w - 7, h - 7);
        graphics.setColor(2652019);
        graphics.fillRect(x, y, w, 2);
        graphics.fillRect(x, y + h - 1, w, 2);
        nokiaGraphics.drawImage(barImage, x, y, 0, 0);
        nokiaGraphics.drawImage(barImage, x, y + h - barIconHeight + 1, 0, DirectGraphics.FLIP_VERTICAL);
        nokiaGraphics.drawImage(barImage, x + w - barIconWidth + 1, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        nokiaGraphics.drawImage(barImage, x + w - barIconWidth + 1, y + h - barIconHeight + 1, 0, DirectGraphics.ROTATE_180);
    }

    /**
     * Loads the cover picture if it is not loaded yet, resets its scroll values and clears
     * coverDone; with a platform link it also loads the more-games images.
     */
    private void loadCover() throws Exception {
        if (coverImage == null) {
            coverImage = Image.createImage("/res/coverb.png");
        }
        this.coverX = 0;
        this.coverY = 176;
        this.coverDone = false;

        if (this.hasPlatformUrl) {
            loadMoreGames();
        }

    }

    /**
     * Frees the cover and more-games images, so beginLoad starts with as much memory as possible.
     */
    private void releaseCover() {
        coverImage = null;
        coverDone = false;
        releaseMoreGames();
    }

    private static void log(String s) {
        System.out.println(s);
    }

    /**
     * The arrow image is a strip of 9-pixel frames; direction picks the frame shown through a 9x9
     * clip.
     */
    private void drawArrow(Graphics g, int x, int y, int direction) {
        int arrowSize = 9;
        g.setClip(x, y, arrowSize, arrowSize);
        g.drawImage(arrowImage, x - direction * arrowSize, y, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws each 88x104 quarter of the background at its piece position, with the tiling shifted
     * so the quarters join into one picture. Each frame moves every piece 8 pixels diagonally
     * outward, until pieceProgress reaches pieceDistance (13 frames for 104). Returns true when
     * they are gone, or at once without a background.
     */
    private boolean animateCoverOut(Graphics g) {
        if (this.background == null) return true;
        g.setClip(coverCorners[0], coverCorners[1], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[0], coverCorners[1], "", true, (byte) 0);
        g.setClip(coverCorners[2], coverCorners[3], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[2] - pieceWidth, coverCorners[3], "", true, (byte) 0);

        g.setClip(coverCorners[4], coverCorners[5], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[4], coverCorners[5] - pieceHeight, "", true, (byte) 0);
        g.setClip(coverCorners[6], coverCorners[7], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[6] - pieceWidth, coverCorners[7] - pieceHeight, "", true, (byte) 0);

        g.setClip(0, 0, 176, 208);

        if (pieceProgress < pieceDistance) {
            int[] outDistances = new int[] {
                    -1, -1, 1, -1, -1, 1, 1, 1
            };
            for (int i = 0; i < coverCorners.length; i++) {
                coverCorners[i] += outDistances[i] * pieceStepSize;
            }

            pieceProgress += pieceStepSize;
            return false;
        }
        return true;
    }

    /**
     * Moves the pieces 8 pixels inward per frame from where setupCoverOut put them. Once they have
     * travelled pieceDistance, it snaps them to their assembled corners and returns true.
     */
    private boolean animateCoverIn(Graphics g) {
        if (this.background == null) return true;
        g.setClip(coverCorners[0], coverCorners[1], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[0], coverCorners[1], "", true, (byte) 0);
        g.setClip(coverCorners[2], coverCorners[3], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[2] - pieceWidth, coverCorners[3], "", true, (byte) 0);

        g.setClip(coverCorners[4], coverCorners[5], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[4], coverCorners[5] - pieceHeight, "", true, (byte) 0);
        g.setClip(coverCorners[6], coverCorners[7], pieceWidth, pieceHeight);
        drawBackground(g, coverCorners[6] - pieceWidth, coverCorners[7] - pieceHeight, "", true, (byte) 0);
        g.setClip(0, 0, 176, 208);
        int[] inDistancesX = new int[] {
                1, 1, -1, 1, 1, -1, -1, -1
        };
        if (pieceProgress < pieceDistance) {
            for (int i = 0; i < coverCorners.length; i++) {
                coverCorners[i] += pieceStepSize * inDistancesX[i];
            }
            pieceProgress += pieceStepSize;
        } else {
            coverCorners[0] = coverStartX;
            coverCorners[1] = coverStartY;
            coverCorners[2] = coverStartX + pieceWidth;
            coverCorners[3] = coverStartY;
            coverCorners[4] = coverStartX;
            coverCorners[5] = coverStartY + pieceHeight;
            coverCorners[6] = coverStartX + pieceWidth;
            coverCorners[7] = coverStartY + pieceHeight;
            return true;
        }
        return false;
    }

    /**
     * Places the pieces off screen, ready for animateCoverIn. With the origin at 0,0,
     * pieceDistance is 0 + 104 = 104, and each piece starts 104 pixels out along its diagonal.
     */
    private void setupCoverOut() {
        if (this.background == null) return;
        coverStartX = 0;
        coverStartY = 0;
        pieceProgress = 0;
        pieceWidth = 88;
        pieceHeight = 104;
        pieceDistance = (coverStartX > coverStartY) ? coverStartX + pieceWidth : coverStartY + pieceHeight;
        coverCorners[0] = coverStartX - pieceDistance;
        coverCorners[1] = coverStartY - pieceDistance;
        coverCorners[2] = coverStartX + pieceWidth + pieceDistance;
        coverCorners[3] = coverStartY - pieceDistance;
        coverCorners[4] = coverStartX - pieceDistance;
        coverCorners[5] = coverStartY + pieceHeight + pieceDistance;
        coverCorners[6] = coverStartX + pieceWidth + pieceDistance;
        coverCorners[7] = coverStartY + pieceHeight + pieceDistance;
    }

    /**
     * Places the pieces assembled at the origin, ready for animateCoverOut.
     */
    private void setupCoverIn() {
        if (this.background == null) return;

        coverStartX = 0;
        coverStartY = 0;
        pieceProgress = 0;
        pieceWidth = 88;
        pieceHeight = 104;
        pieceDistance = (coverStartX > coverStartY) ? coverStartX + pieceWidth : coverStartY + pieceHeight;
        log("distance=" + pieceDistance);
        coverCorners[0] = coverStartX;
        coverCorners[1] = coverStartY;
        coverCorners[2] = coverStartX + pieceWidth;
        coverCorners[3] = coverStartY;
        coverCorners[4] = coverStartX;
        coverCorners[5] = coverStartY + pieceHeight;
        coverCorners[6] = coverStartX + pieceWidth;
        coverCorners[7] = coverStartY + pieceHeight;
    }

    /**
     * Centres the name of the chosen level, taken from the list of the current mode.
     */
    private void drawSelectedLevel(Graphics g) {
        String levelText = null;
        if (gameMode == 0) {
            levelText = Strings.levelName(currentLevel);
        } else if (gameMode == 1) {
            levelText = Strings.deathLevelNames[deathLevel];
        }
        drawTextChoice(g, levelText, 8, (208 - (Config.fontHeight + 2)) / 2 + 1, (byte) 2, new int[] { 10679285, 997176 }, 160, 10, true);
    }

    /**
     * More-games carousel. It draws the current image 27 pixels above centre, with bobbing corner
     * arrows and its text below; the last image is raised 8 pixels more. During a slide the
     * current image moves diagonally out while the next comes in from 150 pixels away, 5 pixels
     * per frame (30 frames), before becoming current.
     */
    private void drawMoreGames(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Nothing but black is drawn when the images were not loaded, which happens when there is
        // no platform link.
        if (moreGameArrow == null || moreGameImages == null) {
            return;
        }

        int cur_draw_x = (176 - this.moreGameImages[currentGame].getWidth()) / 2;
        int cur_draw_y = (208 - this.moreGameImages[currentGame].getHeight()) / 2 - 27;
        int nex_draw_x = (176 - this.moreGameImages[nextGame].getWidth()) / 2;
        int nex_draw_y = (208 - this.moreGameImages[nextGame].getHeight()) / 2 - 27;

        if (currentGame == moreGameImages.length - 1)
            cur_draw_y = cur_draw_y - 8;
        if (nextGame == moreGameImages.length - 1)
            nex_draw_y = nex_draw_y - 8;
        switch (swipeState) {
        case 0: {
            int arrowW = (this.moreGameArrow.getWidth()) >> 1;
            g.drawImage(this.moreGameImages[currentGame], cur_draw_x, cur_draw_y, 0);

            int x_left = cur_draw_x - 7;
            int x_right = cur_draw_x + this.moreGameImages[currentGame].getWidth() - (arrowW - 7);
            int y_up = cur_draw_y - 7;
            int y_down = cur_draw_y + this.moreGameImages[currentGame].getHeight() - (this.moreGameArrow.getHeight() - 7);
            g.setClip(x_left - bobOffset, y_up - bobOffset, arrowW, this.moreGameArrow.getHeight());
            g.drawImage(this.moreGameArrow, x_left - bobOffset, y_up - bobOffset, 0);
            g.setClip(x_right + bobOffset, y_down + bobOffset, arrowW, this.moreGameArrow.getHeight());
            g.drawImage(this.moreGameArrow, x_right - arrowW + bobOffset, y_down + bobOffset, 0);

            g.setClip(0, 0, 176, 208);
            final int textSpace = 208 - (cur_draw_y + this.moreGameImages[currentGame].getHeight() + 7);
            final TextBlock text = new TextBlock(Strings.moreGameTexts[currentGame], 160, Config.fontHeight, 10, Config.font, true);
            int textY = cur_draw_y + this.moreGameImages[currentGame].getHeight() + 7 + (textSpace - text.lines.length * Config.fontHeight - buttonImage.getHeight()) / 2;
            text.setStyle((byte) 3, 10679285, 0, 0);
            text.draw(g, 8, textY);

            if (bobUp) {
                if (bobOffset < 3) {
                    bobOffset++;
                } else {
                    bobUp = false;
                }
            } else {
                if (bobOffset > 0) {
                    bobOffset--;
                } else {
                    bobUp = true;
                }
            }
            drawSoftKeys(g, null, "");
            break;
        }
        case 1:
            switch (swipeDir) {
            case 0:
                g.drawImage(this.moreGameImages[nextGame], nex_draw_x + 150 - swipeOffset, nex_draw_y + 150 - swipeOffset, 0);
                g.drawImage(this.moreGameImages[currentGame], cur_draw_x - swipeOffset, cur_draw_y - swipeOffset, 0);
                break;

            case 1:
                g.drawImage(this.moreGameImages[nextGame], nex_draw_x - 150 + swipeOffset, nex_draw_y - 150 + swipeOffset, 0);
                g.drawImage(this.moreGameImages[currentGame], cur_draw_x + swipeOffset, cur_draw_y + swipeOffset, 0);
                break;
            }
            if (swipeOffset < 150) {
                if (swipeOffset + 5 <= 150) {
                    swipeOffset += 5;
                } else {
                    swipeOffset = 150;
                }
            } else {
                swipeState = 0;
                currentGame = nextGame;
            }
            break;
        }
    }

    /**
     * Loads the four carousel images and the arrow, and resets the carousel to the first image.
     */
    private void loadMoreGames() throws Exception {
        moreGameImages = new Image[4];
        for (int index = 0; index < 4; index++) {
            moreGameImages[index] = Image.createImage("/res/moreGame" + index + ".png");
        }
        this.moreGameArrow = Image.createImage("/res/moreGame_arrow.png");
        currentGame = 0;
        nextGame = 0;
        swipeState = 0;
        swipeOffset = 0;
    }

    private void releaseMoreGames() {
        if (moreGameImages != null) {
            for (int index = 0; index < moreGameImages.length; index++) {
                moreGameImages[index] = null;
            }
        }
        moreGameImages = null;
        moreGameArrow = null;
        System.gc();
        Thread.yield();
    }

    /**
     * While no slide is running: up or left slides to the previous image, down or right to the
     * next, wrapping between 0 and 3. Fire on the last image opens platformUrl.
     */
    private void handleMoreGamesKey(int keyAction) {
        if (swipeState == 0) {
            if (keyAction == 2 || keyAction == 1 || keyAction == 50 || keyAction == 52) {
                if (currentGame > 0) {
                    nextGame = currentGame - 1;
                } else {
                    nextGame = 3;
                }
                swipeDir = 0;
                swipeOffset = 0;
                swipeState = 1;
            } else if (keyAction == 5 || keyAction == 6 || keyAction == 54 || keyAction == 56) {
                if (currentGame < 3) {
                    nextGame = currentGame + 1;
                } else {
                    nextGame = 0;
                }
                swipeDir = 1;
                swipeOffset = 0;
                swipeState = 1;
            } else if ((keyAction == 8 || keyAction == 53) && currentGame == 3 && platformUrl != null) {
                try {
                    Main.main.platformRequest(platformUrl);
                } catch (final ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Enables the link only when the property is present and neither "0" nor empty; any failure
     * disables it.
     */
    private void readPlatformUrl() {
        try {
            if (Main.main != null) {
                platformUrl = Main.main.getAppProperty("URL_ECAP_GMG");
            }
            if (platformUrl != null) {
                if (platformUrl.equals("0")) {
                    this.hasPlatformUrl = false;
                } else if (platformUrl.equals("")) {
                    this.hasPlatformUrl = false;
                } else {
                    this.hasPlatformUrl = true;
                }
            } else {
                this.hasPlatformUrl = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.hasPlatformUrl = false;
        }
    }

    /**
     * Wraps the story text at width 142 into pages of 140 / font height lines, ready for state 99
     * or 100.
     */
    private void showEndingText(String text) {
        endingText = null;

        int length = font.height;
        endingText = new TextBlock(text, 142, length, 140 / length, Config.font, true);
        endingText.setStyle((byte) 3, 10679285, 997176, 0);
    }

    /**
     * High scores. View 0 lists the scored levels like level select, with scroll arrows and the
     * slide. View 1 shows one level's three entries, each with its name on the left and "N Steps"
     * right-aligned to x 147.
     */
    private void drawHighScores(Graphics g) {
        int len = (208 - (Config.visibleRows * (Config.fontHeight + this.lineGap))) / 2;
        int padding = this.lineGap + Config.fontHeight;

        g.setClip(0, 0, 176, 208);
        drawBackground(g, 0, 0, "High Scores", true, (byte) 0);

        if (arrowIcon == null) {
            try {
                arrowIcon = Image.createImage("/res/chooseLevelArrow.png");
            } catch (final IOException ex) {
            }
        }
        int w = arrowIcon.getWidth();
        int h = arrowIcon.getHeight() >> 1;
        int arrowX = (176 - w) / 2;

        switch (scoreView) {
        case 0: {
            if ((selectedRow + scrollTop) > 0) {
                int y = len - 10;
                g.setClip(arrowX, y, w, h);
                g.drawImage(arrowIcon, arrowX, y, 0);
            }
            if ((selectedRow + scrollTop) < (Strings.scoreLevelNames.length - 1)) {
                int y = len + ((padding) * Config.visibleRows) + 1;
                g.setClip(arrowX, y, w, h);
                g.drawImage(arrowIcon, arrowX, y - h, 0);
            }
            g.setClip(0, 0, 176, 208);
            g.setColor(16777215);

            canSelect = drawSlider(g, 44, len + selectedRow * padding - 2);
            int rowCount = Config.visibleRows > Strings.scoreLevelNames.length ? Strings.scoreLevelNames.length : Config.visibleRows;

            for (int row = 0; row < rowCount; ++row) {
                int currentScroll = row + scrollTop;
                String levelTitle = Strings.scoreLevelNames[currentScroll];
                int yPos = len + row * padding;
                if (currentScroll == selectedRow + scrollTop) {
                    drawTextChoice(g, levelTitle, 8, yPos, (byte) 0, new int[] { 10679285, 10679285 }, 160, 10, true);
                } else {
                    drawTextChoice(g, levelTitle, 8, yPos, (byte) 2, new int[] { 997176, 9276813 }, 160, 10, true);
                }
            }
            drawSoftKeys(g, "", "");
            return;
        }
        case 1: {
            int halfHeight = Config.fontHeight >> 1;
            int y = (208 - 4 * (Config.fontHeight + halfHeight)) / 2;
            int level = selectedRow + scrollTop;
            int scoreY = y + drawTextChoice(g, Strings.scoreLevelNames[level], 8, y, (byte) 2, new int[] { 10679285, 997176 }, 160, 10, true) * (Config.fontHeight + halfHeight);

            for (int k = 0; k < scores[level].length; ++k) {
                drawStyledText(g, (k + 1) + "." + scoreNames[level][k], 29, scoreY, 10679285, 10679285, false, 118, 10, Config.font, 0, true);
                String score = scores[level][k] + " " + "Steps";
                int stringWidth = font.stringWidth(score.toCharArray());
                drawStyledText(g, score, 147 - stringWidth, scoreY, 10679285, 10679285, false, 118, 10, Config.font, 0, true);
                scoreY += Config.fontHeight + halfHeight;
            }
            drawSoftKeys(g, null, "");
            break;
        }
        }
    }

    /**
     * In the list, up and down move the cursor and scroll at the ends, fire or code 6 opens the
     * detail page, and code 7 leaves for the menu. In the detail page, code 7 returns to the list.
     */
    private void handleHighScoreKey(final int keyCode, final int keyAction) {
        slideOffset = 0;
        int rowCount = Config.visibleRows > Strings.scoreLevelNames.length ? Strings.scoreLevelNames.length : Config.visibleRows;

        switch (scoreView) {
        case 0:
            switch (keyAction) {
            case 1:
                if (this.selectedRow > 0) --this.selectedRow;
                else if (selectedRow <= 0 && scrollTop > 0) --this.scrollTop;
                break;
            case 6:
                if (this.selectedRow < (rowCount - 1)) ++this.selectedRow;
                else if (selectedRow + scrollTop < (Strings.scoreLevelNames.length - 1)) ++this.scrollTop;
                break;
            case 8:
                scoreView = 1;
                break;
            }
            if (keyCode == 7) {
                screenState = returnToMenu ? (byte) 2 : (byte) 3;
            }
            if (keyCode == 6) {
                scoreView = 1;
                return;
            }
            break;
        case 1:
            if (keyCode == 7) {
                scoreView = 0;
            }
            break;
        }
    }

    /**
     * Fills the default table: each slot gets its base, base + 15 and base + 30 with placeholder
     * names; slot 0 becomes 117, 132, 147.
     */
    private void initScores() {
        for (int s = 0; s < scores.length; ++s) {
            for (int i = 0; i < scores[s].length; ++i) {
                switch (i) {
                case 0:
                    scores[s][i] = baseScores[s];
                    scoreNames[s][i] = "AAA";
                    break;
                case 1:
                    scores[s][i] = (short) (baseScores[s] + 15);
                    scoreNames[s][i] = "BBB";
                    break;
                case 2:
                    scores[s][i] = (short) (baseScores[s] + 30);
                    scoreNames[s][i] = "CCC";
                    break;
                }
            }
        }
    }

    /**
     * Inserts stepsUsed before the first entry it beats; ties do not displace an entry. With 117,
     * 132, 147 and 120 steps, pos becomes 2, the tail shifts down, and the row becomes 117, 120,
     * 132. Counts of -1 or 0 are ignored.
     */
    private void insertScore() {
        int pos = 0;
        if (stepsUsed == -1 || stepsUsed == 0) {
            return;
        }
        for (int i = 0; i < scores[scoreSlot].length; ++i) {
            ++pos;
            if (stepsUsed < scores[scoreSlot][i]) {
                this.newHighScore = true;
                break;
            }
        }
        if (newHighScore) {
            for (int i = scores[scoreSlot].length - 1; i > (pos - 1); --i) {
                scores[scoreSlot][i] = scores[scoreSlot][i - 1];
                scoreNames[scoreSlot][i] = scoreNames[scoreSlot][i - 1];
            }
            scores[scoreSlot][pos - 1] = stepsUsed;
            scoreNames[scoreSlot][pos - 1] = playerName;
        }
    }

    /**
     * Writes the current slot's three entries under keys made from slot and position, such as
     * "step120" and "name120" for slot 12, position 0. Storage errors are dropped.
     */
    private void saveScores() {
        final RecordStorage recordStore = new RecordStorage();
        try {
            recordStore.open("highScore");

            for (int s = 0; s < scores[scoreSlot].length; ++s) {
                recordStore.put("step" + scoreSlot + s, "" + scores[scoreSlot][s]);
                recordStore.put("name" + scoreSlot + s, scoreNames[scoreSlot][s]);
            }

            recordStore.close();
        } catch (final RecordStoreNotFoundException e2) {
        } catch (final RecordStoreFullException e4) {
        } catch (final RecordStoreException e6) {
        }
    }

    /**
     * Reads the whole table back under the same keys, with 0 for missing step counts; storage
     * errors are dropped.
     */
    private void loadScores() {
        final RecordStorage recordStore = new RecordStorage();
        try {
            recordStore.open("highScore");
            for (int i = 0; i < scores.length; i++) {
                for (int j = 0; j < scores[i].length; ++j) {
                    scores[i][j] = (short) RecordStorage.getInt("step" + i + j, 0);
                    scoreNames[i][j] = RecordStorage.getString("name" + i + j);
                }
            }
            recordStore.close();
        } catch (final RecordStoreNotFoundException e2) {
        } catch (final RecordStoreFullException e4) {
        } catch (final RecordStoreException e6) {
        }
    }

    /**
     * Name entry box 88 pixels wide at x 44, with the three letters 14 pixels apart and arrows
     * above and below the edited letter.
     */
    private void drawNameEntry(Graphics g) {
        int fontHeight = font.height;
        TextBlock text = new TextBlock("Please enter your name :", 76, fontHeight, 10, Config.font, true);
        int h = 12 + text.lines.length * fontHeight + 18 + fontHeight + 10;
        int posY = (208 - h) / 2;
        drawPanel(g, 44, posY, 88, h);
        drawTextChoice(g, "Please enter your name :", 50, posY + 6, (byte) 2, new int[] {
                10679285, 997176 }, 76, 10, true);

        int charY = posY + (text.lines.length * fontHeight + 5 + 9);
        int charWidth = 7;
        int charX = (88 - nameBuffer.length() * charWidth * 2) / 2 + 44 + charWidth;
        drawArrow(g, charX + nameCursor * charWidth * 2 - 2, charY, 2);

        charY = charY + 9;

        for (int col = 0; col < nameBuffer.length(); ++col) {
            drawStyledText(g, String.valueOf(nameBuffer.charAt(col)), charX + (col * charWidth * 2), charY, 10679285, 997176, true, 88, 10, Config.font, 0, true);
        }
        drawArrow(g, charX + nameCursor * charWidth * 2 - 2, charY + fontHeight, 1);
        drawSoftKeys(g, "", "");
    }

    /**
     * Up and down step the edited letter backwards or forwards through the alphabet string,
     * wrapping at both ends. Left and right move between the three positions, wrapping, and look
     * up the index of the new position's letter, so stepping continues from it. Code 6 saves the
     * name and starts a story level at the unlocked count.
     */
    private void handleNameKey(final int keyCode, final int keyAction) {
        switch (keyAction) {
        case 1:
            if (charIndex > 0) {
                --charIndex;
            } else {
                charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length() - 1;
            }
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(charIndex));
            break;
        case 2:
            if (nameCursor == 0) {
                nameCursor = nameBuffer.length() - 1;
            } else {
                --nameCursor;
            }
            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length(); ++i) {
                if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
            break;
        case 5:
            if (nameCursor < nameBuffer.length() - 1) {
                ++nameCursor;
            } else {
                nameCursor = 0;
            }
            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length(); ++i) {
                if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
            break;
        case 6:
            if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length() - 1) {
                ++charIndex;
            } else {
                charIndex = 0;
            }
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(charIndex));
            break;
        }
        if (keyCode == 6) {
            playerName = nameBuffer.toString();
            savePlayerName();
            log("this.playerName=" + this.playerName);
            currentLevel = unlockedLevels;
            try {
                beginLoad((byte) 2);
            } catch (final Exception ex2) {
            }
            gameMode = 0;
        }
    }

    /**
     * Restores "AAA" with the cursor and letter index at the start.
     */
    private void resetName() {
        this.nameBuffer = new StringBuffer(("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1)));
        this.nameCursor = 0;
        this.charIndex = 0;
    }

    /**
     * Stores the name; storage errors are dropped.
     */
    private void savePlayerName() {
        RecordStorage recordStore = new RecordStorage();
        try {
            recordStore.open("playerName");
            recordStore.put("player", playerName);
            recordStore.close();
        } catch (final RecordStoreNotFoundException ex3) {
        } catch (final RecordStoreFullException ex2) {
        } catch (final RecordStoreException ex) {
        }
    }

    /**
     * On first run no name is stored: the current buffer becomes the name, the default table is
     * built, and the name and all 39 entries (13 slots x 3) are written. Otherwise the saved table
     * is loaded.
     */
    private void loadPlayerName() {
        final RecordStorage recordStore = new RecordStorage();
        try {
            recordStore.open("playerName");
            playerName = RecordStorage.getString("player");
            recordStore.close();
            if (playerName == null) {
                playerName = this.nameBuffer.toString();
                initScores();
                savePlayerName();
                RecordStorage r2 = new RecordStorage();
                r2.open("highScore");
                for (int i1 = 0; i1 < scores.length; i1++) {
                    for (int j1 = 0; j1 < scores[i1].length; ++j1) {
                        r2.put("step" + i1 + j1, "" + scores[i1][j1]);
                        r2.put("name" + i1 + j1, scoreNames[i1][j1]);
                    }
                }
                r2.close();
            } else {
                loadScores();
            }
            log("this.playerName=" + this.playerName);
        } catch (final RecordStoreNotFoundException ex3) {
        } catch (final RecordStoreFullException ex2) {
        } catch (final RecordStoreException ex) {
        }
    }

    /**
     * Same cursor placement as syncLevelCursor, using the mode-1 unlocked count.
     */
    private void syncDeathLevelCursor() {
        selectRow = deathUnlocked > maxVisibleRows ? maxVisibleRows : deathUnlocked;
        selectScroll = deathUnlocked - selectRow;
    }

    /**
     * Entry 11 gets four images; the other path loads a single image. showPlaying makes
     * onLoadComplete open the show instead of the level intro.
     */
    private void loadShowImages() {
        if (deathLevel == 11) {
            showImages = new Image[4];
            for (int a = 0; a < showImages.length; a++) {
                try {
                    showImages[a] = Image.createImage("/res/show" + a + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            showImages = new Image[1];
            for (int a = 0; a < showImages.length; a++) {
                try {
                    showImages[a] = Image.createImage("/res/show4.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        showPlaying = true;
        showFrame = 0;
    }

    /**
     * Ends the picture show and frees its images.
     */
    private void releaseShowImages() {
        showImages = null;
        showPlaying = false;
        System.gc();
        Thread.yield();
    }

    /**
     * Centres the current picture and checks the time since the show started. Entry 11 switches
     * pictures at 5, 10 and 15 seconds and ends as won after 20 seconds. The other show ends as
     * won after 8 seconds.
     */
    private void drawShowScene(Graphics g) {
        if (showImages != null) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            int l1;
            int l2;
            if (deathLevel == 11) {
                l1 = (176 - showImages[showFrame].getWidth()) / 2;
                l2 = (208 - showImages[showFrame].getHeight()) / 2;
                g.drawImage(showImages[showFrame], l1, l2, 0);
            } else {
                l1 = (176 - showImages[0].getWidth()) / 2;
                l2 = (208 - showImages[0].getHeight()) / 2;
                g.drawImage(showImages[0], l1, l2, 0);
            }
            long time = System.currentTimeMillis() - showStart;
            if (deathLevel == 11) {
                if (time > 20000L) {
                    showGameOver();
                    return;
                }
                if (time > 5000L && time < 10000L) {
                    showFrame = 1;
                } else if (time > 10000L && time < 15000L) {
                    showFrame = 2;
                } else if (time > 15000L && time < 20000L) {
                    showFrame = 3;
                }
            } else {
                if (time > 8000L) {
                    showGameOver();
                }
            }
        }
    }
}
