import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 11: screens that scripts open (the NPC's script n1.ms). */
public class ScriptTest {
    @Test
    public void theShopSellsForGoldAndTheScriptChoiceSetsMenuid() throws Exception {
        Emu emu = PlayTest.play();
        Object npc = PlayTest.fighter(emu, 3);
        PlayTest.walkTo(emu, PlayTest.num(npc, "originX") + 20, PlayTest.num(npc, "originY"), 8, 4);
        emu.hold(Emu.LEFT, 40);
        emu.press(Emu.FIRE);
        for (int i = 0; i < 10 && emu.state() != 18; i++) {
            emu.press(Emu.FIRE);
        }
        assertEquals("shop", 18, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("buy?", 20, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("refused without gold", 18, emu.state());
        assertEquals(0, ((Vector<?>) emu.get("inventory")).size());
        PlayTest.idle(emu);
        emu.set("gold", 100);
        emu.press(Emu.FIRE);
        emu.press(Emu.FIRE);
        assertEquals(80, emu.get("gold"));
        assertEquals(1, ((Vector<?>) emu.get("inventory")).size());
        PlayTest.idle(emu);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(18, emu.state());
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("choice menu", emu.waitState(42, 3000));
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        Thread.sleep(300);
        assertEquals(1, emu.call("getStoredVariable", "menuid"));
        assertEquals(2, emu.state());
    }

    /** Queues script lines for the game loop's script runner. */
    @SuppressWarnings("unchecked")
    static void queue(Emu emu, String line) throws Exception {
        ((Vector<Object>) emu.get("scriptLines")).addElement(line);
        Thread.sleep(300);
    }

    static int var(Emu emu, String name) throws Exception {
        return ((Integer) emu.call("getStoredVariable", name)).intValue();
    }

    @Test
    public void aQuestIsAcceptedAndPaysItsRewardWhenCompleted() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = PlayTest.hero(emu);
        queue(emu, "0440");
        assertEquals("accepted", 1, var(emu, "M0"));
        PlayTest.idle(emu);
        emu.press(Emu.FIRE);
        queue(emu, "0450");
        assertEquals("completed", 3, var(emu, "M0"));
        assertEquals(30, emu.get("gold"));
        assertEquals(10, PlayTest.num(hero, "range"));
        assertEquals(1, emu.get("skillPoints"));
        assertEquals(1, ((Vector<?>) emu.get("inventory")).size());
    }

    @Test
    public void storyTextEndsOrIsSkippedAndAdvancesTheStory() throws Exception {
        Emu emu = PlayTest.play();
        queue(emu, "068Long ago.,200,60,0,false");
        assertEquals("story", 15, emu.state());
        assertTrue("ends", emu.waitState(2, 20000));
        assertEquals(1, var(emu, "story"));
        queue(emu, "068Long ago./A bandit came.,200,60,0,true");
        assertEquals(15, emu.state());
        emu.press('0');
        assertEquals("skipped", 2, emu.state());
        assertEquals(2, var(emu, "story"));
    }

    @Test
    public void revivalPillsAreBoughtByTheCountChosen() throws Exception {
        Emu emu = PlayTest.play();
        queue(emu, "107");
        assertEquals("pills", 48, emu.state());
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        assertEquals("refused without gold", 48, emu.state());
        emu.set("gold", 120);
        emu.press(Emu.FIRE);
        assertEquals(2, emu.state());
        assertEquals(20, emu.get("gold"));
        Object pills = ((Vector<?>) emu.get("inventory")).elementAt(0);
        assertEquals(45, PlayTest.num(pills, "id"));
    }
}
