import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6: the MIDlet starts in MicroEmulator and a player reaches the title menu. */
public class StartTest {
    @Test
    public void logoSoundPromptAndLogoAnimationLeadToTheTitleMenu() throws Exception {
        Emu emu = Emu.start();
        assertTrue("sound prompt", emu.waitState(-1, 10000));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("title menu", emu.waitState(1, 15000));
        emu.press(Emu.FIRE);
        assertNotNull(emu.get("mainMenu"));
        assertEquals(Boolean.FALSE, emu.get("musicOn"));
    }
}
