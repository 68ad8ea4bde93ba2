/*
 * Tests level rules, spawn collection, resource packs and drawing helpers against a SpriteBank
 * that loads map 0 once and is shared by every test. Tiles are 16 pixels, so row 16's top is y
 * 256. Distances passed to moveSprite are pixels shifted left by 6. Any test that adds to the
 * shared world removes it again, and tests needing fresh spawn state build their own SpriteBank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world's rules on level 0 (ground at row 16 with a gap at columns 20..22, a wall at column
 * 60 from row 14, a ledge of one-way tiles at row 13, columns 28..32), every template and map
 * through Sprite.create and SpriteBank, and ResourceLoader's packs, records and drawing.
 */
public class WorldTest {
    private static SpriteBank world;
    private static short[][] spawns;

    @BeforeClass
    public static void loadLevel0() throws Exception {
        Phone.start();
        world = new SpriteBank();
        // Each returned entry is a short array whose [0] is a template index and whose [1] and [2]
        // are its column and row, as the tests below read them.
        spawns = world.loadMap(0, 0, 100);
        world.reset();
        world.camera.setViewport(240, 320);
    }

    private static Sprite player(int x, int y) {
        // Template 0 is the player; entries naming it are counted as players below. The copy keeps
        // the template itself unmoved.
        Sprite s = world.templates[0].copy();
        s.setScreenPosition(x, y);
        return s;
    }

    private static int feet(Sprite s) {
        // Bottom edge in screen pixels, compared against tile row times 16.
        return s.screenY + s.piece.offsetBottom(0);
    }

    @Test
    public void everyTemplateAndMapLoads() {
        assertEquals(34, world.templates.length);
        // Every map must hold exactly one player entry, at least one template with effect 25 and
        // one with effect 32.
        for (int map = 0; map < 10; map++) {
            SpriteBank bank = new SpriteBank();
            short[][] entries = bank.loadMap(map, 0, 100);
            int players = 0;
            boolean exit = false;
            boolean checkpoint = false;
            for (int i = 0; i < entries.length; i++) {
                Sprite s = bank.templates[entries[i][0]];
                assertTrue(entries[i][1] >= 0 && entries[i][1] * bank.tileWidth < bank.mapWidth);
                players += entries[i][0] == 0 ? 1 : 0;
                exit |= s.effect == 25;
                checkpoint |= s.effect == 32;
            }
            assertTrue("map " + map, players == 1 && exit && checkpoint);
        }
    }

    @Test
    public void fallingLandsOnTheGroundAndWallsBlock() {
        Sprite s = player(100, 200);
        int hits = 0;
        // Adds 112 to speedY on each step and stops once bit 0 of the result is set, at most 40
        // steps; the landing must leave the feet at 256 and speedY at 0.
        for (int i = 0; i < 40 && (hits & 1) == 0; i++) {
            s.speedY += 112;
            hits = world.stepPhysics(s, new int[1], false, true, false);
        }
        assertEquals("landed on row 16", 16 * 16, feet(s));
        assertEquals(0, s.speedY);
        // Starts at x 920, 40 pixels short of the wall's left edge at 960; an 80-pixel move
        // returns 2 and ends with the right edge exactly at 960.
        s.setScreenPosition(60 * 16 - 40, 256);
        assertEquals(2, world.moveSprite(s, new int[1], true, 80 << 6, 0));
        assertEquals(60 * 16, s.screenX + s.piece.offsetEnd(0));
        // the gap: nothing holds the player there
        s.setScreenPosition(21 * 16 + 8, 256);
        assertFalse(world.hitsTiles(s, 0, 255, 3, true));
        s.moveBy(0, 64);
        assertFalse(world.hitsTiles(s, 0, 256, 3, true));
    }

    @Test
    public void ledgesHoldFromAboveOnly() {
        // Column 30 sits under the ledge at row 13 (y 208); one step at speedY -960 must raise the
        // feet more than 10 pixels without blocking.
        Sprite s = player(30 * 16, 14 * 16 + 30);
        s.speedY = -960;
        world.stepPhysics(s, new int[1], false, true, false);
        assertTrue("jumps up through the ledge", s.speedY < 0 && feet(s) < 14 * 16 + 30 - 10);
        // Dropping 20 pixels from just above returns 1 and stops the feet at 208, the ledge's top.
        s.setScreenPosition(30 * 16, 13 * 16 - 4);
        assertEquals(1, world.moveSprite(s, new int[1], true, 0, 20 << 6));
        assertEquals(13 * 16, feet(s));
    }

