import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
	private static byte[] tempBytes;
	private static final int[][] levelTable;
	private static final int[] indexTable;
	private static int contestMode;
	private static int auxValue;
	private static final int[] altKeyCodes;
	private static final int[] defaultKeyCodes;
	private static final int fixedCount;
	private static short[] shortTable;
	public static final int[] key_Enter;
	private static short[][] shortTables;
	private static int auxCounter;
	private static MIDlet midlet;
	public static javax.microedition.lcdui.Graphics dc;
	private static String Nula;
	private static String textValue;
	public static Image zadna;
	private static Image auxImage;
	private static Image iconStrip;
	public static Image[] ui;
	private static Image loadedImage;
	private static InputStream inputStream;
	public static byte[] resourceData;
	private static RecordStore recordStore;
	private static int optionFlags;
	private static byte savedOption;
	private static short overlay;
	private static int[][] imageRanges;
	private static byte saveFlags;
	public static byte savedChoice;
	private static int savedStat1;
	private static int savedStat2;
	private static int savedStat3;
	private static int savedStat4;
	private static int[] dataOffsets;
	public static int selectedIndex;
	private static byte savedIndex;
	private static int timeLimit;
	private static int goalType;
	private static boolean goalMet;
	// seven ints per box: text index, x, y, anchor, text height, top, visible height
	private static int[] textBoxes;
	public static String[] texts;
	private static AnimatedSprite fontSprite;
	private static byte[] charMap;
	public static int fontHeight;
	private static int progressValue;
	private static boolean skipImage;
	private static boolean specialMode;
	public static short gameMode;
	private static int imageIndex;
	private static String[] namePool;
	private static int[] statPool;
	private static int entryCount;
	public static int playerIndex;
	public static int[][] players;
	private static String[] playerNames;
	public static byte[] groupTriples;
	public static byte[] groupCounts;
	public static byte[] groupEntries;
	private static int[][] layouts;
	private static int scrollDelay;
	private static int modeTextId;
	private static int boxHeight;
	private static int[] highScores;
	private static short sessionValue;
	private static int[] entryScores;
	private static String[] entryNames;
	public static int frameCount;

	private static final void loadModeImage(boolean unlock) {
		int unlockBit = 0;
		openResource("/k");
		if (gameMode == 1024 && specialMode) {
			if (!skipImage) {
				loadedImage = loadImage(21025, 2316);
			}
		} else {
			switch (selectedIndex) {
				case 0 -> {
					if (gameMode == 256) {
						loadModeAssets(6050, 1270, 69, 257, unlock);
						unlockBit = 256;
					} else {
						loadModeAssets(18239, 1251, 71, 361, unlock);
						unlockBit = 16384;
					}
				}
				case 1 -> {
					if (gameMode == 256) {
						loadModeAssets(4610, 1440, 64, 252, unlock);
						unlockBit = 512;
					} else {
						loadModeAssets(19490, 1535, 70, 359, unlock);
						unlockBit = 0x8000;
					}
				}
				case 2 -> {
					loadModeAssets(11967, 926, 63, 95, unlock);
					unlockBit = 1;
				}
				case 3 -> {
					loadModeAssets(12893, 1088, 62, 94, unlock);
					unlockBit = 2;
				}
				case 4 -> {
					loadModeAssets(9843, 852, 72, 429, unlock);
					unlockBit = 64;
				}
				case 5 -> {
					loadModeAssets(10695, 1272, 73, 430, unlock);
					unlockBit = 128;
				}
				case 6, 7, 8, 9 -> {
					int offset = selectedIndex - 6;
					if (gameMode == 512) {
						loadModeAssets(13981, 1162, 58 + offset, 89 + offset, unlock);
						unlockBit = 4 << offset;
					} else {
						if (selectedIndex == 6) {
							loadModeAssets(8372, 1471, 65 + offset, 253 + offset, unlock);
						} else {
							loadModeAssets(7320, 1052, 65 + offset, 253 + offset, unlock);
						}
						unlockBit = 1024 << offset;
					}
				}
			}
		}
		// The unlock bit lets loadSelectedImage show this image later instead of the placeholder.
		if (unlock) {
			overlay = (short)(overlay | unlockBit);
		}
		closeResource();
	}

	private static final void updateModeTextId() {
		switch(gameMode) {
		case 256:
			modeTextId = 147;
			return;
		case 512:
			modeTextId = 146;
			return;
		case 1024:
			modeTextId = 148;
			return;
		case 2048:
			modeTextId = 149;
			return;
		default:
			modeTextId = 273;
			return;
		}
	}

	private static final void setPlayer(int slot, int poolIndex) {
		players[slot] = new int[5];

		for(int i = 0; i < 5; ++i) {
			// statPool has five ints per entry and namePool has two strings per entry.
			players[slot][i] = statPool[5 * poolIndex + i];
		}

		playerNames[slot << 1] = namePool[poolIndex << 1];
		playerNames[(slot << 1) + 1] = namePool[(poolIndex << 1) + 1];
		buildPlayerIcon(slot);
	}

	private static void buildPlayerIcon(int slot) {
		if(ui == null) {
			ui = new Image[2];
		}

		ui[slot] = cropFrame(iconStrip, players[slot][1], 21, 14, 12);
	}

	public static final Image cropFrame(Image source, int frame, int width, int height, int frameHeight) {
		Image result;
		javax.microedition.lcdui.Graphics graphics;
		(graphics = (result = Image.createImage(width, height)).getGraphics()).drawImage(source, 1, 1 - frame * frameHeight, 20);
		graphics.setColor(7829367);
		graphics.drawRect(0, 0, width - 1, height - 1);
		return result;
	}

	public static final void loadGroups() {
		openResource("/r");
		readResource(0, 808);
		decodeData();
		byte total = 0;
		groupCounts = new byte[20];
		groupTriples = new byte[30];
		int readPos = 0;
		int readCount = 0;
		int group = 0;

		// each group: three header bytes, then its entry count
		while (group < 10) {
			if (readCount == 0) {
				int triplePos = group * 3;
				groupTriples[triplePos++] = resourceData[readPos++];
				groupTriples[triplePos++] = resourceData[readPos++];
				groupTriples[triplePos] = resourceData[readPos++];
				readCount = 1;
				continue;
			}
			groupCounts[group] = resourceData[readPos++];
			// Slots 10-19 hold each group's first entry index; e.g. counts 3 and 2 give starts 0
			// and 3. The running total is a byte, so it wraps past 127 entries.
			groupCounts[group + 10] = total;
			total += groupCounts[group];
			group++;
			readCount = 0;
		}

		int size;
		// Each entry is 32 bytes, read straight after the ten group headers.
		groupEntries = new byte[size = total << 5];
		int pos = 0;

		while (size != pos) {
			groupEntries[pos++] = resourceData[readPos++];
		}

		closeResource();
	}

	public static final int groupEntryIndex(int value) {
		if ((value & 0x1000) != 0) {
			// With bit 12 set, bits 8-11 pick the group and bits 6-7 the member; otherwise bits
			// 2-5 and 0-1. For example, 13 gives group 3, member 1, so the entry is start[3] + 1.
			return groupCounts[(value >> 8 & 0xf) + 10] + (value >> 6 & 3);
		}
		return groupCounts[(value >> 2 & 0xf) + 10] + (value & 3);
	}

	private static final int[] buildLayout(int slot) {
		int[] layout = new int[33];
		int entry = groupEntryIndex(players[slot][2]);
		int pos = 0;
		layout[pos++] = -34;
		layout[pos++] = 0;
		layout[pos++] = 1;
		int src = entry << 5;

		for(int i = 1; i < 11; ++i) {
			// The scaling rounds v*37/128; e.g. 100 becomes 3764 >> 7 = 29. The row below does the
			// same with 24, so 100 becomes 19.
			layout[pos++] = groupEntries[src++] * 37 + 64 >> 7;
			layout[pos++] = groupEntries[src++] * 24 + 64 >> 7;
			// The third byte is a bit position, turned into a mask. Ten triples fill 30 of the
			// entry's 32 bytes.
			layout[pos++] = 1 << groupEntries[src++];
		}

		return layout;
	}

	private static final void setupTextBox(int box, int textIndex, int top, int maxHeight, int lineCount, boolean fit) {
		int base = box * 7;
		textBoxes[base] = textIndex;
		textBoxes[base + 4] = textHeight(texts[textIndex]);
		textBoxes[base + 5] = top + 1;
		int anchor;
		int x;

		// Texts 227 and 231 are left-aligned at x 10; all others are centred at x 160.
		if (textIndex != 227 && textIndex != 231) {
			anchor = 1;
			x = 160;
		} else {
			anchor = 4;
			x = 10;
		}

		if (lineCount > 1) {
			textBoxes[base + 1] = x;

			for(int i = 1; i < lineCount; ++i) {
				// Multi-line boxes stack the consecutive texts textIndex to textIndex+lineCount-1
				// with 8 px between them.
				textBoxes[base + 4] += 8 + textHeight(texts[textIndex + i]);
			}

			// Text taller than the box is placed at its top and left to scrollTextBox. Otherwise
			// it is centred in maxHeight, or in its own height plus 10 when fit is set.
			if (textBoxes[base + 4] > maxHeight) {
				boxHeight = maxHeight;
				textBoxes[base + 2] = textBoxes[base + 5] + 1;
			} else {
				if (fit) {
					boxHeight = textBoxes[base + 4] + 10;
				} else {
					boxHeight = maxHeight;
				}

				textBoxes[base + 2] = textBoxes[base + 5] + (boxHeight - textBoxes[base + 4] >> 1);
			}

			textBoxes[base + 3] = 0x10 | anchor;
		} else {
			textBoxes[base + 1] = x;
			if (textBoxes[base + 4] > maxHeight) {
				boxHeight = maxHeight;
				textBoxes[base + 2] = textBoxes[base + 5] + 1;
				textBoxes[base + 3] = 17;
			} else {
				if (fit) {
					boxHeight = textBoxes[base + 4] + 10;
				} else {
					boxHeight = maxHeight;
				}

				textBoxes[base + 2] = top + (boxHeight >> 1);
				textBoxes[base + 3] = 2 | anchor;
			}
		}

		textBoxes[base + 6] = boxHeight - 1;
		// scrollDelay is shared by all boxes, so setting up any box restarts the pause.
		scrollDelay = 40;
	}

	private static final void scrollTextBox(int box) {
		int base = box * 7;
		// Only text taller than the visible height scrolls: after scrollDelay calls it moves up
		// one pixel every other frame.
		if (textBoxes[base + 4] > textBoxes[base + 6]) {
			if (scrollDelay == 0) {
				int y = textBoxes[base + 2];
				if (frameCount % 2 == 0) {
					--y;
				}

				// wrap around once the text has scrolled out of the box
				if (y + textBoxes[base + 4] < textBoxes[base + 5] + 1) {
					// Once the text's bottom passes the box top, it restarts from the box's bottom
					// edge.
					y = textBoxes[base + 5] + textBoxes[base + 6];
				}

				textBoxes[base + 2] = y;
				return;
			}
			--scrollDelay;
		}
	}

	private static final void buildLayouts() {
		prepareLayouts();
		layouts[0] = buildLayout(0);
		layouts[1] = buildLayout(1);
		System.gc();
	}

	private static final void loadSelectedImage() {
		openResource("/k");
		// Images whose bit in overlay is not set are replaced by a fixed placeholder range.
		if ((overlay & 1 << imageIndex) != 0) {
			loadedImage = loadImage(imageRanges[imageIndex][0], imageRanges[imageIndex][1]);
		} else {
			loadedImage = loadImage(23341, 212);
		}

		closeResource();
	}

	public static final boolean checkGoal(boolean matchEnded) {
		// Goals are checked only in mode 8. Goal types 1-3 need goalType+1 goals, type 4 needs a
		// three-goal margin, and exceeding timeLimit fails.
		if (8 == gameMode) {
			if (matchEnded) {
				if (playerIndex == (MatchInfo.result & 3)) {
					switch(goalType) {
					case 1:
					case 2:
					case 3:
						goalMet = goalType - 1 + 2 <= MatchInfo.score[0];
						break;
					case 4:
						goalMet = 3 <= MatchInfo.score[0] - MatchInfo.score[1];
						break;
					default:
						goalMet = true;
						break;
					}
				} else {
					goalMet = false;
				}

				setState(85);
				return true;
			}

			if (timeLimit < MatchInfo.time) {
				goalMet = false;
				setState(85);
				return true;
			}
		}

		return false;
	}

	private static final void buildCharMap(byte[] map, int offset, int length) {
		readResource(offset, length);

		for(int i = 0; i < map.length; ++i) {
			map[i] = -1;
		}

		for(int i = 0; i < length; ++i) {
			// The glyph index is the character's position in the resource. If a character repeats,
			// its last position wins; unlisted characters stay -1.
			map[resourceData[i] & 255] = (byte)i;
		}
	}

	public static final void setFont(AnimatedSprite sprite, byte[] map) {
		fontSprite = sprite;
		charMap = map;
		fontHeight = sprite.getSourceHeightAt(0, 0);
	}

	public static final int charWidth(char c) {
		return fontSprite.getSourceWidthAt(0, charMap[c]);
	}

	public static final int stringWidth(String text) {
		if (text == null) {
			return 0;
		}
		int length;
		if ((length = text.length()) == 0) {
			return 0;
		}
		char[] chars = new char[length];
		text.getChars(0, length, chars, 0);
		int width = 0;
		int i = length;

		while (i-- > 0) {
			char c;
			if ((c = chars[i]) != ' ' && c != '|') {
				byte glyph;
				if ((glyph = charMap[c]) == -1) {
					// Characters without a glyph are measured as character code 90, the same
					// fallback drawLine draws.
					glyph = charMap[90];
				}

				width += fontSprite.getSourceWidthAt(0, glyph);
				continue;
			}
			width += 4;
		}

		// Glyphs overlap by one pixel, so n glyphs lose n-1 pixels; e.g. widths 6, 5 and 7 give 18
		// - 2 = 16.
		return width - (length - 1);
	}

	private static final String[] readStrings(char name, int count) {
		String[] strings = new String[count];
		DataInputStream stream = new DataInputStream(((Object) AudioMidlet.instance).getClass().getResourceAsStream(new StringBuffer().append('/').append(String.valueOf(name)).toString()));
		int i = 0;

		while (i < count) {
			try {
				strings[i] = stream.readUTF();
				++i;
			} catch (Throwable e) {
				// A single failed read discards all strings.
				return null;
			}
		}

		return strings;
	}

	private static final int countLines(String text, char separator) {
		int lines = 0;
		int pos = 0;

		do {
			// This counts the '|' separators plus one; "a|b" has 2 lines.
			pos = text.indexOf(124, pos);
			++lines;
			if (pos != -1) {
				++pos;
			}
		} while(pos != -1);

		return lines;
	}

	public static final int textHeight(String text) {
		// Lines are fontHeight apart plus a 4 px gap, so with height 10 three lines need 38 px.
		return countLines(text, '|') * (fontHeight + 4) - 4;
	}

	private static final String wrapText(StringBuffer buffer, int width) {
		int length = buffer.length();
		int lineStart = 0;
		int lastSpace = length;

		for(int i = 1; length != i; ++i) {
			if (' ' == buffer.charAt(i)) {
				lastSpace = i;
			}

			// When the current line exceeds 302 px, the latest space becomes a line break.
			if (302 < stringWidth(buffer.toString().substring(lineStart, i + 1))) {
				buffer.setCharAt(lastSpace, '|');
				lineStart = lastSpace + 1;
			}
		}

		return buffer.toString();
	}

	private static final void drawTextBox(int box) {
		int base = box * 7;
		drawText(texts[textBoxes[base]], '|', textBoxes[base + 1], textBoxes[base + 2], textBoxes[base + 3], box);
	}

	public static final void drawText(String text, char separator, int x, int y, int anchor, int box) {
		int lines = countLines(text, '|');
		int length = text.length();
		int start = 0;
		// Bits 2 and 64 are VCENTER and BASELINE, which lift the block by half its height; 32
		// (BOTTOM) lifts it by the whole height.
		if ((anchor & 66) != 0) {
			y -= lines * fontHeight + (lines - 1 << 2) >> 1;
		} else if ((anchor & 32) != 0) {
			y -= lines * fontHeight + (lines - 1 << 2);
		}

		// VCENTER, TOP and BOTTOM are cleared so that each line is drawn from its top edge at the
		// running y.
		int lineAnchor = anchor ^ anchor & 50;
		int clipTop;
		int clipHeight;
		if (box == -1) {
			clipTop = 0;
			clipHeight = 240;
		} else {
			int base = box * 7;
			clipTop = textBoxes[base + 5];
			clipHeight = textBoxes[base + 6];
		}

		dc.setClip(0, clipTop, 320, clipHeight);

		int end;
		for(; start < length && y < clipTop + clipHeight; start = end + 1, y += fontHeight + 4) {
			if ((end = text.indexOf(124, start)) == -1) {
				end = length;
			}

			// Lines entirely above the clip are skipped, and the loop stops once y passes the
			// clip's bottom.
			if (y + fontHeight >= clipTop) {
				drawLine(text.substring(start, end), x, y, lineAnchor | 16);
			}
		}

		// The clip is restored to the full 320x240 screen for later drawing.
		dc.setClip(0, 0, 320, 240);
	}

	public static final void drawLine(String text, int x, int y, int anchor) {
		int length;
		char[] chars = new char[length = text.length()];
		int[][] glyphs = new int[length][2];
		int total = 0;
		text.getChars(0, length, chars, 0);

		for(int i = 0; i < length; ++i) {
			if (chars[i] != ' ' && chars[i] != '|') {
				byte glyph;
				if ((glyph = charMap[chars[i] & 255]) == -1) {
					glyph = charMap[90];
				}

				glyphs[i][0] = glyph;
				glyphs[i][1] = fontSprite.getSourceWidthAt(0, glyph);
				total += glyphs[i][1];
			} else {
				glyphs[i][0] = -1;
				glyphs[i][1] = 4;
				total += 4;
			}
		}

		int width = total - (length - 1);

		if ((anchor & 66) != 0) {
			y -= fontHeight >> 1;
		} else if ((anchor & 32) != 0) {
			y -= fontHeight;
		}

		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}

		for(int i = 0; i < length; ++i) {
			if (glyphs[i][0] != -1) {
				fontSprite.frame = glyphs[i][0];
				// The frame offset must be set together with the frame, since draw reads it.
				fontSprite.currentOffset = fontSprite.baseOffset + fontSprite.frame * (4 * fontSprite.frameCount);
				fontSprite.draw(x, y, 0, false);
			}

			// Advancing one pixel less than the glyph width matches the overlap subtracted in
			// stringWidth.
			x += glyphs[i][1] - 1;
		}
	}

	private static final byte[] buildConfig() {
		int hashCode = midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] config = new byte[21];
		// The first four bytes hold the hash of the version string, big-endian.
		config[0] = (byte)(hashCode >> 24);
		config[1] = (byte)(hashCode >> 16);
		config[2] = (byte)(hashCode >> 8);
		config[3] = (byte)hashCode;
		config[4] = savedOption;
		config[5] = (byte)key_Enter[4];
		// Four key settings are packed into one byte at bit offsets 0, 1, 2 and 4.
		config[6] = (byte)(key_Enter[10] + (key_Enter[8] << 1) + (key_Enter[2] << 2) + (key_Enter[0] << 4));
		config[7] = savedChoice;
		config[8] = savedIndex;
		config[9] = (byte)optionFlags;
		config[10] = saveFlags;
		// Each stat keeps only its low 16 bits.
		config[11] = (byte)(savedStat1 >> 8);
		config[12] = (byte)savedStat1;
		config[13] = (byte)(savedStat2 >> 8);
		config[14] = (byte)savedStat2;
		config[15] = (byte)(savedStat3 >> 8);
		config[16] = (byte)savedStat3;
		config[17] = (byte)(savedStat4 >> 8);
		config[18] = (byte)savedStat4;
		// overlay holds the unlock bits set in loadModeImage; bit 15 makes the short negative,
		// which the two-byte split preserves.
		config[19] = (byte)(overlay >> 8);
		config[20] = (byte)overlay;
		return config;
	}

	public static final void saveConfig() {
		writeRecord("cnf", buildConfig(), 21);
	}

	private static final void saveTable() {
		byte[] data = new byte[262];
		data[0] = (byte)progressValue;
		data[1] = (byte)(sessionValue >> 8);
		data[2] = (byte)sessionValue;
		int value = players[playerIndex][3];
		data[3] = (byte)(value >> 16);
		data[4] = (byte)(value >> 8);
		data[5] = (byte)value;
		int scorePos = 6;
		// Layout: 16 three-byte scores fill bytes 6-53, then length-prefixed names start at 54; a
		// null name stores length 0.
		int namePos = 54;

		for(int i = 0; i < 16; ++i) {
			int score = entryScores[i];
			data[scorePos++] = (byte)(score >> 16);
			data[scorePos++] = (byte)(score >> 8);
			data[scorePos++] = (byte)score;
			int length;
			if (entryNames[i] != null) {
				byte[] bytes = entryNames[i].getBytes();
				length = bytes.length;
				data[namePos++] = (byte)length;
				System.arraycopy(bytes, 0, data, namePos, length);
			} else {
				++namePos;
				length = 0;
			}

			namePos += length;
		}

		writeRecord("et", data, 262);
		// The flag is written to the config record so the table's presence persists.
		saveFlags |= 0x20;
		saveConfig();
	}

	private static final void deleteTable() {
		saveFlags &= ~0x20;
		optionFlags &= ~4;
		String name = "et";

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable e) {
		}

		saveConfig();
	}

	private static final byte[] createDefaultScores(boolean alternate) {
		byte[] data = new byte[25];
		openResource("/m");
		readResource(1511, 919);
		decodeData();
		entryCount = resourceData[dataOffsets[0]] & 255;
		int readPos = dataOffsets[0] + 1;
		openResource("/o");
		readResourceChunk(0, 23252);
		decodeData();
		int[] picked = new int[5];
		int[] choices = new int[5];

		for(int i = 0; i < 5; ++i) {
			choices[i] = Utils.random(0, entryCount);
		}

		int count = 0;

		for(int entry = 0; entry < entryCount; ++entry) {
			for(int i = 0; i < 5; ++i) {
				if (choices[i] == entry) {
					picked[count++] = (resourceData[readPos++] & 255) << 8 | resourceData[readPos++] & 255;
				}
			}
		}

		closeResource();
		int pos = 0;

		for(int i = 0; i < 5; ++i) {
			// Five five-byte records (index, 16-bit value, 16-bit key code) form the layout
			// loadScores reads.
			data[pos] = (byte)i;
			data[pos + 1] = (byte)(picked[i] >> 8);
			data[pos + 2] = (byte)picked[i];
			if (alternate) {
				data[pos + 3] = (byte)(altKeyCodes[i] >> 8);
				data[pos + 4] = (byte)altKeyCodes[i];
			} else {
				data[pos + 3] = (byte)(defaultKeyCodes[i] >> 8);
				data[pos + 4] = (byte)defaultKeyCodes[i];
			}

			pos += 5;
		}

		return data;
	}

	private static final void loadScores(boolean alternate) {
		byte[] data;
		if (alternate) {
			data = readRecord("fgc");
		} else {
			data = readRecord("fkc");
		}

		highScores = new int[15];
		int pos = 0;

		for(int i = 0; i < 25; i += 5) {
			// The first byte stays signed; the other two pairs are unsigned big-endian, e.g. 0x01
			// 0x2C gives 300.
			highScores[pos] = data[i];
			highScores[pos + 1] = ((data[i + 1] & 255) << 8) + (data[i + 2] & 255);
			highScores[pos + 2] = ((data[i + 3] & 255) << 8) + (data[i + 4] & 255);
			pos += 3;
		}
	}
}
