import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 10: the world map and its cards (/script/word.ms), the stage-node map (/map/lit00n.map),
 * the boss stage (/script/00boss.ms) and the end of a stage; issue 16: s1's event "next" (/script/next.ms).
 */
public class StageTest {
    /** In play, the system menu's "back to the world map" runs /word.ms. */
    static Emu worldMap() throws Exception {
        Emu emu = PlayTest.play();
        emu.press(Emu.SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            emu.press(Emu.RIGHT);
        }
        emu.press(Emu.DOWN);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        assertTrue("world map", emu.waitState(9, 5000));
        PlayTest.unlocked(emu);
        return emu;
    }

    @Test
    public void theWorldMapMovesBetweenAreasAndEntersOne() throws Exception {
        Emu emu = worldMap();
        emu.press(Emu.UP);
        assertEquals(1, emu.get("chapter"));
        emu.press(Emu.DOWN);
        assertEquals(0, emu.get("chapter"));
        emu.press(Emu.FIRE);
        assertEquals("cards", 24, emu.state());
        PlayTest.unlocked(emu);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("back", 9, emu.state());
    }

    @Test
    public void aLockedCardRefusesAndAnOpenOneStartsItsStage() throws Exception {
        Emu emu = worldMap();
        emu.press(Emu.FIRE);
        // The card hint scrolls on and lets keys through; only the input lock is waited out.
        PlayTest.unlocked(emu);
        // Drawing the scrolling hint leaves the clip on the whole screen for what follows it.
        Object hint = ((Vector<?>) emu.get("NoticePanel.queue")).elementAt(0);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        hint.getClass().getMethod("drawScrollText", javax.microedition.lcdui.Graphics.class).invoke(hint, g);
        assertEquals(emu.get("screenHeight"), g.getClipHeight());
        emu.press(Emu.DOWN);
        PlayTest.unlocked(emu);
        emu.press(Emu.FIRE);
        PlayTest.unlocked(emu);
        assertEquals("locked", 24, emu.state());
        emu.press(Emu.UP);
        PlayTest.unlocked(emu);
        emu.press(Emu.FIRE);
        assertTrue("stage", emu.waitState(2, 20000));
        assertEquals("its node map", 2, ((Vector<?>) emu.get("worldEntries")).size());
    }

    @Test
    public void zeroShowsTheNodeMapAndSevenLeavesIt() throws Exception {
        Emu emu = PlayTest.play();
        emu.press('0');
        assertEquals("node map", 22, emu.state());
        assertEquals(2, ((Vector<?>) emu.get("worldEntries")).size());
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, emu.state());
    }

    /** Kills the bandit, goes through the result screen and takes the reward, back to play. */
    static void clear(Emu emu) throws Exception {
        PlayTest.killEnemy(emu);
        assertTrue("result", emu.waitState(23, 10000));
        for (int i = 0; i < 40 && emu.state() == 23; i++) {
            emu.press(Emu.FIRE);
        }
        assertEquals("rewards", 25, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("take?", 40, emu.state());
        emu.press(Emu.FIRE);
        assertEquals(2, emu.state());
    }

    @Test
    public void aClearedStageGivesItsRewardAndItsEventPicksTheBossNode() throws Exception {
        Emu emu = PlayTest.play();
        clear(emu);
        Vector<?> bag = (Vector<?>) emu.get("inventory");
        assertEquals(1, bag.size());
        assertEquals(0, PlayTest.num(bag.elementAt(0), "id"));
        PlayTest.idle(emu);
        // s1's event "next" (row 11, column 1) opens the node map with its cursor; the hero
        // steps onto it from two tiles away, as the bandit may have fallen on it.
        PlayTest.walkTo(emu, 72, 186, 3, 2);
        PlayTest.walkTo(emu, 24, 186, 3, 2);
        assertTrue("node map", emu.waitState(22, 3000));
        assertEquals(true, emu.get("gridActive"));
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        assertTrue("boss stage", emu.waitState(5, 5000));
        assertTrue(emu.waitState(2, 20000));
        assertEquals("s2", emu.get("sceneName"));
    }

    @Test
    public void theExitLeadsToTheBossStageWhichEndsAtItsEventOnceTheBossIsDown() throws Exception {
        Emu emu = PlayTest.play();
        PlayTest.walkTo(emu, 216, 184, 3, 2);
        for (int i = 0; i < 100 && !"s2".equals(emu.get("sceneName")); i++) {
            Thread.sleep(100);
        }
        assertEquals("the boss stage", "s2", emu.get("sceneName"));
        assertTrue(emu.waitState(2, 20000));
        PlayTest.unlocked(emu);
        Object boss = PlayTest.fighter(emu, 1);
        assertEquals("A9", Emu.of(boss, "stageTag"));
        assertEquals(true, Emu.of(boss, "specialBoss"));
        PlayTest.killEnemy(emu);
        PlayTest.walkTo(emu, 56, 184, 4, 2);
        assertTrue("result", emu.waitState(23, 10000));
    }
}