    @Test
    public void solidSpritesCarryWhatStandsOnThem() {
        // The lift goes into the shared world and is removed at the end, so later overlap counts
        // are not affected.
        Sprite lift = world.templates[21].copy();
        lift.setScreenPosition(300, 150);
        world.addSprite(lift);
        Sprite s = player(300, 100);
        assertEquals(1, world.moveSprite(s, new int[1], true, 0, 100 << 6));
        assertEquals(lift.screenY + lift.piece.offsetY(0), feet(s));
        // With the third argument false, a further 8-pixel drop reports no hit.
        assertFalse("the carry ignores solids", world.moveSprite(s, new int[1], false, 0, 8 << 6) != 0);
        assertEquals(1, world.countOverlaps(s));
        world.removeSprite(lift);
        assertEquals(0, world.countOverlaps(s));
    }

    @Test
    public void spawnsAreCollectedOnceAroundTheCamera() {
        SpriteBank bank = new SpriteBank();
        short[][] entries = bank.loadMap(0, 0, 100);
        bank.setupGrid(entries, 23, 31);
        short[] start = null;
        for (int i = 0; i < entries.length; i++) {
            start = entries[i][0] == 0 ? entries[i] : start;
        }
        // Removing the player's spawn means every collected entry must name another template.
        bank.removeSpawnAt(start[1], start[2]);
        // Columns are bounded by 7 + 11: the camera's x 120 is in column 7, plus the 11 passed in.
        short[][] first = bank.collectEntries(120, 160, 11, 15);
        assertTrue(first.length > 0);
        for (int i = 0; i < first.length; i++) {
            assertTrue(first[i][0] != 0 && first[i][1] <= 7 + 11);
        }
        // A second call at the same spot returns nothing, so each spawn is handed out once.
        assertEquals(0, bank.collectEntries(120, 160, 11, 15).length);
        // Moving the camera 30 tiles right (column 37) yields only entries beyond column 18 and
        // within 37 + 11.
        short[][] later = bank.collectEntries(120 + 30 * 16, 160, 11, 15);
        for (int i = 0; i < later.length; i++) {
            assertTrue(later[i][1] > 18 && later[i][1] <= 37 + 11);
        }
        bank.clearObjects();
        // clearObjects makes the first batch collectable again, with the same count.
        assertEquals(first.length, bank.collectEntries(120, 160, 11, 15).length);
    }

    @Test
    public void packsAndRecords() {
        assertEquals(44, ResourceLoader.splitLines(ResourceLoader.readFile("/s.pak", 2), '\n').length);
        assertEquals(22, ResourceLoader.openPak("/menu.pak"));
        assertNotNull(ResourceLoader.loadImage(18));
        ResourceLoader.closePak();
        // Record 7 starts absent, and the second save replaces the first: length 1, value 3.
        assertNull(ResourceLoader.loadRecord(7));
        ResourceLoader.saveRecord(7, new byte[]{1, 2});
        ResourceLoader.saveRecord(7, new byte[]{3});
        assertEquals(1, ResourceLoader.loadRecord(7).length);
        assertEquals(3, ResourceLoader.loadRecord(7)[0]);
    }

    @Test
    public void translucentFillsBlendAndImagesAlign() {
        Image canvas = Image.createImage(40, 40);
        Graphics g = canvas.getGraphics();
        ResourceLoader.fillRect(g, 0, 0, 40, 40, 0xFF000000);
        // Alpha 0x80 over opaque black leaves red near 128, hence the 100..150 window; pixel 30 of
        // row 0 lies outside the fill and stays black.
        ResourceLoader.fillRect(g, 0, 0, 20, 40, 0x80FF0000);
        Image dot = Image.createImage(4, 4);
        // A new mutable image is white; anchored bottom-right in the 40x40 area it covers 36..39,
        // so (39,39) is white and (35,35) stays black.
        ResourceLoader.drawImage(g, dot, 0, 0, 40, 40, 0, Graphics.BOTTOM | Graphics.RIGHT);
        int[] pixels = new int[40 * 40];
        canvas.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        int red = (pixels[0] >> 16) & 0xFF;
        assertTrue("half red over black: " + Integer.toHexString(pixels[0]), red > 100 && red < 150);
        assertEquals(0, pixels[30] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[39 * 40 + 39] & 0xFFFFFF);
        assertEquals(0, pixels[35 * 40 + 35] & 0xFFFFFF);
    }
}
