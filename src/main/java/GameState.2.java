import javax.microedition.lcdui.Image;

public final class GameState {
	private static final int[] supportOffsets = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
	private static final int[] retreatOffsets = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
	public static final int[] stepPattern = {2, 1, 0, 1, -2, 1};
	public static final int[] statistics = {
		0, 0, 4, 0, 0, 344, 0, 0, 345, 0, 0, 87, 0, 0,
		139, 0, 0, 306
	};
	private static int[] teamCounters = new int[2];
	private static final int[] layoutTable;
	private static final int[] pathPointsA = {14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1, 14320, 11400, 4};
	private static final int[] pathPointsB = {17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 16085, 10267, 2, 16058, 9382, 6,
		15544, 9440, 7, 17300, 10300, 3, 16000, 8864, 5, 14788, 8188, 2};
	private static final int[] pathPointsC = {-384, 7725, 9, 0, 7725, 9, 360, 7725, 9};
	private static final int[] pointPairs = {6600, 13500, 6600, 14500, 6600, 15500, 6600, 16500, 8600, 14500, 8600, 15500, 8600,
		16500, 8600, 17500, 7000, 14500, 7350, 14500, 7700, 14500, 8000, 14500, 8300, 14500};
	public static final int[] teamColors = {2245734, 22015, 0, 0};
	public static final int[] lineColumns = new int[2];
	public static boolean paused;
	private static boolean countingPossession;
	private static int tickCount;
	public static int phase;
	public static byte[] data;
	public static int attackingTeam;
	private static int defendingTeam;
	public static Player[] players;
	public static String[] texts;
	public static Player primaryPlayer;
	public static Player ballOwner;
	public static Player controlledPlayer;
	public static int[][] teamParams = new int[2][];
	public static boolean challengeMode;
	public static int lesson;
	public static int challengeLesson;
	public static int regularLesson;
	private static int finishDelay;
	public static int progress;
	public static Image[] images;
	private static int[][] slotTable;
	private static boolean tableReady;
	public static boolean enabled;
	private static Image frameImage;
	private static Image teamImageA;
	private static Image teamImageB;
	private static Image markerImageA;
	private static Image markerImageB;
	private static Image panelImage;
	public static Image pitchImage;
	public static Image overlayImage;
	public static byte[] overlayData;
	public static Image mapImage;
	public static byte[] mapData;
	private static Image extraImageA;
	private static Image extraImageB;
	private static Image extraImageC;
	private static int[] buffer;
	private static int endState;
	private static Image[] iconImages;
	private static Image titleImage;
	public static boolean halted;
	public static int[][] interceptInfo;
	public static Player[] interceptors;
	public static byte[][] playerOrder;
	public static short[] cellValues;
	public static byte[] cellOccupancy;
	public static int targetX;
	public static int targetY;
	public static Player[] passTargets;
	private static int passTargetTimer;
	public static Player[] supportPlayers;
	public static Player focusPlayer;
	public static int[] supportCells;
	public static int[][] formationLines;
	public static int playState = -1;
	public static int nextScreen = -1;
	public static int timeoutValue;
	public static int elapsed;
	public static int frameCount;

	public static final void startLesson() {
		if (challengeMode) {
			// Challenge lesson 9 is skipped.
			if (9 == challengeLesson) {
				challengeLesson++;
			}
			
			lesson = challengeLesson;
		} else {
			lesson = regularLesson;
		}
		
		finishDelay = 0;
		progress = 0;
		GameScreen.messageId = 401 + lesson;
		
		if (challengeMode) {
			if (5 == lesson) {
				GameScreen.messageId = 413;
			} else if (4 == lesson) {
				GameScreen.messageId = 414;
			} else if (6 == lesson) {
				GameScreen.messageId = 415;
			} else if (10 == lesson) {
				GameScreen.messageId = 416;
			}
		}
		
		GameScreen.setMode(417 + lesson, 4);
	}
  
	public static final void completeStep(int stepLesson) {
		if (16 == GameScreen.state && stepLesson == lesson) {
			progress++;
			AudioMidlet.playSound(0, false);
		
			// Three completed steps finish the lesson.
			if (3 <= progress) {
				checkLessonDone();
			}
		}
	}
	
