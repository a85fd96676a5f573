import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
    implements Runnable
{

	static
	{
		String[] profileLabels = {
			"Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine", "D. Elements",
			"D. Fx", "D. Interface"
		};
	}

	private static byte[] gameData = { 0, 9, 15 };

	private static byte[] fontData = {
		1, 2, 3, 0, 0, 1, 2, 3, 2, 0,
		1, 3, 0, 2, 3, 1, 2, 1, 0, 3,
		1, 0, 3, 2
	};

	private static final int[][] levelTable = {
		{49, 0, -18, 0, -1, 0, -19, 0, -1}, {54, 18, -6, 9, 0, 19, -4, 7, 0},
		{50, 12, 17, 12, 4, 10, 18, 6, 10}, {52, -12, 17, -12, 4, -10, 18, -6, 10},
		{53, -18, -5, -7, -5, -19, -3, -5, -1}
	};

	private static final int[] borderSizes = {
		156, 0, 16
	};

	public static final int[] paletteColors = {
		13421772, 15658734, 15658734, 7829367, 7829367, 11184810
	};

	/**
	 * Static fields initialise in textual order, so paletteColors must stay above these three.
	 * frameCounter is 6, menuIndex is 1 + 6 + 1 = 8, and layoutEnd is 126 + 8 + 12 = 146.
	 */
	private static int frameCounter = paletteColors.length;
	private static int menuIndex = 1 + frameCounter + 1;
	private static int layoutEnd = 126 + menuIndex + 12;

	private static final int[] altKeyCodes = {
		196, 354, 508, 738, 1040
	};

	private static final String[] labelsA = {
		"Kim", "Lou", "Max", "Ned", "Oda"
	};

	private static final int[] defaultKeyCodes = {
		21499, 15420, 13602, 10513, 8250
	};

	private static final String[] contributorNames = {
		"Pat", "Quin", "Ray", "Sam", "Tim"
	};

	private static int[] eventCodes = {
		178, 178, 186, 186, 184, 183, 173, 173, 175, 174,
		179, 179, 170, 170, 189, 171, 171, 304, 185, 304,
		170, 170, 188, 171, 187, 304, 177, 304, 190, 190,
		176, 172, 172, 172, 182, 181
	};

	private static final int[] mainIds = {
		226, 1, 227, 3, 230, 1, 231, 3
	};

	private static final int[] altIds = {
		209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1,
		217, 2, 219, 1, 220, 2, 222, 2, 224, 1
	};

	private static final int[] entryTable = {
		-1, 0, 432, 0, 22, 0, 23, 0, 25, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 3, 5, 3, 6, 4, 7, 4, 8, 4, 9, 4, 10, 4,
		11, 5, 12, 5, 13, 5, 14, 5, 15, 6, 16, 6, 17, 6, 18, 6, 19, 7, 20, 7, 21, 7
	};

	/**
	 * This is the number of pairs in entryTable; its 54 entries give 27.
	 */
	private static int entryCount2 = entryTable.length >> 1;

	private static short[] shortTable = {
		160, -1, 384, 346, -1, 96, 144, -1, 120, 145, -1, 2488, 57, -1, 144, 150, -1, 4760, 308, -1,
		224, 169, -1, 256, 162, -1, 400, 0, -1, 368, 124, -1, 416, 250, -1, 2, 251, -1, 0, 142, 275, 1, 104,
		105, 33, 83, 84, 161, 433, 434, 193, 126, 250, 225, 350, 351, 257, 365, 367, 289, 312, -1, 112, 48, -1,
		720, 47, -1, 736, 270, -1, 80, 147, -1, 16824, 146, -1, 18872, 148, -1, 20920, 149, -1, 22968, 299, -1,
		432, 267, -1, 0, 295, -1, 684, 252, -1, 2716, 253, -1, 12972, 254, -1, 15020, 255, -1, 17068, 256, -1,
		19116, 55, -1, 2716, 295, -1, 528, 55, -1, 544, 95, -1, 4780, 94, -1, 6828, 429, -1, 8860, 430, -1,
		10908, 89, -1, 12972, 90, -1, 15020, 91, -1, 17068, 92, -1, 19116, 302, -1, 624, 337, -1, 512, 152, -1,
		10904, 153, -1, 15000, 307, -1, 353, 225, 248, 321, 237, 248, 129, 241, -1, 976, 269, -1, 928, 123, -1,
		944, 143, -1, 272, 83, -1, 304, 238, -1, 288, 144, -1, 320, 191, -1, 352, 234, -1, 336, 333, -1, 2, 330,
		-1, 1024, 127, -1, 752, 348, -1, 2, 270, -1, 816, 41, -1, 1200, 271, -1, 784, 165, -1, 800, 313, -1,
		112, 322, -1, 704, 399, -1, 208, 366, -1, 656, 303, -1, 592, 259, -1, 592, 273, -1, 832, -1, -1, 0, 242,
		-1, 8198, 84, -1, 20500, 85, -1, 20500, 249, -1, 12356, 248, -1, 12356, 349, 248, 97, 10, -1, 1072, 154,
		-1, -19816, 339, -1, 1088, 141, -1, 1216, 30, -1, 1168, 12, -1, -31584, 157, -1, 0, 155, -1, 25832, 324,
		-1, 1264, 155, -1, 1264, 302, -1, 1312, 111, -1, 385, 121, -1, 417, 113, -1, 449, 118, -1, 481, 120, -1,
		513, 114, -1, 545, 116, -1, 1296, 119, -1, 0, 157, -1, 2, -1, -1, -32768, -1, -1, 688, 155, -1, 1248,
		374, -1, 1328, 151, -1, 8408, 156, -1, 7496, -1, -1, 1360
	};

	private static int[] indexTable = {
		2, 24, 25, 26, 27, 5, 109, 13, 17, 18, 49, 50, 88, 56, 110, 92, 86, 90, 89
	};

	public static final int[] settings = {
		1, 3, 0, 3, 0, 6, 0, 2, 0, 2, 0, 2, 0, 3, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0,
		16
	};

	/**
	 * In rows that start with -1, the second entry is computed here: settings[5] gives 6, altIds
	 * gives 26 >> 1 = 13 and mainIds gives 8 >> 1 = 4. These values are copied once at class
	 * initialisation, so later changes to settings[5] do not reach row 0.
	 */
	private static short[][] actionTables = {
		{-1, (short)settings[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10}, {0, 1, 27, 108, 55, 6, 7, 10},
		{1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10}, {2, 3, 4, 110, 92, 85}, {25, 24, 26},
		{13, 14, 15, 16, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23}, {14, 15, 51, 52}, {15}, {14, 15},
		{13, 14, 84, 53, 15, 54, 56}, {11, 12}, {63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10},
		{63, 6, 67, 10}, {63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15},
		{51, 52, 84, 53, 15}, {84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23},
		{72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40}, {43, 44, 45, 46},
		{31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86}, {73, 74, 89, 23},
		{57, 58, 59, 9}, {57, 58, 59}, {-1, (short)(altIds.length >> 1), 60}, {-1, 18, 61},
		{-1, (short)(mainIds.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95},
		{96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23}, {5, 109},
		{-1, 5, 105}
	};

	private static final int[] keyCodes = {
		95, 94, 89, 90, 91, 92, 429, 430, 257, 252, 253, 254, 255, 256, 362, 360
	};

	public static final int[] keyState = new int[10];

	private static void resetSlotPairs() {
		keyState[4] = keyState[3];
		keyState[9] = keyState[0];
	}

	public static final void clearSlotTwo() {
		keyState[2] = 0;
	}

	// Maps a device key code to its bit in the held-keys mask
	private static final int keyMaskFor(int i)
	{
		// Several keys share a bit: -11, -8 and -7 all give 64, and 48 and 109 both give 128.
		// Releasing either key of a pair clears the bit even if the other is still held. Unknown
		// codes give 0, so they leave the mask unchanged.
		switch(i)
		{
			case -11:
				return 64;

			case -8:
				return 64;

			case -7:
				return 64;

			case -6:
				return 32;

			case -5:
				return 16;

			case -4:
				return 8;

			case -3:
				return 4;

			case -2:
				return 2;

			case -1:
				return 1;

			case 35: // '#'
				return 0x20000;

			case 42: // '*'
				return 0x40000;

			case 48: // '0'
				return 128;

			case 49: // '1'
				return 256;

			case 50: // '2'
				return 512;

			case 51: // '3'
				return 0x400;

			case 52: // '4'
				return 0x800;

			case 53: // '5'
				return 0x1000;

			case 54: // '6'
				return 0x2000;

			case 55: // '7'
				return 0x4000;

			case 56: // '8'
				return 0x8000;

			case 57: // '9'
				return 0x10000;

			case 98:
				return 0x8000;

			case 102:
				return 2048;

			case 103:
				return 0x1000;

			case 104:
				return 0x2000;

			case 106:
				return 0x20000;

			case 109:
				return 128;

			case 110:
				return 0x10000;

			case 114:
				return 256;

			case 116:
				return 512;

			case 117:
				return 0x40000;

			case 118:
				return 0x4000;

			case 121:
				return 1024;

			default:
				return 0;
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Every press is printed to standard output before the mask is updated.
		System.out.println((new StringBuffer()).append("af_iKeyCode = ").append(keyCode).toString());
		bonus |= keyMaskFor(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		bonus &= ~keyMaskFor(keyCode);
	}

	public GameScreen(MIDlet app)
	{
		midlet = app;
		String appProperty;
		// The demo URL is stored in lastText before the mode is parsed. Mode 2 keeps it, mode 1
		// clears it, and any other number leaves demoMode false with the URL still set. A
		// non-numeric mode is swallowed, and C2M-Demo-Type is then not read.
		if((appProperty = app.getAppProperty("ms-demoMode")) != null && (lastText = midlet.getAppProperty("ms-demoUrl")) != null)
			try
			{
				int parsed;
				if((parsed = Integer.parseInt(appProperty)) == 2)
					demoMode = true;
				else
				if(parsed == 1)
				{
					demoMode = true;
					lastText = null;
				}
				String typeProperty;
				if((typeProperty = midlet.getAppProperty("C2M-Demo-Type")) != null && Byte.parseByte(typeProperty) == 1)
					demoType = 1;
			}
			catch(Throwable throwable) { }

		if(demoMode)
		{
			int n = indexTable.length;
			while(n-- > 0)
			{
				// indexTable is walked from its last entry to its first and is then set to null,
				// so this loop can run only once per class load.
				setRowSelected(indexTable[n], true);
			}
			switch (demoType)
			{
			case 0:
				setRowValue(3, 77);
				break;

			case 1:
				// Only demo type 1 replaces the first entry of row 29 (71) with 0 and clears
				// settings[0]. Both arrays are static, so the change lasts for the rest of the
				// run.
				actionTables[29][0] = 0;
				settings[0] = 0;
				break;

			default:
				break;
			}
		}

		indexTable = null;

		String upSellProperty;
		// This follows the same scheme as the demo properties. Mode 2 keeps the URL in
		// currentText, mode 1 clears it, and both set hasSaveData.
		if((upSellProperty = midlet.getAppProperty("ms-upSell")) != null && (currentText = midlet.getAppProperty("ms-upSellUrl")) != null)
			try
			{
				int parsed;
				if((parsed = Integer.parseInt(upSellProperty)) == 2)
					hasSaveData = true;
				else
				if(parsed == 1)
				{
					hasSaveData = true;
					currentText = null;
				}
			}
			catch(Throwable throwable) { }

		bonus = 0;

		keyState[0] = 0;
		keyState[1] = 0;
		keyState[2] = 0;
		// This sets all bits (-1). resetSlotPairs later copies slot 3 into slot 4 and slot 0 into
		// slot 9.
		keyState[3] = ~keyState[0];
		keyState[4] = 0;
		keyState[5] = 0;
		keyState[6] = 0;
		keyState[7] = 0;
		keyState[8] = 0;
		keyState[9] = 0;

		blinkTicks = 16;
		setState(66);
		((javax.microedition.lcdui.Canvas) (this)).setFullScreenMode(true);

	}

	public static final void collectGarbage()
	{
		System.gc();
	}

	public static final byte[] readBytes(int i, int i1)
	{
		try
		{
			// Offsets are absolute from the last openResource, and reads are expected to move
			// forward only. skip may move fewer bytes than asked, so streamPosition adds only the
			// count actually skipped.
			streamPosition = (int)((long) (streamPosition) + resourceStream.skip(i - streamPosition));
		}
		catch(java.lang.Throwable throwable) { }
		byte buffer[] = new byte[i1];
		int j = 0;
		// read may return fewer bytes than requested, so the loop keeps reading until i1 bytes are
		// filled. Exceptions are swallowed and the read is retried.
		while(j != i1)
			try
			{
				j += resourceStream.read(buffer, j, i1 - j);
			}
			catch(java.lang.Throwable throwable1) { }
		// This advances by the requested count, which matches the stream only when the skip
		// reached offset i.
		streamPosition = (int) (streamPosition + ((long)i1));
		return buffer;
	}

	public static final void readBufferA(int i, int j)
	{
		// The old buffer is dropped and collected before the new one is allocated, so both need
		// not fit in the heap at once.
		assetData = null;
		collectGarbage();
		assetData = readBytes(i, j);
	}

	public static final void readBufferB(int i, int j)
	{
		auxBuffer = null;
		collectGarbage();
		auxBuffer = readBytes(i, j);
	}

	public static final void releaseBuffers()
	{
		closeStream();
		assetData = null;
		auxBuffer = null;
		crcTable = null;
		collectGarbage();
	}

	public static final void closeStream()
	{
		if(resourceStream != null)
			try
			{
				resourceStream.close();
			}
			catch(java.lang.Exception _ex) { }
		resourceStream = null;
		collectGarbage();
	}

	// Writes the CRC-32 of assetData[37..length) at offset length, then decodes the buffer as an image
	public static final Image createCrcImage(int length)
	{
		// The table is built on first use. releaseBuffers drops it, so the next call rebuilds it.
		// 0xedb88320 is the reflected CRC-32 polynomial; the register starts at -1 and is inverted
		// at the end.
		if(null == crcTable)
		{
			crcTable = new int[256];
			label0:
			for(int crcCount = 0; crcCount != 256;)
			{
				int currentValue = crcCount;
				int innerCount = 8;
				do
				{
					if(innerCount == 0)
					{
						crcTable[crcCount++] = currentValue;
						continue label0;
					}
					innerCount--;
					if(0 != (currentValue & 1))
						currentValue = 0xedb88320 ^ currentValue >>> 1;
					else
						currentValue >>>= 1;
				} while(true);
			}

		}
		int crcVal = -1;
		// The checksum covers assetData[37] up to but not including length. It is stored most
		// significant byte first in the four bytes from length onward, so length must be at least
		// 37 and no more than assetData.length - 4.
		for(int i = 37; i != length; i++)
			crcVal = crcTable[(crcVal ^ assetData[i]) & 0xff] ^ crcVal >>> 8;

		crcVal = ~crcVal;
		assetData[length] = (byte)(crcVal >> 24);
		assetData[length + 1] = (byte)(crcVal >> 16);
		assetData[length + 2] = (byte)(crcVal >> 8);
		assetData[length + 3] = (byte)crcVal;
		// The image is decoded from the whole buffer, not only up to length + 4.
		return createImageFromBuffer(assetData.length);
	}

	private static Image createImageFromBuffer(int length) {
		 return javax.microedition.lcdui.Image.createImage(assetData, 0, length);
	}

	public static final void openResource(String resName) {
		resourceStream = AudioMidlet.screen.getClass()
			.getResourceAsStream(resName);
		// Offsets passed to readBytes count from here.
		streamPosition = 0;
	}

	private static final void loadSpriteCells(boolean twoTeams, boolean randomizeClasses)
	{
		// With activePlayer 1 the base is 16, which falls inside the loaded slots only when
		// twoTeams gives 32 of them.
		indexBase = 16 * activePlayer;
		slotData[0][2] |= 0x1000;
		if(twoTeams)
		{
			slotData[1][2] |= 0x1000;
		}
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		int length = 16;
		if(twoTeams)
			length = 32;
		int cellOffsets[] = new int[length];
		int base = 0;
		int pos = 0;
		for(int n = 0; n < length; n++)
		{
			if(n == 0)
			{
				pos = 0;
				// Each side's cell-offset list starts 116 bytes past its slotData[side][0] value
				// in "/o". It holds one big-endian 16-bit offset per unit, used to index "/p".
				base = slotData[0][0] + 116;
			} else
			if(n == 16)
			{
				pos = 0;
				base = slotData[1][0] + 116;
			}
			cellOffsets[n] = (assetData[base + pos++] & 0xff) << 8 | assetData[base + pos++] & 0xff;
		}

		// The offsets are kept in cellOffsets because this call releases assetData before "/p" is
		// read into the same buffer.
		releaseBuffers();
		slots = new Unit[length];
		int lowCount = 0;
		int highCount = 0;
		int side = 0;
		int direction = 0;
		openResource("/p");
		readBufferA(0, 28099);
		closeStream();
		for(int index = 0; index < length; index++)
		{
			if(randomizeClasses && (index == 0 || index == 16))
			{
				// lowCount and highCount always add up to 8 and are reset at the start of each
				// side.
				lowCount = 3 + Engine.randomBetween(0, 3);
				highCount = 8 - lowCount;
			}
			if(index == 16)
			{
				side = 1;
				// Units 16 to 31 belong to side 1 and start with direction 11; side 0 keeps
				// direction 0.
				direction = 11;
			}
			// index & 0xf numbers the units 0 to 15 within each side.
			slots[index] = new Unit(index & 0xf);
			Unit unit = slots[index];
			int offset = cellOffsets[index];
			unit.side = side;
			unit.armorLevel = index;
			unit.direction = direction;
			int packed;
			if(gameType == 4096 && index >= indexBase && index < indexBase + 16)
			{
				packed = hashes[index - indexBase];
				// The three packed bytes in the file are skipped so the rest of the record stays
				// aligned.
				offset += 3;
			} else
			{
				packed = (assetData[offset++] & 0xff) << 16 | (assetData[offset++] & 0xff) << 8 | (assetData[offset++] & 0xff);
			}
			// Six 4-bit values are unpacked, with the lowest nibble going into ammo[0]. For
			// example, packed 0x123456 gives ammo[0] = 6 up to ammo[5] = 1.
			for(int nibble = 6; nibble-- > 0;)
				unit.ammo[nibble] = (byte)(packed >> (nibble << 2) & 0xf);

			// The high nibble is a shift count, so a top nibble of 3 gives group 8. The low nibble
			// is the appearance.
			unit.group = 1 << ((assetData[offset] & 0xf0) >> 4);
			unit.appearance = assetData[offset++] & 0xf;
			unit.kind = assetData[offset++];
			try
			{
				// The string carries a 2-byte big-endian length prefix that readUTF consumes, so
				// the slice is that length plus 2. Any decode error leaves the label unset.
				int utfLength = ((assetData[offset] & 0xff) << 8 | assetData[offset + 1] & 0xff) + 2;
				if(gameType == 4096 && index >= indexBase && index < indexBase + 16 && cellLabels[index - indexBase] != null)
					unit.label = cellLabels[index - indexBase];
				else
					unit.label = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, utfLength)));
			}
			catch(java.lang.Throwable _ex) { }
			if(randomizeClasses)
			{
				int roll = Engine.randomBetween(0, 3);
				// The counts only cap how many units get class 0 or class 2; they do not force
				// them. Other rolls, and rolls after a cap is used up, fall back to class 1.
				if(lowCount > 0 && roll == 1)
				{
					unit.accelClass = 0;
					lowCount--;
				} else
				if(highCount > 0 && roll == 2)
				{
					unit.accelClass = 2;
					highCount--;
				} else
				{
					unit.accelClass = 1;
				}
			} else
			{
				unit.accelClass = 1;
			}
		}

		releaseBuffers();
	}

	private static int bonus;

	private static MIDlet midlet;

	public static Graphics graphics;

	public static boolean demoMode;

	private static String lastText;

	private static byte demoType;

	private static boolean hasSaveData;

	private static String currentText;

	public static Image bufferImage;
	private static Image backgroundImage;
	private static Image cursorImage2;
	private static Image introImage;
	private static Image backdropImage;
	private static Image logoImage;
	private static Image buttonImage2;
	private static Image axeImage;
	private static Image backImage;
	private static Image explosionImage;
	private static Image markerImage;
	private static Image hudImage;
	private static Image fontImage;
	private static Image activeLeft;
	private static Image activeRight;
	private static Image[] animationFrames;
	private static Image arrowImage;
	private static Image arrowImage2;
	private static Image barImage;
	private static Image ballImage;
	private static Image backdropImage2;
	private static Image frameImage2;
	private static Image ballImage2;
	private static Image backgroundImage2;
	public static Image menuImage;
	public static Image[] cornerImages = new Image[2];
	private static Image boardImage;
	private static Image bannerImage;
	private static Image headerImage;
	private static Image cursorImage;
	private static Image badgeImage;
	private static Image frameImage;
	private static Image buttonImage;

	private static InputStream resourceStream;
	private static int streamPosition;
	public static byte assetData[];
	public static byte auxBuffer[];
	private static int crcTable[];
	private static RecordStore recordStore;
	private static int recordId;
	private static byte saveFlags;
	private static short saveVersion;

	private static int[][] levelSizes = {
		{
			11967, 926
		}, {
			12893, 1088
		}, {
			13981, 1162
		}, {
			13981, 1162
		}, {
			13981, 1162
		}, {
			13981, 1162
		}, {
			9843, 852
		}, {
			10695, 1272
		}, {
			6050, 1270
		}, {
			4610, 1440
		}, {
			8372, 1471
		}, {
			7320, 1052
		}, {
			7320, 1052
		}, {
			7320, 1052
		}, {
			18239, 1251
		}, {
			19490, 1535
		}
	};

	private static byte modeFlags;
	public static byte colorMode;
	private static int cursorX;
	private static int cursorRow;
	private static int scrollTop;
	private static int scrollBottom;
	private static String headerText;
	private static int[] cellInfo;
	public static int selectedIndex = -1;

	private static final int offsets[] = {
		0, 294, 1, 254, 2, 253, 3, 256, 4, 255,
		5, 56
	};

	private static final int colorSet[] = {
		15654161, 3394781, 1162086, 16720435
	};

	private static final int columnTextIds[] = {
		265, 266, 260, 264, 263, 261, 262
	};

	public static int frameTick;
	private static byte menuStep;
	public static int itemSpacing;
	private static int cameraY;
	private static int cameraYStep;
	private static String heading;
	private static boolean halfFinished;
	private static int[] columnTable;
	public static String[] menuTexts;
	private static String[] menuLabels;
	private static String[] shortMessages;
	private static Panel activePanel;
	public static Panel topPanel;
	public static Panel bottomPanel;
	private static Panel popupPanel;
	private static byte charMap[];
	public static final byte decodeTableA[] = new byte[256];
	public static final byte backgroundData[] = new byte[256];
	private static byte decodeTableC[] = new byte[256];
	public static int fadeLevel;
	private static int fadeTimer;
	private static int fadeDelay;
	public static int homeScore;
	private static int fadeMax;
	private static int blinkTimer;
	private static int countdown;
	private static int[] order;
	private static int gravity;
	private static int headerHeight;
	private static int frameHeight;
	private static short[] cellWeights;
	private static byte levelBytes[];
	public static byte dataBytes[];
	private static byte nameBuffer[];
	private static int headerWidth;
	private static byte phase;
	private static boolean answered;
	private static int backdropOffsetY;
	private static byte dataBuffer[];
	private static int dataQueue[];
	private static boolean firstPlayer;
	private static boolean isPaused;
	private static int[] entryIndex;
	public static int awayScore;
	private static int headerOffsetY;
	public static String pendingText;
	public static int deviceMode;
	private static int frameAddY;
	private static int altOffsetY;
	private static boolean canContinue;
	private static short cubeTypes[];
	private static byte configBytes[];
	private static String longMessages[];
	private static int playTime;
	private static int winType;
	private static boolean bonusFlag2;
	private static int itemTimer;
	private static long deadline;
	private static int nextState = -1;
	public static int activeIndex = -1;
	private static int defaultState = -1;
	private static int cupProgress;
	private static String statusText;
	public static short gameType;
	public static short gameSubType;
	private static int progressAdd;
	private static int progressMax;
	private static String[] labelTexts;
	private static int cubeValues[];
	private static int progressCount;
	public static int activePlayer;
	private static int indexBase;
	public static int opponentIndex;
	private static int[] attackStats = new int[2];
	private static int[] defenseStats = new int[2];
	public static int[][] slotData = new int[2][];
	private static String[] lineTexts = new String[4];
	private static int cursorPos;
	private static int currentPage;
	private static int fadeStep;
	private static int renderX;
	private static int renderY;
	private static int[] sideTotals = new int[2];
	private static int columnWidth;
	private static int labelX;
	private static int colorOffset;
	private static boolean exiting;
	private static int bounceCount;
	private static int cursorX2 = -1;
	public static int ballIndex;
	public static byte[] homeData;
	public static byte[] awayData;
	public static byte[] matchData;
	private static int[][] bufferRows = new int[2][];
	private static int globalXOffset;
	private static int columnCount;
	private static int itemOffset;
	private static int columnLeft;
	private static long animStartTime;
	private static int inputMode;
	private static int columnRight;
	public static int viewLeft;
	public static int viewTop;
	public static int viewWidth;
	public static int viewHeight;
	public static Unit[] slots;
	private static int[] colorDeltas;
	private static int cursorCounter;
	private static int animCounter;
	private static int timer;
	private static int centerY;
	private static short lastKey;
	private static short heldKey;
	private static short repeatKey;
	private static int[] hashes;
	private static String[] cellLabels;
	private static char[] textChars;
	private static byte[] recordBytes;
	private static byte[] tempBytes;
	public static int bonusIndex;
	private static int blinkTicks;
	private static long lastTickTime;
	private static int pendingState = -1;

}
