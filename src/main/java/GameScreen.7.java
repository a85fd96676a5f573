import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{

	private static byte[]				gameData_byte_array;

	private static final int[][]		TABLE;

	private static final int[]			BORDER_SIZES;

	public static final int[]			COLORS;

	private static int					sGameStateCounterIn;

	private static int					sYOffset;

	private static int					sSettingsIndex;

	private static final int[]			textIds;

	private static final int			screenConstant;

	private static short[]				st_is;

	private static int[]				si;

	public static final int[]			settings;

	private static short[][]			s_is;

	private static final int[]			BACK;

	private static int					started2;

	public static final int[]			keyStates;

	private static MIDlet				midlet;

	public static Graphics				graphics;

	private static String				auxText;

	private static String				extraText;

	private static Image				menuTitle;

	private static Image				modeImage;

	private static Image				sideImage;

	private static Image				menuBackground;

	private static Image[]				menuAnimation;

	private static Image				settingIcons;

	private static Image				menuOverlay;

	private static Image				panelImage;

	private static Image				menuArrows;

	private static Image				menuFrame;

	public static Image					matchImage;

	private static Image				extraImage;

	private static Image				menuIcons;

	private static Image				menuPictures;

	private static Image				centerImage;

	public static byte[]				resourceData;

	public static byte[]				auxData;

	private static RecordStore			recordStore;

	private static int[][]				tableData;

	public static byte					stateFlag;

	private static int[]				sectionOffsets;

	public static int					currentIndex;

	public static int					firstCounter;

	public static int					secondCounter;

	public static String[]				texts;

	private static String[]				menuLabels;

	private static String[]				optionLabels;

	public static Animation				animation;

	private static Animation			secondAnimation;

	public static final byte[]			animationSequence;

	private static byte[]				secondSequence;

	private static int					ownTeamSlot;

	public static int					extraValue;

	private static int					roundIndex;

	private static int					stageIndex;

	private static int[]				teamEntries;

	private static int					rivalCount;

	private static int					teamCount;

	private static byte					competitionFlags;

	private static int[]				rivalTeams;

	public static int					displayTimer;

	private static int					menuStart;

	private static int					menuEnd;

	private static int					menuItemCount;

	private static short[]				menuItems;

	private static int					menuTop;

	private static int					selectedItem;

	private static int					shownItem;

	private static int					scrollOffset;

	private static int					scrollTarget;

	private static int					pictureReveal;

	private static String				infoText;

	public static short					gameMode;

	private static int					loadingStep;

	private static int					loadingCounter;

	private static String[]				teamNames;

	private static int[]				menuValues;

	private static int					cursorIndex;

	public static int					playerTeam;

	public static int					opponentTeam;

	private static int[]				teamStates;

	private static int[]				teamOptions;

	public static int[][]				teamData;

	private static String[]				teamTitles;

	private static int[]				kitChoice;

	private static int					kickValue;

	private static int					menuResult;

	private static int					titleStyle;

	private static int					titleId;

	private static int					infoHeight;

	public static int					nextScreenType;

	public static int					nextScreen;

	private static int					challengeLevel;

	private static int					challengeTarget;

	private static int					challengeScore;

	private static short				eventCode;

	private static int[]				eventValues;

	private static String[]				eventNames;

	private static int					redrawFlags;

	private static final void drawOptionsMenu() {
		updateMenu();
		handleMenuInput(true);
		// show a description box for the items that have one
		if ((keyStates[4] & 0x8203) != 0 && selectedItem < menuItemCount) {
			if (menuItems[selectedItem] == 92) {
				infoHeight = textHeight(infoText = texts[textIds[22]]) + 10;
			} else if (menuItems[selectedItem] == 110) {
				infoHeight = textHeight(infoText = texts[textIds[24]]) + 10;
			} else {
				infoText = null;
			}
		}
		fillBackground(0, 6715272);
		drawTitle(346, titleStyle);
		drawMenuItems();
		drawSoftKeys((String[]) null);
		if (infoText != null) {
			graphics.setColor(7829367);
			// The box starts at y 180, and the text is centred at 180 plus half its height.
			graphics.fillRect(0, 180, 320, infoHeight);
			drawGradient(180, 180 + infoHeight, (byte) 0);
			drawWrappedText(infoText, '|', 160, 180 + (infoHeight >> 1), 3, -1);
		}
		flushScreen();
	}

	private static final void confirmTeamSelection() {
		if (menuResult == 0 && gameMode == 4096) {
			playerTeam = 0;
			teamStates[playerTeam] = 2;
			openResource("/m");
			loadChunk(1511, 919);
			unpackChunk();
			// Reads the second big-endian id after the section's leading byte. The challenge path
			// reads the first.
			int offset = sectionOffsets[7] + 1 + 2;
			int teamId = (resourceData[offset] & 0xff) << 8 | resourceData[offset + 1] & 0xff;
			// Section 6 starts with a count byte n followed by n two-byte ids, which are skipped
			// here. With n = 5, pos starts 11 bytes in. The 32 values that follow fill teamEntries
			// from index 31 down to 0.
			int pos = sectionOffsets[6] + 1 + ((resourceData[sectionOffsets[6]] & 0xff) << 1);
			teamEntries = new int[32];
			int index = 32;
			while (index-- > 0) {
				teamEntries[index] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
			}
			// Both values come from /m's chunk and are taken before /o is opened for loadTeam.
			closeResource();
			openResource("/o");
			loadChunk(0, 23252);
			unpackChunk();
			loadTeam(playerTeam, teamId);
			prepareTeam(playerTeam);
			closeResource();
		}
	}

	/**
	 * Runs one loading step per call and advances loadingStep even for unknown steps. After step
	 * 24 the bar is 25 * 7 = 175 pixels, which fits inside the 177-wide frame at x 71.
	 */
	private static final void executeMenuLoading() {
		new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(loadingStep).toString();
		fillBackground(0, 6715272);
		switch (loadingStep) {
			case 0:
				initLoading();
				break;
			case 1:
				// Drops the menu's references so the System.gc() at the end of this step can
				// reclaim them before match resources load.
				menuBackground = null;
				menuOverlay = null;
				menuFrame = null;
				menuTitle = null;
				menuIcons = null;
				menuPictures = null;
				menuArrows = null;
				centerImage = null;
				menuAnimation = null;
				menuItems = null;
				menuValues = null;
				teamNames = null;
				menuLabels = null;
				optionLabels = null;
				loadMenuResources();
				break;
			case 2:
				Match.loadField();
				break;
			case 3:
				Match.loadGoal();
				break;
			case 4:
				Match.loadPlayerGraphics(false);
				Match.loadPlayers();
				break;
			case 5:
				Match.loadBall();
				break;
			case 6:
				Match.loadCrowd();
				break;
			case 7:
				Match.loadNets();
				break;
			case 8:
				Match.loadHud();
				break;
			case 9:
				Match.loadEffects();
				break;
			case 10:
				Audio.init();
				break;
			case 11:
				// /v stays open through steps 12 and 13, and step 13 closes it, so these three
				// steps must stay in this order.
				openResource("/v");
				Match.loadSounds();
				break;
			case 12:
				(Match.playerSprites = new Image[3])[2] = Match.loadImage(1622, 5610);
				loadAuxData(7232, 12);
				Match.playerSprites[1] = Match.createSprite(44, 0, 6);
				Match.playerSprites[0] = Match.createSprite(44, 6, 6);
				Match.playerSpriteData = Match.readBytes(7244, 2940);
				(Match.keeperSprites = new Image[3])[2] = Match.loadImage(10184, 123);
				loadAuxData(10307, 6);
				Match.keeperSprites[1] = Match.createSprite(44, 0, 3);
				Match.keeperSprites[0] = Match.createSprite(44, 3, 3);
				Match.keeperSpriteData = Match.readBytes(10313, 48);
				Match.kitSprites = new Image[3];
				Match.kitSpriteData = new byte[3][];
				// Only kit slot 2 is filled here. Slots 0 and 1 wait for step 14, once both kits
				// are known.
				Match.kitSprites[2] = Match.loadImage(10361, 8264);
				Match.kitSpriteData[2] = Match.readBytes(18625, 1124);
				break;
			case 13:
				{
					// teamData[t][4] keeps a 3-bit kit index every 4 bits, and kitChoice picks the
					// field. The index times 6 is the offset of a 6-byte colour record: kitChoice
					// 1 with a field value of 2 gives a shift of 4 and offset 12. Since the
					// alternate kit is read with 1 - kitChoice, kitChoice must be 0 or 1.
					int homeKit = (teamData[0][4] >> (kitChoice[0] << 2) & 7) * 6;
					int awayKit;
					// the away team switches kits when both would wear the same one
					if ((awayKit = (teamData[1][4] >> (kitChoice[1] << 2) & 7) * 6) == homeKit) {
						awayKit = (teamData[1][4] >> (1 - kitChoice[1] << 2) & 7) * 6;
					}
					// 48 bytes hold the 8 records a 3-bit index can reach, so the highest offset
					// used is 42 + 5 = 47.
					loadAuxData(19749, 48);
					// Each record is two RGB triples packed as 0xRRGGBB. Home fills kitColors 0
					// and 1, away fills 2 and 3.
					Match.kitColors[0] = (auxData[homeKit] & 0xff) << 16 | (auxData[homeKit + 1] & 0xff) << 8
							| auxData[homeKit + 2] & 0xff;
					Match.kitColors[1] = (auxData[homeKit + 3] & 0xff) << 16 | (auxData[homeKit + 4] & 0xff) << 8
							| auxData[homeKit + 5] & 0xff;
					Match.kitColors[2] = (auxData[awayKit] & 0xff) << 16 | (auxData[awayKit + 1] & 0xff) << 8
							| auxData[awayKit + 2] & 0xff;
					Match.kitColors[3] = (auxData[awayKit + 3] & 0xff) << 16 | (auxData[awayKit + 4] & 0xff) << 8
							| auxData[awayKit + 5] & 0xff;
					closeResource();
					break;
				}
			case 14:
				{
					// Each team's kit records are 33 bytes, starting one byte past teamData[i][0],
					// and kitChoice picks the record. The three branches differ only in read
					// order, which always runs by ascending offset, with the home team's 45 bytes
					// at base + 67 read right after its two kit records. Keep that order when
					// editing.
					openResource("/n");
					matchImage = loadImage(4359, 2657);
					Match.loadScoreboard();
					closeResource();
					openResource("/o");
					byte[] kitBytes = new byte[66];
					int homeOffset = teamData[0][0] + 1 + kitChoice[0] * 33;
					int awayOffset = teamData[1][0] + 1 + kitChoice[1] * 33;
					if (teamData[0][0] == teamData[1][0]) {
						if (homeOffset >= awayOffset) {
							System.arraycopy(readData(awayOffset, 33), 0, kitBytes, 33, 33);
							if (homeOffset == awayOffset) {
								// Both teams share one kit record, so the 33 bytes are copied
								// rather than read a second time.
								System.arraycopy(kitBytes, 33, kitBytes, 0, 33);
							} else {
								System.arraycopy(readData(homeOffset, 33), 0, kitBytes, 0, 33);
							}
						} else {
							System.arraycopy(readData(homeOffset, 33), 0, kitBytes, 0, 33);
							System.arraycopy(readData(awayOffset, 33), 0, kitBytes, 33, 33);
						}
						loadAuxData(teamData[0][0] + 67, 45);
					} else if (teamData[0][0] > teamData[1][0]) {
						System.arraycopy(readData(awayOffset, 33), 0, kitBytes, 33, 33);
						System.arraycopy(readData(homeOffset, 33), 0, kitBytes, 0, 33);
						loadAuxData(teamData[0][0] + 67, 45);
					} else {
						System.arraycopy(readData(homeOffset, 33), 0, kitBytes, 0, 33);
						loadAuxData(teamData[0][0] + 67, 45);
						System.arraycopy(readData(awayOffset, 33), 0, kitBytes, 33, 33);
					}
					unpackChunk();
					openResource("/q");
					System.arraycopy(kitBytes, 0, TeamColors.colors, 0, 9);
					System.arraycopy(kitBytes, 33, TeamColors.colors, 9, 9);
					int stadium = teamData[0][3] >> 20 & 3;
					loadChunk(Match.stadiumChunks[stadium][0], Match.stadiumChunks[stadium][1]);
					// The home team's 45 bytes, loaded before this chunk, are patched into
					// resourceData at offset 44 after loadChunk and before createImage(89) uses
					// them.
					System.arraycopy(auxData, 0, resourceData, 44, 45);
					Match.bannerImage = createImage(89);
					// The createSprite calls below use offsets 0 and 33, which are the home and
					// away halves of kitBytes placed in auxData here.
					auxData = kitBytes;
					loadChunk(4015, 12038);
					Match.kitSprites[0] = Match.createSprite(47, 0, 33);
					Match.kitSprites[1] = Match.createSprite(47, 33, 33);
					Match.kitSpriteData[0] = Match.readBytes(16053, 1464);
					// Both teams use the same sprite data array object.
					Match.kitSpriteData[1] = Match.kitSpriteData[0];
					closeResource();
					break;
				}
			case 15:
				prepareMatch();
				break;
			case 16:
				new TeamColors();
				break;
			case 17:
				Match.initTeams();
				break;
			case 18:
				Match.initField();
				break;
			case 19:
				Match.initBall();
				break;
			case 20:
				Match.initKeepers();
				break;
			case 21:
				Match.setPeriod(0);
				break;
			case 22:
				Match.initReferee();
				break;
			case 23:
				Match.initMatch();
				break;
			case 24:
				setGameState(-1);
				break;
			default:
				break;
		}
		System.gc();
		loadingStep++;
		drawText(texts[268], 160, 114, 33);
		drawFrame(71, 126, 177, sYOffset);
		// progress bar, one line per gradient colour
		int y = 127;
		int width = loadingStep * 7;
		for (int i = 0; i < COLORS.length; i++) {
			graphics.setColor(COLORS[i]);
			graphics.fillRect(72, y++, width, 1);
		}
		if (null != infoText) {
			drawWrappedText(infoText, '|', 160, sSettingsIndex, 17, -1);
		}
	}

	private static final void drawSettingsMenu() {
		updateMenu();
		if (menuResult == 0) {
			// 0xf00 matches modes 256, 512, 1024 and 2048.
			if ((gameMode & 0xf00) != 0) {
				setGameState(29);
			} else {
				setGameState(41);
			}
		} else {
			handleMenuInput(false);
		}
		// The whole screen is repainted only when a flag other than bit 0 is set.
		if ((redrawFlags & ~1) != 0) {
			fillBackground(0, 6715272);
			drawTitle(158, titleStyle);
			drawMenuItems();
			if ((gameMode & 0xf00) == 0) {
				// The panel sits 6 pixels below the last 15-pixel item: menuTop 40 with 5 items
				// gives 121.
				int top = menuTop + menuItemCount * 15 + 6;
				graphics.setColor(7829367);
				graphics.fillRect(0, top, 320, 48);
				drawGradient(top, top + 48, (byte) 3);
				// settingIcons stacks 42-pixel frames and settings[16] picks one. The clip is
				// reset to the full screen afterwards so later drawing is not cut off.
				graphics.setClip(124, top + 3, 71, 42);
				graphics.drawImage(settingIcons, 124, top + 3 - settings[16] * 42, 20);
				graphics.setClip(0, 0, 320, 240);
			}
		}
		drawSoftKeys((String[]) null);
		flushScreen();
	}

	private static final void drawSimpleMenu() {
		updateMenu();
		handleMenuInput(true);
		if ((redrawFlags & ~1) != 0) {
			fillBackground(0, 6715272);
			drawTitle(57, titleStyle);
			drawMenuItems();
		}
		drawSoftKeys((String[]) null);
		flushScreen();
	}

	private static final void initCompetitionMenu() {
		menuItems = s_is[32];
		if (gameMode == 32) {
			titleId = 16;
			setMenuEntry(28, 40);
			addMenuEntry(28, 41);
			addMenuEntry(29, 7);
			byte[] record;
			// "fkcp" layout: level (shown plus one), target, big-endian score in bytes 2-3, and a
			// text index in byte 8.
			challengeLevel = (record = loadRecord("fkcp"))[0] & 0xff;
			challengeTarget = record[1] & 0xff;
			challengeScore = ((record[2] & 0xff) << 8) + (record[3] & 0xff);
			infoText = new StringBuffer().append(texts[14]).append(' ').append(challengeLevel + 1).append(" - ")
					.append(texts[35]).append(' ').append(challengeTarget).append('|').append(texts[31]).append(' ')
					.append(challengeScore).append(" - ").append(texts[18]).append(' ')
					.append(texts[19 + (record[8] & 0xff)]).toString();
		} else if (gameMode == 4096) {
			titleId = 155;
			setMenuEntry(28, 298);
			addMenuEntry(28, 78);
			addMenuEntry(29, 78);
			infoText = null;
		} else {
			resetCompetition();
			resetTournament();
			currentIndex = -1;
			byte[] record;
			if (gameMode == 512) {
				record = loadRecord("cup");
			} else if (gameMode == 256) {
				record = loadRecord("lg");
			} else if (gameMode == 1024) {
				record = loadRecord("sc");
			} else {
				record = loadRecord("uefa");
			}
			// High nibble is the competition format, low nibble the level.
			byte format = (byte) ((record[0] & 0xf0) >> 4);
			int level = record[0] & 0xf;
			roundIndex = record[1] & 0xff;
			competitionFlags = record[2];
			String roundText = new StringBuffer().append(texts[99]).append(' ').append(String.valueOf(roundIndex + 1))
					.toString();
			switch (format) {
				case 1:
					if (gameMode == 256) {
						infoText = new StringBuffer().append(texts[55]).append(" - ").append(roundText).toString();
						break;
					}
					infoText = new StringBuffer().append(texts[359]).append(" - ").append(roundText).toString();
					break;
				case 2:
					// The shift count is roundIndex - 2, so round index 3 gives 8.
					infoText = new StringBuffer().append(texts[95]).append('|')
							.append(formatRoundText(16 >> roundIndex - 3 + 1, 3, roundText)).toString();
					break;
				case 3:
					infoText = new StringBuffer().append(texts[94]).append('|')
							.append(formatRoundText(8 >> roundIndex - 3 + 1, 3, roundText)).toString();
					break;
				case 4:
					infoText = new StringBuffer().append(texts[429]).append('|')
							.append(formatRoundText(16 >> roundIndex - 6 + 1, 6, roundText)).toString();
					break;
				case 5:
					infoText = new StringBuffer().append(texts[430]).append('|')
							.append(formatRoundText(32 >> roundIndex - 6 + 1, 6, roundText)).toString();
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					if (gameMode == 512) {
						infoText = new StringBuffer().append(texts[89 + (format - 6)]).append('|')
								.append(formatRoundText(16 >> roundIndex + 1, 0, roundText)).toString();
						break;
					}
					infoText = new StringBuffer().append(texts[55]).append(" - ").append(roundText).toString();
					break;
				default:
					if (gameMode == 256) {
						infoText = new StringBuffer().append(texts[257]).append(" - ").append(roundText).toString();
						break;
					}
					infoText = new StringBuffer().append(texts[361]).append(" - ").append(roundText).toString();
					break;
			}
			infoText = new StringBuffer().append(infoText).append('|').append(texts[104]).append(' ')
					.append(texts[level + 105]).toString();
			if (gameMode == 2048) {
				modeImage = null;
				reloadModeImages();
			}
			// 0xa00 matches modes 512 and 2048.
			if ((gameMode & 0xa00) != 0) {
				if (gameMode == 512) {
					setMenuEntry(28, 297);
				} else {
					setMenuEntry(28, 300);
				}
				if ((competitionFlags & 1) != 0) {
					addMenuEntry(29, 38);
				} else if ((competitionFlags & 0x10) != 0) {
					addMenuEntry(29, 31);
				} else {
					addMenuEntry(29, 36);
				}
			} else if (gameMode == 1024 && roundIndex == 15) {
				setMenuEntry(28, 299);
				addMenuEntry(29, 55);
			} else {
				setMenuEntry(28, 299);
				addMenuEntry(29, 37);
			}
			addMenuEntry(28, 27);
			// Both team slots are cleared here and reloaded when the competition starts.
			teamData[0] = null;
			teamData[1] = null;
		}
		openMenu(60);
		// Opens with the second item selected, not the first.
		selectedItem = 1;
		nextScreen = 301;
		nextScreenType = 3;
	}

	private static final void drawCompetitionMenu() {
		updateMenu();
		handleMenuInput(true);
		if ((redrawFlags & ~1) != 0) {
			fillBackground(0, 6715272);
			drawTitle(titleId, titleStyle);
		}
		if (redrawFlags != 0) {
			String message;
			if (menuItems[selectedItem] == 29) {
				message = infoText;
			} else if (gameMode == 32) {
				message = texts[37];
			} else {
				message = texts[296];
			}
			if (message != null) {
				infoHeight = textHeight(message) + 10;
				graphics.setColor(13421772);
				graphics.fillRect(0, 170, 320, infoHeight);
				drawWrappedText(message, '|', 160, 175, 17, -1);
				drawSeparator(167);
				drawSeparator(170 + infoHeight);
			}
		}
		drawSoftKeys((String[]) null);
		flushScreen();
	}

	private static final void confirmCompetitionMenu() {
		// Cleared first so the box text does not carry over to the next screen.
		infoText = null;
		if (menuResult != 0) {
			return;
		}
		if (gameMode == 32) {
			if (menuItems[selectedItem] == 28) {
				return;
			}
			byte[] record = loadRecord("fkcp");
			teamOptions[playerTeam] = record[4] & 0xff;
			int playerTeamId = ((record[5] & 0xff) << 8) + (record[6] & 0xff);
			int kickSetting = record[7] & 0xff;
			openResource("/m");
			loadChunk(1511, 919);
			// The challenge opponent is the first id in section 7.
			int offset = sectionOffsets[7] + 1;
			int opponentTeamId = (resourceData[offset] & 0xff) << 8 | resourceData[offset + 1] & 0xff;
			closeResource();
			openResource("/o");
			loadChunk(0, 23252);
			unpackChunk();
			loadTeam(playerTeam, playerTeamId);
			loadTeam(opponentTeam, opponentTeamId);
			closeResource();
			setupMatch();
			prepareTeam(playerTeam);
			prepareTeam(opponentTeam);
			// Setting 11 maps to kick value 0 and anything above to 10, with the raw setting
			// passed to setKickMode. Lower settings are used as they are.
			if (kickSetting >= 11) {
				if (kickSetting == 11) {
					kickValue = 0;
				} else {
					kickValue = 10;
				}
				setKickMode(kickValue, kickSetting);
				Match.kickMode = kickValue;
			} else {
				Match.kickMode = kickSetting;
			}
			Match.challengeLevel = challengeLevel;
			Match.challengeTarget = challengeTarget;
			Match.challengeScore = challengeScore;
			settings[2] = record[8] & 0xff;
			return;
		}
		if (gameMode == 4096) {
			if (menuItems[selectedItem] == 28) {
				resetEvent();
				returnToMainMenu();
				return;
			}
			byte[] record;
			// "et" layout: byte 0 is the round (not masked), bytes 1-2 the event code, and bytes
			// 3-5 a 24-bit team value. Bytes 6-53 hold sixteen 3-byte values, and the names start
			// at 54.
			roundIndex = (record = loadRecord("et"))[0];
			eventCode = (short) (((record[1] & 0xff) << 8) + (record[2] & 0xff));
			teamData[playerTeam][3] = (record[3] & 0xff) << 16 | (record[4] & 0xff) << 8 | record[5] & 0xff;
			eventValues = new int[16];
			eventNames = new String[16];
			int valuePos = 6;
			int namePos = 54;
			for (int i = 0; i < 16; i++) {
				eventValues[i] = (record[valuePos++] & 0xff) << 16 | (record[valuePos++] & 0xff) << 8
						| record[valuePos++] & 0xff;
				byte length;
				// names are stored length-prefixed; an empty one leaves the slot null
				if ((length = record[namePos++]) > 0) {
					eventNames[i] = new String(record, namePos, length);
				}
				namePos += length;
			}
			return;
		}
		if (menuItems[selectedItem] == 28) {
			leaveCompetition(false);
			returnToMainMenu();
			return;
		}
		startCompetition();
	}

	private static final void drawModeMenu() {
		updateMenu();
		handleMenuInput(true);
		if ((redrawFlags & ~1) != 0) {
			fillBackground(0, 6715272);
			drawTitle(titleId, titleStyle);
			if (gameMode == 2048) {
				// the picture shrinks away and grows back when the selection changes
				if (menuItems[selectedItem] == menuItems[shownItem]) {
					// pictureReveal can overshoot to 72 or drop below 0. The >= 69 and > 0 tests
					// absorb that.
					if (pictureReveal < 69) {
						pictureReveal += 8;
					}
				} else if (pictureReveal > 0) {
					pictureReveal -= 17;
				} else {
					shownItem = selectedItem;
				}
				if (pictureReveal >= 69) {
					graphics.drawRegion(menuPictures, 0, shownItem * 70, 69, 70, 0, 160, 210, 33);
				} else if (pictureReveal > 0) {
					// This is (320 - pictureReveal) >> 1, which centres the strip: a reveal of 40
					// starts at x 140.
					int left = 320 - pictureReveal >> 1;
					int column = pictureReveal;
					while (column-- > 0) {
						// Each drawn column samples source column column * 69 / pictureReveal,
						// squeezing the 69-pixel picture into pictureReveal columns.
						graphics.drawRegion(menuPictures, column * 69 / pictureReveal, shownItem * 70, 1, 70, 0,
								left + column, 210, 36);
					}
				}
			}
		}
		drawSoftKeys((String[]) null);
		flushScreen();
	}

	private static final void drawCupMenu() {
		updateMenu();
		handleMenuInput(true);
		if (redrawFlags != 0) {
			fillBackground(0, 6715272);
			if (gameMode == 512) {
				drawTitle(338, titleStyle);
			} else {
				drawTitle(340, titleStyle);
			}
		}
		drawSoftKeys((String[]) null);
		flushScreen();
	}

	/**
	 * teamEntries holds three ints per slot: team id, the byte at that id, and a 24-bit value. The
	 * player's team goes into a random slot.
	 */
	private static final void setupTournamentTeams() {
		nextScreen = 347;
		nextScreenType = 3;
		resetTeamSelection(false);
		pushState(titleId, 2);
		resetSelection((byte) -1);
		int ownIndex = (ownTeamSlot = RandomUtil.nextInt(0, rivalCount)) * 3;
		teamEntries[ownIndex] = teamData[playerTeam][0];
		teamEntries[ownIndex + 1] = teamData[playerTeam][1];
		teamEntries[ownIndex + 2] = teamData[playerTeam][3];
		(teamNames = new String[teamCount])[ownTeamSlot] = teamTitles[(playerTeam << 1) + 1];
		int ownTeamId = teamEntries[ownTeamSlot * 3];
		openResource("/m");
		loadChunk(1511, 919);
		unpackChunk();
		int section;
		// Falls back to section 6 when currentSection() gives -1.
		if ((section = currentSection()) == -1) {
			section = 6;
		}
		int pos = sectionOffsets[section] + 1;
		int poolSize;
		int[] pool;
		// With settings[18] at 0, teams are drawn at random from the whole section. Otherwise they
		// are taken in stored order.
		if (settings[18] == 0) {
			pool = new int[poolSize = resourceData[sectionOffsets[section]] & 0xff];
			for (int i = 0; i < poolSize; i++) {
				pool[i] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
			}
			if (gameMode == 1024) {
				int remaining = rivalCount;
				// Picks are retried until they hit an entry that is neither used (-1) nor the
				// player's own. This only ends if enough such entries remain.
				while (remaining-- > 0) {
					int pick;
					int candidate;
					do {
						pick = RandomUtil.nextInt(0, poolSize);
					} while ((candidate = pool[pick]) == -1 || candidate == ownTeamId);
					rivalTeams[remaining] = candidate;
					pool[pick] = -1;
				}
			}
		} else {
			int available = resourceData[sectionOffsets[section]] & 0xff;
			int needed;
			if (gameMode == 1024) {
				needed = rivalCount << 1;
			} else {
				needed = teamCount;
			}
			pool = new int[poolSize = teamCount - 1];
			// When a section other than 6 holds more ids than needed, the first list of
			// `available` two-byte ids is skipped.
			if (available > needed && section != 6) {
				pos += available << 1;
			}
			// Reads needed - 1 ids. The inner loop passes over the player's own id without
			// counting it.
			for (int i = 0; i < needed - 1; i++) {
				int candidate;
				while ((candidate = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff) == ownTeamId) {}
				if (gameMode != 1024) {
					pool[i] = candidate;
				} else if (i < rivalCount) {
					rivalTeams[i] = candidate;
				} else {
					pool[i - rivalCount] = candidate;
				}
			}
		}
		openResource("/o");
		loadChunk(0, 23252);
		unpackChunk();
		int slot = teamCount;
		// Fills every slot but the player's from the pool, marking each pick -1 so no team appears
		// twice.
		while (slot-- > 0) {
			if (slot != ownTeamSlot) {
				int pick;
				int candidate;
				do {
					pick = RandomUtil.nextInt(0, poolSize);
				} while ((candidate = pool[pick]) == -1 || candidate == ownTeamId);
				int base = slot * 3;
				teamEntries[base] = candidate;
				// The team id also serves as an offset into the unpacked /o chunk, with the 24-bit
				// value at id + 113.
				teamEntries[base + 1] = resourceData[candidate] & 0xff;
				teamEntries[base + 2] = (resourceData[candidate + 113] & 0xff) << 16
						| (resourceData[candidate + 113 + 1] & 0xff) << 8 | resourceData[candidate + 113 + 2] & 0xff;
				teamNames[slot] = teamName(candidate);
				pool[pick] = -1;
			}
		}
		closeResource();
	}

	private static final void drawMessageScreen() {
		// An expired timer counts as confirming with result 0.
		if (displayTimer <= 0) {
			menuResult = 0;
		} else {
			updateMenu();
		}
		if (menuResult == 1) {
			resetCompetition();
			setGameState(-1);
		} else if (menuResult == 0) {
			// 0x500 matches modes 256 and 1024.
			if ((gameMode & 0x500) != 0) {
				setGameState(37);
			} else if ((competitionFlags & 1) != 0) {
				setGameState(38);
			} else {
				setGameState(36);
			}
		}
		if (redrawFlags != 0) {
			fillBackground(0, 6715272);
		}
		drawBackdrop(0, 120, 6);
		graphics.drawImage(centerImage, 160, 120, 3);
		drawAnimation(secondAnimation, secondSequence);
		drawBanner(120, false);
		drawAnimation(animation, animationSequence);
		flushScreen();
	}
}
