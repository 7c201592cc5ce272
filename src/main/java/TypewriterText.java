/*
 * Reveals one more character of a line on each draw call, drawing every revealed character in its
 * own color with 2 extra pixels of spacing; done becomes true once the count reaches the end, and
 * finish reveals everything at once.
 */
import javax.microedition.lcdui.Graphics;

public final class TypewriterText
{
    private char[] chars;
    private int[] colors;
    private String text;
    private int revealed;
    boolean done;

    public TypewriterText() {}

    public TypewriterText(String text, int[] colors)
    {
        this.text = text;
        this.chars = this.text.toCharArray();
        this.colors = colors;
    }

    public final void draw(Graphics g, int x, int y)
    {
        int offset = 0;
        for (int i = 0; i < this.revealed; i++)
        {
            g.setColor(this.colors[i]);
            GameScreen.drawChar(g, this.chars[i], x + offset, y, 0);
            offset += GameScreen.getCharWidth(this.chars[i]) + 2;
        }
        // The count grows after drawing, so the first call draws nothing and done is set on the
        // call that reaches the end, before its last character is drawn.
        this.revealed++;
        if (this.revealed >= this.chars.length)
        {
            this.revealed = this.chars.length;
            this.done = true;
        }
    }

    public final void finish()
    {
        this.revealed = this.chars.length;
        this.done = true;
    }
}
