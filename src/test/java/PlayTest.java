import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 8: the first stage (b.ms: hero, one enemy, the NPC n1 and a chest). */
public class PlayTest {
    /** New game from the title: its story text (state 15) skipped with 0, up to play (state 2). */
    static Emu play() throws Exception {
        Emu emu = TitleTest.title();
        TitleTest.choose(emu, 0);
        assertTrue("story", emu.waitState(15, 20000));
        emu.press('0');
        assertTrue("play", emu.waitState(2, 20000));
        unlocked(emu);
        return emu;
    }

    /** Waits until the input lock (inputDelay) has run out. */
    static void unlocked(Emu emu) throws Exception {
        while (num(emu, "inputDelay") > 0) {
            Thread.sleep(50);
        }
    }

    /** Waits until no notice is shown and the input lock after it has run out. */
    static void idle(Emu emu) throws Exception {
        while (((Vector<?>) emu.get("NoticePanel.queue")).size() > 0 || num(emu, "inputDelay") > 0) {
            Thread.sleep(100);
        }
    }

    static Object hero(Emu emu) throws Exception {
        return ((Object[]) emu.get("players"))[0];
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) (o instanceof Emu ? ((Emu) o).get(field) : Emu.of(o, field))).intValue();
    }

    /** The first fighter of the given kind (1 enemy, 3 NPC, 4 chest), or null. */
    static Object fighter(Emu emu, int kind) throws Exception {
        for (Object o : (Vector<?>) emu.get("sprites")) {
            if (o.getClass().getName().equals("Fighter") && num(o, "kind") == kind) {
                return o;
            }
        }
        return null;
    }

    /** Walks the hero with the direction keys until it stands within (dx, dy) of (x, y). */
    static void walkTo(Emu emu, int x, int y, int dx, int dy) throws Exception {
        Object hero = hero(emu);
        for (int i = 0; i < 80 && emu.state() == 2; i++) {
            int hx = num(hero, "originX"), hy = num(hero, "originY");
            if (Math.abs(hy - y) > dy) {
                emu.hold(y < hy ? Emu.UP : Emu.DOWN, 80);
            } else if (Math.abs(hx - x) > dx) {
                emu.hold(x < hx ? Emu.LEFT : Emu.RIGHT, 80);
            } else {
                return;
            }
        }
    }

    @Test
    public void directionKeysMoveTheHero() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        int x = num(hero, "originX"), y = num(hero, "originY");
        emu.hold(Emu.RIGHT, 600);
        assertNotEquals(x, num(hero, "originX"));
        emu.hold(Emu.UP, 600);
        assertTrue(num(hero, "originY") < y);
    }

    @Test
    public void fireAttacksTheEnemyWithTheCombo() throws Exception {
        Emu emu = play();
        Object enemy = fighter(emu, 1);
        int hp = num(enemy, "hp");
        for (int i = 0; i < 20 && num(enemy, "hp") == hp; i++) {
            strike(emu, enemy);
        }
        assertTrue("enemy hit", num(enemy, "hp") < hp);

        // The HUD shows the hit enemy's bar (br6, 160 px from x 41): 1000 of 1000 hp fills it.
        assertEquals(enemy, emu.get("hero"));
        Thread.sleep(1000);
        Emu.put(enemy, "maxHp", 1000);
        Emu.put(enemy, "hp", 1000);
        assertEquals("full bar", 0xdc1e1e, hudPixel(emu, 41 + 159, 310) & 0xffffff);
    }

    /** Draws the HUD into an image of the screen's size and reads one of its pixels. */
    static int hudPixel(Emu emu, int x, int y) throws Exception {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        emu.call("drawHud", shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void aNormalKindEnemyStruckByTheHeroRecordsTheHeroAsItsAttacker() throws Exception {
        Emu emu = play();
        Object enemy = fighter(emu, 1);
        Emu.put(enemy, "kind", (byte) 6);
        int hp = num(enemy, "hp");
        for (int i = 0; i < 20 && num(enemy, "hp") == hp; i++) {
            strike(emu, enemy);
        }
        assertTrue("enemy hit", num(enemy, "hp") < hp);
        assertEquals(hero(emu), Emu.of(enemy, "lastAttacker"));
    }

    /** Walks up to the enemy, faces it and presses fire. */
    static void strike(Emu emu, Object enemy) throws Exception {
        for (int i = 0; emu.state() != 2; i++) {
            // Bumping into the NPC opens its talk and shop; leave them (the choice's last row).
            assertTrue("state " + emu.state(), i < 20);
            Object choice = emu.get("choiceMenu");
            emu.press(choice == null ? Emu.SOFT_RIGHT : num(choice, "selectedIndex") < 2 ? Emu.UP : Emu.FIRE);
        }
        walkTo(emu, num(enemy, "originX"), num(enemy, "originY"), 12, 4);
        emu.hold(num(enemy, "originX") < num(hero(emu), "originX") ? Emu.LEFT : Emu.RIGHT, 40);
        // Next to the elder or the chest 5 talks or opens, so skill 1 attacks there.
        emu.press(num(emu, "hoveredIndex") >= 0 ? '1' : Emu.FIRE);
    }

    /** Brings the enemy to 1 hp and attacks it until it is down. */
    static void killEnemy(Emu emu) throws Exception {
        Object enemy = fighter(emu, 1);
        Emu.put(enemy, "hp", 1);
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && !((Boolean) Emu.of(enemy, "isDown")).booleanValue()) {
            strike(emu, enemy);
        }
    }

    @Test
    public void killingTheEnemyGivesItsExperience() throws Exception {
        Emu emu = play();
        killEnemy(emu);
        Thread.sleep(1500);
        assertEquals(20, num(hero(emu), "exp"));
    }

    @Test
    public void skillCostsEnergyAndIsRefusedDuringItsCooldown() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        int energy = num(hero, "energy");
        emu.press('1');
        int after = num(hero, "energy");
        assertTrue("energy spent", after < energy);
        emu.press('1');
        assertTrue("refused while cooling down", num(hero, "energy") >= after);
    }

    @Test
    public void aSkillRefusedForWantOfEnergyShowsItsMessageOverTheHero() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        Emu.put(hero, "energy", 0);
        emu.press('1');
        Vector<?> messages = (Vector<?>) emu.get("FloatingTextManager.messages");
        assertEquals(1, messages.size());
        // x holds the colour, y the x position and width the (rising) y position.
        Object label = messages.elementAt(0);
        assertEquals(0xFFFF, num(label, "x"));
        assertEquals(num(hero, "originX"), num(label, "y"));
        int x = num(label, "y") + num(emu, "cameraX"), y = num(label, "width") + num(emu, "cameraY");
        assertTrue("inside the screen", x >= 0 && x < 240 && y >= 0
                && y <= num(hero, "originY") + num(emu, "cameraY"));
    }

    /** Walks to the chest, opens it and waits until its notices have closed. */
    static void openChest(Emu emu) throws Exception {
        Object chest = fighter(emu, 4);
        walkTo(emu, num(chest, "originX") - 14, num(chest, "originY"), 4, 4);
        emu.hold(Emu.RIGHT, 40);
        emu.press(Emu.FIRE);
        idle(emu);
    }

    @Test
    public void theChestGivesItsLootAndStarUsesThePotion() throws Exception {
        Emu emu = play();
        openChest(emu);
        assertEquals(100, emu.get("gold"));

        // Its HP potion is what the * key uses.
        Object hero = hero(emu);
        Emu.put(hero, "hp", 50);
        emu.press('*');
        assertTrue("potion used", num(hero, "hp") > 50);
    }

    @Test
    public void enoughExperienceRaisesTheLevel() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        // A pickup's floating message, then the level-up toasts (two a level).
        emu.call("drawWhiteText", "\u91d1\u94b1+50", 100, 150);
        Emu.put(hero, "exp", 100000);
        Thread.sleep(300);
        assertTrue(num(hero, "level") > 1);
        int floating = 0, toasts = 0;
        for (Object label : (Vector<?>) emu.get("FloatingTextManager.messages")) {
            if (((Boolean) Emu.of(label, "fixedSize")).booleanValue()) {
                floating++;
            } else {
                toasts++;
            }
        }
        assertEquals("the floating message stays", 1, floating);
        assertEquals("three toasts stay", 3, toasts);
    }

    @Test
    public void heroAtZeroHpOpensTheRevivePrompt() throws Exception {
        Emu emu = play();
        Emu.put(hero(emu), "hp", 1);
        Object enemy = fighter(emu, 1);
        // The enemy's AI picks its attacks at random, so it is given up to two minutes.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && emu.state() != 47;) {
            walkTo(emu, num(enemy, "originX"), num(enemy, "originY"), 4, 4);
            Thread.sleep(300);
        }
        assertTrue("revive prompt", emu.waitState(47, 5000));
    }

    @Test
    public void anEmptyLineInAnEnemysScriptIsSkippedAndPlayGoesOn() throws Exception {
        Emu emu = play();
        Object enemy = fighter(emu, 1);
        Emu.put(enemy, "scriptLines", new String[] { "" });
        Emu.put(enemy, "stateSub", 0);
        Emu.put(enemy, "stateCounter", 0);
        Emu.put(enemy, "stateId", 1);
        Thread.sleep(300);
        Object hero = hero(emu);
        int x = num(hero, "originX");
        emu.hold(Emu.RIGHT, 600);
        assertNotEquals("play goes on", x, num(hero, "originX"));
    }

    @Test
    public void theOppositeDirectionWhileDownDodges() throws Exception {
        Emu emu = play();
        Object hero = hero(emu);
        Emu.put(hero, "groundLimit", 1000);
        Emu.put(hero, "faceDirection", (byte) 3);
        Emu.put(hero, "action", (byte) 6);
        org.microemu.DisplayAccess display = emu.access().getDisplayAccess();
        display.keyPressed(Emu.RIGHT);
        long end = System.currentTimeMillis() + 2000;
        while (num(hero, "action") != 13 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        display.keyReleased(Emu.RIGHT);
        assertEquals("slide", 13, num(hero, "action"));
    }
}
