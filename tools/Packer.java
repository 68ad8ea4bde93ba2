/*
 * Builds the game's .pak files from text sources: data/packs.txt lists packs of solid-colour
 * images, text files and square-wave tones, while sprites.txt, tiles.txt and the numbered map
 * files produce spr.pak and map.pak. Every pak is written the same way: a short entry count, an
 * int length per entry, then the entries back to back. The shared images list gathers the PNGs
 * that sprite templates and tile kinds refer to by index, in the order they are read, so sprites()
 * must run before maps() and both before img.pak is written.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Rebuilds src/main/resources/*.pak from the readable sources in data/ (see the comments at the
 * top of each source). Run from the project root: java tools/Packer.java
 */
public class Packer {
    /**
     * Template.start and the tile kind table store positions in this list, so the order of
     * additions fixes those indices.
     */
    static final List<byte[]> images = new ArrayList<>(); // img.pak entries

    public static void main(String[] args) throws IOException {
        String pack = null;
        List<byte[]> entries = new ArrayList<>();
        // A "pack name" line writes the pack gathered so far and starts a fresh entry list; the
        // last pack is written after the loop.
        for (String line : lines("data/packs.txt")) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "pack" -> {
                    if (pack != null) write(pack, entries);
                    pack = w[1];
                    entries = new ArrayList<>();
                }
                // image takes a WxH size and a #RRGGBB colour; tone takes a frequency in Hz and a
                // sample count.
                case "image" -> entries.add(png(w[1], w[2]));
                case "text" -> entries.add(text("data/text/" + w[1]));
                case "tone" -> entries.add(wav(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
                default -> throw new IOException("packs.txt: " + line);
            }
        }
        write(pack, entries);
        write("spr.pak", sprites());
        write("map.pak", maps());
        write("img.pak", images);
    }

    /** One sprite template in Sprite.readData's format; its images lie together in img.pak. */
    static class Template {
        /**
         * start is taken when the T line is read, so it is the index at which this template's
         * following img lines will land.
         */
        final int shiftLayer, effect, start = images.size();
        final int[] counts = new int[3]; // frames, sequences, collision tables
        final List<String> names = new ArrayList<>();
        final ByteArrayOutputStream[] parts = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};

        Template(int group, int layer, int effect) {
            // Group in the high nibble, layer in the low one: group 2, layer 3 gives 0x23.
            shiftLayer = group << 4 | layer;
            this.effect = effect;
        }

