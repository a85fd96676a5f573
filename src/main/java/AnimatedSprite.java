/*
 * Plays frame animations for a sprite built from stacked image layers, drawing through
 * GameScreen.graphics. start picks an animation and play mode, updateOffset picks a variant, and
 * advance is called once per tick to step frames and hold the last frame of a one-shot run. Each
 * frame stores a 4-byte record per layer in frameData: a 3-bit transform and a 13-bit index into
 * that layer's sourceRects, then signed x and y offsets. The getters and draw read the record at
 * currentOffset, and flags can mirror offsets and transforms.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    int frame;

    /**
     * Stays -1 until the first updateOffset, so that first call always counts as a change.
     */
    int baseOffset = -1;

    /**
     * 1 loops, 2 holds the last frame and stops stepping, and any other value plays once and then
     * becomes 2.
     */
    private int mode;

    int frameTableIndex;

    private byte[] frameData;

    /**
     * Per layer, 4-byte rectangles (x, y, width, height, read unsigned).
     */
    public byte[][] sourceRects;

    private short[] frameTable;

    public int currentOffset;

    int drawAnchor = 20;

    /**
     * Value 2 mirrors the x offset, and also the transform when flags is exactly 2; value 1
     * mirrors the y offset.
     */
    public int flags;

    /**
     * A step happens once this reaches frameDelay, so each frame lasts frameDelay + 1 advance
     * calls.
     */
    private int frameTick;

    int frameDelay;

    int tickCount;

    int layerCount;

    Image[] images;

    /**
     * frameTable holds a start offset and a frame count for each animation. layerCount is the
     * number of layers, and each layer has its own image and sourceRects.
     */
    AnimatedSprite(int layerCount, byte[] frameData, short[] frameTable) {
        this.layerCount = layerCount;
        images = new Image[this.layerCount];
        sourceRects = new byte[this.layerCount][];
        this.frameData = frameData;
        this.frameTable = frameTable;
    }

    public final boolean start(int i, int j) {
        // A zero-frame animation is rejected and the current state is left as it was.
        if((frameTable[(i << 1) + 1] & 0xffff) == 0) {
            return false;
        } else {
            frameTableIndex = i << 1;
            mode = j;
            frame = 0;
            tickCount = 0;
            updateOffset(0);
            // updateOffset rewrites currentOffset only when the base changes, so frame 0 is set
            // here explicitly.
            currentOffset = baseOffset;
            return true;
        }
    }

    public final void setFrameDelay(int i, boolean flag) {
        frameDelay = i;
        // Resetting stops a shortened delay from firing at once; flag forces a full wait from now.
        if(frameTick > frameDelay || flag)             frameTick = 0;
    }

    public final boolean hasAnimation(int i) {
        if((frameTable[(i << 1) + 1] & 0xffff) != 0)             return true;
        else
            return false;
    }

    public final boolean isFinished() {
        if(mode == 2 && frameTick >= frameDelay)             return true;
        else
            return false;
    }

    public final void updateOffset(int variant) {
        int newOffset;
        if(frameTable != null) {
            // Variants are stored back to back. Example: start 100, 3 frames, 2 layers, variant 1
            // gives 100 + 3 * 8 = 124.
            newOffset = ((frameTable[frameTableIndex] & 0xffff) + variant * ((frameTable[frameTableIndex + 1] & 0xffff) * (layerCount << 2)));
        } else {
            newOffset = 0;
        }
        if(baseOffset != newOffset) {
            baseOffset = newOffset;
            currentOffset = baseOffset + frame * (4 * layerCount);
        }
    }

    public final void advance() {
        // Mode 2 never steps, so frameTick keeps growing there, which isFinished relies on.
        if(frameData != null && frameTick >= frameDelay && mode != 2) {
            frameTick = 0;
            frame++;
            int j = (frameTable[frameTableIndex + 1] & 0xffff) - 1;
            // Looping with 3 frames runs 0, 1, 2, 0; a one-shot clamps at the last frame and
            // switches to mode 2.
            if(mode == 1) {
                if(frame > j)                     frame = 0;
            } else if(frame >= j) {
                frame = j;
                mode = 2;
            }
            currentOffset = baseOffset + frame * (4 * layerCount);
        } else {
            frameTick++;
        }
        tickCount++;
    }

    private final int frameOffset(int layerIdx) {
        int offset;
        if(currentOffset < 0)             offset = layerIdx << 2;
        else
            offset = currentOffset + (layerIdx << 2);
        return offset;
    }

    private int frameStartOffset(int i) {
        int newOffset = baseOffset + i * (4 * layerCount);
        if(newOffset < 0)             newOffset = 0;
        return newOffset;
    }

    private final int rectOffset(int offset) {
        // Low 5 bits of the first byte and the second byte form the rectangle index, times 4 for
        // its byte offset. Example: 0x21, 0x05 give index 261 and offset 1044.
        return ((frameData[offset] & 0x1f) << 8 | frameData[offset + 1] & 0xff) << 2;
    }

    public final int getOffsetX(int layerIdx) {
        int j = frameOffset(layerIdx);
        int k = frameData[j + 2];
        if((flags & 2) == 0)             return k;
        int l = getTransform(j, true);
        j = rectOffset(j);
        int offsetAdjust;
        if((l & 4) != 0)             offsetAdjust = sourceRects[layerIdx][j + 3] & 0xff;
        else
            offsetAdjust = sourceRects[layerIdx][j + 2] & 0xff;
        // The on-screen width is the rectangle height when the transform swaps axes. Example:
        // width 16 and offset -8 give 1 - 16 + 8 = -7.
        return 1 - offsetAdjust - k;
    }

    public final int getOffsetY(int layerIdx) {
        int j = frameOffset(layerIdx);
        int k = frameData[j + 3];
        if((flags & 1) == 0)             return k;
        int l = getTransform(j, true);
        j = rectOffset(j);
        int offsetAdjust;
        if((l & 4) != 0)             offsetAdjust = sourceRects[layerIdx][j + 2] & 0xff;
        else
            offsetAdjust = sourceRects[layerIdx][j + 3] & 0xff;
        return 1 - offsetAdjust - k;
    }

    public final short getSourceWidth(int layerIdx) {
        int j = frameOffset(layerIdx);
        int k = getTransform(j, true);
        j = rectOffset(j);
        // Transforms 4 to 7 rotate by 90 or 270 degrees, so width and height trade places.
        if((k & 4) != 0)             return (short)(sourceRects[layerIdx][j + 3] & 0xff);
        else
            return (short)(sourceRects[layerIdx][j + 2] & 0xff);
    }

    public final short getSourceWidthAt(int i, int i1) {
        // Reads layer 0 of frame i1 in the current variant, not the current frame.
        int j = frameStartOffset(i1);
        int k = getTransform(j, true);
        j = rectOffset(j);
        if((k & 4) != 0)             return (short)(sourceRects[0][j + 3] & 0xff);
        else
            return (short)(sourceRects[0][j + 2] & 0xff);
    }

    public final short getSourceHeight(int layerIdx) {
        int offset = frameOffset(layerIdx);
        int t = getTransform(offset, true);
        offset = rectOffset(offset);
        if((t & 4) != 0)             return (short)(sourceRects[layerIdx][offset + 2] & 0xff);
        else
            return (short)(sourceRects[layerIdx][offset + 3] & 0xff);
    }

    public final short getSourceHeightAt(int i, int i1) {
        int j = frameStartOffset(i1);
        int k = getTransform(j, true);
        j = rectOffset(j);
        if((k & 4) != 0)             return (short)(sourceRects[0][j + 2] & 0xff);
        else
            return (short)(sourceRects[0][j + 3] & 0xff);
    }

    // The entry's top three bits hold the transform; with flags == 2 it is mirrored.
    private final int getTransform(int offset, boolean applyFlags) {
        int appliedFlags;
        if(!applyFlags)             appliedFlags = 0;
        else
            appliedFlags = flags;
        int transformed = (frameData[offset] & 0xe0) >> 5;
        if(appliedFlags != 2)             return transformed;
        // Rotated transforms flip by xor 1 (ROT90, 5, becomes MIRROR_ROT270, 4); others by xor 2
        // (0 becomes MIRROR, 2).
        if((transformed & 4) != 0)             transformed ^= 1;
        else
            transformed ^= 2;
        return transformed;
    }

    public final void draw(int i, int j, int k, boolean flag)
    {
        int base = frameOffset(k);
        int l = rectOffset(base);
        int i1 = sourceRects[k][l + 2] & 0xff;
        // A zero-width rectangle marks a layer with nothing to draw in this frame.
        if(i1 == 0)             return;
        int j1 = sourceRects[k][l] & 0xff;
        int k1 = sourceRects[k][l + 1] & 0xff;
        int l1 = sourceRects[k][l + 3] & 0xff;
        i += getOffsetX(k);
        j += getOffsetY(k);
        // flag only controls the transform; the offsets above apply flags either way.
        GameScreen.graphics.drawRegion(images[k], j1, k1, i1, l1, getTransform(base, flag), i, j, 20);
    }
}
