/*
 * Builds animated, multi-part sprites from a packed byte record: readImages collects the part
 * images, and readData reads frames, sequences and collision tables into layer 0, then derives
 * each transformed layer that the record flags. A frame is a list of parts, each holding an image
 * index, an x and y offset and a transform, and a sequence lists frame ids. Setting a sequence, a
 * frame or a layer all lead to updateFrameData, which caches the frame's bounding box and
 * collision piece. Positions are kept both as fixed-point values and as whole screen values, and
 * copies share the parsed tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int offscreenTimer = 0;
    public int modeTimer = 0;
    public byte mode;
    public byte nextMode;
    public ImageList images;
    /**
     * Value 4 makes paint draw a line from the top of the screen down to the sprite.
     */
    public byte effect;
    /**
     * Bounds of the current frame relative to screenX and screenY, set by updateFrameData as the
     * union of all part rectangles.
     */
    public byte boundsLeft;
    public byte boundsTop;
    public byte boundsRight;
    public byte boundsBottom;
    public short screenX;
    public short screenY;
    public short extra;
    /**
     * Current layer (0 to 7) used to index offsetsX, offsetsY, transforms and pieceTable; -1 until
     * the first frame update.
     */
    public byte variant;
    public boolean visible;
    public boolean enabled;
    public byte group;
    public byte stride;
    public byte drawLayer;
    public short spawnTileX;
    public short spawnTileY;
    public Sprite parent;
    /**
     * Collision set of the current frame in the current layer.
     */
    public Collision piece;
    /**
     * Indexed [layer][slot]; each frame picks its slot through pieceSlots.
     */
    private Collision[][] pieceTable;
    /**
     * [frame][part] image indices into images, shared by all layers.
     */
    public byte[][] partImages;
    private byte[] pieceSlots;
    /**
     * Indexed [layer][frame][part]; layer 0 comes from the record, and other layers are filled
     * only when their flag is set.
     */
    public byte[][][] offsetsX;
    public byte[][][] offsetsY;
    public byte[][][] transforms;
    public byte[][] sequences;
    public byte sequenceIndex;
    public byte frameIndex;
    public byte[] extraBytes;
    public short[] extraShorts;
    public int[] extraInts;
    public int speedX;
    public int speedY;
    public short orientation;
    public byte state;
    /**
     * Fixed-point position; setScreenPosition stores 64 units per pixel (x << 6).
     */
    public int preciseX;
    public int preciseY;
    public int preciseZ;
    /**
     * rotationTable[a][b] is the layer reached by applying transform b on top of layer a; row 0
     * and column 0 leave the other index unchanged, and [1][2] gives 3.
     */
    private static final byte[][] rotationTable;
    
    /**
     * data[0] is the total image count, followed by three-byte entries (group, start, count), each
     * adding count consecutive images from imageOffsets[group] + start until the total is used up;
     * entry 2, 5, 3 adds the source images at offsets[2] + 5, + 6 and + 7.
     */
    private void readImages(final byte[] data, final Image[] sourceImages, final short[] imageOffsets) {
        int pos = 1;
        int remaining = data[0] & 0xFF;
        final ImageList images = new ImageList();
        this.images = images;
        while (remaining > 0) {
            final int group = data[pos++] & 0xFF;
            final int start = data[pos++] & 0xFF;
            final int count = data[pos++] & 0xFF;
            for (int i = 0; i < count; ++i) {
                images.add(ResourceLoader.getImage(sourceImages, imageOffsets[group] + start + i));
            }
            remaining -= count;
        }
    }
    
    private void readData(final byte[] data) {
        int pos = 0;
        int remaining = data[pos++] & 0xFF;
        // skip the image table already consumed by readImages
        while (remaining > 0) {
            // Each entry is three bytes: step over group and start, then subtract its count.
            pos += 2;
            remaining -= (data[pos++] & 0xFF);
        }
        // Each frame is a collision slot byte, a part count, then four bytes per part (image, x,
        // y, transform); offsets and transforms stay signed.
        final int frameCount = data[pos++] & 0xFF;
        this.partImages = new byte[frameCount][];
        this.pieceSlots = new byte[frameCount];
        this.offsetsX[0] = new byte[frameCount][];
        this.offsetsY[0] = new byte[frameCount][];
        this.transforms[0] = new byte[frameCount][];
        for (int frame = 0; frame < frameCount; ++frame) {
            this.pieceSlots[frame] = data[pos++];
            final int partCount = data[pos++] & 0xFF;
            this.partImages[frame] = new byte[partCount];
            this.offsetsX[0][frame] = new byte[partCount];
            this.offsetsY[0][frame] = new byte[partCount];
            this.transforms[0][frame] = new byte[partCount];
            for (int part = 0; part < partCount; ++part) {
                this.partImages[frame][part] = data[pos++];
                this.offsetsX[0][frame][part] = data[pos++];
                this.offsetsY[0][frame][part] = data[pos++];
                this.transforms[0][frame][part] = data[pos++];
            }
        }
        final int sequenceCount = data[pos++] & 0xFF;
        this.sequences = new byte[sequenceCount][];
        for (int sequence = 0; sequence < sequenceCount; ++sequence) {
            // The length is read as a signed byte, so a sequence holds at most 127 frame ids.
            final byte length = data[pos++];
            System.arraycopy(data, pos, this.sequences[sequence] = new byte[length], 0, length);
            pos += length;
        }
        final int tableCount = data[pos++] & 0xFF;
        this.pieceTable[0] = new Collision[tableCount];
        for (int table = 0; table < tableCount; ++table) {
            final int rectCount = data[pos++] & 0xFF;
            this.pieceTable[0][table] = new Collision();
            for (int rect = 0; rect < rectCount; ++rect) {
                // Each rectangle takes eight bytes: an int read at pos, then four single bytes;
                // pos += 4 lands on the first of those, and the ++pos after the call steps past
                // the last.
                this.pieceTable[0][table].add(ResourceLoader.readInt(data, pos), new byte[] { data[pos += 4], data[++pos], data[++pos], data[++pos] });
                ++pos;
            }
        }
        // Bit n, for n from 1 to 7, builds layer n; layer 0 is the parsed data itself.
        final byte layerFlags = data[pos++];
        for (int layer = 1; layer < 8; ++layer) {
            if (ResourceLoader.hasBits(layerFlags, 1 << layer)) {
                this.buildLayer(layer);
            }
        }
        // variant is still -1 here, so the early return in updateFrameData cannot trigger and
        // frame 0's bounds and piece are computed; sequence 0 must hold at least one frame.
        this.updateFrameData(0, 0, 0);
        // One byte packs two values: 0x3A gives drawLayer 10 and group 3.
        this.drawLayer = (byte)(data[pos] & 0xF);
        this.group = (byte)((data[pos++] & 0xFF) >>> 4);
        this.effect = data[pos++];
        // These last three bytes only size the extra arrays, whose elements start at zero.
        this.extraBytes = new byte[data[pos++] & 0xFF];
        this.extraShorts = new short[data[pos++] & 0xFF];
        this.extraInts = new int[data[pos] & 0xFF];
    }
    
    // derives the offsets, transforms and collision data of a rotated/mirrored layer from layer 0
    private final void buildLayer(final int layer) {
        // Part images and sequences stay shared; only offsets, transforms and collision tables are
        // stored per layer.
        final int length = this.offsetsX[0].length;
        this.offsetsX[layer] = new byte[length][];
        this.offsetsY[layer] = new byte[length][];
        this.transforms[layer] = new byte[length][];
        for (int frame = 0; frame < length; ++frame) {
            final int partCount = this.offsetsX[0][frame].length;
            this.offsetsX[layer][frame] = new byte[partCount];
            this.offsetsY[layer][frame] = new byte[partCount];
            this.transforms[layer][frame] = new byte[partCount];
            for (int part = 0; part < partCount; ++part) {
                this.transforms[layer][frame][part] = Sprite.rotationTable[this.transforms[0][frame][part]][layer];
                int width;
                int height;
                // For base transforms 4 and above, the image's width and height are swapped before
                // the offset is mapped.
                if (this.transforms[0][frame][part] < 4) {
                    width = this.images.getImageWidth(this.partImages[frame][part] & 0xFF);
                    height = this.images.getImageHeight(this.partImages[frame][part] & 0xFF);
                }
                else {
                    width = this.images.getImageHeight(this.partImages[frame][part] & 0xFF);
                    height = this.images.getImageWidth(this.partImages[frame][part] & 0xFF);
                }
                // transformPoint maps the part's offset for a box of this size through the layer's
                // transform, and the result is cast back to byte.
                final int[] point = ResourceLoader.transformPoint(this.offsetsX[0][frame][part], this.offsetsY[0][frame][part], width, height, 0, 0, layer, true);
                this.offsetsX[layer][frame][part] = (byte)point[0];
                this.offsetsY[layer][frame][part] = (byte)point[1];
            }
        }
        // Every table is copied before it is transformed, so layer 0's tables stay as read.
        this.pieceTable[layer] = new Collision[(this.pieceTable[0]).length];
        for (int table = 0; table < this.pieceTable[layer].length; ++table) {
            (this.pieceTable[layer][table] = this.pieceTable[0][table].copy()).transform(layer, 0, 0, true);
        }
    }
    
    /**
     * readImages must run first, because readData takes image sizes from images when it builds
     * layers and bounds.
     */
    public static final Sprite create(final byte[] data, final Image[] sourceImages, final short[] imageOffsets) {
        final Sprite sprite = new Sprite();
        sprite.readImages(data, sourceImages, imageOffsets);
        sprite.readData(data);
        return sprite;
    }
    
    // inserts (delta > 0) or removes (delta < 0) slots at the given index
    public static final Sprite[] resizeSpriteArray(final Sprite[] sprites, final int index, final int delta) {
        // With length 5, index 2 and delta 1, the result has 6 slots: slots 0-1 are copied, slot 2
        // is left null and the old slots 2-4 move to 3-5; with delta -1, the old slot 2 is dropped
        // and slots 3-4 move to 2-3.
        final int length = sprites.length;
        final Sprite[] result = new Sprite[length + delta];
        System.arraycopy(sprites, 0, result, 0, index);
        System.arraycopy(sprites, (delta > 0) ? index : (index - delta), result, (delta > 0) ? (index + delta) : index, ((delta > 0) ? length : (length + delta)) - index);
        return result;
    }
    
    public final void setSequence(final int sequence) {
        this.applyFrame(sequence, 0);
    }
    
    public final void setFrame(final int sequence, final int frame) {
        this.applyFrame(sequence, frame);
    }
    
    /**
     * Returns true without moving when already on the last frame, and false after stepping one
     * frame; it never wraps.
     */
    public final boolean advanceFrame() {
        if (this.frameIndex < this.sequences[this.sequenceIndex].length - 1) {
            this.applyFrame(this.sequenceIndex, this.frameIndex + 1);
            return false;
        }
        return true;
    }
    
    public final void loopFrame() {
        this.stepFrame(0, Integer.MAX_VALUE);
    }
    
    /**
     * Wraps to first when the next frame passes last or the end of the sequence; loopFrame passes
     * 0 and Integer.MAX_VALUE, so for a sequence of length 3 it goes through frames 0, 1, 2, 0.
     */
    private void stepFrame(final int first, final int last) {
        int next;
        if ((next = this.frameIndex + 1) > last || next >= this.sequences[this.sequenceIndex].length) {
            next = (byte)first;
        }
        this.applyFrame(this.sequenceIndex, next);
    }
    
    private void applyFrame(final int sequence, final int frame) {
        this.updateFrameData(sequence, frame, this.variant);
    }
    
    private void updateFrameData(final int sequence, final int frame, final int newVariant) {
        // The old frame id is read before the indices change; when the new position shows the same
        // frame id in the same layer, the cached bounds and piece still hold and are kept, even
        // across different sequences.
        final int oldFrameId = this.sequences[this.sequenceIndex][this.frameIndex] & 0xFF;
        final byte oldVariant = this.variant;
        final int frameId = this.sequences[sequence][frame] & 0xFF;
        this.sequenceIndex = (byte)sequence;
        this.frameIndex = (byte)frame;
        this.variant = (byte)newVariant;
        if (frameId == oldFrameId && this.variant == oldVariant) {
            return;
        }
        // The variant must be a layer that was read or built, otherwise its arrays are null.
        this.piece = this.pieceTable[this.variant][this.pieceSlots[frameId]];
        // Bounds start from part 0 and grow to cover every other part, swapping width and height
        // for transforms 4 and above; with part 0 at (-10, -20) sized 20x30 and part 1 at (5, 0)
        // sized 10x10, left is -10, right 15, top -20 and bottom 10. Each edge is cast to byte, so
        // it holds only -128..127.
        final int firstImage = this.partImages[frameId][0] & 0xFF;
        this.boundsLeft = this.offsetsX[this.variant][frameId][0];
        this.boundsTop = this.offsetsY[this.variant][frameId][0];
        if (this.transforms[this.variant][frameId][0] < 4) {
            this.boundsRight = (byte)(this.boundsLeft + this.images.getImageWidth(firstImage));
            this.boundsBottom = (byte)(this.boundsTop + this.images.getImageHeight(firstImage));
        }
        else {
            this.boundsRight = (byte)(this.boundsLeft + this.images.getImageHeight(firstImage));
            this.boundsBottom = (byte)(this.boundsTop + this.images.getImageWidth(firstImage));
        }
        for (int i = this.partImages[frameId].length - 1; i > 0; --i) {
            final int imageIndex = this.partImages[frameId][i] & 0xFF;
            final byte left = this.offsetsX[this.variant][frameId][i];
            final byte top = this.offsetsY[this.variant][frameId][i];
            byte right;
            byte bottom;
            if (this.transforms[this.variant][frameId][i] < 4) {
                right = (byte)(left + this.images.getImageWidth(imageIndex));
                bottom = (byte)(top + this.images.getImageHeight(imageIndex));
            }
            else {
                right = (byte)(left + this.images.getImageHeight(imageIndex));
                bottom = (byte)(top + this.images.getImageWidth(imageIndex));
            }
            if (left < this.boundsLeft) {
                this.boundsLeft = left;
            }
            if (right > this.boundsRight) {
                this.boundsRight = right;
            }
            if (top < this.boundsTop) {
                this.boundsTop = top;
            }
            if (bottom > this.boundsBottom) {
                this.boundsBottom = bottom;
            }
        }
    }
    
    public final void moveBy(final int dx, final int dy) {
        this.preciseX += dx;
        this.preciseY += dy;
        // FixedMath.toInt turns the fixed-point value into the whole screen coordinate, which is
        // then cast to short.
        this.screenX = (short)FixedMath.toInt(this.preciseX);
        this.screenY = (short)FixedMath.toInt(this.preciseY);
    }
    
    public final void moveByVelocity() {
        this.preciseX += this.speedX;
        this.preciseY += this.speedY;
        this.screenX = (short)FixedMath.toInt(this.preciseX);
        this.screenY = (short)FixedMath.toInt(this.preciseY);
    }
    
    public final void setPosition(final int preciseX, final int preciseY) {
        this.preciseX = preciseX;
        this.preciseY = preciseY;
        this.screenX = (short)FixedMath.toInt(this.preciseX);
        this.screenY = (short)FixedMath.toInt(this.preciseY);
    }
    
    public final void setScreenPosition(final int x, final int y) {
        this.screenX = (short)x;
        this.screenY = (short)y;
        // Both forms are written, so x 3 gives preciseX 192.
        this.preciseX = x << 6;
        this.preciseY = y << 6;
    }
    
    public final void placeByAnchor(final int areaX, final int areaY, final int areaWidth, final int areaHeight, final int pieceIndex, final int anchor) {
        // Aligns collision rectangle pieceIndex of the current piece within the area, then
        // subtracts that rectangle's offset so that the rectangle, not the sprite origin, lands on
        // the aligned spot.
        this.setScreenPosition(ResourceLoader.alignX(this.piece.width(pieceIndex), areaX, areaWidth, anchor) - this.piece.offsetX(pieceIndex), ResourceLoader.alignY(this.piece.height(pieceIndex), areaY, areaHeight, anchor) - this.piece.offsetY(pieceIndex));
    }
    
    public final int getHeight() {
        return this.boundsBottom - this.boundsTop;
    }
    
    public final int getWidth() {
        return this.boundsRight - this.boundsLeft;
    }
    
    private void setLayer(final int layer) {
        if (layer == this.variant) {
            return;
        }
        this.updateFrameData(this.sequenceIndex, this.frameIndex, layer);
    }
    
    /**
     * Combines the transform with the current layer through rotationTable, and the resulting layer
     * must have been built; transform 2 also turns orientation by four of its eight steps, so 2
     * becomes 6 and 6 becomes 2.
     */
    public final void rotate(final int transform) {
        this.setLayer(Sprite.rotationTable[this.variant][transform]);
        if (transform == 2) {
            this.orientation = (short)((this.orientation + 4) % 8);
        }
    }
    
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        if (!this.visible) {
            return;
        }
        if (this.effect == 4) {
            // The line is drawn before the parts, so it ends up beneath them.
            ResourceLoader.drawLine(graphics, this.screenX + offsetX, 0, this.screenX + offsetX, this.screenY + offsetY, -1);
        }
        final int frameId = this.sequences[this.sequenceIndex][this.frameIndex] & 0xFF;
        // Parts are drawn last to first, so part 0 ends up on top; each goes at the screen
        // position plus its layer offset plus the given offset.
        for (int i = this.partImages[frameId].length - 1; i >= 0; --i) {
            this.images.drawImage(graphics, this.partImages[frameId][i] & 0xFF, this.screenX + this.offsetsX[this.variant][frameId][i] + offsetX, this.screenY + this.offsetsY[this.variant][frameId][i] + offsetY, this.transforms[this.variant][frameId][i]);
        }
    }
    
    public final void paintAligned(final Graphics graphics, final int areaX, final int areaY, final int areaWidth, final int areaHeight, final int anchor) {
        // The offsets cancel screenX and boundsLeft so that the bounding box starts at the aligned
        // point; with boundsLeft -10, screenX 50 and an aligned x of 100, the offset is 60 and the
        // box starts at 50 - 10 + 60 = 100.
        this.paint(graphics, ResourceLoader.alignX(this.getWidth(), areaX, areaWidth, anchor) - this.boundsLeft - this.screenX, ResourceLoader.alignY(this.getHeight(), areaY, areaHeight, anchor) - this.boundsTop - this.screenY);
    }
    
    public static final boolean collidesWithPiece(final Sprite sprite, final int pieceIndex, final Collision collision, final int otherIndex, final int x, final int y, final boolean precise) {
        // The test uses this sprite's screen position and current piece; precise is passed on to
        // Collision.intersects unchanged.
        return Collision.intersects(sprite.piece, pieceIndex, sprite.screenX, sprite.screenY, collision, otherIndex, x, y, precise);
    }
    
    public static final boolean collides(final Sprite sprite, final int pieceIndex, final Sprite other, final int otherIndex, final boolean precise) {
        return Collision.intersects(sprite.piece, pieceIndex, sprite.screenX, sprite.screenY, other.piece, otherIndex, other.screenX, other.screenY, precise);
    }
    
    private boolean overlapsPiece(final int px, final int py, final int pieceIndex) {
        return ResourceLoader.containsPoint(px, py, this.screenX + this.piece.offsetX(pieceIndex), this.screenY + this.piece.offsetY(pieceIndex), this.piece.width(pieceIndex), this.piece.height(pieceIndex));
    }
    
    public final int findPieceAt(final int px, final int py) {
        // Rectangles are checked from the last to the first, so where they overlap the highest
        // index wins; the result is -1 when none contains the point.
        for (int i = this.piece.count - 1; i >= 0; --i) {
            if (this.overlapsPiece(px, py, i)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Images, parsed tables and the current piece are shared by reference, while the extra arrays
     * get fresh copies; speed, parent, enabled, spawn tiles, modes, timers and stride are not
     * copied and keep the constructor's values.
     */
    public final Sprite copy() {
        final Sprite sprite = new Sprite();
        sprite.images = this.images;
        sprite.effect = this.effect;
        sprite.group = this.group;
        sprite.drawLayer = this.drawLayer;
        sprite.screenX = this.screenX;
        sprite.screenY = this.screenY;
        sprite.extra = this.extra;
        sprite.preciseX = this.preciseX;
        sprite.preciseY = this.preciseY;
        sprite.preciseZ = this.preciseZ;
        sprite.boundsLeft = this.boundsLeft;
        sprite.boundsBottom = this.boundsBottom;
        sprite.boundsTop = this.boundsTop;
        sprite.boundsRight = this.boundsRight;
        sprite.variant = this.variant;
        sprite.visible = this.visible;
        sprite.pieceTable = this.pieceTable;
        sprite.piece = this.piece;
        sprite.partImages = this.partImages;
        sprite.pieceSlots = this.pieceSlots;
        sprite.offsetsX = this.offsetsX;
        sprite.offsetsY = this.offsetsY;
        sprite.transforms = this.transforms;
        sprite.sequences = this.sequences;
        sprite.sequenceIndex = this.sequenceIndex;
        sprite.frameIndex = this.frameIndex;
        if (this.extraBytes != null) {
            System.arraycopy(this.extraBytes, 0, sprite.extraBytes = new byte[this.extraBytes.length], 0, this.extraBytes.length);
        }
        if (this.extraShorts != null) {
            System.arraycopy(this.extraShorts, 0, sprite.extraShorts = new short[this.extraShorts.length], 0, this.extraShorts.length);
        }
        if (this.extraInts != null) {
            System.arraycopy(this.extraInts, 0, sprite.extraInts = new int[this.extraInts.length], 0, this.extraInts.length);
        }
        sprite.orientation = this.orientation;
        sprite.state = this.state;
        return sprite;
    }
    
    static {
        rotationTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };
    }
    
    public Sprite() {
        // Inverted bounds give a negative width and height until a frame is applied, and a variant
        // of -1 makes the first updateFrameData call recompute.
        this.boundsLeft = 127;
        this.boundsTop = 127;
        this.boundsRight = -128;
        this.boundsBottom = -128;
        this.screenX = 0;
        this.screenY = 0;
        this.extra = 0;
        this.variant = -1;
        this.visible = true;
        this.enabled = true;
        this.spawnTileX = -1;
        this.parent = null;
        // Eight layers; only the ones that readData reads or builds are filled.
        this.pieceTable = new Collision[8][0];
        this.offsetsX = new byte[8][][];
        this.offsetsY = new byte[8][][];
        this.transforms = new byte[8][][];
        this.sequences = new byte[0][];
        this.sequenceIndex = 0;
        this.frameIndex = 0;
        this.orientation = 2;
        this.state = 0;
    }
}
