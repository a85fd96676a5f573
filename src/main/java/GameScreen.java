import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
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

	private static byte[] headToHeadStarts = { 0, 9, 15 };

	private static byte[] groupPatterns = {
		1, 2, 3, 0, 0, 1, 2, 3, 2, 0,
		1, 3, 0, 2, 3, 1, 2, 1, 0, 3,
		1, 0, 3, 2
	};

	private static final int[][] radarAxes = {
		{49, 0, -18, 0, -1, 0, -19, 0, -1}, {54, 18, -6, 9, 0, 19, -4, 7, 0},
		{50, 12, 17, 12, 4, 10, 18, 6, 10}, {52, -12, 17, -12, 4, -10, 18, -6, 10},
		{53, -18, -5, -7, -5, -19, -3, -5, -1}
	};

	private static final int[] logoFadeColor = {
		156, 0, 16
	};

	public static final int[] paletteColors = {
		13421772, 15658734, 15658734, 7829367, 7829367, 11184810
	};

	/**
	 * Static fields initialise in textual order, so paletteColors must stay above these three.
	 * loadingBarLines is 6, loadingBoxHeight is 1 + 6 + 1 = 8, and loadingTextY is 126 + 8 + 12 = 146.
	 */
	private static int loadingBarLines = paletteColors.length;
	private static int loadingBoxHeight = 1 + loadingBarLines + 1;
	private static int loadingTextY = 126 + loadingBoxHeight + 12;

	private static final int[] defaultTimes = {
		196, 354, 508, 738, 1040
	};

	private static final String[] defaultTimeNames = {
		"Kim", "Lou", "Max", "Ned", "Oda"
	};

	private static final int[] defaultPoints = {
		21499, 15420, 13602, 10513, 8250
	};

	private static final String[] defaultPointNames = {
		"Pat", "Quin", "Ray", "Sam", "Tim"
	};

	private static int[] controlTextIds = {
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

	private static int[] demoLockedRows = {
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

	private static final int[] trophyNameIds = {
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
		heldKeys |= keyMaskFor(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		heldKeys &= ~keyMaskFor(keyCode);
	}

	public GameScreen(MIDlet app)
	{
		midlet = app;
		String appProperty;
		// The demo URL is stored in buyUrl before the mode is parsed. Mode 2 keeps it, mode 1
		// clears it, and any other number leaves demoMode false with the URL still set. A
		// non-numeric mode is swallowed, and C2M-Demo-Type is then not read.
		if((appProperty = app.getAppProperty("ms-demoMode")) != null && (buyUrl = midlet.getAppProperty("ms-demoUrl")) != null)
			try
			{
				int parsed;
				if((parsed = Integer.parseInt(appProperty)) == 2)
					demoMode = true;
				else
				if(parsed == 1)
				{
					demoMode = true;
					buyUrl = null;
				}
				String typeProperty;
				if((typeProperty = midlet.getAppProperty("C2M-Demo-Type")) != null && Byte.parseByte(typeProperty) == 1)
					demoType = 1;
			}
			catch(Throwable throwable) { }

		if(demoMode)
		{
			int n = demoLockedRows.length;
			while(n-- > 0)
			{
				// demoLockedRows is walked from its last entry to its first and is then set to null,
				// so this loop can run only once per class load.
				setRowSelected(demoLockedRows[n], true);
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

		demoLockedRows = null;

		String upSellProperty;
		// This follows the same scheme as the demo properties. Mode 2 keeps the URL in
		// upsellUrl, mode 1 clears it, and both set upsellOffered.
		if((upSellProperty = midlet.getAppProperty("ms-upSell")) != null && (upsellUrl = midlet.getAppProperty("ms-upSellUrl")) != null)
			try
			{
				int parsed;
				if((parsed = Integer.parseInt(upSellProperty)) == 2)
					upsellOffered = true;
				else
				if(parsed == 1)
				{
					upsellOffered = true;
					upsellUrl = null;
				}
			}
			catch(Throwable throwable) { }

		heldKeys = 0;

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
		setFullScreenMode(true);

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
			streamPosition = (int)(streamPosition + resourceStream.skip(i - streamPosition));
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
				lowCount = 3 + Engine.randomRange(0, 3);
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
			unit.squadSlot = index;
			unit.teamBase = direction;
			int packed;
			if(gameType == 4096 && index >= indexBase && index < indexBase + 16)
			{
				packed = customRatings[index - indexBase];
				// The three packed bytes in the file are skipped so the rest of the record stays
				// aligned.
				offset += 3;
			} else
			{
				packed = (assetData[offset++] & 0xff) << 16 | (assetData[offset++] & 0xff) << 8 | (assetData[offset++] & 0xff);
			}
			// Six 4-bit values are unpacked, with the lowest nibble going into ratings[0]. For
			// example, packed 0x123456 gives ratings[0] = 6 up to ratings[5] = 1.
			for(int nibble = 6; nibble-- > 0;)
				unit.ratings[nibble] = (byte)(packed >> (nibble << 2) & 0xf);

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
				if(gameType == 4096 && index >= indexBase && index < indexBase + 16 && customNames[index - indexBase] != null)
					unit.label = customNames[index - indexBase];
				else
					unit.label = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, utfLength)));
			}
			catch(java.lang.Throwable _ex) { }
			if(randomizeClasses)
			{
				int roll = Engine.randomRange(0, 3);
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

	private static int heldKeys;

	private static MIDlet midlet;

	public static Graphics graphics;

	public static boolean demoMode;

	private static String buyUrl;

	private static byte demoType;

	private static boolean upsellOffered;

	private static String upsellUrl;

	public static Image bufferImage;
	private static Image lockImage;
	private static Image bootImage;
	private static Image introImage;
	private static Image backdropImage;
	private static Image logoImage;
	private static Image buttonImage2;
	private static Image busyImage;
	private static Image buttonLeftImage;
	private static Image buttonRightImage;
	private static Image disabledButtonLeftImage;
	private static Image disabledButtonRightImage;
	private static Image activeButtonLeftImage;
	private static Image activeButtonRightImage;
	private static Image activeRight;
	private static Image[] kitImages;
	private static Image arrowImage;
	private static Image arrowImage2;
	private static Image barImage;
	private static Image ballImage;
	private static Image backdropImage2;
	private static Image frameImage2;
	private static Image leagueBadges;
	private static Image flagStrip;
	public static Image smallFlagStrip;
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
	private static int unlockFlags;
	private static byte setupDone;
	private static short trophyBits;

	private static int[][] trophyImageRanges = {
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

	private static byte saveFlags;
	public static byte colorMode;
	private static int cupRecordSize;
	private static int leagueRecordSize;
	private static int divisionRecordSize;
	private static int uefaRecordSize;
	private static String unlockText;
	private static int[] sectionOffsets;
	public static int selectedIndex = -1;

	private static final int leagueChoices[] = {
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
	private static byte unlockedLevel;
	public static int matchMode;
	private static int matchLimit;
	private static int goalType;
	private static String briefingText;
	private static boolean halfFinished;
	private static int[] textBoxes;
	public static String[] menuTexts;
	private static String[] menuLabels;
	private static String[] shortMessages;
	private static AnimatedSprite currentFont;
	public static AnimatedSprite textFont;
	public static AnimatedSprite titleFont;
	private static AnimatedSprite headlineFont;
	private static byte charMap[];
	public static final byte textCharMap[] = new byte[256];
	public static final byte titleCharMap[] = new byte[256];
	private static byte headlineCharMap[] = new byte[256];
	public static int fontHeight;
	private static int savedTick;
	private static int fadeDelay;
	public static int playerFixture;
	private static int fadeMax;
	private static int blinkTimer;
	private static int countdown;
	private static int[] teamInfo;
	private static int teamCount;
	private static int extraTeams;
	private static int entryCount;
	private static short[] cellWeights;
	private static byte levelBytes[];
	public static byte dataBytes[];
	private static byte nameBuffer[];
	private static int matchCount;
	private static byte formatFlags;
	private static boolean seasonOver;
	private static int bracketDepth;
	private static byte headToHeadTable[];
	private static int otherDivisionTeams[];
	private static boolean inFirstDivision;
	private static boolean divisionChange;
	private static int[] playerRecords;
	public static int awayScore;
	private static int bannerBandHeight;
	public static String pendingText;
	public static int bannerSubtitleId;
	private static int bannerMode;
	private static int altOffsetY;
	private static boolean numberedItems;
	private static short cubeTypes[];
	private static byte itemIndents[];
	private static String itemTexts[];
	private static int listTop;
	private static int winType;
	private static boolean busyFrameShown;
	private static int shownItem;
	private static long stateStack;
	private static int previousState = -1;
	public static int activeIndex = -1;
	private static int requestedState = -1;
	private static int cupProgress;
	private static String statusText;
	public static short gameType;
	public static short savedGameType;
	private static int progressAdd;
	private static int progressMax;
	private static String[] namePool;
	private static int statPool[];
	private static int teamPoolSize;
	public static int activePlayer;
	private static int indexBase;
	public static int opponentIndex;
	private static int[] attackStats = new int[2];
	private static int[] defenseStats = new int[2];
	public static int[][] slotData = new int[2][];
	private static String[] sideTeamNames = new String[4];
	private static int gridRows;
	private static int gridItemCount;
	private static int gridLeft;
	private static int offeredMask;
	private static int gridColumns;
	private static int[] kitChoice = new int[2];
	private static int kitCycle;
	private static int scrollTop;
	private static int scrollBottom;
	private static boolean showDelayBars;
	private static int highlightColor;
	private static int pickedSlot = -1;
	public static int ballIndex;
	public static byte[] formationLabels;
	public static byte[] formationCounts;
	public static byte[] formationEntries;
	private static int[][] formationLayouts = new int[2][];
	private static int menuResult;
	private static int titleY;
	private static int itemOffset;
	private static int stateTicks;
	private static long introDeadline;
	static int messageId;
	private static int boxHeight;
	public static int periodBreakTitle;
	public static int periodBreakLabel;
	public static int rightSoftKeyLabel;
	public static int leftSoftKeyLabel;
	public static Unit[] slots;
	private static int[] colorDeltas;
	private static int newRecordRow;
	private static int savedCourse;
	private static int savedAttemptNumber;
	private static int savedBestTotal;
	private static short lastKey;
	private static short heldKey;
	private static short pointTotal;
	private static int[] customRatings;
	private static String[] customNames;
	private static char[] nameAlphabet;
	private static byte[] nameLetters;
	private static byte[] editedStats;
	public static int bonusIndex;
	private static int blinkTicks;
	private static long lastTickTime;
	private static int redrawFlags = -1;

	/**
	 * Rebuilds the unit layout. For every type except 32 it first applies the stored per-unit
	 * states, then fills dead slots among the first 11 from the living slots 11 to 15.
	 */
	private static final void arrangeSlots() {
		Unit.formationPoints = new byte[44];
		loadSpriteCells(true, (gameType & 0xe0) == 0);
		if (gameType != 32) {
			if (playerRecords != null) {
				int i2 = teamInfo[fadeDelay * 3];
				int i = playerRecords.length;
				for(;i-- > 0;) {
					int i3;
					byte b3;
					// Entry layout: bits 4-19 are matched against the current cell key, bits 20-22
					// hold the state and bits 0-3 the unit index. For example 0x3000A5 gives key
					// 10, state 3 and index 5.
					if (((i3 = playerRecords[i]) & 0xffff0) >> 4 == i2) {
						if ((b3 = (byte) ((i3 & 0x700000) >> 20)) != 0) {
							i3 &= 0xf;
							int i1 = 16;
							Unit unit;
							for(; --i1 >= 0;) {
								if ((unit = slots[indexBase + i1]).index == i3) {
									unit.cardFlags = b3;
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
			int i2 = groupEntryIndex(slotData[activePlayer][2]);
			int k2 = 0;
			int i2bis =(i2 << 5);
			// Three passes widen the match for each dead starter. The first uses a single group bit
			// (bit 1 for slot 0, otherwise taken from formationEntries). The second widens that bit to
			// its block (192, 56 or 6). The third uses -1, so any living reserve qualifies.
			for (int j2 = 0; j2 < 11; j2++) {
				if (slots[indexBase + j2].dead == true) {
					for (int i = 0, bit = 0; i < 3; i++) {
						if (i == 0) {
							if (j2 == 0) {
								bit = 1;
							} else {
								bit = (1 << formationEntries[i2 * 32 + j2 * 3 - 1]);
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
		readBufferA(GameState.settingsTable[(i1 = ((slotData[1][3] >> 20) & 3))][0], GameState.settingsTable[i1][1]);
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
	 * The buffer size depends on the name, so cupRecordSize, divisionRecordSize, leagueRecordSize and
	 * uefaRecordSize must be set before those names are loaded. Only record 1 is used. Any exception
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
			data = new byte[cupRecordSize];
		} else 
		if (s.equals("sc")) {
			data = new byte[divisionRecordSize]; 
		} else 
		if (s.equals("lg")) {
			data = new byte[leagueRecordSize]; 
		} else 
		if (s.equals("uefa")) {
			data = new byte[uefaRecordSize]; 
		} else {
			data = new byte[262]; 
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(s, true);
			if (store.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
			} else {
				if (s.equals("fgc")) {
					data = buildDefaultRanking(true);
					saveRecord("fgc", data, 25);
				} else 
				if (s.equals("fkc")) {
					data = buildDefaultRanking(false);
					saveRecord("fkc", data, 25);
				} else 
				if (s.equals("cnf")) {
					data = buildConfig();
					saveRecord("cnf", data, 21);
				}
			}
			store.closeRecordStore();
		} catch (final Throwable t) {
			try {
				store.closeRecordStore();
			} catch (final Throwable e) {}
		}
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
			sideTeamNames[ (i << 1) ] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, length += 2)));
			offset += length;
			length = ((assetData[offset] & 0xff) << 8) | (assetData[offset + 1] & 0xff);
			sideTeamNames[ (i << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(assetData, offset, length += 2))); 
		} catch (Throwable t) {}
	}

	/**
	 * Each row gets 5 ints in the same layout as readSlotEntry, plus two names. The team data goes
	 * to auxBuffer so that the index table held in assetData is not overwritten.
	 */
	private static final void loadItemList(int flag) {
		openResource("/m");
		readBufferA(1511, 919);
		closeStream();
		int i1 = 0;
		
		// The count byte at the table start gives the number of 16-bit offsets that follow.
		teamPoolSize = assetData[sectionOffsets[flag]] & 0xff;
		String[] table = new String[teamPoolSize << 1];
		int[]  table2 = new int[teamPoolSize * 5];
		int i2 = sectionOffsets[flag] + 1;
		int k1;
		openResource("/o");
		readBufferB(0, 23252);
		closeStream();
		for (int i = 0; i < teamPoolSize; i++) {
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
		namePool = table;
		statPool = table2;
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
		shortMessages = loadStringArray('y', 62);
		openResource("/m");
		readBufferA(0, 1511);
		closeStream();
		int i1 = 0;
		sectionOffsets = new int[11];
		// The first 22 bytes hold 11 big-endian offsets. The image follows in the remaining 1511 -
		// 22 = 1489 bytes.
		for (int k = 0; k < 11; k++) 
			sectionOffsets[k] = ((assetData[i1++] & 0xff) << 8) | (assetData[i1++] & 0xff);
		
		leagueBadges = Image.createImage(assetData, 22, 1489);
		releaseBuffers();
		openResource("/n");
		flagStrip = loadImageAt(0, 4359);
		releaseBuffers();
		openResource("/k");
		ballImage = loadImageAt(3616, 184);
		if (demoMode)
			lockImage = loadImageAt(3800, 95);
		bufferImage = loadImageAt(3895, 75);
		bannerImage = loadImageAt(3970, 640);
		headerImage = loadImageAt(16983, 1256);
		releaseBuffers();
	}

	private static final void loadPanelImages(boolean showAll) {
		if (showAll) 
			loadResources();
		openResource("/l");
		activeRight = loadImageAt(0, 265);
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
			formationLayouts[0] = buildPathData(0);
			formationLayouts[1] = buildPathData(1);
		}
		System.gc();
		blinkTicks = 16;
	}

	/**
	 * Does nothing while slots exist. Clearing slots forces a rebuild, and attackStats[0] == -1 also
	 * draws a new random pair.
	 */
	private static final void initGame() 
	{
		if (slots != null)
			return;
		kitChoice[0] = 0;
		kitChoice[1] = 1;
		int i3;
		int k3;
		if (attackStats[0] == -1) {
			openResource("/m");
			readBufferA(1511, 919);
			i3 = (Engine.randomRange(0, 2) == 0) ? 0 : 6;
			int j2 = sectionOffsets[i3];
			i3 = Engine.randomRange(0, assetData[j2] & 0xff);
			int k2 = readU16(j2, i3);
			int i4 = assetData[j2] & 0xff;
			// pick a second entry that differs from the first
			for (;;) {
				k3 = Engine.randomRange(0, i4);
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
				k3 += Engine.abs(l - (assetData[l4 + i1] & 0xff));
				i3 += Engine.abs(l - (assetData[i5 + i1] & 0xff));
			}

			// 2112 = 33 × 64, which is an average difference below 64 per byte.
			if (i3 < 2112 && i3 < k3) {
				kitChoice[1] = 0;
			}
			releaseBuffers();
			buildSlotImage(0);
			settings[16] = Engine.randomRange(0, settings[17]);
			i3 = (k3 = Engine.randomRange(0, 10));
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
			if (selectedIndex == 4) {
				logoImage = loadImageAt(11929, 19082);
			} else if (selectedIndex == 5) {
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
		formationLayouts[0] = null;
		formationLayouts[1] = null;
	}

	private static final void releaseAll() {
		formationEntries = null;
		formationCounts = null;
		formationLabels = null;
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
		attackStats[0] = -1;
		attackStats[1] = -1;
		slotData[0] = null;
		slotData[1] = null;
		formationLayouts[0] = null;
		formationLayouts[1] = null;
		cornerImages = null;
		System.gc();
	}

	private static final void resetRowStates() {
		settings[16] = 0;
		settings[12] = 0;
		settings[14] = 1;
		if (gameType == 4096 && (unlockFlags & 1) == 0 && settings[2] == 3) 
			settings[2] = 1;
		
		// gameType is read here before it is cleared to 0 below. Nulling the logo lets
		// loadGameImage reload the default one once activeIndex is -1.
		if (gameType == 2048) {
			logoImage = null;
		}
		activePlayer = 0;
		opponentIndex = 1;
		savedGameType = -1;
		gameType = 0;
		selectedIndex = -1;
		loadGameImage();
		statPool = null;
		namePool = null;
		customRatings = null;
		customNames = null;
		briefingText = null;
		attackStats[0] = -1;
		attackStats[1] = -1;
		defenseStats[0] = -1;
		defenseStats[1] = -1;
		cornerImages = null;
		kitImages = null;
		slots = null;
		slotData[0] = null;
		slotData[1] = null;
		reset();
		System.gc();
	}

	private static final void stepInstruction(boolean flag) {
		if (menuResult == 1) {
			setState(-1);
			return;
		}
		// setupRows sets selectedRow to itemCount to mean no selection, and that case ends here.
		if (winType >= altOffsetY) {
			return;
		}
		// The third short of each row's triple holds flags. Bit 1 closes the menu. Bits 4-10 give
		// the next state or a settings index. Bits 2-3 choose an action, with its argument in bits
		// 11-14. Bit 15 marks a row that cannot be selected.
		final short entry = shortTable[cubeTypes[winType] * 3 + 2];
		if (menuResult == 0) {
			if ((entry & 2) != 0) {
				if (66 == cubeTypes[winType]) {
					GameState.restartFromMenu();
				}
				menuResult = 1;
				setState(-1);
			} else {
				setState(entry >> 4 & 127);
			}
			switch (entry & 12) {
			case 4:
				settings[entry >> 11 & 15] = winType;
				break;

			case 8:
				gameType = (short)(1 << (entry >> 11 & 15));
				break;

			case 12:
				selectedIndex = entry >> 11 & 15;
				break;
			}
		} else if ((keyState[4] & 33283) != 0) {
			// Rows with bit 15 are skipped. At least one row must lack it, or this loop never
			// ends.
			do {
				if ((keyState[4] & 32770) != 0) {
					winType = (winType + 1) % altOffsetY;
				} else if (--winType < 0) {
					winType = altOffsetY - 1;
				}
			} while ((shortTable[cubeTypes[winType] * 3 + 2] & 32768) != 0);
			// Keeps the selected row inside a 7-row visible window.
			if(altOffsetY > 7) {
				if (winType < scrollTop) {
					scrollTop = winType;
				} else if (winType >= scrollBottom) {
					scrollTop = (winType - 7) + 1;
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
			if ((shortTable[cubeTypes[winType] * 3 + 2] & 3) != 1) {
				leftSoftKeyLabel = 301;
				return;
			} else {
				leftSoftKeyLabel = -1;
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
				if (++progressMax == count) {
					progressMax = 0;
				}
			} else if (--progressMax < 0) {
				progressMax = count - 1;
			}
			return true;
		} else {
			return false;
		}
	}

	private static final void setupRows(int count, int frameIndex) {
		int offset = progressMax * count;
		int focus = fadeMax - offset;
		winType = 0;
		for (int i = 0; i < count; i++) {
			itemIndents[i] = 0;
			// Rows past the focus row get frame 105. The focus row is marked with 20.
			if (i > focus) {
				cubeTypes[i] = 105;
			} else {
				if (i == focus) {
					winType = i;
					itemIndents[winType] = 20;
				}
				cubeTypes[i] = (short)frameIndex;
			}
			itemTexts[i] = namePool[offset + i];
		}
		// A focus before this page leaves nothing selected. A focus past this page falls back to
		// row 0.
		if (focus < 0) {
			winType = altOffsetY;
		} else if (focus >= count) {
			winType = 0;
			itemIndents[winType] = 20;
		}
		if(count > 7) {
			if (winType >= 7 && winType < altOffsetY) {
				scrollTop = winType - 7 + 1;
			} else {
				scrollTop = 0;
			}
			scrollBottom = scrollTop + 7;
		}
		leftSoftKeyLabel = -1;
	}

	private static final void drawTable(final int rows, int offset) {
		final int height = rows * 28;
		drawButton(0, 0, offset, 320, 13, false);
		graphics.setColor(2236962);
		graphics.fillRect(0, offset + 15, 320, height + 3);
		graphics.setColor(13369361);
		graphics.fillRect(0, offset + 15, 320, 1); // line under title
		if ((formatFlags & 1) != 0 && fadeMax >= countdown) {
			drawText(new StringBuffer().append(menuTexts[99]).append(' ').append(String.valueOf(countdown)).toString(), 6, offset + 7, 6);
		} else {
			drawText(new StringBuffer().append(menuTexts[99]).append(' ').append(String.valueOf(fadeMax + 1)).toString(), 6, offset + 7, 6);
		}
		int offset2 = 131;
		// Seven columns, each 27 wide, starting at x 131 end exactly at 320.
		for(int i = 0; i < 7; ++i) {
			drawText(menuTexts[columnTextIds[i]], offset2 + 13, offset + 7, 3);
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
			if ((formatFlags & 1) != 0) {
				// With mode bit 1, ranks restart every four rows as 1 to 4.
				s = String.valueOf((scrollTop + i & 3) + 1);
			} else {
				s = String.valueOf(scrollTop + i + 1);
			}
			drawText(new StringBuffer().append(s).append('.').toString(), 61, offset + 18, 40);
			drawTeamFlag(62, offset + 2, teamInfo[levelBytes[index] * 3 + 1], 0);
			drawText(namePool[levelBytes[index]], 72, offset + 18, 17);
			offset2 = 131;
			for(int j = 0; j < 7; ++j) {
				// The row matching fadeDelay gets its own alternating colours.
				if (levelBytes[index] == fadeDelay) {
					if((j & 1) != 0) {
						graphics.setColor(7838122);
					} else {
						graphics.setColor(10083822);
					}
					graphics.fillRect(offset2, offset, 27, 28);
					graphics.setColor(2236962);
				}
				drawText(String.valueOf(cellWeights[levelBytes[index] * 7 + j]), offset2 + 13, offset + 14, 3);
				offset2 += 27;
			}
			graphics.setColor(2236962);
			graphics.fillRect(131, offset + 27, 320, 1);
			offset += 28;
		}
		drawSeparator(offset);
	}

	public static final void drawMessages() {
		if (redrawFlags == 0) {
			return;
		}
		if (rightSoftKeyLabel != -1) {
			graphics.drawImage(buttonImage, 320, 240, 40);
			drawText(menuTexts[rightSoftKeyLabel], 314, 236, 40);
		}
		if (leftSoftKeyLabel != -1) {
			// Transform 2 mirrors the button for the left corner. Anchor 36 is LEFT | BOTTOM,
			// while 40 above is RIGHT | BOTTOM.
			graphics.drawRegion(buttonImage, 0, 0, 61, 16, 2, 0, 240, 36);
			drawText(menuTexts[leftSoftKeyLabel], 6, 236, 36);
		}
	}
	
	private static void handleInput() {
		if(leftSoftKeyLabel != -1)
			if((keyState[4] & 4144) != 0) {
				menuResult = 0;
				AudioMidlet.playTrack(0, false);
			}
		if(rightSoftKeyLabel != -1)
			if((keyState[4] & 64) != 0) {
				menuResult = 1;
				if(rightSoftKeyLabel == 3) {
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
	 * Each unit's squadSlot is set to the index it moves to, before the two array entries are
	 * exchanged.
	 */
	public static final void swapSlots(int i, int j) {
		Unit cs;
		cs = slots[i];
		cs.squadSlot = j;
		cs = slots[j];
		cs.squadSlot = i;
		cs = slots[i];
		slots[i] = slots[j];
		slots[j] = cs;
	}

	private static final void loadModeAssets(final int x, final int y, final int val1, final int val2, final boolean flag) {
		cursorImage = loadImageAt(x, y);
		if (flag) {
			messageId = val1;
		} else {
			messageId = val2;
		}
	}

	private static final void loadModeImage(boolean unlock) {
		int unlockBit = 0;
		openResource("/k");
		if (gameType == 1024 && divisionChange) {
			if (!inFirstDivision) {
				cursorImage = loadImageAt(21025, 2316);
			}
		} else {
			switch (selectedIndex) {
				case 0: {
					if (gameType == 256) {
						loadModeAssets(6050, 1270, 69, 257, unlock);
						unlockBit = 256;
					} else {
						loadModeAssets(18239, 1251, 71, 361, unlock);
						unlockBit = 16384;
					}
					break;
				}
				case 1: {
					if (gameType == 256) {
						loadModeAssets(4610, 1440, 64, 252, unlock);
						unlockBit = 512;
					} else {
						loadModeAssets(19490, 1535, 70, 359, unlock);
						unlockBit = 0x8000;
					}
					break;
				}
				case 2: {
					loadModeAssets(11967, 926, 63, 95, unlock);
					unlockBit = 1;
					break;
				}
				case 3: {
					loadModeAssets(12893, 1088, 62, 94, unlock);
					unlockBit = 2;
					break;
				}
				case 4: {
					loadModeAssets(9843, 852, 72, 429, unlock);
					unlockBit = 64;
					break;
				}
				case 5: {
					loadModeAssets(10695, 1272, 73, 430, unlock);
					unlockBit = 128;
					break;
				}
				case 6: case 7: case 8: case 9: {
					int offset = selectedIndex - 6;
					if (gameType == 512) {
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
					break;
				}
			}
		}
		// The unlock bit lets loadTrophyImage show this image later instead of the placeholder.
		if (unlock) {
			trophyBits = (short)(trophyBits | unlockBit);
		}
		closeStream();
	}

	private static final void setCompetitionTitle() {
		switch(gameType) {
		case 256:
			messageId = 147;
			return;
		case 512:
			messageId = 146;
			return;
		case 1024:
			messageId = 148;
			return;
		case 2048:
			messageId = 149;
			return;
		default:
			messageId = 273;
			return;
		}
	}

	private static final void setPlayer(int slot, int poolIndex) {
		slotData[slot] = new int[5];

		for(int i = 0; i < 5; ++i) {
			// statPool has five ints per entry and namePool has two strings per entry.
			slotData[slot][i] = statPool[5 * poolIndex + i];
		}

		sideTeamNames[slot << 1] = namePool[poolIndex << 1];
		sideTeamNames[(slot << 1) + 1] = namePool[(poolIndex << 1) + 1];
		buildSlotImage(slot);
	}

	private static void buildSlotImage(int slot) {
		if(cornerImages == null) {
			cornerImages = new Image[2];
		}

		cornerImages[slot] = cropFrame(flagStrip, slotData[slot][1], 21, 14, 12);
	}

	public static final Image cropFrame(Image source, int frame, int width, int height, int frameHeight) {
		Image result;
		javax.microedition.lcdui.Graphics graphics;
		(graphics = (result = Image.createImage(width, height)).getGraphics()).drawImage(source, 1, 1 - frame * frameHeight, 20);
		graphics.setColor(7829367);
		graphics.drawRect(0, 0, width - 1, height - 1);
		return result;
	}

	public static final void loadResources() {
		openResource("/r");
		readBufferA(0, 808);
		closeStream();
		byte total = 0;
		formationCounts = new byte[20];
		formationLabels = new byte[30];
		int readPos = 0;
		int readCount = 0;
		int group = 0;

		// each group: three header bytes, then its entry count
		while (group < 10) {
			if (readCount == 0) {
				int triplePos = group * 3;
				formationLabels[triplePos++] = assetData[readPos++];
				formationLabels[triplePos++] = assetData[readPos++];
				formationLabels[triplePos] = assetData[readPos++];
				readCount = 1;
				continue;
			}
			formationCounts[group] = assetData[readPos++];
			// Slots 10-19 hold each group's first entry index; e.g. counts 3 and 2 give starts 0
			// and 3. The running total is a byte, so it wraps past 127 entries.
			formationCounts[group + 10] = total;
			total += formationCounts[group];
			group++;
			readCount = 0;
		}

		int size;
		// Each entry is 32 bytes, read straight after the ten group headers.
		formationEntries = new byte[size = total << 5];
		int pos = 0;

		while (size != pos) {
			formationEntries[pos++] = assetData[readPos++];
		}

		closeStream();
	}

	public static final int groupEntryIndex(int value) {
		if ((value & 0x1000) != 0) {
			// With bit 12 set, bits 8-11 pick the group and bits 6-7 the member; otherwise bits
			// 2-5 and 0-1. For example, 13 gives group 3, member 1, so the entry is start[3] + 1.
			return formationCounts[(value >> 8 & 0xf) + 10] + (value >> 6 & 3);
		}
		return formationCounts[(value >> 2 & 0xf) + 10] + (value & 3);
	}

	private static final int[] buildPathData(int slot) {
		int[] layout = new int[33];
		int entry = groupEntryIndex(slotData[slot][2]);
		int pos = 0;
		layout[pos++] = -34;
		layout[pos++] = 0;
		layout[pos++] = 1;
		int src = entry << 5;

		for(int i = 1; i < 11; ++i) {
			// The scaling rounds v*37/128; e.g. 100 becomes 3764 >> 7 = 29. The row below does the
			// same with 24, so 100 becomes 19.
			layout[pos++] = formationEntries[src++] * 37 + 64 >> 7;
			layout[pos++] = formationEntries[src++] * 24 + 64 >> 7;
			// The third byte is a bit position, turned into a mask. Ten triples fill 30 of the
			// entry's 32 bytes.
			layout[pos++] = 1 << formationEntries[src++];
		}

		return layout;
	}

	private static final void layoutMenuEntry(int box, int textIndex, int top, int maxHeight, int lineCount, boolean fit) {
		int base = box * 7;
		textBoxes[base] = textIndex;
		textBoxes[base + 4] = textHeight(menuTexts[textIndex]);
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
				textBoxes[base + 4] += 8 + textHeight(menuTexts[textIndex + i]);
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
		stateTicks = 40;
	}

	private static final void scrollMenuEntry(int box) {
		int base = box * 7;
		// Only text taller than the visible height scrolls: after scrollDelay calls it moves up
		// one pixel every other frame.
		if (textBoxes[base + 4] > textBoxes[base + 6]) {
			if (stateTicks == 0) {
				int y = textBoxes[base + 2];
				if (bonusIndex % 2 == 0) {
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
			--stateTicks;
		}
	}

	private static final void buildLayouts() {
		loadResources();
		formationLayouts[0] = buildPathData(0);
		formationLayouts[1] = buildPathData(1);
		System.gc();
	}

	private static final void initLevel() {
		initGame();
		buildLayouts();
	}

	private static final void loadTrophyImage() {
		openResource("/k");
		// Images whose bit in trophyBits is not set are replaced by a fixed placeholder range.
		if ((trophyBits & 1 << progressMax) != 0) {
			cursorImage = loadImageAt(trophyImageRanges[progressMax][0], trophyImageRanges[progressMax][1]);
		} else {
			cursorImage = loadImageAt(23341, 212);
		}

		closeStream();
	}

	public static final boolean checkScenarioGoal(boolean matchEnded) {
		// Goals are checked only in mode 8. Goal types 1-3 need goalType+1 goals, type 4 needs a
		// three-goal margin, and a period past the limit fails.
		if (8 == gameType) {
			if (matchEnded) {
				if (activePlayer == (GameState.displayFlags & 3)) {
					switch(goalType) {
					case 1:
					case 2:
					case 3:
						halfFinished = goalType - 1 + 2 <= GameState.counters[0];
						break;
					case 4:
						halfFinished = 3 <= GameState.counters[0] - GameState.counters[1];
						break;
					default:
						halfFinished = true;
						break;
					}
				} else {
					halfFinished = false;
				}

				setState(85);
				return true;
			}

			if (matchLimit < GameState.frameCounter) {
				halfFinished = false;
				setState(85);
				return true;
			}
		}

		return false;
	}

	private static final void buildInverseTable(byte[] map, int offset, int length) {
		readBufferA(offset, length);

		for(int i = 0; i < map.length; ++i) {
			map[i] = -1;
		}

		for(int i = 0; i < length; ++i) {
			// The glyph index is the character's position in the resource. If a character repeats,
			// its last position wins; unlisted characters stay -1.
			map[assetData[i] & 255] = (byte)i;
		}
	}

	public static final void setFontAndCharMap(AnimatedSprite sprite, byte[] map) {
		currentFont = sprite;
		charMap = map;
		fontHeight = sprite.getSourceHeightAt(0, 0);
	}

	public static final int getCharWidth(char c) {
		return currentFont.getSourceWidthAt(0, charMap[c]);
	}

	public static final int getTextWidth(String text) {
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
					// fallback drawText draws.
					glyph = charMap[90];
				}

				width += currentFont.getSourceWidthAt(0, glyph);
				continue;
			}
			width += 4;
		}

		// Glyphs overlap by one pixel, so n glyphs lose n-1 pixels; e.g. widths 6, 5 and 7 give 18
		// - 2 = 16.
		return width - (length - 1);
	}

	private static final String[] loadStringArray(char name, int count) {
		String[] strings = new String[count];
		DataInputStream stream = new DataInputStream(AudioMidlet.screen.getClass().getResourceAsStream(new StringBuffer().append('/').append(String.valueOf(name)).toString()));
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
			if (302 < getTextWidth(buffer.toString().substring(lineStart, i + 1))) {
				buffer.setCharAt(lastSpace, '|');
				lineStart = lastSpace + 1;
			}
		}

		return buffer.toString();
	}

	private static final void drawMenuItem(int box) {
		int base = box * 7;
		drawWrappedText(menuTexts[textBoxes[base]], '|', textBoxes[base + 1], textBoxes[base + 2], textBoxes[base + 3], box);
	}

	public static final void drawWrappedText(String text, char separator, int x, int y, int anchor, int box) {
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

		graphics.setClip(0, clipTop, 320, clipHeight);

		int end;
		for(; start < length && y < clipTop + clipHeight; start = end + 1, y += fontHeight + 4) {
			if ((end = text.indexOf(124, start)) == -1) {
				end = length;
			}

			// Lines entirely above the clip are skipped, and the loop stops once y passes the
			// clip's bottom.
			if (y + fontHeight >= clipTop) {
				drawText(text.substring(start, end), x, y, lineAnchor | 16);
			}
		}

		// The clip is restored to the full 320x240 screen for later drawing.
		graphics.setClip(0, 0, 320, 240);
	}

	public static final void drawText(String text, int x, int y, int anchor) {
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
				glyphs[i][1] = currentFont.getSourceWidthAt(0, glyph);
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
				currentFont.frame = glyphs[i][0];
				// The frame offset must be set together with the frame, since draw reads it.
				currentFont.currentOffset = currentFont.baseOffset + currentFont.frame * (4 * currentFont.layerCount);
				currentFont.draw(x, y, 0, false);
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
		config[4] = setupDone;
		config[5] = (byte)settings[4];
		// Four key settings are packed into one byte at bit offsets 0, 1, 2 and 4.
		config[6] = (byte)(settings[10] + (settings[8] << 1) + (settings[2] << 2) + (settings[0] << 4));
		config[7] = colorMode;
		config[8] = unlockedLevel;
		config[9] = (byte)unlockFlags;
		config[10] = saveFlags;
		// Each stat keeps only its low 16 bits.
		config[11] = (byte)(cupRecordSize >> 8);
		config[12] = (byte)cupRecordSize;
		config[13] = (byte)(leagueRecordSize >> 8);
		config[14] = (byte)leagueRecordSize;
		config[15] = (byte)(divisionRecordSize >> 8);
		config[16] = (byte)divisionRecordSize;
		config[17] = (byte)(uefaRecordSize >> 8);
		config[18] = (byte)uefaRecordSize;
		// trophyBits holds the unlock bits set in loadModeImage; bit 15 makes the short negative,
		// which the two-byte split preserves.
		config[19] = (byte)(trophyBits >> 8);
		config[20] = (byte)trophyBits;
		return config;
	}

	public static final void saveSettings() {
		saveRecord("cnf", buildConfig(), 21);
	}

	private static final void saveTable() {
		byte[] data = new byte[262];
		data[0] = (byte)fadeMax;
		data[1] = (byte)(pointTotal >> 8);
		data[2] = (byte)pointTotal;
		int value = slotData[activePlayer][3];
		data[3] = (byte)(value >> 16);
		data[4] = (byte)(value >> 8);
		data[5] = (byte)value;
		int scorePos = 6;
		// Layout: 16 three-byte scores fill bytes 6-53, then length-prefixed names start at 54; a
		// null name stores length 0.
		int namePos = 54;

		for(int i = 0; i < 16; ++i) {
			int score = customRatings[i];
			data[scorePos++] = (byte)(score >> 16);
			data[scorePos++] = (byte)(score >> 8);
			data[scorePos++] = (byte)score;
			int length;
			if (customNames[i] != null) {
				byte[] bytes = customNames[i].getBytes();
				length = bytes.length;
				data[namePos++] = (byte)length;
				System.arraycopy(bytes, 0, data, namePos, length);
			} else {
				++namePos;
				length = 0;
			}

			namePos += length;
		}

		saveRecord("et", data, 262);
		// The flag is written to the config record so the table's presence persists.
		saveFlags |= 0x20;
		saveSettings();
	}

	private static final void deleteTable() {
		saveFlags &= ~0x20;
		unlockFlags &= ~4;
		String name = "et";

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable e) {
		}

		saveSettings();
	}

	private static final byte[] buildDefaultRanking(boolean alternate) {
		byte[] data = new byte[25];
		openResource("/m");
		readBufferA(1511, 919);
		closeStream();
		teamPoolSize = assetData[sectionOffsets[0]] & 255;
		int readPos = sectionOffsets[0] + 1;
		openResource("/o");
		readBufferB(0, 23252);
		closeStream();
		int[] picked = new int[5];
		int[] choices = new int[5];

		for(int i = 0; i < 5; ++i) {
			choices[i] = Engine.randomRange(0, teamPoolSize);
		}

		int count = 0;

		for(int entry = 0; entry < teamPoolSize; ++entry) {
			for(int i = 0; i < 5; ++i) {
				if (choices[i] == entry) {
					picked[count++] = (assetData[readPos++] & 255) << 8 | assetData[readPos++] & 255;
				}
			}
		}

		closeStream();
		int pos = 0;

		for(int i = 0; i < 5; ++i) {
			// Five five-byte records (name index, 16-bit team offset, 16-bit score) form the layout
			// loadRankingTable reads.
			data[pos] = (byte)i;
			data[pos + 1] = (byte)(picked[i] >> 8);
			data[pos + 2] = (byte)picked[i];
			if (alternate) {
				data[pos + 3] = (byte)(defaultTimes[i] >> 8);
				data[pos + 4] = (byte)defaultTimes[i];
			} else {
				data[pos + 3] = (byte)(defaultPoints[i] >> 8);
				data[pos + 4] = (byte)defaultPoints[i];
			}

			pos += 5;
		}

		return data;
	}

	private static final void loadRankingTable(boolean alternate) {
		byte[] data;
		if (alternate) {
			data = loadRecord("fgc");
		} else {
			data = loadRecord("fkc");
		}

		colorDeltas = new int[15];
		int pos = 0;

		for(int i = 0; i < 25; i += 5) {
			// The first byte stays signed; the other two pairs are unsigned big-endian, e.g. 0x01
			// 0x2C gives 300.
			colorDeltas[pos] = data[i];
			colorDeltas[pos + 1] = ((data[i + 1] & 255) << 8) + (data[i + 2] & 255);
			colorDeltas[pos + 2] = ((data[i + 3] & 255) << 8) + (data[i + 4] & 255);
			pos += 3;
		}
	}

	private static final void initLayout(byte mode) {
		seasonOver = false;
		matchCount = 0;
		countdown = 0;
		extraTeams = 0;
		formatFlags = 0;
		playerRecords = null;

		int total;
		int visible;

		// 0xA00 matches 512 and 2048, the types whose saves deleteSaves names "cup" and "uefa".
		if ((gameType & 0xA00) != 0) {
			int viewportHeight;

			if (selectedIndex < 6) {
				formatFlags |= 1;

				switch (selectedIndex) {
					case 3:
						total = 16;
						blinkTimer = 6;
						bracketDepth = 2;
						countdown = 3;
						break;
					case 4:
						total = 32;
						blinkTimer = 10;
						bracketDepth = 1;
						countdown = 6;
						formatFlags |= 2 | 4;
						break;
					case 5:
						total = 48;
						extraTeams = 8;
						blinkTimer = 11;
						bracketDepth = 1;
						countdown = 6;
						formatFlags |= 2 | 4;
						break;
					default:
						total = 32;
						blinkTimer = 7;
						bracketDepth = 3;
						countdown = 3;
						break;
				}
				// A saved mode other than -1 replaces the default flags just set.
				if (mode != -1) {
					formatFlags = mode;
				}
				if ((formatFlags & 1) != 0) {
					viewportHeight = 7;
					teamCount = total;
					levelBytes = new byte[total];
					int i = teamCount;
					while (i-- > 0) {
						levelBytes[i] = (byte) i;
					}
					if ((formatFlags & 2) != 0) {
						headToHeadTable = new byte[(teamCount >> 2) * 18];
					}
					settings[14] = 0;
				} else {
					viewportHeight = 3;
					// The knockout field is half the entries plus extraTeams: case 5 gives 48 / 2 +
					// 8 = 32.
					total = (total >> 1) + extraTeams;
					extraTeams = 0;
					if ((formatFlags & 32) != 0) {
						if (fadeMax >= blinkTimer - 2) {
							// With bit 32 the field halves per page past countdown, capped at
							// blinkTimer - 2: case 4 on page 7 gives 16 >> 1 = 8.
							teamCount = total >> (blinkTimer - 2) - countdown;
						} else {
							teamCount = total >> fadeMax - countdown;
						}
						levelBytes = new byte[teamCount];
					} else {
						teamCount = total;
					}
					if ((formatFlags & 4) == 0) {
						settings[14] = 1;
					} else {
						settings[14] = 0;
					}
				}
			} else {
				viewportHeight = 3;
				total = 16;
				teamCount = 16;
				blinkTimer = 4;
				bracketDepth = 3;
				settings[14] = 1;
			}
			// Seven shorts per entry for tables, three for knockout records.
			visible = total * viewportHeight;
		} else {
			if (gameType == 1024) {
				total = 16;
				visible = total * 7;
				blinkTimer = 15;
				inFirstDivision = false;
				otherDivisionTeams = new int[16];
				levelBytes = new byte[16];
				int i = 16;
				while (i-- > 0) {
					levelBytes[i] = (byte) i;
				}
				divisionChange = false;
			} else {
				if (selectedIndex >= 6) {
					total = 20;
					blinkTimer = 38;
					formatFlags |= 4;
				} else {
					total = 16;
					blinkTimer = 15;
				}
				visible = total * 7;
				levelBytes = new byte[total];
				int i = total;
				while (i-- > 0) {
					levelBytes[i] = (byte) i;
				}
			}
			teamCount = total;
			bracketDepth = 0;
			settings[14] = 0;
		}
		// In case 5 group mode entryCount is 56 while teamCount is 48.
		entryCount = total + extraTeams;
		teamInfo = new int[entryCount * 3];
		cellWeights = new short[visible];
	}

	private static final void reset() {
		teamInfo = null;
		cellWeights = null;
		levelBytes = null;
		dataBytes = null;
		nameBuffer = null;
		headToHeadTable = null;
		otherDivisionTeams = null;
		playerRecords = null;
		formatFlags = 0;
		divisionChange = false;
		inFirstDivision = false;
	}

	private static final int getModeCode() {
		switch (selectedIndex) {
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

	private static final void copyTeam(int src, int dst, String[] tNames, int[] tInfo, int pot) {
		// Moves fadeDelay along with its entry.
		if (src == pot) {
			fadeDelay = dst;
		}
		tNames[dst] = namePool[src];
		final int s = src * 3;
		final int d = dst * 3;
		tInfo[d] = teamInfo[s];
		tInfo[d + 1] = teamInfo[s + 1];
		tInfo[d + 2] = teamInfo[s + 2];
	}

	private static final void applyTeams(int size, String[] tNames, int[] tInfo) {
		teamCount = size;
		extraTeams = 0;
		entryCount = teamCount + extraTeams;
		namePool = tNames;
		teamInfo = tInfo;
		cellWeights = new short[teamCount * 3];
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
		if (namePool != null) {
			return;
		}
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		namePool = new String[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			namePool[i] = readString(teamInfo[i * 3]);
		}
		releaseBuffers();
	}

	private static final void simulateMatch(int idx1, int idx2, int[] result) {
		final int s1 = teamInfo[idx1 * 3 + 2];
		final int s2 = teamInfo[idx2 * 3 + 2];
		// Each strength is 5 plus the five 4-bit ratings packed in the third teamInfo int.
		int d1 = 5;
		int d2 = 5;
		for (int i = 0; i < 5; ++i) {
			d1 += s1 >> (i << 2) & 0xF;
			d2 += s2 >> (i << 2) & 0xF;
		}
		int bonus;
		if (Engine.randomRange(0, 5 + 1) == 5) {
			bonus = Engine.randomRange(0, 3);
		} else {
			bonus = 0;
		}
		int goals1;
		int goals2;
		// Draws take the extra half of the range: with all ratings zero d1 = d2 = 5, the bound is
		// 15, values below 5 give a first-side win, below 10 a second-side win, the rest a draw.
		final int rng = Engine.randomRange(0, d1 + d2 + (d1 + d2 >> 1));
		if (rng < d1) {
			goals2 = Engine.randomRange(0, 2);
			// The winner always scores at least one more than the loser; bonus can widen the
			// margin.
			goals1 = goals2 + 1 + Engine.randomRange(0, 3 - goals2 + bonus);
		} else if (rng < d1 + d2) {
			goals1 = Engine.randomRange(0, 2);
			goals2 = goals1 + 1 + Engine.randomRange(0, 3 - goals1 + bonus);
		} else {
			goals1 = Engine.randomRange(0, 2);
			goals2 = goals1;
		}
		result[0] = goals1;
		result[1] = goals2;
		// result[4..6] and result[7..9] are only incremented, so the caller must zero them first;
		// each goal lands in one of three slots.
		if (goals1 != 0) {
			int g = goals1;
			while (g-- > 0) {
				++result[4 + Engine.randomRange(0, 3)];
			}
		}
		if (goals2 != 0) {
			int g = goals2;
			while (g-- > 0) {
				++result[7 + Engine.randomRange(0, 3)];
			}
		}
	}

	/** @param cup true to delete all **/
	private static final void deleteSaves(boolean cup) {
		// Each store is deleted only for its own type unless cup is true; a missing store throws
		// and is ignored.
		if (gameType == 512 || cup) {
			saveFlags &= ~2;
			cupRecordSize = 0;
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
			divisionRecordSize = 0;
			final String name = "sc";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		if (gameType == 2048 || cup) {
			saveFlags &= ~8;
			uefaRecordSize = 0;
			final String name = "uefa";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (final Throwable t) {
			}
		}
		saveSettings();
	}

	private static final String formatRoundText(int size, int maxPp, String ppLabel) {
		final StringBuffer buf = new StringBuffer();
		if ((formatFlags & 1) != 0 && fadeMax < maxPp) {
			return menuTexts[79] + " - " + ppLabel;
		} else if (size == 1) {
			return menuTexts[74];
		} else {
			buf.append("1/").append(String.valueOf(size)).append(' ').append(menuTexts[74]);
			if ((formatFlags & 4) != 0) {
				if ((formatFlags & 8) != 0) {
					return buf.toString() + " - " + menuTexts[78];
				} else {
					return buf.toString() + " - " + menuTexts[77];
				}
			} else {
				return buf.toString();
			}
		}
	}

	private static final void startCompetition() {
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
		// The first byte packs selectedIndex in the high nibble and settings[2] in the low one; pos
		// advances once for both.
		selectedIndex = (data[0] & 0xF0) >> 4;
		settings[2] = data[pos++] & 0xF;
		fadeMax = data[pos++] & 0xFF;
		// initLayout must run before entries are read, since it sizes teamInfo, cellWeights,
		// ballBytes, extraBytes and order from the restored page and flags.
		initLayout(formatFlags = data[pos++]);
		fadeDelay = data[pos++] & 0xFF;
		// Each entry stores only a 16-bit offset; its byte, the ratings at offset + 113 and its
		// name come from assetData, which must be loaded here.
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		namePool = new String[entryCount];
		for (int i = 0, offset, pt; entryCount != i; ++i) {
			offset = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
			pt = i * 3;
			teamInfo[pt] = offset;
			teamInfo[pt + 1] = assetData[offset] & 0xFF;
			teamInfo[pt + 2] = (assetData[offset + 113] & 0xFF) << 16 | (assetData[offset + 113 + 1] & 0xFF) << 8 | assetData[offset + 113 + 2] & 0xFF;
			namePool[i] = readString(offset);
		}
		releaseBuffers();
		if ((gameType & 0xA00) != 0) {
			if ((formatFlags & 1) != 0) {
				if ((formatFlags & 2) != 0) {
					for (int i = 0; i < headToHeadTable.length; ++i) {
						headToHeadTable[i] = data[pos++];
					}
				}
				pos = readStats(data, pos);
			} else {
				if ((formatFlags & 32) != 0) {
					for (int i = 0; i < levelBytes.length; ++i) {
						levelBytes[i] = data[pos++];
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
			// gives an order array. A byte of 15 sets inFirstDivision.
			if (gameType != 256) {
				for (int i = 0; teamCount != i; ++i) {
					otherDivisionTeams[i] = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
				}
				if (data[pos++] == 15) {
					inFirstDivision = true;
				}
			}
			pos = readStats(data, pos);
		}
		final int numberOfPlayed;
		// A count of zero leaves playerRecords null as initLayout set it; each value is a
		// big-endian 32-bit int.
		if ((numberOfPlayed = data[pos++] & 0xFF) != 0) {
			playerRecords = new int[numberOfPlayed];
			for (int i = 0; numberOfPlayed != i; ++i) {
				playerRecords[i] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
			}
		}
		if ((formatFlags & 1) != 0) {
			for (int i = 0, j = teamCount >> 2; j != i; ++i) {
				final int pgi = i << 2;
				sortOrder(pgi, pgi + 4);
			}
		} else if ((gameType & (0x100 | 0x400)) != 0) {
			sortOrder(0, teamCount);
			if (gameType == 1024 && fadeMax == blinkTimer) {
				// Bonus when the entry at fadeDelay ranks first or second, or among the last
				// two when inFirstDivision is set.
				if (!inFirstDivision && (levelBytes[0] == fadeDelay || levelBytes[1] == fadeDelay) || inFirstDivision && (levelBytes[15] == fadeDelay || levelBytes[15 - 1] == fadeDelay)) {
					divisionChange = true;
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

	private static final void advanceRound(boolean deleteSaves) {
		if ((formatFlags & 4) == 0 || (formatFlags & 8) != 0) {
			++fadeMax;
		}
		if (fadeMax == blinkTimer - 1) {
			// Clears every bit except 32, so the last round is played single-leg.
			formatFlags &= 32;
			settings[14] = 1;
		}
		// Runs before the bit 8 toggle below, so bit 8 set here means the second leg was just
		// played. Exactly teamCount / 2 entries must have slot 0 equal to fadeMax - countdown,
		// as the shuffle expects every tempName slot filled.
		if (deleteSaves && (formatFlags & (8 | 16)) == (8 | 16)) {
			final int total = teamCount >> 1;
			final int tempName[] = new int[total];
			int cell;
			int counter = 0;
			for (int i = 0; i < teamCount; ++i) {
				cell = levelBytes[i];
				if (cellWeights[cell * 3] == fadeMax - countdown) {
					tempName[counter++] = cell;
				}
			}
			levelBytes = new byte[total];
			for (int i = 0; i < total; ++i) {
				int c;
				while (true) {
					c = Engine.randomRange(0, total);
					if (tempName[c] != -1) {
						cell = tempName[c];
						tempName[c] = -1;
						break;
					}
				}
				levelBytes[i] = (byte) cell;
			}
			teamCount = total;
		}
		if ((formatFlags & 16) != 0 && fadeMax == blinkTimer - 2) {
			formatFlags &= ~16;
		}
		if ((formatFlags & 4) != 0) {
			// With bit 4 set this toggles bit 8, so in two-leg rounds the page above advances only
			// after the second leg.
			formatFlags = (byte) (formatFlags & ~8 | formatFlags & 8 ^ 8);
		} else {
			formatFlags &= ~8;
		}
	}

	private static final int colorFor(int name) {
		if (name == fadeDelay) {
			return 10083822;
		} else {
			return 15658734;
		}
	}

	private static final void drawBars(int x, int y, int yd, int pos, int count, boolean sub) {
		int xp = pos;
		if ((formatFlags & 32) != 0) {
			xp = levelBytes[xp];
		}
		final int n;
		// Bit i of pos picks whether each segment climbs or drops, and yd doubles per level.
		if ((n = cellWeights[xp * 3] - (blinkTimer - countdown - (bracketDepth + 1))) > 0) {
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
			if ((formatFlags & 32) != 0) {
				xp1 = levelBytes[ps];
				xp2 = levelBytes[ps2];
			}
			graphics.setColor(colorFor(xp1));
			graphics.drawRect(x, yp, w, hp);
			drawTeamFlag(x + 1, yp + 1, teamInfo[xp1 * 3 + 1], 0);
			graphics.setColor(colorFor(xp2));
			graphics.drawRect(x, yp2, w, hp);
			drawTeamFlag(x + 1, yp2 + 1, teamInfo[xp2 * 3 + 1], 0);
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
		int slot = (group = low >> 2) * 18 + headToHeadStarts[low - (group << 2)] + (first - low - 1) * 3;
		if (lowGoals > highGoals) {
			headToHeadTable[slot] += 3;
		} else if (lowGoals < highGoals) {
			headToHeadTable[slot] -= 3;
		}
		headToHeadTable[slot + 1] += (byte) (lowGoals - highGoals);
		headToHeadTable[slot + 2] += awayDelta;
	}

	public static final boolean isDecidingLeg() {
		if ((formatFlags & 0xE) == 14) {
			return true;
		}
		return false;
	}

	/* 0/1: first/second ahead on total, 32/33: first/second ahead on the second value, -1: level */
	public static final int aggregateWinner(int first, int second, int[] score) {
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
						if ((formatFlags & 2) != 0 && fadeMax == countdown - 1) {
							int group;
							// best is always an earlier entry in the ascending scan, so holder is
							// below challenger and the pair offset challenger - holder - 1 is
							// never negative.
							int slot = (group = holder >> 2) * 18 + headToHeadStarts[holder - (group << 2)] + (challenger - holder - 1) * 3;
							if (headToHeadTable[slot] < 0 || headToHeadTable[slot + 1] < 0 || headToHeadTable[slot + 2] < 0) {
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
			levelBytes[rank] = (byte) best;
			taken |= 1 << best;
		}
	}

	/**
	 * first and second are base offsets into cellWeights (entry * 7), not entry numbers. A win
	 * gives 3 points, a draw 1 each.
	 */
	private static final void addLeagueResult(int first, int second, short firstGoals, short secondGoals) {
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
	private static final byte[] generatePairs(int matches) {
		int teams = matches << 1;
		byte[] home = new byte[matches];
		byte[] away = new byte[matches];
		byte[] pairs = new byte[teams];
		// next wraps from teams back to 1, so entry 0 is never drawn by the rotation.
		byte next = (byte) (teams - fadeMax % teams);
		home[0] = 0;
		for (int k = 1; k < matches; k++) {
			if (next == teams) {
				next = 1;
			}
			home[k] = next++;
		}
		int k = matches;
		while (k-- > 0) {
			if (next == teams) {
				next = 1;
			}
			away[k] = next++;
		}
		for (int j = 0; j < matches; j++) {
			int at = j << 1;
			if ((formatFlags & 8) != 0) {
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
		for (int i = 0; teamCount != i; i++) {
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
			cellWeights[base + 3] = (short) (fadeMax - wins - draws);
			cellWeights[base] = (short) (wins * 3 + draws);
			cellWeights[base + 6] = (short) (goalsFor - goalsAgainst);
		}
		return pos;
	}

    /**
     * Writes six bytes per cell from fields 1, 2, 4 and 5 of each 7-short record. Fields 1 and 2
     * go as single bytes, 4 and 5 as big-endian pairs. Returns the offset after the last byte;
     * e.g. two cells from offset 10 return 22.
     */
    private static final int writeTable(byte[] bArr, int i) {
        for (int i2 = 0; teamCount != i2; i2++) {
            int i3 = i2 * 7;
            int i4 = i + 1;
            bArr[i] = (byte) cellWeights[i3 + 1];
            int i5 = i4 + 1;
            bArr[i4] = (byte) cellWeights[i3 + 2];
            bArr[i5] = (byte) (cellWeights[i3 + 4] >> 8);
            bArr[i5 + 1] = (byte) cellWeights[i3 + 4];
            bArr[i5 + 2] = (byte) (cellWeights[i3 + 5] >> 8);
            i = i5 + 3 + 1;
            bArr[i5 + 3] = (byte) cellWeights[i3 + 5];
        }
        return i;
    }

    // Each packed entry holds a position key in the low 20 bits, state flags in bits 20-22
    // and a count from bit 23 up.
    private static final void prunePlayerRecords(boolean z) {
        if (playerRecords == null) {
            return;
        }
        int length = playerRecords.length;
        int i = 0;
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = playerRecords[i2];
            byte b;
            // Clears the state bits unless bit 22 is set or bits 20 and 21 are both set.
            if (z && ((b = (byte) ((i3 & 7340032) >> 20)) & 4) != 4 && (b & 3) != 3) {
                i3 &= -7340033;
            }
            // Keeps only entries that still carry state or a nonzero count; the array is trimmed
            // to the kept length and becomes empty, not null, when nothing is kept.
            if ((i3 & -1048576) != 0) {
                playerRecords[i] = i3;
                i++;
            }
        }
        int[] iArr = new int[i];
        System.arraycopy(playerRecords, 0, iArr, 0, i);
        playerRecords = iArr;
    }

    private static final void finishPlayerMatch() {
        int i;
        int i2 = slotData[activePlayer][0];
        int i3 = slotData[opponentIndex][0];
        if (GameState.entities[0] != null) {
            i = GameState.counters[0] + GameState.counters[1];
        } else {
            i = 0;
        }
        // Visits the 16 slots first, then one extra pass per counted entity, but only when
        // GameState.entities[0] is present.
        for (int i4 = 0; i + 16 != i4; i4++) {
            int key;
            int bits;
            if (i4 < 16) {
                int i6 = slots[indexBase + i4].cardFlags;
                if (i6 == 0) {
                    continue;
                }
                // The key is the side's slotData value shifted left 4 plus the unit index,
                // matching the low 20 bits of a packed entry.
                key = (i2 << 4) + slots[indexBase + i4].index;
                int i5;
                // Worked mapping: cardFlags 1 gives 2, 9 gives 3, 16 gives 4, and any value with
                // bit 2 set or both low bits set gives 0.
                if (4 == (i6 & 4) || 3 == (i6 & 3)) {
                    i5 = 0;
                } else if ((i6 & 16) != 0) {
                    i5 = 4;
                } else {
                    if ((i6 & 1) != 0) {
                        i6 |= 2;
                    }
                    i5 = ((i6 & 8) == 0) ? i6 & -2 : i6 | 1;
                }
                // Masking with -25 clears bits 3 and 4, so only a 3-bit state lands in bits 20-22.
                bits = (i5 & -25) << 20;
            } else {
                Unit unit = GameState.entities[i4 - 16];
                if (unit.side == activePlayer) {
                    key = (i2 << 4) + unit.index;
                } else {
                    key = (i3 << 4) + unit.index;
                }
                // An entity adds one to the count field (1 << 23) rather than setting a state.
                bits = 8388608;
            }
            if (playerRecords != null) {
                int length = playerRecords.length;
                int i8 = length;
                while (i8-- > 0) {
                    if ((playerRecords[i8] & 1048575) != key) {
                        continue;
                    }
                    // A slot replaces the old state bits; an entity adds to the count and leaves
                    // the state untouched.
                    if (i4 < 16) {
                        playerRecords[i8] = playerRecords[i8] & -7340033;
                        playerRecords[i8] = playerRecords[i8] | bits;
                    } else {
                        playerRecords[i8] = playerRecords[i8] + bits;
                    }
                    break;
                }
                // When no entry has this key, the array grows by one and the new entry goes at the
                // end.
                if (i8 < 0) {
                    int[] iArr = playerRecords;
                    playerRecords = new int[length + 1];
                    System.arraycopy(iArr, 0, playerRecords, 0, length);
                    playerRecords[length] = bits | key;
                }
            } else {
                playerRecords = new int[1];
                playerRecords[0] = bits | key;
            }
        }
    }

    private static final void applyMatchResult(int[] iArr, int i, int i2) {
        int length;
        // Nothing is added when iArr[0] and iArr[1] are both zero, even if later elements hold
        // counts.
        if (iArr[0] == 0 && iArr[1] == 0) {
            return;
        }
        if (playerRecords == null) {
            length = 0;
        } else {
            length = playerRecords.length;
        }
        int i3 = teamInfo[i * 3];
        int i4 = teamInfo[i2 * 3];
        for (int i5 = 0; i5 < 6; i5++) {
            int i6 = iArr[i5 + 4];
            if (i6 != 0) {
                // iArr[4..6] add to keys at offsets 10, 9, 8 under cell i, and iArr[7..9] to the
                // same offsets under cell i2. For example, iArr[5] = 2 adds 2 << 23 to key
                // (teamInfo[i*3] << 4) + 9.
                int i7 = i5 < 3 ? (i3 << 4) + 10 - i5 : (i4 << 4) + 10 - (i5 - 3);
                int i8 = 0;
                while (i8 < length && (playerRecords[i8] & 1048575) != i7) {
                    i8++;
                }
                if (i8 == length) {
                    int[] iArr2 = new int[length + 1];
                    if (i8 != 0) {
                        System.arraycopy(playerRecords, 0, iArr2, 0, i8);
                    }
                    playerRecords = iArr2;
                    playerRecords[i8] = i7 | (i6 << 23);
                    length++;
                } else {
                    int[] iArr3 = playerRecords;
                    // The count lives in bits 23-31, so it is read modulo 512.
                    iArr3[i8] = iArr3[i8] + (i6 << 23);
                }
            }
        }
    }

    // Orders the entries by their count (bits 23 and up), largest first.
    private static final void sortPlayerRecords() {
        if (playerRecords == null) {
            return;
        }
        int length = playerRecords.length;
        while (length-- > 1) {
            // The unsigned shift reads the 9-bit count as 0 to 511, including the sign bit.
            int i = playerRecords[length] >>> 23;
            int i2 = length;
            while (i2-- > 0) {
                int i3 = playerRecords[i2] >>> 23;
                // Each pass moves the smallest remaining count to the current end. Entries with
                // equal counts may change their relative order.
                if (i > i3) {
                    i = i3;
                    int i4 = playerRecords[length];
                    playerRecords[length] = playerRecords[i2];
                    playerRecords[i2] = i4;
                }
            }
        }
    }

    /**
     * i selects pendingText from menuTexts, with -1 keeping the current one. i2 picks the banner
     * mode, which sets the frame count and the band height bannerBandHeight.
     */
    public static final void showBanner(int i, int i2) {
        if (i != -1) {
            pendingText = menuTexts[i];
        }
        bannerMode = i2;
        switch (i2) {
            case 1:
                awayScore = 32;
                bannerBandHeight = 28;
                return;
            case 2:
                awayScore = 32;
                bannerBandHeight = 17;
                return;
            case 3:
                awayScore = 72;
                bannerBandHeight = 26;
                return;
            case 4:
                awayScore = 32;
                // Mode 4's band height is the width of menuTexts[bannerSubtitleId] plus 33.
                bannerBandHeight = getTextWidth(menuTexts[bannerSubtitleId]) + 16 + 17;
                return;
            default:
                awayScore = 48;
                bannerBandHeight = 17;
                return;
        }
    }

    public static final void updateBanner(int i, boolean z) {
        int i2;
        int i3;
        int i4;
        int i5;
        int i8;
        if (0 == awayScore) {
            return;
        }
        if (bannerMode == 3) {
            i2 = 32;
        } else if (bannerMode == 4) {
            i2 = -14;
        } else {
            i2 = 0;
        }
        // i2 shifts the band's timeline. Mode 3 starts at 72, so nothing is drawn for the first 8
        // frames (72 - 32 = 40 > 32). Mode 4 starts at 32 with i2 = -14, so drawing begins only at
        // awayScore 18.
        if (awayScore - i2 <= 32) {
            // The band opens over 4 frames, stays at full height bannerBandHeight until awayScore 4,
            // then closes over the last 4 frames; e.g. bannerBandHeight 28 gives heights 0, 7, 14, 21,
            // 28.
            if (awayScore - i2 >= 28) {
                i3 = ((32 - awayScore) + i2) * bannerBandHeight / 4;
            } else if (4 < awayScore) {
                i3 = bannerBandHeight;
            } else {
                i3 = awayScore * bannerBandHeight / 4;
            }
            i4 = 120 - (i3 >> 1);
            i5 = i4 + i3;
            for (int i7 = i4; i7 < i5; i7++) {
                // Rows are drawn with x alternating 0 and 1, so every odd row is shifted one
                // pixel.
                graphics.drawImage(bufferImage, 1 & i7, i7, 20);
            }
            // The stripes slide in from opposite edges, reaching 128 pixels four frames after the
            // band is fully open, and retract between awayScore 8 and 4.
            if (4 < awayScore && awayScore - i2 < 28) {
                if (awayScore - i2 >= 24) {
                    i8 = (((28 - awayScore) + i2) << 7) / 4;
                } else if (8 < awayScore) {
                    i8 = 128;
                } else {
                    i8 = ((awayScore - 4) << 7) / 4;
                }
                graphics.setColor(13421772);
                graphics.fillRect(320 - i8, i4 - 1, i8, 1);
                graphics.fillRect((320 - i8) + 2, i4 - 3, i8, 1);
                graphics.fillRect(0, i5, i8, 1);
                graphics.fillRect(0, i5 + 2, i8 - 2, 1);
                graphics.setColor(13369361);
                graphics.fillRect((320 - i8) + 1, i4 - 2, i8, 1);
                graphics.fillRect(0, i5 + 1, i8 - 1, 1);
                // Text is drawn only while the band and the stripes are fully out.
                if (8 < awayScore && awayScore - i2 < 24) {
                    switch (bannerMode) {
                        case 1:
                            graphics.drawImage(GameState.fontImage, 160, 120, 3);
                            break;
                        case 3:
                            int i9 = 1 | fontHeight;
                            int i10 = (i5 - 1) - fontHeight;
                            graphics.drawImage(cornerImages[0], 15, i4 + i9, 3);
                            graphics.drawImage(cornerImages[1], 305, i10, 3);
                            drawText(sideTeamNames[0], 30, i9 + i4, 6);
                            drawText(sideTeamNames[2], 290, i10, 10);
                            break;
                        case 4:
                            int i11 = i4 + 16 + fontHeight;
                            setFontAndCharMap(headlineFont, headlineCharMap);
                            try {
                                drawText(pendingText, 160, i4 + 8, 17);
                            } catch (Throwable th) {
                                drawText("HERZLICHEN GLUCKWUNSCH", 160, i4 + 8, 17);
                            }
                            setFontAndCharMap(textFont, textCharMap);
                            drawWrappedText(menuTexts[bannerSubtitleId], '|', 160, i11, 17, -1);
                            break;
                        default:
                            setFontAndCharMap(headlineFont, headlineCharMap);
                            drawText(pendingText, 160, 120, 3);
                            setFontAndCharMap(textFont, textCharMap);
                            break;
                    }
                }
            }
        }
        // When z is set and the game is paused, the frame is still drawn but awayScore does
        // not advance.
        if (!z || !GameState.paused) {
            // In mode 4 awayScore holds at 9 without decrementing until one of the key bits in 4144 is
            // set for the active player; each held frame sets leftSoftKeyLabel and rightSoftKeyLabel
            // again.
            if (4 == bannerMode && 9 == awayScore && 0 == (keyState[4 + activePlayer] & 4144)) {
                leftSoftKeyLabel = 301;
                rightSoftKeyLabel = -1;
                return;
            } else if (4 == bannerMode && 9 == awayScore) {
                AudioMidlet.playTrack(2, false);
            }
            awayScore--;
            if (16 == gameType) {
                if (0 == awayScore) {
                    if (4 == bannerMode) {
                        // When the mode-4 countdown runs out, only stages 0, 7 and 11 move on to
                        // the next stage.
                        if (0 == GameState.currentStage || 7 == GameState.currentStage || 11 == GameState.currentStage) {
                            GameState.nextStage();
                            return;
                        }
                        return;
                    } else if (menuTexts[400] == pendingText) {
                        // The stage counter and oneButtonLesson both take the new stage; past stage
                        // 7 the final phase starts instead of another stage.
                        GameState.oneButtonLesson = ++GameState.currentStage;
                        GameState.multiKeyLesson = GameState.currentStage;
                        if (7 < GameState.currentStage) {
                            GameState.startFade();
                            return;
                        }
                        GameState.startStage();
                        return;
                    } else {
                        return;
                    }
                } else if (24 == awayScore && menuTexts[400] == pendingText) {
                    AudioMidlet.playTrack(9, false);
                }
            }
        }
    }

    /**
     * The second value of each entryTable pair groups the entries. The visible range runs from i
     * to the first entry with a larger group value, or to entryCount2.
     */
    private static final void computeVisibleEnd(int i) {
        scrollTop = i;
        int i2 = entryTable[(scrollTop << 1) + 1];
        int i3 = scrollTop;
        while (i3 < entryCount2) {
            if (entryTable[(i3 << 1) + 1] > i2) {
                scrollBottom = i3;
                return;
            } else {
                i3++;
            }
        }
        scrollBottom = entryCount2;
    }

    /**
     * i must be at least 1, since the group value of entry i-1 is read.
     */
    private static final void computeVisibleStart(int i) {
        scrollBottom = i;
        int i2 = entryTable[(scrollBottom << 1) - 1];
        int i3 = scrollBottom;
        while (i3-- > 0) {
            if (entryTable[(i3 << 1) + 1] < i2) {
                scrollTop = i3 + 1;
                return;
            }
        }
        scrollTop = 0;
    }

    /**
     * i is the item count, i2 the columns per row and i3 the number of rows.
     */
    private static final void moveCursor(int i, int i2, int i3, boolean z) {
        if ((keyState[4] & 8200) != 0) {
            winType++;
            // Stepping right past a row's end wraps to its start. With 10 items in 3 columns, 8
            // wraps to 6, and 9, alone in the last row, stays at 9.
            if (winType % i2 == 0) {
                winType -= i2;
            } else if (winType >= i) {
                winType -= i % i2;
            }
        } else if ((keyState[4] & 2052) != 0) {
            if (winType % i2 != 0) {
                winType--;
            } else {
                // At column 0, left jumps to the row's end, clamped to the last item.
                winType += i2 - 1;
                if (winType >= i) {
                    winType = i - 1;
                }
            }
        } else if ((keyState[4] & 33283) != 0) {
            if ((keyState[4] & 513) != 0) {
                if (winType >= i2) {
                    winType -= i2;
                    if (winType < scrollTop) {
                        scrollTop -= i2;
                    }
                } else {
                    // Up from the first row wraps to the bottom row. If that cell is empty, z or
                    // more than four rows picks the last item; otherwise the cursor goes to the
                    // row above.
                    winType += i2 * (i3 - 1);
                    if (winType >= i) {
                        if (z || i3 > 4) {
                            winType = i - 1;
                        } else {
                            winType -= i2;
                        }
                    }
                    if (i3 > 4) {
                        scrollTop = (i3 - 4) * i2;
                    }
                }
            } else {
                winType += i2;
                if (winType < i) {
                    if (winType >= scrollBottom) {
                        scrollTop += i2;
                    }
                } else if (!z && i3 <= 4 || winType >= i3 * i2) {
                    winType %= i2;
                    scrollTop = 0;
                } else {
                    winType = i - 1;
                    if (i3 > 4) {
                        scrollTop = (i3 - 4) * i2;
                    }
                }
            }
            // The view always spans four rows.
            scrollBottom = scrollTop + (i2 << 2);
        }
    }

    /**
     * Draws a 19-pixel bar across the 320-pixel width. The right pill, of inner width i3, ends i2
     * pixels from the right edge; the left pill is drawn only when z is set. Each end rotates or
     * mirrors the 15x19 cap image.
     */
    private static final void drawHeaderBar(int i, int i2, int i3, boolean z) {
        graphics.setColor(13421772);
        graphics.fillRect(0, i, 320, 19);
        graphics.setColor(7829367);
        graphics.fillRect(0, i, 320, 1);
        graphics.fillRect(0, (i + 19) - 1, 320, 1);
        graphics.setColor(2236962);
        if (z) {
            graphics.drawImage(buttonImage2, i2, i, 20);
            graphics.fillRect(i2 + 15, i + 2, i3, 15);
            graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 3, i2 + 15 + i3, i, 20);
        }
        graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 2, 305 - i2, i, 20);
        graphics.fillRect((305 - i2) - i3, i + 2, i3, 15);
        graphics.drawRegion(buttonImage2, 0, 0, 15, 19, 1, (290 - i2) - i3, i, 20);
    }

    private static final void drawSeparator(int i) {
        graphics.setColor(6710869);
        graphics.fillRect(0, i, 320, 3);
        graphics.setColor(15658734);
        graphics.fillRect(0, 1 + i, 320, 1);
    }

    private static final void drawButton(int i, int i2, int i3, int i4, int i5, boolean z) {
        Image image;
        Image image2;
        int i6;
        int i7;
        int i8;
        int i9;
        int i10;
        switch (i) {
            case 1:
                image = activeButtonLeftImage;
                image2 = activeButtonRightImage;
                i6 = 15658734;
                i7 = 12255317;
                i8 = 14483558;
                i9 = 16716168;
                i10 = 10027076;
                break;
            case 2:
                image = disabledButtonLeftImage;
                image2 = disabledButtonRightImage;
                i6 = 1118481;
                i7 = 4473924;
                i8 = 5592405;
                i9 = 6710886;
                i10 = 3355443;
                break;
            default:
                image = buttonLeftImage;
                image2 = buttonRightImage;
                i6 = 2236962;
                i7 = 11184810;
                i8 = 13421772;
                i9 = 15658734;
                i10 = 7829367;
                break;
        }
        // The total width is the indent i5 plus i4. When z is set, the button is right-aligned to
        // x = i2 and grows leftward.
        int i11 = i4 + i5;
        int i12 = 0;
        int i13 = i2;
        if (z) {
            i12 = i5;
            i13 -= i11;
        }
        graphics.setColor(i6);
        graphics.fillRect(i13, i3, i11, 1);
        graphics.setColor(i7);
        graphics.fillRect(i13, i3 + 1, i11, 11);
        graphics.setColor(i8);
        graphics.fillRect(i13, i3 + 3, i11, 7);
        graphics.setColor(i9);
        graphics.fillRect(i13, i3 + 5, i11, 3);
        graphics.setColor(i7);
        graphics.fillRect(i2 - i12, i3 + 7, i5, 1);
        graphics.setColor(i10);
        graphics.fillRect(i2 - i12, i3 + 8, i5, 6);
        graphics.fillRect(i13, i3 + 12, i11, 2);
        graphics.setColor(i6);
        graphics.fillRect(i13, i3 + 14, i11, 1);
        if (!z) {
            graphics.drawImage(image, i13 + i5, i3, 20);
            graphics.drawImage(image2, i13 + i11, i3, 20);
            return;
        }
        graphics.drawRegion(image, 0, 0, 17, 15, 2, (i2 - 17) - i5, i3, 20);
        graphics.drawRegion(image2, 0, 0, 13, 15, 2, i13 - 13, i3, 20);
    }

    private static final void drawScrollArrows(int i, int i2, int i3, int i4, int i5) {
        if (scrollTop > 0) {
            graphics.drawRegion(arrowImage2, 0, 0, 11, 8, 1, i2, i3, 16 | i5);
        }
        if (scrollBottom < i) {
            graphics.drawImage(arrowImage2, i2, i4, 16 | i5);
        }
    }

    /**
     * barImage holds two 11x8 frames, and the second is used for the selected row. The left
     * marker is clipped out of the strip and the right one is mirrored.
     */
    private static final void drawCursorMarker(int i, int i2, int i3, int i4) {
        int i5 = 0;
        if (i == winType) {
            i5 = 1;
        }
        graphics.setClip(i2, i4, 11, 8);
        graphics.drawImage(barImage, i2 - (i5 * 11), i4, 20);
        // Restores the full 320x240 clip for later drawing.
        graphics.setClip(0, 0, 320, 240);
        graphics.drawRegion(barImage, i5 * 11, 0, 11, 8, 2, i3, i4, 20);
    }

    private static final void drawBackground(int i, int i2) {
        if (logoImage == null) {
            int i4 = (i2 >> 16) & 255;
            int i5 = (i2 >> 8) & 255;
            int i6 = i2 & 255;
            int i7 = ((i >> 16) & 255) - i4;
            int i8 = ((i >> 8) & 255) - i5;
            int i9 = (i & 255) - i6;
            for (int i10 = 0; i10 < 55; i10++) {
                // i11 runs from 0 to 251 over the 55 rows, so the gradient goes from i2 at both
                // screen edges to just short of i. Rows 55-184 are filled with i itself.
                int i11 = (i10 << 8) / 55;
                graphics.setColor(((i11 * i7) >> 8) + i4, ((i11 * i8) >> 8) + i5, ((i11 * i9) >> 8) + i6);
                graphics.fillRect(0, i10, 320, 1);
                graphics.fillRect(0, 239 - i10, 320, 1);
            }
            graphics.setColor(i);
            graphics.fillRect(0, 55, 320, 130);
            return;
        }
        graphics.drawImage(logoImage, 0, 0, 20);
    }

    private static final void drawHintScreen(int i, int i2) {
        setFontAndCharMap(titleFont, titleCharMap);
        drawText(menuTexts[i], 160, i2, 3);
        setFontAndCharMap(textFont, textCharMap);
    }

    private static final void drawOptionScreen(int i) {
        // The bar sits 22 pixels above itemCount, or 29 plus boxHeight above when boxHeight is
        // nonzero.
        int i2 = altOffsetY - 19;
        if (boxHeight != 0) {
            i2 = (i2 - boxHeight) - 8;
            i2 -= 2;
        } else {
            i2 -= 3;
        }
        drawHeaderBar(i2, 15, 11, true);
        setFontAndCharMap(titleFont, titleCharMap);
        drawText(menuTexts[i], 160, 9 + i2, 3);
        setFontAndCharMap(textFont, textCharMap);
    }

    private static final void setFlagBits(int i) {
        // Only bits 0-1 are cleared, so an i outside 0-3 also sets higher bits.
        shortTable[239] = (short) ((shortTable[239] & (-4)) | i);
    }

    private static final void setRowValue(int i, int i2) {
        // Each row is three shorts: a label index, a label base or -1, and a flag word. -2033
        // clears bits 4-10, which drawItemList reads as an index into settings; a value above 127
        // spills into higher flags.
        shortTable[(i * 3) + 2] = (short) ((shortTable[(i * 3) + 2] & (-2033)) | (i2 << 4));
    }

    private static final void setRowKey(int i, int i2) {
        shortTable[i * 3] = (short) i2;
    }

    private static final void setRowSelected(int i, boolean z) {
        if (z) {
            int i2 = (i * 3) + 2;
            // Bit 15 is the sign bit, which is why MIN_VALUE sets it and MAX_VALUE clears it.
            shortTable[i2] = (short) (shortTable[i2] | Short.MIN_VALUE);
            return;
        }
        int i3 = (i * 3) + 2;
        shortTable[i3] = (short) (shortTable[i3] & Short.MAX_VALUE);
    }

    private static final void setRowState(int i, byte b, int i2) {
        // Rows whose flag b is set in saveFlags get the value 28 instead of i2.
        if ((saveFlags & b) == 0) {
            setRowValue(i, i2);
        } else {
            setRowValue(i, 28);
        }
    }

    private static final void initItemList(int i) {
        int i2;
        int i3;
        // A list starting with -1 is shorthand for {-1, count, row}: count copies of the same row.
        // numberedItems then makes each copy's label index step by its position.
        if (cubeTypes[0] == -1) {
            numberedItems = true;
            altOffsetY = cubeTypes[1];
            short s = cubeTypes[2];
            cubeTypes = new short[altOffsetY];
            for (int i4 = 0; i4 < altOffsetY; i4++) {
                cubeTypes[i4] = s;
            }
        } else {
            numberedItems = false;
            altOffsetY = cubeTypes.length;
        }
        itemIndents = new byte[altOffsetY];
        winType = 0;
        for (int i5 = 0; i5 < altOffsetY; i5++) {
            int i6 = cubeTypes[i5] * 3;
            // Leading rows with bit 15 set are skipped. The first row without it starts with an
            // indent of 4 if it has a value column, otherwise 20.
            if (winType != i5 || (shortTable[i6 + 2] & 32768) == 0) {
                if (winType == i5 && (shortTable[i6 + 2] & 1) != 0) {
                    itemIndents[i5] = 4;
                } else if (winType == i5) {
                    itemIndents[i5] = 20;
                } else {
                    itemIndents[i5] = 0;
                }
            } else {
                itemIndents[i5] = 0;
                winType++;
            }
        }
        // leftSoftKeyLabel is -1 when every row was skipped or when the chosen row's low two flag bits
        // equal 1.
        if (winType >= altOffsetY || (shortTable[(cubeTypes[winType] * 3) + 2] & 3) == 1) {
            leftSoftKeyLabel = -1;
        } else {
            leftSoftKeyLabel = 301;
        }
        scrollTop = 0;
        if (altOffsetY > 7) {
            i2 = 7;
            scrollBottom = scrollTop + 7;
        } else {
            i2 = altOffsetY;
            scrollBottom = altOffsetY;
        }
        if (i == -1) {
            // -1 centres the list vertically with 15-pixel rows; e.g. seven rows start at y 67.
            i3 = (240 - (i2 * 15)) >> 1;
        } else {
            i3 = i;
        }
        listTop = i3;
    }

    private static final void drawPanelIfActive() {
        if (demoMode) {
            drawButton(0, 320, 31, 110, 0, true);
            drawText(menuTexts[140], 305, 39, 10);
        }
    }

    private static final void drawItemList(String[] strArr) {
        String[] strArr2;
        int i;
        int i7;
        if (strArr == null) {
            strArr2 = menuTexts;
        } else {
            strArr2 = strArr;
        }
        int i2 = listTop;
        for (int i3 = scrollTop; i3 < scrollBottom; i3++) {
            int i4 = cubeTypes[i3];
            int i5 = i4 * 3;
            int i6 = itemIndents[i3];
            // Rows with a value column (bit 0) aim for indent 4 and width 303; the others aim for
            // 20 and 272.
            if ((shortTable[i5 + 2] & 1) != 0) {
                i = 4;
                i7 = 303;
            } else {
                i = 20;
                i7 = 272;
            }
            int i9 = 0;
            if ((shortTable[i5 + 2] & Short.MIN_VALUE) != 0) {
                i9 = 2;
            } else if (i3 == winType) {
                if (i6 < i) {
                    i9 = 1;
                    // Each frame the selected row closes 133/256 of the remaining gap. From 0
                    // toward 20 it goes 10, 15, 17, 18, 19 and rests at 19 once the gap rounds to
                    // zero.
                    i6 += ((i - i6) * 133) >> 8;
                } else {
                    i9 = 1;
                }
            } else {
                // Unselected rows lose 2 pixels of indent per frame while the indent is positive.
                i6 = i6 > 0 ? i6 - 2 : i6;
            }
            drawButton(i9, 0, i2, i7, i6, false);
            int i10 = 0;
            if (strArr == null) {
                // With strArr null, the label index comes from the row's first short; otherwise it
                // starts at 0. Shorthand lists then add the row's position.
                i10 = shortTable[i5];
            }
            if (numberedItems) {
                i10 += i3;
            }
            drawText(strArr2[i10], i6 + 15, i2 + 8, 6);
            if ((shortTable[i5 + 2] & 1) != 0) {
                drawCursorMarker(i3, 149, 250, i2 + 4);
                String str;
                int i11 = (shortTable[i5 + 2] >> 4) & 127;
                // The value is shown as labels[base + setting], or as the setting's number when
                // the base is -1.
                if (shortTable[i5 + 1] != -1) {
                    str = menuTexts[shortTable[i5 + 1] + settings[i11]];
                } else {
                    str = String.valueOf(settings[i11]);
                }
                drawText(str, 205, i2 + 8, 3);
            }
            itemIndents[i3] = (byte) i6;
            i2 += 15;
        }
        if (altOffsetY > 7) {
            drawScrollArrows(altOffsetY, 308, listTop - 8, i2, 4);
        }
    }

	private static final void drawRowFrame(int top, int bottom, byte flags) {
		graphics.setColor(15658734);
		graphics.fillRect(0, top - 3, 320, 1);
		graphics.fillRect(0, bottom + 2, 320, 1);
		graphics.setColor(13421772);
		graphics.fillRect(0, top - 2, 320, 2);
		graphics.fillRect(0, bottom, 320, 2);
		if ((flags & 1) != 0) {
			graphics.drawImage(activeRight, 0, bottom + 3, 36);
		}
		if ((flags & 2) != 0) {
			graphics.drawRegion(activeRight, 0, 0, 13, 16, 3, 307, top - 3, 20);
		}
	}

	private static final void drawTeamFlag(int x, int y, int index, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, 20, 13);
		// The clip shows one 12-pixel strip of the image, selected by index. It is then reset to
		// the full 320x240 screen.
		graphics.setClip(x + 1, y + 1, 19, 12);
		graphics.drawImage(flagStrip, x + 1, y + 1 - index * 12, 20);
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
			drawTeamFlag(x, y, statPool[winType * 5 + 1], 7829367);
			label = namePool[(winType << 1) + 1];
			packed = statPool[winType * 5 + 3];
		}else {
			graphics.drawImage(cornerImages[slot], x, y, 20);
			label = sideTeamNames[(slot << 1) + 1];
			packed = slotData[slot][3];
		}
		drawText(label, textX, y + 8, 2 | textAlign);
		if (showLinks) {
			// Five 4-bit values packed into one int, drawn as a closed polygon
			int bits = packed;
			graphics.setColor(color);
			// Field 4 (bits 16-19) gives the starting vertex, so the last segment closes the
			// polygon. A field value of 0..15 maps to a radius of 19..64. The >>6 divides by 64,
			// so a value of 15 lands exactly on the radarAxes offset.
			int scale = 3 * (bits >> 16 & 0xf) + 19;
			int prevX = 160 + (scale * radarAxes[4][1] >> 6);
			int prevY = 79 + (scale * radarAxes[4][2] >> 6);
			for (int k = 0; k < 5; k++) {
				int dist = 3 * (bits >> (k << 2) & 0xf) + 19;
				int x2 = 160 + (dist * radarAxes[k][1] >> 6);
				int y2 = 79 + (dist * radarAxes[k][2] >> 6);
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
			drawText(menuTexts[radarAxes[i][0]], 160 + radarAxes[i][1] + radarAxes[i][3], 79 + radarAxes[i][2] + radarAxes[i][4], 33);
		}
	}

	private static final boolean isPlayable(Unit unit) {
		// A unit is playable when its squadSlot is 0, or when it is 11 or more with group 1.
		if (unit.squadSlot != 0 && (unit.squadSlot < 11 || unit.group != 1)) {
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
				label = radarAxes[row][0];
			}
			// The mode picks the radarAxes columns: mode 1 uses columns 1-4, and mode 5 (the squad
			// screen) uses columns 5-8. Rows therefore need at least nine entries when mode 5 is
			// used.
			drawText(menuTexts[label], originX + radarAxes[row][mode] + radarAxes[row][mode + 2], originY + radarAxes[row][mode + 1] + radarAxes[row][mode + 3], 33);
		}
		// Draw the first data set, then the second one on top in the highlight colour
		byte[] current = data;
		graphics.setColor(14483473);
		while (true) {
			int radius = 3 * current[4] + 19;
			int px = originX + (radius * radarAxes[4][mode] >> 6);
			int py = originY + (radius * radarAxes[4][mode + 1] >> 6);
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
				int nx = originX + (r * radarAxes[k][mode] >> 6);
				int ny = originY + (r * radarAxes[k][mode + 1] >> 6);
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
		int[] offsets = formationLayouts[row];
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
				// formationLayouts[row] holds a triple per icon: x offset, y offset and frame bits.
				// Reverse mirrors the x offset.
				ix = baseX - offsets[off++];
			}else {
				ix = baseX + offsets[off++];
			}
			int iy = y - 3 - offsets[off++];
			int frame;
			// Icons whose bit is set in mask alternate with frame 4 every 4 ticks.
			if ((bonusIndex & 4) == 0 && (mask & 1 << icon) != 0) {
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
		drawText(menuTexts[1 == typeMask ? 317
				: 2 == typeMask ? 314
				: 4 == typeMask ? 319 : 8 == typeMask ? 316 : 16 == typeMask ? 320 : 32 == typeMask ? 318 : 128 == typeMask ? 321 : 64 == typeMask ? 315 : 0],
				x + 13, y + 7, 3);
	}

	private static final void scrollList() {
		if ((keyState[4] & 0x201) != 0) {
			// The window shows 8 of 16 rows. Stepping above row 0 wraps to the last page (rows
			// 8-15) with the cursor on row 15. Otherwise the window slides so the cursor stays
			// visible.
			if (--winType < scrollTop) {
				if (scrollTop > 0) {
					scrollTop--;
					scrollBottom--;
					return;
				}
				scrollBottom = 16;
				scrollTop = 8;
				winType = scrollBottom - 1;
				return;
			}
		}else if ((keyState[4] & 0x8002) != 0) {
			// Stepping past row 15 wraps back to the first page and row 0.
			if (++winType >= scrollBottom) {
				if (scrollBottom < 16) {
					scrollTop++;
					scrollBottom++;
					return;
				}
				scrollTop = 0;
				scrollBottom = 8;
				winType = 0;
				return;
			}
		}else if ((keyState[4] & 0x280c) != 0) {
			// showDelayBars makes the squad screen show stamina bars instead of type badges.
			showDelayBars = !showDelayBars;
		}
	}

	private static final void drawSquadScreen(byte flags) {
		int selected = winType + indexBase;
		// With redrawFlags 0 only the status markers are redrawn. Flag 4 switches to the aim header
		// and the ratings-sum column, flag 2 compares against pickedSlot, and flag 1 draws markers.
		if (redrawFlags != 0) {
			if ((flags & 4) != 0) {
				drawHeaderBar(30, 18, 42, false);
				drawText(new StringBuffer().append(String.valueOf(heldKey)).append(' ').append(menuTexts[27]).toString(), 280, 39, 10);
			}else {
				drawHeaderBar(30, 18, 35, false);
				drawUnitRow(activePlayer, 32, 8, false, false);
			}
			graphics.setColor(15658734);
			graphics.fillRect(6, 100, 150, 114);
			drawScrollArrows(16, 151, 90, 216, 8);
			if ((flags & 2) != 0 && pickedSlot != -1) {
				drawStatGraph(slots[indexBase + pickedSlot].ratings, slots[selected].ratings, 5, isPlayable(slots[indexBase + pickedSlot]) || isPlayable(slots[selected]));
			}else {
				drawStatGraph(slots[selected].ratings, null, 5, isPlayable(slots[selected]));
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
			if (redrawFlags != 0) {
				int stripe = 7829367;
				if ((row & 1) != 0) {
					stripe = 4473924;
				}
				int rowColor;
				if (winType != row) {
					if ((flags & 2) != 0 && pickedSlot == row) {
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
					if ((flags & 2) != 0 && (targetUnit = slots[selected].substitutionPartner) != null) {
						graphics.setColor(15658734);
						graphics.fillRect(105, 60, 129, 16);
						drawTypeBadge(targetUnit.group, 106, 61);
						if (winType < 11) {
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
						sum += slots[slotIndex].ratings[idx];
					}
					drawText(String.valueOf(sum), 147, rowY + 7, 3);
				}else {
					graphics.fillRect(7, rowY, 16, 14);
					graphics.setClip(9, rowY + 1, 12, 12);
					graphics.drawImage(frameImage2, 9 - slots[slotIndex].accelClass * 12, rowY + 1, 20);
					graphics.setClip(0, 0, 320, 240);
				}
				if (showDelayBars) {
					graphics.setColor(3355443);
					graphics.fillRect(nameX, rowY, 26, 14);
					graphics.setColor(12303291);
					graphics.fillRect(nameX, rowY + 3, 26, 7);
					if (slots[slotIndex].stamina < 32768) {
						graphics.setColor(13378082);
					}else {
						graphics.setColor(3381555);
					}
					// Maps delay 0..65535 onto 0..25 pixels of the 26-wide bar, e.g. 49152 gives
					// 19. Values below half (32768) are drawn red.
					graphics.fillRect(nameX, rowY + 3, 26 * slots[slotIndex].stamina >> 16, 7);
					graphics.setColor(15658734);
					graphics.drawRect(nameX, rowY + 3, 26, 7);
				}else if (row < 11) {
					// Rows 0-10 take their badge from formationLayouts. Later rows use the slot's own
					// group.
					drawTypeBadge(formationLayouts[activePlayer][row * 3 + 2], nameX, rowY);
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
				if ((statusBits = slots[slotIndex].cardFlags) == 0) {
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
				if ((statusCode & 6) != 0 && ((statusCode & 1) == 0 || (bonusIndex & 6) != 0)) {
					if ((statusCode & 2) != 0) {
						graphics.setColor(16711680);
					}else {
						graphics.setColor(16768256);
					}
					// The marker is centred in the 14-pixel row: (14 - lineHeight) >> 1.
					graphics.fillRect(147, rowY + (14 - fontHeight >> 1), 6, fontHeight);
					graphics.setColor(0);
					graphics.drawRect(147, rowY + (14 - fontHeight >> 1), 5, fontHeight - 1);
				}
				if ((statusCode & 16) != 0 && ((statusCode & 8) == 0 || (bonusIndex & 6) != 0)) {
					graphics.setColor(16768256);
					graphics.fillRect(145, rowY + (14 - fontHeight >> 1) + 2, 6, fontHeight);
					graphics.setColor(0);
					graphics.drawRect(145, rowY + (14 - fontHeight >> 1) + 2, 5, fontHeight - 1);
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
		setFontAndCharMap(titleFont, titleCharMap);
		drawText(String.valueOf(GameState.counters[0]), 150, 60, 10);
		drawText(String.valueOf(GameState.counters[1]), 170, 60, 6);
		setFontAndCharMap(textFont, textCharMap);
	}

	private static final void drawBanner(String text, int y) {
		graphics.setColor(7829367);
		graphics.fillRect(0, y, 320, boxHeight);
		drawRowFrame(y, y + boxHeight, (byte)0);
		drawWrappedText(text, '|', 160, y + (boxHeight >> 1), 3, -1);
	}

	private static final int drawUnitHeader(int y, int count, int value, String left, String right, int color1, int color2) {
		graphics.setColor(color1);
		graphics.fillRect(0, y, 180, 22);
		graphics.setColor(color2);
		graphics.fillRect(180, y, 140, 22);
		drawText(new StringBuffer().append(count).append(" .").toString(), 19, y + 11, 10);
		drawTeamFlag(24, y + 4, value, 0);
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
			// Counters 2 and 3 keep only their low byte. At GameState.frameCounter 5 the extra counters
			// 4 and 5 are added.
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
			drawText("( ", 248 - getTextWidth(firstText), 78, 10);
			drawText(new StringBuffer().append(" ) ").append(menuTexts[311]).toString(), 258 + getTextWidth(secondText), 78, 6);
		}
	}

	private static final void prepareMatch() {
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
		// The fade lasts 7 ticks. Each component moves from 255 toward its logoFadeColor target in
		// eighths: with a target of 0, tick 4 gives 255-(255*4>>3)=128.
		if (++stateTicks < 8) {
			// Fade the logo box in from white
			int r = 255 - ((255 - logoFadeColor[0]) * stateTicks >> 3);
			int g = 255 - ((255 - logoFadeColor[1]) * stateTicks >> 3);
			int b = 255 - ((255 - logoFadeColor[2]) * stateTicks >> 3);
			graphics.setColor(r, g, b);
			graphics.fillRect(85, 103, 162, 34);
			graphics.drawImage(bootImage, 85, 103, 20);
			return;
		}
		graphics.drawImage(introImage, 85, 103, 20);
		// Loading runs once, on tick 9, after the full logo has been drawn on tick 8.
		if (stateTicks == 9) {
			openResource("/0");
			buildInverseTable(titleCharMap, 3419, 58);
			titleFont = new AnimatedSprite(1, GameState.readBytes(3477, 232), null);
			titleFont.images[0] = GameState.loadImage(3709, 1317);
			// The offsets in "/0" run back to back: each offset is the previous offset plus its
			// length (3419+58=3477, 3477+232=3709, ... 6971+180). Changing one length shifts every
			// later entry.
			titleFont.sourceRects[0] = GameState.readBytes(5026, 220);
			titleFont.updateOffset(0);
			buildInverseTable(headlineCharMap, 5246, 45);
			headlineFont = new AnimatedSprite(1, GameState.readBytes(5291, 180), null);
			headlineFont.images[0] = GameState.loadImage(5471, 1500);
			headlineFont.sourceRects[0] = GameState.readBytes(6971, 180);
			headlineFont.updateOffset(0);
			AudioMidlet.prefetchAll();
			backdropImage = loadImageAt(28033, 51198);
			releaseBuffers();
			// Both values derive from the height of glyph 0, e.g. a height of 20 gives 24 and 17.
			titleY = 14 + (titleFont.getSourceHeightAt(0, 0) >> 1);
			itemOffset = 7 + (titleFont.getSourceHeightAt(0, 0) >> 1);
			openResource("/j");
			// These offsets in "/j" also run back to back (0+109=109, 109+174=283, ...
			// 1265+131=1396).
			arrowImage2 = loadImageAt(0, 109);
			barImage = loadImageAt(109, 174);
			buttonImage = loadImageAt(283, 163);
			activeButtonLeftImage = loadImageAt(446, 124);
			activeButtonRightImage = loadImageAt(570, 145);
			buttonLeftImage = loadImageAt(715, 106);
			buttonRightImage = loadImageAt(821, 121);
			disabledButtonLeftImage = loadImageAt(942, 102);
			disabledButtonRightImage = loadImageAt(1044, 120);
			buttonImage2 = loadImageAt(1164, 101);
			busyImage = loadImageAt(1265, 131);
			GameState.arrowImage = loadImageAt(1396, 189);
			releaseBuffers();
		}
		// The state changes only once loading has happened and the deadline has passed.
		if (lastTickTime >= introDeadline && stateTicks >= 9) {
			if (setupDone == 1) {
				menuTexts = loadStringArray((char)(49 + settings[4]), 438);
				setState(1);
				return;
			}
			setState(0);
			return;
		}
	}

	private static final void drawMainMenu() {
		leftSoftKeyLabel = 38 + winType;
		handleInput();
		stepInstruction(false);
		// A full background redraw happens only when redrawFlags is 2 or more; a value of 1 skips
		// it.
		if ((redrawFlags & ~1) != 0) {
			drawBackground(16777215, 12303291);
		}
		drawOptionScreen(32 + winType);
		drawItemList(null);
		drawMessages();
	}

	private static final void drawOptionsMenu() {
		handleInput();
		stepInstruction(true);
		if ((redrawFlags & ~1) != 0) {
			drawBackground(16777215, 12303291);
			drawOptionScreen(83);
			drawWrappedText(menuTexts[82], '|', 160, 190, 17, -1);
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void drawHelpMenu() {
		handleInput();
		stepInstruction(true);
		if ((redrawFlags & ~1) != 0) {
			drawBackground(16777215, 12303291);
			drawOptionScreen(349);
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void drawSplash() {
		drawBackground(0, 6715272);
		graphics.drawImage(backdropImage, 0, 0, 20);
		if (demoMode) {
			drawText(menuTexts[140], 10, 10, 20);
		}
		// The prompt blinks 8 ticks on and 8 off. Any key leaves the splash.
		if (bonusIndex % 16 < 8) {
			drawText(menuTexts[328], 160, 190, 3);
		}
		if (keyState[4] != 0) {
			setState(5);
		}
	}

	private static final void openLinkOrBack() {
		handleInput();
		if (buyUrl != null && menuResult == 0 && cubeTypes[winType] == 0) {
			try {
				AudioMidlet.stopPlayback();
				// Failures of the platform request are ignored, and the state still moves to 65.
				midlet.platformRequest(buyUrl);
			} catch (Throwable ex) {
			}
			setState(65);
		}else if (upsellOffered && upsellUrl != null && menuResult == 0 && cubeTypes[winType] == 8) {
			try {
				AudioMidlet.stopPlayback();
				midlet.platformRequest(upsellUrl);
			} catch (Throwable ex) {
			}
			setState(65);
		}else {
			stepInstruction(true);
		}
		if ((redrawFlags & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(270, titleY);
			drawPanelIfActive();
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void drawOptionsMenuB() {
		handleInput();
		stepInstruction(true);
		// show a description box for the items that have one
		if ((keyState[4] & 0x8203) != 0 && winType < altOffsetY) {
			if (cubeTypes[winType] == 92) {
				boxHeight = textHeight(statusText = menuTexts[altIds[22]]) + 10;
			} else if (cubeTypes[winType] == 110) {
				boxHeight = textHeight(statusText = menuTexts[altIds[24]]) + 10;
			} else {
				statusText = null;
			}
		}
		drawBackground(0, 6715272);
		drawHintScreen(346, titleY);
		drawPanelIfActive();
		drawItemList(null);
		if (statusText != null) {
			graphics.setColor(7829367);
			// The box starts at y 180, and the text is centred at 180 plus half its height.
			graphics.fillRect(0, 180, 320, boxHeight);
			drawRowFrame(180, 180 + boxHeight, (byte) 0);
			drawWrappedText(statusText, '|', 160, 180 + (boxHeight >> 1), 3, -1);
		}
		drawMessages();
	}

	private static final void confirmTeamSelection() {
		if (menuResult == 0 && gameType == 4096) {
			activePlayer = 0;
			attackStats[activePlayer] = 2;
			openResource("/m");
			readBufferA(1511, 919);
			closeStream();
			// Reads the second big-endian id after the section's leading byte. The challenge path
			// reads the first.
			int offset = sectionOffsets[7] + 1 + 2;
			int teamId = (assetData[offset] & 0xff) << 8 | assetData[offset + 1] & 0xff;
			// Section 6 starts with a count byte n followed by n two-byte ids, which are skipped
			// here. With n = 5, pos starts 11 bytes in. The 32 values that follow fill teamEntries
			// from index 31 down to 0.
			int pos = sectionOffsets[6] + 1 + ((assetData[sectionOffsets[6]] & 0xff) << 1);
			teamInfo = new int[32];
			int index = 32;
			while (index-- > 0) {
				teamInfo[index] = (assetData[pos++] & 0xff) << 8 | assetData[pos++] & 0xff;
			}
			// Both values come from /m's chunk and are taken before /o is opened for loadTeam.
			closeStream();
			openResource("/o");
			readBufferA(0, 23252);
			closeStream();
			readSlotEntry(activePlayer, teamId);
			buildSlotImage(activePlayer);
			closeStream();
		}
	}

	/**
	 * Runs one loading step per call and advances loadingStep even for unknown steps. After step
	 * 24 the bar is 25 * 7 = 175 pixels, which fits inside the 177-wide frame at x 71.
	 */
	private static final void executeMenuLoading() {
		new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(progressAdd).toString();
		drawBackground(0, 6715272);
		switch (progressAdd) {
			case 0:
				initGame();
				break;
			case 1:
				// Drops the menu's references so the System.gc() at the end of this step can
				// reclaim them before match resources load.
				activeRight = null;
				ballImage = null;
				flagStrip = null;
				backdropImage = null;
				bannerImage = null;
				headerImage = null;
				leagueBadges = null;
				cursorImage = null;
				kitImages = null;
				cubeTypes = null;
				statPool = null;
				namePool = null;
				menuLabels = null;
				shortMessages = null;
				releaseImages();
				break;
			case 2:
				GameState.loadField();
				break;
			case 3:
				GameState.loadGoal();
				break;
			case 4:
				GameState.loadImages(false);
				GameState.initArrays();
				break;
			case 5:
				RaceCamera.initialize();
				break;
			case 6:
				GameState.loadCrowd();
				break;
			case 7:
				GameState.loadNets();
				break;
			case 8:
				GameState.loadHud();
				break;
			case 9:
				GameState.loadEffects();
				break;
			case 10:
				AudioMidlet.stopPlayback();
				break;
			case 11:
				// /v stays open through steps 12 and 13, and step 13 closes it, so these three
				// steps must stay in this order.
				openResource("/v");
				GameState.loadSquads();
				break;
			case 12:
				(GameState.imageArray = new Image[3])[2] = GameState.loadImage(1622, 5610);
				readBufferB(7232, 12);
				GameState.imageArray[1] = GameState.loadImage2(44, 0, 6);
				GameState.imageArray[0] = GameState.loadImage2(44, 6, 6);
				GameState.tileData = GameState.readBytes(7244, 2940);
				(GameState.spriteImages = new Image[3])[2] = GameState.loadImage(10184, 123);
				readBufferB(10307, 6);
				GameState.spriteImages[1] = GameState.loadImage2(44, 0, 3);
				GameState.spriteImages[0] = GameState.loadImage2(44, 3, 3);
				GameState.spriteData = GameState.readBytes(10313, 48);
				GameState.backgroundImages = new Image[3];
				GameState.animationData = new byte[3][];
				// Only kit slot 2 is filled here. Slots 0 and 1 wait for step 14, once both kits
				// are known.
				GameState.backgroundImages[2] = GameState.loadImage(10361, 8264);
				GameState.animationData[2] = GameState.readBytes(18625, 1124);
				break;
			case 13:
				{
					// slotData[t][4] keeps a 3-bit kit index every 4 bits, and kitChoice picks the
					// field. The index times 6 is the offset of a 6-byte colour record: kitChoice
					// 1 with a field value of 2 gives a shift of 4 and offset 12. Since the
					// alternate kit is read with 1 - kitChoice, kitChoice must be 0 or 1.
					int homeKit = (slotData[0][4] >> (kitChoice[0] << 2) & 7) * 6;
					int awayKit;
					// the away team switches kits when both would wear the same one
					if ((awayKit = (slotData[1][4] >> (kitChoice[1] << 2) & 7) * 6) == homeKit) {
						awayKit = (slotData[1][4] >> (1 - kitChoice[1] << 2) & 7) * 6;
					}
					// 48 bytes hold the 8 records a 3-bit index can reach, so the highest offset
					// used is 42 + 5 = 47.
					readBufferB(19749, 48);
					// Each record is two RGB triples packed as 0xRRGGBB. Home fills kitColors 0
					// and 1, away fills 2 and 3.
					GameState.colorCodes[0] = (auxBuffer[homeKit] & 0xff) << 16 | (auxBuffer[homeKit + 1] & 0xff) << 8
							| auxBuffer[homeKit + 2] & 0xff;
					GameState.colorCodes[1] = (auxBuffer[homeKit + 3] & 0xff) << 16 | (auxBuffer[homeKit + 4] & 0xff) << 8
							| auxBuffer[homeKit + 5] & 0xff;
					GameState.colorCodes[2] = (auxBuffer[awayKit] & 0xff) << 16 | (auxBuffer[awayKit + 1] & 0xff) << 8
							| auxBuffer[awayKit + 2] & 0xff;
					GameState.colorCodes[3] = (auxBuffer[awayKit + 3] & 0xff) << 16 | (auxBuffer[awayKit + 4] & 0xff) << 8
							| auxBuffer[awayKit + 5] & 0xff;
					closeStream();
					break;
				}
			case 14:
				{
					// Each team's kit records are 33 bytes, starting one byte past slotData[i][0],
					// and kitChoice picks the record. The three branches differ only in read
					// order, which always runs by ascending offset, with the home team's 45 bytes
					// at base + 67 read right after its two kit records. Keep that order when
					// editing.
					openResource("/n");
					smallFlagStrip = loadImageAt(4359, 2657);
					GameState.loadScoreboard();
					closeStream();
					openResource("/o");
					byte[] kitBytes = new byte[66];
					int homeOffset = slotData[0][0] + 1 + kitChoice[0] * 33;
					int awayOffset = slotData[1][0] + 1 + kitChoice[1] * 33;
					if (slotData[0][0] == slotData[1][0]) {
						if (homeOffset >= awayOffset) {
							System.arraycopy(readBytes(awayOffset, 33), 0, kitBytes, 33, 33);
							if (homeOffset == awayOffset) {
								// Both teams share one kit record, so the 33 bytes are copied
								// rather than read a second time.
								System.arraycopy(kitBytes, 33, kitBytes, 0, 33);
							} else {
								System.arraycopy(readBytes(homeOffset, 33), 0, kitBytes, 0, 33);
							}
						} else {
							System.arraycopy(readBytes(homeOffset, 33), 0, kitBytes, 0, 33);
							System.arraycopy(readBytes(awayOffset, 33), 0, kitBytes, 33, 33);
						}
						readBufferB(slotData[0][0] + 67, 45);
					} else if (slotData[0][0] > slotData[1][0]) {
						System.arraycopy(readBytes(awayOffset, 33), 0, kitBytes, 33, 33);
						System.arraycopy(readBytes(homeOffset, 33), 0, kitBytes, 0, 33);
						readBufferB(slotData[0][0] + 67, 45);
					} else {
						System.arraycopy(readBytes(homeOffset, 33), 0, kitBytes, 0, 33);
						readBufferB(slotData[0][0] + 67, 45);
						System.arraycopy(readBytes(awayOffset, 33), 0, kitBytes, 33, 33);
					}
					closeStream();
					openResource("/q");
					System.arraycopy(kitBytes, 0, TileMapRenderer.headerBytes, 0, 9);
					System.arraycopy(kitBytes, 33, TileMapRenderer.headerBytes, 9, 9);
					int stadium = slotData[0][3] >> 20 & 3;
					readBufferA(GameState.settingsTable[stadium][0], GameState.settingsTable[stadium][1]);
					// The home team's 45 bytes, loaded before this chunk, are patched into
					// resourceData at offset 44 after loadChunk and before createImage(89) uses
					// them.
					System.arraycopy(auxBuffer, 0, assetData, 44, 45);
					GameState.imageF = createCrcImage(89);
					// The createSprite calls below use offsets 0 and 33, which are the home and
					// away halves of kitBytes placed in auxData here.
					auxBuffer = kitBytes;
					readBufferA(4015, 12038);
					GameState.backgroundImages[0] = GameState.loadImage2(47, 0, 33);
					GameState.backgroundImages[1] = GameState.loadImage2(47, 33, 33);
					GameState.animationData[0] = GameState.readBytes(16053, 1464);
					// Both teams use the same sprite data array object.
					GameState.animationData[1] = GameState.animationData[0];
					closeStream();
					break;
				}
			case 15:
				prepareMatch();
				break;
			case 16:
				new TileMapRenderer();
				break;
			case 17:
				GameState.releaseLevel();
				break;
			case 18:
				GameState.initField();
				break;
			case 19:
				GameState.resetCamera();
				break;
			case 20:
				GameState.applyDifficulty();
				break;
			case 21:
				GameState.startLevel(0);
				break;
			case 22:
				GameState.initReferee();
				break;
			case 23:
				GameState.initMatch();
				break;
			case 24:
				setState(-1);
				break;
			default:
				break;
		}
		System.gc();
		progressAdd++;
		drawText(menuTexts[268], 160, 114, 33);
		drawPanelBox(71, 126, 177, loadingBoxHeight);
		// progress bar, one line per gradient colour
		int y = 127;
		int width = progressAdd * 7;
		for (int i = 0; i < paletteColors.length; i++) {
			graphics.setColor(paletteColors[i]);
			graphics.fillRect(72, y++, width, 1);
		}
		if (null != statusText) {
			drawWrappedText(statusText, '|', 160, loadingTextY, 17, -1);
		}
	}

	private static final void drawSettingsMenu() {
		handleInput();
		if (menuResult == 0) {
			// 0xf00 matches modes 256, 512, 1024 and 2048.
			if ((gameType & 0xf00) != 0) {
				setState(29);
			} else {
				setState(41);
			}
		} else {
			stepInstruction(false);
		}
		// The whole screen is repainted only when a flag other than bit 0 is set.
		if ((redrawFlags & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(158, titleY);
			drawPanelIfActive();
			if ((gameType & 0xf00) == 0) {
				// The panel sits 6 pixels below the last 15-pixel item: menuTop 40 with 5 items
				// gives 121.
				int top = listTop + altOffsetY * 15 + 6;
				graphics.setColor(7829367);
				graphics.fillRect(0, top, 320, 48);
				drawRowFrame(top, top + 48, (byte) 3);
				// settingIcons stacks 42-pixel frames and settings[16] picks one. The clip is
				// reset to the full screen afterwards so later drawing is not cut off.
				graphics.setClip(124, top + 3, 71, 42);
				graphics.drawImage(arrowImage, 124, top + 3 - settings[16] * 42, 20);
				graphics.setClip(0, 0, 320, 240);
			}
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void drawSimpleMenu() {
		handleInput();
		stepInstruction(true);
		if ((redrawFlags & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(57, titleY);
			drawPanelIfActive();
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void initCompetitionMenu() {
		cubeTypes = actionTables[32];
		if (gameType == 32) {
			itemOffset = 16;
			setRowKey(28, 40);
			setRowValue(28, 41);
			setRowValue(29, 7);
			byte[] record;
			// "fkcp" layout: level (shown plus one), target, big-endian score in bytes 2-3, and a
			// text index in byte 8.
			savedCourse = (record = loadRecord("fkcp"))[0] & 0xff;
			savedAttemptNumber = record[1] & 0xff;
			savedBestTotal = ((record[2] & 0xff) << 8) + (record[3] & 0xff);
			statusText = new StringBuffer().append(menuTexts[14]).append(' ').append(savedCourse + 1).append(" - ")
					.append(menuTexts[35]).append(' ').append(savedAttemptNumber).append('|').append(menuTexts[31]).append(' ')
					.append(savedBestTotal).append(" - ").append(menuTexts[18]).append(' ')
					.append(menuTexts[19 + (record[8] & 0xff)]).toString();
		} else if (gameType == 4096) {
			itemOffset = 155;
			setRowKey(28, 298);
			setRowValue(28, 78);
			setRowValue(29, 78);
			statusText = null;
		} else {
			reset();
			clearSlots2();
			selectedIndex = -1;
			byte[] record;
			if (gameType == 512) {
				record = loadRecord("cup");
			} else if (gameType == 256) {
				record = loadRecord("lg");
			} else if (gameType == 1024) {
				record = loadRecord("sc");
			} else {
				record = loadRecord("uefa");
			}
			// High nibble is the competition format, low nibble the level.
			byte format = (byte) ((record[0] & 0xf0) >> 4);
			int level = record[0] & 0xf;
			fadeMax = record[1] & 0xff;
			formatFlags = record[2];
			String roundText = new StringBuffer().append(menuTexts[99]).append(' ').append(String.valueOf(fadeMax + 1))
					.toString();
			switch (format) {
				case 1:
					if (gameType == 256) {
						statusText = new StringBuffer().append(menuTexts[55]).append(" - ").append(roundText).toString();
						break;
					}
					statusText = new StringBuffer().append(menuTexts[359]).append(" - ").append(roundText).toString();
					break;
				case 2:
					// The shift count is roundIndex - 2, so round index 3 gives 8.
					statusText = new StringBuffer().append(menuTexts[95]).append('|')
							.append(formatRoundText(16 >> fadeMax - 3 + 1, 3, roundText)).toString();
					break;
				case 3:
					statusText = new StringBuffer().append(menuTexts[94]).append('|')
							.append(formatRoundText(8 >> fadeMax - 3 + 1, 3, roundText)).toString();
					break;
				case 4:
					statusText = new StringBuffer().append(menuTexts[429]).append('|')
							.append(formatRoundText(16 >> fadeMax - 6 + 1, 6, roundText)).toString();
					break;
				case 5:
					statusText = new StringBuffer().append(menuTexts[430]).append('|')
							.append(formatRoundText(32 >> fadeMax - 6 + 1, 6, roundText)).toString();
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					if (gameType == 512) {
						statusText = new StringBuffer().append(menuTexts[89 + (format - 6)]).append('|')
								.append(formatRoundText(16 >> fadeMax + 1, 0, roundText)).toString();
						break;
					}
					statusText = new StringBuffer().append(menuTexts[55]).append(" - ").append(roundText).toString();
					break;
				default:
					if (gameType == 256) {
						statusText = new StringBuffer().append(menuTexts[257]).append(" - ").append(roundText).toString();
						break;
					}
					statusText = new StringBuffer().append(menuTexts[361]).append(" - ").append(roundText).toString();
					break;
			}
			statusText = new StringBuffer().append(statusText).append('|').append(menuTexts[104]).append(' ')
					.append(menuTexts[level + 105]).toString();
			if (gameType == 2048) {
				logoImage = null;
				loadGameImage();
			}
			// 0xa00 matches modes 512 and 2048.
			if ((gameType & 0xa00) != 0) {
				if (gameType == 512) {
					setRowKey(28, 297);
				} else {
					setRowKey(28, 300);
				}
				if ((formatFlags & 1) != 0) {
					setRowValue(29, 38);
				} else if ((formatFlags & 0x10) != 0) {
					setRowValue(29, 31);
				} else {
					setRowValue(29, 36);
				}
			} else if (gameType == 1024 && fadeMax == 15) {
				setRowKey(28, 299);
				setRowValue(29, 55);
			} else {
				setRowKey(28, 299);
				setRowValue(29, 37);
			}
			setRowValue(28, 27);
			// Both team slots are cleared here and reloaded when the competition starts.
			slotData[0] = null;
			slotData[1] = null;
		}
		initItemList(60);
		// Opens with the second item selected, not the first.
		winType = 1;
		leftSoftKeyLabel = 301;
		rightSoftKeyLabel = 3;
	}

	private static final void drawCompetitionMenu() {
		handleInput();
		stepInstruction(true);
		if ((redrawFlags & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(itemOffset, titleY);
		}
		if (redrawFlags != 0) {
			String message;
			if (cubeTypes[winType] == 29) {
				message = statusText;
			} else if (gameType == 32) {
				message = menuTexts[37];
			} else {
				message = menuTexts[296];
			}
			if (message != null) {
				boxHeight = textHeight(message) + 10;
				graphics.setColor(13421772);
				graphics.fillRect(0, 170, 320, boxHeight);
				drawWrappedText(message, '|', 160, 175, 17, -1);
				drawSeparator(167);
				drawSeparator(170 + boxHeight);
			}
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void confirmCompetitionMenu() {
		// Cleared first so the box text does not carry over to the next screen.
		statusText = null;
		if (menuResult != 0) {
			return;
		}
		if (gameType == 32) {
			if (cubeTypes[winType] == 28) {
				return;
			}
			byte[] record = loadRecord("fkcp");
			defenseStats[activePlayer] = record[4] & 0xff;
			int playerTeamId = ((record[5] & 0xff) << 8) + (record[6] & 0xff);
			int kickSetting = record[7] & 0xff;
			openResource("/m");
			readBufferA(1511, 919);
			// The challenge opponent is the first id in section 7.
			int offset = sectionOffsets[7] + 1;
			int opponentTeamId = (assetData[offset] & 0xff) << 8 | assetData[offset + 1] & 0xff;
			closeStream();
			openResource("/o");
			readBufferA(0, 23252);
			closeStream();
			readSlotEntry(activePlayer, playerTeamId);
			readSlotEntry(opponentIndex, opponentTeamId);
			closeStream();
			arrangeSlots();
			buildSlotImage(activePlayer);
			buildSlotImage(opponentIndex);
			// Setting 11 maps to kick value 0 and anything above to 10, and that substitute is
			// swapped into the slot. Lower settings are used as they are.
			if (kickSetting >= 11) {
				if (kickSetting == 11) {
					pickedSlot = 0;
				} else {
					pickedSlot = 10;
				}
				swapSlots(indexBase + pickedSlot, indexBase + kickSetting);
				GameState.challengeKickerIndex = pickedSlot;
			} else {
				GameState.challengeKickerIndex = kickSetting;
			}
			GameState.adjustedValue = savedCourse;
			GameState.attemptNumber = savedAttemptNumber;
			GameState.bestTotal = savedBestTotal;
			settings[2] = record[8] & 0xff;
			return;
		}
		if (gameType == 4096) {
			if (cubeTypes[winType] == 28) {
				deleteTable();
				initStateStack();
				return;
			}
			byte[] record;
			// "et" layout: byte 0 is the round (not masked), bytes 1-2 the event code, and bytes
			// 3-5 a 24-bit team value. Bytes 6-53 hold sixteen 3-byte values, and the names start
			// at 54.
			fadeMax = (record = loadRecord("et"))[0];
			pointTotal = (short) (((record[1] & 0xff) << 8) + (record[2] & 0xff));
			slotData[activePlayer][3] = (record[3] & 0xff) << 16 | (record[4] & 0xff) << 8 | record[5] & 0xff;
			customRatings = new int[16];
			customNames = new String[16];
			int valuePos = 6;
			int namePos = 54;
			for (int i = 0; i < 16; i++) {
				customRatings[i] = (record[valuePos++] & 0xff) << 16 | (record[valuePos++] & 0xff) << 8
						| record[valuePos++] & 0xff;
				byte length;
				// names are stored length-prefixed; an empty one leaves the slot null
				if ((length = record[namePos++]) > 0) {
					customNames[i] = new String(record, namePos, length);
				}
				namePos += length;
			}
			return;
		}
		if (cubeTypes[winType] == 28) {
			deleteSaves(false);
			initStateStack();
			return;
		}
		startCompetition();
	}

	private static final void drawModeMenu() {
		handleInput();
		stepInstruction(true);
		if ((redrawFlags & ~1) != 0) {
			drawBackground(0, 6715272);
			drawHintScreen(itemOffset, titleY);
			if (gameType == 2048) {
				// the picture shrinks away and grows back when the selection changes
				if (cubeTypes[winType] == cubeTypes[shownItem]) {
					// cupProgress can overshoot to 72 or drop below 0. The >= 69 and > 0 tests
					// absorb that.
					if (cupProgress < 69) {
						cupProgress += 8;
					}
				} else if (cupProgress > 0) {
					cupProgress -= 17;
				} else {
					shownItem = winType;
				}
				if (cupProgress >= 69) {
					graphics.drawRegion(headerImage, 0, shownItem * 70, 69, 70, 0, 160, 210, 33);
				} else if (cupProgress > 0) {
					// This is (320 - cupProgress) >> 1, which centres the strip: a reveal of 40
					// starts at x 140.
					int left = 320 - cupProgress >> 1;
					int column = cupProgress;
					while (column-- > 0) {
						// Each drawn column samples source column column * 69 / cupProgress,
						// squeezing the 69-pixel picture into cupProgress columns.
						graphics.drawRegion(headerImage, column * 69 / cupProgress, shownItem * 70, 1, 70, 0,
								left + column, 210, 36);
					}
				}
			}
		}
		drawItemList(null);
		drawMessages();
	}

	private static final void drawCupMenu() {
		handleInput();
		stepInstruction(true);
		if (redrawFlags != 0) {
			drawBackground(0, 6715272);
			if (gameType == 512) {
				drawHintScreen(338, titleY);
			} else {
				drawHintScreen(340, titleY);
			}
		}
		drawItemList(null);
		drawMessages();
	}

	/**
	 * teamEntries holds three ints per slot: team id, the byte at that id, and a 24-bit value. The
	 * player's team goes into a random slot.
	 */
	private static final void setupTournamentTeams() {
		leftSoftKeyLabel = 347;
		rightSoftKeyLabel = 3;
		loadModeImage(false);
		showBanner(itemOffset, 2);
		initLayout((byte) -1);
		int ownIndex = (fadeDelay = Engine.randomRange(0, teamCount)) * 3;
		teamInfo[ownIndex] = slotData[activePlayer][0];
		teamInfo[ownIndex + 1] = slotData[activePlayer][1];
		teamInfo[ownIndex + 2] = slotData[activePlayer][3];
		(namePool = new String[entryCount])[fadeDelay] = sideTeamNames[(activePlayer << 1) + 1];
		int ownTeamId = teamInfo[fadeDelay * 3];
		openResource("/m");
		readBufferA(1511, 919);
		closeStream();
		int section;
		// Falls back to section 6 when currentSection() gives -1.
		if ((section = getModeCode()) == -1) {
			section = 6;
		}
		int pos = sectionOffsets[section] + 1;
		int poolSize;
		int[] pool;
		// With settings[18] at 0, teams are drawn at random from the whole section. Otherwise they
		// are taken in stored order.
		if (settings[18] == 0) {
			pool = new int[poolSize = assetData[sectionOffsets[section]] & 0xff];
			for (int i = 0; i < poolSize; i++) {
				pool[i] = (assetData[pos++] & 0xff) << 8 | assetData[pos++] & 0xff;
			}
			if (gameType == 1024) {
				int remaining = teamCount;
				// Picks are retried until they hit an entry that is neither used (-1) nor the
				// player's own. This only ends if enough such entries remain.
				while (remaining-- > 0) {
					int pick;
					int candidate;
					do {
						pick = Engine.randomRange(0, poolSize);
					} while ((candidate = pool[pick]) == -1 || candidate == ownTeamId);
					otherDivisionTeams[remaining] = candidate;
					pool[pick] = -1;
				}
			}
		} else {
			int available = assetData[sectionOffsets[section]] & 0xff;
			int needed;
			if (gameType == 1024) {
				needed = teamCount << 1;
			} else {
				needed = entryCount;
			}
			pool = new int[poolSize = entryCount - 1];
			// When a section other than 6 holds more ids than needed, the first list of
			// `available` two-byte ids is skipped.
			if (available > needed && section != 6) {
				pos += available << 1;
			}
			// Reads needed - 1 ids. The inner loop passes over the player's own id without
			// counting it.
			for (int i = 0; i < needed - 1; i++) {
				int candidate;
				while ((candidate = (assetData[pos++] & 0xff) << 8 | assetData[pos++] & 0xff) == ownTeamId) {}
				if (gameType != 1024) {
					pool[i] = candidate;
				} else if (i < teamCount) {
					otherDivisionTeams[i] = candidate;
				} else {
					pool[i - teamCount] = candidate;
				}
			}
		}
		openResource("/o");
		readBufferA(0, 23252);
		closeStream();
		int slot = entryCount;
		// Fills every slot but the player's from the pool, marking each pick -1 so no team appears
		// twice.
		while (slot-- > 0) {
			if (slot != fadeDelay) {
				int pick;
				int candidate;
				do {
					pick = Engine.randomRange(0, poolSize);
				} while ((candidate = pool[pick]) == -1 || candidate == ownTeamId);
				int base = slot * 3;
				teamInfo[base] = candidate;
				// The team id also serves as an offset into the unpacked /o chunk, with the 24-bit
				// value at id + 113.
				teamInfo[base + 1] = assetData[candidate] & 0xff;
				teamInfo[base + 2] = (assetData[candidate + 113] & 0xff) << 16
						| (assetData[candidate + 113 + 1] & 0xff) << 8 | assetData[candidate + 113 + 2] & 0xff;
				namePool[slot] = readString(candidate);
				pool[pick] = -1;
			}
		}
		closeStream();
	}

	private static final void drawMessageScreenB() {
		// An expired timer counts as confirming with result 0.
		if (awayScore <= 0) {
			menuResult = 0;
		} else {
			handleInput();
		}
		if (menuResult == 1) {
			reset();
			setState(-1);
		} else if (menuResult == 0) {
			// 0x500 matches modes 256 and 1024.
			if ((gameType & 0x500) != 0) {
				setState(37);
			} else if ((formatFlags & 1) != 0) {
				setState(38);
			} else {
				setState(36);
			}
		}
		if (redrawFlags != 0) {
			drawBackground(0, 6715272);
		}
		drawMarker(0, 120, 6);
		graphics.drawImage(cursorImage, 160, 120, 3);
		setFontAndCharMap(headlineFont, headlineCharMap);
		updateBanner(120, false);
		setFontAndCharMap(textFont, textCharMap);
		drawMessages();
	}

    private static final void drawSelectionScreen() {
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        } else if (menuResult == 0) {
            if (playerRecords != null && !seasonOver) {
                setState(31);
            } else {
                setState(39);
            }
        }
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(93, itemOffset);
            // Each bracket level adds 14 px of width and half the previous height. With
            // bracketDepth 3 the box is 166 wide and 20 + 80 + 40 + 20 = 160 high, centered on the
            // 320 by 240 screen.
            int width = bracketDepth * 14 + 124;
            int height = 20;
            for (int depth = 0; depth < bracketDepth; depth++) {
                height += 80 >> depth;
            }
            int left = 160 - (width >> 1);
            int top = 120 - (height >> 1);
            drawPanelBox(left, top, width, height);
            graphics.setColor(2236962);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(6710886);
            graphics.fillRect(123, 120, 74, 1);
            drawTree(123, 120, 0, 0, bracketDepth, false);
            drawTree(197, 120, 0, 0, bracketDepth, true);
            // The clip shows one 44 px frame of the strip. The image is shifted up by frame * 44
            // so that frame lands in the clip, and the clip is then reset to the full screen.
            graphics.setClip(140, 98, 39, 44);
            // the icon strip holds one 44 pixel high frame per level
            int frame;
            switch (selectedIndex) {
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                case 4:
                    frame = 0;
                    break;
                case 5:
                    frame = 1;
                    break;
                default:
                    frame = 4;
                    break;
            }
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
            graphics.drawImage(badgeImage, 160, 98 - frame * 44, 17);
            graphics.setClip(0, 0, 320, 240);
        }
        drawMessages();
    }

    private static final void initBoardLayout() {
        if (gameType == 256) {
            cupProgress = 5;
        } else {
            cupProgress = 4;
        }
        // If fadeDelay is not in levelBytes, the list starts at the top.
        int playerIndex = 0;
        for (int index = 0; index < teamCount; index++) {
            if (levelBytes[index] == fadeDelay) {
                playerIndex = index;
                break;
            }
        }
        scrollTop = 0;
        // half is the row the player is kept on: 2 for five rows, 1 for four. Example with four
        // rows and 20 teams: player 10 gives scrollTop 9, and player 19 gives scrollTop 16, the
        // last full page.
        int half = cupProgress >> 1;
        if ((cupProgress & 1) == 0) {
            half--;
        }
        if (playerIndex >= half) {
            if (playerIndex < teamCount - 1 - half) {
                scrollTop = playerIndex - half;
            } else {
                scrollTop = teamCount - cupProgress;
            }
        }
        scrollBottom = scrollTop + cupProgress;
        rightSoftKeyLabel = 3;
        // On the final round with no results yet, there is no left soft key.
        if (fadeMax == blinkTimer && nameBuffer == null) {
            leftSoftKeyLabel = -1;
        } else {
            leftSoftKeyLabel = 301;
        }
        ensureLoaded();
    }

    private static final void updateTurnScreen() {
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        } else if (menuResult == 0) {
            // Bits 23 and up of the first entry hold its score. A nonzero score before the final
            // round leads to state 31.
            if (playerRecords != null && (playerRecords[0] & ~0x7fffff) >>> 23 != 0 && fadeMax < blinkTimer) {
                setState(31);
            } else {
                setState(39);
            }
        } else if ((keyState[4] & 0x201) != 0 && scrollTop > 0) {
            scrollBottom = --scrollTop + cupProgress;
        } else if ((keyState[4] & 0x8002) != 0 && scrollBottom < teamCount) {
            scrollBottom = ++scrollTop + cupProgress;
        }
        // Bit 0 alone does not redraw the background, header and table.
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(259, titleY);
            int tableTop;
            int arrowTop;
            int arrowHeight;
            // Mode 1024 adds a leg title band, so the table starts 16 px lower and the arrows are
            // 12 px shorter.
            if (gameType == 1024) {
                String prefix = new StringBuffer().append(menuTexts[109]).append(' ').toString();
                String title;
                if (inFirstDivision) {
                    title = new StringBuffer().append(prefix).append(String.valueOf(1)).toString();
                } else {
                    title = new StringBuffer().append(prefix).append(String.valueOf(2)).toString();
                }
                drawButton(1, 0, 32, 292, 0, false);
                drawText(title, 160, 40, 3);
                tableTop = 48;
                arrowTop = 38;
                arrowHeight = 181;
            } else {
                tableTop = 32;
                arrowTop = 22;
                arrowHeight = 193;
            }
            drawTable(cupProgress, tableTop);
            drawScrollArrows(teamCount, 314, arrowTop, arrowHeight, 1);
        }
        drawMessages();
    }

    private static final void updateGrid() {
        int groupCount = teamCount >> 2;
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        } else if (menuResult == 0) {
            if (fadeMax != countdown) {
                if (playerRecords != null && !seasonOver) {
                    setState(31);
                } else {
                    setState(39);
                }
            } else {
                if (!seasonOver) {
                    if ((formatFlags & 2) != 0) {
                        // draw the knockout pairings from the group winners and runners-up
                        int slotCount = (teamCount >> 1) + extraTeams;
                        int groups = teamCount >> 2;
                        int poolSize;
                        // Each pool holds one team per group, and the index is the group.
                        // firstPool takes position 0 of the group's ordering and secondPool takes
                        // position 1. Extra teams follow in pairs, the even one in the first pool
                        // and the odd one in the second.
                        int[] firstPool = new int[poolSize = slotCount >> 1];
                        int[] secondPool = new int[poolSize];
                        for (int group = 0; group < groups; group++) {
                            firstPool[group] = levelBytes[group << 2];
                            secondPool[group] = levelBytes[(group << 2) + 1];
                        }
                        for (int extra = 0; extra < extraTeams >> 1; extra++) {
                            firstPool[groups + extra] = teamCount + (extra << 1);
                            secondPool[groups + extra] = teamCount + (extra << 1) + 1;
                        }
                        int pairCount = slotCount >> 1;
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        // levelBytes is rebuilt as byte slots, so slotCount must stay below 128.
                        levelBytes = new byte[slotCount];
                        int player = fadeDelay;
                        // Seeding with playerId gives the same draw every time for the same player
                        // id.
                        Engine.setSeed((long) fadeDelay);
                        // Only pairCount - 2 pairs are drawn at random, so at least two teams stay
                        // in each pool. With two left, the retry below can always find a
                        // second-pool team at a different index and cannot loop forever.
                        for (int pair = 0; pair < pairCount - 2; pair++) {
                            int slot = pair << 1;
                            int firstPick;
                            int firstTeam;
                            do {
                                firstPick = Engine.randomRange(0, poolSize);
                            } while ((firstTeam = firstPool[firstPick]) == -1);
                            firstPool[firstPick] = -1;
                            int secondPick;
                            int secondTeam;
                            do {
                                secondPick = Engine.randomRange(0, poolSize);
                            } while ((secondTeam = secondPool[secondPick]) == -1 || firstPick == secondPick);
                            secondPool[secondPick] = -1;
                            levelBytes[slot] = (byte) slot;
                            copyTeam(firstTeam, slot, names, info, player);
                            levelBytes[slot + 1] = (byte) (slot + 1);
                            copyTeam(secondTeam, slot + 1, names, info, player);
                        }
                        // the last two pairs are built from the teams still left in the pools
                        int[] lastFirst = {-1, -1};
                        int firstFound = 0;
                        int[] lastSecond = {-1, -1};
                        int secondFound = 0;
                        // When a group still has both teams left, its second-pool team goes into
                        // the other pair's second slot, moving any team already there. This keeps
                        // partners apart in the last two pairs too.
                        for (int index = 0; index < pairCount; index++) {
                            if (firstPool[index] != -1) {
                                lastFirst[firstFound] = firstPool[index];
                                firstPool[index] = -1;
                                if (secondPool[index] != -1) {
                                    if (lastSecond[1 - firstFound] != -1) {
                                        lastSecond[firstFound] = lastSecond[1 - firstFound];
                                    } else {
                                        secondFound = firstFound;
                                    }
                                    lastSecond[1 - firstFound] = secondPool[index];
                                    secondPool[index] = -1;
                                }
                                firstFound++;
                            } else if (secondPool[index] != -1) {
                                lastSecond[secondFound++] = secondPool[index];
                                secondPool[index] = -1;
                            }
                        }
                        int last = 0;
                        for (int pair = pairCount - 2; pair < pairCount; pair++) {
                            int slot = pair << 1;
                            levelBytes[slot] = (byte) slot;
                            copyTeam(lastFirst[last], slot, names, info, player);
                            levelBytes[slot + 1] = (byte) (slot + 1);
                            copyTeam(lastSecond[last++], slot + 1, names, info, player);
                        }
                        applyTeams(slotCount, names, info);
                        headToHeadTable = null;
                        // Clears bits 1 and 8 and sets 0x10 and 0x20. levelBytes now lists slots in
                        // pair order.
                        formatFlags = (byte) (formatFlags & ~9 | 0x10 | 0x20);
                    } else {
                        settings[14] = 1;
                        int slotCount;
                        int[] order = new int[slotCount = (teamCount >> 1) + extraTeams];
                        int slot = 0;
                        // Takes two groups of four at a time. Example with teamCount 16 and no
                        // extras, so slotCount is 8: order[0] is the first of group A, order[1]
                        // the second of group B, order[4] the second of A and order[5] the first
                        // of B. Teams from one group start in opposite halves.
                        for (int group = 0; group < teamCount; group += 8) {
                            order[slot] = levelBytes[group];
                            order[slot + 1] = levelBytes[group + 5];
                            order[slot + (slotCount >> 1)] = levelBytes[group + 1];
                            order[slot + (slotCount >> 1) + 1] = levelBytes[group + 4];
                            slot += 2;
                        }
                        String[] names = new String[slotCount];
                        int[] info = new int[slotCount * 3];
                        int player = fadeDelay;
                        for (int index = 0; index < slotCount; index++) {
                            copyTeam(order[index], index, names, info, player);
                        }
                        applyTeams(slotCount, names, info);
                        levelBytes = null;
                        formatFlags &= ~9;
                    }
                    if ((formatFlags & 0x10) != 0) {
                        setState(30);
                    } else {
                        setState(36);
                    }
                    prunePlayerRecords(true);
                    initStateStack();
                    return;
                }
                setState(39);
            }
        } else if ((keyState[4] & 0x804) != 0) {
            // 0x804 steps back one group of four and 0x2008 steps forward, both wrapping. Back
            // from 0 goes to (groupCount - 1) * 4, and forward past that goes to 0.
            if ((scrollTop -= 4) < 0) {
                scrollTop = groupCount - 1 << 2;
            }
        } else if ((keyState[4] & 0x2008) != 0 && (scrollTop += 4) > groupCount - 1 << 2) {
            scrollTop = 0;
        }
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(93, titleY);
            drawButton(1, 0, 50, 292, 0, false);
            // scrollTop / 4 picks the letter: 0 gives 'A' and 4 gives 'B'.
            char groupLetter = (char) (65 + (scrollTop >> 2));
            drawText(new StringBuffer().append(menuTexts[167]).append(' ').append(groupLetter).toString(), 160, 58, 3);
            drawCursorMarker(0, 99, 210, 54);
            drawTable(4, 66);
        }
        drawMessages();
    }

    private static final void updateDrawNotice() {
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawText(menuTexts[110], 160, 120, 3);
        }
        // The screen stays for stateTicks calls, then moves to state 31 or 36 depending on bit
        // 0x10.
        if (stateTicks != 0) {
            stateTicks--;
            return;
        }
        if ((formatFlags & 0x10) != 0) {
            setState(31);
        } else {
            setState(36);
        }
        initStateStack();
    }

    private static final void updateRoundMenu() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(boxHeight, titleY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void drawLevelList() {
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        }
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(337, titleY);
            int rowY = 60;
            drawSeparator(57);
            int rows;
            if (playerRecords.length > 5) {
                rows = 5;
            } else {
                rows = playerRecords.length;
            }
            int entry;
            // Each entry packs the score in bits 23 to 31, a unitData offset in bits 4 to 19 and a
            // name index in bits 0 to 3. The list stops at the first entry whose score is zero.
            for (int index = 0; index < rows && ((entry = playerRecords[index]) & ~0x7fffff) >>> 23 != 0; index++) {
                int unitOffset;
                // Example: unit offset 100 with name index 3 reads the big-endian name pointer at
                // unitData[100 + 116 + 6].
                int nameSlot = (unitOffset = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int nameOffset = ((assetData[nameSlot] & 0xff) << 8 | assetData[nameSlot + 1] & 0xff) + 5;
                try {
                    // The extra 2 covers the length prefix that readUTF reads before the
                    // characters.
                    int nameLength = ((auxBuffer[nameOffset] & 0xff) << 8 | auxBuffer[nameOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(auxBuffer, nameOffset, nameLength)));
                    rowY = drawUnitHeader(rowY, index + 1, assetData[unitOffset] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23), 7829367,
                            13421772);
                } catch (Throwable ignored) {}
            }
            drawSeparator(rowY - 1);
        }
        drawMessages();
    }

    private static final void initBoard() {
        if (!seasonOver && fadeMax != blinkTimer) {
            leftSoftKeyLabel = 301;
        } else {
            leftSoftKeyLabel = -1;
        }
        if (stateStack != 0L) {
            if (dataBytes == null) {
                if ((gameType & 0xa00) != 0) {
                    int groupSize;
                    if ((formatFlags & 0x11) != 0) {
                        matchCount = teamCount >> 1;
                        // A groupSize of -1 is never used as a stride. With bit 1 or 0x10 set, one
                        // of the first two branches below is always taken.
                        groupSize = -1;
                    } else {
                        // Each block of size teams yields one team. Example: teamCount 32,
                        // blinkTimer 4 and round 2 give size 8, four blocks and matchCount 2.
                        // Round 3 gives size 16 and one match.
                        int size = teamCount >> blinkTimer - fadeMax;
                        matchCount = (byte) (teamCount / (size << 1));
                        groupSize = size;
                    }
                    int stride = groupSize;
                    if ((formatFlags & 1) != 0) {
                        int groups = teamCount >> 2;
                        dataBytes = new byte[matchCount << 1];
                        byte[] pattern;
                        if ((formatFlags & 2) != 0) {
                            int base = fadeMax << 2;
                            // Each group of four plays the two pairs in its four-byte pattern,
                            // shifted by the group's first index. groupPatterns holds four bytes
                            // per round.
                            pattern = new byte[] {groupPatterns[base], groupPatterns[base + 1], groupPatterns[base + 2], groupPatterns[base + 3]};
                        } else {
                            pattern = generatePairs(2);
                        }
                        for (int group = 0; groups != group; group++) {
                            int base = group << 2;
                            for (int offset = 0; 4 != offset; offset++) {
                                dataBytes[base + offset] = (byte) (pattern[offset] + base);
                            }
                        }
                    } else if ((formatFlags & 0x10) != 0) {
                        dataBytes = new byte[matchCount << 1];
                        for (int match = 0; match < matchCount; match++) {
                            int slot = match << 1;
                            // Bit 8 swaps home and away within each pair.
                            if ((formatFlags & 8) != 0) {
                                dataBytes[slot] = levelBytes[slot + 1];
                                dataBytes[slot + 1] = levelBytes[slot];
                            } else {
                                dataBytes[slot] = levelBytes[slot];
                                dataBytes[slot + 1] = levelBytes[slot + 1];
                            }
                        }
                    } else {
                        // take from each group the first team whose record reaches the current stage
                        int pairLength;
                        dataBytes = new byte[pairLength = matchCount << 1];
                        // A team qualifies from its block once teamRecords[team * 3] reaches round
                        // - countdown. Bit 0x20 walks the block through levelBytes instead of
                        // plain index order.
                        int minRecord = fadeMax - countdown;
                        int groupStart = 0;
                        int slot = 0;
                        while (pairLength != slot) {
                            int member = 0;
                            while (stride != member) {
                                int team;
                                if ((formatFlags & 0x20) != 0) {
                                    team = levelBytes[groupStart + member];
                                } else {
                                    team = groupStart + member;
                                }
                                if (cellWeights[team * 3] < minRecord) {
                                    member++;
                                    continue;
                                }
                                // With bit 8, the team found second goes first, the same swap as
                                // above.
                                if ((formatFlags & 8) != 0 && (slot & 1) != 0) {
                                    dataBytes[slot] = dataBytes[slot - 1];
                                    dataBytes[slot - 1] = (byte) team;
                                } else {
                                    dataBytes[slot] = (byte) team;
                                }
                                slot++;
                                break;
                            }
                            groupStart += stride;
                        }
                    }
                } else {
                    if (gameType == 256) {
                        if (selectedIndex >= 6) {
                            matchCount = 10;
                        } else {
                            matchCount = 8;
                        }
                    } else {
                        matchCount = 8;
                    }
                    dataBytes = generatePairs(matchCount);
                }
                // Takes the first match that includes playerId. If none does, playerMatch keeps
                // its old value.
                for (int match = 0; match < matchCount; match++) {
                    if (dataBytes[match << 1] == fadeDelay || dataBytes[(match << 1) + 1] == fadeDelay) {
                        playerFixture = match;
                        break;
                    }
                }
            }
            rightSoftKeyLabel = 3;
        } else {
            rightSoftKeyLabel = -1;
        }
        int maxRows;
        int rowHeight;
        if (nameBuffer != null && nameBuffer[0] != -1) {
            // Row heights match the bands drawn in updateBoardScreen. Each extra 22 px band takes
            // 23 px and the row ends with 28. That gives 23 + 23 + 28 = 74 with bit 2, 23 + 28 =
            // 51 without it, and 28 for a single band.
            if ((formatFlags & 2) != 0) {
                maxRows = 3;
                rowHeight = 74;
            } else {
                maxRows = 4;
                rowHeight = 51;
            }
        } else if (nameBuffer == null && (formatFlags & 0xe) == 14) {
            maxRows = 4;
            rowHeight = 51;
        } else {
            maxRows = 6;
            rowHeight = 28;
        }
        scrollTop = 0;
        int rows;
        if (matchCount > maxRows) {
            rows = maxRows;
            // Same centering as initBoardLayout: the player's match is kept at row half whenever
            // the list can scroll that far.
            int half = maxRows >> 1;
            if ((rows & 1) == 0) {
                half--;
            }
            if (playerFixture >= half) {
                if (playerFixture < matchCount - 1 - half) {
                    scrollTop = playerFixture - half;
                } else {
                    scrollTop = matchCount - rows;
                }
            }
        } else {
            rows = matchCount;
        }
        scrollBottom = scrollTop + rows;
        // listExtent here holds the list's bottom edge in pixels, not a row count. The 6 drops the
        // gap after the last 22 px band. Example with 6 rows of 28: the block is 162 px, listTop
        // is 56 and the bottom is 218, centered on y 137.
        cupProgress = (listTop = 137 - (rows * rowHeight - 6 >> 1)) + rows * rowHeight - 6;
        // Rounds are shown counting from 1.
        String roundTitle = new StringBuffer().append(menuTexts[99]).append(' ').append(String.valueOf(fadeMax + 1)).toString();
        switch (gameType) {
            case 512:
            case 2048:
                statusText = formatRoundText(matchCount, countdown, roundTitle);
                break;
            case 1024:
                statusText = new StringBuffer().append(menuTexts[109]).append(' ').toString();
                if (inFirstDivision) {
                    statusText = new StringBuffer().append(statusText).append(String.valueOf(1)).toString();
                } else {
                    statusText = new StringBuffer().append(statusText).append(String.valueOf(2)).toString();
                }
                statusText = new StringBuffer().append(statusText).append(" - ").append(roundTitle).toString();
                break;
            default:
                statusText = roundTitle;
                break;
        }
        ensureLoaded();
    }

    private static final void updateBoard() {
        int visibleRows = scrollBottom - scrollTop;
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        } else {
            if (menuResult == 0) {
                // A zero scheduleMask ends the round. matchPairs and matchResults are cleared so
                // prepareBoard builds the next pairs.
                if (stateStack == 0L) {
                    if ((gameType & 0x500) != 0) {
                        setState(37);
                        fadeMax++;
                    } else if ((formatFlags & 1) != 0) {
                        setState(38);
                        fadeMax++;
                    } else {
                        if ((formatFlags & 0x10) != 0) {
                            if ((formatFlags & 8) != 0) {
                                setState(30);
                            } else {
                                setState(31);
                            }
                        } else {
                            setState(36);
                        }
                        advanceRound(false);
                    }
                    dataBytes = null;
                    nameBuffer = null;
                    initStateStack();
                    return;
                }
                // The player is on side 1 when listed second in the pair, otherwise on side 0.
                int slot = playerFixture << 1;
                activePlayer = 0;
                if (dataBytes[slot + 1] == fadeDelay) {
                    activePlayer = 1;
                }
                opponentIndex = 1 - activePlayer;
                defenseStats[activePlayer] = dataBytes[slot + activePlayer];
                defenseStats[opponentIndex] = dataBytes[slot + opponentIndex];
                openResource("/o");
                readBufferA(0, 23252);
                closeStream();
                readSlotEntry(activePlayer, teamInfo[fadeDelay * 3]);
                readSlotEntry(opponentIndex, teamInfo[defenseStats[opponentIndex] * 3]);
                releaseBuffers();
                buildSlotImage(activePlayer);
                buildSlotImage(opponentIndex);
                setState(43);
                return;
            }
            // 0x8203 is the union of the up and down bits. The number of visible rows stays fixed
            // while scrolling.
            if ((keyState[4] & 0x8203) != 0) {
                if ((keyState[4] & 0x201) != 0 && scrollTop > 0) {
                    scrollTop--;
                } else if ((keyState[4] & 0x8002) != 0 && scrollBottom < matchCount) {
                    scrollTop++;
                }
                scrollBottom = scrollTop + visibleRows;
            }
        }
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(272, titleY);
            drawButton(1, 0, listTop - 25, 292, 0, false);
            drawText(statusText, 160, listTop - 17, 3);
            drawScrollArrows(matchCount, 160, listTop - 10, cupProgress + 2, 1);
            int rowY = listTop;
            for (int row = 0; row < visibleRows; row++) {
                int match;
                // matchResults holds eight bytes per match. Byte 0 is the qualifying team or -1,
                // byte 1 is a status, and bytes 2 to 7 are three value pairs for drawRange.
                int resultOffset = (match = row + scrollTop) << 3;
                byte homeTeam = dataBytes[match << 1];
                byte awayTeam = dataBytes[(match << 1) + 1];
                if (match == playerFixture) {
                    graphics.setColor(10083822);
                } else if (nameBuffer != null && nameBuffer[0] != -1 || (formatFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.fillRect(0, rowY, 320, 22);
                drawTeamFlag(30, rowY + 4, teamInfo[homeTeam * 3 + 1], 0);
                drawText(namePool[homeTeam], 55, rowY + 11, 6);
                drawTeamFlag(269, rowY + 4, teamInfo[awayTeam * 3 + 1], 0);
                drawText(namePool[awayTeam], 265, rowY + 11, 10);
                if (nameBuffer != null) {
                    drawRange(rowY, nameBuffer[resultOffset + 2], nameBuffer[resultOffset + 3]);
                    // The qualifying band is skipped when there is only one match.
                    if (nameBuffer[resultOffset] != -1 && matchCount != 1) {
                        graphics.setColor(13421772);
                        if ((formatFlags & 2) != 0) {
                            rowY += 23;
                            graphics.fillRect(0, rowY, 320, 22);
                            drawText(menuTexts[1], 130, rowY + 11, 10);
                            drawRange(rowY, nameBuffer[resultOffset + 6], nameBuffer[resultOffset + 7]);
                        }
                        rowY += 23;
                        graphics.fillRect(0, rowY, 320, 22);
                        String qualified = new StringBuffer().append(namePool[nameBuffer[resultOffset]]).append(" (Q)").toString();
                        if (nameBuffer[resultOffset + 1] != 0) {
                            // Status 16 adds a third value pair after texts[329]. Any other
                            // nonzero status shows texts[2].
                            if (nameBuffer[resultOffset + 1] == 16) {
                                drawText(qualified, 130, rowY + 11, 10);
                                drawText(menuTexts[329], 190, rowY + 11, 6);
                                drawRange(rowY, nameBuffer[resultOffset + 4], nameBuffer[resultOffset + 5]);
                            } else {
                                drawText("-", 160, rowY + 11, 3);
                                drawText(qualified, 145, rowY + 11, 10);
                                drawText(menuTexts[2], 175, rowY + 11, 6);
                            }
                        } else {
                            drawText(qualified, 160, rowY + 11, 3);
                        }
                    }
                } else {
                    drawText("-", 160, rowY + 11, 3);
                    if ((formatFlags & 0xe) == 14) {
                        rowY += 23;
                        graphics.setColor(13421772);
                        graphics.fillRect(0, rowY, 320, 22);
                        drawText(menuTexts[1], 130, rowY + 11, 10);
                        drawRange(rowY, cellWeights[homeTeam * 3 + 2], cellWeights[awayTeam * 3 + 1]);
                    }
                }
                rowY += 28;
            }
        }
        drawMessages();
    }

    private static final void updatePracticeMenu() {
        handleInput();
        stepInstruction(true);
        drawBackground(0, 6715272);
        drawHintScreen(374, titleY);
        drawItemList(null);
        drawMessages();
    }

    private static final void loadFrameSet() {
        // Mode bit 4 uses frame set 12 and bit 0x10 uses set 13. Any other mode uses set 14, after
        // queuing resources when scheduleMask is zero.
        if ((gameType & 4) != 0) {
            cubeTypes = actionTables[12];
        } else if ((gameType & 0x10) != 0) {
            cubeTypes = actionTables[13];
        } else {
            if (stateStack == 0L) {
                initStateStack();
                pushState(67);
                pushState(41);
                pushState(42);
                if (gameType == 32) {
                    pushState(68);
                } else {
                    pushState(41);
                    pushState(42);
                    pushState(43);
                }
                initGame();
            }
            cubeTypes = actionTables[14];
        }
        initItemList(60);
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = 3;
    }

    private static final void updateOptions() {
        handleInput();
        if (menuResult == 0) {
            // Mode 32 resets the GameState turn counters before entering state 7.
            if (gameType == 32) {
                GameState.adjustedValue = 0;
                GameState.attemptNumber = 1;
                GameState.bestTotal = 0;
            }
            setState(7);
        } else {
            stepInstruction(false);
        }
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(158, titleY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void updateOptionsMenu() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & ~1) != 0) {
            if (gameType == 0) {
                drawBackground(0, 6715272);
                drawHintScreen(308, titleY);
                drawPanelIfActive();
            } else {
                GameState.renderFrame();
                drawOptionScreen(308);
            }
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void updateScoreScreen() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            // listExtent is passed here as the header text index.
            drawHintScreen(cupProgress, titleY);
            drawPanelIfActive();
        }
        drawItemList(null);
        drawMessages();
    }


   private static final void initGrid()
   {
      textBoxes = new int[14];
      // controlTextIds holds two entries per item, one for each of the two rows.
      int base = winType << 1;
      layoutMenuEntry(0, controlTextIds[base], 48, 62, 0, false);
      layoutMenuEntry(1, controlTextIds[base + 1], 135, 62, 0, false);
      leftSoftKeyLabel = -1;
      rightSoftKeyLabel = 3;
   }

   private static final void paintMenu()
   {
      handleInput();
      if(menuResult == 1) {
         setState(-1);
      } else if((keyState[4] & 10252) != 0) {
         if((keyState[4] & 8200) != 0) {
            winType = (winType + 1) % altOffsetY;
         } else if(--winType < 0) {
            winType = altOffsetY - 1;
         }

         int base = winType << 1;
         layoutMenuEntry(0, controlTextIds[base], 48, 62, 0, false);
         layoutMenuEntry(1, controlTextIds[base + 1], 135, 62, 0, false);
      } else {
         scrollMenuEntry(0);
         scrollMenuEntry(1);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         drawButton(1, 0, 6, 297, 0, false);
         drawText(menuTexts[191 + winType], 160, 14, 3);
         drawCursorMarker(winType, 79, 230, 10);
         drawButton(0, 0, 30, 272, 0, false);
         drawText(menuTexts[85], 15, 37, 6);
         drawRowFrame(48, 110, (byte)1);
         drawButton(0, 0, 117, 272, 0, false);
         drawText(menuTexts[84], 15, 124, 6);
         drawRowFrame(135, 197, (byte)1);
      }

      // This area is cleared on every call, not only when dirty, because the entry may have
      // scrolled since the last frame.
      graphics.setColor(7829367);
      graphics.fillRect(0, 48, 320, 62);
      drawMenuItem(0);
      graphics.setColor(7829367);
      graphics.fillRect(0, 135, 320, 62);
      drawMenuItem(1);
      drawMessages();
   }

   private static final void initConfirm()
   {
      if(previousState == 62) {
         reloadAssets(false);
      }

      if(shortMessages != null && menuLabels != null) {
         cubeTypes = actionTables[45];
      } else {
         cubeTypes = actionTables[46];
      }

      initItemList(60);
      rightSoftKeyLabel = 3;
   }

   private static final void paintNotice()
   {
      handleInput();
      stepInstruction(true);
      // Masking off bit 0 means a redrawFlags of exactly 1 skips the static redraw here, while the
      // list and messages below are drawn every time.
      if((redrawFlags & -2) != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(169, titleY);
         drawPanelIfActive();
      }

      drawItemList(null);
      drawMessages();
   }

   private static final void initList()
   {
      textBoxes = new int[7];
      if(activeIndex == 21) {
         // mainIds and altIds hold pairs of first label index and line count. messageId is the
         // base of the title labels for each set.
         cupProgress = mainIds[(winType << 1) + 1];
         layoutMenuEntry(0, mainIds[winType << 1], 61, 180, cupProgress, true);
         messageId = 234;
      } else {
         cupProgress = altIds[(winType << 1) + 1];
         layoutMenuEntry(0, altIds[winType << 1], 61, 180, cupProgress, true);
         messageId = 144;
      }

      leftSoftKeyLabel = -1;
      rightSoftKeyLabel = 3;
   }

   private static final void paintList()
   {
      handleInput();
      if(menuResult == 1) {
         setState(-1);
      } else if((keyState[4] & 10252) != 0) {
         if((keyState[4] & 8200) != 0) {
            winType = (winType + 1) % altOffsetY;
         } else if(--winType < 0) {
            winType = altOffsetY - 1;
         }

         if(activeIndex == 21) {
            cupProgress = mainIds[(winType << 1) + 1];
            layoutMenuEntry(0, mainIds[winType << 1], 61, 180, cupProgress, true);
         } else {
            cupProgress = altIds[(winType << 1) + 1];
            layoutMenuEntry(0, altIds[winType << 1], 61, 180, cupProgress, true);
         }
      } else {
         scrollMenuEntry(0);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         drawButton(1, 0, 30, 297, 0, false);
         drawText(menuTexts[messageId + winType], 160, 38, 3);
         drawCursorMarker(winType, 79, 230, 34);
      }

      graphics.setColor(7829367);
      graphics.fillRect(0, 61, 320, boxHeight);
      if(cupProgress > 1) {
         int firstLabel = textBoxes[0];
         int y = textBoxes[2];

         for(int line = 0; line < cupProgress; ++line) {
            int x = textBoxes[1];
            // some lines carry an icon in front of their text
            switch(firstLabel + line) {
               case 227:
               case 228:
               case 229:
                  graphics.setClip(0, textBoxes[5], 320, textBoxes[6]);
                  graphics.clipRect(x, y, 10, 6);
                  // The arrow image is a strip of 6-pixel frames, and the line number picks the
                  // frame shown in the 10x6 clip.
                  graphics.drawImage(GameState.arrowImage, x, y - line * 6, 20);
                  x = 25;
                  break;
               case 232:
                  graphics.setClip(0, textBoxes[5], 320, textBoxes[6]);
                  GameState.drawRadarBall(x + 2, y + 2);
                  x = 25;
                  break;
               case 233:
                  graphics.setClip(0, textBoxes[5], 320, textBoxes[6]);
                  GameState.drawMarker(x + 2, y + 2, 0);
                  x = 25;
            }

            drawWrappedText(menuTexts[firstLabel + line], '|', x, y, textBoxes[3], 0);
            // Each line advances by its measured text extent plus 8 pixels of gap.
            y += 8 + getTextWidth(menuTexts[firstLabel + line]);
         }
      } else {
         drawMenuItem(0);
      }

      drawRowFrame(61, 61 + boxHeight, (byte)1);
      drawMessages();
   }

   private static final void paintScroll()
   {
      handleInput();
      if(menuResult == 1) {
         setState(-1);
      } else if((keyState[4] & 2052) != 0) {
         // The three pages form a cycle. Stepping back from the top of page 0 goes to page 2, from
         // the top of page 1 to the end of page 0, and from page 2 to the last position of page 1.
         switch(progressMax) {
            case 0:
               if(scrollTop == 0) {
                  progressMax = 2;
               } else {
                  computeVisibleStart(scrollTop);
               }
               break;
            case 1:
               if(scrollTop == 0) {
                  progressMax = 0;
                  computeVisibleStart(entryCount2);
               } else {
                  scrollTop -= 2;
               }
               break;
            default:
               progressMax = 1;
               // Leaves scrollTop at 16, the last start that page 1 steps to in twos, so headings
               // 16 and 17 show.
               scrollTop = 17;
               --scrollTop;
         }
      } else if((keyState[4] & 8200) != 0) {
         // Stepping forward mirrors the cycle: the end of page 0 goes to page 1 at the top, page 1
         // at 16 goes to page 2, and page 2 goes back to the start of page 0.
         switch(progressMax) {
            case 0:
               if(scrollBottom >= entryCount2) {
                  progressMax = 1;
                  scrollTop = 0;
               } else {
                  computeVisibleEnd(scrollBottom);
               }
               break;
            case 1:
               if(scrollTop >= 16) {
                  progressMax = 2;
               } else {
                  scrollTop += 2;
               }
               break;
            default:
               progressMax = 0;
               computeVisibleEnd(0);
         }
      } else if(menuResult == 1) {
         setState(-1);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(0, titleY);
         drawButton(1, 0, 41, 292, 0, false);
         drawCursorMarker(0, 84, 225, 45);
         graphics.setColor(7829367);
         int y = 70;
         switch(progressMax) {
            case 0:
               drawText(menuTexts[238], 160, 48, 3);

               int labelIndex;
               for(int entry = scrollTop; entry < scrollBottom; ++entry) {
                  String prefix = "";
                  String text;
                  // Entry 0 is always the MIDlet name. Label 432 gets the version appended, plus
                  // the build only when that property is present, since getAppProperty returns
                  // null for a missing key.
                  if(entry == 0) {
                     text = midlet.getAppProperty("MIDlet-Name");
                  } else if((labelIndex = entryTable[entry << 1]) == 432) {
                     text = (new StringBuffer()).append(prefix).append(menuTexts[labelIndex]).append(' ').append(midlet.getAppProperty("MIDlet-Version")).toString();
                     String build;
                     if((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                        text = (new StringBuffer()).append(text).append(" - ").append(menuTexts[9]).append(' ').append(build).toString();
                     }
                  } else {
                     text = shortMessages[labelIndex];
                  }

                  // Each row is 10 pixels taller than its text, and the text is drawn at the
                  // vertical middle of the row.
                  boxHeight = getTextWidth(text) + 10;
                  graphics.fillRect(0, y, 320, boxHeight);
                  drawWrappedText(text, '|', 12, y + (boxHeight >> 1), 6, -1);
                  y += boxHeight;
               }
               break;
            case 1:
               drawText(menuTexts[88], 160, 48, 3);
               // at most two headings per page, each followed by its text
               int remaining = 2;

               // Even parts are headings from buttonLabels[44 + n] and odd parts are the texts
               // from menuLabels[n], giving 18 pairs in all. The counter ends the page before a
               // third heading.
               for(int part = scrollTop << 1; part < 36; ++part) {
                  String text;
                  if((part & 1) != 0) {
                     text = menuLabels[part >> 1];
                  } else {
                     if(remaining-- <= 0) {
                        break;
                     }

                     text = shortMessages[44 + (part >> 1)];
                  }

                  boxHeight = getTextWidth(text) + 8;
                  if((part & 1) != 0) {
                     graphics.fillRect(0, y, 320, boxHeight + 8);
                     drawWrappedText(text, '|', 160, y + (boxHeight >> 1), 3, -1);
                     y += boxHeight + 8;
                  } else {
                     graphics.fillRect(0, y, 320, boxHeight);
                     drawWrappedText(text, '|', 12, y + (boxHeight >> 1), 6, -1);
                     y += boxHeight;
                  }
               }
               break;
            default:
               drawText(menuTexts[88], 160, 48, 3);
               boxHeight = getTextWidth(menuTexts[100]) + 32;
               graphics.fillRect(0, 70, 320, boxHeight);
               drawWrappedText(menuTexts[100], '|', 160, 70 + (boxHeight >> 1), 3, -1);
               y = 70 + boxHeight;
         }

         drawRowFrame(70, y, (byte)1);
      }

      drawMessages();
   }

   private static final void initTitle()
   {
      altOffsetY = 0;
      textBoxes = new int[7];
      int labelIndex;
      if(activeIndex == 25) {
         labelIndex = 163;
         leftSoftKeyLabel = -1;
         rightSoftKeyLabel = 3;
      } else if((stateStack & 127L) == (long)previousState) {
         labelIndex = 161;
         leftSoftKeyLabel = -1;
         rightSoftKeyLabel = 3;
      } else {
         leftSoftKeyLabel = 301;
         if(buyUrl == null) {
            labelIndex = 161;
            rightSoftKeyLabel = -1;
         } else {
            labelIndex = 159;
            if(previousState == 26) {
               rightSoftKeyLabel = 124;
            } else {
               rightSoftKeyLabel = 347;
            }
         }
      }

      layoutMenuEntry(0, labelIndex, 60, 130, 0, true);
   }

   private static final void paintLaunch()
   {
      handleInput();
      if(menuResult == -1) {
         scrollMenuEntry(0);
      } else if(buyUrl != null && menuResult == 0) {
         // Any failure of the platform request is ignored, so the state still moves on to 65.
         // Playback is stopped before the request is made.
         try {
            AudioMidlet.stopPlayback();
            midlet.platformRequest(buyUrl);
         } catch (Throwable ignored) {
         }

         setState(65);
      } else {
         setState(-1);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         if(activeIndex == 25) {
            drawHintScreen(162, titleY);
         } else {
            drawHintScreen(160, titleY);
         }

         graphics.setColor(7829367);
         graphics.fillRect(0, 60, 320, boxHeight);
         drawMenuItem(0);
         drawRowFrame(60, 60 + boxHeight, (byte)1);
      }

      drawMessages();
   }

   private static final void initHeader()
   {
      cubeTypes = actionTables[16];
      int labelIndex;
      if(activeIndex == 26) {
         setRowValue(12, 65);
         messageId = 124;
         if(gameType == 32) {
            labelIndex = 24;
         } else {
            labelIndex = 125;
         }
      } else {
         setRowValue(12, 5);
         messageId = 270;
         if(gameType == 32) {
            labelIndex = 29;
         } else {
            labelIndex = 336;
         }
      }

      // '*' marks the cut points of the header text
      if(gameType == 32) {
         statusText = menuTexts[labelIndex];
      } else if(gameType != 0 && (gameType & 148) == 0 && !demoMode) {
         if((gameType & 4107) != 0) {
            statusText = menuTexts[labelIndex].substring(0, menuTexts[labelIndex].lastIndexOf(42)).replace('*', ' ');
         } else {
            statusText = menuTexts[labelIndex].replace('*', ' ');
         }
      } else {
         // The label must contain a '*' here, since indexOf returns -1 otherwise and substring
         // throws.
         statusText = menuTexts[labelIndex].substring(0, menuTexts[labelIndex].indexOf(42));
      }

      boxHeight = getTextWidth(statusText) + 10;
      if(previousState != 62) {
         initItemList(60 + boxHeight + 8);
      } else {
         initItemList(-1);
         // Shift precedence makes this (boxHeight + 8) / 2. With boxHeight 30, listTop grows
         // by 19.
         listTop += boxHeight + 8 >> 1;
      }

      rightSoftKeyLabel = 3;
   }

   private static final void paintHeader()
   {
      handleInput();
      stepInstruction(true);
      if((redrawFlags & -2) != 0) {
         if(previousState != 62) {
            drawBackground(0, 6715272);
            drawHintScreen(messageId, titleY);
            drawBanner(statusText, 63);
         } else {
            GameState.renderFrame();
            drawOptionScreen(messageId);
            drawBanner(statusText, listTop - boxHeight - 5);
         }
      }

      drawItemList(null);
      drawMessages();
   }

   private static final void initGridSize()
   {
      if((gameType & 3840) != 0) {
         gridColumns = 3;
         gridItemCount = 5;
         offeredMask = 62;
         gridLeft = 92;
      } else {
         gridColumns = 3;
         gridItemCount = 6;
         offeredMask = 63;
         gridLeft = 92;
      }

      // Rows needed, rounded up: 5 entries at 3 per row give 2 rows, and so do 6.
      gridRows = gridItemCount / gridColumns;
      if(gridItemCount % gridColumns != 0) {
         ++gridRows;
      }

      rightSoftKeyLabel = 3;
      leftSoftKeyLabel = 301;
      cupProgress = 0;
      winType = 0;
      // A zero start time means a fresh selection, so both sides' picks and ids are cleared and
      // the state stack is rebuilt.
      if(stateStack == 0L) {
         slotData[0] = null;
         slotData[1] = null;
         defenseStats[0] = -1;
         defenseStats[1] = -1;
         attackStats[0] = -1;
         attackStats[1] = -1;
         System.gc();
         initStateStack();
         if(gameType == 2) {
            pushState(27);
         } else if((gameType & 224) != 0) {
            pushState(67);
         }
      } else if(defenseStats[activePlayer] != -1) {
         int previousId = -1;
         if(defenseStats[opponentIndex] != -1) {
            previousId = defenseStats[opponentIndex];
            defenseStats[opponentIndex] = -1;
         } else if(slotData[activePlayer] == null) {
            previousId = defenseStats[activePlayer];
            defenseStats[activePlayer] = -1;
         }

         // move the selection back onto the previously chosen entry
         if(!demoMode && previousId > -1) {
            // Walks the offered-entry mask until offsets[bit*2] equals previousId, counting
            // offered bits passed so that selected ends as that entry's position among the offered
            // ones. previousId must occur at an even index of offsets, or the walk runs past the
            // array.
            for(int bit = 0; previousId != leagueChoices[bit << 1]; ++bit) {
               if((offeredMask & 1 << bit) != 0) {
                  cupProgress = bit;
                  ++winType;
               }
            }
         }
      }

      if(defenseStats[activePlayer] != -1) {
         messageId = 341;
      } else if(gameType == 256) {
         messageId = 340;
      } else {
         messageId = 342;
      }

   }

   private static final void paintGrid()
   {
      handleInput();
      if(menuResult == 1) {
         setState(-1);
      } else if(menuResult == 0) {
         setState(42);
      } else if(!demoMode) {
         moveCursor(gridItemCount, gridColumns, gridRows, true);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(messageId, titleY);
         if(slotData[activePlayer] != null) {
            drawHeaderBar(30, 18, 35, true);
            drawUnitRow(activePlayer, 32, -1, false, false);
         }
         // Each grid row takes 54 pixels, so 2 rows fill 108.
         int gridHeight = gridRows * 54;
         graphics.setColor(7829367);
         graphics.fillRect(0, 80, 320, gridHeight);
         drawRowFrame(80, gridHeight + 80, (byte)3);
         int x = gridLeft;
         int y = 87;
         int bit = 0;
         int shown = 0;

         // offeredMask is a bit mask of the entries that are offered
         while(shown < gridItemCount) {
            if((offeredMask & 1 << bit) != 0) {
               if(winType == shown) {
                  cupProgress = bit;
                  graphics.setColor(15658734);
                  graphics.drawRect(x - 3, y - 3, 41, 45);
                  graphics.setColor(13369361);
                  graphics.drawRect(x - 2, y - 2, 39, 43);
               }

               graphics.setColor(6715238);
               graphics.drawRect(x - 1, y - 1, 37, 41);
               graphics.setClip(x, y, 36, 40);
               // leagueBadges is a vertical strip of 40-pixel frames, so shifting it up by bit * 40
               // inside the 36x40 clip shows that entry's frame.
               graphics.drawImage(leagueBadges, x, y - bit * 40, 20);
               if(demoMode && bit != 0) {
                  int overlayY = y;

                  do {
                     graphics.drawImage(lockImage, x, overlayY, 20);
                     overlayY += 12;
                  } while(overlayY < y + 40);
               }

               // Restores the full 320x240 clip so later drawing is not confined to the last cell.
               graphics.setClip(0, 0, 320, 240);
               ++shown;
               if(shown % gridColumns != 0) {
                  x += 50;
               } else {
                  x = gridLeft;
                  // A short last row is shifted by half a column step (25 of 50) to centre it. For
                  // 5 entries in rows of 3 the x positions are 92, 142, 192, then 117, 167.
                  if(gridItemCount - shown < gridColumns) {
                     x += 25;
                  }

                  y += 54;
               }
            }

            ++bit;
         }

         drawButton(1, 0, 61, 292, 0, false);
         drawCursorMarker(winType, 84, 225, 65);
         // offsets holds pairs of id and label index, and cupProgress is the bit of the selected
         // entry.
         int nameIndex = leagueChoices[(cupProgress << 1) + 1];
         drawText(menuTexts[nameIndex], 160, 69, 3);
      }

      drawMessages();
   }

   private static final void initItemPicker()
   {
      leftSoftKeyLabel = 301;
      rightSoftKeyLabel = 3;
      if(attackStats[opponentIndex] != -1) {
         if((gameType & 20) != 0) {
            winType = attackStats[activePlayer];
            attackStats[activePlayer] = -1;
            slotData[activePlayer] = null;
            cornerImages = null;
         } else {
            winType = attackStats[opponentIndex];
            cornerImages[opponentIndex] = null;
         }

         attackStats[opponentIndex] = -1;
         slotData[opponentIndex] = null;
      } else if(attackStats[activePlayer] != -1 && defenseStats[opponentIndex] == -1) {
         winType = attackStats[activePlayer];
         attackStats[activePlayer] = -1;
         slotData[activePlayer] = null;
         cornerImages = null;
      } else {
         winType = 0;
      }

      // messageId picks the hint label. While the active player has no id, the list comes from
      // its own result; otherwise it comes from the away side's.
      if(attackStats[activePlayer] == -1) {
         messageId = 342;
         loadItemList(defenseStats[activePlayer]);
      } else {
         messageId = 341;
         loadItemList(defenseStats[opponentIndex]);
      }

      // ten entries per row, four rows visible
      gridRows = teamPoolSize / 10;
      if(teamPoolSize % 10 != 0) {
         ++gridRows;
      }

      int rowCount;
      if(!demoMode) {
         rowCount = gridRows;
      } else {
         rowCount = 1;
      }

      if(rowCount > 4) {
         // The window starts at the selected entry's row but is pulled back so it never runs past
         // the end. With teamPoolSize 57 (6 rows) and selected 45, scrollTop becomes 40, then 40 + 40
         // > 57 pulls it to 20, so entries 20..56 show.
         if((scrollTop = winType / 10 * 10) + 40 > teamPoolSize) {
            scrollTop = (rowCount - 4) * 10;
         }
      } else {
         scrollTop = 0;
      }

      // scrollBottom is scrollTop + 40 capped at teamPoolSize, so it is never beyond the last entry.
      if((scrollBottom = scrollTop + 40) > teamPoolSize) {
         scrollBottom = teamPoolSize;
      }
   }

   private static final void paintPage()
   {
      handleInput();
      if(menuResult == 1) {
         setState(-1);
      } else if(menuResult == 0) {
         // The first pick goes to the active player's slot and a second pick, once that slot is
         // filled, goes to the away side.
         if(slotData[activePlayer] == null) {
            attackStats[activePlayer] = winType;
            setPlayer(activePlayer, attackStats[activePlayer]);
            if((gameType & 3840) != 0) {
               setState(35);
            } else if((gameType & 20) != 0) {
               attackStats[opponentIndex] = attackStats[activePlayer];
               setPlayer(opponentIndex, attackStats[opponentIndex]);
               setState(13);
            } else if((gameType & 96) != 0) {
               attackStats[opponentIndex] = 0;
               openResource("/m");
               readBufferA(1511, 919);
               // Reads a big-endian 16-bit id one byte after offsetTable[7]. Bytes 0x01 0x2C give
               // 300. Buffers are released before the next resource is opened.
               int offsetIndex = sectionOffsets[7] + 1;
               int entryId = (assetData[offsetIndex] & 255) << 8 | assetData[offsetIndex + 1] & 255;
               releaseBuffers();
               openResource("/o");
               readBufferA(0, 23252);
               readSlotEntry(opponentIndex, entryId);
               releaseBuffers();
               buildSlotImage(opponentIndex);
               pushState(42);
               if(gameType == 32) {
                  setState(68);
               } else {
                  setState(44);
               }
            } else {
               setState(41);
            }
         } else {
            attackStats[opponentIndex] = winType;
            setPlayer(opponentIndex, attackStats[opponentIndex]);
            setState(43);
         }

         // Frees the list once a pick is made. The return skips the redraw because the state has
         // already changed.
         statPool = null;
         return;
      } else if(!demoMode) {
         moveCursor(teamPoolSize, 10, gridRows, false);
      } else if(demoType != 1) {
         moveCursor(7, 10, 1, false);
      } else {
         moveCursor(2, 10, 1, false);
      }

      if(redrawFlags != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(messageId, titleY);
         drawHeaderBar(30, 18, 35, true);
         drawStatPanel();
         if(slotData[activePlayer] == null) {
            drawUnitRow(activePlayer, 32, -1, true, true);
         } else {
            drawUnitRow(activePlayer, 32, -1, false, true);
            drawUnitRow(opponentIndex, 32, -1, true, true);
         }

         drawButton(1, 0, 105, 292, 0, false);
         drawText(namePool[winType << 1], 160, 113, 3);
         drawCursorMarker(winType, 79, 230, 109);
         int listHeight;
         // Rows are 22 pixels tall and at most 4 show, so the list is capped at 88.
         if(gridRows > 4) {
            listHeight = 88;
         } else {
            listHeight = 22 * gridRows;
         }

         drawRowFrame(124, listHeight + 124, (byte)0);
         graphics.setColor(7829367);
         graphics.fillRect(0, 124, 320, listHeight);

         for(int slot = 0; slot + scrollTop < teamPoolSize && slot + scrollTop < scrollBottom; ++slot) {
            int itemIndex = slot + scrollTop;
            int x = 19 + 29 * (slot % 10);
            int y = 128 + 22 * (slot / 10);
            // Marks the entry already chosen for side 0 when both sides pick from the same list.
            if(attackStats[0] == itemIndex && defenseStats[0] == defenseStats[1]) {
               graphics.setColor(15658734);
               graphics.drawRect(x - 3, y - 3, 26, 19);
               graphics.setColor(13369361);
               graphics.drawRect(x - 2, y - 2, 24, 17);
               graphics.setColor(6684672);
               graphics.drawRect(x - 1, y - 1, 22, 15);
            }

            if(winType == itemIndex) {
               graphics.setColor(13421772);
               graphics.drawRect(x - 2, y - 2, 24, 17);
            }

            // bestScores holds 5 ints per entry, and the second of them is passed to drawTeamFlag.
            drawTeamFlag(x, y, statPool[itemIndex * 5 + 1], 0);
            // in demo mode only the first entries are available
            if(demoMode && (demoType != 1 && slot >= 7 || demoType == 1 && slot >= 2)) {
               graphics.setClip(x + 1, y + 1, 19, 12);
               graphics.drawImage(lockImage, x + 1, y + 1, 20);
               graphics.setClip(0, 0, 320, 240);
            }
         }

         drawScrollArrows(teamPoolSize, 308, 111, listHeight + 124 + 5, 4);
      }

      drawMessages();
   }

   private static final void loadAssets()
   {
      // Without units, kitCycle and the column mapping start from their defaults.
      if(slots == null) {
         kitCycle = 1;
         kitChoice[0] = 0;
         kitChoice[1] = 1;
      }

      if(kitImages == null) {
         openResource("/o");
         kitImages = new Image[8];
         auxBuffer = new byte[132];
         int firstId = slotData[0][0] + 1;
         int secondId = slotData[1][0] + 1;
         // auxBuffer holds two 66-byte records: side 0 at offset 0 and side 1 at offset 66. The
         // lower id is always read first, and equal ids are read once and copied into both halves.
         if(firstId >= secondId) {
            System.arraycopy(readBytes(secondId, 66), 0, auxBuffer, 66, 66);
            if(secondId == firstId) {
               System.arraycopy(auxBuffer, 66, auxBuffer, 0, 66);
            } else {
               System.arraycopy(readBytes(firstId, 66), 0, auxBuffer, 0, 66);
            }
         } else {
            System.arraycopy(readBytes(firstId, 66), 0, auxBuffer, 0, 66);
            System.arraycopy(readBytes(secondId, 66), 0, auxBuffer, 66, 66);
         }

         closeStream();
         openResource("/q");
         // The two reads take consecutive byte ranges (0..681, then 682..930). Frames 0, 1, 4, 5
         // come from the first and 2, 3, 6, 7 from the second.
         readBufferA(0, 682);
         kitImages[0] = loadImageChunk(56, 0, 33);
         kitImages[1] = loadImageChunk(56, 33, 33);
         kitImages[4] = loadImageChunk(56, 66, 33);
         kitImages[5] = loadImageChunk(56, 99, 33);
         readBufferA(682, 249);
         kitImages[2] = loadImageChunk(50, 0, 27);
         kitImages[3] = loadImageChunk(50, 33, 27);
         kitImages[6] = loadImageChunk(50, 66, 27);
         kitImages[7] = loadImageChunk(50, 99, 27);
         releaseBuffers();
         System.gc();
      }

      rightSoftKeyLabel = 3;
      leftSoftKeyLabel = 301;
   }

    private static final void updateSelectorScreen() {
        handleInput();
        if (menuResult == 1) {
            // Drop the frame images and units before gc so the memory can be reclaimed before the
            // previous state resumes.
            kitImages = null;
            slots = null;
            System.gc();
            // For gameTypes above 128 the away side's data, image and id are also discarded, with
            // -1 marking the id slot empty.
            if (gameType > 128) {
                slotData[opponentIndex] = null;
                cornerImages[opponentIndex] = null;
                attackStats[opponentIndex] = -1;
            }
            setState(-1);
            return;
        }
        if (menuResult == 0) {
            if (gameType == 128) {
                setState(13);
            }
            else {
                setState(44);
            }
        }
        else if ((keyState[4] & 0x280C) != 0x0) {
            if ((keyState[4] & 0x2008) != 0x0) {
                --GameScreen.kitCycle;
            }
            else if ((keyState[4] & 0x804) != 0x0) {
                ++GameScreen.kitCycle;
            }
            // kitChoice[0] is bit 1 of kitCycle and kitChoice[1] is bit 1 of kitCycle+1, so
            // stepping kitCycle 0,1,2,3 gives the pairs 0/0, 0/1, 1/1, 1/0 and then repeats. The
            // arithmetic shift keeps this working for negative kitCycle too.
            GameScreen.kitChoice[0] = (GameScreen.kitCycle >> 1 & 0x1);
            GameScreen.kitChoice[1] = (GameScreen.kitCycle + 1 >> 1 & 0x1);
        }
        if (bonusIndex % 2 == 0) {
            // Advances once every second frame and wraps 0..5, matching the six frames per strip
            // drawn below.
            GameScreen.cupProgress = ++GameScreen.cupProgress % 6;
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(343, GameScreen.titleY);
            drawHeaderBar(30, 18, 35, true);
            drawStatPanel();
            drawUnitRow(0, 32, -1, false, true);
            drawUnitRow(1, 32, -1, false, true);
            drawButton(1, 0, 105, 292, 0, false);
            drawText(GameScreen.menuTexts[431], 160, 113, 3);
            drawCursorMarker(GameScreen.winType, 85, 224, 109);
            GameScreen.graphics.setColor(7829367);
            GameScreen.graphics.fillRect(0, 124, 320, 60);
            drawRowFrame(124, 184, (byte)3);
        }
        drawText(GameScreen.menuTexts[363 + GameScreen.kitChoice[0]], 50, 144 - 10, 24);
        drawText(GameScreen.menuTexts[363 + GameScreen.kitChoice[1]], 270, 144 - 10, 20);
        GameScreen.graphics.setColor(15654331);
        GameScreen.graphics.fillRect(70, 130, 32, 40);
        GameScreen.graphics.fillRect(218, 130, 32, 40);
        GameScreen.graphics.setColor(12298888);
        GameScreen.graphics.drawRect(70, 130, 32, 40);
        GameScreen.graphics.drawRect(218, 130, 32, 40);
        GameScreen.graphics.drawImage(kitImages[2 + GameScreen.kitChoice[0]], 40, 149, 17);
        GameScreen.graphics.drawRegion(kitImages[6 + GameScreen.kitChoice[1]], 0, 0, 19, 28, 2, 280, 149, 17);
        // animated strips: clip to one 33 px frame and shift the strip upward
        GameScreen.graphics.setClip(77, 133, 17, 33);
        GameScreen.graphics.drawImage(kitImages[0 + GameScreen.kitChoice[0]], 77, 133 - GameScreen.cupProgress * 33, 20);
        GameScreen.graphics.setClip(226, 133, 17, 33);
        GameScreen.graphics.drawImage(kitImages[4 + GameScreen.kitChoice[1]], 226, 133 - GameScreen.cupProgress * 33, 20);
        // Restore the full 320x240 clip, or the later drawing would stay confined to the last
        // strip window.
        GameScreen.graphics.setClip(0, 0, 320, 240);
        drawMessages();
    }

    private static final void initPreMatchMenu() {
        // The state stack is built only on the first entry (stateStack 0). Later entries keep
        // the states already pushed.
        if (GameScreen.stateStack == 0L) {
            initStateStack();
            if (gameType == 4096) {
                pushState(78);
                pushState(82);
                pushState(43);
            }
            else {
                if (gameType == 64) {
                    pushState(67);
                }
                else {
                    pushState(27);
                }
                pushState(41);
                pushState(42);
                if (gameType != 64) {
                    pushState(41);
                    pushState(42);
                    pushState(43);
                }
            }
        }
        if (GameScreen.slots == null) {
            initLevel();
        }
        setRowValue(20, 7);
        GameScreen.cubeTypes = actionTables[11];
        boolean enough;
        if ((gameType & 0xF00) != 0x0) {
            int alive = 0;
            // Counts live units among the 11 slots starting at indexBase. With fewer than 7 alive,
            // row 0 switches to action 77 instead of 20.
            int t = 11;
            while (t-- > 0) {
                if (!GameScreen.slots[GameScreen.indexBase + t].dead) {
                    ++alive;
                }
            }
            enough = (alive >= 7);
        }
        else {
            enough = true;
        }
        if (enough) {
            GameScreen.cubeTypes[0] = 20;
        }
        else {
            GameScreen.cubeTypes[0] = 77;
        }
        initItemList(60);
        rightSoftKeyLabel = 3;
    }

    private static final void updatePreMatchMenu() {
        handleInput();
        if (gameType == 64 && (keyState[4] & 0x40) != 0x0) {
            clearSlots2();
            setState(-1);
            return;
        }
        stepInstruction(true);
        // Masking off bit 0 means the full backdrop is redrawn only when redrawFlags is 2 or more
        // (or negative), not when it is exactly 1.
        if ((redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(274, GameScreen.titleY);
            drawPanelIfActive();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void resetState() {
        GameScreen.winType = 0;
        GameScreen.leftSoftKeyLabel = -1;
        rightSoftKeyLabel = 3;
        GameScreen.scrollTop = 0;
        GameScreen.scrollBottom = 8;
        // -1 means no first pick is held, and the highlight color matches that unheld state.
        GameScreen.pickedSlot = -1;
        GameScreen.highlightColor = 14483473;
        GameScreen.showDelayBars = false;
    }

    private static final void handleTileSelection() {
        handleInput();
        if ((keyState[4] & 0x40) != 0x0) {
            setState(-1);
        }
        else if ((keyState[4] & 0x1010) != 0x0) {
            if (GameScreen.pickedSlot == -1) {
                GameScreen.pickedSlot = GameScreen.winType;
                GameScreen.highlightColor = 8960972;
            }
            else {
                if (GameScreen.pickedSlot != GameScreen.winType) {
                    final int slotR = GameScreen.winType + GameScreen.indexBase;
                    final int slotA = GameScreen.pickedSlot + GameScreen.indexBase;
                    // both picks on the same side of the 11-slot boundary: plain swap
                    if (GameScreen.pickedSlot < 11 ^ GameScreen.winType >= 11) {
                        swapSlots(slotA, slotR);
                    }
                    else {
                        Unit first;
                        Unit second;
                        // From here on, first is always the pick below 11 and second the pick at
                        // 11 or above, whichever was chosen first.
                        if (GameScreen.pickedSlot < 11) {
                            first = GameScreen.slots[slotA];
                            second = GameScreen.slots[slotR];
                        }
                        else {
                            first = GameScreen.slots[slotR];
                            second = GameScreen.slots[slotA];
                        }
                        // Returning early keeps the first pick held, because pickedSlot is reset
                        // only after a completed action.
                        if (second.substitutionRole == 2) {
                            return;
                        }
                        if (first.dead || second.dead) {
                            return;
                        }
                        // With no GameState units, cross-side picks are also plain swaps and
                        // pairing is not used.
                        if (GameState.units == null) {
                            swapSlots(slotA, slotR);
                        }
                        else if (first.substitutionPartner != null) {
                            if (second.substitutionPartner != first) {
                                return;
                            }
                            first.substitutionRole = 0;
                            first.substitutionPartner = null;
                            second.substitutionRole = 0;
                            second.substitutionPartner = null;
                            --GameScreen.ballIndex;
                        }
                        else {
                            // A new pair needs both units unpaired and at most three pairs already.
                            // Links are set both ways, with substitutionRole 2 on first and 1 on
                            // second.
                            if (second.substitutionPartner != null) {
                                return;
                            }
                            if (GameScreen.ballIndex >= 3) {
                                return;
                            }
                            first.substitutionRole = 2;
                            first.substitutionPartner = second;
                            second.substitutionRole = 1;
                            second.substitutionPartner = first;
                            ++GameScreen.ballIndex;
                        }
                    }
                }
                GameScreen.pickedSlot = -1;
                GameScreen.highlightColor = 14483473;
            }
        }
        else {
            scrollList();
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(48, GameScreen.itemOffset);
        }
        drawSquadScreen((byte)3);
        // Highlight mask for the current and held picks. With pickedSlot -1, Java masks the shift
        // count, so 1 << -1 is 1 << 31 and only the sign bit is added.
        drawSkillIcons(activePlayer, 43, 73, 1 << GameScreen.winType | 1 << GameScreen.pickedSlot, false);
        drawMessages();
    }

    private static final void initEditState() {
        // Entry word layout used here: bit 12 flags the header row, bits 8-11 and 2-5 are 4-bit
        // values, bits 6-7 are shown as row 0 option, and bits 0-1 are the selected option.
        // Example: 0x0105 has bit 12 clear, gives level (0x105 >> 2) & 0xF = 1, selects row 2 and
        // option 1.
        int entry = GameScreen.slotData[activePlayer][2];
        int level;
        if ((entry & 0x1000) != 0x0) {
            level = (entry >> 8 & 0xF);
            GameScreen.winType = 0;
        }
        else {
            level = (entry >> 2 & 0xF);
            GameScreen.winType = level + 1;
        }
        // Eleven rows of five shorts each: label index (-1 means build the text from formationLabels),
        // id, option count, current option, and slide offset. Row 0 is the header, and rows 1..10 start
        // at (i+1)*5.
        GameScreen.cubeTypes = new short[55];
        GameScreen.cubeTypes[0] = 101;
        GameScreen.cubeTypes[1] = (short)(entry >> 8 & 0xF);
        GameScreen.cubeTypes[2] = 1;
        GameScreen.cubeTypes[3] = (short)(entry >> 6 & 0x3);
        GameScreen.cubeTypes[4] = 0;
        for (int i = 0; i < 10; ++i) {
            final int mi = (i + 1) * 5;
            GameScreen.cubeTypes[mi] = -1;
            GameScreen.cubeTypes[mi + 1] = (short)i;
            GameScreen.cubeTypes[mi + 2] = (short)GameScreen.formationCounts[i];
            if (GameScreen.winType == i + 1) {
                GameScreen.cubeTypes[mi + 3] = (short)(entry & 0x3);
            }
            else {
                GameScreen.cubeTypes[mi + 3] = 0;
            }
            GameScreen.cubeTypes[mi + 4] = 0;
        }
        // Seven rows are visible and the selected row is kept inside the window. For example,
        // selection 10 gives scrollTop 4 and scrollBottom 11.
        GameScreen.scrollBottom = (GameScreen.scrollTop = Engine.max(0, GameScreen.winType - 6)) + 7;
        (GameScreen.textBoxes = new int[7])[0] = level + 128;
        GameScreen.textBoxes[1] = 163;
        GameScreen.textBoxes[2] = 135;
        GameScreen.textBoxes[3] = 20;
        GameScreen.textBoxes[4] = getTextWidth(GameScreen.menuTexts[GameScreen.textBoxes[0]]);
        GameScreen.textBoxes[5] = 135;
        GameScreen.textBoxes[6] = 82;
        GameScreen.stateTicks = 40;
        GameScreen.leftSoftKeyLabel = -1;
        rightSoftKeyLabel = 3;
    }

    private static final void updateListSelection() {
        final int base = 5 * GameScreen.winType;
        handleInput();
        if (menuResult == 1) {
            setState(-1);
        }
        else if (((keyState[4] & 0x201) != 0x0 && GameScreen.winType > 0) || ((keyState[4] & 0x8002) != 0x0 && GameScreen.winType < 10)) {
            AudioMidlet.playTrack(1, false);
            if (GameScreen.winType != 0) {
                // The old row's option is reset to 0 when leaving it, and the low-bit field was
                // cleared with it above, so the two stay in step.
                GameScreen.cubeTypes[base + 3] = 0;
            }
            if ((keyState[4] & 0x8002) != 0x0 && GameScreen.winType < 10) {
                ++GameScreen.winType;
                // Rows run 0..10. The window scrolls only while its bottom is below 11, so it
                // stops at rows 4..10.
                if (GameScreen.scrollBottom < 11 && GameScreen.winType == GameScreen.scrollBottom) {
                    GameScreen.scrollBottom = ++GameScreen.scrollTop + 7;
                }
            }
            else if ((keyState[4] & 0x201) != 0x0 && GameScreen.winType > 0) {
                --GameScreen.winType;
                if (GameScreen.scrollTop > 0 && GameScreen.winType < GameScreen.scrollTop) {
                    --GameScreen.scrollTop;
                    GameScreen.scrollBottom = GameScreen.scrollTop + 7;
                }
            }
            final int pos = 5 * GameScreen.winType;
            final int id = GameScreen.cubeTypes[pos + 1];
            // Keeps only bits 6-11 of the entry. This clears both the bit-12 flag and the bits 0-5
            // field before the new row is encoded.
            GameScreen.slotData[activePlayer][2] &= 0xFC0;
            if (GameScreen.winType == 0) {
                GameScreen.slotData[activePlayer][2] |= 0x1000;
            }
            else {
                // The row id goes into bits 2-5, so ids must stay below 16 or they spill into bits
                // 6-7.
                GameScreen.slotData[activePlayer][2] |= id << 2;
            }
            GameScreen.formationLayouts[activePlayer] = buildPathData(activePlayer);
            GameScreen.textBoxes[0] = id + 128;
            GameScreen.textBoxes[2] = 135;
            GameScreen.textBoxes[4] = getTextWidth(GameScreen.menuTexts[GameScreen.textBoxes[0]]);
            GameScreen.stateTicks = 40;
        }
        else if ((keyState[4] & 0x280C) != 0x0 && GameScreen.cubeTypes[base + 2] > 1) {
            int step = GameScreen.cubeTypes[base + 3];
            if ((keyState[4] & 0x804) != 0x0) {
                if (step > 0) {
                    --step;
                }
                else {
                    // Stepping back from option 0 wraps to the last option. For example, with 3
                    // options, 0 becomes 2.
                    step = GameScreen.cubeTypes[base + 2] - 1;
                }
            }
            else {
                ++step;
                step %= GameScreen.cubeTypes[base + 2];
            }
            // Only the two low bits are replaced, so option counts above 4 would carry into the id
            // field.
            GameScreen.slotData[activePlayer][2] = (GameScreen.slotData[activePlayer][2] & 0xFFFFFFFC | step);
            GameScreen.formationLayouts[activePlayer] = buildPathData(activePlayer);
            GameScreen.cubeTypes[base + 3] = (short)step;
        }
        else {
            scrollMenuEntry(0);
        }
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(47, GameScreen.itemOffset);
            drawHeaderBar(25, 18, 35, true);
            drawUnitRow(0, 27, -1, false, false);
            drawUnitRow(1, 27, -1, false, false);
            GameScreen.graphics.setColor(7829367);
            GameScreen.graphics.fillRect(0, 47, 320, 53);
            drawRowFrame(47, 100, (byte)0);
            drawButton(1, 320, 115, 141, 6, true);
            drawText(GameScreen.menuTexts[103], 234, 122, 3);
            drawPanelBox(162, 134, 156, 84);
        }
        int y = 115;
        int r = GameScreen.scrollTop;
        while (r < GameScreen.scrollBottom) {
            final int off = r * 5;
            int val = GameScreen.cubeTypes[off + 4];
            int mode;
            // Rows with no options are drawn in the disabled style (mode 2) and never animate.
            if (GameScreen.cubeTypes[off + 2] == 0) {
                mode = 2;
            }
            else if (r == GameScreen.winType) {
                mode = 1;
                if (val < 6) {
                    // The selected row slides out toward 6 by about 52% of the remaining gap each
                    // frame: 0 -> 3 -> 4 -> 5, and there it stays, since (6-5)*133 >> 8 is 0.
                    val += (6 - val) * 133 >> 8;
                }
            }
            else {
                mode = 0;
                if (val > 0) {
                    // Rows that are not selected slide back by 2 per frame while their offset is
                    // positive.
                    val -= 2;
                }
            }
            drawButton(mode, 0, y, 141, val, false);
            String text;
            if (GameScreen.cubeTypes[off] != -1) {
                text = GameScreen.menuTexts[GameScreen.cubeTypes[off]];
            }
            else {
                // Rows without a label show the three formationLabels bytes at id*3 joined by '-'.
                final int k = GameScreen.cubeTypes[off + 1] * 3;
                text = new StringBuffer().append(String.valueOf((int)GameScreen.formationLabels[k])).append('-').append(String.valueOf((int)GameScreen.formationLabels[k + 1])).append('-').append(String.valueOf((int)GameScreen.formationLabels[k + 2])).toString();
            }
            if (GameScreen.cubeTypes[off + 2] > 1) {
                int k2 = 0;
                // Multi-option rows append the option as a letter, so option 0 shows as 'A' and
                // option 2 as 'C'.
                final char letter = (char)('A' + GameScreen.cubeTypes[off + 3]);
                text = new StringBuffer().append(text).append(' ').append(letter).toString();
                drawCursorMarker(r, val + 49, val + 100, y + 4);
            }
            drawText(text, val + 80, y + 8, 3);
            // The offset is stored back per row so the slide continues on the next frame.
            GameScreen.cubeTypes[off + 4] = (short)val;
            y += 15;
            ++r;
        }
        if (GameScreen.redrawFlags != 0) {
            drawSkillIcons(0, 44, 73, 0, false);
            drawSkillIcons(1, 276, 73, 0, true);
            drawScrollArrows(11, 160, 106, 221, 1);
        }
        GameScreen.graphics.setColor(2236962);
        GameScreen.graphics.fillRect(162, 134, 156, 84);
        drawMenuItem(0);
        drawMessages();
    }

    private static final void initTitleScreen() {
        if (GameScreen.previousState == 62) {
            reloadAssets(true);
        }
        GameScreen.cubeTypes = actionTables[26];
        initItemList(60);
        rightSoftKeyLabel = 3;
    }

    private static final void updatePageList() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(127, GameScreen.titleY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void initPageList() {
        if (GameScreen.menuResult == -1) {
            reloadAssets(true);
        }
        if (GameScreen.demoMode && GameScreen.demoType != 2) {
            GameScreen.cubeTypes = actionTables[28];
        }
        else {
            GameScreen.cubeTypes = actionTables[27];
        }
        setRowSelected(63, GameScreen.demoMode && GameScreen.demoType == 0);
        setRowKey(63, GameScreen.periodBreakLabel);
        initItemList(90);
        rightSoftKeyLabel = -1;
    }

    private static final void updateLinkScreen() {
        handleInput();
        if (buyUrl != null && GameScreen.menuResult == 0 && GameScreen.cubeTypes[GameScreen.winType] == 0) {
            try {
                // Playback stops before the platform request. Any failure is ignored, and the
                // screen moves to state 65 either way.
                AudioMidlet.stopPlayback();
                GameScreen.midlet.platformRequest(buyUrl);
            }
            catch (Throwable t) {}
            setState(65);
        }
        else {
            stepInstruction(true);
        }
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(GameScreen.periodBreakTitle, GameScreen.titleY);
            drawTeamScreen();
            drawScoreBox();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void finishTransition() {
        if (GameScreen.menuResult == -1) {
            // Only when displayFlags bit 1 is clear: jingle 12 plays if bit 0 equals activePlayer,
            // otherwise 13.
            if (gameType != 128 && (GameState.displayFlags & 0x2) == 0x0) {
                if ((GameState.displayFlags & 0x3) == GameScreen.activePlayer) {
                    AudioMidlet.playJingle(12);
                }
                else {
                    AudioMidlet.playJingle(13);
                }
            }
            reloadAssets(true);
            GameScreen.leftSoftKeyLabel = 0x12D;
            rightSoftKeyLabel = -1;
        }
        else {
            GameScreen.leftSoftKeyLabel = -1;
            rightSoftKeyLabel = 3;
        }
    }

    private static final void drawScoreTable() {
        handleInput();
        if (GameScreen.menuResult == 0) {
            setState(52);
        }
        else if (GameScreen.menuResult == 1) {
            setState(-1);
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(271, GameScreen.titleY);
            drawTeamScreen();
            drawScoreBox();
            drawSeparator(87);
            int y = 90;
            int k = 0;
            while (k < 18) {
                // bonusValues holds triples of home count, away count and label index, and six
                // rows are read (k = 0, 3 ... 15).
                int countA = GameState.bonusValues[k];
                int countB = GameState.bonusValues[k + 1];
                String suffix;
                if (k != 0) {
                    suffix = "";
                }
                else {
                    // first row is shown as percentages
                    if (countA == 0 && countB == 0) {
                        // When both counts are zero, 50/50 is shown, which avoids dividing by
                        // zero. Otherwise 3 and 1 become 75 and 25, and the away share is taken as
                        // the remainder so the pair always sums to 100.
                        countB = (countA = 50);
                    }
                    else {
                        countA = countA * 100 / (countA + countB);
                        countB = 100 - countA;
                    }
                    suffix = " %";
                }
                // Because k steps by 3, its low bit alternates from row to row and gives striped
                // rows.
                if ((k & 0x1) != 0x0) {
                    GameScreen.graphics.setColor(7829367);
                }
                else {
                    GameScreen.graphics.setColor(13421772);
                }
                GameScreen.graphics.fillRect(0, y, 320, 20);
                // Each row is 20 px tall, and the text is centred 10 px down.
                y += 10;
                drawText(GameScreen.menuTexts[GameState.bonusValues[k + 2]], 160, y, 3);
                drawText(new StringBuffer().append(countA).append(suffix).toString(), 40, y, 3);
                drawText(new StringBuffer().append(countB).append(suffix).toString(), 280, y, 3);
                y += 10;
                k += 3;
            }
            drawSeparator(y);
        }
        drawMessages();
    }

    private static final void drawPlayerList() {
        handleInput();
        if (GameScreen.menuResult == 1) {
            setState(-1);
            return;
        }
        // The list shows six entries at a time, bounded by the sum of the two counters.
        if ((keyState[4] & 0x201) != 0x0 && GameScreen.scrollTop > 0) {
            --GameScreen.scrollTop;
            GameScreen.scrollBottom = GameScreen.scrollTop + 6;
        }
        else if ((keyState[4] & 0x8002) != 0x0 && GameScreen.scrollBottom < GameState.counters[0] + GameState.counters[1]) {
            ++GameScreen.scrollTop;
            GameScreen.scrollBottom = GameScreen.scrollTop + 6;
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(165, GameScreen.titleY);
            drawTeamScreen();
            drawScoreBox();
            int i = GameScreen.scrollTop;
            if (GameState.entities[i] != null) {
                drawSeparator(95);
                int y = 98;
                while (true) {
                    // entityFlags holds two bytes per entity: a code read unsigned, and the side
                    // it is listed under.
                    final int code = GameState.entityFlags[i << 1] & 0xFF;
                    final byte side = GameState.entityFlags[(i << 1) + 1];
                    GameScreen.graphics.setColor(13421772);
                    GameScreen.graphics.fillRect(0, y, 180, 18);
                    GameScreen.graphics.setColor(7829367);
                    GameScreen.graphics.fillRect(180, y, 140, 18);
                    GameScreen.graphics.drawImage(cornerImages[side], 22, y + 2, 20);
                    String entryLabel = GameState.entities[i].label;
                    // When the listed side differs from the entity's own side, label 166 is
                    // appended in brackets.
                    if (side != GameState.entities[i].side) {
                        entryLabel = new StringBuffer().append(entryLabel).append(" ( ").append(GameScreen.menuTexts[166]).append(" )").toString();
                    }
                    drawText(entryLabel, 50, y + 9, 6);
                    String countText;
                    // Codes of 128 and up are shown as code-128 followed by " +". For example, 131
                    // shows "3 ' +".
                    if (code >= 128) {
                        countText = new StringBuffer().append(code - 128).append(" ' +").toString();
                    }
                    else {
                        countText = new StringBuffer().append(code).append(" '").toString();
                    }
                    drawText(countText, 250, y + 9, 3);
                    y += 18;
                    GameScreen.graphics.setColor(2236962);
                    GameScreen.graphics.fillRect(0, y, 320, 1);
                    ++y;
                    ++i;
                    // Stops at the array end, at the first null entry, or after six rows, then
                    // draws the closing separator and arrows.
                    if (i >= GameState.entities.length || GameState.entities[i] == null || i >= GameScreen.scrollTop + 6) {
                        drawSeparator(y - 1);
                        drawScrollArrows(GameState.counters[0] + GameState.counters[1], 316, 85, y - 1 + 3 + 2, 8);
                        break;
                    }
                }
            }
        }
        drawMessages();
    }

    private static final void initPostMatchMenu() {
        if (GameScreen.menuResult == -1) {
            reloadAssets(true);
        }
        if (GameScreen.demoMode) {
            GameScreen.cubeTypes = actionTables[29];
        }
        else if (gameType == 2) {
            GameScreen.cubeTypes = actionTables[30];
            setRowValue(72, 44);
        }
        else if (gameType == 128) {
            GameScreen.cubeTypes = actionTables[31];
            setRowValue(72, 13);
        }
        else if (gameType == 4096) {
            if ((GameState.displayFlags & 0x1) == GameScreen.activePlayer) {
                GameScreen.cubeTypes = actionTables[56];
            }
            else {
                GameScreen.cubeTypes = actionTables[55];
            }
        }
        else {
            GameScreen.cubeTypes = actionTables[29];
            if ((gameType & 0xF00) != 0x0) {
                GameScreen.cubeTypes[0] = 78;
                if ((gameType & 0xA00) != 0x0) {
                    setRowKey(78, 96);
                }
                else {
                    setRowKey(78, 258);
                }
                // Every entry but the last gets value 39, and the last gets 55.
                if (fadeMax < blinkTimer - 1) {
                    setRowValue(78, 39);
                }
                else {
                    setRowValue(78, 55);
                }
            }
            else {
                GameScreen.cubeTypes[0] = 71;
                setRowValue(71, 7);
            }
        }
        initItemList(90);
        GameScreen.leftSoftKeyLabel = 0x12D;
        rightSoftKeyLabel = -1;
    }

    private static final void updatePostMatchMenu() {
        handleInput();
        if (buyUrl != null && GameScreen.menuResult == 0 && GameScreen.cubeTypes[GameScreen.winType] == 0) {
            try {
                AudioMidlet.stopPlayback();
                GameScreen.midlet.platformRequest(buyUrl);
            }
            catch (Throwable t) {}
            setState(65);
        }
        else {
            stepInstruction(true);
        }
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(273, GameScreen.titleY);
            drawTeamScreen();
            drawScoreBox();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void startNewGame() {
        AudioMidlet.playJingle(14);
        GameScreen.leftSoftKeyLabel = 0x12D;
        rightSoftKeyLabel = -1;
        GameScreen.progressMax = 0;
        if (gameType == 4096) {
            showBanner(81, 2);
            GameScreen.statusText = GameScreen.menuTexts[112];
        }
        else {
            showBanner(messageId, 2);
            loadModeImage(true);
            if (!divisionChange) {
                // '|' separates lines for drawWrappedText. The header shows label 80 above the
                // label chosen in messageId.
                GameScreen.statusText = new StringBuffer().append(GameScreen.menuTexts[80]).append('|').append(GameScreen.menuTexts[messageId]).toString();
            }
            else if (!inFirstDivision) {
                GameScreen.statusText = GameScreen.menuTexts[76];
            }
            else {
                GameScreen.statusText = GameScreen.menuTexts[75];
            }
        }
        saveSettings();
        loadGameImage();
    }

    private static final void drawMessageScreen() {
        handleInput();
        if (GameScreen.menuResult == 0) {
            // First confirm cuts the countdown short, the next one turns to the body page if there
            // is one, and a further one leaves. Setting menuResult to -1 stops the same press from
            // acting twice.
            if (GameScreen.awayScore > 0) {
                GameScreen.awayScore = 0;
                GameScreen.menuResult = -1;
            }
            else if (GameScreen.unlockText != null && GameScreen.progressMax == 0) {
                ++GameScreen.progressMax;
                GameScreen.menuResult = -1;
            }
            else {
                setState(-1);
            }
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
        }
        drawMarker(0, 120, 6);
        if (GameScreen.cursorImage != null) {
            GameScreen.graphics.drawImage(GameScreen.cursorImage, 160, 120, 3);
        }
        if (GameScreen.awayScore > 0) {
            // The countdown and title use the aux font, and the main font and map must be restored
            // afterwards for all later text.
            setFontAndCharMap(GameScreen.headlineFont, GameScreen.headlineCharMap);
            updateBanner(120, false);
            setFontAndCharMap(GameScreen.textFont, GameScreen.textCharMap);
        }
        else if (GameScreen.progressMax == 0) {
            drawWrappedText(GameScreen.statusText, '|', 160, 120, 3, -1);
        }
        else if (GameScreen.unlockText != null) {
            setFontAndCharMap(GameScreen.headlineFont, GameScreen.headlineCharMap);
            drawText(GameScreen.menuTexts[5], 160, 110, 33);
            setFontAndCharMap(GameScreen.textFont, GameScreen.textCharMap);
            drawWrappedText(GameScreen.unlockText, '|', 160, 114, 17, -1);
        }
        drawMessages();
    }

    private static final void resetToMenu() {
        saveSettings();
        AudioMidlet.playJingle(14);
        GameScreen.leftSoftKeyLabel = 0x12D;
        rightSoftKeyLabel = -1;
        GameScreen.progressMax = 0;
        loadGameImage();
    }

    private static final void drawPromptScreen() {
        handleInput();
        if (GameScreen.menuResult == 0) {
            setState(-1);
        }
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            setFontAndCharMap(GameScreen.headlineFont, GameScreen.headlineCharMap);
            drawText(GameScreen.menuTexts[5], 160, 110, 33);
            setFontAndCharMap(GameScreen.textFont, GameScreen.textCharMap);
            drawWrappedText(GameScreen.unlockText, '|', 160, 114, 17, -1);
        }
        drawMessages();
    }

    private static final void initSettingsScreen() {
        ensureLoaded();
        // messageId holds a label index (96 or 258) that is reused as the hint id and in the
        // new-game header.
        if ((gameType & 0xA00) != 0x0) {
            messageId = 96;
        }
        else {
            messageId = 258;
        }
        // For gameType 1024, until answered, a separate table is shown with fixed key 259 and
        // value 37.
        if (gameType == 1024 && !seasonOver) {
            GameScreen.cubeTypes = actionTables[42];
            setRowKey(76, 259);
            setRowValue(76, 37);
        }
        else {
            GameScreen.cubeTypes = actionTables[41];
            if ((gameType & 0xA00) != 0x0) {
                // Bit 0 of formatFlags takes priority over bit 4 when choosing the row value.
                if ((GameScreen.formatFlags & 0x1) != 0x0) {
                    setRowValue(76, 38);
                }
                else if ((GameScreen.formatFlags & 0x10) != 0x0) {
                    setRowValue(76, 39);
                }
                else {
                    setRowValue(76, 36);
                }
                setRowKey(76, 93);
            }
            else {
                setRowKey(76, 259);
                setRowValue(76, 37);
            }
        }
        initItemList(60);
        rightSoftKeyLabel = -1;
        loadGameImage();
    }

    private static final void updateNavigation() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(messageId, GameScreen.titleY);
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void updateLoadWait() {
        if (GameScreen.redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawText(GameScreen.menuTexts[98], 160, 120, 3);
        }
        // Counts down one per call and leaves the state once it reaches 0.
        if (GameScreen.stateTicks != 0) {
            --GameScreen.stateTicks;
        }
        else {
            setState(-1);
        }
    }

    private static final void initExtrasMenu() {
        GameScreen.cubeTypes = actionTables[50];
        initItemList(60);
        rightSoftKeyLabel = 3;
    }

    private static final void updateExtrasMenu() {
        handleInput();
        stepInstruction(true);
        if ((GameScreen.redrawFlags & 0xFFFFFFFE) != 0x0) {
            drawBackground(0, 6715272);
            drawHintScreen(269, GameScreen.titleY);
            drawPanelIfActive();
        }
        drawItemList(null);
        drawMessages();
    }

    private static final void initTrophyRoom() {
        GameScreen.leftSoftKeyLabel = -1;
        rightSoftKeyLabel = 3;
        GameScreen.progressMax = 0;
        loadTrophyImage();
    }

    private static final void updateTrophyRoom() {
        handleInput();
        if (1 == menuResult) {
            setState(-1);
            return;
        }
        if (moveSelection(16)) {
            loadTrophyImage();
            return;
        }
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(141, titleY);
            drawButton(1, 0, 31, 297, 0, false);
            drawText(menuTexts[trophyNameIds[progressMax]], 160, 39, 3);
            drawCursorMarker(winType, 74, 235, 35);
            drawMarker(160, 50, 17);
            graphics.drawImage(cursorImage, 160, 124, 3);
            graphics.setColor(13421772);
            graphics.fillRect(0, 206, 320, 14);
            drawRowFrame(206, 220, (byte)0);
            int slotX = 19;

            for (int slot = 0; slot < 16; ++slot) {
                int fill;
                if (progressMax == slot) {
                    graphics.setColor(10031377);
                    fill = 15636753;
                } else if ((trophyBits & 1 << slot) != 0) {
                    graphics.setColor(4500189);
                    fill = 30651;
                } else {
                    graphics.setColor(8952200);
                    fill = 7829367;
                }

                // The 16 boxes are 18 px apart, starting at x 19. The last box starts at 289 and
                // ends at 301.
                graphics.drawRect(slotX, 207, 11, 11);
                graphics.setColor(fill);
                graphics.fillRect(slotX + 1, 208, 10, 10);
                slotX += 18;
            }
        }

        drawMessages();
    }

    private static final void initResetPrompt() {
        cubeTypes = actionTables[16];
        setRowValue(12, 60);
        boxHeight = getTextWidth(menuTexts[332]) + 10;
        initItemList(-1);
        rightSoftKeyLabel = 3;
    }

    private static final void updateResetPrompt() {
        handleInput();
        stepInstruction(true);
        // Bit 0 of redrawFlags alone does not trigger the full redraw; any higher bit does.
        if ((redrawFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(123, titleY);
            drawBanner(menuTexts[332], 63);
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void resetProgress() {
        trophyBits = 0;
        unlockFlags = 0;
        colorMode = 0;
        unlockedLevel = 0;
        if (settings[2] == 3) {
            settings[2] = 0;
        }

        settings[3] = 3;
        setRowSelected(86, true);
        setRowSelected(90, true);
        // Clears save flag bit 16, as initCourseResult also does.
        saveFlags = (byte)(saveFlags & -17);
        // Both ranking records are rewritten from buildDefaultRanking before the saves are deleted.
        saveRecord("fgc", buildDefaultRanking(true), 25);
        saveRecord("fkc", buildDefaultRanking(false), 25);
        deleteSaves(true);
        deleteTable();
        stateTicks = 24;
        popState();
    }

    private static final void drawCountdown() {
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawWrappedText(menuTexts[97], '|', 160, 120, 3, -1);
        }

        // resetGame sets timer to 24, so this screen leaves on the 25th call.
        if (stateTicks != 0) {
            --stateTicks;
        } else {
            setState(-1);
        }
    }

    private static final void initLanguageMenu() {
        cubeTypes = actionTables[0];
        initItemList(60);
        int selected = settings[4];
        cupProgress = selected;
        winType = selected;
        // The saved choice is scrolled into view only when it lies past the visible window, and it
        // then becomes the window's last row. Example: selection 10 gives scrollTop 4 and
        // scrollBottom 11.
        if (selected >= scrollBottom) {
            scrollTop = winType - 7 + 1;
            scrollBottom = winType + 1;
        }

        rightSoftKeyLabel = 3;
    }

    private static final void updateLanguageMenu() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(241, titleY);
            drawPanelIfActive();
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void initChallengeMenu() {
        cubeTypes = actionTables[43];
        setRowState(49, (byte)16, 41);
        initItemList(60);
        // Only selections below itemCount have a header.
        if (winType < altOffsetY) {
            // altIds holds pairs starting at index 16, and the first value of pair winType is the
            // label index. Example: winType 3 reads altIds[22].
            statusText = menuTexts[altIds[16 + (winType << 1)]];
            boxHeight = getTextWidth(statusText) + 10;
        }

        rightSoftKeyLabel = 3;
    }

    private static final void updateChallengeMenu() {
        handleInput();
        stepInstruction(true);
        if ((keyState[4] & 33283) != 0 && winType < altOffsetY) {
            statusText = menuTexts[altIds[16 + (winType << 1)]];
            boxHeight = getTextWidth(statusText) + 10;
            // Setting bit 32 forces the redraw below, so the header for the new selection is
            // drawn.
            redrawFlags |= 32;
        }

        if ((redrawFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(10, titleY);
            drawPanelIfActive();
            if (winType < altOffsetY) {
                graphics.setColor(7829367);
                graphics.fillRect(0, 150, 320, boxHeight);
                drawRowFrame(150, 150 + boxHeight, (byte)0);
                drawWrappedText(statusText, '|', 160, 150 + (boxHeight >> 1), 3, -1);
            }
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void initTakerSelect() {
        // With currentMode -1, the selection starts at 0 and a level is built. Otherwise the selection
        // resumes from the current unit: GameState.challengeKickerIndex for type 32, otherwise
        // GameState.leader.teamSlot.
        if (GameState.currentMode != -1) {
            if (gameType == 32) {
                winType = GameState.challengeKickerIndex;
            } else {
                winType = GameState.leader.teamSlot;
            }

            reloadAssets(true);
        } else {
            winType = 0;
            initLevel();
        }

        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = 3;
        scrollTop = 0;
        scrollBottom = 8;
        highlightColor = 14483473;
        showDelayBars = false;
    }

    private static final void updateTakerSelect() {
        handleInput();
        if ((keyState[4] & 64) != 0) {
            if (GameState.currentMode == -1) {
                clearSlots2();
            }

            setState(-1);
            return;
        }
        if ((keyState[4] & 4144) != 0) {
            if (gameType == 32) {
                highlightColor = 8960972;
                if (GameState.currentMode == -1) {
                    // Selections 11 and up are handled specially: 11 is placed in slot 0, and
                    // anything higher is placed in slot 10.
                    if (winType >= 11) {
                        if (winType == 11) {
                            pickedSlot = 0;
                        } else {
                            pickedSlot = 10;
                        }

                        swapSlots(indexBase + pickedSlot, indexBase + winType);
                        GameState.challengeKickerIndex = pickedSlot;
                    } else {
                        GameState.challengeKickerIndex = winType;
                    }
                    setState(13);
                } else {
                    if (winType >= 11) {
                        if (winType == 11) {
                            pickedSlot = 0;
                        } else {
                            pickedSlot = 10;
                        }

                        slots[indexBase + pickedSlot].substitutionPartner = slots[indexBase + winType];
                        GameState.cloneUnit(slots[indexBase + pickedSlot]);
                        GameState.challengeKickerIndex = pickedSlot;
                    } else {
                        GameState.challengeKickerIndex = winType;
                    }

                    // The old leader is marked dead before the new one is revived. Because of this
                    // order, reselecting the current leader leaves that unit alive.
                    GameState.leader.dead = true;
                    GameState.needsRedraw = true;
                    GameState.leader = GameState.units[GameState.challengeKickerIndex];
                    GameState.leader.dead = false;
                    setState(-1);
                }
            } else if (winType != 0 && winType < 11 && !slots[winType + indexBase].dead) {
                highlightColor = 8960972;
                // Choosing the unit that is already at squadSlot only closes the screen.
                if (winType != GameState.leader.squadSlot) {
                    if (GameState.currentMode == 10) {
                        GameState.setupFreeKick(slots[winType + indexBase]);
                    } else if (GameState.currentMode == 6) {
                        GameState.setupCorner(slots[winType + indexBase]);
                    } else if (GameState.currentMode == 14) {
                        GameState.setupPenalty(slots[winType + indexBase]);
                    }

                    GameState.setRecording(true);
                }

                setState(-1);
            }
        }

        scrollList();
        if (gameType != 32) {
            if (winType != 0 && winType < 11) {
                leftSoftKeyLabel = 301;
            } else {
                leftSoftKeyLabel = -1;
            }
        }

        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(339, itemOffset);
        }

        drawSquadScreen((byte)1);
        drawSkillIcons(activePlayer, 43, 73, 1 << winType, false);
        drawMessages();
    }

    private static final void initCourseResult() {
        reloadAssets(true);
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = -1;
        GameState.updateScore();
        newRecordRow = -1;
        saveFlags &= -17;
        saveSettings();
    }

    private static final void updateCourseResult() {
        handleInput();
        if (menuResult == 0) {
            // The counter shows GameState.adjustedValue + 1 of GameState.pageCount, so this condition
            // holds on the last course.
            if (GameState.adjustedValue >= GameState.pageCount - 1) {
                resetGame(true);
                loadRankingTable(false);
                setState(73);
                // colorDeltas[14] is the fifth entry's score, so this checks whether the result
                // beats it. colorDeltas is cleared only after this comparison.
                if (GameState.bestTotal > colorDeltas[14]) {
                    pushState(requestedState);
                    pushState(57);
                    requestedState = 71;
                }

                colorDeltas = null;
            } else {
                setState(-1);
            }
        }

        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(17, titleY);
            int panelHeight = 16 + fontHeight * 3;
            drawButton(1, 0, 40, 292, 0, false);
            drawText(menuTexts[152], 20, 48, 6);
            drawText(new StringBuffer().append(Integer.toString(GameState.adjustedValue + 1)).append('/').append(Integer.toString(GameState.pageCount)).toString(), 150, 48, 10);
            graphics.setColor(7829367);
            graphics.fillRect(0, 60, 320, panelHeight);
            drawRowFrame(60, panelHeight + 60, (byte)0);
            drawText(menuTexts[23], 20, 64, 20);
            // comboMultiplier has 8 fraction bits, and only the whole part is shown. Example: 384
            // shows 1.
            drawText(new StringBuffer().append(Integer.toString(GameState.shotDistance >> 8)).append(menuTexts[25]).toString(), 90, 64, 20);
            drawText(Integer.toString(GameState.distanceScore), 195, 64, 24);
            int rowB = 64 + fontHeight + 4;
            drawText(menuTexts[15], 20, rowB, 20);
            // Maps an angle of 0..64 to 90..0 degrees using integer division. Example: angle 32
            // shows 45°, and angle 1 shows 89°.
            drawText(new StringBuffer().append(Integer.toString(90 - GameState.shotAngle * 90 / 64)).append('\u00b0').toString(), 90, rowB, 20);
            drawText(Integer.toString(GameState.angleScore), 195, rowB, 24);
            int rowC = rowB + (fontHeight + 4);
            drawText(menuTexts[45], 20, rowC, 20);
            drawText(GameState.formatTime(), 90, rowC, 20);
            drawText(Integer.toString(GameState.timeScore), 195, rowC, 24);
            int boxY = panelHeight + 65;
            drawButton(0, 320, boxY, 292, 0, true);
            drawText(menuTexts[32], 60, boxY + 8, 6);
            drawText(Integer.toString(GameState.rawScore), 195, boxY + 8, 10);
            drawText(new StringBuffer().append(' ').append(menuTexts[27]).toString(), 195, boxY + 8, 6);
            boxY += 20;
            int boxH = 20 + (fontHeight << 2);
            graphics.setColor(7829367);
            graphics.fillRect(0, boxY, 320, boxH);
            drawRowFrame(boxY, boxY + boxH, (byte)0);
            boxY += 4;
            drawText(menuTexts[35], 20, boxY, 20);
            drawText(new StringBuffer().append('#').append(Integer.toString(GameState.attemptNumber)).toString(), 90, boxY, 20);
            drawText(new StringBuffer().append("/ ").append(Integer.toString(GameState.attemptNumber)).toString(), 145, boxY, 20);
            drawText(Integer.toString(GameState.dividedScore), 195, boxY, 24);
            int rowD = boxY + (4 + fontHeight);
            int labelA;
            int labelB;
            String multText;
            // The course's [3] and [2] flags pick the two labels and the multiplier text. The text
            // itself takes no part in any calculation here.
            if (GameState.pageTable[GameState.adjustedValue][3] == 1 && GameState.pageTable[GameState.adjustedValue][2] == 1) {
                labelA = 38;
                labelB = 38;
                multText = "x 1.0";
            } else if (GameState.pageTable[GameState.adjustedValue][3] == 1 && GameState.pageTable[GameState.adjustedValue][2] == 0) {
                labelA = 38;
                labelB = 39;
                multText = "x 0.7";
            } else if (GameState.pageTable[GameState.adjustedValue][3] == 0 && GameState.pageTable[GameState.adjustedValue][2] == 1) {
                labelA = 39;
                labelB = 38;
                multText = "x 0.5";
            } else {
                labelA = 39;
                labelB = 39;
                multText = "x 0.3";
            }

            drawText(menuTexts[51], 20, rowD, 20);
            drawText(menuTexts[labelA], 90, rowD, 20);
            // Half-line steps place the multiplier text between the rows of labels[51] and
            // labels[36].
            int rowE = rowD + (fontHeight + 4 >> 1);
            drawText(multText, 145, rowE, 20);
            drawText(Integer.toString(GameState.courseScore), 195, rowE, 24);
            int rowF = rowE + (fontHeight + 4 >> 1);
            drawText(menuTexts[36], 20, rowF, 20);
            drawText(menuTexts[labelB], 90, rowF, 20);
            int speedY = rowF + (4 + fontHeight);
            String speedText;
            // settings[2] is expected to be 0..3, because labels[19 + settings[2]] reads one of
            // four labels. Any other value shows "x 1.4".
            switch (settings[2]) {
                case 0:
                    speedText = "x 0.8";
                    break;
                case 1:
                    speedText = "x 1.0";
                    break;
                case 2:
                    speedText = "x 1.2";
                    break;
                default:
                    speedText = "x 1.4";
                    break;
            }

            drawText(menuTexts[18], 20, speedY, 20);
            drawText(menuTexts[19 + settings[2]], 90, speedY, 20);
            drawText(speedText, 145, speedY, 20);
            drawText(Integer.toString(GameState.distanceScore), 195, speedY, 24);
            int footY = speedY + (fontHeight + 9);
            drawButton(0, 320, footY, 292, 0, true);
            drawText(menuTexts[33], 60, footY + 8, 6);
            drawText(Integer.toString(GameState.distanceScore), 195, footY + 8, 10);
            drawText(new StringBuffer().append(' ').append(menuTexts[27]).toString(), 195, footY + 8, 6);
            footY += 17;
            drawButton(1, 320, footY, 292, 0, true);
            footY += 8;
            drawText(menuTexts[34], 60, footY, 6);
            drawText(Integer.toString(GameState.bestTotal), 195, footY, 10);
            drawText(new StringBuffer().append(' ').append(menuTexts[27]).toString(), 195, footY, 6);
        }

        drawMessages();
    }

    private static final void initTimedResult() {
        resetGame(true);
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = -1;
        newRecordRow = -1;
        loadGameImage();
    }

    private static final void updateTimedResult() {
        handleInput();
        if (menuResult == 0) {
            if (GameState.counters[activePlayer] == 0) {
                setState(72);
            } else {
                setState(74);
                loadRankingTable(true);
                // The same check for the time table, where a lower time ranks higher.
                if (GameState.elapsedTime < colorDeltas[14]) {
                    pushState(requestedState);
                    pushState(57);
                    requestedState = 71;
                }

                colorDeltas = null;
            }
        }

        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawMarker(0, 120, 6);
            drawHintScreen(154, titleY);
            if (GameState.counters[activePlayer] == 0) {
                setFontAndCharMap(headlineFont, headlineCharMap);
                drawText(menuTexts[13], 160, 115, 33);
                setFontAndCharMap(textFont, textCharMap);
                drawWrappedText(menuTexts[11], '|', 160, 119, 17, -1);
            } else {
                setFontAndCharMap(headlineFont, headlineCharMap);
                drawText(menuTexts[437], 160, 115, 33);
                setFontAndCharMap(textFont, textCharMap);
                drawText(GameState.formatTime(), 160, 119, 17);
            }
        }

        drawMessages();
    }

    private static final void saveRanking() {
        int result;
        if (gameType == 64) {
            loadRankingTable(true);
            result = GameState.elapsedTime;
        } else {
            loadRankingTable(false);
            result = GameState.bestTotal;
        }

        // Shift worse entries down (three ints per entry) to make room for the new result.
        int pos;
        // The table is five entries of three ints each (code, slot value, score) in
        // colorDeltas[0..14]. Starting at pos 9 means the fifth entry is overwritten first, so it
        // drops off the table. For gameType 64 a lower score ranks higher; otherwise a higher
        // score ranks higher. A tie does not stop the loop, so the new result goes above equal
        // entries.
        for (pos = 9; pos >= 0; pos -= 3) {
            int entryScore = colorDeltas[pos + 2];
            if (gameType == 64 && result > entryScore || gameType == 32 && result < entryScore) {
                break;
            }

            colorDeltas[pos + 3] = colorDeltas[pos];
            colorDeltas[pos + 3 + 1] = colorDeltas[pos + 1];
            colorDeltas[pos + 3 + 2] = entryScore;
        }

        // If no entry stopped the loop, pos ends at -3 and the result lands at index 0. Code 5
        // marks this entry, and drawRankings shows it with labels[46] instead of looking up a
        // name.
        colorDeltas[pos + 3] = 5;
        colorDeltas[pos + 3 + 1] = slotData[activePlayer][0];
        colorDeltas[pos + 3 + 2] = result;
        // This is the row number (0..4) of the new entry, which drawRankings highlights. Example:
        // pos 3 gives (3+3)/3 = 2.
        newRecordRow = (pos + 3) / 3;
        // Pack each entry into 5 bytes: one byte, then two 16-bit values.
        byte[] packed = new byte[25];
        int outIdx = 0;
        int inIdx = 0;

        // Fifteen ints become 25 bytes. The first int of each entry keeps only its low byte. The
        // other two keep their low 16 bits, high byte first, so larger values are cut. Example: a
        // score of 1000 is stored as 0x03, 0xE8.
        while (inIdx < 15) {
            packed[outIdx] = (byte)colorDeltas[inIdx++];
            packed[outIdx + 1] = (byte)(colorDeltas[inIdx] >> 8);
            packed[outIdx + 2] = (byte)colorDeltas[inIdx++];
            packed[outIdx + 3] = (byte)(colorDeltas[inIdx] >> 8);
            packed[outIdx + 4] = (byte)colorDeltas[inIdx++];
            outIdx += 5;
        }

        if (gameType == 64) {
            saveRecord("fgc", packed, 25);
            cupProgress = 154;
        } else {
            saveRecord("fkc", packed, 25);
            cupProgress = 28;
        }

        colorDeltas = null;
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = -1;
        loadGameImage();
    }

    private static final void drawConfirm() {
        handleInput();
        if (menuResult == 0) {
            setState(-1);
        }

        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(cupProgress, titleY);
            drawMarker(0, 120, 6);
            setFontAndCharMap(headlineFont, headlineCharMap);
            drawText(menuTexts[81], 160, 115, 33);
            setFontAndCharMap(textFont, textCharMap);
            // The trailing '|' makes drawWrappedText break the line before the score or time.
            String prefix = new StringBuffer().append(menuTexts[26]).append('|').toString();
            String message;
            if (gameType == 64) {
                message = new StringBuffer().append(prefix).append(GameState.formatTime()).toString();
            } else {
                message = new StringBuffer().append(prefix).append(Integer.toString(GameState.bestTotal)).append(' ').append(menuTexts[27]).toString();
            }
            drawWrappedText(message, '|', 160, 119, 17, -1);
        }

        drawMessages();
    }

    private static final void initSetup() {
        cubeTypes = actionTables[44];
        if (gameType == 32) {
            setRowValue(73, 13);
            // activeFrames refers to actionTables[44] itself, so this write stays in that table.
            cubeTypes[2] = 89;
            cupProgress = 152;
        } else {
            setRowValue(73, 44);
            cubeTypes[2] = 90;
            cupProgress = 154;
        }

        initItemList(60);
        rightSoftKeyLabel = -1;
    }

    private static final void drawSettings() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(cupProgress, titleY);
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void initResult() {
        if (activeIndex == 74) {
            cupProgress = 154;
            loadRankingTable(true);
        } else {
            cupProgress = 30;
            loadRankingTable(false);
        }

        if (previousState != 58 && previousState != 72) {
            leftSoftKeyLabel = 301;
            rightSoftKeyLabel = -1;
        } else {
            newRecordRow = -1;
            leftSoftKeyLabel = -1;
            rightSoftKeyLabel = 3;
        }

        openResource("/o");
        readBufferA(0, 23252);
        closeStream();
    }

    private static final void drawRankings() {
        handleInput();
        if (menuResult == 0) {
            setState(72);
            return;
        }
        if (menuResult == 1) {
            setState(-1);
            return;
        }
        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(cupProgress, titleY);
            int rowY = 60;
            drawSeparator(57);

            for (int row = 0; row < 5; ++row) {
                int base = row * 3;
                int code;
                String name;
                if ((code = colorDeltas[base]) == 5) {
                    name = menuTexts[46];
                } else if (activeIndex == 74) {
                    name = defaultTimeNames[code];
                } else {
                    name = defaultPointNames[code];
                }

                String detail;
                if (activeIndex == 74) {
                    detail = GameState.formatClock(colorDeltas[base + 2]);
                } else {
                    detail = new StringBuffer().append(Integer.toString(colorDeltas[base + 2])).append(' ').append(menuTexts[27]).toString();
                }

                int fg;
                int bg;
                // newRecordRow is -1 everywhere except after saveRanking, so otherwise no row is
                // highlighted.
                if (row == newRecordRow) {
                    fg = 12312029;
                    bg = 6723993;
                } else {
                    fg = 7829367;
                    bg = 13421772;
                }

                // The stored slot value is used as an index into assetData, and the byte is read
                // unsigned.
                rowY = drawUnitHeader(rowY, row + 1, assetData[colorDeltas[base + 1]] & 255, name, detail, fg, bg);
            }

            drawSeparator(rowY - 1);
        }

        drawMessages();
    }

    private static final void initMessage() {
        cubeTypes = actionTables[16];
        if (gameType == 32) {
            setRowValue(12, 13);
        } else {
            setRowValue(12, 44);
        }

        boxHeight = getTextWidth(menuTexts[42]) + 10;
        initItemList(-1);
        // Moves listTop down by half the banner height. drawMessage then places the banner at
        // listTop - boxHeight - 5.
        listTop += boxHeight + 8 >> 1;
        rightSoftKeyLabel = 3;
    }

    private static final void drawMessage() {
        handleInput();
        stepInstruction(true);
        if ((redrawFlags & -2) != 0) {
            GameState.renderFrame();
            drawOptionScreen(43);
            drawBanner(menuTexts[42], listTop - boxHeight - 5);
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void resetSession() {
        // The state stack is initialised only while stateStack is still 0.
        if (stateStack == 0L) {
            initStateStack();
        }

        pickedSlot = 0;
        slots = null;
        namePool = null;
        // slots and names are cleared first so the collection can reclaim them.
        System.gc();
        if ((saveFlags & 32) != 0) {
            cubeTypes = actionTables[52];
        } else {
            // Without save flag 32, the page and the 16 stored shapes and labels start empty.
            fadeMax = 0;
            customRatings = new int[16];
            customNames = new String[16];
            cubeTypes = actionTables[51];
        }

        initItemList(60);
        rightSoftKeyLabel = 3;
    }

    private static final void drawLoadingGrid() {
        handleInput();
        stepInstruction(true);
        if (menuResult == 0) {
            if (cubeTypes[winType] != 95) {
                openResource("/m");
                if (cubeTypes[winType] == 93) {
                    if (winType == 3) {
                        pointTotal = 540;
                    } else {
                        readBufferA(2430, 219);
                        // Palette entries are stored as 3 bytes (RGB) each.
                        int paletteOffset = 75 + winType * 48;

                        for (int entry = 0; entry < 16; ++entry) {
                            customRatings[entry] = (assetData[paletteOffset++] & 255) << 16 | (assetData[paletteOffset++] & 255) << 8 | assetData[paletteOffset++] & 255;
                        }

                        pointTotal = 0;
                    }
                }

                // This read replaces the contents of assetData, so the palette must already be
                // copied into hashes.
                readBufferA(2649, 56);
                nameAlphabet = new char[56];

                // Each byte is read unsigned, so the chars range from 0 to 255.
                for (int charIdx = 0; charIdx < 56; ++charIdx) {
                    nameAlphabet[charIdx] = (char)(assetData[charIdx] & 255);
                }

                releaseBuffers();
                heldKey = pointTotal;
                loadSpriteCells(false, false);
                formationLayouts[0] = buildPathData(0);
            }
        }

        if ((redrawFlags & -2) != 0) {
            drawBackground(0, 6715272);
            if ((saveFlags & 32) != 0) {
                drawHintScreen(155, titleY);
            } else {
                drawHintScreen(323, titleY);
            }
        }

        drawItemList(null);
        drawMessages();
    }

    private static final void initScroll() {
        // Centres an 8-row window on pickedSlot, within 16 entries. Example: pickedSlot 2 gives
        // -2..6, clamped to 0..8; pickedSlot 14 gives 10..18, clamped to 8..16.
        scrollBottom = (scrollTop = (winType = pickedSlot) - 4) + 8;
        if (scrollTop < 0) {
            scrollTop = 0;
            scrollBottom = 8;
        } else if (scrollBottom > 16) {
            scrollBottom = 16;
            scrollTop = 8;
        }

        highlightColor = 14483473;
        showDelayBars = false;
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = 3;
    }

    private static final void updateGameMenu() {
        handleInput();
        if ((keyState[4] & 64) != 0) {
            setState(-1);
        } else if ((keyState[4] & 32) != 0) {
            // Keeps the pool left after the edits as the saved pool.
            pointTotal = heldKey;

            for (int slot = 0; slot < 16; ++slot) {
                byte[] shape = slots[indexBase + slot].ratings;
                int packedShape = 0;

                // The low nibble of each of the first 6 ratings values is packed at bits 4i..4i+3,
                // giving 24 bits in all. Example: ratings values 3, 5, 0, ... pack to 0x53.
                for (int lane = 0; lane < 6; ++lane) {
                    packedShape |= (shape[lane] & 15) << (lane << 2);
                }

                customRatings[slot] = packedShape;
                customNames[slot] = slots[indexBase + slot].label;
            }

            openResource("/m");
            readBufferA(2430, 219);
            closeStream();
            // For each of the 5 stats, count how many of 15 thresholds the team total reaches; one nibble per stat.
            int bytePos = 0;
            int ratings = 0;

            // Each stat is summed across all 16 slots. The sum is then compared with that stat's
            // 15 threshold bytes, and the level is how many of them are <= the total. A level of
            // 0..15 fits in one nibble, and stat s goes at bits 4s..4s+3. Example: levels 3, 0, 0,
            // 0, 2 give 0x20003.
            for (int stat = 0; 5 != stat; ++stat) {
                int total = 0;

                for (int col = 0; 16 != col; ++col) {
                    total += slots[indexBase + col].ratings[stat];
                }

                int level = 0;

                int end;
                // bytePos is never reset, so stat s reads bytes 15s..15s+14, and the five stats
                // together use the first 75 bytes of the block.
                for (end = bytePos + 15; end != bytePos; ++bytePos) {
                    if ((assetData[bytePos] & 255) <= total) {
                        ++level;
                    }
                }

                ratings |= level << (stat << 2);
            }

            slotData[activePlayer][3] = ratings;
            releaseBuffers();
            saveTable();
            setState(-1);
            // The current valueU is saved on the state stack before it is replaced with 57.
            pushState(requestedState);
            requestedState = 57;
        } else if ((keyState[4] & 4112) != 0) {
            pickedSlot = winType;
            setState(80);
        } else {
            scrollList();
        }

        if (redrawFlags != 0) {
            drawBackground(0, 6715272);
            drawHintScreen(155, itemOffset);
        }

        drawSquadScreen((byte)4);
        drawSkillIcons(activePlayer, 43, 73, 1 << winType, false);
        drawMessages();
    }
    
    private static final void initSlotEdit()
    {
        winType = 0;
        highlightColor = 0x0088BBCC;
        // Only the first entry copies the slot. Returning from a sub-state keeps the edits in
        // progress.
        if (editedStats == null)
        {
            cupProgress = 0;
            pointTotal = 0;
            statusText = slots[pickedSlot].label;
            editedStats = new byte [6];
            System.arraycopy (slots[pickedSlot].ratings, 0, editedStats, 0, 6);
            for (int i = 0; i < 6; i++)
            {
                byte value = editedStats [i];
                // Settings hold a pair for each stat: 24 + 2i is the current value, and the next
                // index is the upper bound the control allows. The bound is value + heldKey + 1
                // and never exceeds 16. For example, value 3 and heldKey 5 give 9, while value 10
                // and heldKey 6 give 16.
                settings [24 + (i << 1)] = value;
                // pointTotal is the total of the six starting values. It is the pool that
                // redistribution can never exceed.
                pointTotal += value;
                
                if (value + heldKey < 15)
                {
                    settings [24 + (i << 1) + 1] = value + heldKey + 1;
                }
                else
                {
                    settings [24 + (i << 1) + 1] = 16;
                }
            }
        }
        
        cubeTypes = actionTables [53];
        initItemList (107);
        leftSoftKeyLabel = -1;
        rightSoftKeyLabel = 3;
    }
    
    private static final void updateSlotEdit()
    {
        handleInput();
        if (cubeTypes[winType] == 103 && menuResult == 0)
        {
            /* Clear all. */
            cupProgress = pointTotal;
            for (int i = 0; i < 6; i++)
            {
                settings[24 + (i << 1)] = 0;
                editedStats[i] = 0;
                if (heldKey + cupProgress < 15)
                {
                    settings[24 + (i << 1) + 1] = heldKey + cupProgress + 1;
                }
                else
                {
                    settings[24 + (i << 1) + 1] = 16;
                }
            }
            menuResult = -1;
        }
        else
        {
            if (menuResult == 0 && cubeTypes[winType] == 104)
            {
                /* Save the value. */
                heldKey += cupProgress;
                cupProgress = 0;
                System.arraycopy(editedStats, 0, slots[pickedSlot].ratings, 0, 6);
                slots[pickedSlot].label = statusText;
            }
            
            stepInstruction(true);
            if (cubeTypes[winType] >= 96 && cubeTypes[winType] <= 101 && (keyState[4] & 0x280c) != 0)
            {
                /* Update the character. */
                editedStats[winType] = (byte) settings[24 + (winType << 1)];
                
                /* Count number of points remaining. */
                int total = 0;
                for (int i = 0; i < 6; i++)
                {
                    total += editedStats[i];
                }
                // This is the number of points freed so far. For example, pointTotal 20 and a
                // current total of 18 leave 2, and every bound rises by 2.
                cupProgress = pointTotal - total;
                
                /* Update the buttons. */
                for (int i = 0; i < 6; i++)
                {
                    int value;
                    if ((value = settings[24 + (i << 1)]) + heldKey + cupProgress < 15)
                    {
                        settings[24 + (i << 1) + 1] = value + heldKey + cupProgress + 1;
                    }
                    else
                    {
                        settings[24 + (i << 1) + 1] = 16;
                    }
                }
            }
        }
        
        if (redrawFlags != 0)
        {
            drawBackground(0, 0x00667788);
            drawHintScreen(117, itemOffset - 6);
            drawHeaderBar(16, 18, 42, false);
            drawText(statusText, 20, 25, 6);
            drawText(new StringBuffer ().append (String.valueOf (heldKey + cupProgress)).append (' ').append (menuTexts[27]).toString(), 280, 25, 10);
            drawStatGraph(slots[pickedSlot].ratings, editedStats, 1, cubeTypes[winType] == 101);
        }
        
        drawItemList(null);
        drawMessages();
    }
    
    private static final void encodeName()
    {
        winType = 0;
        leftSoftKeyLabel = 301;
        rightSoftKeyLabel = 3;
        int length;
        char[] oldName = new char [length = statusText.length()];
        
        statusText.getChars(0,length,oldName,0);
        
        nameLetters = new byte [12];
        
        for (int i = 0; i < 12 && i < length; i++)
        {
            // Every character of the name must occur in nameAlphabet. The search has no bound and
            // would run past the array otherwise. Names longer than 12 characters are cut, and
            // unused cells keep index 0.
            int k = 0;
            while (nameAlphabet[k++] != oldName[i]);
            nameLetters[i] = (byte)(k - 1);
        }
    }

    private static final void updateNameInput()
    {
        handleInput();
        if (menuResult == -1)
        {
            if ((keyState[4] & 0x2008) != 0)
            {
                // The cursor wraps both ways across the 12 cells, so moving left from 0 goes to
                // 11.
                winType = (winType + 1) % 12;
            }
            else
            {
                if ((keyState[4] & 0x804) != 0)
                {
                    if (winType == 0)
                    {
                        winType = 12;
                    }
                    winType--;
                }
                else
                {
                    if ((keyState[4] & 0x8203) != 0)
                    {
                        int value = nameLetters[winType];
                        if ((keyState[4] & 0x8002) != 0)
                        {
                            // Character indices wrap within 0..55, so nameAlphabet must hold at
                            // least 56 entries.
                            value = (value + 1) % 56;
                        }
                        else
                        {
                            if (value == 0)
                            {
                                value = 56;
                            }
                            value--;
                        }
                        nameLetters[winType] = (byte)value;
                    }
                }
            }
            
            // A redrawFlags other than 0 or 1 means a full redraw with the background. A value of 1
            // repaints only the entry field.
            if ((redrawFlags & ~1) != 0)
            {
                drawBackground(0, 0x00667788);
                drawHintScreen(116, itemOffset);
            }
            
            if (redrawFlags != 0)
            {
                graphics.setColor(0x00777777);
                graphics.fillRect(0, 88, 320, 65);
                drawRowFrame(88, 153, (byte)3);
                graphics.setColor(0x00999999);
                setFontAndCharMap(titleFont, titleCharMap);
                // Twelve cells 13 px apart starting at x = 83. The last one starts at 226 and ends
                // at 237.
                for (int i = 0, x = 83; i < 12; i++, x+=13)
                {
                    drawText(String.valueOf(nameAlphabet[nameLetters[i]]), x+5, 125, 33);
                    graphics.fillRect(x, 127, 11, 2);
                    if (winType == i)
                    {
                        graphics.drawRegion(arrowImage2, 0, 0, 11, 8, 1, x, 102, 20);
                        graphics.drawImage(arrowImage2, x, 131, 20);
                    }
                }
                setFontAndCharMap(textFont, textCharMap);
            }
        }
        else
        {
            setState(-1);
            
            if (menuResult == 0)
            {
                /* Update the name. */
                String name = "";
                for (int i = 0; i < 12; i++)
                {
                    name = new StringBuffer().append(name).append(nameAlphabet[nameLetters[i]]).toString();
                }
                // Padding at either end is trimmed. A result with no characters left keeps the
                // previous name.
                name = name.trim();
                if (name.length() > 0)
                {
                    statusText = name;
                }
            }
            return;
        }
        
        drawMessages();
    }

    private static final void initSaveSlots()
    {
        // Pages hold eight entries. The page is chosen so the last used entry is visible.
        progressMax = fadeMax / 8;
        
        cubeTypes = actionTables [54];
        initItemList (60);
        
        if (namePool == null)
        {
            openResource("/o");
            readBufferA(0, 23252);
            closeStream();

            namePool = new String[32];
            
            for (int i = 32; i-- > 0;)
            {
                int offset = teamInfo[i];
                try
                {
                    offset += 149;
                    // Each name is stored at teamInfo[i] + 149 as a big-endian 2-byte length
                    // followed by the text, which is the layout readUTF expects. The stream length
                    // is that length plus 2. A name that fails to read stays null.
                    namePool[i] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream (assetData, offset, 2 + (assetData[offset] << 8 & 0xFF00 | assetData[offset + 1] & 0x00FF))));
                }
                catch (Throwable e)
                {
                }
            }
        }
        
        releaseBuffers();
        
        itemTexts = new String [8];
        setupRows (8, 106);
        rightSoftKeyLabel = 3;
    }
    
    private static final void updateSaveSlots()
    {
        handleInput();
        
        if (moveSelection(4) == true)
        {
            setupRows (8, 106);
        }
        else
        {
            stepInstruction(true);
            
            if (menuResult == 0)
            {
                settings[2] = progressMax;
                opponentIndex = 1 - activePlayer;
                // Slots are listed eight per page. For example, page 2 with cursor 3 is slot 19.
                // The chosen entry goes to the side opposite activePlayer.
                int slot = (progressMax << 3) + winType;
                attackStats[opponentIndex] = slot;
                
                openResource("/o");
                readBufferA(0, 23252);
                closeStream();
                
                readSlotEntry(opponentIndex, teamInfo [slot]);
                
                releaseBuffers();
                buildSlotImage(opponentIndex);
            }
        }
        
        if (redrawFlags != 0)
        {
            drawBackground(0, 0x00667788);
            drawHintScreen(115, titleY);
            drawButton(1, 0, 42, 264 + 33, 0, false);
            drawText(menuTexts[105 + progressMax], 160, 50, 3);
            drawCursorMarker(winType, 99, 210, 46);
        }
        
        drawItemList(itemTexts);
        drawMessages();
    }
    
    private static final void initScenarioList()
    {
        if (stateStack == 0)
        {
            initStateStack();
        }
        
        GameState.entities = null;
        GameState.entityFlags = null;
        GameState.statusText = null;
        GameState.cursorEntity = null;
        briefingText = null;
        loadGameImage();
        
        // unlockedLevel is the highest unlocked level, so the menu opens on it and on its page of
        // five.
        progressMax = fadeMax = unlockedLevel;
        progressMax /= 5;
        
        cubeTypes = actionTables[58];
        initItemList(60);
        
        // Names are built only once. The same array may already hold slot names if the slot screen
        // filled it first.
        if (namePool == null)
        {
            namePool = new String[20];
            
            for (int i = 20; i-- > 0;)
            {
                namePool[i] = menuTexts[278] + " " +  (i+1);
            }
        }
        
        itemTexts = new String [20];
        setupRows (5, 111);
        rightSoftKeyLabel = 3;
    }
    
    private static final void updateScenarioList()
    {
        handleInput();
        if (moveSelection(4) == true)
        {
            setupRows (5, 111);
        }
        else
        {
            stepInstruction(true);
            
            if (menuResult == 0)
            {
                int level;
                // Levels are listed five per page. For example, page 2 with cursor 3 is level 13.
                selectedIndex = level = winType + progressMax * 5;
                
                openResource("/m");
                byte[] sidePanel = readBytes(2705, 198);
                releaseBuffers();

                int pos = 0;
                while (0 != level)
                {
                    // Each level record is two 2-byte slot ids, then matchMode, matchLimit and
                    // matchTime (7 bytes), a count byte, and count 2-byte entity entries. Adding 7
                    // lands on the count byte. For example, a count of 3 makes the record 7 + 1 +
                    // 6 = 14 bytes.
                    pos += 7;
                    pos += sidePanel[pos] << 1;
                    pos++;
                    level--;
                }

                openResource("/o");
                readBufferA(0, 23252);
                closeStream();

                // The slot offsets are stored big-endian, and masking with 0xFF keeps the signed
                // bytes from sign-extending.
                readSlotEntry(0, (sidePanel[pos++] & 0xFF) << 8 | sidePanel[pos++] & 0xFF);
                attackStats[0] = slotData[0][1];
                buildSlotImage(0);
                readSlotEntry(1, (sidePanel[pos++] & 0xFF) << 8 | sidePanel[pos++] & 0xFF);
                attackStats[1] = slotData[1][1];
                buildSlotImage(1);
                
                initLevel();
                kitChoice[0] = 0;
                kitChoice[1] = 1;
                GameState.entities = new Unit[5];
                GameState.entityFlags = new byte [10];
                GameState.counters[0] = 0;
                GameState.counters[1] = 0;
                GameState.counters[2] = 0;
                GameState.counters[3] = 0;
                GameState.counters[4] = 5;
                GameState.counters[5] = 5;
                
                matchMode = sidePanel[pos++];
                matchLimit = sidePanel[pos++];
                goalType = sidePanel[pos++];
                
                for (int count = sidePanel[pos++]; 0 != count; count--)
                {
                    byte id = sidePanel[pos++];
                    Unit presetScorer;
                    (presetScorer = slots[id]).side = id / 16;
                    GameState.recordGoal(presetScorer.side, presetScorer, sidePanel[pos++]);
                }
                
                releaseBuffers();
                
                setFontAndCharMap(textFont, textCharMap);
                
                briefingText = "";
                
                StringBuffer buffer = new StringBuffer();
                
                /* Mode. */
                if (0 != matchMode)
                {
                    buffer.append(menuTexts[278 + matchMode].replace('|', ' '));
                    buffer.append(' ');
                    
                    if (GameState.counters[0] < GameState.counters[1])
                    {
                        buffer.append(menuTexts[292].replace('|', ' '));
                    }
                    else
                    {
                        buffer.append(menuTexts[293].replace('|', ' '));
                    }
                    
                    // A "||" separates the mode paragraph from the time and limit paragraph.
                    briefingText = new StringBuffer().append(briefingText).append(wrapText(buffer, 302)).append("||").toString();
                    buffer.delete(0, buffer.length());
                }
                 
                /* Time. */
                buffer.append(menuTexts[287 + goalType].replace('|', ' '));
                buffer.append(' ');
                
                /* Limit. */
                buffer.append(menuTexts[284 + (matchLimit >> 1)].replace('|', ' '));
                 
                briefingText = new StringBuffer().append(briefingText).append(wrapText(buffer, 302)).toString();
            }
        }
        
        if (redrawFlags != 0)
        {
            drawBackground(0, 0x00667788);
            drawHintScreen(278, titleY);
            drawButton(1, 0, 42, 264 + 33, 0, false);
            drawText(menuTexts[105 + progressMax], 160, 50, 3);
            drawCursorMarker(winType, 99, 210, 46);
        }
        
        drawItemList(itemTexts);
        drawMessages();
    }
    
    private static final void initSummary()
    {
        if (menuResult == -1)
        {
            stateStack = 0;
            resetGame(true);
            rightSoftKeyLabel = -1;
            
            if (halfFinished)
            {
                statusText = menuTexts[283];
                /* Increase the limit. */
                if (unlockedLevel < 19 && selectedIndex == unlockedLevel)
                {
                    unlockedLevel++;
                    saveSettings();
                }
                AudioMidlet.playJingle(12);
            }
            else
            {
                statusText = menuTexts[282];
                AudioMidlet.playJingle(13);
            }
        }
        else
        {
            rightSoftKeyLabel = 3;
        }
        
        setFontAndCharMap(titleFont, titleCharMap);
        int labelWidth = getTextWidth(menuTexts[278]);
        setFontAndCharMap(textFont, textCharMap);
        
        // cupProgress is reused as the x position of the level badge. The label, a 6 px gap and
        // the 22 px box are centred on x = 160. For example, a label width of 60 gives 160 - 44 +
        // 63 = 179. The label ends at 176 and the box spans 182..204.
        cupProgress = 160 - ((labelWidth + 6 + 22) >> 1) + labelWidth + 3;
        
        textBoxes = new int [7];
        
        textBoxes[0] = -1;
        textBoxes[1] = 9;
        textBoxes[4] = getTextWidth(briefingText);
        textBoxes[5] =  66 + 84;
        textBoxes[6] = 66;
        // Text narrower than 66 px goes at y 183. Wider text moves up to y 150.
        if (textBoxes[4] < textBoxes[6])
        {
            textBoxes[2] = 183;
            textBoxes[3] = 6;
        }
        else
        {
            textBoxes[2] = 150;
            textBoxes[3] = 20;
        }
        
        stateTicks = 40;
        leftSoftKeyLabel = 301;
    }
    
    private static final void updateSummary()
    {
        handleInput();
        
        if (menuResult == 1)
        {
            setState(-1);
            return;
        }
        else
        {
            if (menuResult == 0)
            {
                // With an empty stack, 84 is pushed and 57 is entered, so that leaving 57 goes on
                // to 84.
                if (stateStack == 0)
                {
                    pushState(84);
                    requestedState = 57;
                }
                else
                {
                    setState(7);
                }
                return;
            }
            else
            {
                scrollMenuEntry(0);
            }
        }
        
        if ((redrawFlags & ~1) != 0)
        {
            drawBackground(0, 0x00667788);
            
            graphics.setColor(0x00EEEEEE);
            graphics.fillRect(cupProgress + 3, titleY - 8, 22, 16);
            graphics.setColor(0x00777777);
            graphics.fillRect(cupProgress + 4, titleY - 7, 20, 14);
            graphics.setColor(0x00CCCCCC);
            graphics.fillRect(cupProgress + 5, titleY - 6, 18, 6);
            graphics.setColor(0x00AAAAAA);
            graphics.fillRect(cupProgress + 5, titleY, 18, 6);
            setFontAndCharMap(titleFont, titleCharMap);
            drawText(menuTexts[278], cupProgress - 3, titleY, 10);
            drawText(String.valueOf(selectedIndex + 1), cupProgress + 14, titleY, 3);
            setFontAndCharMap(textFont, textCharMap);
            
            drawTeamScreen();
            drawScoreBox();
            
            if (0 == stateStack)
            {
                setFontAndCharMap(headlineFont, headlineCharMap);
                drawText(statusText, 160, 99 + 2, 3);
                setFontAndCharMap(textFont, textCharMap);
            }
            else
            {
                graphics.setColor(0x00777777);
                graphics.fillRect(0, 72, 320, 53);
                drawRowFrame(72, 125, (byte)0);
                drawSkillIcons(0, 44, 98, 0, false);
                drawSkillIcons(1, 276, 98, 0, true);
            }
            
            drawButton(1, 320, 130, 264 + 33, 6, true);
            drawText(menuTexts[103], 160, 137, 3);
            
            drawPanelBox(2, 149, 316, 68);
            graphics.setColor(0x00222222);
            graphics.fillRect(2, 149, 316, 68);
        }
        
        drawWrappedText(briefingText, '|', textBoxes[1], textBoxes[2], textBoxes[3], 0);
        drawMessages();
    }
    
    private static final void initHud()
    {
        // The tick is recorded only when entering mode 64 from state 63.
        if (gameType == 64 && previousState == 63)
        {
            savedTick = bonusIndex;
        }
        
        boxHeight = 0;
        
        if (gameType == 16)
        {
            if (savedGameType == -1)
            {
                cubeTypes = actionTables[20];
            }
            else
            {
                cubeTypes = actionTables[19];
            }
        }
        else if ((gameType & 0x84) != 0)
        {
            cubeTypes = actionTables [18];
        }
        else
        {
            if (gameType == 32)
            {
                cubeTypes = actionTables [21];
                setRowSelected(87, GameState.slotCount > 2);
            }
            else if (gameType == 64)
            {
                cubeTypes = actionTables [22];
            }
            else
            {
                cubeTypes = actionTables [17];
                setRowSelected(87, GameState.slotCount != activePlayer || GameState.leader == null || (GameState.leader.currentState != 8 && GameState.leader.requestedState != 8 && GameState.leader.currentState != 3 && GameState.leader.requestedState != 3 && GameState.leader.currentState != 7 && GameState.leader.requestedState != 7) || Unit.sharedTable[3 + activePlayer] > 0);
            }
            
            if (GameState.historyCount > 0 && GameState.frameHistory != null)
            {
                setRowSelected(64,false);
            }
            else
            {
                setRowSelected(64,true);
            }
        }
        
        if ((gameType & 0xe0) != 0)
        {
            setRowKey(63, 44);
        }
        else if (gameType == 4)
        {
            setRowKey(63, 260 + 52 + 22);
        }
        else if (gameType == 16)
        {
            setRowKey(63, 260 + 52 + 23);
        }
        else
        {
            setRowKey(63, 260 + 52 + 21);
        }
        
        initItemList(-1);
        rightSoftKeyLabel = 3;
        blinkTicks = 16;
        stateTicks = 0;
    }
    
    private static final void updateHud()
    {
        if (gameType == 32)
        {
            // In mode 32, input is read only after the countdown reaches 0.
            if (stateTicks > 0)
            {
                stateTicks--;
            }
            else
            {
                rightSoftKeyLabel = 3;
            }
        }
        
        if (stateTicks ==0)
        {
            handleInput();
            
            if (menuResult == 0 && cubeTypes[winType] == 91)
            {
                // The confirmation message stays up for 24 frames. Input is ignored until then.
                stateTicks = 24;
                menuResult = -1;
                rightSoftKeyLabel = -1;
                leftSoftKeyLabel = -1;
                
                // The record is nine bytes. totalPoints and the slot value keep only their low 16
                // bits, high byte first. The other fields keep only their low byte.
                // GameState.leader must be non-null here.
                byte [] progressTable = new byte [9];
                progressTable[0] = (byte)GameState.adjustedValue;
                progressTable[1] = (byte)GameState.attemptNumber;
                progressTable[2] = (byte)(GameState.bestTotal>>8);
                progressTable[3] = (byte)GameState.bestTotal;
                progressTable[4] = (byte)defenseStats[activePlayer];
                progressTable[5] = (byte)(slotData[activePlayer][0]>>8);
                progressTable[6] = (byte)(slotData[activePlayer][0]);
                progressTable[7] = (byte)GameState.leader.index;
                progressTable[8] = (byte)settings[2];
                saveRecord("fkcp", progressTable,   progressTable.length);
                // This bit is set before saveSettings, so it is stored with the settings.
                saveFlags |= 0x10;
                saveSettings();
            }
            else
            {
                stepInstruction(true);
            }
        }
        
        if ((redrawFlags & ~1) != 0)
        {
            GameState.renderFrame();
            drawOptionScreen(309);
        }
        
        drawItemList(null);
        
        if (stateTicks > 0)
        {
            graphics.setColor(0x00777777);
            graphics.fillRect(0, 105, 320, 30);
            drawRowFrame(105, 135, (byte)0);
            drawWrappedText(menuTexts[98], '|', 160, 120, 3, -1);
        }
        
        drawMessages();
    }
    
    private static final void checkTransition()
    {
        stateStack = 0;
        blinkTicks = 16;
        
        GameState.paused = false;
        // The game counts as finished when settings[10] is 0.
        GameState.oneButtonControls = settings[10] == 0;
        
        if ((gameType & 0x94) == 0)
        {
            if (GameState.currentMode == 0 || GameState.currentMode == 16)
            {
                AudioMidlet.playTrack(9, true);
            }
            else
            {
                if (GameState.requestedMode == 3 && 0 != (GameState.flags & 0x0c))
                {
                    AudioMidlet.playTrack(9, false);
                }
            }
        }
    }
    
    private static final void processInputFlags()
    {
        if (GameState.replayActive)
        {
            setState(64);
        }
        else
        {
            if (GameState.paused)
            {
                setState(62);
            }
            
        }
        
        GameState.updateMatch();
        GameState.renderFrame();
    }
    
    private static final void processPending()
    {
        if (GameState.replayActive)
        {
            GameState.renderFrame();
        }
        else
        {
            setState(-1);
        }
    }
    
    private static final void initDisclaimer()
    {
        // The font has to be loaded first, because getTextWidth below depends on it to wrap the
        // disclaimer.
        openResource("/0");
        buildInverseTable(textCharMap, 1010, 127);
        textFont = new AnimatedSprite(1,GameState.readBytes(1137, 508),null);
        textFont.images[0] = GameState.loadImage(1645, 1330);
        textFont.sourceRects[0] = GameState.readBytes(2975, 444);
        textFont.updateOffset(0);
        setFontAndCharMap(textFont, textCharMap);
        releaseBuffers();
        
        statusText = null;
        openResource("/disclaimer");
        
        if (resourceStream != null)
        {
            try
            {
                byte [] bytes = new byte [resourceStream.available()];
                resourceStream.read(bytes);
                // The bytes are decoded with the platform's default charset.
                statusText = new String(bytes);
            }
            catch (IOException e)
            {
            }
        }
        releaseBuffers();
        // With no disclaimer resource, the screen is skipped and state 3 starts straight away.
        if (statusText == null)
        {
            setState(3);
            return;
        }
        
        // Drop carriage returns, turn line feeds into '|' and wrap lines wider than 300 pixels.
        int wordEnd = 0;
        int lineStart = 0;
        int length = statusText.length();
        for (int k = 0; k < length; k++)
        {
            if (statusText.indexOf(13 , k) == k)
            {
                statusText = new StringBuffer().append(statusText.substring(0, k)).append(statusText.substring(k + 1, length)).toString();
                length = statusText.length();
            }

            if (statusText.indexOf(10 , k) == k)
            {
                statusText = new StringBuffer().append(statusText.substring(0, k)).append('|').append(statusText.substring(k + 1, length)).toString();
                length = statusText.length();
                lineStart = k;
            }
            else
            {
                // At each space or '|', the text from the current line start to the next space is
                // measured. If it is wider than 300 px, the space at wordEnd becomes a '|' line
                // break.
                if (statusText.charAt(k) == ' ' || statusText.charAt(k) == '|')
                {
                    int nextSpace = statusText.indexOf(' ', wordEnd + 1);
                    String line = statusText.substring(lineStart, nextSpace);
                    if (getTextWidth(line) > 300)
                    {
                        lineStart = wordEnd;
                        statusText = new StringBuffer().append(statusText.substring(0, lineStart)).append('|').append(statusText.substring(lineStart + 1, length)).toString();
                    }
                    wordEnd = nextSpace;
                    k = nextSpace;
                }
            }
        }
        
        // The disclaimer stays up for 48 frames before state 3.
        stateTicks = 48;
    }
    
    private static final void updateDisclaimer()
    {
        if (statusText == null)
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,320, 240);
        }
        else
        {
            if (redrawFlags != 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0,0,320, 240);
                drawWrappedText(statusText, '|', 160, 120, 3, -1);
            }
            if (--stateTicks < 0)
            {
                setState(3);
            }
        }
    }
    
    private static final void updateDemoNotice()
    {
        handleInput();
        
        if (menuResult == 0)
        {
            setState(27);
            // This discards the entry that setState just pushed, so state 27 replaces the current
            // state and leaves no return point.
            popState();
        }
        else
        {
            if (menuResult == 1)
            {
                setState(-1);
            }
        }
        
        if (redrawFlags != 0)
        {
            drawBackground(0, 0x00667788);
            drawHintScreen(140, titleY);
            // The label moves up by half of boxHeight.
            drawBanner (menuTexts[102], 120-(boxHeight>>1));
        }
        drawMessages();
    }
    
    /**
     * This function switches to the next state.
     */
    public static final void setState(int nextStateID)
    {
        if (nextStateID == -1)
        {
            requestedState = popState();
        }
        else
        {
            requestedState = nextStateID;
            // What gets pushed is the current state (activeIndex), not the new one, so a later
            // setState(-1) comes back to it.
            pushState(activeIndex);
        }
    }
    
    /**
     * Push state to the states stack.
     * @param nxState next state.
     */
    private static final void pushState(int nxState)
    {
        // The stack lives in one long, seven bits per entry. It holds at most nine states (63
        // bits), and a tenth push shifts the oldest entry out of the top. Values must stay within
        // 0..127, or the extra bits merge into the entry below.
        stateStack = (stateStack << 7) | nxState;
    }
    
    /**
     * Pop state from the states stack.
     * @return the popped state.
     */
    private static final int popState()
    {
        // The low seven bits are the newest entry. The unsigned shift fills with zeros, so popping
        // an empty stack returns 0. A value of 0 in stateStack is how other methods recognise
        // an empty stack.
        int nextState = (int)(stateStack & 127);
        stateStack >>>= 7;
        return nextState;
    }
    
    /**
     * This creates a basic state stack.
     */
    private static final void initStateStack()
    {
        stateStack = 0;
        
        // State 5 sits at the bottom. When the gameType mask matches, 6 is pushed above it, so
        // pops return 6 first, then 5.
        pushState(5);
        
        if ((gameType & 0x17eb) != 0)
        {
            pushState(6);
        }
        
        resetStackSession();
    }
    
    /**
     * Called last by initStateStack. Its body is empty; it is not the state-78 entry resetSession.
     */
    private static final void resetStackSession()
    {
    }
    
    public final void run()
    {
        repaint();
        
        // The frame period is 1000 / blinkTicks ms, measured from the end of the previous sleep.
        // For example, 16 gives 62 ms. blinkTicks must be nonzero, because the division happens
        // outside the try.
        long due = lastTickTime + 1000 / blinkTicks;
        
        try
        {
            long wait = due - System.currentTimeMillis();
            
            // The sleep is at least 2 ms even when the frame is late, so other threads still get
            // time.
            if (wait < 2)
            {
                wait = 2;
            }
            
            Thread.sleep(wait);
        }
        catch (Exception e)
        {
        }
        
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * One game tick: key bookkeeping, any pending state change (exit of the old state, then entry
     * of the new), the current state's update, and then the next tick is queued.
     */
    public final void paint(Graphics gfx) {
        graphics = gfx;

        bonusIndex++;

        // Takes one snapshot per tick, so every step below sees the same mask.
        keyState[0] = heldKeys;
        keyState[3] = ~keyState[0];
        // Pressed bits drop out as soon as their key is no longer held. [9], in turn, keeps only
        // the bits of keys not held this tick.
        keyState[4] &= keyState[0];
        keyState[9] &= keyState[3];

        // [5] and [6] are one-tick events and are cleared on every tick.
        keyState[5] = 0;
        keyState[6] = 0;

        // If the same mask is pressed again before five idle ticks have passed, [6] is raised. A
        // different mask only replaces [7]. Every press restarts the idle count.
        if (keyState[4] != 0) {
            if (keyState[4] != keyState[7]) {
                keyState[7] = keyState[4];
            } else if (keyState[8] < 5) {
                keyState[6] = keyState[7];
            }
            keyState[8] = 0;
        } else {
            // Counts ticks with nothing pressed. On exactly the fifth, [5] reports the last mask
            // once. The counter keeps growing after that, so it cannot fire again until a press
            // resets it.
            keyState[8]++;
            if (keyState[8] == 5) {
                keyState[5] = keyState[7];
            }
        }

        int repeatKeys;
        // Any held key in mask 0x1ef0f refreshes [1] and starts a 12-tick hold-over. Example: a
        // key held until tick 100 keeps [1] set through tick 112, and it is cleared on tick 113.
        if ((repeatKeys = keyState[0] & 0x1ef0f) != 0) {
            keyState[1] = repeatKeys;
            keyState[2] = 12;
        } else if (keyState[2] != 0) {
            keyState[2]--;
        } else {
            keyState[1] = 0;
        }

        // A change requested through requestedState is applied before the current state's update.
        if (requestedState != activeIndex) {

            new StringBuffer().append("Exit state: ").append(activeIndex).toString();

            // Slow-loading target states first get one frame with the busy indicator
            if (!busyFrameShown && (0x80000000000L & 1L << requestedState) != 0L) {
                // Records that the busy frame was shown, so the next tick carries out the change
                // instead of drawing it again.
                busyFrameShown = true;

                // Anchor 24 is TOP | RIGHT, which puts the indicator's top-right corner at (319,
                // 1).
                graphics.drawImage(busyImage, 319, 1, 24);

                // The tick ends here, skipping the state update and resetSlotPairs.
                AudioMidlet.display.callSerially(this);

                return;
            }
            busyFrameShown = false;

            // Exit handlers for the state being left run here. Several free images or buffers and
            // call System.gc so the entry handler has room. Some replace requestedState.
            switch (activeIndex) {
                case 0:
                    // Picks the strings block by the language setting. Char 49 is '1', so
                    // settings[4] of 2 reads block '3'.
                    menuTexts = loadStringArray((char) (49 + settings[4]), 438);
                    setRowKey(79, 242);
                    setFlagBits(2);
                    setRowValue(79, 0);
                    break;
                case 2:
                    setupDone = 1;
                    saveSettings();
                    break;
                case 3:
                    // The boot image references are dropped before the menu images load.
                    bootImage = null;
                    introImage = null;

                    loadImages();
                    loadPanelImages(true);

                    System.gc();
                    break;
                case 4:
                    backdropImage = null;
                    System.gc();
                    break;
                case 6:
                    confirmTeamSelection();
                    break;
                case 7:
                    statusText = null;
                    heldKeys = 0;
                    break;
                case 14:
                    saveSettings();
                    break;
                case 16:
                    if (requestedState == 62) {
                        releaseAll();
                    }
                    break;
                case 20:
                case 21:
                    textBoxes = null;
                    break;
                case 22:
                    textBoxes = null;
                    break;
                case 26:
                case 51:
                    statusText = null;
                    // Runs only on menuResult 0, and only when the state was not entered from state
                    // 5.
                    if (menuResult == 0 && previousState != 5) {
                        resetGame(true);
                        // In demo mode, except demoType 2, state 24 comes first and the requested
                        // target is pushed.
                        if (demoMode && demoType != 2) {
                            pushState(requestedState);
                            requestedState = 24;
                        }
                    }
                    break;
                case 27:
                    saveSettings();
                    if ((gameType & 0xf00) == 0) {
                        arrowImage = null;
                        System.gc();
                    }
                    break;
                case 28:
                    confirmCompetitionMenu();
                    break;
                case 29:
                    if (menuResult == 0) {
                        if (selectedIndex == 0) {
                            defenseStats[activePlayer] = 0;
                            break;
                        }
                        if (gameType == 2048) {
                            if (4 == selectedIndex) {
                                // Blocks the event thread for 350 ms before the jingle, so no tick
                                // runs meanwhile.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception e) {
                                }

                                AudioMidlet.playJingle(11);
                            }

                            logoImage = null;
                            loadGameImage();
                        }
                    }
                    break;
                case 32:
                    releaseBuffers();
                    break;
                case 33:
                case 34:
                    if (menuResult == 0) {
                        // shortTable holds three entries per frame id, and the first of them is
                        // the message id.
                        messageId = shortTable[cubeTypes[winType] * 3];
                        defenseStats[activePlayer] = getModeCode();
                        fadeMax = 0;
                    }
                    break;
                case 35:
                    if (menuResult == 0) {
                        initStateStack();
                    }
                    cursorImage = null;
                    System.gc();
                    break;
                case 36:
                    badgeImage = null;
                    System.gc();
                    break;
                case 41:
                    if (menuResult == 0) {
                        int choice;
                        if (!demoMode) {
                            // offsets holds pairs, and the even entry of pair cupProgress is the
                            // choice.
                            choice = leagueChoices[cupProgress << 1];
                        } else if (demoType != 1) {
                            choice = 9;
                        } else {
                            choice = 10;
                        }

                        // With no slot data for the active player, the choice is stored for that
                        // side. Otherwise it goes to opponentIndex.
                        if (slotData[activePlayer] == null) {
                            defenseStats[activePlayer] = choice;
                            break;
                        }
                        defenseStats[opponentIndex] = choice;
                    }
                    break;
                case 44:
                    if (menuResult == 0 && cubeTypes[winType] == 77) {
                        GameState.startLevel(3);
                    }
                    break;
                case 46:
                    textBoxes = null;
                    break;
                case 47:
                    if (requestedState == 62) {
                        releaseAll();
                    }
                    break;
                case 48:
                    setRowSelected(63, false);
                    if (menuResult == 1) {
                        GameState.syncScoreboard(true);
                        releaseAll();
                    }
                    break;
                case 52:
                    {
                        short action;
                        // Actions 0, 69 and 70 leave without recording the match.
                        if ((action = cubeTypes[winType]) != 69 && action != 70 && action != 0) {
                            stateStack = 0L;
                            if (demoMode) {
                                pushState(requestedState);
                                requestedState = 24;
                            }
                            if (gameType == 4096) {
                                // The page advances only when bit 4 is still clear, the active
                                // side won per displayFlags, and opponentIndex's slot id equals the
                                // current page. At page 31 it stops, and bit 4 is set instead.
                                if ((unlockFlags & 4) == 0 && (GameState.displayFlags & 1) == activePlayer
                                        && attackStats[opponentIndex] == fadeMax) {
                                    if (fadeMax < 31) {
                                        fadeMax++;
                                    } else {
                                        unlockFlags |= 4;
                                    }

                                    pointTotal += 5;
                                    saveTable();
                                    // The original target is pushed first, then 57, and state 53
                                    // is entered now.
                                    pushState(requestedState);
                                    pushState(57);
                                    requestedState = 53;
                                }
                            } else if ((gameType & 0xf00) != 0) {
                                int savedRound = fadeMax;
                                byte savedModeFlags = 0;
                                int outcome;
                                // The knockout branch runs only when bits 0x500 of gameType are
                                // clear and the group bit (formatFlags & 1) is off. Every other
                                // competition, including group play, goes to the table branch.
                                if ((gameType & 0x500) == 0 && (formatFlags & 1) == 0) {
                                    // Knockout round
                                    savedModeFlags = formatFlags;
                                    int result = 0;
                                    // Each fixture gets eight bytes. 0 holds the winning team or
                                    // -1, 1 holds the 0x30 outcome bits, 2–3 the goals, 4–5 the
                                    // shootout or extra score, and 6–7 the goal totals from
                                    // cellWeights.
                                    nameBuffer = new byte[matchCount << 3];
                                    for (int match = 0; matchCount != match; match++) {
                                        int base = match << 3;
                                        byte homeTeam = dataBytes[match << 1];
                                        byte awayTeam = dataBytes[(match << 1) + 1];
                                        int winner = -1;
                                        if (playerFixture == match) {
                                            byte opponent = dataBytes[(playerFixture << 1) + opponentIndex];
                                            int playerRow = fadeDelay * 3;
                                            int opponentRow = opponent * 3;
                                            // Results are indexed by side: +2/+3 hold the goals,
                                            // and +4/+5 hold the low byte of counters[2 + side]
                                            // plus counters[4 + side].
                                            nameBuffer[base + 2 + activePlayer] = (byte) GameState.counters[activePlayer];
                                            nameBuffer[base + 4 + activePlayer] = (byte) ((GameState.counters[2 + activePlayer] & 0xff)
                                                    + GameState.counters[4 + activePlayer]);
                                            // The goals go to the slot for the side the player had
                                            // in this leg.
                                            cellWeights[playerRow + 1 + activePlayer] += (short) GameState.counters[activePlayer];
                                            nameBuffer[base + 2 + opponentIndex] = (byte) GameState.counters[opponentIndex];
                                            nameBuffer[base + 4 + opponentIndex] = (byte) ((GameState.counters[2 + opponentIndex] & 0xff)
                                                    + GameState.counters[4 + opponentIndex]);
                                            cellWeights[opponentRow + 1 + opponentIndex] += (short) GameState.counters[opponentIndex];
                                            // A winner is set only in a single-leg tie (bit 4
                                            // clear) or when bit 8 is set. Otherwise the leg is
                                            // recorded with no winner.
                                            if ((formatFlags & 4) == 0 || (formatFlags & 8) != 0) {
                                                int winnerRow;
                                                if ((GameState.displayFlags & 1) == activePlayer) {
                                                    winnerRow = playerRow;
                                                    winner = fadeDelay;
                                                } else {
                                                    winnerRow = opponentRow;
                                                    winner = opponent;
                                                    result = 1;
                                                }
                                                nameBuffer[base + 1] = (byte) (GameState.displayFlags & 0x30);
                                                nameBuffer[base + 6 + activePlayer] = (byte) (cellWeights[playerRow + 1]
                                                        + cellWeights[playerRow + 2]);
                                                nameBuffer[base + 6 + opponentIndex] = (byte) (cellWeights[opponentRow + 1]
                                                        + cellWeights[opponentRow + 2]);
                                                // The winner gains one round won, and its leg goals
                                                // restart at zero.
                                                cellWeights[winnerRow]++;
                                                cellWeights[winnerRow + 1] = 0;
                                                cellWeights[winnerRow + 2] = 0;
                                            }
                                            finishPlayerMatch();
                                        } else {
                                            int[] matchStats = new int[10];
                                            int homeRow = homeTeam * 3;
                                            int awayRow = awayTeam * 3;
                                            simulateMatch(homeTeam, awayTeam, matchStats);
                                            nameBuffer[base + 2] = (byte) matchStats[0];
                                            cellWeights[homeRow + 1] += (short) matchStats[0];
                                            nameBuffer[base + 3] = (byte) matchStats[1];
                                            cellWeights[awayRow + 2] += (short) matchStats[1];
                                            // A deciding leg is settled on aggregate. A -1 from
                                            // aggregateWinner counts as level and goes to a
                                            // shootout.
                                            if (isDecidingLeg()) {
                                                if ((winner = aggregateWinner(homeRow, awayRow, null)) == -1) {
                                                    winner = 2;
                                                }
                                            } else if ((formatFlags & 4) == 0) {
                                                if (matchStats[0] > matchStats[1]) {
                                                    winner = 0;
                                                } else if (matchStats[0] < matchStats[1]) {
                                                    winner = 1;
                                                } else {
                                                    winner = 2;
                                                }
                                            }
                                            if (winner == 2) {
                                                // Penalty shootout, weighted by the teams' skill nibbles
                                                int[] stats = matchStats;
                                                byte away = awayTeam;
                                                int homeSkills = teamInfo[homeTeam * 3 + 2];
                                                int awaySkills = teamInfo[away * 3 + 2];
                                                // Each weight is 5 plus five 4-bit skill values, so
                                                // it lies between 5 and 80. Example: skills 0x12345
                                                // give 5 + 5 + 4 + 3 + 2 + 1 = 20.
                                                int homeWeight = 5;
                                                int awayWeight = 5;
                                                for (int nibble = 0; nibble < 5; nibble++) {
                                                    homeWeight += homeSkills >> (nibble << 2) & 0xf;
                                                    awayWeight += awaySkills >> (nibble << 2) & 0xf;
                                                }
                                                // The home side wins the shootout when the pick
                                                // falls below its weight, so a higher skill sum
                                                // raises its chance.
                                                int pick = Engine.randomRange(0, homeWeight + awayWeight);
                                                int loserGoals;
                                                // The winner's score starts one above the loser's,
                                                // so a shootout cannot end level. A loser score
                                                // below 4 may add one more.
                                                int winnerGoals = (loserGoals = Engine.randomRange(0, 8)) + 1;
                                                if (loserGoals < 4) {
                                                    winnerGoals += Engine.randomRange(0, 2);
                                                }
                                                if (pick < homeWeight) {
                                                    stats[3] = loserGoals;
                                                    stats[2] = winnerGoals;
                                                } else {
                                                    stats[2] = loserGoals;
                                                    stats[3] = winnerGoals;
                                                }
                                                nameBuffer[base + 4] = (byte) matchStats[2];
                                                nameBuffer[base + 5] = (byte) matchStats[3];
                                                if (matchStats[2] > matchStats[3]) {
                                                    // Outcome codes are 0 for a home win, 1 for an away
                                                    // win and 2 for level. 16 and 17 are home and away
                                                    // wins on penalties. Bit 0 picks the side, and the
                                                    // 0x30 bits mark a shootout.
                                                    winner = 16;
                                                } else {
                                                    winner = 17;
                                                }
                                            }
                                            if (winner != -1) {
                                                nameBuffer[base + 6] = (byte) (cellWeights[homeRow + 1] + cellWeights[homeRow + 2]);
                                                nameBuffer[base + 7] = (byte) (cellWeights[awayRow + 1] + cellWeights[awayRow + 2]);
                                                // The 0x30 bits are stored before winner is replaced
                                                // by the team index below.
                                                nameBuffer[base + 1] = (byte) (winner & 0x30);
                                                int winnerRow;
                                                if ((winner & 1) == 0) {
                                                    winner = homeTeam;
                                                    winnerRow = homeRow;
                                                } else {
                                                    winner = awayTeam;
                                                    winnerRow = awayRow;
                                                }
                                                cellWeights[winnerRow]++;
                                                cellWeights[winnerRow + 1] = 0;
                                                cellWeights[winnerRow + 2] = 0;
                                            }
                                            applyMatchResult(matchStats, homeTeam, awayTeam);
                                        }
                                        // This stays -1 when no team went through in this fixture.
                                        nameBuffer[base] = (byte) winner;
                                    }
                                    // The round advances only while the player is still in.
                                    // Reaching blinkTimer means the competition is won (2).
                                    if (result == 0) {
                                        advanceRound(true);
                                        if (fadeMax == blinkTimer) {
                                            result = 2;
                                        }
                                    }
                                    sortPlayerRecords();
                                    prunePlayerRecords(false);
                                    // outcome is 0 when the competition goes on, 1 when the
                                    // player's team is out, and 2 when the competition is won.
                                    outcome = result;
                                } else {
                                    // League or group round
                                    nameBuffer = new byte[matchCount << 3];
                                    for (int match = 0; matchCount != match; match++) {
                                        int base = match << 3;
                                        byte homeTeam = dataBytes[match << 1];
                                        byte awayTeam = dataBytes[(match << 1) + 1];
                                        // League fixtures have no winner entry.
                                        nameBuffer[base] = -1;
                                        if (playerFixture == match) {
                                            nameBuffer[base + 2] = (byte) GameState.counters[0];
                                            nameBuffer[base + 3] = (byte) GameState.counters[1];
                                            // League rows are 7 wide, unlike the 3-wide knockout
                                            // rows in cellWeights.
                                            addLeagueResult(homeTeam * 7, awayTeam * 7, (short) GameState.counters[0], (short) GameState.counters[1]);
                                            finishPlayerMatch();
                                            if ((formatFlags & 2) != 0) {
                                                recordHeadToHead(homeTeam, awayTeam, (short) GameState.counters[0], (short) GameState.counters[1]);
                                            }
                                        } else {
                                            int[] matchStats = new int[10];
                                            simulateMatch(homeTeam, awayTeam, matchStats);
                                            nameBuffer[base + 2] = (byte) matchStats[0];
                                            nameBuffer[base + 3] = (byte) matchStats[1];
                                            addLeagueResult(homeTeam * 7, awayTeam * 7, (short) matchStats[0], (short) matchStats[1]);
                                            applyMatchResult(matchStats, homeTeam, awayTeam);
                                            if ((formatFlags & 2) != 0) {
                                                recordHeadToHead(homeTeam, awayTeam, (short) matchStats[0], (short) matchStats[1]);
                                            }
                                        }
                                    }
                                    int result = 0;
                                    if ((formatFlags & 1) != 0) {
                                        // Groups hold four teams each, so a teamCount of 16 gives
                                        // four groups that are sorted separately.
                                        int groupCount = teamCount >> 2;
                                        for (int group = 0; groupCount != group; group++) {
                                            int first = group << 2;
                                            int moved = 0;
                                            sortOrder(first, first + 4);
                                        }
                                        // This is the start of the player's group of four.
                                        // Example: position 13 gives 12.
                                        int groupStart = fadeDelay >> 2 << 2;
                                        // On the last group round, the player's team is out unless
                                        // it is in one of the top two places of its group.
                                        if (fadeMax == countdown - 1 && levelBytes[groupStart] != fadeDelay
                                                && levelBytes[groupStart + 1] != fadeDelay) {
                                            result = 1;
                                        }
                                    } else {
                                        sortOrder(0, teamCount);
                                    }
                                    if (result == 0) {
                                        if ((gameType & 0x100) != 0 && (formatFlags & 4) != 0) {
                                            // Precedence is & before ^ before |, so this flips bit
                                            // 8 and leaves the rest. Example: 0x0C becomes 0x04
                                            // and 0x04 becomes 0x0C.
                                            formatFlags = (byte) (formatFlags & ~8 | formatFlags & 8 ^ 8);
                                        }
                                        // fadeMax counts played rounds and is compared after
                                        // the increment.
                                        if (++fadeMax == blinkTimer) {
                                            // Finishing top wins the competition, except in
                                            // gameType 1024 while inFirstDivision is false.
                                            if (levelBytes[0] == fadeDelay && (gameType != 1024 || inFirstDivision)) {
                                                result = 2;
                                            } else if (gameType == 1024) {
                                                // In gameType 1024, divisionChange is set by finishing
                                                // in places 0–1 with inFirstDivision false, or in
                                                // places 14–15 with it true. It then decides which
                                                // teams swap when state 55 is left.
                                                if (!inFirstDivision && (levelBytes[0] == fadeDelay || levelBytes[1] == fadeDelay)
                                                        || inFirstDivision && (levelBytes[15] == fadeDelay || levelBytes[14] == fadeDelay)) {
                                                    divisionChange = true;
                                                }
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    }
                                    sortPlayerRecords();
                                    prunePlayerRecords(false);
                                    outcome = result;
                                }
                                // Any final outcome ends the season and calls deleteSaves(false).
                                if (outcome != 0) {
                                    seasonOver = true;
                                    deleteSaves(false);
                                }
                                // When the player is out, state 55 follows the turn screen.
                                if (outcome == 1) {
                                    requestedState = 55;
                                }
                                // In every case the target is pushed and state 57 is entered
                                // first.
                                pushState(requestedState);
                                requestedState = 57;
                                if (outcome != 1) {
                                    if (outcome == 0) {
                                        // Save the competition record
                                        int extraCount;
                                        if (playerRecords == null) {
                                            extraCount = 0;
                                        } else {
                                            extraCount = playerRecords.length;
                                        }
                                        // The header holds 4 fixed bytes, 2 per entry id, 1 count
                                        // byte and 4 per extra int. Example: 16 entries and 2
                                        // extras give 4 + 32 + 1 + 8 = 45 bytes.
                                        int headerSize = 4 + (entryCount << 1) + 1 + (extraCount << 2);
                                        int recordSize;
                                        int recordFlag;
                                        String recordName;
                                        if (gameType == 256) {
                                            // writeTable is given 6 bytes per team.
                                            recordSize = headerSize + teamCount * 6;
                                            recordFlag = 1;
                                            recordName = "lg";
                                        } else if (gameType == 1024) {
                                            // Each team gets 2 bytes of order and 6 of table, plus
                                            // one marker byte at the end.
                                            recordSize = headerSize + ((teamCount << 3) + 1);
                                            recordFlag = 4;
                                            recordName = "sc";
                                        } else {
                                            if ((formatFlags & 1) != 0) {
                                                if ((formatFlags & 2) != 0) {
                                                    // These sizes must match the bytes written below,
                                                    // because the record is saved at exactly recordSize.
                                                    headerSize += headToHeadTable.length;
                                                }
                                                recordSize = headerSize + teamCount * 6;
                                            } else {
                                                if ((formatFlags & 0x20) != 0) {
                                                    headerSize += levelBytes.length;
                                                }
                                                recordSize = headerSize + entryCount * 3;
                                            }
                                            if (gameType == 512) {
                                                recordFlag = 2;
                                                recordName = "cup";
                                            } else {
                                                recordFlag = 8;
                                                recordName = "uefa";
                                            }
                                        }
                                        byte[] record = new byte[recordSize];
                                        int pos = 0;
                                        pos++;
                                        // Byte 0 packs selectedIndex into the high nibble and
                                        // settings[2] into the low one; settings[2] is a two-bit
                                        // field. Example: selectedIndex 5 and settings[2] 2 give
                                        // 0x52.
                                        record[0] = (byte) (((selectedIndex & 0xf) << 4) + settings[2]);
                                        pos++;
                                        record[1] = (byte) fadeMax;
                                        pos++;
                                        record[2] = formatFlags;
                                        pos++;
                                        record[3] = (byte) fadeDelay;
                                        // Team ids are written as 16 bits, high byte first.
                                        for (int team = 0; entryCount != team; team++) {
                                            int row = team * 3;
                                            record[pos++] = (byte) (teamInfo[row] >> 8);
                                            record[pos++] = (byte) teamInfo[row];
                                        }
                                        int end;
                                        if (gameType == 256) {
                                            end = writeTable(record, pos);
                                            // The record size is kept and later stored in cnf as
                                            // 16 bits, so records must stay under 65536 bytes.
                                            leagueRecordSize = recordSize;
                                        } else if (gameType == 1024) {
                                            int at = pos;
                                            byte[] out = record;
                                            for (int team = 0; teamCount != team; team++) {
                                                out[at++] = (byte) (otherDivisionTeams[team] >> 8);
                                                out[at++] = (byte) otherDivisionTeams[team];
                                            }
                                            if (inFirstDivision) {
                                                // The marker byte is 15 when inFirstDivision is set,
                                                // otherwise 0.
                                                out[at++] = 15;
                                            } else {
                                                out[at++] = 0;
                                            }
                                            end = writeTable(out, at);
                                            divisionRecordSize = recordSize;
                                        } else {
                                            int at = pos;
                                            byte[] out = record;
                                            int tableEnd;
                                            if ((formatFlags & 1) != 0) {
                                                if ((formatFlags & 3) == 3) {
                                                    for (int k = 0; k < headToHeadTable.length; k++) {
                                                        out[at++] = headToHeadTable[k];
                                                    }
                                                }
                                                tableEnd = writeTable(out, at);
                                            } else {
                                                if ((formatFlags & 0x20) != 0) {
                                                    for (int k = 0; k < levelBytes.length; k++) {
                                                        out[at++] = levelBytes[k];
                                                    }
                                                }
                                                for (int team = 0; entryCount != team; team++) {
                                                    int row = team * 3;
                                                    // Each cellWeights value is cut to one byte.
                                                    out[at++] = (byte) cellWeights[row];
                                                    out[at++] = (byte) cellWeights[row + 1];
                                                    out[at++] = (byte) cellWeights[row + 2];
                                                }
                                                tableEnd = at;
                                            }
                                            end = tableEnd;
                                            if (gameType == 512) {
                                                cupRecordSize = recordSize;
                                            } else {
                                                uefaRecordSize = recordSize;
                                            }
                                        }
                                        // Extras come last: a count byte, then each int high byte
                                        // first.
                                        record[end++] = (byte) extraCount;
                                        for (int k = 0; extraCount != k; k++) {
                                            record[end++] = (byte) (playerRecords[k] >> 24);
                                            record[end++] = (byte) (playerRecords[k] >> 16);
                                            record[end++] = (byte) (playerRecords[k] >> 8);
                                            record[end++] = (byte) playerRecords[k];
                                        }
                                        // Marks this record type as present in the saved
                                        // saveFlags.
                                        saveFlags |= recordFlag;
                                        saveRecord(recordName, record, recordSize);
                                        saveSettings();
                                        if ((gameType & 0xa00) != 0 && (formatFlags & 1) == 0) {
                                            formatFlags = savedModeFlags;
                                        }
                                        // The record keeps the advanced round. The in-memory round
                                        // goes back to its pre-round value, except in gameType
                                        // 1024 once the season has ended.
                                        if (gameType != 1024 || fadeMax < blinkTimer) {
                                            fadeMax = savedRound;
                                        }
                                    } else {
                                        pushState(requestedState);
                                        requestedState = 53;
                                    }
                                    int oldFlags = unlockFlags;
                                    String unlocked = "";
                                    if (seasonOver) {
                                        int won;
                                        if ((gameType & 0x500) != 0) {
                                            won = levelBytes[0] == fadeDelay ? 1 : 0;
                                        } else {
                                            // Winning a competition with groups means winning
                                            // every knockout round. Example: 7 rounds with 3 group
                                            // rounds needs 4 wins.
                                            won = cellWeights[fadeDelay * 3] == blinkTimer - countdown ? 1 : 0;
                                        }
                                        if (won != 0) {
                                            // Bit 1 is granted once, only when settings[2] is 2,
                                            // and it sets settings[3] to 4. The boot state
                                            // reapplies this from the saved flags.
                                            if ((unlockFlags & 1) == 0 && settings[2] == 2) {
                                                unlockFlags |= 1;
                                                settings[3] = 4;
                                                unlocked = new StringBuffer().append(unlocked).append(menuTexts[8]).append('|')
                                                        .toString();
                                            }
                                            messageId = 81;
                                        }
                                    } else if (gameType == 1024 && divisionChange) {
                                        if (!inFirstDivision) {
                                            messageId = 81;
                                        } else {
                                            messageId = 399;
                                        }
                                        pushState(requestedState);
                                        requestedState = 53;
                                    }
                                    // The unlock text is built only when this tick set a new bit.
                                    if (unlockFlags != oldFlags) {
                                        unlockText = new StringBuffer().append(menuTexts[6]).append('|').append(unlocked).toString();
                                    }
                                }
                            } else if (!demoMode) {
                                int oldFlags = unlockFlags;
                                String unlocked = "";
                                // Bit 2 is granted on the first win by the active side. Rows 86
                                // and 90 get the same change the boot state makes when the bit is
                                // loaded.
                                if ((unlockFlags & 2) == 0 && GameState.counters[activePlayer] > GameState.counters[opponentIndex]) {
                                    unlockFlags |= 2;
                                    unlocked = new StringBuffer().append(unlocked).append(menuTexts[7]).append('|').toString();

                                    setRowSelected(86, false);
                                    setRowSelected(90, false);
                                }
                                if (unlockFlags != oldFlags) {
                                    // The first unlock queues state 57 and then state 54 with the
                                    // headline. Later unlocks only append their label.
                                    if (unlockText == null) {
                                        if (stateStack == 0L) {
                                            pushState(requestedState);
                                            requestedState = 57;
                                        }
                                        pushState(requestedState);
                                        requestedState = 54;

                                        messageId = 81;
                                        unlockText = new StringBuffer().append(menuTexts[6]).append('|').toString();
                                    }

                                    unlockText = new StringBuffer().append(unlockText).append(unlocked).toString();
                                }
                            }
                            resetGame(false);
                        }
                        break;
                    }
                case 53:
                    cursorImage = null;
                    unlockText = null;
                    System.gc();
                    break;
                case 54:
                    unlockText = null;

                    System.gc();
                    break;
                case 55:
                    if (cubeTypes[winType] == 75) {
                        initStateStack();

                        int offset;
                        // These are the teams at table places 14–15 when inFirstDivision is set, and
                        // at places 0–1 otherwise.
                        if (inFirstDivision) {
                            offset = 14;
                        } else {
                            offset = 0;
                        }

                        byte team1 = levelBytes[offset];
                        byte team2 = levelBytes[offset + 1];

                        if (divisionChange) {
                            inFirstDivision = !inFirstDivision;
                        }

                        // The loop below reads team bytes from assetData, so the /o block is read
                        // first and released after the loop.
                        openResource("/o");

                        readBufferA(0, 23252);
                        closeStream();

                        int row = 0;
                        for (int team = 0; team < teamCount; team++) {
                            int previous = teamInfo[row];
                            // Without divisionChange, only those two teams swap ids with their entries
                            // in order. With divisionChange, every other team swaps instead. The
                            // replaced id goes back into order.
                            if (divisionChange ^ (team1 == team || team2 == team)) {
                                int replacement = otherDivisionTeams[team];
                                teamInfo[row++] = replacement;
                                teamInfo[row++] = assetData[replacement] & 0xff;
                                // The low five nibbles of this 24-bit value are the skills that
                                // the shootout reads.
                                teamInfo[row++] = (assetData[replacement + 113] & 0xff) << 16
                                        | (assetData[replacement + 113 + 1] & 0xff) << 8
                                        | assetData[replacement + 113 + 2] & 0xff;
                                namePool[team] = readString(replacement);

                                otherDivisionTeams[team] = previous;
                            } else {
                                row += 3;
                            }

                            levelBytes[team] = (byte) team;
                        }

                        releaseBuffers();

                        fadeMax = 0;
                        // 112 shorts equals 16 rows of 7, the width used for league rows.
                        cellWeights = new short[112];
                        divisionChange = false;

                        playerRecords = null;
                    }
                    break;
                case 61:
                    if (cupProgress != settings[4]) {
                        // Strings are reloaded only when settings[4] differs from cupProgress.
                        menuTexts = loadStringArray((char) (49 + settings[4]), 438);
                        saveSettings();
                    }
                    break;
                case 62:
                    if (menuResult == 1) {
                        if (gameType == 32 && GameState.needsRedraw) {
                            GameState.setState(11);
                            GameState.needsRedraw = false;
                            break;
                        }
                        if (gameType == 64) {
                            bonusIndex = savedTick;
                            break;
                        }
                        if (gameType == 4) {
                            GameState.resetUnitFlags(false, true);
                            break;
                        }
                        if (gameType == 16) {
                            GameState.oneButtonControls = settings[10] == 0;

                            GameState.startStage();
                        }
                        break;
                    }
                    if (cubeTypes[winType] == 64) {
                        GameState.startReplay(false);
                    }
                    break;
                case 63:
                    keyState[4] = 0;
                    AudioMidlet.stopPlayback();
                    break;
                case 66:
                    statusText = null;
                    break;
                case 67:
                    statusText = null;
                    break;
                case 68:
                    if (GameState.currentMode != -1) {
                        releaseAll();
                    }
                    break;
                case 69:
                    if (GameState.adjustedValue < GameState.pageCount - 1) {
                        releaseAll();
                    }
                    break;
                case 72:
                    if (cubeTypes[winType] != 73 && cubeTypes[winType] != 74) {
                        break;
                    }
                    stateStack = 0L;
                    break;
                case 73:
                case 74:
                    releaseBuffers();
                    colorDeltas = null;
                    break;
                case 75:
                    if (menuResult == 0) {
                        resetGame(true);
                        stateStack = 0L;
                    }
                    break;
                case 76:
                    cursorImage = null;
                    System.gc();
                    break;
                case 80:
                    if (menuResult == 1) {
                        editedStats = null;
                        collectGarbage();
                    }
                    break;
                case 81:
                    nameLetters = null;
                    break;
                case 82:
                    itemTexts = null;
                    break;
                case 84:
                    itemTexts = null;
                    break;
                case 85:
                    if (rightSoftKeyLabel == -1) {
                        resetGame(false);
                    }
                    break;
                default:
                    break;
            }

            // Later exit handlers read this. State 26, for example, checks that it was not entered
            // from state 5.
            previousState = activeIndex;

            new StringBuffer().append("Enter state: ").append(requestedState).toString();

            // requestedState may differ here from the value that started the change, because exit
            // handlers above can replace it.
            switch (activeIndex = requestedState) {
                case 0:
                    menuTexts = shortMessages;

                    cubeTypes = actionTables[0];
                    setRowKey(79, 26);
                    setFlagBits(0);
                    setRowValue(79, 2);

                    initItemList(-1);
                    leftSoftKeyLabel = 38;
                    rightSoftKeyLabel = -1;
                    break;
                case 1:
                    stateStack = 0L;
                    cubeTypes = actionTables[2];
                    initItemList(-1);
                    winType = 0;
                    rightSoftKeyLabel = -1;
                    break;
                case 2:
                    stateStack = 0L;
                    cubeTypes = actionTables[1];
                    initItemList(-1);
                    rightSoftKeyLabel = -1;
                    break;
                case 3:
                    {
                        openResource("/0");

                        bootImage = loadImageAt(0, 329);
                        introImage = loadImageAt(329, 681);

                        releaseBuffers();

                        byte[] recordData;
                        // The cnf record starts with the hash of the MIDlet-Version property, high
                        // byte first. On a mismatch the stored data is dropped instead of read.
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((recordData = loadRecord("cnf"))[0] & 0xff) << 24)
                                + ((recordData[1] & 0xff) << 16) + ((recordData[2] & 0xff) << 8) + (recordData[3] & 0xff)) {
                            // Clears only bit 16 of saveFlags: 1 << 4 XOR all ones is every bit
                            // except that one.
                            saveFlags = (byte) (saveFlags & (1 << 4 ^ 0xffffffff));
                            deleteRecord("fgc");
                            deleteRecord("fkc");

                            deleteSaves(true);
                        } else {
                            // Bytes 4 to 20 hold setupDone, settings[4], the packed byte, colorMode,
                            // unlockedLevel, unlockFlags and saveFlags. Then come four 16-bit
                            // record sizes and trophyBits, each high byte first.
                            setupDone = recordData[4];
                            settings[4] = recordData[5];
                            // Byte 6 packs four settings: bit 0 is settings[10], bit 1 is
                            // settings[8], bits 2–3 are settings[2] and bits 4–5 are settings[0].
                            // Example: 0x2B gives 1, 1, 2 and 2.
                            settings[10] = (recordData[6] & 1);
                            settings[8] = recordData[6] >> 1 & 1;
                            settings[2] = recordData[6] >> 2 & 0x3;
                            settings[0] = recordData[6] >> 4 & 0x3;
                            colorMode = recordData[7];
                            unlockedLevel = recordData[8];
                            unlockFlags = recordData[9] & 0xff;
                            saveFlags = recordData[10];
                            cupRecordSize = ((recordData[11] & 0xff) << 8) + (recordData[12] & 0xff);
                            leagueRecordSize = ((recordData[13] & 0xff) << 8) + (recordData[14] & 0xff);
                            divisionRecordSize = ((recordData[15] & 0xff) << 8) + (recordData[16] & 0xff);
                            uefaRecordSize = ((recordData[17] & 0xff) << 8) + (recordData[18] & 0xff);
                            trophyBits = (short) (((recordData[19] & 0xff) << 8) + (recordData[20] & 0xff));

                            // Unlocks are reapplied only outside demo mode.
                            if (!demoMode) {
                                if ((unlockFlags & 1) != 0) {
                                    settings[3] = 4;
                                }

                                if ((unlockFlags & 2) != 0) {
                                    setRowSelected(86, false);
                                    setRowSelected(90, false);
                                }
                            }
                        }

                        collectGarbage();

                        stateTicks = -1;
                        // The boot screen runs against a deadline 1500 ms after renderStart.
                        introDeadline = lastTickTime + 1500L;
                        break;
                    }
                case 4:
                    AudioMidlet.playJingle(10);
                    break;
                case 5:
                    if (4 == selectedIndex) {
                        AudioMidlet.stopPlayback();
                    }

                    stateStack = 0L;

                    // Menu table 3 is used without save data and 4 without save data in demo mode.
                    // 5 is used with save data and 6 with save data in demo mode.
                    cubeTypes = actionTables[upsellOffered ? demoMode ? 6 : 5 : demoMode ? 4 : 3];
                    initItemList(60);
                    setRowState(27, (byte) 8, 27);
                    rightSoftKeyLabel = -1;
                    resetRowStates();
                    break;
                case 6:
                    resetRowStates();
                    setRowState(24, (byte) 1, 27);
                    setRowState(25, (byte) 2, 27);
                    setRowState(26, (byte) 4, 27);
                    setRowState(92, (byte) 32, 78);

                    cubeTypes = actionTables[7];
                    initItemList(60);

                    if (winType < altOffsetY && (cubeTypes[winType] == 92 || cubeTypes[winType] == 110)) {
                        if (cubeTypes[winType] == 94) {
                            statusText = menuTexts[altIds[22]];
                        } else {
                            statusText = menuTexts[altIds[24]];
                        }
                        boxHeight = getTextWidth(statusText) + 10;
                    } else {
                        statusText = null;
                    }
                    rightSoftKeyLabel = 3;
                    break;
                case 7:
                    progressAdd = -1;
                    if (AudioMidlet.getCurrentTrack() >= 10) {
                        AudioMidlet.stopPlayback();
                    }
                    stateStack = 0L;
                    // State 63 is queued to follow this one.
                    pushState(63);

                    if (1 == gameType) {
                        // settings[2] and settings[0] are two-bit fields, so these pick labels
                        // 105–108 and 275–278.
                        statusText = menuTexts[104] + ' ' + menuTexts[105 + settings[2]] + '|' + menuTexts[142] + ' ' + menuTexts[275 + settings[0]];
                    } else {
                        statusText = null;
                    }

                    // Mask 0x1f0b covers gameType 1, 2, 8 and 256 to 4096. The previous type is
                    // kept in savedGameType while type 16 runs. Outside demo mode, colorMode only
                    // rises from values below 3.
                    if (demoType != 2 && (demoMode || (gameType & 0x1f0b) != 0 && colorMode < 3)) {
                        savedGameType = gameType;
                        gameType = 16;
                        colorMode++;
                        saveSettings();
                    }

                    logoImage = null;
                    break;
                case 9:
                    cubeTypes = actionTables[8];

                    initItemList(60);

                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = 3;
                    break;
                case 13:
                    loadFrameSet();
                    break;
                case 14:
                    if (gameType == 0) {
                        cubeTypes = actionTables[15];
                        initItemList(60);
                    } else {
                        if (gameType == 4) {
                            cubeTypes = actionTables[24];
                        } else if (gameType == 128) {
                            cubeTypes = actionTables[25];
                        } else {
                            cubeTypes = actionTables[23];
                        }
                        initItemList(-1);
                    }
                    rightSoftKeyLabel = 3;
                    break;
                case 16:
                    initConfirm();
                    break;
                case 17:
                case 18:
                case 19:
                    // requestedState already holds the new state here.
                    if (activeIndex == 19) {
                        cubeTypes = actionTables[48];
                        cupProgress = 83;
                    } else if (activeIndex == 17) {
                        cubeTypes = actionTables[47];
                        cupProgress = 143;
                    } else {
                        cubeTypes = actionTables[49];
                        cupProgress = 238;
                    }

                    initItemList(60);
                    rightSoftKeyLabel = 3;
                    break;
                case 20:
                case 21:
                    initList();
                    break;
                case 22:
                    initGrid();
                    break;
                case 23:
                    progressMax = 0;
                    winType = 0;
                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = 3;

                    computeVisibleEnd(0);
                    break;
                case 24:
                case 25:
                    initTitle();
                    break;
                case 26:
                case 51:
                    initHeader();
                    break;
                case 27:
                    // The bar image is loaded only for gameType 128 and below.
                    if (gameType > 128) {
                        cubeTypes = actionTables[10];
                    } else {
                        cubeTypes = actionTables[9];

                        openResource("/k");
                        arrowImage = loadImageAt(0, 3616);

                        releaseBuffers();
                    }
                    initItemList(60);
                    rightSoftKeyLabel = 3;
                    leftSoftKeyLabel = 301;
                    break;
                case 28:
                    initCompetitionMenu();
                    break;
                case 29:
                    if (4 == selectedIndex) {
                        AudioMidlet.stopPlayback();
                    }

                    fadeMax = 0;
                    if (gameType == 2048) {
                        logoImage = null;
                    }
                    // -1 means no choice yet; the exit handler acts on 0 and 4.
                    selectedIndex = -1;
                    loadGameImage();

                    setCompetitionTitle();

                    defenseStats[activePlayer] = -1;
                    switch (gameType) {
                        case 256:
                            cubeTypes = actionTables[34];
                            break;
                        case 512:
                            cubeTypes = actionTables[33];
                            break;
                        case 1024:
                            cubeTypes = actionTables[35];
                            break;
                        case 2048:
                            cubeTypes = actionTables[36];
                            cupProgress = 0;
                            break;
                        default:
                            break;
                    }

                    initItemList(60);
                    shownItem = winType;
                    rightSoftKeyLabel = 3;
                    break;
                case 30:
                    stateTicks = 24;
                    break;
                case 31:
                    setCompetitionTitle();

                    cubeTypes = actionTables[40];
                    initItemList(60);
                    rightSoftKeyLabel = 3;
                    break;
                case 32:
                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = 3;

                    // Both blocks stay loaded until the exit handler of state 32 calls
                    // releaseBuffers.
                    openResource("/o");

                    readBufferA(0, 23252);

                    closeStream();

                    openResource("/p");

                    readBufferB(0, 28099);

                    closeStream();
                    break;
                case 33:
                case 34:
                    defenseStats[activePlayer] = -1;
                    if (activeIndex == 34) {
                        if (gameType == 512) {
                            cubeTypes = actionTables[38];
                        } else {
                            cubeTypes = actionTables[39];
                        }
                    } else {
                        cubeTypes = actionTables[37];
                    }

                    initItemList(60);
                    rightSoftKeyLabel = 3;
                    cupProgress = 0;
                    break;
                case 35:
                    setupTournamentTeams();
                    break;
                case 36:
                    leftSoftKeyLabel = 301;
                    rightSoftKeyLabel = 3;

                    openResource("/k");

                    badgeImage = loadImageAt(15143, 1840);

                    releaseBuffers();

                    collectGarbage();
                    break;
                case 37:
                    initBoardLayout();
                    break;
                case 38:
                    winType = 0;
                    // First team of the player's group of four.
                    scrollTop = fadeDelay >> 2 << 2;
                    leftSoftKeyLabel = 301;
                    rightSoftKeyLabel = 3;

                    ensureLoaded();
                    break;
                case 39:
                    initBoard();
                    break;
                case 41:
                    initGridSize();
                    break;
                case 42:
                    initItemPicker();
                    break;
                case 43:
                    loadAssets();
                    break;
                case 44:
                    initPreMatchMenu();
                    break;
                case 45:
                    resetState();
                    break;
                case 46:
                    initEditState();
                    break;
                case 47:
                    initTitleScreen();
                    break;
                case 48:
                    initPageList();
                    break;
                case 49:
                    finishTransition();
                    break;
                case 50:
                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = 3;
                    scrollTop = 0;
                    scrollBottom = 6;
                    break;
                case 52:
                    initPostMatchMenu();
                    break;
                case 53:
                    startNewGame();
                    break;
                case 54:
                    resetToMenu();
                    break;
                case 55:
                    initSettingsScreen();
                    break;
                case 57:
                    stateTicks = 24;

                    loadGameImage();
                    break;
                case 58:
                    initExtrasMenu();
                    break;
                case 59:
                    initResetPrompt();
                    break;
                case 60:
                    resetProgress();
                    break;
                case 61:
                    initLanguageMenu();
                    break;
                case 62:
                    initHud();
                    break;
                case 63:
                    checkTransition();
                    break;
                case 64:
                    blinkTicks = 16;
                    break;
                case 65:
                    saveSettings();
                    break;
                case 66:
                    initDisclaimer();
                    break;
                case 67:
                    initChallengeMenu();
                    break;
                case 68:
                    initTakerSelect();
                    break;
                case 69:
                    initCourseResult();
                    break;
                case 70:
                    initTimedResult();
                    break;
                case 71:
                    saveRanking();
                    break;
                case 72:
                    initSetup();
                    break;
                case 73:
                case 74:
                    initResult();
                    break;
                case 75:
                    initMessage();
                    break;
                case 76:
                    initTrophyRoom();
                    break;
                case 77:
                    boxHeight = getTextWidth(menuTexts[102]) + 10;
                    leftSoftKeyLabel = 301;
                    rightSoftKeyLabel = 3;
                    break;
                case 78:
                    resetSession();
                    break;
                case 79:
                    initScroll();
                    break;
                case 80:
                    initSlotEdit();
                    break;
                case 81:
                    encodeName();
                    break;
                case 82:
                    initSaveSlots();
                    break;
                case 83:
                    cubeTypes = actionTables[57];
                    initItemList(60);
                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = 3;
                    break;
                case 84:
                    initScenarioList();
                    break;
                case 85:
                    initSummary();
                    break;
                default:
                    break;
            }
            // Cleared on every entry. The exit handlers above check it for 0 and 1.
            menuResult = -1;
        }

        switch (activeIndex) {
            case 0:
                drawMainMenu();
                break;
            case 1:
                drawHelpMenu();
                break;
            case 2:
                drawOptionsMenu();
                break;
            case 3:
                drawIntro();
                break;
            case 4:
                drawSplash();
                break;
            case 5:
                openLinkOrBack();
                break;
            case 6:
                drawOptionsMenuB();
                break;
            case 7:
                executeMenuLoading();
                break;
            case 9:
                drawSimpleMenu();
                break;
            case 13:
                updateOptions();
                break;
            case 14:
                updateOptionsMenu();
                break;
            case 16:
                paintNotice();
                break;
            case 17:
            case 18:
            case 19:
                updateScoreScreen();
                break;
            case 20:
            case 21:
                paintList();
                break;
            case 22:
                paintMenu();
                break;
            case 23:
                paintScroll();
                break;
            case 24:
            case 25:
                paintLaunch();
                break;
            case 26:
            case 51:
                paintHeader();
                break;
            case 27:
                drawSettingsMenu();
                break;
            case 28:
                drawCompetitionMenu();
                break;
            case 29:
                drawModeMenu();
                break;
            case 30:
                updateDrawNotice();
                break;
            case 31:
                updateRoundMenu();
                break;
            case 32:
                drawLevelList();
                break;
            case 33:
            case 34:
                drawCupMenu();
                break;
            case 35:
                drawMessageScreenB();
                break;
            case 36:
                drawSelectionScreen();
                break;
            case 37:
                updateTurnScreen();
                break;
            case 38:
                updateGrid();
                break;
            case 39:
                updateBoard();
                break;
            case 41:
                paintGrid();
                break;
            case 42:
                paintPage();
                break;
            case 43:
                updateSelectorScreen();
                break;
            case 44:
                updatePreMatchMenu();
                break;
            case 45:
                handleTileSelection();
                break;
            case 46:
                updateListSelection();
                break;
            case 47:
                updatePageList();
                break;
            case 48:
                updateLinkScreen();
                break;
            case 49:
                drawScoreTable();
                break;
            case 50:
                drawPlayerList();
                break;
            case 52:
                updatePostMatchMenu();
                break;
            case 53:
                drawMessageScreen();
                break;
            case 54:
                drawPromptScreen();
                break;
            case 55:
                updateNavigation();
                break;
            case 57:
                updateLoadWait();
                break;
            case 58:
                updateExtrasMenu();
                break;
            case 59:
                updateResetPrompt();
                break;
            case 60:
                drawCountdown();
                break;
            case 61:
                updateLanguageMenu();
                break;
            case 62:
                updateHud();
                break;
            case 63:
                processInputFlags();
                break;
            case 64:
                processPending();
                break;
            case 65:
                midlet.notifyDestroyed();
                break;
            case 66:
                updateDisclaimer();
                break;
            case 67:
                updateChallengeMenu();
                break;
            case 68:
                updateTakerSelect();
                break;
            case 69:
                updateCourseResult();
                break;
            case 70:
                updateTimedResult();
                break;
            case 71:
                drawConfirm();
                break;
            case 72:
                drawSettings();
                break;
            case 73:
            case 74:
                drawRankings();
                break;
            case 75:
                drawMessage();
                break;
            case 76:
                updateTrophyRoom();
                break;
            case 77:
                updateDemoNotice();
                break;
            case 78:
                drawLoadingGrid();
                break;
            case 79:
                updateGameMenu();
                break;
            case 80:
                updateSlotEdit();
                break;
            case 81:
                updateNameInput();
                break;
            case 82:
                updateSaveSlots();
                break;
            case 83:
                updatePracticeMenu();
                break;
            case 84:
                updateScenarioList();
                break;
            case 85:
                updateSummary();
                break;
            default:
                break;
        }

        resetSlotPairs();

        // Display.callSerially runs this object after pending repaints finish, so ticks do not
        // overlap a paint.
        AudioMidlet.display.callSerially(this);
    }

    public final void hideNotify() {
        AudioMidlet.stopPlayback();

        // Music stops in every state. In state 63, being hidden also pauses the match.
        if (activeIndex == 63) {
            GameState.paused = true;
        }
    }

    public final void showNotify() {
        AudioMidlet.resumeJingle();

        // Keys held when the canvas was hidden may never report a release, so the mask starts
        // empty.
        heldKeys = 0;

        // Paints at once, which runs a tick straight away. A display may call this before the
        // canvas is current, and then there is nothing to service yet.
        repaint();
        if (isShown()) {
            serviceRepaints();
        }
    }
}
