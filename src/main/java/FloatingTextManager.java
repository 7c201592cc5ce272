/*
 * Keeps one shared list of Label messages and draws them each frame in two styles: fixedSize
 * labels are placed relative to the given center and move each frame, the others are stacked as
 * toast lines near the bottom. Each draw also counts down a label's height field as its remaining
 * lifetime and removes the label when it reaches zero. Toasts are limited when added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FloatingTextManager
{
    private static Vector messages = new Vector();

    public static void drawMessages(Graphics g, int centerX, int centerY)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            Label label = (Label) messages.elementAt(i);
            if (label.fixedSize)
            {
                // The vertical position uses label.width, which then drops by spacing each frame;
                // spacing itself falls by 3 per frame, e.g. 10, 7, 4, 1, and on reaching 1 the
                // label gets 8 more frames of life.
                GameScreen.drawLabel(g, label.text, label.y + centerX,
                        label.width + i * GameCanvas.lineHeight + centerY, label.x);
                label.width -= label.spacing;
                if (label.spacing > 1)
                {
                    label.spacing -= 3;
                    if (label.spacing <= 1)
                    {
                        label.spacing = 1;
                        label.height = 8;
                    }
                }
            }
            else
            {
                // The list index i includes floating labels, so each entry, toast or not, lifts
                // the following toasts by one lineHeight.
                GameScreen.drawLabel(g, label.text, 0,
                        GameCanvas.screenHeight - 50 - i * GameCanvas.lineHeight, label.x);
            }
            // Only a positive height counts down; a label whose height is 0 or less stays in the
            // list.
            if (label.height > 0)
            {
                label.height--;
                if (label.height <= 0)
                {
                    // Stepping i back keeps the label that shifted into this slot from being
                    // skipped.
                    messages.removeElementAt(i--);
                }
            }
        }
    }

    public static void addMessage(String text, int color, int x, int y)
    {
        Label label = new Label(text, color, x, y);
        messages.addElement(label);
    }

    public final void addMessageDefaultColor(String text, int x, int y)
    {
        addMessage(text, 0xFFFF, x, y);
    }

    public static void addToastLine(String text, int x)
    {
        Label label = new Label(text, 30, x);
        messages.addElement(label);
        // The oldest toast is dropped once 4 are present, so at most 3 stay; floating messages
        // in the same list are not counted.
        int toasts = 0;
        int oldest = 0;
        // Scanning from the end leaves oldest at the lowest index of a toast, which is the
        // earliest one added.
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            if (!((Label) messages.elementAt(i)).fixedSize)
            {
                toasts++;
                oldest = i;
            }
        }
        if (toasts >= 4)
        {
            messages.removeElementAt(oldest);
        }
    }

    public final void addToastDefault(String text)
    {
        addToastLine(text, 0xFFFF);
    }
}
