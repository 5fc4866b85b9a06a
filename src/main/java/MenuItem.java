import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a Screen. Kinds: 0 menu entry, 1 text line, 2 text block, 3 soft-key icon, 4 option,
 * 5 image row (icon and label), 6 separator line (its colour is the int it was built with).
 */
public final class MenuItem {

    public MenuItem(byte kind, int textId) {
        this.kind = kind;
        this.textId = textId;
        if (kind != 6) {
            this.text = GameCanvas.strings[textId];
        }
    }

    public MenuItem(byte kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public MenuItem(byte kind, String[] lines) {
        this.kind = kind;
        this.lines = lines;
    }

    public MenuItem(byte kind, int[] textIds) {
        this(kind, new String[textIds.length]);
        for (int n = 0; n < textIds.length; ++n) {
            this.lines[n] = GameCanvas.strings[textIds[n]];
        }
    }

    public MenuItem(byte kind, Image image) {
        this.kind = kind;
        this.image = image;
    }

    public void setLabel(String label) {
        this.text = label;
    }

    public void setFont(int font) {
        this.font = font;
    }

    /**
     * True when the entry was built from string id; this is not the command field.
     */
    public boolean isCommand(int id) {
        return this.textId == id;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // key 14 (keypad 6) steps an option's value forward, key 12 back, wrapping
    public void changeValue(int key) {
        int count = this.lines.length;
        if (key == 14) {
            this.value = (byte) ((this.value + 1) % count);
        } else if (key == 12) {
            this.value = (byte) ((this.value + count - 1) % count);
        }

    }

    boolean isSelectable() {
        return (this.kind == 0 || this.kind == 4) && this.enabled;
    }

    int height() {
        int line = FontRenderer.lineHeight(this.font);
        switch (this.kind) {
            case 2:
                return this.lines.length * line;
            case 3:
                return this.image.getHeight();
            case 5:
                return Math.max(this.image.getHeight(), line) + 2;
            case 6:
                return 4;
            default:
                return line + 2;
        }
    }

    /**
     * Paints the row with its top at y in an area of the given width; an item with a width of its
     * own is centred in the area.
     */
    void paint(Graphics g, int x, int y, int areaWidth, boolean highlighted) {
        if (this.width > 0) {
            x += (areaWidth - this.width) / 2;
            areaWidth = this.width;
        }

        if (highlighted) {
            g.setColor(3166368);
            g.fillRect(x - 2, y, areaWidth + 4, this.height());
        }

        FontRenderer.setStyle(this.font, !this.enabled ? 6316128 : (highlighted ? 16777088 : 14737632));
        switch (this.kind) {
            case 2:
                for (int n = 0; n < this.lines.length; ++n) {
                    this.drawText(this.lines[n], x, y + n * FontRenderer.lineHeight(this.font), areaWidth);
                }
                break;
            case 3:
                g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                this.drawText(new StringBuffer().append(this.text).append(": ").append(this.lines[this.value]).toString(), x, y + 1, areaWidth);
                break;
            case 5:
                g.drawImage(this.image, x, y + 1, Graphics.TOP | Graphics.LEFT);
                FontRenderer.drawString(this.text, x + this.image.getWidth() + 4, y + 1);
                break;
            case 6:
                g.setColor(this.textId);
                g.drawLine(x, y + 1, x + areaWidth - 1, y + 1);
                break;
            default:
                this.drawText(this.text, x, y + 1, areaWidth);
        }

    }

    private void drawText(String line, int x, int y, int areaWidth) {
        if (this.align != 0) {
            x += (areaWidth - FontRenderer.stringWidth(this.font, line)) / 2;
        }

        FontRenderer.drawString(line, x, y);
    }

    /**
     * Value labels of the sound option for volume steps 0 to 4; entry 0 is set to "Off" at start.
     */
    public static String[] optionLabels = new String[]{"", "25%", "50%", "75%", "100%"};
    byte kind;
    private int textId = -1;
    private String text;
    private String[] lines;
    Image image;
    private int font;
    private boolean enabled = true;
    public Screen target;
    public int command;
    public byte value;
    public int align = 1;
    public int width;
}
