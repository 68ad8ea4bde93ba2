import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers for packs, texts, records, drawing, numbers and platform calls.
 *
 * A pack (.pak) holds numbered entries: a big-endian u16 entry count N, then N s32 entry lengths,
 * then the entries' bytes in order. Images are PNG entries, texts UTF-8 with '\n' between lines.
 */
public final class ResourceLoader {
    public static MIDlet midlet;
    /**
     * The sprite image table (/img.pak), read once by SpriteBank.load.
     */
    public static Image[] images;
    /**
     * Loading progress 0..100; the loading bar eases towards it and ends at 100.
     */
    public static int progress;
    public static int frameCount;
    public static int fontHeight;
    private static Font font;
    private static byte[][] pak;
    private static final Random random = new Random();

    /**
     * Opens a pack for loadImage and readEntry; returns its entry count.
     */
    public static int openPak(String path) {
        pak = readPak(path);
        return pak.length;
    }

    public static void closePak() {
        pak = null;
    }

    public static Image loadImage(int entry) {
        return Image.createImage(pak[entry], 0, pak[entry].length);
    }

    public static byte[] readEntry(int entry) {
        return pak[entry];
    }

    public static byte[] readFile(String path, int entry) {
        return readPak(path)[entry];
    }

    private static byte[][] readPak(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            byte[][] entries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
            }
            for (int i = 0; i < entries.length; i++) {
                in.readFully(entries[i]);
            }
            in.close();
            return entries;
        } catch (Exception e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    public static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    public static String[] splitLines(byte[] data, char separator) {
        return split(decode(data), separator);
    }

    private static String[] split(String text, char separator) {
        int count = 1;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            lines[i] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
        }
        return lines;
    }

    // Record id n is record 1 of the store "rec" + n.
    public static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec" + id, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec" + id, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // --- Drawing -----------------------------------------------------------

    /**
     * Opaque colours fill directly; translucent ones are blended as an ARGB image row drawn down
     * the rectangle (MicroEmulator's drawRGB copies alpha instead of blending).
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        Image image = Image.createRGBImage(row, w, 1, true);
        for (int i = 0; i < h; i++) {
            g.drawImage(image, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        g.setColor(argb);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * A line with a filled head at (x2, y2): the head is headLength long and 2 * halfWidth wide,
     * and its back edges meet the shaft notch px behind the tip.
     */
    public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int halfWidth, int headLength, int notch, int argb) {
        drawLine(g, x1, y1, x2, y2, argb);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int length = Math.max(1, FixedMath.sqrt(dx * dx + dy * dy) >> 3);
        int bx = x2 - dx * headLength / length;
        int by = y2 - dy * headLength / length;
        int nx = x2 - dx * notch / length;
        int ny = y2 - dy * notch / length;
        int px = -dy * halfWidth / length;
        int py = dx * halfWidth / length;
        g.fillTriangle(x2, y2, bx + px, by + py, nx, ny);
        g.fillTriangle(x2, y2, bx - px, by - py, nx, ny);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int areaWidth, int areaHeight, int transform, int anchor) {
        int w = transform < 4 ? img.getWidth() : img.getHeight();
        int h = transform < 4 ? img.getHeight() : img.getWidth();
        drawImage(g, img, alignX(w, x, areaWidth, anchor), alignY(h, y, areaHeight, anchor), transform);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y) {
        w = Math.min(w, img.getWidth() - srcX);
        h = Math.min(h, img.getHeight() - srcY);
        if (w > 0 && h > 0) {
            g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A frame inside the rectangle: the corner image in each corner (mirrored to fit), the edge
     * image repeated along the four sides between them.
     */
    public static void drawBorder(Graphics g, Image edge, Image corner, int x, int y, int w, int h) {
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        int ew = edge.getWidth();
        int eh = edge.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x + cw, y, w - 2 * cw, h);
        for (int i = x + cw; i < x + w - cw; i += ew) {
            drawImage(g, edge, i, y, 0);
            drawImage(g, edge, i, y + h - eh, 1);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y + ch, w, h - 2 * ch);
        for (int i = y + ch; i < y + h - ch; i += ew) {
            drawImage(g, edge, x, i, 4);
            drawImage(g, edge, x + w - eh, i, 7);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        drawImage(g, corner, x, y, 0);
        drawImage(g, corner, x + w - cw, y, 2);
        drawImage(g, corner, x, y + h - ch, 1);
        drawImage(g, corner, x + w - cw, y + h - ch, 3);
    }

    public static int alignX(int size, int areaX, int areaWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return areaX + ((areaWidth - size) >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? areaX + areaWidth - size : areaX;
    }

    public static int alignY(int size, int areaY, int areaHeight, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return areaY + ((areaHeight - size) >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? areaY + areaHeight - size : areaY;
    }

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Lines split at '\n' form a block aligned in the area by anchor; each line is aligned the
     * same way across the block. Translucent text is drawn through an offscreen mask.
     */
    public static void drawString(Graphics g, String text, int argb, int shadowArgb, int x, int y, int areaWidth, int areaHeight, int lineSpacing, int anchor) {
        String[] lines = split(text, '\n');
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, stringWidth(lines[i]));
        }
        int lineHeight = fontHeight + lineSpacing;
        int top = alignY(lines.length * lineHeight - lineSpacing, y, areaHeight, anchor);
        int left = alignX(width, x, areaWidth, anchor);
        for (int i = 0; i < lines.length; i++) {
            int lineX = alignX(stringWidth(lines[i]), left, width, anchor);
            if (shadowArgb >>> 24 != 0) {
                drawTextLine(g, lines[i], lineX + 1, top + 1 + i * lineHeight, shadowArgb);
            }
            drawTextLine(g, lines[i], lineX, top + i * lineHeight, argb);
        }
    }

    private static void drawTextLine(Graphics g, String line, int x, int y, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 255) {
            g.setFont(font);
            g.setColor(argb);
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (alpha != 0 && line.length() > 0) {
            int w = stringWidth(line);
            Image mask = Image.createImage(w, fontHeight);
            Graphics mg = mask.getGraphics();
            mg.setFont(font);
            mg.setColor(0xFFFFFF);
            mg.drawString(line, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] pixels = new int[w * fontHeight];
            mask.getRGB(pixels, 0, w, 0, 0, w, fontHeight);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = ((pixels[i] & 0xFF) * alpha / 255) << 24 | (argb & 0xFFFFFF);
            }
            g.drawImage(Image.createRGBImage(pixels, w, fontHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int argb, int shadowArgb, int anchor) {
        drawString(g, text, argb, shadowArgb, x, y, 0, 0, 0, anchor);
    }

    /**
     * Draws text with images from the list, image i standing for the character first + i, the
     * run of images aligned in the area by anchor.
     */
    public static void drawFont(Graphics g, ImageList font, char first, int spacing, String text, int x, int y, int areaWidth, int areaHeight, int anchor, int transform) {
        int width = -spacing;
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.getImageWidth(text.charAt(i) - first) + spacing;
            height = Math.max(height, font.getImageHeight(text.charAt(i) - first));
        }
        int left = alignX(width, x, areaWidth, anchor);
        int top = alignY(height, y, areaHeight, anchor);
        for (int i = 0; i < text.length(); i++) {
            int index = text.charAt(i) - first;
            font.drawImage(g, index, left, top, transform);
            left += font.getImageWidth(index) + spacing;
        }
    }

    // --- Numbers -----------------------------------------------------------

    public static int randomBetween(int low, int high) {
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * True when any bit of mask is set: a ground (4) or air (8) state both pass the mask 12.
     */
    public static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    /**
     * Applies a MIDP transform (Sprite.TRANS_*) around (centerX, centerY) to the point (x, y), or,
     * when asRect is set, to the rectangle at (x, y) of the given size, returning its new top-left.
     */
    public static int[] transformPoint(int x, int y, int width, int height, int centerX, int centerY, int transform, boolean asRect) {
        int[] a = transformRelative(x - centerX, y - centerY, transform);
        if (asRect) {
            int[] b = transformRelative(x - centerX + width, y - centerY + height, transform);
            a[0] = Math.min(a[0], b[0]);
            a[1] = Math.min(a[1], b[1]);
        }
        a[0] += centerX;
        a[1] += centerY;
        return a;
    }

    private static int[] transformRelative(int x, int y, int transform) {
        // Transforms 4..7 swap the axes; then bit 0 negates the new x and bit 1 the new y. Below 4,
        // bit 1 mirrors x and bit 0 mirrors y.
        if (transform >= 4) {
            return new int[]{(transform & 1) != 0 ? -y : y, (transform & 2) != 0 ? -x : x};
        }
        return new int[]{(transform & 2) != 0 ? -x : x, (transform & 1) != 0 ? -y : y};
    }

    public static int readInt(byte[] data, int pos) {
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    public static boolean pointInRect(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px < right && py >= top && py < bottom;
    }

    public static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
        return pointInRect(px, py, x, y, x + width, y + height);
    }

    public static short[][] resizeArray(short[][] array, int index, int delta) {
        return (short[][]) resize(array, new short[array.length + delta][], index, delta);
    }

    public static int[][] resizeIntArrays(int[][] array, int index, int delta) {
        return (int[][]) resize(array, new int[array.length + delta][], index, delta);
    }

    /**
     * Copies array into result, which is delta longer: delta empty slots inserted at index
     * (delta > 0) or -delta slots removed there (delta < 0), as Sprite.resizeSpriteArray does.
     */
    static Object[] resize(Object[] array, Object[] result, int index, int delta) {
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, delta > 0 ? index : index - delta, result, delta > 0 ? index + delta : index, (delta > 0 ? array.length : array.length + delta) - index);
        return result;
    }

    public static Image getImage(Image[] source, int index) {
        return source[index];
    }

    // --- Platform ----------------------------------------------------------

    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * A 32-bit FNV-1a hash of the string's chars as 8 hex digits.
     */
    public static String encode(String data) {
        int hash = 0x811C9DC5;
        for (int i = 0; i < data.length(); i++) {
            hash = (hash ^ data.charAt(i)) * 0x01000193;
        }
        String hex = Integer.toHexString(hash);
        return "00000000".substring(hex.length()) + hex;
    }

    /**
     * GETs the url (spaces sent as %20); 1 when the answer's body is accept, else 0.
     */
    public static int verify(String url, String accept) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            escaped.append(c == ' ' ? "%20" : String.valueOf(c));
        }
        try {
            HttpConnection connection = (HttpConnection) Connector.open(escaped.toString());
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            in.close();
            connection.close();
            return decode(body.toByteArray()).trim().equals(accept) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The purchase: sends message as an SMS to number; 1 only when it was sent.
     */
    public static int runActivation(String number, String message) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(message);
            connection.send(sms);
            connection.close();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
