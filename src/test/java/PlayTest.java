import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 8: the first stage. */
public class PlayTest {
    /** New game from the title, up to play (state 2). */
    static Emu play() throws Exception {
        Emu emu = TitleTest.title();
        TitleTest.choose(emu, 0);
        assertTrue("play", emu.waitState(2, 20000));
        while (((Integer) emu.get("cameraY")).intValue() > 0) {
            Thread.sleep(50);
        }
        return emu;
    }

    static Object hero(Emu emu) throws Exception {
        return ((Object[]) emu.get("players"))[0];
    }

    @Test
    public void directionKeysMoveTheHero() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        int x = ((Integer) Emu.of(hero, "originX")).intValue();
        emu.hold(Emu.RIGHT, 600);
        assertNotEquals(x, Emu.of(hero, "originX"));
    }
}
