import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    int frame;

    int baseOffset = -1;

    private int mode;

    int dataOffset;

    private byte[] frameData;

    public byte[][] pixelData;

    private short[] frameTable;

    public int currentOffset;

    int tileSize = 20;

    public int flags;

    private int frameTick;

    int frameDelay;

    int tickCount;

    int frameCount;

    Image[] images;

    /**
     * frameTable holds a start offset and a frame count for each animation. frameCount here is the
     * number of layers, and each layer has its own image and pixelData.
     */
    AnimatedSprite(int frameCount, byte[] frameData, short[] frameTable) {
        this.frameCount = frameCount;
        images = new Image[this.frameCount];
        pixelData = new byte[this.frameCount][];
        this.frameData = frameData;
        this.frameTable = frameTable;
    }

    public final boolean start(int i, int j) {
        // An animation with zero frames is refused and the current state is kept unchanged.
        if((frameTable[(i << 1) + 1] & 0xffff) == 0) {
            return false;
        } else {
            dataOffset = i << 1;
            mode = j;
            frame = 0;
            tickCount = 0;
            updateOffset(0);
            currentOffset = baseOffset;
            return true;
        }
    }

    public final void setFrameDelay(int i, boolean flag) {
        frameDelay = i;
        // Passing true for flag restarts the delay countdown even if the new delay is longer than
        // the time already waited.
        if(frameTick > frameDelay || flag)             frameTick = 0;
    }

    public final boolean hasFrame(int i) {
        if((frameTable[(i << 1) + 1] & 0xffff) != 0)             return true;
        else
            return false;
    }

    public final boolean isFinished() {
        // Mode 2 is the one-shot animation that has stopped on its last frame. It reports finished
        // only after one more full delay has passed.
        if(mode == 2 && frameTick >= frameDelay)             return true;
        else
            return false;
    }

    public final void updateOffset(int variant) {
        int newOffset;
        if(frameTable != null) {
            // Each frame record is 4 bytes per layer. A variant skips whole animations of the same
            // length: with 3 frames and 2 layers, variant 1 adds 3 * 8 = 24 bytes.
            newOffset = ((frameTable[dataOffset] & 0xffff) + variant * ((frameTable[dataOffset + 1] & 0xffff) * (frameCount << 2)));
        } else {
            newOffset = 0;
        }
        // currentOffset is recomputed only when the base actually changes, so repeated calls with
        // the same variant keep the current frame.
        if(baseOffset != newOffset) {
            baseOffset = newOffset;
            currentOffset = baseOffset + frame * (4 * frameCount);
        }
    }

    public final void advance() {
        if(frameData != null && frameTick >= frameDelay && mode != 2) {
            frameTick = 0;
            frame++;
            int j = (frameTable[dataOffset + 1] & 0xffff) - 1;
            if(mode == 1) {
                if(frame > j)                     frame = 0;
            } else if(frame >= j) {
                frame = j;
                mode = 2;
            }
            currentOffset = baseOffset + frame * (4 * frameCount);
        } else {
            frameTick++;
        }
        tickCount++;
    }

    private final int frameOffset(int frameIdx) {
        int offset;
        // A negative currentOffset falls back to reading the record from offset 0.
        if(currentOffset < 0)             offset = frameIdx << 2;
        else
            offset = currentOffset + (frameIdx << 2);
        return offset;
    }

    private int tileOffset(int i) {
        int newOffset = baseOffset + i * (4 * frameCount);
        if(newOffset < 0)             newOffset = 0;
        return newOffset;
    }

    private final int readOffset(int offset) {
        // The low 5 bits of the first byte plus the second byte form an index. Multiplying by 4
        // turns it into a byte offset into the 4-byte source rectangles.
        return ((frameData[offset] & 0x1f) << 8 | frameData[offset + 1] & 0xff) << 2;
    }

    public final int getOffsetX(int i) {
        int j = frameOffset(i);
        int k = frameData[j + 2];
        // Bit 2 of flags mirrors horizontally. The offset is then taken from the opposite edge
        // using the source width, or the height if the region is rotated.
        if((flags & 2) == 0)             return k;
        int l = getTransform(j, true);
        j = readOffset(j);
        int offsetAdjust;
        if((l & 4) != 0)             offsetAdjust = pixelData[i][j + 3] & 0xff;
        else
            offsetAdjust = pixelData[i][j + 2] & 0xff;
        return 1 - offsetAdjust - k;
    }

    public final int getOffsetY(int frameIdx) {
        int j = frameOffset(frameIdx);
        int k = frameData[j + 3];
        // Bit 1 of flags mirrors vertically, which works the same way as the X offset above.
        if((flags & 1) == 0)             return k;
        int l = getTransform(j, true);
        j = readOffset(j);
        int offsetAdjust;
        if((l & 4) != 0)             offsetAdjust = pixelData[frameIdx][j + 2] & 0xff;
        else
            offsetAdjust = pixelData[frameIdx][j + 3] & 0xff;
        return 1 - offsetAdjust - k;
    }

    public final short getSourceWidth(int offset) {
        int j = frameOffset(offset);
        int k = getTransform(j, true);
        j = readOffset(j);
        // Transform bit 4 means the region is drawn rotated, so the stored width and height swap
        // places.
        if((k & 4) != 0)             return (short)(pixelData[offset][j + 3] & 0xff);
        else
            return (short)(pixelData[offset][j + 2] & 0xff);
    }

    public final short getSourceWidthAt(int i, int i1) {
        int j = tileOffset(i1);
        int k = getTransform(j, true);
        j = readOffset(j);
        if((k & 4) != 0)             return (short)(pixelData[0][j + 3] & 0xff);
        else
            return (short)(pixelData[0][j + 2] & 0xff);
    }

    public final short getSourceHeight(int frameIdx) {
        int offset = frameOffset(frameIdx);
        int t = getTransform(offset, true);
        offset = readOffset(offset);
        if((t & 4) != 0)             return (short)(pixelData[frameIdx][offset + 2] & 0xff);
        else
            return (short)(pixelData[frameIdx][offset + 3] & 0xff);
    }

    public final short getSourceHeightAt(int i, int i1) {
        int j = tileOffset(i1);
        int k = getTransform(j, true);
        j = readOffset(j);
        if((k & 4) != 0)             return (short)(pixelData[0][j + 2] & 0xff);
        else
            return (short)(pixelData[0][j + 3] & 0xff);
    }

    // The entry's top three bits hold the transform; with flags == 2 it is mirrored.
    private final int getTransform(int offset, boolean applyFlags) {
        int appliedFlags;
        if(!applyFlags)             appliedFlags = 0;
        else
            appliedFlags = flags;
        int transformed = (frameData[offset] & 0xe0) >> 5;
        if(appliedFlags != 2)             return transformed;
        if((transformed & 4) != 0)             transformed ^= 1;
        else
            transformed ^= 2;
        return transformed;
    }

    public final void draw(int i, int j, int k, boolean flag)
    {
        int base = frameOffset(k);
        int l = readOffset(base);
        int i1 = pixelData[k][l + 2] & 0xff;
        // A source rectangle with width 0 marks an empty layer, so nothing is drawn for it.
        if(i1 == 0)             return;
        int j1 = pixelData[k][l] & 0xff;
        int k1 = pixelData[k][l + 1] & 0xff;
        int l1 = pixelData[k][l + 3] & 0xff;
        i += getOffsetX(k);
        j += getOffsetY(k);
        int transform = getTransform(base, flag);
        // Anchor 20 is TOP|LEFT. The layer offsets have already been added to x and y.
        GameScreen.graphics.drawRegion(images[k], j1, k1, i1, l1, transform, i, j, 20);
    }
}
