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
}
