/**
 * Fixed English texts: prompts, menu items, and level, speaker and promo names; levelName picks
 * the story level name by number.
 */
public final class Strings {
    public static final String soundPrompt = "Enable sound ?";
    public static final String titlePrompt = "Press 5 to start";
    public static final String levelStartHint = "Press 5 to begin";
    public static final String loseTitle = "You have been spotted !";
    public static final String loseHint = "Press 5 to try again";
    public static final String winText = "Mission complete !";
    public static final String exitConfirm = "Exit the game ?";
    public static final String loadingCredit = "Acme Games presents";

    /**
     * Eight entries; the linked variant below adds "More games" before "About", so from that item
     * on its indices are one higher, e.g. "Exit" is 7 here and 8 there.
     */
    public static final String[] mainMenuItems = { "New game", "Continue", "Death mode", "High scores", "Help", "Settings", "About", "Exit" };
    public static final String[] mainMenuItemsWithLink = { "New game", "Continue", "Death mode", "High scores", "Help", "Settings", "More games", "About", "Exit" };
    public static final String[] pauseMenuItems = { "Resume", "Restart", "Help", "Settings", "Main menu", "Exit" };

    private static final String[] levelNames = { "Prologue", "1 Outer Fence", "2 Supply Depot", "3 Watchtower",
            "4 Motor Pool", "5 Barracks", "6 Ellen's Message", "7 Cold Storage", "8 Power Plant", "9 Armoury",
            "10 Laboratory", "11 The Captive", "12 Sewers", "13 Server Room", "14 Hangar", "15 Command Deck",
            "16 The Escape" };
    /**
     * Seventeen names, as many as levelNames.
     */
    public static final String[] deathLevelNames = { "Death 1", "Death 2", "Death 3", "Death Trap I", "Death 4",
            "Death 5", "Death 6", "Death Trap II", "Death 7", "Death 8", "Death 9", "Intermission", "Death 10",
            "Death 11", "Death 12", "Death 13", "Finale" };
    /**
     * Thirteen entries: the numbered story levels without 6, 11 and 16, so an index here is not a
     * level number; "7 Cold Storage" sits at 5.
     */
    public static final String[] scoreLevelNames = { "1 Outer Fence", "2 Supply Depot", "3 Watchtower",
            "4 Motor Pool", "5 Barracks", "7 Cold Storage", "8 Power Plant", "9 Armoury", "10 Laboratory",
            "12 Sewers", "13 Server Room", "14 Hangar", "15 Command Deck" };
    public static final String[] speakerNames = { "Michael", "Ellen", "Dr.King", "Guard" };
    public static final String[] moreGameTexts = { "Solid Weapon 1: where Michael's fight began.",
            "Desert Rally: race the dunes.", "Puzzle Tower: stack and clear.",
            "Find more fun games online: press 5 !" };

    /**
     * Level 0 is the prologue and 16 the last; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String levelName(byte level) {
        return levelNames[level];
    }
}
