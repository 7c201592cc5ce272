import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 9: the character menu (key 7 in play). */
public class MenuTest {
    @Test
    public void bagUsesAPotionAndEquipsTheSword() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = PlayTest.hero(emu);
        Object chest = PlayTest.fighter(emu, 4);
        PlayTest.walkTo(emu, PlayTest.num(chest, "originX") - 14, PlayTest.num(chest, "originY"), 4, 4);
        emu.hold(Emu.RIGHT, 40);
        emu.press(Emu.FIRE);
        while (((Vector<?>) emu.get("NoticePanel.queue")).size() > 0 || PlayTest.num(emu, "cameraY") > 0) {
            Thread.sleep(100);
        }
        Emu.put(hero, "hp", 50);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("character menu", 3, emu.state());
        emu.press(Emu.RIGHT);
        emu.press(Emu.DOWN);
        assertEquals("bag", 13, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("item actions", 14, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("potion used", 100, PlayTest.num(hero, "hp"));

        int attack = PlayTest.num(hero, "attackPower");
        emu.press(Emu.FIRE);
        emu.press(Emu.FIRE);
        assertNotNull("sword equipped", ((Object[]) emu.get("equipped"))[0]);
        assertTrue("attack raised", PlayTest.num(hero, "attackPower") > attack);
    }
    @Test
    public void saveThenContinueRestoresLevelAndBag() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = PlayTest.hero(emu);
        Object chest = PlayTest.fighter(emu, 4);
        PlayTest.walkTo(emu, PlayTest.num(chest, "originX") - 14, PlayTest.num(chest, "originY"), 4, 4);
        emu.hold(Emu.RIGHT, 40);
        emu.press(Emu.FIRE);
        while (((Vector<?>) emu.get("NoticePanel.queue")).size() > 0 || PlayTest.num(emu, "cameraY") > 0) {
            Thread.sleep(100);
        }
        Emu.put(hero, "level", 3);
        emu.press(Emu.SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            emu.press(Emu.RIGHT);
        }
        emu.press(Emu.DOWN);
        assertEquals("system menu", 4, emu.state());
        emu.press(Emu.DOWN);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        Thread.sleep(500);

        Emu again = TitleTest.title();
        TitleTest.choose(again, 1);
        assertTrue("play", again.waitState(2, 20000));
        Object restored = PlayTest.hero(again);
        assertEquals(3, PlayTest.num(restored, "level"));
        assertEquals(2, ((Vector<?>) again.get("inventory")).size());
    }
}
