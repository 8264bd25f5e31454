/*
 * Starts the build with the link, whose menu has nine items, and checks that only the last page of
 * the games carousel hands its link to the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    private volatile String requested;

    @Test
    public void moreGamesOpensTheCarouselWhoseLastPageOpensTheLink() throws Exception {
        // The emulator reports the link request as a message; this listener keeps its text.
        Message.addListener((level, title, text, e) -> this.requested = text);
        final Phone phone = Phone.start(Phone.WITH_LINK);
        phone.toMainMenu();
        assertEquals(9, phone.canvas.menuItems.length);
        phone.choose(6);
        assertEquals(8, MainCanvas.screenState);
        phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertNull("only the last page opens the link", this.requested);
        // Left from the first page wraps to the last, page 3, once the swipe ends.
        phone.press(Phone.LEFT);
        phone.waitFor(() -> phone.canvas.swipeState == 0);
        assertEquals(3, phone.canvas.currentGame);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> this.requested != null);
        assertEquals(true, this.requested.endsWith("http://localhost/moregames"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MainCanvas.screenState);
    }
}
