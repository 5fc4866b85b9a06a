import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu or text page: a list of MenuItems above a row of two soft-key icons. Pressed items and
 * soft keys are handed to the listener.
 */
public final class Screen {

    /**
     * A color of -1 leaves the background to the caller.
     */
    public Screen(int x, int y, int width, int height, int color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.items = new Vector();
        this.selectable = true;
        this.contentY = y;
        this.contentHeight = height - 14;
    }

    public void add(MenuItem item) {
        this.items.addElement(item);
    }

    public void addText(byte kind, String text) {
        this.add(new MenuItem(kind, text));
    }

    public void addLines(byte kind, String[] lines) {
        this.add(new MenuItem(kind, lines));
    }

    private MenuItem item(int index) {
        return (MenuItem) this.items.elementAt(index);
    }

    private boolean canSelect(int index) {
        return index >= 0 && index < this.items.size() && this.item(index).isSelectable();
    }

    /**
     * Layout mode 2 stacks the items from the top; otherwise they are centred in the content area.
     */
    public void layout() {
        this.totalHeight = 0;

        for (int n = 0; n < this.items.size(); ++n) {
            this.totalHeight += this.item(n).height();
        }

        this.top = this.contentY;
        if (this.layoutMode != 2 && this.totalHeight < this.contentHeight) {
            this.top += (this.contentHeight - this.totalHeight) / 2;
        }

        if (!this.canSelect(this.selected)) {
            this.moveSelection(1);
        }

        this.scrollBy(0);
    }

    // moves to the next item that can be selected, wrapping; stays where none can be
    private void moveSelection(int step) {
        int count = this.items.size();

        for (int n = 1; n <= count; ++n) {
            int index = ((this.selected + step * n) % count + count) % count;
            if (this.canSelect(index)) {
                this.selected = index;
                return;
            }
        }

    }

    private void scrollBy(int pixels) {
        int most = this.top + this.totalHeight - this.contentY - this.contentHeight;
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset + pixels, most));
    }

    /**
     * Key 1 and 2 are the soft keys. Action 3 is fire, 4 and 5 up and down, 6 and 7 left and right.
     */
    public void handleKey(int key, int action) {
        MenuItem current = this.selectable && this.canSelect(this.selected) ? this.item(this.selected) : null;
        if (key == 1) {
            this.press(this.leftSoftKey);
        } else if (key == 2) {
            this.press(this.rightSoftKey);
        } else if (action == 3) {
            this.press(current != null ? current : this.leftSoftKey);
        } else if (action == 4 || action == 5) {
            this.keyRepeat = action;
            this.repeatTime = System.currentTimeMillis();
            this.move(action);
        } else if ((action == 6 || action == 7) && current != null && current.kind == 4) {
            current.changeValue(action == 6 ? 12 : 14);
            this.listener.onOptionChanged(current, current.value);
        }

    }

    private void move(int action) {
        int step = action == 4 ? -1 : 1;
        if (this.selectable) {
            this.moveSelection(step);
        }

        if (this.selectable && this.canSelect(this.selected)) {
            this.scrollToSelected();
        } else {
            this.scrollBy(step * FontRenderer.lineHeight(0));
        }

    }

    // a target is made current before the listener hears of the press
    private void press(MenuItem item) {
        if (item != null) {
            if (item.target != null) {
                this.listener.screen = item.target;
            }

            this.listener.onCommand(this, item);
        }

    }

    /**
     * Repeats a held up or down move after a short delay; GameCanvas clears keyRepeat on release.
     */
    public void tick() {
        if (this.keyRepeat != 0 && System.currentTimeMillis() - this.repeatTime > 400L) {
            this.move(this.keyRepeat);
            this.repeatTime += 100L;
        }

    }

    public void scrollToSelected() {
        int itemTop = this.top;

        for (int n = 0; n < this.selected; ++n) {
            itemTop += this.item(n).height();
        }

        int itemBottom = itemTop + this.item(this.selected).height();
        if (itemTop - this.scrollOffset < this.contentY) {
            this.scrollOffset = itemTop - this.contentY;
        } else if (itemBottom - this.scrollOffset > this.contentY + this.contentHeight) {
            this.scrollOffset = itemBottom - this.contentY - this.contentHeight;
        }

    }

    public void paint(Graphics g) {
        if (this.color >= 0) {
            g.setColor(this.color);
            g.fillRect(this.x, this.y, this.width, this.height);
        }

        g.setClip(this.x, this.contentY, this.width, this.contentHeight);
        int itemY = this.top - this.scrollOffset;

        for (int n = 0; n < this.items.size(); ++n) {
            MenuItem item = this.item(n);
            item.paint(g, this.x + 10, itemY, this.width - 20, this.selectable && n == this.selected && this.canSelect(n));
            itemY += item.height();
        }

        g.setClip(0, 0, 128, 160);
        if (this.leftSoftKey != null) {
            g.drawImage(this.leftSoftKey.image, this.x + 2, this.y + this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.rightSoftKey != null) {
            g.drawImage(this.rightSoftKey.image, this.x + this.width - 2, this.y + this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Drops the items of a one-off screen.
     */
    public void dismiss() {
        this.items.removeAllElements();
    }

    public int id;
    public GameCanvas listener;
    public Vector items;
    public int selected;
    public boolean selectable;
    public int layoutMode;
    public int contentY;
    public int contentHeight;
    public int scrollOffset;
    public int keyRepeat;
    public MenuItem leftSoftKey;
    public MenuItem rightSoftKey;
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;
    private int top;
    private int totalHeight;
    private long repeatTime;
}
