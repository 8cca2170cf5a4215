/*
 * Renders a scrollable about screen: an image centered on the first screen, then five text lines
 * below it, with small arrows at the right edge when more lies above or below. Key releases and
 * repeats go through scrollByKey, which moves scrollOffset within limits and repaints, and paint
 * uses the same two limit tests to choose which arrows to draw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutCanvas extends Canvas {
    /**
     * Lines scrolled, zero or negative; paint shifts content up by scrollOffset times lineHeight
     * pixels.
     */
    int scrollOffset = 0;
    int clipWidth;
    int clipHeight;
    int lineHeight;
    boolean firstPaint = true;
    /**
     * Y of the first text line: the first clip height but at least 96, so text starts below the
     * first screen.
     */
    int textTop;

    private Font font;

    public AboutCanvas() {
    }

    public final void paint(Graphics g) {

        if (firstPaint) {
            firstPaint = false;
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            textTop = (clipHeight < 96) ? 96 : clipHeight;
        }

        int savedColor = g.getColor();
        g.setColor(0xFFFFFF);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(savedColor);

        font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(font);
        lineHeight = font.getHeight();

        // Rounds textTop up to a whole number of lines; e.g. clip height 100 and line height 13
        // give 104.
        while (textTop % lineHeight != 0) {
            textTop++;
        }

        // The arrows below add back Math.abs of this shift so they stay at the visible top and
        // bottom.
        g.translate(0, (scrollOffset * lineHeight) + 1);
        try {
            // The image is reloaded on every paint; a failed load is ignored so the text still
            // draws.
            g.drawImage(Image.createImage("/exampledev.png"), clipWidth / 2, clipHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } catch (IOException e) {
        }
        g.drawString("Messenger v1.0", 6, textTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("Copyright © 2005", 6, lineHeight + textTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("by ExampleDev", 6, (lineHeight * 2) + textTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("web@exampledev.example", 6, (lineHeight * 3) + textTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("http://exampledev.example", 6, (lineHeight * 4) + textTop, Graphics.TOP | Graphics.LEFT);

        // Отрисовываем стрелку вверх
        if ((scrollOffset * lineHeight) + lineHeight <= 0) {
            // Drawn only when scrollOffset is -1 or lower; four lines narrowing to one pixel form
            // the arrow.
            g.drawLine(clipWidth - 6, Math.abs(scrollOffset * lineHeight) + 4, clipWidth - 12, Math.abs(scrollOffset * lineHeight) + 4);
            g.drawLine(clipWidth - 7, Math.abs(scrollOffset * lineHeight) + 3, clipWidth - 11, Math.abs(scrollOffset * lineHeight) + 3);
            g.drawLine(clipWidth - 8, Math.abs(scrollOffset * lineHeight) + 2, clipWidth - 10, Math.abs(scrollOffset * lineHeight) + 2);
            g.drawLine(clipWidth - 9, Math.abs(scrollOffset * lineHeight) + 1, clipWidth - 9, Math.abs(scrollOffset * lineHeight) + 1);
        }

        // Отрисовываем стрелку вниз
        if (scrollOffset * lineHeight > ((lineHeight * 5 + textTop) - clipHeight) * -1) {
            // Drawn while the end of the fifth line is below the screen; with line height 13,
            // textTop 104 and clip height 100 the limit is 69 pixels, so scrolling stops at offset
            // -6.
            g.drawLine(clipWidth - 9, Math.abs(scrollOffset * lineHeight) + clipHeight - 3, clipWidth - 9, Math.abs(scrollOffset * lineHeight) + clipHeight - 3);
            g.drawLine(clipWidth - 8, Math.abs(scrollOffset * lineHeight) + clipHeight - 4, clipWidth - 10, Math.abs(scrollOffset * lineHeight) + clipHeight - 4);
            g.drawLine(clipWidth - 7, Math.abs(scrollOffset * lineHeight) + clipHeight - 5, clipWidth - 11, Math.abs(scrollOffset * lineHeight) + clipHeight - 5);
            g.drawLine(clipWidth - 6, Math.abs(scrollOffset * lineHeight) + clipHeight - 6, clipWidth - 12, Math.abs(scrollOffset * lineHeight) + clipHeight - 6);
        }
    }

    /**
     * Each direction checks the same limit as its arrow in paint; repaint runs even when nothing
     * changed.
     */
    final void scrollByKey(int keyCode) {
        if (getGameAction(keyCode) == UP || getGameAction(keyCode) == LEFT || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
            if ((scrollOffset * lineHeight) + lineHeight <= 0) {
                scrollOffset = scrollOffset + 1;
            }
        } else if (getGameAction(keyCode) == DOWN || getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
            if (scrollOffset * lineHeight > ((lineHeight * 5 + textTop) - clipHeight) * -1) {
                scrollOffset = scrollOffset - 1;
            }
        }
        repaint();
    }

    public final void keyReleased(int keyCode) {
        scrollByKey(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        scrollByKey(keyCode);
    }
}
