/*
 * Lays text out into wrapped lines, wraps each line in a TypewriterText with one color per
 * character, and records a panel size and a position at the bottom of the screen. Colors from
 * parseColorIndexes are handed out in order across all lines, so that array must be at least as
 * long as the total length of the processed lines. The static draw paints frame 45 of the menu
 * sprite near the bottom-right corner when that sprite exists.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
    private String[] lines;
    private int[] colors;
    TypewriterText[] paragraphs;
    String title;
    int anchor;
    private int scrollIndex;
    int panelWidth;
    int panelHeight;
    int paragraphIndex;
    private int paddingLines = 2;
    int padding = 8;
    int panelY;

    public TextPanel() {}

    public TextPanel(String text)
    {
        layout(null, text, 0, 0);
    }

    public TextPanel(String title, String text, int x, int y)
    {
        layout(title, text, x, y);
    }

    private void layout(String title, String text, int x, int y)
    {
        this.title = title;
        // With screenWidth 176, charWidth 12 and padding 8: columnWidth is 148, charsPerLine is
        // (148 / 12) << 1 = 24, and wrapWidth is 124.
        int columnWidth = GameCanvas.screenWidth - GameCanvas.charWidth - (this.padding << 1);
        int charsPerLine = columnWidth / GameCanvas.charWidth << 1;
        int wrapWidth = columnWidth - charsPerLine;
        this.colors = GameScreen.parseColorIndexes(text);
        this.lines = GameScreen.wrapText(text, wrapWidth);
        for (int i = 0; i < this.lines.length; i++)
        {
            this.lines[i] = GameScreen.joinParts(this.lines[i], '|', "");
        }
        this.paragraphs = new TypewriterText[this.lines.length];
        // colorPos carries over from line to line, so each line starts where the previous one's
        // colors ended.
        int colorPos = 0;
        for (int i = 0; i < this.paragraphs.length; i++)
        {
            int[] lineColors = new int[this.lines[i].length()];
            for (int j = 0; j < lineColors.length; j++)
            {
                lineColors[j] = this.colors[colorPos];
                colorPos++;
            }
            this.paragraphs[i] = new TypewriterText(this.lines[i], lineColors);
        }
        this.anchor = y;
        this.panelWidth = GameCanvas.screenWidth;
        // With rowHeight 15 the panel is 2 * 15 + 16 = 46 pixels tall and sits flush with the
        // bottom of the screen.
        this.panelHeight = this.paddingLines * GameCanvas.rowHeight + (this.padding << 1);
        this.scrollIndex = 0;
        this.panelY = GameCanvas.screenHeight - this.panelHeight;
    }

    public static void draw(Graphics g)
    {
        // Nothing is drawn until the menu sprite has been loaded.
        if (GameScreen.gameMenuSprite != null)
        {
            // The sprite bobs up and down by frameCounter % 3 pixels.
            GameScreen.gameMenuSprite.drawFrame(g,
                    GameCanvas.screenWidth - GameScreen.gameMenuSprite.getFrame(10).bottom,
                    GameCanvas.screenHeight - GameScreen.gameMenuSprite.getFrame(10).right
                    - GameScreen.frameCounter % 3, 45, 5);
        }
    }
}