	public static final void advanceStep(int stepLesson) {
		// This only counts when progress is a multiple of 3.
		if (16 == GameScreen.state && stepLesson == lesson && 0 == progress % 3) {
			progress++;
		}
	}
  
	public static final void nextLesson() {
		// Both lesson counters move together. Reaching lesson 12 ends the series instead of
		// starting it.
		challengeLesson = ++lesson;
		regularLesson = lesson;
	
		if (12 == lesson) {
			endState = 8;
			return;
		}
		
		startLesson();
	}  
  
	public static final void finishLessons() {
		endState = 8;
	}
	
	public static final void requestExit() {
		nextScreen = 3;
	}
  
	public static final void checkLessonDone() {
		if (0 == GameScreen.pendingScreen) {
			// Lessons 1 and 2 end 32 ticks late, counted down in update. A repeat call during the
			// delay does nothing.
			if (1 != lesson && 2 != lesson) {
				endLesson();
			} else if (0 == finishDelay) {
				finishDelay = 32;
				return;
			}
		}
	}  
  
	private static final void endLesson() {
		GameScreen.setMode(400, 0);
		nextScreen = 3;
	}

	public static final void update() {
		if (halted) {
			return;
		}

		if (paused) {
			return;
		}

		if (countingPossession) {
			tickCount++;

			if (ballOwner != null) {
				// Entries 0 and 1 count possession ticks for team 0 and team 1.
				statistics[0 + ballOwner.team]++;
			}
		}

		RaceCamera.updateCamera();

		if (ballOwner != null && (playState != 0 && playState != 1 && playState != 10 && playState != 6 && playState != 9)) {
			int team = ballOwner.team;
			int opponent = 1 - team;
			int[] lines = formationLines[team];
			int[] opponentLines = formationLines[opponent];
			int front;

			if (team == 0) {
				front = RaceCamera.x + 6826;
			} else {
				front = RaceCamera.x - 6826;
			}

			// Team 0 lines step back by 5120 from the top line. For example, a top line at 9344
			// gives lines at 4224 and -896.
			int lineTop = maxWithSign(team, minWithSign(team, front, 9344), 3520);
			lines[2] = lineTop;

			if (team == 0) {
				lines[1] = lineTop - 5120;
				lines[0] = lineTop - 10240;
			} else {
				lines[1] = lineTop + 5120;
				lines[0] = lineTop + 10240;
			}

			int opponentLine = maxWithSign(opponent, minWithSign(opponent, lines[2], teamParams[opponent][5]), -9344);
			opponentLines[0] = opponentLine;

			if (opponent == 0) {
				opponentLines[1] = opponentLine + 3840;
				opponentLines[2] = opponentLine + 7680;
			} else {
				opponentLines[1] = opponentLine - 3840;
				opponentLines[2] = opponentLine - 7680;
			}

			int halfWidth;

			// The band is at least 5802 on either side of the ball. When it would pass ±6656, it
			// is shifted inward and keeps its full width.
			if ((halfWidth = -(Player.teamStats[team][3] << 8) - Engine.sineOf(RaceCamera.y >> 1) - Engine.sineOf(RaceCamera.x >> 3)) < 5802) {
				halfWidth = 5802;
			}

			int right;
			int left;

			if (RaceCamera.y + halfWidth >= 6656) {
				right = 6656;
				left = 6656 - (halfWidth << 1);
			} else if (RaceCamera.y - halfWidth <= -6656) {
				left = -6656;
				right = -6656 + (halfWidth << 1);
			} else {
				left = RaceCamera.y - halfWidth;
				right = RaceCamera.y + halfWidth;
			}

			if (team == 0) {
				// Each team's bounds are passed with the smaller x first, hence the swapped order
				// for team 1.
				Player.setLineBounds(team, lines[0], lines[2], left, right);
				Player.setLineBounds(opponent, opponentLines[2], opponentLines[0], left, right);
			} else {
				Player.setLineBounds(team, lines[2], lines[0], left, right);
				Player.setLineBounds(opponent, opponentLines[0], opponentLines[2], left, right);
			}
		}

		int index = players.length;

		while (index-- > 0) {
			Player player;
			int cell;

			if ((player = players[index]).inactive) {
				cell = -1;
			} else {
				cell = cellAt(player.x, player.y);
			}

			if (cell != player.cell) {
				int weight;

				// Flag-1 players weigh 16 and others 3. Team 0 adds positive values and team 1
				// negative, so positive cells favour team 0.
				if ((player.flags & 1) != 0) {
					weight = 16;
				} else {
					weight = 3;
				}

				if (player.team == 0) {
					spreadLight(player.cell, (short) -weight);
					spreadLight(cell, (short) weight);
				} else {
					spreadLight(player.cell, (short) weight);
					spreadLight(cell, (short) -weight);
				}

				// Inactive players have cell -1 and are left out of the occupancy counts.
				if (player.cell != -1) {
					cellOccupancy[player.cell]--;
				}

				if (cell != -1) {
					cellOccupancy[cell]++;
				}

				player.cell = cell;
			}
		}

		int ballCell;

		if ((ballCell = cellAt(RaceCamera.x, RaceCamera.y)) != RaceCamera.cell) {
			applyLight(RaceCamera.cell, (short) -32);
			applyLight(ballCell, (short) 32);
			RaceCamera.cell = ballCell;
		}

		// Orders each team's players by the value of the cell they stand on
		int usedMask = 0;
		short[] bestValues = new short[2];
		int[] bestIndices = new int[2];

		for (int rank = 0; rank < 11; rank++) {
			bestIndices[0] = -1;
			bestIndices[1] = -1;
			int playerIndex = players.length;

			while (playerIndex-- > 0) {
				if ((usedMask & 1 << playerIndex) == 0) {
					int team = players[playerIndex].team;
					int cell;
					short value;

					if ((cell = players[playerIndex].cell) != -1) {
						value = cellValues[cell];
					} else if (team == 0) {
						// Inactive players get the worst value for their own team, so they always
						// rank last.
						value = -32767;
					} else {
						value = 32767;
					}

					// Team 0 keeps the highest cell value and team 1 the lowest, so both rank
					// players from most to least favourable. On ties, team 0 keeps the higher
					// index it saw first, and team 1 takes the later, lower index.
					if (bestIndices[team] != -1 && ((value > bestValues[team] ? 1 : 0) ^ (team == 1 ? 1 : 0)) == 0) {
						continue;
					}

					bestValues[team] = value;
					bestIndices[team] = playerIndex;
				}
			}

			playerOrder[0][rank] = (byte) bestIndices[0];
			playerOrder[1][rank] = (byte) bestIndices[1];
			// Each rank takes one player per team, 11 ranks in all, and the mask marks them so
			// they are not picked again. This relies on players.length fitting in an int mask.
			usedMask |= 1 << bestIndices[0] | 1 << bestIndices[1];
		}

		interceptors[0] = null;
		interceptors[1] = null;

		if (playState == 2 || playState == 6) {
			int[] first = interceptInfo[0];
			int[] second = interceptInfo[1];
			// 8388607 marks "no intercept found yet" for both the step and the distance.
			first[3] = 8388607;
			second[3] = 8388607;
			first[4] = 8388607;
			second[4] = 8388607;
			int step = 0;
			int plainReach = 240;
			int sprintReach = 240;
			int sprintSpeed = teamParams[0][13];
			int skipMask = 0;
			int playerIndex = players.length;

			while (playerIndex-- > 0) {
				if (players[playerIndex].inactive) {
					skipMask |= 1 << playerIndex;
				}
			}

			// Steps the ball forward until each team has a player able to reach it
			while (interceptors[0] == null || interceptors[1] == null) {
				step++;

				if (RaceCamera.simulateStep(step) != 0) {
					break;
				}

				// Reach grows each step: by 93 for normal players and by team 0's speed parameter
				// for flag-1 players.
				plainReach += 93;
				sprintReach += sprintSpeed;
				int ballX = RaceCamera.predictedX;
				int ballY = RaceCamera.predictedY;
				int ballZ = RaceCamera.predictedZ;
				int candidate = players.length;

				while (candidate-- > 0) {
					if ((skipMask & 1 << candidate) != 0) {
						continue;
					}

					Player player;
					int reach;

					if (((player = players[candidate]).flags & 1) == 0) {
						// Normal players can play balls up to height 468, or up to 530 with 279
						// less reach. Flag-1 players can reach up to 687.
						if (ballZ <= 468) {
							reach = plainReach;
						} else {
							if (ballZ > 530) {
								continue;
							}

							reach = plainReach - 279;
						}
					} else if (ballZ <= 468) {
						reach = sprintReach;
					} else {
						if (ballZ > 687) {
							continue;
						}

						reach = sprintReach - 6 * teamParams[0][13];
					}

					int team = player.team;
					int[] info = interceptInfo[team];
					int distance;

					if ((distance = Engine.distance(player.x - ballX, player.y - ballY)) > reach) {
						// After 40 steps, a player out of reach is still recorded if nearer than
						// the last one, so each team ends with some interceptor.
						if (step >= 40 && distance < info[4]) {
							interceptors[team] = player;
							info[3] = step;
							info[4] = distance;
							info[0] = ballX;
							info[1] = ballY;
							info[2] = ballZ;
						}

						continue;
					}

					if (distance >= info[4]) {
						// Once the recorded player stops getting closer, he is dropped from later
						// steps.
						if (interceptors[team] == player) {
							skipMask |= 1 << candidate;
						}

						continue;
					}

					interceptors[team] = player;
					info[3] = step;
					info[4] = distance;
					info[0] = ballX;
					info[1] = ballY;
					info[2] = ballZ;

					// The inner loop stops once both teams have an interceptor. The outer loop
					// stops at step 40 or when the simulation ends.
					if (interceptors[1 - team] != null) {
						break;
					}
				}

				if (step >= 40) {
					break;
				}
			}

			int team;
			int[] own;
			int[] other;

			if (ballOwner != null) {
				team = ballOwner.team;
				own = interceptInfo[team];
				other = interceptInfo[1 - ballOwner.team];
			} else {
				team = attackingTeam;
				own = interceptInfo[team];
				other = interceptInfo[defendingTeam];
			}

			// Ties go to the owning or attacking team. Field 5 marks the team that reaches the
			// ball first.
			if (own[3] <= other[3]) {
				own[5] = 1;
				setCurrentSide(team, false);
			} else {
				own[5] = 0;
			}

			other[5] = 0;
		} else {
			interceptInfo[attackingTeam][5] = 1;
			interceptInfo[defendingTeam][5] = 0;
		}

		if (ballOwner != null && interceptInfo[ballOwner.team][5] != 0) {
			if (controlledPlayer != null && ballOwner.team == GameScreen.activePlayer) {
				int result;

				// A pass target is kept for up to 16 ticks while its pass line still checks as 0
				// or 3. After that, or when the target is lost, a new one is searched.
				if (passTargetTimer != 0 && passTargets[ballOwner.team] != null && passTargets[ballOwner.team] != controlledPlayer
						&& ((result = controlledPlayer.checkPassLine(passTargets[ballOwner.team].markX, passTargets[ballOwner.team].markY, 0, 0, 400, true)) == 0 || result == 3)) {
					passTargetTimer--;
				} else {
					passTargets[ballOwner.team] = controlledPlayer.findTarget(0, 400, false, true);
					passTargetTimer = 16;
				}
			} else if (passTargetTimer != 0 && passTargets[ballOwner.team] != null && passTargets[ballOwner.team] != ballOwner) {
				passTargetTimer--;
			} else {
				passTargets[ballOwner.team] = ballOwner.findTarget(1100, 400, true, false);
				passTargetTimer = 16;
			}
		} else {
			passTargets[0] = null;
			passTargets[1] = null;
			passTargetTimer = 0;
		}

		updateFormation(0);
		updateFormation(1);

		int previousTeam;

		if (focusPlayer != null) {
			previousTeam = focusPlayer.team;
		} else {
			previousTeam = -1;
		}

		if (interceptInfo[0][5] == 1) {
			focusPlayer = interceptors[0];
		} else if (interceptInfo[1][5] == 1) {
			focusPlayer = interceptors[1];
		} else {
			focusPlayer = ballOwner;
		}

		if (focusPlayer != null && playState != 1 && (focusPlayer.flags & 1) == 0) {
			// When the focus changes team, earlier support cells no longer apply.
			if (focusPlayer != null && previousTeam != focusPlayer.team) {
				supportCells[0] = -1;
				supportCells[1] = -1;
			}

			if ((supportPlayers = findNearestList(focusPlayer.team, 2, 579, true, true))[1] != null && supportPlayers[0] != null) {
				// The shift binds after the addition, so the index is ((facing + bearing) * 2) +
				// 1. After this check, slot 0 holds the player with the larger table value.
				if (Player.directionTable[(focusPlayer.facing + supportPlayers[0].bearing << 1) + 1] < Player.directionTable[(focusPlayer.facing + supportPlayers[1].bearing << 1) + 1]) {
					Player swap = supportPlayers[0];

					supportPlayers[0] = supportPlayers[1];
					supportPlayers[1] = swap;
				}

				int wing;

				// The wing case applies only on a flank, beyond y ±5161, and past x 3072 toward
				// the opponent.
				if (focusPlayer.y > 5161 && (focusPlayer.team == 0 && focusPlayer.x > 3072 || focusPlayer.team == 1 && focusPlayer.x < -3072)) {
					wing = 0;
				} else if (focusPlayer.y < -5161 && (focusPlayer.team == 0 && focusPlayer.x > 3072 || focusPlayer.team == 1 && focusPlayer.x < -3072)) {
					wing = 1;
				} else {
					wing = -1;
				}

				int slot = 2;

				while (slot-- > 0) {
					if (supportPlayers[slot] != passTargets[focusPlayer.team]) {
						if (wing == -1) {
							int side = slot;
							int team = focusPlayer.team;
							int cell;
							// Cells are numbered row * 32 + column. For example, cell 185 is row
							// 5, column 25.
							int column = (cell = focusPlayer.cell) & 0x1F;
							int row = cell >> 5;
							int forward;

							if (team == 0) {
								forward = 1;
							} else {
								forward = -1;
							}

							int lateral;

							if (side == 0) {
								lateral = 1;
							} else {
								lateral = -1;
							}

							int line = lineColumns[team];
							int offsetIndex = supportOffsets.length;

							// Offsets are read in pairs from the end of the table, row offset
							// first, then column offset. The first pair tried is therefore column
							// 3, row -4.
							while (true) {
								if (offsetIndex < 2) {
									break;
								}

								int rowOffset;
								int columnOffset;
								int base;

								// Near the line, or for players with flag 0x10, the retreat
								// offsets are used instead, measured from the line column in the
								// focus player's row.
								if (column + 3 > line && team == 0 || column - 3 < line && team == 1 || (supportPlayers[side].flags & 0x10) != 0) {
									rowOffset = lateral * retreatOffsets[--offsetIndex];
									columnOffset = forward * retreatOffsets[--offsetIndex];
									base = (cell & ~0x1F) + line;
								} else {
									rowOffset = lateral * supportOffsets[--offsetIndex];
									columnOffset = forward * supportOffsets[--offsetIndex];
									base = cell;
								}

								int target;

								// The range 32..479 keeps rows 1 to 14. The row check rejects
								// offsets that wrapped into the next or previous row.
								if ((target = base + columnOffset + (rowOffset << 5)) >= 32 && target <= 479 && target >> 5 == row + rowOffset
										&& ((cellOccupancy[target] == 0 ? 1 : 0) ^ (target == supportPlayers[side].cell ? 1 : 0)) != 0) {
									int targetColumn = target & 0x1F;
									setTargetCell(target);

									// For team 0 the target column must lie below the line, and
									// for team 1 above it. setTargetCell fills targetX and targetY
									// for the pass-line check.
									if (targetColumn != line && ((targetColumn < line ? 1 : 0) ^ (team != 0 ? 1 : 0)) != 0
											&& focusPlayer.checkPassLine(targetX, targetY, 0, 0, 400, false) == 0 && focusPlayer.canReach(1024)) {
										supportCells[side] = target;
										break;
									}
								}
							}
						} else {
							int side = slot;
							int start;

							if (focusPlayer.team == 0) {
								start = 185;
							} else {
								start = 163;
							}

							if (side != 0) {
								start += 96;
							}

							// break only leaves the column loop, so a later row can still replace
							// the pick with a better cell.
							for (int rowStep = 0; 3 != rowStep; rowStep++) {
								for (int columnStep = 0; 4 != columnStep; columnStep++) {
									int cell = start + columnStep + (rowStep << 5);
									int current = supportCells[side];

									// For team 0 a better cell has a higher value, and for team 1
									// a lower one. Equal values never replace the current pick.
									if (cellOccupancy[cell] == 0 && (current == -1 || cellValues[cell] != cellValues[current]
											&& ((cellValues[cell] > cellValues[current] ? 1 : 0) ^ (focusPlayer.team != 0 ? 1 : 0)) != 0)) {
										supportCells[side] = cell;
										break;
									}
								}
							}
						}
					}

					// A support player with no usable cell is dropped for this tick.
					if (supportCells[slot] == -1) {
						supportPlayers[slot] = null;
					}
				}
			}
		} else {
			supportPlayers[0] = null;
			supportPlayers[1] = null;
			supportCells[0] = -1;
			supportCells[1] = -1;
		}

		updateTactics(false);
		RaceCamera.finishUpdate();
		changeState();

		// In state 64 the game ends with timeout 8192 once elapsed passes 4800, unless play state
		// is 4.
		if (GameScreen.state == 64 && elapsed > 4800 && playState != 4) {
			timeoutValue = 8192;
			nextScreen = 3;
		} else if (0 != finishDelay) {
			finishDelay--;
    
			if (0 == finishDelay) {
				endLesson();
			}
		}

		Player.setAppearance(0);
		Player.setAppearance(1);
		Player.finishUpdate();
		int remaining = players.length;

		while (remaining-- > 0) {
			players[remaining].updateState2();
		}
	}

