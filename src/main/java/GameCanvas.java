/*
 * Full-screen canvas whose constructor records the screen size, snaps the height to a fixed set of
 * layout heights and reads a device keyword from the MIDlet description. Other classes read these
 * statics along with the trig tables, the random source, the font metrics and the key flags kept
 * here. mapKeyToIndex depends on smallScreen and on the keyword, so it gives its device-specific
 * results only after a GameCanvas has been constructed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean num1Pressed;
    /** Cosine lookup table (scaled by 1000) */
    static final short[] cosTable =
    {
        1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966,
        -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966
    };
    /** Sine lookup table (scaled by 1000) */
    static final short[] sinTable =
    {
        0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256,
        0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256
    };
    /** Random number generator */
    static Random random = new Random();
    /** Small system font */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Width of "宽" character — used as char width metric */
    static int charWidth = font.stringWidth("\u5bbd");
    /** Font height (line height) */
    static int lineHeight = font.getHeight();
    /** Row spacing, initially the font height */
    static int rowHeight = font.getHeight();
    /** Screen width */
    static int screenWidth;
    /** Screen height (clamped to ≤320) */
    static int screenHeight;
    /** True for the adjusted screen heights 204, 205, 149 and 116 */
    static boolean smallScreen;
    /** Last comma-separated part of the MIDlet description */
    private static String appDescription;

    public GameCanvas()
    {
        // Full-screen mode is set before the size is read, so width and height are taken in
        // full-screen mode.
        setFullScreenMode(true);
        screenWidth = getWidth();
        // A 400-pixel-tall screen is stored as 320 before the adjustments below.
        if ((screenHeight = getHeight()) > 320)
        {
            screenHeight = 320;
        }

        try
        {
            String desc = XMidlet.instance.getAppProperty("MIDlet-Description");
            if (desc != null)
            {
                // Keeps the text after the last comma, trimmed: "Game, E62" gives "E62"; with no
                // comma lastIndexOf is -1, so the whole string is kept.
                appDescription = desc.substring(desc.lastIndexOf(',') + 1, desc.length()).trim();
            }
        }
        catch (Exception e)
        {
            // Silently ignore any error reading the MIDlet descriptor.
        }

        // These two checks for height 144 must come before the range rules: 176x144 becomes 208
        // and 128x144 becomes 160, which no later rule changes, while any other width with height
        // 144 falls in 129..150 and becomes 149.
        if (screenWidth == 176 && screenHeight == 144)
        {
            screenHeight = 208;
        }
        if (screenHeight == 144 && screenWidth == 128)
        {
            screenHeight = 160;
        }
        // Height 179 becomes 205 and any other height from 161 to 207 becomes 204; 160 and 208 are
        // left as they are.
        if (screenHeight == 179)
        {
            screenHeight = 205;
        }
        else if (screenHeight > 160 && screenHeight < 208)
        {
            screenHeight = 204;
        }
        if (screenHeight > 128 && screenHeight <= 150)
        {
            screenHeight = 149;
        }
        if (screenHeight == 127)
        {
            screenHeight = 128;
        }
        // Any height below 127 becomes 116, e.g. 100 becomes 116 and so counts as a small screen.
        if (screenHeight < 127)
        {
            screenHeight = 116;
        }

        if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149 || screenHeight == 116)
        {
            smallScreen = true;
        }
    }

    /**
     * True if the stored description part equals the given keyword.
     */
    public static boolean descriptionEquals(String keyword)
    {
        // Null when the property is absent or reading it threw, so every keyword compares false.
        if (appDescription == null)
        {
            return false;
        }
        if (appDescription.equals(keyword))
        {
            return true;
        }
        return false;
    }

    /**
     * Maps a platform-native keycode to the target-device keycode.
     */
    public static int mapKeyToIndex(int keyCode)
    {
        // The sign of the key code is dropped, so -2 and 2 are handled alike.
        int absKey = Math.abs(keyCode);
        // This table is checked first, so on a small screen the codes 1, 2, 5 and 6 return here
        // and skip every later table, e.g. -2 gives 3.
        if (smallScreen)
        {
            switch (absKey)
            {
                case 1: return 1;
                case 2: return 3;
                case 5: return 4;
                case 6: return 2;
            }
        }

        // The E2 and V8 keywords swap the results for 21 and 22 compared with all other devices;
        // 10, 11 and 20 map the same either way.
        if (descriptionEquals("E2") || descriptionEquals("V8"))
        {
            switch (absKey)
            {
                case 10:
                case 22: return 7;
                case 11:
                case 21: return 6;
                case 20: return 5;
            }
        }
        else
        {
            switch (absKey)
            {
                case 10:
                case 21: return 7;
                case 11:
                case 22: return 6;
                case 20: return 5;
            }
        }

        // These keyword tables are reached only by codes that no earlier switch matched.
        if (descriptionEquals("E62"))
        {
            switch (absKey)
            {
                case 98:  return 56;
                case 102: return 52;
                case 104: return 54;
                case 106: return 35;
                case 109: return 48;
                case 110: return 57;
                case 114: return 49;
                case 116: return 50;
                case 117: return 42;
                case 118: return 55;
                case 121: return 51;
            }
        }
        else if (descriptionEquals("W958c"))
        {
            switch (absKey)
            {
                case 99:
                case 120: return 55;
                case 98:
                case 118: return 56;
                case 100:
                case 102: return 52;
                case 101:
                case 114: return 49;
                case 103:
                case 104: return 53;
                case 105:
                case 117: return 51;
                case 106:
                case 107: return 54;
                case 109:
                case 110: return 57;
                case 116:
                case 121: return 50;
                case 32:  return 48;
                case -3:  return 42;
                case -4:  return 35;
            }
        }

        // Any unmatched code comes back as its absolute value, e.g. -5 on a screen that is not
        // small gives 5.
        return absKey;
    }

    /**
     * Intentionally empty.
     */
    protected void paint(Graphics g)
    {
    }
}
