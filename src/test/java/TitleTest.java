/*
 * Drives the MIDlet in an emulator to the title carousel and checks what each item opens by
 * waiting for state numbers and reading game fields. title() answers the first prompt with soft
 * right, then presses fire once the title state appears. moveTo and choose build on it by stepping
 * the carousel right until mainMenu's selectedIndex matches. Waits use timeouts instead of fixed
 * sleeps, except after quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: each title item does what its label says. */
public class TitleTest {
    /** Starts the MIDlet and brings it to the armed title carousel. */
    static Emu title() throws Exception {
        Emu emu = Emu.start();
        assertTrue(emu.waitState(-1, 10000));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(1, 15000));
        emu.press(Emu.FIRE);
        return emu;
    }

    /** Moves the carousel to item n. */
    static void moveTo(Emu emu, int n) throws Exception {
        Object menu = emu.get("mainMenu");
        // Reads selectedIndex again after each RIGHT press, so the carousel moves one item at a
        // time until it reaches n.
        while (((Integer) Emu.of(menu, "selectedIndex")).intValue() != n) {
            emu.press(Emu.RIGHT);
        }
    }

    /** Moves the carousel to item n and selects it. */
    static void choose(Emu emu, int n) throws Exception {
        moveTo(emu, n);
        emu.press(Emu.FIRE);
    }

    @Test
    public void helpAboutAndMoreGamesOpenTheirScreensAndGoBack() throws Exception {
        Emu emu = title();
        // Soft right (7) leaves the title as it is; a tap in the bottom-left corner selects as 5.
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, emu.state());
        moveTo(emu, 3);
        // Taps 5 pixels in from the left and bottom edges, inside the bottom-left corner that the
        // comment above describes.
        int bottom = ((Integer) emu.get("screenHeight")).intValue() - 5;
        emu.call("pointerPressed", 5, bottom);
        emu.call("pointerReleased", 5, bottom);
        assertTrue("help", emu.waitState(17, 3000));
        assertNotNull(emu.get("helpText"));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(1, 3000));
        choose(emu, 4);
        assertTrue("about", emu.waitState(6, 3000));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(1, 3000));
        choose(emu, 2);
        assertTrue("more games", emu.waitState(31, 3000));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(1, 3000));
    }

    @Test
    public void newGameShowsItsStoryThenStartsFreshInTheFirstStage() throws Exception {
        Emu emu = PlayTest.play();
        assertEquals("story seen", 1, ScriptTest.var(emu, "story"));
        Object hero = ((Object[]) emu.get("players"))[0];
        assertEquals(1, Emu.of(hero, "level"));
        assertEquals(0, emu.get("gold"));
    }

    @Test
    public void settingsSurviveARestartAndQuitEndsTheMidlet() throws Exception {
        Emu emu = title();
        choose(emu, 5);
        assertTrue("settings", emu.waitState(7, 3000));
        int volume = ((Integer) emu.get("volume")).intValue();
        emu.press(Emu.LEFT);
        // One LEFT press lowers the volume by exactly 10, for example from 50 to 40.
        assertEquals(volume - 10, emu.get("volume"));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(1, 3000));

        choose(emu, 6);
        assertTrue("quit?", emu.waitState(30, 3000));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue(emu.waitState(32, 3000));
        emu.press(Emu.SOFT_RIGHT);
        // Quitting leaves no state to wait on, so a short pause gives quit() time to clear the
        // instance.
        Thread.sleep(500);
        assertNull("XMidlet.quit() ran", emu.get("XMidlet.instance"));

        // A fresh start must still show the lowered volume, which shows the setting persisted.
        Emu again = Emu.start();
        assertTrue(again.waitState(-1, 10000));
        assertEquals(volume - 10, again.get("volume"));
    }
}
