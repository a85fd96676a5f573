/*
 * Draws a scrolling level background into a 340x260 off-screen ring buffer and copies it to the
 * 320x240 screen. The constructor reads tile images, tile maps and a floor texture from "/w",
 * choosing variants by settings[12], settings[16] and GameScreen.selectedIndex. render works in
 * 4-pixel cells: it redraws only the strips exposed since the last call, first as a perspective
 * floor sampled from the texture and then as 20-pixel tiles over it, and then blits the buffer in
 * up to four wrapped pieces. clampScroll keeps GameState.viewCenterX and viewCenterY inside the
 * map, and release drops the loaded data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer
{
    /**
     * This is copied into GameScreen.assetData at offset 44 before the first image decode. It must
     * be filled before construction.
     */
    public static final byte[] headerBytes = new byte[18];
    /**
     * Three floor textures: offsets at 0 to 2, lengths at 3 to 5, sizes at 6 to 8.
     */
    private static final int[] layerOffsets = {
        84455, 86303, 88121, 1848, 1818, 2125, 64, 64, 64
    };

    /**
     * Maps settings[16] to a texture slot in layerOffsets.
     */
    private static final byte[] layerIndex = {
        1, 0, 2, 0, 1
    };

    private static Image backTiles;

    /**
     * Tile ids for the 99-wide, 43-tall map, row by row; 255 means no tile.
     */
    private static byte[] backIds;

    /**
     * Per-tile drawRegion transform for backIds.
     */
    private static byte[] backTransforms;

    private static Image midTiles;

    private static byte[] midIds;

    private static byte[] midTransforms;

    private static Image frontTiles;

    private static byte[] frontIds;

    /**
     * Highest texture coordinate whose 4x4 sample still fits: size minus 4, so 60 for 64.
     */
    private static int tileLimit;

    /**
     * Size minus 1, which wraps coordinates for the power-of-two size 64.
     */
    private static int tileMask;

    /**
     * Floor rows span minY to maxY in 4-pixel cells, world y 200 to 800.
     */
    private static int minY;

    private static int maxY;

    private static Image tileSheet;

    private static Image buffer;

    private static Graphics bufferGraphics;

    /**
     * Cell bounds drawn by the last render, used to find newly exposed strips.
     */
    private static int lastLeft;

    private static int lastRight;

    private static int lastTop;

    private static int lastBottom;

    public TileMapRenderer() {
        // Every read below uses offsets into the resource "/w" until GameScreen.closeStream().
        GameScreen.openResource("/w");
        GameScreen.readBufferA(0, 9884);
        System.arraycopy(headerBytes, 0, GameScreen.assetData, 44, 18);
        int j;
        // settings[12] picks a 522-byte replacement block that is patched into the image header at
        // GameScreen.assetData offset 62. Value 0 keeps the stored bytes.
        if(1 == (j = GameScreen.settings[12])) {
            System.arraycopy(GameScreen.readBytes(9884, 522), 0, GameScreen.assetData, 62, 522);
        } else
        if(2 == j) {
            System.arraycopy(GameScreen.readBytes(10406, 522), 0, GameScreen.assetData, 62, 522);
        }
        backTiles = GameScreen.createCrcImage(584);
        // 4257 = 99 * 43, one byte per tile.
        backIds = GameScreen.readBytes(10928, 4257);
        backTransforms = GameScreen.readBytes(15185, 4257);
        switch(j) {
            case 0:
                midTiles = GameScreen.loadImageAt(19442, 3759);
                midIds = GameScreen.readBytes(33654, 4257);
                midTransforms = GameScreen.readBytes(46425, 4257);
                break;

            case 1:
                midTiles = GameScreen.loadImageAt(23201, 4333);
                midIds = GameScreen.readBytes(37911, 4257);
                midTransforms = GameScreen.readBytes(50682, 4257);
                break;

            case 2:
                midTiles = GameScreen.loadImageAt(27534, 6120);
                midIds = GameScreen.readBytes(42168, 4257);
                midTransforms = GameScreen.readBytes(54939, 4257);
                break;
        }
        if(4 == GameScreen.selectedIndex) {
            frontTiles = GameScreen.loadImageAt(62034, 6368);
            frontIds = GameScreen.readBytes(75941, 4257);
        } else
        if(5 == GameScreen.selectedIndex) {
            frontTiles = GameScreen.loadImageAt(68402, 3282);
            frontIds = GameScreen.readBytes(80198, 4257);
        } else {
            frontTiles = GameScreen.loadImageAt(59196, 2838);
            frontIds = GameScreen.readBytes(71684, 4257);
        }
        // layerOffsets[k], [k + 3] and [k + 6] give offset, length and size of texture k.
        int k = layerIndex[GameScreen.settings[16]];
        int l = layerOffsets[k];
        int i1 = layerOffsets[k + 3];
        tileLimit = layerOffsets[k + 6];
        // With size 64 the mask is 63 and the limit 60.
        tileMask = tileLimit - 1;
        tileLimit -= 4;
        GameScreen.readBufferA(l, i1);
        if(j == 2)
            GameScreen.readBufferB(90342, 48);
        else
        if(j == 1)
            GameScreen.readBufferB(90294, 48);
        else
            GameScreen.readBufferB(90246, 48);
        // These 48 bytes are picked by settings[12], like the middle layer, before tileSheet is
        // built.
        System.arraycopy(GameScreen.auxBuffer, 0, GameScreen.assetData, 41, 48);
        tileSheet = GameScreen.createCrcImage(809);
        minY = 50;
        maxY = 200;
        GameScreen.closeStream();
        // 340 and 260 are 20 pixels over the screen and multiples of the tile size, so no tile
        // straddles the wrap.
        buffer = Image.createImage(340, 260);
        bufferGraphics = buffer.getGraphics();
        // While the view stays in clampScroll's range, an empty last rectangle fails the overlap
        // test, so the first render redraws everything.
        lastLeft = 0;
        lastRight = 0;
        lastTop = 0;
        lastBottom = 0;
    }

    public static final void release(boolean dropImages) {
        backIds = null;
        backTransforms = null;
        midIds = null;
        midTransforms = null;
        frontIds = null;
        // Tile images survive when dropImages is false; maps, floor texture and buffer are always
        // dropped.
        if(dropImages){
            backTiles = null;
            midTiles = null;
            frontTiles = null;
        }
        tileSheet = null;
        buffer = null;
        bufferGraphics = null;
    }

    public static final void clampScroll() {
        // These limits keep cell ranges at 0 to 415 across and 0 to 155 down, so the view stays
        // inside the 1980x860-pixel map.
        if(GameState.viewCenterX > 989)
            GameState.viewCenterX = 989;
        else
        if(GameState.viewCenterX < -671)
            GameState.viewCenterX = -671;
        if(GameState.viewCenterY > 446)
            GameState.viewCenterY = 446;
        else
        if(GameState.viewCenterY < -174)
            GameState.viewCenterY = -174;
    }

    // Perspective floor: each 4px row gets its own depth-scaled step through the texture.
    private static final void drawRowBand(int fromCol, int fromRow, int toCol, int toRow) {
        // Only rows between minY and maxY get floor; the rest get tiles alone.
        if(toRow < minY || fromRow >= maxY)
            return;
        if(fromRow < minY)
            fromRow = minY;
        if(toRow > maxY)
            toRow = maxY;
        if(fromCol == toCol || fromRow == toRow) {
            return;
        } else {
            // Cells become world pixels, and their remainders the ring-buffer position.
            int i = fromCol << 2;
            int j = fromRow << 2;
            int k = i % 340;
            int l = j % 260;
            // Coordinates are made relative to (989, 446), the centre the projection works from.
            i -= 989;
            j -= 446;
            // Both terms are linear in y, so each 4-pixel row below moves them by 4 * -37744 =
            // -150976 and 4 * 208 = 832.
            int depth = j * -37744;
            int divisor = 302666 + j * 208;
            int j1 = toRow - fromRow;
            while(j1-- > 0)
            {
                // k1 sets this row's texture row, l1 the texture step per 4-pixel column, and i2
                // the band's first column in texture x.
                int k1 = (depth << 6) / divisor;
                int l1 = ((k1 * 208 << 8) + 618397696) / 520018;
                int i2 = i * l1 >> 2;
                int l2 = k1 >> 3 & tileMask;
                // Coordinates 61 to 63 drop by 4 so the 4x4 sample stays inside the texture.
                if(l2 > tileLimit)
                    l2 -= 4;
                int j2 = k;
                for(int k2 = toCol - fromCol; k2-- > 0;)
                {
                    // Beyond 243712 either way (texture x 476 before wrapping) the column is left
                    // undrawn.
                    if(i2 >= -243712 && i2 < 243712)
                    {
                        int i3 = i2 >> 9 & tileMask;
                        if(i3 > tileLimit)
                            i3 -= 4;
                        bufferGraphics.drawRegion(tileSheet, i3, l2, 4, 4, 0, j2, l, 20);
                    }
                    i2 += l1;
                    j2 += 4;
                    if(j2 >= 340)
                        j2 -= 340;
                }

                depth -= 150976;
                divisor += 832;
                l += 4;
                if(l >= 260)
                    l -= 260;
            }
            return;
        }
    }

    private static final void drawTileRows(int startCol, int startRow, int endCol, int endRow) {
        if(startCol == endCol || startRow == endRow)
            return;

        // Start cells round down and end cells round up to tiles, so partly exposed tiles are
        // redrawn whole. Example: cells 7 to 12 (pixels 28 to 48) cover tiles 1 and 2.
        int startTileCol = startCol << 2;
        int startTileRow = startRow << 2;
        startTileCol /= 20;
        startTileRow /= 20;
        endCol = ((endCol << 2) + 19) / 20;
        endRow = ((endRow << 2) + 19) / 20;
        int colCount = endCol - startTileCol;
        int rowCount = endRow - startTileRow;
        int pixelX = startTileCol * 20 % 340;
        int pixelY = startTileRow * 20 % 260;
        int tileIndex = startTileCol + startTileRow * 99;
        for(int i2 = rowCount; i2-- > 0;)
        {
            int j2 = pixelX;
            for(int k2 = colCount; k2-- > 0;)
            {
                int tileId;
                // Back, then front, then middle, so middle tiles cover front ones.
                if(255 != (tileId = backIds[tileIndex] & 0xff))
                    bufferGraphics.drawRegion(backTiles, 0, tileId * 20, 20, 20, backTransforms[tileIndex], j2, pixelY, 20);
                if(255 != (tileId = frontIds[tileIndex] & 0xff))
                    bufferGraphics.drawRegion(frontTiles, 0, tileId * 20, 20, 20, 0, j2, pixelY, 20);
                if(255 != (tileId = midIds[tileIndex] & 0xff))
                    bufferGraphics.drawRegion(midTiles, 0, tileId * 20, 20, 20, midTransforms[tileIndex], j2, pixelY, 20);
                tileIndex++;
                j2 += 20;
                if(j2 >= 340)
                    j2 -= 340;
            }

            // Moves to the first column of this strip in the next 99-tile row.
            tileIndex += 99 - colCount;
            pixelY += 20;
            if(pixelY >= 260)
                pixelY -= 260;
        }

    }

    public static final void render() {
        // The view's left world pixel is 989 - viewCenterX; it spans 323 pixels across and 243
        // down.
        int leftCol = (989 - GameState.viewCenterX) >> 2;
        int topRow = (446 - GameState.viewCenterY) >> 2;
        int rightCol = (1312 - GameState.viewCenterX) >> 2;
        int bottomRow = (689 - GameState.viewCenterY) >> 2;
        if(leftCol != lastLeft || topRow != lastTop || rightCol != lastRight || bottomRow != lastBottom)
        {
            // When views overlap, a full-width band above or below is drawn, then a side band over
            // the rows left; a zero-size band returns at once.
            if(leftCol < lastRight && rightCol > lastLeft && topRow < lastBottom && bottomRow > lastTop)
            {
                int drawTop = topRow;
                int drawBottom = bottomRow;
                if(topRow < lastTop)
                {
                    drawRowBand(leftCol, topRow, rightCol, lastTop);
                    drawTileRows(leftCol, topRow, rightCol, lastTop);
                    drawTop = lastTop;
                } else
                {
                    drawRowBand(leftCol, lastBottom, rightCol, bottomRow);
                    drawTileRows(leftCol, lastBottom, rightCol, bottomRow);
                    drawBottom = lastBottom;
                }
                if(leftCol < lastLeft)
                {
                    drawRowBand(leftCol, drawTop, lastLeft, drawBottom);
                    drawTileRows(leftCol, drawTop, lastLeft, drawBottom);
                } else
                {
                    drawRowBand(lastRight, drawTop, rightCol, drawBottom);
                    drawTileRows(lastRight, drawTop, rightCol, drawBottom);
                }
            } else
            {
                // No overlap, so the whole view is redrawn.
                drawRowBand(leftCol, topRow, rightCol, bottomRow);
                drawTileRows(leftCol, topRow, rightCol, bottomRow);
            }
            lastLeft = leftCol;
            lastRight = rightCol;
            lastTop = topRow;
            lastBottom = bottomRow;
        }
        // Screen x 0 maps to buffer x 340 - offsetX, wrapped. Example: viewCenterX 900 gives
        // offsetX 251, so buffer x 89 lands at screen 0.
        int offsetX = (GameState.viewCenterX - 989) % 340;
        int offsetY = (GameState.viewCenterY - 446) % 260;
        if(offsetX < 0)
            offsetX += 340;
        if(offsetY < 0)
            offsetY += 260;
        int rightWidth = 320 - offsetX;
        int lowerHeight = 240 - offsetY;
        int wrapSrcX = 340 - offsetX;
        int wrapSrcY = 260 - offsetY;
        int drawX = offsetX;
        int drawY = offsetY;
        // All pieces meet at (offsetX, offsetY) with anchors TOP|LEFT 20, TOP|RIGHT 24,
        // BOTTOM|LEFT 36 and BOTTOM|RIGHT 40; a negative width or height skips pieces that would
        // start off-screen.
        if(lowerHeight >= 0)
        {
            if(rightWidth >= 0)
                GameScreen.graphics.drawRegion(buffer, 0, 0, rightWidth, lowerHeight, 0, drawX, drawY, 20);
            GameScreen.graphics.drawRegion(buffer, wrapSrcX, 0, offsetX, lowerHeight, 0, drawX, drawY, 24);
        }
        if(rightWidth >= 0)
            GameScreen.graphics.drawRegion(buffer, 0, wrapSrcY, rightWidth, offsetY, 0, drawX, drawY, 36);
        GameScreen.graphics.drawRegion(buffer, wrapSrcX, wrapSrcY, offsetX, offsetY, 0, drawX, drawY, 40);
    }
}
