import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

	private static byte[] gameData;

	private static final int[][] WEIGHTS;

	private static final int[] borderSizes;

	private static short[] shortTable;

	public static final int[] settings;

	private static MIDlet midlet;

	private static Image cursorImage;
	private static Image logoImage;
	private static Image padImage;
	private static Image backgroundImage;
	private static Image boardImage;
	private static Image bannerImage;
	public static byte[] assetData;

	/* bit0: LG started; bit1: CUP started; bit2: SC started; bit3: UEFA started */
	private static byte saveFlags;
	private static int cupProgress;
	private static int leagueRecordSize;

	private static int attackStat;
	private static int defenseStat;

	private static String[] names;
	public static String[] labels;

	private static byte modeFlags;
	private static int entryCount;
	private static int cellTotal;
	private static int cursorPos;
	private static int cellCount;

	/* three ints per entry: offset into assetData, byte at that offset, packed 4-bit ratings */
	private static int[] cellInfo;
	public static AnimatedSprite fontRenderer;
	private static short[] cellWeights;
	private static byte[] ballBytes;
	public static byte[] audioBuffer;
	private static boolean answered;
	private static byte[] hintData;
	private static int currentPage;
	private static int gameIndex;
	private static int cameraY;
	private static int[] ballPositions;
	private static int depth;
	public static int activeIndex;
	private static int ballPosition;
	private static byte[] extraBytes;
	private static int[] order;

	private static boolean firstPlayer;
	private static boolean bonusFlag;

	public static String message;
	private static long timestamp;

	public static short gameType;


	private static final int[] keyCodes;
	public static Graphics graphics;

	private static final void initLayout(byte mode) {
		answered = false;
		cellCount = 0;
		cameraY = 0;
		cursorPos = 0;
		modeFlags = 0;
		ballPositions = null;

		int total;
		int visible;

		// 0xA00 matches 512 and 2048, the types whose saves deleteSaves names "cup" and "uefa".
		if ((gameType & 0xA00) != 0) {
			int viewportHeight;

			if (activeIndex < 6) {
				modeFlags |= 1;

				switch (activeIndex) {
					case 3:
						total = 16;
						gameIndex = 6;
						depth = 2;
						cameraY = 3;
						break;
					case 4:
						total = 32;
						gameIndex = 10;
						depth = 1;
						cameraY = 6;
						modeFlags |= 2 | 4;
						break;
					case 5:
						total = 48;
						cursorPos = 8;
						gameIndex = 11;
						depth = 1;
						cameraY = 6;
						modeFlags |= 2 | 4;
						break;
					default:
						total = 32;
						gameIndex = 7;
						depth = 3;
						cameraY = 3;
						break;
				}
				// A saved mode other than -1 replaces the default flags just set.
				if (mode != -1) {
					modeFlags = mode;
				}
				if ((modeFlags & 1) != 0) {
					viewportHeight = 7;
					cellTotal = total;
					ballBytes = new byte[total];
					int i = cellTotal;
					while (i-- > 0) {
						ballBytes[i] = (byte) i;
					}
					if ((modeFlags & 2) != 0) {
						extraBytes = new byte[(cellTotal >> 2) * 18];
					}
					settings[14] = 0;
				} else {
					viewportHeight = 3;
					// The knockout field is half the entries plus cursorPos: case 5 gives 48 / 2 +
					// 8 = 32.
					total = (total >> 1) + cursorPos;
					cursorPos = 0;
					if ((modeFlags & 32) != 0) {
						if (currentPage >= gameIndex - 2) {
							// With bit 32 the field halves per page past cameraY, capped at
							// gameIndex - 2: case 4 on page 7 gives 16 >> 1 = 8.
							cellTotal = total >> (gameIndex - 2) - cameraY;
						} else {
							cellTotal = total >> currentPage - cameraY;
						}
						ballBytes = new byte[cellTotal];
					} else {
						cellTotal = total;
					}
					if ((modeFlags & 4) == 0) {
						settings[14] = 1;
					} else {
						settings[14] = 0;
					}
				}
			} else {
				viewportHeight = 3;
				total = 16;
				cellTotal = 16;
				gameIndex = 4;
				depth = 3;
				settings[14] = 1;
			}
			// Seven shorts per entry for tables, three for knockout records.
			visible = total * viewportHeight;
		} else {
			if (gameType == 1024) {
				total = 16;
				visible = total * 7;
				gameIndex = 15;
				firstPlayer = false;
				order = new int[16];
				ballBytes = new byte[16];
				int i = 16;
				while (i-- > 0) {
					ballBytes[i] = (byte) i;
				}
				bonusFlag = false;
			} else {
				if (activeIndex >= 6) {
					total = 20;
					gameIndex = 38;
					modeFlags |= 4;
				} else {
					total = 16;
					gameIndex = 15;
				}
				visible = total * 7;
				ballBytes = new byte[total];
				int i = total;
				while (i-- > 0) {
					ballBytes[i] = (byte) i;
				}
			}
			cellTotal = total;
			depth = 0;
			settings[14] = 0;
		}
		// In case 5 group mode entryCount is 56 while cellTotal is 48.
		entryCount = total + cursorPos;
		cellInfo = new int[entryCount * 3];
		cellWeights = new short[visible];
	}

	private static final void reset() {
		cellInfo = null;
		cellWeights = null;
		ballBytes = null;
		audioBuffer = null;
		hintData = null;
		extraBytes = null;
		order = null;
		ballPositions = null;
		modeFlags = 0;
		bonusFlag = false;
		firstPlayer = false;
	}

	private static final int getModeCode() {
		switch (activeIndex) {
			case 0:
			case 2:
				return 0;
			case 3:
				return 8;
			case 6:
				return 2;
			case 7:
				return 1;
			case 8:
				return 4;
			case 9:
				return 3;
			default:
				return -1;
		}
	}

	private static final void copyEntry(int src, int dst, String[] tNames, int[] tInfo, int pot) {
		// Moves ballPosition along with its entry.
		if (src == pot) {
			ballPosition = dst;
		}
		tNames[dst] = names[src];
		final int s = src * 3;
		final int d = dst * 3;
		tInfo[d] = cellInfo[s];
		tInfo[d + 1] = cellInfo[s + 1];
		tInfo[d + 2] = cellInfo[s + 2];
	}

	private static final void initEntries(int size, String[] tNames, int[] tInfo) {
		cellTotal = size;
		cursorPos = 0;
		entryCount = cellTotal + cursorPos;
		names = tNames;
		cellInfo = tInfo;
		cellWeights = new short[cellTotal * 3];
	}

	/* skips the first length-prefixed block of the entry and reads the UTF string after it */
	private static final String readString(int offset) {
		try {
			offset = offset + 18 + 131;
			offset += ((assetData[offset] & 0xFF) << 8 | assetData[offset + 1] & 0xFF) + 2;
			final int length = ((assetData[offset] & 0xFF) << 8 | assetData[offset + 1] & 0xFF) + 2;
			return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, length)));
		} catch (final Throwable t) {
		}
		return null;
	}

	private static final void ensureLoaded() {
		// names doubles as the loaded marker; reset does not clear it.
		if (names != null) {
			return;
		}
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		names = new String[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			names[i] = readString(cellInfo[i * 3]);
		}
		releaseBuffers();
	}

	private static final void readPairCounts(int idx1, int idx2, int[] result) {
		final int s1 = cellInfo[idx1 * 3 + 2];
		final int s2 = cellInfo[idx2 * 3 + 2];
		// Each strength is 5 plus the five 4-bit ratings packed in the third cellInfo int.
		int d1 = 5;
		int d2 = 5;
		for (int i = 0; i < 5; ++i) {
			d1 += s1 >> (i << 2) & 0xF;
			d2 += s2 >> (i << 2) & 0xF;
		}
		int bonus;
		if (Engine.nextInt(0, 5 + 1) == 5) {
			bonus = Engine.nextInt(0, 3);
		} else {
			bonus = 0;
		}
		int goals1;
		int goals2;
		// Draws take the extra half of the range: with all ratings zero d1 = d2 = 5, the bound is
		// 15, values below 5 give a first-side win, below 10 a second-side win, the rest a draw.
		final int rng = Engine.nextInt(0, d1 + d2 + (d1 + d2 >> 1));
		if (rng < d1) {
			goals2 = Engine.nextInt(0, 2);
			// The winner always scores at least one more than the loser; bonus can widen the
			// margin.
			goals1 = goals2 + 1 + Engine.nextInt(0, 3 - goals2 + bonus);
		} else if (rng < d1 + d2) {
			goals1 = Engine.nextInt(0, 2);
			goals2 = goals1 + 1 + Engine.nextInt(0, 3 - goals1 + bonus);
		} else {
			goals1 = Engine.nextInt(0, 2);
			goals2 = goals1;
		}
		result[0] = goals1;
		result[1] = goals2;
		// result[4..6] and result[7..9] are only incremented, so the caller must zero them first;
		// each goal lands in one of three slots.
		if (goals1 != 0) {
			int g = goals1;
			while (g-- > 0) {
				++result[4 + Engine.nextInt(0, 3)];
			}
		}
		if (goals2 != 0) {
			int g = goals2;
			while (g-- > 0) {
				++result[7 + Engine.nextInt(0, 3)];
			}
		}
	}

	/** @param cup true to delete all **/
	private static final void deleteSaves(boolean cup) {
		// Each store is deleted only for its own type unless cup is true; a missing store throws
		// and is ignored.
		if (gameType == 512 || cup) {
			saveFlags &= ~2;
			cupProgress = 0;
			final String name = "cup";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		if (gameType == 256 || cup) {
			saveFlags &= ~1;
			leagueRecordSize = 0;
			final String name = "lg";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		if (gameType == 1024 || cup) {
			saveFlags &= ~4;
			attackStat = 0;
			final String name = "sc";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		if (gameType == 2048 || cup) {
			saveFlags &= ~8;
			defenseStat = 0;
			final String name = "uefa";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		saveSettings();
	}

	private static final String buildLabel(int size, int maxPp, String ppLabel) {
		final StringBuffer buf = new StringBuffer();
		if ((modeFlags & 1) != 0 && currentPage < maxPp) {
			return labels[79] + " - " + ppLabel;
		} else if (size == 1) {
			return labels[74];
		} else {
			buf.append("1/").append(String.valueOf(size)).append(' ').append(labels[74]);
			if ((modeFlags & 4) != 0) {
				if ((modeFlags & 8) != 0) {
					return buf.toString() + " - " + labels[78];
				} else {
					return buf.toString() + " - " + labels[77];
				}
			} else {
				return buf.toString();
			}
		}
	}

	private static final void loadState() {
		int pos = 0;
		final byte[] data;
		if (gameType == 512) {
			data = loadRecord("cup");
		} else if (gameType == 256) {
			data = loadRecord("lg");
		} else if (gameType == 1024) {
			data = loadRecord("sc");
		} else {
			data = loadRecord("uefa");
		}
		// The first byte packs activeIndex in the high nibble and settings[2] in the low one; pos
		// advances once for both.
		activeIndex = (data[0] & 0xF0) >> 4;
		settings[2] = data[pos++] & 0xF;
		currentPage = data[pos++] & 0xFF;
		// initLayout must run before entries are read, since it sizes cellInfo, cellWeights,
		// ballBytes, extraBytes and order from the restored page and flags.
		initLayout(modeFlags = data[pos++]);
		ballPosition = data[pos++] & 0xFF;
		// Each entry stores only a 16-bit offset; its byte, the ratings at offset + 113 and its
		// name come from assetData, which must be loaded here.
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		names = new String[entryCount];
		for (int i = 0, offset, pt; entryCount != i; ++i) {
			offset = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
			pt = i * 3;
			cellInfo[pt] = offset;
			cellInfo[pt + 1] = assetData[offset] & 0xFF;
			cellInfo[pt + 2] = (assetData[offset + 113] & 0xFF) << 16 | (assetData[offset + 113 + 1] & 0xFF) << 8 | assetData[offset + 113 + 2] & 0xFF;
			names[i] = readString(offset);
		}
		releaseBuffers();
		if ((gameType & 0xA00) != 0) {
			if ((modeFlags & 1) != 0) {
				if ((modeFlags & 2) != 0) {
					for (int i = 0; i < extraBytes.length; ++i) {
						extraBytes[i] = data[pos++];
					}
				}
				pos = readStats(data, pos);
			} else {
				if ((modeFlags & 32) != 0) {
					for (int i = 0; i < ballBytes.length; ++i) {
						ballBytes[i] = data[pos++];
					}
				}
				for (int i = 0, pt; entryCount != i; ++i) {
					pt = i * 3;
					cellWeights[pt] = (short) (data[pos++] & 0xFF);
					cellWeights[pt + 1] = (short) (data[pos++] & 0xFF);
					cellWeights[pt + 2] = (short) (data[pos++] & 0xFF);
				}
			}
		} else {
			// With 512 and 2048 excluded above, this is the 1024 branch, the only one initLayout
			// gives an order array. A byte of 15 sets firstPlayer.
			if (gameType != 256) {
				for (int i = 0; cellTotal != i; ++i) {
					order[i] = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
				}
				if (data[pos++] == 15) {
					firstPlayer = true;
				}
			}
			pos = readStats(data, pos);
		}
		final int numberOfPlayed;
		// A count of zero leaves ballPositions null as initLayout set it; each value is a
		// big-endian 32-bit int.
		if ((numberOfPlayed = data[pos++] & 0xFF) != 0) {
			ballPositions = new int[numberOfPlayed];
			for (int i = 0; numberOfPlayed != i; ++i) {
				ballPositions[i] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
			}
		}
		if ((modeFlags & 1) != 0) {
			for (int i = 0, j = cellTotal >> 2; j != i; ++i) {
				final int pgi = i << 2;
				sortOrder(pgi, pgi + 4);
			}
		} else if ((gameType & (0x100 | 0x400)) != 0) {
			sortOrder(0, cellTotal);
			if (gameType == 1024 && currentPage == gameIndex) {
				// Bonus when the entry at ballPosition ranks first or second, or among the last
				// two when firstPlayer is set.
				if (!firstPlayer && (ballBytes[0] == ballPosition || ballBytes[1] == ballPosition) || firstPlayer && (ballBytes[15] == ballPosition || ballBytes[15 - 1] == ballPosition)) {
					bonusFlag = true;
				}
			}
		}
		if (gameType == 2048) {
			logoImage = null;
			loadGameImage();
		}
	}

	private static final void drawMarker(int x, int y, int anchor) {
		graphics.drawImage(bannerImage, x, y, anchor);
	}

	private static final void advance(boolean deleteSaves) {
		if ((modeFlags & 4) == 0 || (modeFlags & 8) != 0) {
			++currentPage;
		}
		if (currentPage == gameIndex - 1) {
			// Clears every bit except 32, so the last round is played single-leg.
			modeFlags &= 32;
			settings[14] = 1;
		}
		// Runs before the bit 8 toggle below, so bit 8 set here means the second leg was just
		// played. Exactly cellTotal / 2 entries must have slot 0 equal to currentPage - cameraY,
		// as the shuffle expects every tempName slot filled.
		if (deleteSaves && (modeFlags & (8 | 16)) == (8 | 16)) {
			final int total = cellTotal >> 1;
			final int tempName[] = new int[total];
			int cell;
			int counter = 0;
			for (int i = 0; i < cellTotal; ++i) {
				cell = ballBytes[i];
				if (cellWeights[cell * 3] == currentPage - cameraY) {
					tempName[counter++] = cell;
				}
			}
			ballBytes = new byte[total];
			for (int i = 0; i < total; ++i) {
				int c;
				while (true) {
					c = Engine.nextInt(0, total);
					if (tempName[c] != -1) {
						cell = tempName[c];
						tempName[c] = -1;
						break;
					}
				}
				ballBytes[i] = (byte) cell;
			}
			cellTotal = total;
		}
		if ((modeFlags & 16) != 0 && currentPage == gameIndex - 2) {
			modeFlags &= ~16;
		}
		if ((modeFlags & 4) != 0) {
			// With bit 4 set this toggles bit 8, so in two-leg rounds the page above advances only
			// after the second leg.
			modeFlags = (byte) (modeFlags & ~8 | modeFlags & 8 ^ 8);
		} else {
			modeFlags &= ~8;
		}
	}

	private static final int colorFor(int name) {
		if (name == ballPosition) {
			return 10083822;
		} else {
			return 15658734;
		}
	}

	private static final void drawBars(int x, int y, int yd, int pos, int count, boolean sub) {
		int xp = pos;
		if ((modeFlags & 32) != 0) {
			xp = ballBytes[xp];
		}
		final int n;
		// Bit i of pos picks whether each segment climbs or drops, and yd doubles per level.
		if ((n = cellWeights[xp * 3] - (gameIndex - cameraY - (depth + 1))) > 0) {
			graphics.setColor(0xFF0000);
			for (int i = 0; i < n; ++i) {
				if (i >= count) {
					if (!sub) {
						graphics.fillRect(x, y, 37, 1);
					} else {
						graphics.fillRect(x - 37, y, 37, 1);
					}
				} else {
					if (sub) {
						x -= 7;
					}
					graphics.fillRect(x, y, 7, 1);
					if (!sub) {
						x += 7;
					}
					if ((pos & 1 << i) != 0) {
						graphics.drawLine(x, y, x, y - yd);
						y -= yd;
					} else {
						graphics.drawLine(x, y, x, y + yd);
						y += yd;
					}
					yd <<= 1;
				}
			}
		}
	}

	private static final void drawTree(int x, int yy, int pos, int i, int off, boolean sub) {
		final int h;
		// Bracket height halves per level from 80; leaves are drawn once i reaches off.
		final int y = yy - ((h = 80 >> i) >> 1);
		final int y2 = yy + (h >> 1);
		// board
		graphics.setColor(0x666666);
		graphics.drawLine(x, y, x, y2);
		if (!sub) {
			x -= 7;
		}
		graphics.fillRect(x, y, 7, 1);
		graphics.fillRect(x, y2, 7, 1);
		if (sub) {
			x += 7;
		}
		// pos gains one bit per level, so a leaf index encodes its path; the mirrored side adds 1
		// << off.
		pos = pos << 1;
		if (++i >= off) {
			if (sub) {
				pos += 1 << off;
			}
			final int ps;
			final int ps2 = (ps = pos) + 1;
			drawBars(x, y, h >> 1, ps, off, sub);
			drawBars(x, y2, h >> 1, ps2, off, sub);
			if (!sub) {
				x -= 22 + 1;
			}
			final int w = 22;
			final int hp = 15;
			final int yp;
			final int yp2;
			yp = y - 8;
			yp2 = y2 - 8;
			int xp1 = ps;
			int xp2 = ps2;
			if ((modeFlags & 32) != 0) {
				xp1 = ballBytes[ps];
				xp2 = ballBytes[ps2];
			}
			graphics.setColor(colorFor(xp1));
			graphics.drawRect(x, yp, w, hp);
			drawCardSlot(x + 1, yp + 1, cellInfo[xp1 * 3 + 1], 0);
			graphics.setColor(colorFor(xp2));
			graphics.drawRect(x, yp2, w, hp);
			drawCardSlot(x + 1, yp2 + 1, cellInfo[xp2 * 3 + 1], 0);
		} else {
			drawTree(x, y, pos, i, off, sub);
			drawTree(x, y2, pos + 1, i, off, sub);
		}
	}

	/* updates the head-to-head table of a group for one match */
	private static final void recordHeadToHead(int first, int second, short firstGoals, short secondGoals) {
		int low;
		short lowGoals;
		short highGoals;
		int awayDelta;
		if (first < second) {
			low = first;
			lowGoals = firstGoals;
			first = second;
			highGoals = secondGoals;
			awayDelta = -secondGoals;
		} else {
			low = second;
			lowGoals = secondGoals;
			highGoals = firstGoals;
			awayDelta = secondGoals;
		}
		int group;
		// Pair bytes are kept from the lower-numbered entry's view: 18 bytes per group of four,
		// three per pairing (points, goal difference, its goals as second side minus the other's).
		int slot = (group = low >> 2) * 18 + gameData[low - (group << 2)] + (first - low - 1) * 3;
		if (lowGoals > highGoals) {
			extraBytes[slot] += 3;
		} else if (lowGoals < highGoals) {
			extraBytes[slot] -= 3;
		}
		extraBytes[slot + 1] += (byte) (lowGoals - highGoals);
		extraBytes[slot + 2] += awayDelta;
	}

	public static final boolean isSecondLeg() {
		if ((modeFlags & 0xE) == 14) {
			return true;
		}
		return false;
	}

	/* 0/1: first/second ahead on total, 32/33: first/second ahead on the second value, -1: level */
	public static final int compareAggregate(int first, int second, int[] score) {
		int scoreFirst = 0;
		int scoreSecond = 0;
		if (score != null) {
			scoreFirst = score[0];
			scoreSecond = score[1];
		}
		int total;
		if ((total = cellWeights[first + 1] + cellWeights[first + 2] + scoreFirst - (cellWeights[second + 1] + cellWeights[second + 2] + scoreSecond)) > 0) {
			return 0;
		}
		if (total < 0) {
			return 1;
		}
		int away;
		if ((away = cellWeights[first + 2] - (cellWeights[second + 2] + scoreSecond)) > 0) {
			return 32;
		}
		if (away < 0) {
			return 33;
		}
		return -1;
	}

	/* ranks the entries from..to by points, goal difference and goals scored */
	private static final void sortOrder(int from, int to) {
		// taken is an int bit set indexed by entry number, so it covers entries 0 to 31 only.
		int taken = 0;
		for (int rank = from; to != rank; rank++) {
			short bestPoints = -1;
			short bestDiff = -128;
			short bestGoals = -1;
			int best = -1;
			for (int team = from; to != team; team++) {
				if ((taken & 1 << team) == 0) {
					int base = team * 7;
					short points = cellWeights[base];
					short diff = cellWeights[base + 6];
					short goals = cellWeights[base + 4];
					if (points > bestPoints) {
						bestPoints = points;
						bestDiff = diff;
						bestGoals = goals;
						best = team;
					} else if (points == bestPoints) {
						bestPoints = points;
						int challenger = team;
						int holder = best;
						int headToHead;
						if ((modeFlags & 2) != 0 && currentPage == cameraY - 1) {
							int group;
							// best is always an earlier entry in the ascending scan, so holder is
							// below challenger and the pair offset challenger - holder - 1 is
							// never negative.
							int slot = (group = holder >> 2) * 18 + gameData[holder - (group << 2)] + (challenger - holder - 1) * 3;
							if (extraBytes[slot] < 0 || extraBytes[slot + 1] < 0 || extraBytes[slot + 2] < 0) {
								headToHead = 1;
							} else {
								headToHead = 0;
							}
						} else {
							headToHead = 0;
						}
						// The holder keeps the place unless the challenger has a better goal
						// difference, an equal one with more goals, or a negative head-to-head
						// byte against the holder.
						if (headToHead == 0 && diff <= bestDiff) {
							if (diff == bestDiff) {
								bestDiff = diff;
								if (goals > bestGoals) {
									bestGoals = goals;
									bestPoints = points;
									best = team;
								}
							}
						} else {
							bestDiff = diff;
							bestGoals = goals;
							best = team;
						}
					}
				}
			}
			ballBytes[rank] = (byte) best;
			taken |= 1 << best;
		}
	}

	/**
	 * first and second are base offsets into cellWeights (entry * 7), not entry numbers. A win
	 * gives 3 points, a draw 1 each.
	 */
	private static final void applyResult(int first, int second, short firstGoals, short secondGoals) {
		cellWeights[first + 4] += firstGoals;
		cellWeights[first + 5] += secondGoals;
		cellWeights[first + 6] += firstGoals;
		cellWeights[first + 6] -= secondGoals;
		cellWeights[second + 4] += secondGoals;
		cellWeights[second + 5] += firstGoals;
		cellWeights[second + 6] += secondGoals;
		cellWeights[second + 6] -= firstGoals;
		if (firstGoals > secondGoals) {
			cellWeights[first + 1]++;
			cellWeights[first] += 3;
			cellWeights[second + 3]++;
			return;
		}
		if (secondGoals > firstGoals) {
			cellWeights[second + 1]++;
			cellWeights[second] += 3;
			cellWeights[first + 3]++;
			return;
		}
		cellWeights[second + 2]++;
		cellWeights[second]++;
		cellWeights[first + 2]++;
		cellWeights[first]++;
	}

	/* pairs for the current round, rotating all entries but the first */
	private static final byte[] buildRoundSchedule(int matches) {
		int teams = matches << 1;
		byte[] home = new byte[matches];
		byte[] away = new byte[matches];
		byte[] pairs = new byte[teams];
		// next wraps from teams back to 1, so entry 0 is never drawn by the rotation.
		byte next = (byte) (teams - currentPage % teams);
		home[0] = 0;
		for (int k = 1; k < matches; k++) {
			if (next == teams) {
				next = 1;
			}
			byte value = next;
			next++;
			home[k] = value;
		}
		int k = matches;
		while (k-- > 0) {
			if (next == teams) {
				next = 1;
			}
			byte value = next;
			next++;
			away[k] = value;
		}
		for (int j = 0; j < matches; j++) {
			int at = j << 1;
			if ((modeFlags & 8) != 0) {
				pairs[at] = away[j];
				pairs[at + 1] = home[j];
			} else {
				pairs[at] = home[j];
				pairs[at + 1] = away[j];
			}
		}
		return pairs;
	}

	/**
	 * Six bytes per entry: wins, draws, then goals for and against as big-endian 16-bit values.
	 * Table slots are 0 points, 1 wins, 2 draws, 3 losses, 4 for, 5 against, 6 difference.
	 */
	private static final int readStats(byte[] data, int pos) {
		for (int i = 0; cellTotal != i; i++) {
			short wins = (short) (data[pos++] & 0xFF);
			short draws = (short) (data[pos++] & 0xFF);
			short goalsFor = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
			short goalsAgainst = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
			int base = i * 7;
			cellWeights[base + 1] = wins;
			cellWeights[base + 2] = draws;
			cellWeights[base + 4] = goalsFor;
			cellWeights[base + 5] = goalsAgainst;
			// Losses are derived, assuming one match per page: 4 wins and 2 draws on page 8 give 2
			// losses and 14 points.
			cellWeights[base + 3] = (short) (currentPage - wins - draws);
			cellWeights[base] = (short) (wins * 3 + draws);
			cellWeights[base + 6] = (short) (goalsFor - goalsAgainst);
		}
		return pos;
	}

}
