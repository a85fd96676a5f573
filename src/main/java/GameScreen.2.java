import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
	implements Runnable {

	private static byte[] gameData;
	private static byte[] fontData;
	private static final int[][] levelTable;
	private static final int[] borderSizes;
	private static int frameCounter;
	private static final String[] labelsA;
	
	private static short[] shortTable;
	private static int[] indexTable;
	
	public static final int[] settings;
	private static short[][] actionTables;
	
	private static final int[] keyCodes;
	
	public static final int[] keyState;
	private static MIDlet midlet;
	public static Graphics graphics;
	public static boolean demoMode;
	private static String currentText;
	
	public static Image background;
	private static Image backgroundImage; 
	private static Image logoImage;
	private static Image activeRight;
	private static Image axeImage;
	private static Image backImage;
	private static Image explosionImage;
	private static Image[] animationFrames;
	private static Image ballImage;
	private static Image backdropImage2;
	private static Image frameImage2;
	private static Image ballImage2;
	private static Image backgroundImage2;
	public static Image[] cornerImages;
	private static Image boardImage;
	private static Image bannerImage;
	private static Image headerImage;
	private static Image cursorImage;
	private static Image frameImage;
	private static Image buttonImage;
	public static byte[] assetData;
	public static byte[] auxBuffer;
	private static RecordStore recordStore;
	private static int flags;
	public static byte difficulty;
	private static int cupProgress;
	private static int leagueRecordSize;
	private static int attackStat;
	private static int defenseStat;
	private static int[]  offsetTable;
	public static int activeIndex;
	private static final int[] columnTextIds;
	private static String pendingText;
	
	public static String[] labels;
	private static String[] menuLabels;
	private static String[] buttonLabels;
	
	private static int ballPosition;
	private static int currentPage;
	private static int cameraY;
	private static int[] cellInfo;
	private static short[] cellWeights;
	private static byte[] ballBytes;
	private static byte modeFlags;
	private static int[] ballPositions;
	private static int itemCount;
	private static short[] activeFrames;
	private static byte[] formationBytes;
	private static String[] menuItems;
	private static int selectedRow;
	public static short gameType;
	public static short deviceMode;
	private static int pageIndex;
	
	private static String[] names; 
	private static int[]  bestScores;
	private static int cursorRow;
	
	public static int activePlayer;
	private static int indexBase;
	public static int awaySide;
	
	private static int[]  slotIds;
	private static int[]  slotStates;
	public static int[][]  slotData;
	private static String[] slotNames;
	private static int[]  colTable;
	
	private static int scrollTop;
	private static int scrollBottom;
	
	public static byte[] bufferA;
	public static byte[] bufferB; 
	
	public static byte[] bitTable;
	private static int[][]  bufferRows;
	private static int inputMode;
	private static int bonusPoints;
	public static int nextState2;
	public static int awayShots;
	
	public static Unit[] slots; 
	private static int[]  hashes;
	private static String[] cellLabels;
	private static int blinkTicks;
	private static int dirtyCount;

	/**
	 * Rebuilds the unit layout. For every type except 32 it first applies the stored per-unit
	 * states, then fills dead slots among the first 11 from the living slots 11 to 15.
	 */
	private static final void arrangeSlots() {
		Unit.mapData2 = new byte[44];
		loadSpriteCells(true, (gameType & 0xe0) == 0);
		if (gameType != 32) {
			if (ballPositions != null) {
				int i2 = cellInfo[ballPosition * 3];
				int i = ballPositions.length;
				for(;i-- > 0;) {
					int i3;
					byte b3;
					// Entry layout: bits 4-19 are matched against the current cell key, bits 20-22
					// hold the state and bits 0-3 the unit index. For example 0x3000A5 gives key
					// 10, state 3 and index 5.
					if (((i3 = ballPositions[i]) & 0xffff0) >> 4 == i2) {
						if ((b3 = (byte) ((i3 & 0x700000) >> 20)) != 0) {
							i3 &= 0xf;
							int i1 = 16;
							Unit unit;
							for(; --i1 >= 0;) {
								if ((unit = slots[indexBase + i1]).index == i3) {
									unit.fireState = b3;
									// A state with bit 4 set, or with both low bits set, marks the
									// unit dead. Any other non-zero state is only stored.
									if ((b3 & 4) == 4 || (b3 & 3) == 3) {
										unit.dead = true;
										break;
									}
									break;
								}
							}
						}
					}
				}
			}
			int i2 = getTileValue(slotData[activePlayer][2]);
			int k2 = 0;
			int i2bis =(i2 << 5);
			// Three passes widen the match for each dead starter. The first uses a single group
			// bit (bit 1 for slot 0, otherwise taken from bitTable). The second widens that bit to
			// its block (192, 56 or 6). The third uses -1, so any living reserve qualifies.
			for (int j2 = 0; j2 < 11; j2++) {
				if (slots[indexBase + j2].dead == true) {
					for (int i = 0, bit = 0; i < 3; i++) {
						if (i == 0) {
							if (j2 == 0) {
								bit = 1;
							} else {
								bit = (1 << bitTable[i2 * 32 + j2 * 3 - 1]);
							}
						} else if (i == 1) {
							// This depends on the bit chosen in the first pass, so the pass order
							// matters.
							if ((bit & 0xc0) != 0) {
								bit = 192;
							} else if ((bit & 0x38) != 0) {
								bit = 56;
							} else {
								bit = 6;
							}
						} else {
							bit = -1;
						}
						Unit unit;
						for (int k = 11; k < 16; k++) {
							if (false == (unit = slots[indexBase + k]).dead 
								&& (unit.group & bit) != 0) {
								swapSlots(indexBase + j2, indexBase + k);
								// Setting the pass counter past 3 stops further passes once a
								// reserve has been swapped in.
								i = 9;
								break;
							}
						}
					}
				}
			}
		}
	}

	public static final Image loadBoardImage(int idx) {
		openResource("/o");
		// The 45 bytes read here are copied to offset 44 only after readBufferA has filled
		// assetData; copying earlier would be overwritten. 89 = 44 + 45 bytes form the image.
		readBufferB((slotData[1][0] + 67), 45);
		closeStream();
		int i1;
		openResource("/q");
		readBufferA(GameState.anchorPoints[(i1 = ((slotData[1][3] >> 20) & 3))][0], GameState.anchorPoints[i1][1]);
		System.arraycopy(auxBuffer, 0, assetData, 44, 45);
		Image image = createCrcImage(89);
		releaseBuffers();
		return image;
	}

	public static final Image loadImageAt(int i, int j) {
		readBufferA(i, j);
		return createImageFromBuffer(j);
	}

	/**
	 * The first i bytes of assetData must already be filled, because the image covers 0 to i + k.
	 */
	public static final Image loadImageChunk(int i, int j, int k) {
		System.arraycopy(auxBuffer, j, assetData, i, k);
		return createCrcImage(i + k);
	}

	/**
	 * The buffer size depends on the name, so cupProgress, attackStat, leagueRecordSize and
	 * defenseStat must be set before those names are loaded. Only record 1 is used. Any exception
	 * is swallowed and the buffer is returned as it stands.
	 */
	private static final byte[] loadRecord(String s) {
		byte[] data;
		if (s.equals("fkcp"))
			data = new byte[9];
		else 
		if (s.equals("fgc"))
			data = new byte[25]; 
		else 
		if (s.equals("fkc")) {
			data = new byte[25];
		} else 
		if (s.equals("cnf")) {
			data = new byte[21]; 
		} else 
		if (s.equals("cup")) {
			data = new byte[cupProgress];
		} else 
		if (s.equals("sc")) {
			data = new byte[attackStat]; 
		} else 
		if (s.equals("lg")) {
			data = new byte[leagueRecordSize]; 
		} else 
		if (s.equals("uefa")) {
			data = new byte[defenseStat]; 
		} else {
			data = new byte[262]; 
		}
		try {
			recordStore = RecordStore.openRecordStore(s, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, data, 0);
			} else {
				if (s.equals("fgc")) {
					data = loadSlotData(true);
					saveRecord("fgc", data, 25);
				} else 
				if (s.equals("fkc")) {
					data = loadSlotData(false);
					saveRecord("fkc", data, 25);
				} else {
					data = buildSaveData();
					saveRecord("cnf", data, 21);
				}
			}
			recordStore.closeRecordStore();
		} catch (final Throwable t) {}
		return data;
	}

	/**
	 * Each store keeps a single record at id 1. It is overwritten if present and added otherwise.
	 * Only recordSize bytes are written.
	 */
	private static final void saveRecord(final String recordName, final byte[] recordBuffer, final int recordSize) {
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, recordBuffer, 0, recordSize);
			} else {
				recordStore.addRecord(recordBuffer, 0, recordSize);
			}
			recordStore.closeRecordStore();
		} catch (final Throwable throwable) {
		}
	}

	private static final void deleteRecord(final String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Throwable t) {}
	}

	private static final void readSlotEntry(int i, int offset) {
		slotData[i] = new int[5];
		slotData[i][0] = offset;
		slotData[i][1] = assetData[offset] & 0xff;
		// Shifting left by 6 multiplies the byte by 64.
		slotData[i][2] = ((assetData[offset + 112] & 0xff) << 6);
		// Big-endian 24-bit value taken from bytes +113 to +115.
		slotData[i][3] = ((assetData[offset + 113] & 0xff) << 16)
			| ((assetData[offset + 113 + 1] & 0xff) << 8)
			| ((assetData[offset + 113 + 2] & 0xff));
		slotData[i][4] = assetData[offset + 148] & 0xff;
		offset += 149;
		try {
			int length = ((assetData[offset] & 0xff) << 8) | (assetData[offset + 1] & 0xff);
			// The length is increased by 2 because readUTF also consumes its own 2-byte prefix. A
			// prefix of 5 spans 7 bytes, so the second name starts 7 bytes later. If parsing
			// fails, the names stay unset.
			slotNames[ (i << 1) ] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, length += 2)));
			offset += length;
			length = ((assetData[offset] & 0xff) << 8) | (assetData[offset + 1] & 0xff);
			slotNames[ (i << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, length += 2))); 
		} catch (Throwable t) {}
	}

	/**
	 * Each row gets 5 ints in the same layout as readSlotEntry, plus two names. The team data goes
	 * to auxBuffer so that the index table held in assetData is not overwritten.
	 */
	private static final void loadTeamTable(int flag) {
		openResource("/m");
		readBufferA(1511, 919);
		closeStream();
		int i1 = 0;
		
		// The count byte at the table start gives the number of 16-bit offsets that follow.
		cursorRow = assetData[offsetTable[flag]] & 0xff;
		String[] table = new String[cursorRow << 1];
		int[]  table2 = new int[cursorRow * 5];
		int i2 = offsetTable[flag] + 1;
		int k1;
		openResource("/o");
		readBufferB(0, 23252);
		closeStream();
		for (int i = 0; i < cursorRow; i++) {
			k1 = ((assetData[i2++] & 0xff) << 8) | (assetData[i2++] & 0xff);
			table2[i1++] = k1;
			table2[i1++] = auxBuffer[k1] & 0xff;
			table2[i1++] = ((auxBuffer[k1 + 112] & 0xff) << 6);
			table2[i1++] = ((auxBuffer[k1 + 113] & 0xff) << 16)
				| ((auxBuffer[k1 + 113 + 1] & 0xff) << 8)
				| ((auxBuffer[k1 + 113 + 2] & 0xff));
			table2[i1++] = auxBuffer[k1 + 148] & 0xff;
			k1 += 149;
			try {
				int length = ((auxBuffer[k1] & 0xff) << 8) | (auxBuffer[k1 + 1] & 0xff);
				table[(i << 1)] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(auxBuffer, k1, length += 2)));
				k1 += length;
				length = ((auxBuffer[k1] & 0xff) << 8) | (auxBuffer[k1 + 1] & 0xff);
				table[(i << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(auxBuffer, k1, length += 2)));
			} catch (Throwable t) {}
		}

		releaseBuffers();
		names = table;
		bestScores = table2;
	}

	/**
	 * Skips the count byte. With offset 100 and index 3, the value is read from bytes 107 and 108.
	 */
	private static final int readU16(int offset, int index) {
		int pos = offset + 1 + (index << 1);
		return ((assetData[pos++] & 0xff) << 8) | (assetData[pos] & 0xff);
	}

	private static final void loadImages() {
		menuLabels = loadStringArray('x', 18);
		buttonLabels = loadStringArray('y', 62);
		openResource("/m");
		readBufferA(0, 1511);
		closeStream();
		int i1 = 0;
		offsetTable = new int[11];
		// The first 22 bytes hold 11 big-endian offsets. The image follows in the remaining 1511 -
		// 22 = 1489 bytes.
		for (int k = 0; k < 11; k++) 
			offsetTable[k] = ((assetData[i1++] & 0xff) << 8) | (assetData[i1++] & 0xff);
		
		ballImage2 = Image.createImage(assetData, 22, 1489);
		releaseBuffers();
		openResource("/n");
		backgroundImage2 = loadImageAt(0, 4359);
		releaseBuffers();
		openResource("/k");
		ballImage = loadImageAt(3616, 184);
		if (demoMode)
			backgroundImage = loadImageAt(3800, 95);
		background = loadImageAt(3895, 75);
		bannerImage = loadImageAt(3970, 640);
		headerImage = loadImageAt(16983, 1256);
		releaseBuffers();
	}

	private static final void loadPanelImages(boolean showAll) {
		if (showAll) 
			loadResources();
		openResource("/l");
		explosionImage = loadImageAt(0, 265);
		if (showAll) {
			boardImage = loadImageAt(265, 149);
			frameImage = loadImageAt(414, 180);
			frameImage2 = loadImageAt(594, 223);
			backdropImage2 = loadImageAt(817, 206);
		}
		releaseBuffers();
	}

	private static final void reloadAssets(boolean showAll) {
		GameState.releaseImages();
		loadPanelImages(showAll);
		if (showAll) {
			bufferRows[0] = loadRowBuffer(0);
			bufferRows[1] = loadRowBuffer(1);
		}
		System.gc();
		blinkTicks = 16;
	}

	/**
	 * Does nothing while slots exist. Clearing slots forces a rebuild, and slotIds[0] == -1 also
	 * draws a new random pair.
	 */
	private static final void initGame() 
	{
		if (slots != null)
			return;
		colTable[0] = 0;
		colTable[1] = 1;
		int i3;
		int k3;
		if (slotIds[0] == -1) {
			openResource("/m");
			readBufferA(1511, 919);
			i3 = (MathUtil.randomInt(0, 2) == 0) ? 0 : 6;
			int j2 = offsetTable[i3];
			i3 = MathUtil.randomInt(0, assetData[j2] & 0xff);
			int k2 = readU16(j2, i3);
			int i4 = assetData[j2] & 0xff;
			// pick a second entry that differs from the first
			for (;;) {
				k3 = MathUtil.randomInt(0, i4);
				if (k3 != i3)
					break;
			}
			i3 = k3;
			int j4 = readU16(j2, i3);
			// Both offsets are read before the buffers are released and refilled with the data
			// they point into.
			releaseBuffers();
			openResource("/o");
			readBufferA(0, 23252);
			closeStream();
			readSlotEntry(0, k2);
			readSlotEntry(1, j4);
			int k4 = (k2 + 1);
			int l4 = (j4 + 1);
			int i5 = (l4 + 33);
			k3 = 0;
			i3 = 0;
			// Compares 33 bytes following the first entry with two 33-byte blocks of the second
			// entry. k3 sums the differences against the first block and i3 against the second.
			for (int i1 = 0; 33 != i1; i1++) {
				int l = assetData[k4 + i1] & 0xff;
				k3 += MathUtil.abs(l - (assetData[l4 + i1] & 0xff));
				i3 += MathUtil.abs(l - (assetData[i5 + i1] & 0xff));
			}

			// 2112 = 33 × 64, which is an average difference below 64 per byte.
			if (i3 < 2112 && i3 < k3) {
				colTable[1] = 0;
			}
			releaseBuffers();
			buildSlotImage(0);
			settings[16] = MathUtil.randomInt(0, settings[17]);
			i3 = (k3 = MathUtil.randomInt(0, 10));
			// Values 0-4 give 0, 5-7 give 1, and 8 and above give 2.
			if (i3 <= 4) {
				settings[12] = 0;
			} else if (i3 <= 7) {
				settings[12] = 1;
			} else {
				settings[12] = 2;
			}
		}
		buildSlotImage(1);
		arrangeSlots();
	}

	private static void loadGameImage() {
		// Loads the logo only once, and only while GameState.currentMode is -1.
		if (logoImage == null && GameState.currentMode == -1) {
			openResource("/j");
			if (activeIndex == 4) {
				logoImage = loadImageAt(11929, 19082);
			} else if (activeIndex == 5) {
				logoImage = loadImageAt(31011, 5550);
			} else {
				logoImage = loadImageAt(1585, 10344);
			}
			releaseBuffers();
		}
	}

	private static final void releaseImages() {
		boardImage = null;
		frameImage = null;
		frameImage2 = null;
		backdropImage2 = null;
		bufferRows[0] = null;
		bufferRows[1] = null;
	}

	private static final void releaseAll() {
		bitTable = null;
		bufferB = null;
		bufferA = null;
		releaseImages();
		GameState.loadImages(true);
		System.gc();
	}

	public static final void resetGame(boolean showAll) {
		GameState.clearAllState();
		slots = null;
		loadImages();
		if (showAll) {
			loadPanelImages(true);
		}
		System.gc();
	}

	private static final void clearSlots2() {
		slots = null;
		slotIds[0] = -1;
		slotIds[1] = -1;
		slotData[0] = null;
		slotData[1] = null;
		bufferRows[0] = null;
		bufferRows[1] = null;
		cornerImages = null;
		System.gc();
	}

	private static final void resetState2() {
		settings[16] = 0;
		settings[12] = 0;
		settings[14] = 1;
		if (gameType == 4096 && (flags & 1) == 0 && settings[2] == 3) 
			settings[2] = 1;
		
		// gameType is read here before it is cleared to 0 below. Nulling the logo lets
		// loadGameImage reload the default one once activeIndex is -1.
		if (gameType == 2048) {
			logoImage = null;
		}
		activePlayer = 0;
		awaySide = 1;
		deviceMode = -1;
		gameType = 0;
		activeIndex = -1;
		loadGameImage();
		bestScores = null;
		names = null;
		hashes = null;
		cellLabels = null;
		pendingText = null;
		slotIds[0] = -1;
		slotIds[1] = -1;
		slotStates[0] = -1;
		slotStates[1] = -1;
		cornerImages = null;
		animationFrames = null;
		slots = null;
		slotData[0] = null;
		slotData[1] = null;
		reset();
		System.gc();
	}

	private static final void stepInstruction(boolean flag) {
		if (inputMode == 1) {
			setState(-1);
			return;
		}
		// setupRows sets selectedRow to itemCount to mean no selection, and that case ends here.
		if (selectedRow >= itemCount) {
			return;
		}
		// The third short of each row's triple holds flags. Bit 1 closes the menu. Bits 4-10 give
		// the next state or a settings index. Bits 2-3 choose an action, with its argument in bits
		// 11-14. Bit 15 marks a row that cannot be selected.
		final short entry = shortTable[activeFrames[selectedRow] * 3 + 2];
		if (inputMode == 0) {
			if ((entry & 2) != 0) {
				if (66 == activeFrames[selectedRow]) {
					GameState.restartFromMenu();
				}
				inputMode = 1;
				setState(-1);
			} else {
				setState(entry >> 4 & 127);
			}
			switch (entry & 12) {
			case 4:
				settings[entry >> 11 & 15] = selectedRow;
				break;

			case 8:
				gameType = (short)(1 << (entry >> 11 & 15));
				break;

			case 12:
				activeIndex = entry >> 11 & 15;
				break;
			}
		} else if ((keyState[4] & 33283) != 0) {
			// Rows with bit 15 are skipped. At least one row must lack it, or this loop never
			// ends.
			do {
				if ((keyState[4] & 32770) != 0) {
					selectedRow = (selectedRow + 1) % itemCount;
				} else if (--selectedRow < 0) {
					selectedRow = itemCount - 1;
				}
			} while ((shortTable[activeFrames[selectedRow] * 3 + 2] & 32768) != 0);
			// Keeps the selected row inside a 7-row visible window.
			if(itemCount > 7) {
				if (selectedRow < scrollTop) {
					scrollTop = selectedRow;
				} else if (selectedRow >= scrollBottom) {
					scrollTop = (selectedRow - 7) + 1;
				}
				scrollBottom = scrollTop + 7;
			}
			AudioMidlet.playTrack(1, false);
		} else if ((entry & 3) == 1 && (keyState[4] & 10252) != 0) {
			// settings[index + 1] holds the number of choices, and the value wraps around. With 3
			// choices, 2 steps to 0 and 0 steps back to 2.
			int index = entry >> 4 & 127;
			int ival = settings[index];
			int jval = settings[index + 1];
			if ((keyState[4] & 8200) != 0) {
				ival = (ival + 1) % jval;
			} else if (--ival < 0) {
				ival = jval - 1;
			}
			settings[index] = ival;
			// Setting 6 switches music: 1 plays track 0 and any other value stops playback.
			if(index == 6) {
				if (ival == 1) {
					AudioMidlet.playTrack(0, false);
				} else {
					AudioMidlet.stopPlayback();
				}
			}
		}
		if (flag) {
			// Only cycling rows (low bits == 1) hide label 301.
			if ((shortTable[activeFrames[selectedRow] * 3 + 2] & 3) != 1) {
				awayShots = 301;
				return;
			} else {
				awayShots = -1;
			}
		}
	}

	/**
	 * Wraps pageIndex within 0 to count - 1. Returns false when neither key in the mask is
	 * pressed, so the caller can act on other keys.
	 */
	private static final boolean moveSelection(int count) {
		if ((keyState[4] & 10252) != 0) {
			if ((keyState[4] & 8200) != 0) {
				if (++pageIndex == count) {
					pageIndex = 0;
				}
			} else if (--pageIndex < 0) {
				pageIndex = count - 1;
			}
			return true;
		} else {
			return false;
		}
	}

	private static final void setupRows(int count, int frameIndex) {
		int offset = pageIndex * count;
		int focus = currentPage - offset;
		selectedRow = 0;
		for (int i = 0; i < count; i++) {
			formationBytes[i] = 0;
			// Rows past the focus row get frame 105. The focus row is marked with 20.
			if (i > focus) {
				activeFrames[i] = 105;
			} else {
				if (i == focus) {
					selectedRow = i;
					formationBytes[selectedRow] = 20;
				}
				activeFrames[i] = (short)frameIndex;
			}
			menuItems[i] = names[offset + i];
		}
		// A focus before this page leaves nothing selected. A focus past this page falls back to
		// row 0.
		if (focus < 0) {
			selectedRow = itemCount;
		} else if (focus >= count) {
			selectedRow = 0;
			formationBytes[selectedRow] = 20;
		}
		if(count > 7) {
			if (selectedRow >= 7 && selectedRow < itemCount) {
				scrollTop = selectedRow - 7 + 1;
			} else {
				scrollTop = 0;
			}
			scrollBottom = scrollTop + 7;
		}
		awayShots = -1;
	}

	private static final void drawTable(final int rows, int offset) {
		final int height = rows * 28;
		drawButton(0, 0, offset, 320, 13, false);
		graphics.setColor(2236962);
		graphics.fillRect(0, offset + 15, 320, height + 3);
		graphics.setColor(13369361);
		graphics.fillRect(0, offset + 15, 320, 1); // line under title
		if ((modeFlags & 1) != 0 && currentPage >= cameraY) {
			drawText(new StringBuffer().append(labels[99]).append(' ').append(String.valueOf(cameraY)).toString(), 6, offset + 7, 6);
		} else {
			drawText(new StringBuffer().append(labels[99]).append(' ').append(String.valueOf(currentPage + 1)).toString(), 6, offset + 7, 6);
		}
		int offset2 = 131;
		// Seven columns, each 27 wide, starting at x 131 end exactly at 320.
		for(int i = 0; i < 7; ++i) {
			drawText(labels[columnTextIds[i]], offset2 + 13, offset + 7, 3);
			if((i & 1) != 0) {
				graphics.setColor(7829367);
			} else {
				graphics.setColor(13421772);
			}
			graphics.fillRect(offset2, offset + 16, 27, height);
			offset2 += 27;
		}
		String s;
		offset += 16;
		for (int i = 0; i < rows; i++) {
			int index = scrollTop + i;
			if ((modeFlags & 1) != 0) {
				// With mode bit 1, ranks restart every four rows as 1 to 4.
				s = String.valueOf((scrollTop + i & 3) + 1);
			} else {
				s = String.valueOf(scrollTop + i + 1);
			}
			drawText(new StringBuffer().append(s).append('.').toString(), 61, offset + 18, 40);
			drawCardSlot(62, offset + 2, cellInfo[ballBytes[index] * 3 + 1], 0);
			drawText(names[ballBytes[index]], 72, offset + 18, 17);
			offset2 = 131;
			for(int j = 0; j < 7; ++j) {
				// The row matching ballPosition gets its own alternating colours.
				if (ballBytes[index] == ballPosition) {
					if((j & 1) != 0) {
						graphics.setColor(7838122);
					} else {
						graphics.setColor(10083822);
					}
					graphics.fillRect(offset2, offset, 27, 28);
					graphics.setColor(2236962);
				}
				drawText(String.valueOf(cellWeights[ballBytes[index] * 7 + j]), offset2 + 13, offset + 14, 3);
				offset2 += 27;
			}
			graphics.setColor(2236962);
			graphics.fillRect(131, offset + 27, 320, 1);
			offset += 28;
		}
		drawSeparator(offset);
	}

	public static final void drawMessages() {
		if (dirtyCount == 0) {
			return;
		}
		if (nextState2 != -1) {
			graphics.drawImage(buttonImage, 320, 240, 40);
			drawText(labels[nextState2], 314, 236, 40);
		}
		if (awayShots != -1) {
			// Transform 2 mirrors the button for the left corner. Anchor 36 is LEFT | BOTTOM,
			// while 40 above is RIGHT | BOTTOM.
			graphics.drawRegion(buttonImage, 0, 0, 61, 16, 2, 0, 240, 36);
			drawText(labels[awayShots], 6, 236, 36);
		}
	}
	
	private static void handleInput() {
		if(awayShots != -1)
			if((keyState[4] & 4144) != 0) {
				inputMode = 0;
				AudioMidlet.playTrack(0, false);
			}
		if(nextState2 != -1)
			if((keyState[4] & 64) != 0) {
				inputMode = 1;
				if(nextState2 == 3) {
					AudioMidlet.playTrack(2, false);
				}
			}
	}

	/**
	 * The lowest matching bit block wins. A value with none of these bits also gives 0.
	 */
	private static final int selectIndexFromBits(int bits) {
		if ((bits & 1) != 0) {
			return 0; 
		}
		else if ((bits & 6) != 0) {
			return 1; 
		}
		else if ((bits & 56) != 0) {
			return 2; 
		} 
		else if ((bits & 192) != 0) {
			return 3;
		} else {
			return 0;
		}
		
	}

	/**
	 * Each unit's armorLevel is set to the index it moves to, before the two array entries are
	 * exchanged.
	 */
	public static final void swapSlots(int i, int j) {
		Unit cs;
		cs = slots[i];
		cs.armorLevel = j;
		cs = slots[j];
		cs.armorLevel = i;
		cs = slots[i];
		slots[i] = slots[j];
		slots[j] = cs;
	}

	private static final void loadSelectedImage(final int x, final int y, final int val1, final int val2, final boolean flag) {
		cursorImage = loadImageAt(x, y);
		if (flag) {
			bonusPoints = val1;
		} else {
			bonusPoints = val2;
		}
	}

}
