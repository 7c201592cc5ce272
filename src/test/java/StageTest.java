import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 10: the stage-node map and the end of a stage (its node map is /map/lit00n.map). */
public class StageTest {
    @Test
    public void zeroShowsTheNodeMapAndSevenLeavesIt() throws Exception {
        Emu emu = PlayTest.play();
        emu.press('0');
        assertEquals("node map", 22, emu.state());
        assertEquals(2, ((Vector<?>) emu.get("worldEntries")).size());
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, emu.state());
    }

    @Test
    public void clearingTheStageShowsTheResultThenItsReward() throws Exception {
        Emu emu = PlayTest.play();
        PlayTest.killEnemy(emu);
        assertTrue("result", emu.waitState(23, 10000));
        for (int i = 0; i < 40 && emu.state() == 23; i++) {
            emu.press(Emu.FIRE);
        }
        assertEquals("rewards", 25, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("take?", 40, emu.state());
        emu.press(Emu.FIRE);
        Vector<?> bag = (Vector<?>) emu.get("inventory");
        assertEquals(1, bag.size());
        assertEquals(0, PlayTest.num(bag.elementAt(0), "id"));
        assertEquals(2, emu.state());
    }
}
