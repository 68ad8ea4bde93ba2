import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's world: the sprite templates (/spr.pak, one an entry, images from /img.pak), the
 * tile map, the live sprites by group (a sprite's group), tile and solid collision, and the
 * spawn entries streamed in around the camera.
 *
 * A /map.pak entry: u8 tile width, u8 tile height, u16 columns, u16 rows, u8 kind count K, per kind
 * 1..K a u16 image and a u8 solidity (0 none, 1 solid, 2 solid from above only), the tile kinds row
 * by row (0 empty), a u16 spawn count and per spawn five s16: template, tile x, tile y, facing and
 * stride.
 */
public final class SpriteBank {
    public Sprite[] templates;
    public Sprite[][] groups = new Sprite[10][0];
    public Camera camera;
    public int tileWidth = 16;
    public int tileHeight = 16;
    // map size in pixels
    public int mapWidth;
    public int mapHeight;
    private int columns;
    private byte[] tiles = new byte[0];
    private Image[] tileImages;
    private byte[] solidity;
    private short[][] spawns = new short[0][];
    private boolean[] collected = new boolean[0];
    private int gridWidth;
    private int gridHeight;
    // the tiles around the view, redrawn when the view moves onto other tiles
    private Image layer;
    private int layerColumn = -1;
    private int layerRow;

    /**
     * Makes groupCount empty groups and the templates, reading the image table first when it is
     * null; loading progress goes on to toProgress.
     */
    public final void load(int groupCount, Image[] images, short toProgress) {
        groups = new Sprite[groupCount][0];
        if (images == null) {
            images = ResourceLoader.images = new Image[ResourceLoader.openPak("/img.pak")];
            for (int i = 0; i < images.length; i++) {
                images[i] = ResourceLoader.loadImage(i);
            }
            ResourceLoader.closePak();
        }
        int from = ResourceLoader.progress;
        templates = new Sprite[ResourceLoader.openPak("/spr.pak")];
        for (int i = 0; i < templates.length; i++) {
            templates[i] = Sprite.create(ResourceLoader.readEntry(i), images, new short[]{0});
            ResourceLoader.progress = from + (toProgress - from) * (i + 1) / templates.length;
        }
        ResourceLoader.closePak();
    }

    /**
     * Loads the templates and map number map, taking the loading progress from fromProgress to
     * toProgress, and returns the map's spawn entries.
     */
    public final short[][] loadMap(int map, int fromProgress, int toProgress) {
        ResourceLoader.progress = fromProgress;
        load(10, ResourceLoader.images, (short) ((fromProgress + toProgress) >> 1));
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readFile("/map.pak", map)));
            tileWidth = in.readUnsignedByte();
            tileHeight = in.readUnsignedByte();
            columns = in.readUnsignedShort();
            int rows = in.readUnsignedShort();
            mapWidth = columns * tileWidth;
            mapHeight = rows * tileHeight;
            int kinds = in.readUnsignedByte();
            tileImages = new Image[kinds + 1];
            solidity = new byte[kinds + 1];
            for (int k = 1; k <= kinds; k++) {
                tileImages[k] = ResourceLoader.images[in.readUnsignedShort()];
                solidity[k] = in.readByte();
            }
            in.readFully(tiles = new byte[columns * rows]);
            short[][] entries = new short[in.readUnsignedShort()][5];
            for (int i = 0; i < entries.length; i++) {
                for (int j = 0; j < 5; j++) {
                    entries[i][j] = in.readShort();
                }
            }
            ResourceLoader.progress = toProgress;
            return entries;
        } catch (IOException e) {
            throw new RuntimeException("map " + map + ": " + e);
        }
    }

    /**
     * Gives the world a camera and marks the tile layer for redrawing.
     */
    public final void reset() {
        if (camera == null) {
            camera = new Camera(mapWidth, mapHeight);
        }
        layerColumn = -1;
    }

    /**
     * Drops the camera and the tile layer until the next reset.
     */
    public final void unload() {
        camera = null;
        layer = null;
    }

    public final void clearObjects() {
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Sprite[0];
        }
        collected = new boolean[spawns.length];
    }

    public final void addSprite(Sprite sprite) {
        addToGroup(sprite.group, sprite);
    }

    public final void addToGroup(int group, Sprite sprite) {
        groups[group] = Sprite.resizeSpriteArray(groups[group], groups[group].length, 1);
        groups[group][groups[group].length - 1] = sprite;
    }

    public final void removeAt(int group, int index) {
        groups[group] = Sprite.resizeSpriteArray(groups[group], index, -1);
    }

    public final void removeSprite(Sprite sprite) {
        for (int group = 0; group < groups.length; group++) {
            for (int i = groups[group].length - 1; i >= 0; i--) {
                if (groups[group][i] == sprite) {
                    removeAt(group, i);
                    return;
                }
            }
        }
    }

    // --- Spawn streaming ---------------------------------------------------

    /**
     * Takes the map's spawn entries; the area collected around the camera is width x height tiles.
     */
    public final void setupGrid(short[][] entries, int width, int height) {
        spawns = entries;
        collected = new boolean[entries.length];
        gridWidth = width;
        gridHeight = height;
    }

    /**
     * The entry on this tile is taken for good (the player's own, or an NPC once met), so it is
     * never collected again.
     */
    public final void removeSpawnAt(int tileX, int tileY) {
        for (int i = spawns.length - 1; i >= 0; i--) {
            if (spawns[i][1] == tileX && spawns[i][2] == tileY) {
                short[][] entries = new short[spawns.length - 1][];
                boolean[] flags = new boolean[spawns.length - 1];
                System.arraycopy(spawns, 0, entries, 0, i);
                System.arraycopy(spawns, i + 1, entries, i, entries.length - i);
                System.arraycopy(collected, 0, flags, 0, i);
                System.arraycopy(collected, i + 1, flags, i, flags.length - i);
                spawns = entries;
                collected = flags;
            }
        }
    }

    /**
     * Returns the entries within countX, countY tiles of the tile at (centerX, centerY) that were
     * not collected before; clearObjects makes every entry new again.
     */
    public final short[][] collectEntries(int centerX, int centerY, int countX, int countY) {
        int left = centerX / tileWidth - countX;
        int top = centerY / tileHeight - countY;
        int count = 0;
        boolean[] inside = new boolean[spawns.length];
        for (int i = 0; i < spawns.length; i++) {
            inside[i] = !collected[i] && spawns[i][1] >= left && spawns[i][1] < left + gridWidth && spawns[i][2] >= top && spawns[i][2] < top + gridHeight;
            if (inside[i]) {
                count++;
            }
        }
        short[][] result = new short[count][];
        for (int i = 0; i < spawns.length; i++) {
            if (inside[i]) {
                collected[i] = true;
                result[--count] = spawns[i];
            }
        }
        return result;
    }

    /**
     * Marks the sprites in the view centred on (centerX, centerY) enabled and the others not.
     * True when the view has moved onto other tiles than the layer holds.
     */
    public final boolean scrollTo(int centerX, int centerY) {
        int left = centerX - (camera.worldWidth >> 1);
        int top = centerY - (camera.worldHeight >> 1);
        for (int group = 0; group < groups.length; group++) {
            for (int i = 0; i < groups[group].length; i++) {
                Sprite s = groups[group][i];
                s.enabled = s.screenX + s.boundsRight > left && s.screenX + s.boundsLeft < left + camera.worldWidth
                        && s.screenY + s.boundsBottom > top && s.screenY + s.boundsTop < top + camera.worldHeight;
            }
        }
        return layer == null || left / tileWidth != layerColumn || top / tileHeight != layerRow;
    }

    // --- Collision ---------------------------------------------------------

    private int tileAt(int column, int row) {
        if (column < 0 || column >= columns || row < 0 || row * columns >= tiles.length) {
            return 0;
        }
        return tiles[row * columns + column];
    }

    /**
     * True when rectangle piece of the sprite overlaps a tile whose solidity is in mask. A tile
     * solid from above only counts when fromAbove and the rectangle's bottom came down across the
     * tile's top since oldY.
     */
    public final boolean hitsTiles(Sprite sprite, int piece, int oldY, int mask, boolean fromAbove) {
        int left = sprite.screenX + sprite.piece.offsetX(piece);
        int top = sprite.screenY + sprite.piece.offsetY(piece);
        int right = left + sprite.piece.width(piece) - 1;
        int bottom = top + sprite.piece.height(piece);
        for (int row = top / tileHeight; row <= (bottom - 1) / tileHeight; row++) {
            for (int column = left / tileWidth; column <= right / tileWidth; column++) {
                int kind = solidity[tileAt(column, row)];
                if ((kind & mask) != 0 && (kind != 2 || !fromAbove || crossed(oldY + sprite.piece.offsetBottom(piece), bottom, row * tileHeight))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean crossed(int oldBottom, int bottom, int surface) {
        return oldBottom <= surface && bottom > surface;
    }

    /**
     * As hitsTiles, against the solid sprites: those whose rectangle solidPiece has flags in mask
     * (1 solid, 2 from above only). The hit sprite's index in its group goes to hit[0].
     */
    public final boolean hitsSolids(Sprite sprite, int piece, int oldY, int[] hit, int solidPiece, int mask, boolean fromAbove) {
        for (int group = 0; group < groups.length; group++) {
            for (int i = 0; i < groups[group].length; i++) {
                Sprite solid = groups[group][i];
                int kind = solid.piece.count > solidPiece ? solid.piece.flags[solidPiece] & 3 : 0;
                if (solid != sprite && (kind & mask) != 0 && Sprite.collides(sprite, piece, solid, solidPiece, false)
                        && (kind != 2 || !fromAbove || crossed(oldY + sprite.piece.offsetBottom(piece), sprite.screenY + sprite.piece.offsetBottom(piece), solid.screenY + solid.piece.offsetY(solidPiece)))) {
                    hit[0] = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The number of solid sprites overlapping the sprite's body.
     */
    public final int countOverlaps(Sprite sprite) {
        int count = 0;
        for (int group = 0; group < groups.length; group++) {
            for (int i = 0; i < groups[group].length; i++) {
                Sprite solid = groups[group][i];
                if (solid != sprite && (solid.piece.flags[0] & 3) != 0 && Sprite.collides(sprite, 0, solid, 0, false)) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean blocked(Sprite sprite, int[] hit, boolean solids, int oldY) {
        return hitsTiles(sprite, 0, oldY, 3, true) || solids && hitsSolids(sprite, 0, oldY, hit, 0, 3, true);
    }

    /**
     * Moves the sprite by (dx, dy) in fixed point, a pixel at a time, x first, stopping at tiles
     * and, with solids, at solid sprites. Returns 1 when stopped going down, 16 going up, 2 going
     * sideways.
     */
    public final int moveSprite(Sprite sprite, int[] hit, boolean solids, int dx, int dy) {
        int result = 0;
        int targetX = sprite.preciseX + dx;
        for (int step = dx > 0 ? 1 : -1; sprite.screenX != FixedMath.toInt(targetX); ) {
            sprite.setPosition((sprite.screenX + step) << 6, sprite.preciseY);
            if (blocked(sprite, hit, solids, sprite.screenY)) {
                sprite.setPosition((sprite.screenX - step) << 6, sprite.preciseY);
                result |= 2;
                break;
            }
        }
        if ((result & 2) == 0) {
            sprite.setPosition(targetX, sprite.preciseY);
        }
        int targetY = sprite.preciseY + dy;
        for (int step = dy > 0 ? 1 : -1; sprite.screenY != FixedMath.toInt(targetY); ) {
            int oldY = sprite.screenY;
            sprite.setPosition(sprite.preciseX, (oldY + step) << 6);
            if (blocked(sprite, hit, solids, oldY)) {
                sprite.setPosition(sprite.preciseX, oldY << 6);
                return result | (step > 0 ? 1 : 16);
            }
        }
        sprite.setPosition(sprite.preciseX, targetY);
        return result;
    }

    private boolean supported(Sprite sprite, boolean solids) {
        int y = sprite.preciseY;
        boolean stands = moveSprite(sprite, new int[1], solids, 0, 64) != 0;
        sprite.setPosition(sprite.preciseX, y);
        return stands;
    }

    public final void applyPhysics(Sprite sprite, int[] hit, boolean ledges, boolean solids) {
        stepPhysics(sprite, hit, ledges, solids, false);
    }

    /**
     * Moves the sprite by its speed. A blocked axis loses its speed, or reverses it when bouncing;
     * with ledges a sprite on the ground stops at an edge instead of walking off (result bit 4).
     */
    public final int stepPhysics(Sprite sprite, int[] hit, boolean ledges, boolean solids, boolean bounce) {
        int x = sprite.preciseX;
        boolean grounded = ledges && supported(sprite, solids);
        int result = moveSprite(sprite, hit, solids, sprite.speedX, 0);
        if (grounded && !supported(sprite, solids)) {
            sprite.setPosition(x, sprite.preciseY);
            result |= 4;
        }
        if (result != 0) {
            sprite.speedX = bounce ? -sprite.speedX : 0;
        }
        int vertical = moveSprite(sprite, hit, solids, 0, sprite.speedY);
        if (vertical != 0) {
            sprite.speedY = bounce ? -sprite.speedY : 0;
        }
        return result | vertical;
    }

    /**
     * Indexes (highest first) of the sprites in list whose rectangle otherPiece meets the
     * sprite's rectangle piece; at most limit of them unless limit is -1.
     */
    public final byte[] findHits(Sprite sprite, int piece, Sprite[] list, int otherPiece, int limit, boolean precise, boolean enabledOnly) {
        byte[] found = new byte[list.length];
        int count = 0;
        for (int i = list.length - 1; i >= 0 && count != limit; i--) {
            if ((list[i].enabled || !enabledOnly) && Sprite.collides(sprite, piece, list[i], otherPiece, precise)) {
                found[count++] = (byte) i;
            }
        }
        byte[] hits = new byte[count];
        System.arraycopy(found, 0, hits, 0, count);
        return hits;
    }

    // --- Drawing -----------------------------------------------------------

    /**
     * The tile layer, then every group's sprites, by draw layer (drawLayer) and group.
     */
    public final void drawWorld(Graphics g) {
        int column = camera.x / tileWidth;
        int row = camera.y / tileHeight;
        if (layer == null || column != layerColumn || row != layerRow) {
            if (layer == null) {
                layer = Image.createImage(camera.worldWidth + tileWidth, camera.worldHeight + tileHeight);
            }
            Graphics lg = layer.getGraphics();
            lg.setColor(0);
            lg.fillRect(0, 0, layer.getWidth(), layer.getHeight());
            for (int r = 0; r * tileHeight < layer.getHeight(); r++) {
                for (int c = 0; c * tileWidth < layer.getWidth(); c++) {
                    int kind = tileAt(column + c, row + r);
                    if (kind != 0) {
                        lg.drawImage(tileImages[kind], c * tileWidth, r * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            layerColumn = column;
            layerRow = row;
        }
        g.drawImage(layer, camera.toScreenX(column * tileWidth), camera.toScreenY(row * tileHeight), Graphics.TOP | Graphics.LEFT);
        for (int z = 0; z < 16; z++) {
            for (int group = 0; group < groups.length; group++) {
                for (int i = 0; i < groups[group].length; i++) {
                    if (groups[group][i].drawLayer == z) {
                        groups[group][i].paint(g, camera.offsetX - camera.x, camera.offsetY - camera.y);
                    }
                }
            }
        }
    }
}
