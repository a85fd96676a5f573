import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
	private static byte[] gameData;
	private static byte[] fontData;
	private static final int[][] levelTable;
	private static final int[] borderSizes;
	private static int valueQ;
	private static final String[] contributorNames;
	private static short[] shortTable;
	private static int[] indexTable;
	public static final int[] settings;
	private static short[][] actionTables;
	public static final int[] keyState;
	private static MIDlet midlet;
	public static Graphics graphics;
	public static boolean demoMode;
	private static String lastText;
	private static boolean hasSaveData;
	private static String currentText;
	private static Image cursorImage2;
	private static Image introImage;
	private static Image backdropImage;
	private static Image buttonImage2;
	private static Image arrowImage;
	private static Image fontImage;
	private static Image hudImage;
	private static Image activeLeft;
	private static Image activeRight;
	private static Image axeImage;
	private static Image backImage;
	private static Image explosionImage;
	private static Image arrowImage2;
	private static Image markerImage;
	private static Image ballImage;
	private static Image backdropImage2;
	private static Image frameImage2;
	private static Image backgroundImage2;
	public static Image[] cornerImages;
	private static Image boardImage;
	private static Image cursorImage;
	private static Image badgeImage;
	private static Image frameImage;
	private static Image buttonImage;
	public static byte[] assetData;
	private static byte colorMode;
	private static final int[] colorSet;
	public static String[] labels;
	private static String[] menuLabels;
	public static AnimatedSprite fontRenderer;
	public static AnimatedSprite backgroundLayer;
	private static AnimatedSprite auxDeck;
	public static final byte[] decodeTableA;
	public static final byte[] backgroundData;
	private static byte[] decodeTableC;
	public static int lineHeight;
	private static int currentPage;
	private static int gameIndex;
	private static int cameraY;
	private static int cellTotal;
	private static int cursorPos;
	private static int entryCount;
	private static int cellCount;
	private static int depth;
	private static short[] activeFrames;
	private static int cursorRow;
	private static String[] names;
	private static int[] bestScores;
	public static int activePlayer;
	private static int indexBase;
	public static int[][] slotData;
	private static String[] slotNames;
	private static int scrollTop;
	private static int scrollBottom;
	private static boolean isPaused;
	private static int highlightColor;
	private static int currentSlot;
	private static int[][] bufferRows;
	private static int inputMode;
	private static int centerY;
	private static int animCounter;
	private static int timer;
	private static long deadline;
	private static int extraOffset;
	public static int awayShots;
	public static Unit[] slots;
	private static short aimCode;
	public static int frameTick;
	private static long clockStart;
	private static int dirtyCount;

	private static final void drawRowFrame(int top, int bottom, byte flags) {
		graphics.setColor(15658734);
		graphics.fillRect(0, top - 3, 320, 1);
		graphics.fillRect(0, bottom + 2, 320, 1);
		graphics.setColor(13421772);
		graphics.fillRect(0, top - 2, 320, 2);
		graphics.fillRect(0, bottom, 320, 2);
		if ((flags & 1) != 0) {
			graphics.drawImage(explosionImage, 0, bottom + 3, 36);
		}
		if ((flags & 2) != 0) {
			graphics.drawRegion(explosionImage, 0, 0, 13, 16, 3, 307, top - 3, 20);
		}
	}

	private static final void drawCardSlot(int x, int y, int index, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, 20, 13);
		// The clip shows one 12-pixel strip of the image, selected by index. It is then reset to
		// the full 320x240 screen.
		graphics.setClip(x + 1, y + 1, 19, 12);
		graphics.drawImage(backgroundImage2, x + 1, y + 1 - index * 12, 20);
		graphics.setClip(0, 0, 320, 240);
	}

	private static final void drawUnitRow(int slot, int y, int kind, boolean fromCursor, boolean showLinks) {
		int x;
		int textX;
		int color;
		int textAlign;
		// Slot 0 with kind -1, or kind 4, goes on the left in red. Everything else goes on the
		// right in blue.
		if (kind == -1 && slot == 0 || kind == 4) {
			x = 18;
			textX = 47;
			color = 13369361;
			textAlign = 4;
		}else {
			x = 281;
			textX = 273;
			color = 2285055;
			textAlign = 8;
		}
		String label;
		int packed;
		if (fromCursor) {
			// bestScores holds 5 ints per entry and names holds 2 strings per entry.
			drawCardSlot(x, y, bestScores[cursorRow * 5 + 1], 7829367);
			label = names[(cursorRow << 1) + 1];
			packed = bestScores[cursorRow * 5 + 3];
		}else {
			graphics.drawImage(cornerImages[slot], x, y, 20);
			label = slotNames[(slot << 1) + 1];
			packed = slotData[slot][3];
		}
		drawText(label, textX, y + 8, 2 | textAlign);
		if (showLinks) {
			// Five 4-bit values packed into one int, drawn as a closed polygon
			int bits = packed;
			graphics.setColor(color);
			// Field 4 (bits 16-19) gives the starting vertex, so the last segment closes the
			// polygon. A field value of 0..15 maps to a radius of 19..64. The >>6 divides by 64,
			// so a value of 15 lands exactly on the levelTable offset.
			int scale = 3 * (bits >> 16 & 0xf) + 19;
			int prevX = 160 + (scale * levelTable[4][1] >> 6);
			int prevY = 79 + (scale * levelTable[4][2] >> 6);
			for (int k = 0; k < 5; k++) {
				int dist = 3 * (bits >> (k << 2) & 0xf) + 19;
				int x2 = 160 + (dist * levelTable[k][1] >> 6);
				int y2 = 79 + (dist * levelTable[k][2] >> 6);
				graphics.drawLine(prevX, prevY, x2, y2);
				prevX = x2;
				prevY = y2;
			}
		}
	}

	private static final void drawRange(int y, int low, int high) {
		drawText("-", 160, y + 11, 3);
		drawText(String.valueOf(low), 153, y + 11, 10);
		drawText(String.valueOf(high), 167, y + 11, 6);
	}

	private static final void drawPanelBox(int x, int y, int w, int h) {
		graphics.setColor(4473924);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(15658734);
		graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
		graphics.setColor(8952200);
		graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
		graphics.fillRect(x - 1, y - 1, w + 1, 1);
		graphics.fillRect(x - 1, y + h, w + 1, 1);
	}

	private static final void drawStatPanel() {
		drawPanelBox(125, 53, 70, 48);
		graphics.drawImage(ballImage, 160, 79, 3);
		for (int i = 0; i < 5; i++) {
			drawText(labels[levelTable[i][0]], 160 + levelTable[i][1] + levelTable[i][3], 79 + levelTable[i][2] + levelTable[i][4], 33);
		}
	}

	private static final boolean isPlayable(Unit unit) {
		// A unit is playable when its armorLevel is 0, or when it is 11 or more with group 1.
		if (unit.armorLevel != 0 && (unit.armorLevel < 11 || unit.group != 1)) {
			return false;
		}
		return true;
	}

	private static final void drawStatGraph(byte[] data, byte[] other, int mode, boolean overrideMid) {
		int originX;
		int originY;
		if (mode == 1) {
			originX = 160;
			originY = 79;
			drawPanelBox(125, 53, 70, 48);
			graphics.drawImage(ballImage, 160, 79, 3);
		}else {
			originX = 277;
			originY = 135;
			drawPanelBox(240, 103, 74, 64);
			graphics.drawImage(backdropImage2, 277, 135, 3);
		}
		for (int row = 0; row < 5; row++) {
			int label;
			if (row == 2 && overrideMid) {
				label = 51;
			}else {
				label = levelTable[row][0];
			}
			// The mode picks the levelTable columns: mode 1 uses columns 1-4, and mode 5 (the deck
			// screen) uses columns 5-8. Rows therefore need at least nine entries when mode 5 is
			// used.
			drawText(labels[label], originX + levelTable[row][mode] + levelTable[row][mode + 2], originY + levelTable[row][mode + 1] + levelTable[row][mode + 3], 33);
		}
		// Draw the first data set, then the second one on top in the highlight colour
		byte[] current = data;
		graphics.setColor(14483473);
		while (true) {
			int radius = 3 * current[4] + 19;
			int px = originX + (radius * levelTable[4][mode] >> 6);
			int py = originY + (radius * levelTable[4][mode + 1] >> 6);
			for (int k = 0; k < 5; k++) {
				byte v;
				if (k == 2 && overrideMid) {
					// When overrideMid is set, axis 2 reads entry 5, so the arrays need six
					// entries in that case.
					v = current[5];
				}else {
					v = current[k];
				}
				int r = v * 3 + 19;
				int nx = originX + (r * levelTable[k][mode] >> 6);
				int ny = originY + (r * levelTable[k][mode + 1] >> 6);
				graphics.drawLine(px, py, nx, ny);
				px = nx;
				py = ny;
			}
			// With other null, or the same array as data, only one shape is drawn. Otherwise the
			// loop runs exactly twice.
			if (current == other || other == null) {
				return;
			}
			current = other;
			graphics.setColor(highlightColor);
		}
	}

	private static final void drawSkillIcons(int row, int x, int y, int mask, boolean reverse) {
		int[] offsets = bufferRows[row];
		int slotBase = row << 4;
		// The four copies of one 38x25 quarter use the transforms none, vertical flip, mirror and
		// rotate-180, anchored bottom-right, bottom-left, top-right and top-left. Together they
		// build a symmetric board centred on (x, y), with the +1 offsets overlapping the middle
		// row and column.
		graphics.drawRegion(boardImage, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
		graphics.drawRegion(boardImage, 0, 0, 38, 25, 2, x, y + 1, 36);
		graphics.drawRegion(boardImage, 0, 0, 38, 25, 1, x + 1, y, 24);
		graphics.drawRegion(boardImage, 0, 0, 38, 25, 3, x, y, 20);
		int off = 0;
		for (int icon = 0; icon < 11; icon++) {
			int baseX = x - 3;
			int ix;
			if (reverse) {
				// bufferRows[row] holds a triple per icon: x offset, y offset and frame bits.
				// Reverse mirrors the x offset.
				ix = baseX - offsets[off++];
			}else {
				ix = baseX + offsets[off++];
			}
			int iy = y - 3 - offsets[off++];
			int frame;
			// Icons whose bit is set in mask alternate with frame 4 every 4 ticks.
			if ((frameTick & 4) == 0 && (mask & 1 << icon) != 0) {
				frame = 4;
			}else {
				frame = selectIndexFromBits(offsets[off]);
			}
			off++;
			graphics.setClip(ix, iy, 7, 7);
			graphics.drawImage(frameImage, ix - frame * 7, iy, 20);
			// Each row owns 16 slots, starting at row*16. Only the first 11 are drawn here.
			if (slots[slotBase + icon].dead) {
				graphics.setColor(0);
				graphics.drawLine(ix, iy, ix + 7, iy + 7);
			}
		}
		graphics.setClip(0, 0, 320, 240);
	}

	private static final void drawTypeBadge(int typeMask, int x, int y) {
		graphics.setColor(3359795);
		graphics.fillRect(x, y, 26, 14);
		graphics.setColor(colorSet[selectIndexFromBits(typeMask)]);
		graphics.fillRect(x, y + 12, 26, 2);
		// Only single-bit masks have a label. Any other value falls back to label 0.
		drawText(labels[1 == typeMask ? 317
				: 2 == typeMask ? 314
				: 4 == typeMask ? 319 : 8 == typeMask ? 316 : 16 == typeMask ? 320 : 32 == typeMask ? 318 : 128 == typeMask ? 321 : 64 == typeMask ? 315 : 0],
				x + 13, y + 7, 3);
	}

	private static final void scrollList() {
		if ((keyState[4] & 0x201) != 0) {
			// The window shows 8 of 16 rows. Stepping above row 0 wraps to the last page (rows
			// 8-15) with the cursor on row 15. Otherwise the window slides so the cursor stays
			// visible.
			if (--cursorRow < scrollTop) {
				if (scrollTop > 0) {
					scrollTop--;
					scrollBottom--;
					return;
				}
				scrollBottom = 16;
				scrollTop = 8;
				cursorRow = scrollBottom - 1;
				return;
			}
		}else if ((keyState[4] & 0x8002) != 0) {
			// Stepping past row 15 wraps back to the first page and row 0.
			if (++cursorRow >= scrollBottom) {
				if (scrollBottom < 16) {
					scrollTop++;
					scrollBottom++;
					return;
				}
				scrollTop = 0;
				scrollBottom = 8;
				cursorRow = 0;
				return;
			}
		}else if ((keyState[4] & 0x280c) != 0) {
			// The paused flag makes the deck screen show delay bars instead of type badges.
			isPaused = !isPaused;
		}
	}

	private static final void drawDeckScreen(byte flags) {
		int selected = cursorRow + indexBase;
		// With dirtyCount 0 only the status markers are redrawn. Flag 4 switches to the aim header
		// and the ammo-sum column, flag 2 compares against currentSlot, and flag 1 draws markers.
		if (dirtyCount != 0) {
			if ((flags & 4) != 0) {
				drawHeaderBar(30, 18, 42, false);
				drawText(new StringBuffer().append(String.valueOf(aimCode)).append(' ').append(labels[27]).toString(), 280, 39, 10);
			}else {
				drawHeaderBar(30, 18, 35, false);
				drawUnitRow(activePlayer, 32, 8, false, false);
			}
			graphics.setColor(15658734);
			graphics.fillRect(6, 100, 150, 114);
			drawScrollArrows(16, 151, 90, 216, 8);
			if ((flags & 2) != 0 && currentSlot != -1) {
				drawStatGraph(slots[indexBase + currentSlot].ammo, slots[selected].ammo, 5, isPlayable(slots[indexBase + currentSlot]) || isPlayable(slots[selected]));
			}else {
				drawStatGraph(slots[selected].ammo, null, 5, isPlayable(slots[selected]));
			}
			graphics.setColor(13421772);
			graphics.fillRect(175, 101, 40, 66);
			graphics.setColor(15658734);
			graphics.drawRect(175, 100, 39, 67);
			int y = 103;
			drawTypeBadge(slots[selected].group, 182, 103);
			int count = 0;
			int shown = 0;
			// Exactly three boxes follow the group badge. One box is drawn per set bit of kind
			// among bits 0-7, and grey blanks are drawn once those bits run out.
			while (shown < 3) {
				if (count >= 8) {
					y += 16;
					graphics.setColor(7829367);
					graphics.fillRect(182, y, 26, 14);
					shown++;
				}else {
					int bit;
					if ((bit = slots[selected].kind & 1 << count) != 0) {
						y += 16;
						drawTypeBadge(bit, 182, y);
						shown++;
					}
				}
				count++;
			}
		}
		int nameX;
		int barX;
		int valueX;
		if ((flags & 4) != 0) {
			nameX = 7;
			barX = 34;
			valueX = 37;
		}else {
			nameX = 24;
			barX = 51;
			valueX = 54;
		}
		int rowY = 101;
		for (int row = scrollTop; row < scrollBottom; row++) {
			int slotIndex = indexBase + row;
			if (dirtyCount != 0) {
				int stripe = 7829367;
				if ((row & 1) != 0) {
					stripe = 4473924;
				}
				int rowColor;
				if (cursorRow != row) {
					if ((flags & 2) != 0 && currentSlot == row) {
						rowColor = 14483473;
					}else if ((row & 1) != 0) {
						if (row < 11) {
							rowColor = 7829367;
						}else {
							rowColor = 6719590;
						}
					}else if (row < 11) {
						rowColor = 13421772;
					}else {
						rowColor = 10083720;
					}
				}else {
					rowColor = highlightColor;
					Unit targetUnit;
					if ((flags & 2) != 0 && (targetUnit = slots[selected].lead) != null) {
						graphics.setColor(15658734);
						graphics.fillRect(105, 60, 129, 16);
						drawTypeBadge(targetUnit.group, 106, 61);
						if (cursorRow < 11) {
							graphics.setColor(10083720);
						}else {
							graphics.setColor(13421772);
						}
						graphics.fillRect(133, 61, 100, 14);
						drawText(targetUnit.label, 183, 68, 3);
					}
				}
				graphics.setColor(stripe);
				if ((flags & 4) != 0) {
					graphics.fillRect(139, rowY, 16, 14);
					int sum = 0;
					int idx = 6;
					while (idx-- > 0) {
						sum += slots[slotIndex].ammo[idx];
					}
					drawText(String.valueOf(sum), 147, rowY + 7, 3);
				}else {
					graphics.fillRect(7, rowY, 16, 14);
					graphics.setClip(9, rowY + 1, 12, 12);
					graphics.drawImage(frameImage2, 9 - slots[slotIndex].accelClass * 12, rowY + 1, 20);
					graphics.setClip(0, 0, 320, 240);
				}
				if (isPaused) {
					graphics.setColor(3355443);
					graphics.fillRect(nameX, rowY, 26, 14);
					graphics.setColor(12303291);
					graphics.fillRect(nameX, rowY + 3, 26, 7);
					if (slots[slotIndex].delay < 32768) {
						graphics.setColor(13378082);
					}else {
						graphics.setColor(3381555);
					}
					// Maps delay 0..65535 onto 0..25 pixels of the 26-wide bar, e.g. 49152 gives
					// 19. Values below half (32768) are drawn red.
					graphics.fillRect(nameX, rowY + 3, 26 * slots[slotIndex].delay >> 16, 7);
					graphics.setColor(15658734);
					graphics.drawRect(nameX, rowY + 3, 26, 7);
				}else if (row < 11) {
					// Rows 0-10 take their badge from bufferRows. Later rows use the slot's own
					// group.
					drawTypeBadge(bufferRows[activePlayer][row * 3 + 2], nameX, rowY);
				}else {
					drawTypeBadge(slots[slotIndex].group, nameX, rowY);
				}
				graphics.setColor(rowColor);
				graphics.fillRect(barX, rowY, 104, 14);
				drawText(slots[slotIndex].label, valueX, rowY + 7, 6);
			}
			if ((flags & 1) != 0) {
				// Map the unit's status bits to a marker code: bit 1/2 a first marker, bit 16 a second one, odd bits blink
				byte statusBits;
				int statusCode;
				if ((statusBits = slots[slotIndex].bitPos) == 0) {
					statusCode = 0;
				}else if ((statusBits & 16) != 0) {
					statusCode = 2;
				}else if ((statusBits & 4) != 0) {
					statusCode = 3;
				}else if ((statusBits & 3) == 0) {
					statusCode = 4;
				}else if ((statusBits & 8) != 0) {
					statusCode = 21;
				}else if ((statusBits & 3) == 3) {
					statusCode = 29;
				}else {
					statusCode = 5;
				}
				// Worked codes: 2 is a steady red first marker, 3 a blinking red one, 4 steady
				// yellow and 5 blinking yellow. 21 (16+4+1) adds a steady second marker, and 29
				// also blinks it. Blinking markers are hidden while frameTick % 8 is 0 or 1.
				if ((statusCode & 6) != 0 && ((statusCode & 1) == 0 || (frameTick & 6) != 0)) {
					if ((statusCode & 2) != 0) {
						graphics.setColor(16711680);
					}else {
						graphics.setColor(16768256);
					}
					// The marker is centred in the 14-pixel row: (14 - lineHeight) >> 1.
					graphics.fillRect(147, rowY + (14 - lineHeight >> 1), 6, lineHeight);
					graphics.setColor(0);
					graphics.drawRect(147, rowY + (14 - lineHeight >> 1), 5, lineHeight - 1);
				}
				if ((statusCode & 16) != 0 && ((statusCode & 8) == 0 || (frameTick & 6) != 0)) {
					graphics.setColor(16768256);
					graphics.fillRect(145, rowY + (14 - lineHeight >> 1) + 2, 6, lineHeight);
					graphics.setColor(0);
					graphics.drawRect(145, rowY + (14 - lineHeight >> 1) + 2, 5, lineHeight - 1);
				}
			}
			rowY += 14;
		}
	}

	private static final void drawTeamScreen() {
		drawHeaderBar(50, 18, 35, true);
		drawUnitRow(0, 52, -1, false, false);
		drawUnitRow(1, 52, -1, false, false);
		drawText("-", 160, 60, 3);
		// The score digits use the background glyph set. The default font must be restored
		// afterwards, or later text renders with the wrong glyphs.
		setFontAndCharMap(backgroundLayer, backgroundData);
		drawText(String.valueOf(GameState.counters[0]), 150, 60, 10);
		drawText(String.valueOf(GameState.counters[1]), 170, 60, 6);
		setFontAndCharMap(fontRenderer, decodeTableA);
	}

	private static final void drawBanner(String text, int y) {
		graphics.setColor(7829367);
		graphics.fillRect(0, y, 320, extraOffset);
		drawRowFrame(y, y + extraOffset, (byte)0);
		drawWrappedText(text, '|', 160, y + (extraOffset >> 1), 3, -1);
	}

	private static final int drawUnitHeader(int y, int count, int value, String left, String right, int color1, int color2) {
		graphics.setColor(color1);
		graphics.fillRect(0, y, 180, 22);
		graphics.setColor(color2);
		graphics.fillRect(180, y, 140, 22);
		drawText(new StringBuffer().append(count).append(" .").toString(), 19, y + 11, 10);
		drawCardSlot(24, y + 4, value, 0);
		drawText(left, 49, y + 11, 6);
		drawText(right, 250, y + 11, 3);
		// Returns y advanced past the 22-pixel bar and the 1-pixel divider, i.e. y + 23.
		y += 22;
		graphics.setColor(2236962);
		graphics.fillRect(0, y++, 320, 1);
		return y;
	}

	private static final void drawScoreBox() {
		if (GameState.frameCounter > 3) {
			drawButton(0, 320, 70, 100, 0, true);
			int first = GameState.counters[2] & 255;
			int second = GameState.counters[3] & 255;
			// Counters 2 and 3 keep only their low byte. At frameCounter 5 the extra counters 4
			// and 5 are added.
			if (GameState.frameCounter == 5) {
				first += GameState.counters[4];
				second += GameState.counters[5];
			}
			String firstText = String.valueOf(first);
			String secondText = String.valueOf(second);
			drawText("-", 253, 78, 3);
			drawText(firstText, 248, 78, 10);
			drawText(secondText, 258, 78, 6);
			// The parentheses are placed outside the measured width of each number, so they hug
			// numbers of any length.
			drawText("( ", 248 - measureText(firstText), 78, 10);
			drawText(new StringBuffer().append(" ) ").append(labels[311]).toString(), 258 + measureText(secondText), 78, 6);
		}
	}

	private static final void clearSlots() {
		openResource("/v");
		int index = 22;
		// Resets all 22 units, from 21 down to 0, while "/v" is open. The buffers are released
		// only afterwards.
		do {
			index--;
			GameState.units[index].setMode(index);
		} while (0 != index);
		releaseBuffers();
	}

	private static final void drawIntro() {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 320, 240);
		// The fade lasts 7 ticks. Each component moves from 255 toward its borderSizes target in
		// eighths: with a target of 0, tick 4 gives 255-(255*4>>3)=128.
		if (++timer < 8) {
			// Fade the logo box in from white
			int r = 255 - ((255 - borderSizes[0]) * timer >> 3);
			int g = 255 - ((255 - borderSizes[1]) * timer >> 3);
			int b = 255 - ((255 - borderSizes[2]) * timer >> 3);
			graphics.setColor(r, g, b);
			graphics.fillRect(85, 103, 162, 34);
			graphics.drawImage(cursorImage2, 85, 103, 20);
			return;
		}
		graphics.drawImage(introImage, 85, 103, 20);
		// Loading runs once, on tick 9, after the full logo has been drawn on tick 8.
		if (timer == 9) {
			openResource("/0");
			buildInverseTable(backgroundData, 3419, 58);
			AnimatedSprite layer = backgroundLayer = new AnimatedSprite(1, GameState.readBytes(3477, 232), null);
			Image layerImage = GameState.loadImage(3709, 1317);
			layer.images[0] = layerImage;
			AnimatedSprite layerRef = backgroundLayer;
			// The offsets in "/0" run back to back: each offset is the previous offset plus its
			// length (3419+58=3477, 3477+232=3709, ... 6971+180). Changing one length shifts every
			// later entry.
			byte[] layerData = GameState.readBytes(5026, 220);
			layerRef.pixelData[0] = layerData;
			backgroundLayer.updateOffset(0);
			buildInverseTable(decodeTableC, 5246, 45);
			AnimatedSprite deckLayer = auxDeck = new AnimatedSprite(1, GameState.readBytes(5291, 180), null);
			Image deckImage = GameState.loadImage(5471, 1500);
			deckLayer.images[0] = deckImage;
			AnimatedSprite deckRef = auxDeck;
			byte[] deckData = GameState.readBytes(6971, 180);
			deckRef.pixelData[0] = deckData;
			auxDeck.updateOffset(0);
			AudioMidlet.prefetchAll();
			backdropImage = loadImageAt(28033, 51198);
			releaseBuffers();
			// Both values derive from the height of glyph 0, e.g. a height of 20 gives 24 and 17.
			centerY = 14 + (backgroundLayer.getSourceHeightAt(0, 0) >> 1);
			animCounter = 7 + (backgroundLayer.getSourceHeightAt(0, 0) >> 1);
			openResource("/j");
			// These offsets in "/j" also run back to back (0+109=109, 109+174=283, ...
			// 1265+131=1396).
			arrowImage2 = loadImageAt(0, 109);
			markerImage = loadImageAt(109, 174);
			buttonImage = loadImageAt(283, 163);
			axeImage = loadImageAt(446, 124);
			backImage = loadImageAt(570, 145);
			fontImage = loadImageAt(715, 106);
			hudImage = loadImageAt(821, 121);
			activeLeft = loadImageAt(942, 102);
			activeRight = loadImageAt(1044, 120);
			buttonImage2 = loadImageAt(1164, 101);
			arrowImage = loadImageAt(1265, 131);
			GameState.arrowImage = loadImageAt(1396, 189);
			releaseBuffers();
		}
		// The state changes only once loading has happened and the deadline has passed.
		if (clockStart >= deadline && timer >= 9) {
			if (colorMode == 1) {
				labels = loadStringArray((char)(49 + settings[4]), 438);
				setState(1);
				return;
			}
			setState(0);
			return;
		}
	}

	private static final void drawMainMenu() {
		awayShots = 38 + cursorRow;
		handleInput();
		stepInstruction(false);
		// A full background redraw happens only when dirtyCount is 2 or more; a value of 1 skips
		// it.
		if ((dirtyCount & ~1) != 0) {
			drawBackground(16777215, 12303291);
		}
		drawOptionScreen(32 + cursorRow);
		drawItemList((String[])null);
		drawMessages();
	}

	private static final void drawOptionsMenu() {
		handleInput();
		stepInstruction(true);
		if ((dirtyCount & ~1) != 0) {
			drawBackground(16777215, 12303291);
			drawOptionScreen(83);
			drawWrappedText(labels[82], '|', 160, 190, 17, -1);
		}
		drawItemList((String[])null);
		drawMessages();
	}

	private static final void drawHelpMenu() {
		handleInput();
		stepInstruction(true);
		if ((dirtyCount & ~1) != 0) {
			drawBackground(16777215, 12303291);
			drawOptionScreen(349);
		}
		drawItemList((String[])null);
		drawMessages();
	}

	private static final void drawSplash() {
		drawBackground(0, 6715272);
		graphics.drawImage(backdropImage, 0, 0, 20);
		if (demoMode) {
			drawText(labels[140], 10, 10, 20);
		}
		// The prompt blinks 8 ticks on and 8 off. Any key leaves the splash.
		if (frameTick % 16 < 8) {
			drawText(labels[328], 160, 190, 3);
		}
		if (keyState[4] != 0) {
			setState(5);
		}
	}

	private static final void openLinkOrBack() {
		handleInput();
		if (lastText != null && inputMode == 0 && activeFrames[cursorRow] == 0) {
			try {
				AudioMidlet.stopPlayback();
				// Failures of the platform request are ignored, and the state still moves to 65.
				midlet.platformRequest(lastText);
			} catch (Throwable ex) {
			}
			setState(65);
		}else if (hasSaveData && currentText != null && inputMode == 0 && activeFrames[cursorRow] == 8) {
			try {
				AudioMidlet.stopPlayback();
				midlet.platformRequest(currentText);
			} catch (Throwable ex) {
			}
			setState(65);
		}else {
			stepInstruction(true);
		}
		if ((dirtyCount & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(270, centerY);
			drawPanelIfActive();
		}
		drawItemList((String[])null);
		drawMessages();
	}
}
