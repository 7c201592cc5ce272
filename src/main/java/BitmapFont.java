/*
 * Loads a square 1-bit bitmap font from a resource into static fields and draws one character at a
 * time by expanding its bitmap into ARGB pixels for drawRGB. The constructor runs load, which also
 * sets GameCanvas.charWidth, lineHeight and rowHeight from the glyph size, so text layout
 * elsewhere depends on a font having been loaded. All state is static, so each new BitmapFont
 * replaces the glyphs of the previous one. drawChar and charWidth read that state and need load to
 * have run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    /**
     * Width and height in pixels of every glyph; stays 0 until a font file has been read.
     */
    private static int glyphSize;
    private static String charset;
    /**
     * One packed bitmap per charset character, at the same index as that character in charset.
     */
    static byte[][] glyphs;

    public BitmapFont(String path)
    {
        load(path);
    }

    /**
     * File layout: an int glyph size, a UTF charset string, then one 1-bit bitmap of size*size/8
     * bytes (rounded up) per character. Read errors are ignored.
     */
    private static void load(String path)
    {
        byte[] data = GameScreen.readResource(path);
        // A missing resource leaves the font state and the GameCanvas metrics unchanged.
        if (data == null) return;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            glyphSize = dis.readInt();
            charset = dis.readUTF();
            glyphs = new byte[charset.length()][];
            for (int i = 0; i < charset.length(); i++)
            {
                // A size*size not a multiple of 8 rounds up to a whole byte for the last pixels.
                glyphs[i] = new byte[(glyphSize * glyphSize + 7) / 8];
                dis.read(glyphs[i]);
            }
        }
        catch (Exception e)
        {
        }
        // Runs after a caught read error too, using whatever glyphSize was read; with glyphSize
        // 12, lineHeight becomes 12 + 2 = 14 and rowHeight 12 + 3 = 15.
        GameCanvas.charWidth = glyphSize;
        GameCanvas.lineHeight = GameCanvas.charWidth + GameCanvas.charWidth / 6;
        GameCanvas.rowHeight = GameCanvas.charWidth + GameCanvas.charWidth / 4;
    }

    /**
     * Printable ASCII from '!' to '~' counts as half width and anything else as full width, e.g. 6
     * and 12 for a 12-pixel font.
     */
    public static int charWidth(char c)
    {
        if (c >= '!' && c <= '~')
        {
            return glyphSize / 2;
        }
        return glyphSize;
    }

    public final void drawChar(Graphics g, char c, int x, int y)
    {
        // A character not present in charset draws nothing.
        int idx = charset.indexOf(c);
        if (idx == -1) return;

        int[] pixels = new int[glyphSize * glyphSize];
        int pixelIdx = 0;
        int byteOffset = 0;
        int bitMask = 128;
        int bitShift;
        // Adds a fully opaque alpha byte to the current RGB color, as drawRGB with processAlpha
        // true expects ARGB values.
        int color = -16777216 + g.getColor();

        for (int row = 0; row < glyphSize; row++)
        {
            for (int col = 0; col < glyphSize; col++)
            {
                // Bits are read most significant first, and pixelIdx runs on across rows, so rows
                // are packed with no padding; with glyphSize 12, row 1 starts at bit 4 of the
                // second byte.
                bitShift = pixelIdx % 8;
                byte b = (byte) (glyphs[idx][byteOffset] & (byte) (bitMask >> bitShift));
                if (b != 0)
                {
                    pixels[pixelIdx] = color;
                }
                else
                {
                    // This value has alpha 0, so unset pixels are transparent and the background
                    // shows through.
                    pixels[pixelIdx] = 16777215;
                }
                if (++pixelIdx % 8 == 0)
                {
                    byteOffset++;
                }
            }
        }

        try
        {
            g.drawRGB(pixels, 0, glyphSize, x, y, glyphSize, glyphSize, true);
        }
        catch (Exception e)
        {
        }
    }
}
