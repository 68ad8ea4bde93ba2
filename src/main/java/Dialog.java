import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A paged text box: the menu's help and status texts, the in-play conversation, the ending text
 * and the purchase prompts. The caller draws any frame or background behind it.
 */
public final class Dialog {
    // Starts as the kind; mode 3 makes update() scroll by one line instead of a page.
    public int mode;
    // Index of the first line shown
    public int scrollPos;
    // Width and height of the text area (the box less the padding on each side)
    public int textWidth;
    public int textHeight;
    // The text set last, until the reader dismisses it; then null.
    public Object pending;
    private final int kind;
    private final int color;
    private final int shadow;
    private final int spacing;
    private final int padding;
    // Height 0: setText makes the text area as high as the lines.
    private boolean fit;
    private String text = "";
    private String[] lines = new String[0];
    // Where the box was drawn last, for taps
    private int boxX;
    private int boxY;

    public Dialog(int kind, int width, int height, int textColor, int shadowColor, int lineSpacing, int padding) {
        mode = this.kind = kind;
        color = textColor;
        shadow = shadowColor;
        spacing = lineSpacing;
        this.padding = padding;
        textWidth = width - 2 * padding;
        textHeight = height - 2 * padding;
        fit = height == 0;
    }

    public void setText(String s) {
        text = s;
        pending = s;
        scrollPos = 0;
        wrap();
    }

    public void layout(int w, int h) {
        fit = false;
        textWidth = w;
        textHeight = h;
        wrap();
    }

    /**
     * Breaks the text into lines no wider than textWidth, at '\n', else at the last space that fits,
     * else (text without spaces) after the last character that fits.
     */
    private void wrap() {
        Vector v = new Vector();
        String t = text;
        int n = t.length();
        for (int p = 0; p <= n; p++) {
            int end = t.indexOf('\n', p);
            if (end < 0) {
                end = n;
            }
            do {
                int q = p;
                while (q < end && ResourceLoader.stringWidth(t.substring(p, q + 1)) <= textWidth) {
                    q++;
                }
                if (q == p && q < end) {
                    q++;
                }
                if (q < end) {
                    int space = t.lastIndexOf(' ', q);
                    if (space > p) {
                        q = space;
                    }
                }
                v.addElement(t.substring(p, q));
                p = q;
                while (p < end && t.charAt(p) == ' ') {
                    p++;
                }
            } while (p < end);
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        if (fit) {
            textHeight = lines.length * lineHeight();
        }
    }

    private int lineHeight() {
        return Math.max(1, ResourceLoader.fontHeight + spacing);
    }

    private int pageLines() {
        return Math.max(1, textHeight / lineHeight());
    }

    // Moves forward by step when lines remain below the current page; false on the last page.
    private boolean forward(int step) {
        if (scrollPos + pageLines() < lines.length) {
            scrollPos += step;
            return true;
        }
        return false;
    }

    /**
     * For the menu's dialogs: down, right, select or a tap on the box go forward, up or left go
     * back, by a page (by a line in mode 3).
     */
    public void update() {
        int step = mode == 3 ? 1 : pageLines();
        if (GameCanvas.isKeyPressed(8448 | 32832 | 327712) || GameCanvas.isKeyPressed(0x8000000)
                && ResourceLoader.containsPoint(GameCanvas.pointerFrameX, GameCanvas.pointerFrameY, boxX, boxY, textWidth + 2 * padding, textHeight + 2 * padding)) {
            forward(step);
        } else if (GameCanvas.isKeyPressed(4100 | 16400)) {
            scrollPos = Math.max(0, scrollPos - step);
        }
    }

    /**
     * Select or a tap turns the page; on the last page it dismisses the text. True once
     * dismissed.
     */
    public boolean isDone() {
        if (pending != null && GameCanvas.isKeyPressed(327712 | 0x8000000) && !forward(pageLines())) {
            pending = null;
        }
        return pending == null;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, 0, 0, 0);
    }

    /**
     * Draws the current page in the box aligned inside the area by anchor, clipped to the box.
     */
    public void draw(Graphics g, int x, int y, int w, int h, int anchor) {
        int bw = textWidth + 2 * padding;
        int bh = textHeight + 2 * padding;
        x = boxX = ResourceLoader.alignX(bw, x, w, anchor);
        y = boxY = ResourceLoader.alignY(bh, y, h, anchor);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, bw, bh);
        int lh = lineHeight();
        for (int i = 0; i < pageLines() && scrollPos + i < lines.length; i++) {
            ResourceLoader.drawString(g, lines[scrollPos + i], color, shadow, x + padding, y + padding + i * lh, textWidth, lh, 0, kind == 2 ? 17 : 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