	public static final void initTable() {
		slotTable = new int[28][6];
		tableReady = false;
		endState = 0;
	}

	public static final void reloadBoardImages() {
		teamImageA = GameScreen.createTintedImage(GameScreen.sourceImage, GameScreen.teamPalettes[0][1], 13, 9, 7);
		teamImageB = GameScreen.createTintedImage(GameScreen.sourceImage, GameScreen.teamPalettes[1][1], 13, 9, 7);
		// The source image is released only after both tints are made from it.
		GameScreen.sourceImage = null;
		GameScreen.collectGarbage();
	}
	
	public static final void loadImages(boolean withTiles) {
		GameScreen.openResource("/t");
		// Arguments are byte offset and length in the resource. Each image starts where the
		// previous one ends, for example 178 = 0 + 178.
		titleImage = GameScreen.loadImage(0, 178);
		frameImage = GameScreen.loadImage(178, 109);
		markerImageA = GameScreen.loadImage(287, 91);
		markerImageB = GameScreen.loadImage(378, 91);
		panelImage = GameScreen.loadImage(469, 144);
		pitchImage = GameScreen.loadImage(613, 593);
		(iconImages = new Image[3])[0] = GameScreen.loadImage(1206, 84);
		iconImages[1] = GameScreen.loadImage(1290, 103);
		iconImages[2] = GameScreen.loadImage(1393, 81);
    
		if (!withTiles) {
			overlayImage = GameScreen.loadImage(5386, 214);
			overlayData = GameScreen.loadBytes(5600, 40);
			mapImage = GameScreen.loadImage(5640, 935);
			mapData = GameScreen.loadBytes(6575, 800);
		} else if (GameScreen.displayVariant == 357) {
			extraImageA = GameScreen.loadImage(7375, 110);
			extraImageB = GameScreen.loadImage(7485, 132);
			extraImageC = GameScreen.loadImage(7617, 114);
		}
    
		GameScreen.closeResource();
    
		if (withTiles) {
			new TileMapRenderer();
		}
	}
}
