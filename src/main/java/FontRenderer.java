import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws text. '|' in a text given to wrap is a line break, and the pair
 * '\u00b0', (char) gap (see GameCanvas.newTextItem) advances gap pixels instead of being drawn.
 */
public final class FontRenderer {

    public static void init() {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    }

    public static void setStyle(int font, int color) {
        currentFont = font;
        currentColor = color;
    }

    public static int stringWidth(int font, String text) {
        return walk(font, text, 0, 0, false);
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    /**
     * Draws text in the style last set, its top left corner at x, y.
     */
    public static void drawString(String text, int x, int y) {
        graphics.setFont(fonts[currentFont]);
        graphics.setColor(currentColor);
        walk(currentFont, text, x, y, true);
    }

    // goes through the parts between gap markers, drawing them when draw is set; returns the end x
    private static int walk(int font, String text, int x, int y, boolean draw) {
        int start = 0;

        while (true) {
            int mark = text.indexOf('\u00b0', start);
            String part = text.substring(start, mark < 0 ? text.length() : mark);
            if (draw) {
                graphics.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += fonts[font].stringWidth(part);
            if (mark < 0 || mark + 1 >= text.length()) {
                return x;
            }

            x += text.charAt(mark + 1);
            start = mark + 2;
        }
    }

    public static String[] wrap(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;

        do {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }

            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }

                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
                if (line.length() > 0 && stringWidth(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }

                pos = space + 1;
            }

            lines.addElement(line);
            start = end + 1;
        } while (start <= text.length());

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static Graphics graphics;
    private static Font[] fonts;
    private static int currentFont;
    private static int currentColor;
}
