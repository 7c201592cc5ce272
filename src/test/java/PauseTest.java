/*
 * Checks that pausing the MIDlet in play shows state 29, and that a fire press returns to play
 * with the hero where it stood.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 12: the phone interrupts play; key 5 brings the game back where it was. */
public class PauseTest {
    @Test
    public void pauseShowsState29AndKey5ReturnsToPlay() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = ((Object[]) emu.get("players"))[0];
        // Two seconds pass before the hero's position is read.
        Thread.sleep(2000);
        int x = ((Integer) Emu.of(hero, "originX")).intValue();
        int y = ((Integer) Emu.of(hero, "originY")).intValue();
        emu.access().pauseApp();
        assertEquals(29, emu.state());
        emu.press(Emu.FIRE);
        assertTrue(emu.waitState(2, 3000));
        assertEquals(x, Emu.of(hero, "originX"));
        assertEquals(y, Emu.of(hero, "originY"));
    }
}
