/*
 * Drives the character menu, the bag, its item actions, the forge, saving, the skill and quest
 * pages and the system menu with emulated key presses, checking gameState after each step and
 * reading or setting game fields by reflection. Each test starts a new game with PlayTest.play;
 * most open the chest first, so the bag holds its potion in slot 0 and its sword in slot 1. The
 * save test needs the record stores to persist from one emulator start to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 9: the character menu (key 7 in play); issue 17: the forge in the bag. */
public class MenuTest {
    /** Opens the bag (state 13) from play: the character menu, its second tab, down. */
    static void bag(Emu emu) throws Exception {
        // Every later press assumes the menu opened, so the state is checked before moving on.
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("character menu", 3, emu.state());
        emu.press(Emu.RIGHT);
        emu.press(Emu.DOWN);
    }

    @Test
    public void bagUsesAPotionAndEquipsTheSword() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = PlayTest.hero(emu);
        PlayTest.openChest(emu);
        // Lowering hp to 50 makes the potion's effect visible: the assertion below expects it back
        // at 100.
        Emu.put(hero, "hp", 50);
        bag(emu);
        assertEquals("bag", 13, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("item actions", 14, emu.state());
        // Two DOWNs from the first action reach the info row (state 43); SOFT_RIGHT returns to the
        // actions and two UPs go back to the first row, which uses the potion.
        emu.press(Emu.DOWN);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        assertEquals("info", 43, emu.state());
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(14, emu.state());
        emu.press(Emu.UP);
        emu.press(Emu.UP);
        emu.press(Emu.FIRE);
        assertEquals("potion used", 100, PlayTest.num(hero, "hp"));

        // With the potion gone, the sword is in the first slot, so FIRE opens its actions and a
        // second FIRE equips it into equipped[0].
        int attack = PlayTest.num(hero, "attackPower");
        emu.press(Emu.FIRE);
        emu.press(Emu.FIRE);
        assertNotNull("sword equipped", ((Object[]) emu.get("equipped"))[0]);
        assertTrue("attack raised", PlayTest.num(hero, "attackPower") > attack);
    }
    @Test
    public void afterTheMiddleItemIsUsedTheCursorMovesOnFromTheSlotShown() throws Exception {
        Emu emu = PlayTest.play();
        PlayTest.openChest(emu);
        // A third item makes the sword the middle slot, so RIGHT selects it. With 3 items, using
        // slot 1 leaves 2, the cursor stays at 1, and RIGHT from that last slot wraps to 0.
        emu.call("addItem", 3);
        bag(emu);
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        emu.press(Emu.FIRE);
        assertEquals("used", 2, ((Vector<?>) emu.get("inventory")).size());
        Object menu = emu.get("itemMenu");
        assertEquals(1, PlayTest.num(menu, "selectedIndex"));
        emu.press(Emu.RIGHT);
        assertEquals("wrapped from the last slot", 0, PlayTest.num(menu, "selectedIndex"));
    }
    @Test
    public void sellingAnItemPaysATenthOfItsPrice() throws Exception {
        Emu emu = PlayTest.play();
        PlayTest.openChest(emu);
        // The chest leaves 100 gold. Selling pays price / 10 in integer division: a price of 250
        // would give 125.
        int price = PlayTest.num(((Vector<?>) emu.get("inventory")).elementAt(0), "price");
        bag(emu);
        emu.press(Emu.FIRE);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        assertEquals(100 + price / 10, emu.get("gold"));
        assertEquals(1, ((Vector<?>) emu.get("inventory")).size());
    }
    @Test
    public void theSwordIsForgedFromTheBagForTwiceItsPrice() throws Exception {
        Emu emu = PlayTest.play();
        PlayTest.openChest(emu);
        // Forging costs twice the price, so the first attempt with 100 gold is refused. Setting
        // gold to exactly 2 * price makes a success leave 0.
        Object sword = ((Vector<?>) emu.get("inventory")).elementAt(1);
        int price = PlayTest.num(sword, "price");
        bag(emu);
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        emu.press(Emu.UP);
        emu.press(Emu.FIRE);
        assertEquals("forge?", 19, emu.state());
        emu.press(Emu.FIRE);
        assertEquals("refused", 14, emu.state());
        assertEquals(100, emu.get("gold"));
        assertEquals(0, PlayTest.num(sword, "enhanceLevel"));
        // This waits out the refusal notice and its input lock, so the next FIRE is not swallowed.
        PlayTest.idle(emu);
        emu.set("gold", 2 * price);
        emu.press(Emu.FIRE);
        emu.press(Emu.FIRE);
        assertEquals(0, emu.get("gold"));
        assertEquals(1, PlayTest.num(sword, "enhanceLevel"));
    }
    @Test
    public void saveThenContinueRestoresLevelAndBagWithTheForgedSword() throws Exception {
        Emu emu = PlayTest.play();
        Object hero = PlayTest.hero(emu);
        PlayTest.openChest(emu);
        Emu.put(hero, "level", 3);
        Emu.put(((Vector<?>) emu.get("inventory")).elementAt(1), "enhanceLevel", 1);
        // The system menu is the fifth tab (four RIGHTs); two DOWNs select the save row, and the
        // sleep gives the record store time to be written.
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

        // A new MIDlet start reads the stores under target/me-home; row 1 on the title is
        // continue.
        Emu again = TitleTest.title();
        TitleTest.choose(again, 1);
        assertTrue("play", again.waitState(2, 20000));
        Object restored = PlayTest.hero(again);
        assertEquals(3, PlayTest.num(restored, "level"));
        Vector<?> bag = (Vector<?>) again.get("inventory");
        assertEquals(2, bag.size());
        assertEquals("the forged sword", 1, PlayTest.num(bag.elementAt(1), "enhanceLevel"));
    }
    @Test
    public void skillPageUpgradesWithAPointQuestPageOpensAndSystemMenuReturnsToTheTitle() throws Exception {
        Emu emu = PlayTest.play();
        emu.set("skillPoints", 1);
        emu.press(Emu.SOFT_RIGHT);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        emu.press(Emu.DOWN);
        assertEquals("skill page", 12, emu.state());
        Object skill = ((Object[]) emu.get("skills"))[0];
        int level = PlayTest.num(skill, "level");
        emu.press(Emu.FIRE);
        assertEquals(level + 1, PlayTest.num(skill, "level"));
        assertEquals(0, emu.get("skillPoints"));
        // Waiting until idle lets the second FIRE reach the skill page, where no point is left.
        PlayTest.idle(emu);
        emu.press(Emu.FIRE);
        assertEquals("no point left", level + 1, PlayTest.num(skill, "level"));
        PlayTest.idle(emu);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("back on the character menu", 3, emu.state());
        emu.press(Emu.RIGHT);
        emu.press(Emu.DOWN);
        assertEquals("quest page", 16, emu.state());
        emu.press(Emu.UP);
        assertEquals(3, emu.state());
        // The cursor position after the pages is read rather than assumed, so RIGHT is pressed
        // until tab 4 is selected.
        while (PlayTest.num(emu.get("characterMenu"), "selectedIndex") != 4) {
            emu.press(Emu.RIGHT);
        }
        emu.press(Emu.DOWN);
        assertEquals("system menu", 4, emu.state());
        while (PlayTest.num(emu.get("pauseMenu"), "selectedIndex") != 5) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        assertEquals("back to title?", 35, emu.state());
        // SOFT_LEFT confirms the prompt and returns to the title (state 1).
        emu.press(Emu.SOFT_LEFT);
        assertTrue("title", emu.waitState(1, 5000));
    }
}