        byte[] toBytes() {
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            t.writeBytes(bytes(names.size(), 0, start, names.size())); // one (group 0, start, count) triple
            for (int i = 0; i < 3; i++) {
                // Each of the three sections is its line count as one byte, then its bytes:
                // frames, then sequences, then collision tables.
                t.write(counts[i]);
                t.writeBytes(parts[i].toByteArray());
            }
            // layer flags 0x04 (build the mirrored layer 2), group << 4 | drawLayer, effect,
            // then the lengths of extraBytes, extraShorts and extraInts
            t.writeBytes(bytes(0x04, shiftLayer, effect, 6, 3, 2));
            return t.toByteArray();
        }
    }

    static List<byte[]> sprites() throws IOException {
        List<Template> list = new ArrayList<>();
        Template t = null;
        for (String line : lines("data/sprites.txt")) {
            String[] w = line.split("\\s+"), c = line.split(":");
            // 0, 1 or 2 for frame, seq or rects lines; -1 for anything else.
            int kind = List.of("frame", "seq", "rects").indexOf(w[0]);
            if (w[0].equals("T")) {
                // Group, layer and effect are read from word positions 4, 6 and 8 of the T line.
                list.add(t = new Template(Integer.parseInt(w[4]), Integer.parseInt(w[6]), Integer.parseInt(w[8])));
            } else if (w[0].equals("img")) {
                t.names.add(w[1]);
                images.add(png(w[2], w[3]));
            } else if (kind < 0 || Integer.parseInt(w[1].replace(":", "")) != t.counts[kind]++) {
                throw new IOException("sprites.txt: " + line);
            } else if (kind == 0) { // frame N rects T: img x y [transform] ; ...
                ByteArrayOutputStream f = t.parts[0];
                String[] items = c[1].split(";");
                // The rects table number from "frame N rects T:", then the number of items.
                f.write(Integer.parseInt(w[3].replace(":", "")));
                f.write(items.length);
                for (String item : items) {
                    String[] p = item.trim().split("\\s+");
                    // Each item is the image's index among this template's img names, x, y, and a
                    // transform that defaults to 0.
                    f.writeBytes(bytes(t.names.indexOf(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), p.length > 3 ? Integer.parseInt(p[3]) : 0));
                }
            } else if (kind == 1) { // seq N: frame ids, a*k repeats a k times
                ByteArrayOutputStream ids = new ByteArrayOutputStream();
                for (String id : c[1].trim().split("\\s+")) {
                    // Appending "*1" gives a count to bare ids: "1*2" splits into 1, 2, 1 and
                    // repeats 1 twice, so "0 1*2 2" writes 4 then 0 1 1 2.
                    String[] r = (id + "*1").split("\\*");
                    for (int i = Integer.parseInt(r[1]); i > 0; i--) ids.write(Integer.parseInt(r[0]));
                }
                t.parts[1].write(ids.size());
                t.parts[1].writeBytes(ids.toByteArray());
            } else { // rects N: flags x y w h | ...
                DataOutputStream d = new DataOutputStream(t.parts[2]);
                String[] items = c[1].split("\\|");
                d.write(items.length);
                for (String item : items) {
                    String[] r = item.trim().split("\\s+");
                    // Flags are hex and take four bytes; x, y, w and h take one byte each.
                    d.writeInt(Integer.parseInt(r[0], 16));
                    d.write(bytes(Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), Integer.parseInt(r[4])));
                }
            }
        }
        List<byte[]> out = new ArrayList<>();
        for (Template each : list) out.add(each.toBytes());
        return out;
    }

    /** data/maps/N.txt: legend lines "char template facing stride", then "map" and the rows. */
    static List<byte[]> maps() throws IOException {
        // A map character's index in kinds plus one is its tile byte, so a character that is not a
        // tile kind writes 0.
        String kinds = "";
        ByteArrayOutputStream kindTable = new ByteArrayOutputStream();
        DataOutputStream k = new DataOutputStream(kindTable);
        for (String line : lines("data/tiles.txt")) {
            String[] w = line.split("\\s+");
            kinds += w[0];
            // Per tile kind: a short index into images, then one byte taken from the line's second
            // word.
            k.writeShort(images.size());
            k.write(Integer.parseInt(w[1]));
            images.add(png(w[2], w[3]));
        }
        List<byte[]> out = new ArrayList<>();
        // Maps are numbered from 0 and read until the first missing file.
        for (int m = 0; Files.exists(Path.of("data/maps/" + m + ".txt")); m++) {
            Map<Character, String[]> legend = new HashMap<>();
            List<String> rows = new ArrayList<>();
            for (String line : lines("data/maps/" + m + ".txt")) {
                // Lines before "map" are legend entries keyed by their first character; the "map"
                // line and every line after it are rows, and remove(0) then drops the "map" line.
                if (!rows.isEmpty() || line.equals("map")) rows.add(line);
                else legend.put(line.charAt(0), line.split("\\s+"));
            }
            rows.remove(0);
            int columns = 0;
            // The widest row sets the width; shorter rows are padded with '.'.
            for (String r : rows) columns = Math.max(columns, r.length());
            ByteArrayOutputStream b = new ByteArrayOutputStream(), spawns = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b), s = new DataOutputStream(spawns);
            // Layout: tile width and height 16, columns, rows, kind count, kind table, one byte
            // per cell row by row, then the spawn count and spawns.
            d.write(16);
            d.write(16);
            d.writeShort(columns);
            d.writeShort(rows.size());
            d.write(kinds.length());
            d.write(kindTable.toByteArray());
            int n = 0;
            for (int y = 0; y < rows.size(); y++) {
                for (int x = 0; x < columns; x++) {
                    char c = x < rows.get(y).length() ? rows.get(y).charAt(x) : '.';
                    // A character may be both a tile kind and a legend entry, giving a tile and a
                    // spawn in one cell.
                    d.write(kinds.indexOf(c) + 1);
                    String[] e = legend.get(c);
                    if (e != null) {
                        n++;
                        // Each spawn is five shorts: legend template, column, row, then the
                        // legend's facing and stride; Integer.decode also accepts 0x-prefixed
                        // values.
                        for (int v : new int[] {Integer.decode(e[1]), x, y, Integer.decode(e[2]), Integer.decode(e[3])}) s.writeShort(v);
                    }
                }
            }
            d.writeShort(n);
            d.write(spawns.toByteArray());
            out.add(b.toByteArray());
        }
        return out;
    }

    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String s : Files.readAllLines(Path.of(file))) {
            // Cuts everything from "//" on and trims; blank lines are dropped.
            s = (s.contains("//") ? s.substring(0, s.indexOf("//")) : s).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Only the low 8 bits survive: 300 becomes 44, and -1 reads back as 255 unsigned.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] png(String size, String colour) throws IOException {
        String[] wh = size.split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        int[] pixels = new int[w * h];
        // The colour's first character is skipped; the rest is parsed as hex RGB.
        Arrays.fill(pixels, Integer.parseInt(colour.substring(1), 16));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    static byte[] text(String file) throws IOException {
        // Carriage returns and trailing newlines are removed, so splitting on '\n' gives no empty
        // last line.
        String s = Files.readString(Path.of(file)).replace("\r", "");
        while (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] wav(int hz, int samples) {
        // A 44-byte WAV header, then one byte per sample: PCM, mono, 8000 Hz, 8 bits.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        // i*hz*2/8000 counts half periods and its parity picks the high or low level around the
        // 0x80 midpoint; at 1000 Hz that is i/4, so samples 0..3 are 0xB0 and 4..7 are 0x50.
        for (int i = 0; i < samples; i++) b.put((byte) (i * hz * 2 / 8000 % 2 == 0 ? 0xB0 : 0x50));
        return b.array();
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        // The path is relative to the project root. Entry k starts 2 + 4 * count bytes in, plus
        // the lengths of the entries before it.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream("src/main/resources/" + name))) {
            o.writeShort(entries.size());
            for (byte[] e : entries) o.writeInt(e.length);
            for (byte[] e : entries) o.write(e);
        }
    }
}
