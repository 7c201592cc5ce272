import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issues 11 and 16: what the elder's script n1.ms opens: his shop, his choice, the quest, the pills. */
public class ScriptTest {
    /** Walks up to the elder and talks to him until his shop (state 18) is open. */
    static void talk(Emu emu) throws Exception {
        Object npc = PlayTest.fighter(emu, 3);
        PlayTest.walkTo(emu, PlayTest.num(npc, "originX") + 20, PlayTest.num(npc, "originY"), 8, 4);
        emu.hold(Emu.LEFT, 40);
        emu.press(Emu.FIRE);
        for (int i = 0; i < 10 && emu.state() != 18; i++) {
            emu.press(Emu.FIRE);
        }
        assertEquals("shop", 18, emu.state());
    }

    /** Leaves the shop and picks row n of the elder's choice: 0 quest, 1 pills, 2 goodbye. */
    static void answer(Emu emu, int n) throws Exception {
        PlayTest.idle(emu);
        // A late 5 from talk() may have opened the buy confirm; 7 closes it, then the shop, and
        // the script goes on to the choice.
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 20 && emu.state() != 42; i++) {
            seen.append(emu.state()).append(' ');
            if (emu.state() == 2) {
                Thread.sleep(150);
            } else {
                emu.press(Emu.SOFT_RIGHT);
            }
        }
        assertEquals("choice menu after " + seen + PlayTest.num(emu, "scriptPos") + "/"
                + ((Vector<?>) emu.get("scriptLines")).size(), 42, emu.state());
        for (int i = 0; i < n; i++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        Thread.sleep(300);
        assertEquals(n, var(emu, "menuid"));
    }

    static int var(Emu emu, String name) throws Exception {
        return ((Integer) emu.call("getStoredVariable", name)).intValue();
    }

    @Test
    public void theShopSellsForGoldAndGoodbyeEndsTheTalk() throws Exception {
        Emu emu = PlayTest.play();
        talk(emu);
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
        answer(emu, 2);
        assertEquals(2, emu.state());
    }

    @Test
    public void theEldersQuestIsTakenAndPaidOnceTheBanditIsDown() throws Exception {
        Emu emu = PlayTest.play();
        talk(emu);
        answer(emu, 0);
        assertEquals("accepted", 1, var(emu, "M0"));
        PlayTest.idle(emu);
        emu.press(Emu.FIRE);

        // Not paid while the bandit stands.
        talk(emu);
        answer(emu, 0);
        assertEquals(1, var(emu, "M0"));
        PlayTest.idle(emu);

        StageTest.clear(emu);
        talk(emu);
        int gold = PlayTest.num(emu, "gold");
        answer(emu, 0);
        assertEquals("completed", 3, var(emu, "M0"));
        assertEquals(gold + 30, emu.get("gold"));
        assertEquals(1, emu.get("skillPoints"));
    }

    @Test
    public void theEldersPillsAreBoughtByTheCountChosen() throws Exception {
        Emu emu = PlayTest.play();
        talk(emu);
        answer(emu, 1);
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
