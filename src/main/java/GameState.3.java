import javax.microedition.lcdui.Image;

public final class GameState {
   private static final int[] neighborOffsets = new int[]{-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
   private static final int[] slotOffsetsA = new int[]{4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
   public static final int[] counters = new int[6];
   private static int[][] tileIndexTable = new int[][]{{390, 391, 375, 376, 378, 379, 381, 382, 385, 386, 392, 393, 394, 396, 397}, {390, 391, 375, 377, 378, 380, 381, 383, 384, 385, 387, 388, 392, 393, 395, 396, 398}};
   private static final int[] curveD = new int[]{7000, 13000, 7000, 13500, 7600, 13100, 7400, 13500, 8000, 14000, 8000, 14200, 8300, 14000, 8300, 14400};
   private static final int[] curveE = new int[]{6600, 13500, 6600, 14500, 6600, 15500, 6600, 16500, 8600, 14500, 8600, 15500, 8600, 16500, 8600, 17500, 7000, 14500, 7350, 14500, 7700, 14500, 8000, 14500, 8300, 14500};
   private static final int[] trackPoints2 = new int[]{-5500, 19500, 5700, 19500, -9200, 20000, 8000, 20000, -13000, 20500, 13250, 20500, -4000, 16000, 2600, 16000, -7000, 16500, 8500, 16500, -10000, 16000, 11000, 16000, -14700, 15500, 13500, 15500};
   public static final int[] dimensions = new int[2];
   public static boolean paused;
   private static int frameTicks;
   private static int minDelay;
   private static int speedScale;
   public static int frameCounter;
   public static boolean flipped;
   private static String currentText;
   private static int textTimer;
   private static int trackIndex;
   public static int cursorX;
   public static int cursorY;
   private static int[] hudCoords;
   private static int anchorX;
   private static int anchorY;
   private static int anchorStep;
   private static int anchorSubStep;
   public static int cameraX;
   public static int cameraY;
   public static String[] labels;
   public static int coinCount;
   public static int spacing;
   public static int currentStage;
   private static int[][] drawQueue;
   private static int bufferCount;
   private static boolean gridReady;
   private static Image imgTitle;
   private static Image arrowImageUp;
   private static Image arrowImageDown;
   public static Image arrowImage;
   private static Image bugImage;
   private static Image coinImage;
   public static Image imageF;
   private static Image glowImage;
   private static Image fishImage;
   private static AnimatedSprite animator;
   private static int[] buffer;
   private static int[] blinkTimers;
   private static int[] cellCosts;
   private static int[] randomOffsets;
   private static int fadeStep2;
   private static Image[] frames;
   private static int messageTimer;
   private static int ammo;
   private static int menuStartY;
   public static boolean forceFlag;
   private static int[] particleOffsets;
   public static Unit[] items;
   public static int currentMode = -1;
   public static int lastLane = -1;
   public static int flags;
   private static int hoverIndex;
   public static int elapsedTime;
   public static int killCount;
   public static int selected;
   public static int divisor;

   // Builds the layout for screen elements.
   public static final void initLayout() {
      // This measures text, so GameScreen font metrics must be available before it runs.
      hudCoords = new int[46];
      hudCoords[0] = 19;
      hudCoords[1] = 13;
      // Minutes are right-aligned and seconds left-aligned on the colon. The two seconds digits
      // end 5 pixels before x 78, the right edge of the left box.
      int clockX = 78 - GameScreen.getCharWidth(':') - GameScreen.measureText("00") - 5;
      hudCoords[2] = clockX;
      hudCoords[3] = 13;
      hudCoords[4] = clockX;
      hudCoords[5] = 13;
      hudCoords[6] = clockX + GameScreen.getCharWidth(':');
      hudCoords[7] = 13;
      // 320 - 39 is the center of the 78-pixel box at the right edge, and the dash is drawn
      // left-anchored so that it is centered there.
      int scoreX = 320 - (78 + GameScreen.getCharWidth('-') >> 1);
      hudCoords[8] = scoreX;
      hudCoords[9] = 13;
      // The two counters sit one pixel on either side of the dash, with the first one
      // right-aligned.
      hudCoords[10] = scoreX - 1;
      hudCoords[11] = 13;
      hudCoords[12] = scoreX + GameScreen.getCharWidth('-') + 1;
      hudCoords[13] = 13;
      hudCoords[14] = 247;
      hudCoords[15] = 13;
      hudCoords[16] = 315;
      hudCoords[17] = 13;
      hudCoords[18] = 5;
      hudCoords[19] = 211;
      hudCoords[20] = 53;
      hudCoords[21] = 5;
      hudCoords[22] = 221;
      hudCoords[23] = hudCoords[21] + 2;
      hudCoords[24] = 228;
      hudCoords[25] = hudCoords[21] + 104 - 9;
      // Centers a text line in the 14-pixel row that starts at y 221.
      hudCoords[26] = 221 + (14 - GameScreen.lineHeight >> 1);
      hudCoords[27] = 310;
      hudCoords[28] = 222;
      hudCoords[29] = 230;
      hudCoords[30] = 215;
      hudCoords[31] = 222;
      hudCoords[32] = 207;
      hudCoords[33] = 310;
      hudCoords[34] = 278;
      hudCoords[35] = 230;
      hudCoords[36] = 215;
      hudCoords[37] = 222;
      hudCoords[38] = 207;
      hudCoords[39] = 279;
      hudCoords[40] = 209;
      ammo = 170;
      menuStartY = 188;
      hudCoords[41] = 5;
      hudCoords[42] = 315;
      hudCoords[43] = 315;
      hudCoords[44] = 5;
      hudCoords[45] = 13;
   }

   // Resets entries 7 and 8 of each of the four spawn table rows.
   public static final void resetSlots() {
      for(int lane = 0; lane < 4; ++lane) {
         spawnTable[lane][7] = 10;
         spawnTable[lane][8] = 24;
      }
   }

   // Chooses the variant stored in settings slot 12 and derives the unit movement constants from it.
   public static final void initDifficulty() {
      // Types in the 3840 bit group pick variant 0 or 1 at random, types in the 224 group always
      // use 0, and any other type keeps the stored setting.
      if ((GameScreen.gameType & 3840) != 0) {
         if (Engine.randomRange(0, 4) != 0) {
            GameScreen.settings[12] = 0;
         } else {
            GameScreen.settings[12] = 1;
         }
      } else if ((GameScreen.gameType & 224) != 0) {
         GameScreen.settings[12] = 0;
      }

      switch(GameScreen.settings[12]) {
      case 0:
         coinCount = 10;
         spacing = 135;
         break;
      case 1:
         particleOffsets = new int[20];
         coinCount = 14;
         spacing = 80;

         for(int i = 0; i != 20; ++i) {
            particleOffsets[i] = 10240 + Engine.randomRange(1, 2560);
         }
         break;
      case 2:
         particleOffsets = new int[64];
         coinCount = 8;
         spacing = 160;

         for(int i = 0; i != 64; ++i) {
            // Each value packs a screen column and row as column + row * 320.
            particleOffsets[i] = 80 + Engine.randomRange(1, 160) + (24 + Engine.randomRange(1, 40)) * 320;
         }
      }

      // coinCount is a divisor, so settings[12] must be 0, 1 or 2, or an earlier call must already
      // have set coinCount. Variant 0 gives 139264 / 20 = 6963.
      Unit.minDist = 139264 / (coinCount << 1);
      int step;
      // step = 6291456 / (10 * (256 - spacing)), so spacing must not be 256. For variant 0, step =
      // 6291456 / 1210 = 5199, the extra term is 5199 * 4 * (800 - 121) >> 8 = 55158, and
      // fleetCount = (139264 + 55158) / 20 = 9721.
      Unit.fleetCount = (139264 + ((step = 6291456 / (10 * (256 - spacing))) * (coinCount - 6) * (800 - ((step * 6) >> 8)) >> 8)) / (coinCount << 1);
      // The shift applies after the subtraction, so with 10, 14 or 8 coins the second factor is 0
      // (for 10 coins, (100 - 60) >> 8). That leaves 20736.
      Unit.fleetIndex = 20736 + ((step * step) >> 8) * (coinCount * coinCount - coinCount * 6 >> 8);
      // Variant 0 gives 5199 * 4 >> 8 = 81. With six coins every step term vanishes.
      Unit.elapsedTime = (step * (coinCount - 6)) >> 8;
   }

   // Fills an array with random offsets.
   public static final void initOffsets() {
      randomOffsets = new int[32];
      int i = 0;

      for(int count = 32; i < count; i += 2) {
         randomOffsets[i] = Engine.randomRange(1, 64);
         randomOffsets[i + 1] = Engine.randomRange(1, 64);
      }
   }

   // Tries to add an entry to the internal draw-queue. Returns true if the sprite is within screen bounds and false otherwise.
   private static final boolean tryAddEntry(int kind, int worldX, int worldY, int worldZ, int anchor, int width, int height) {
      projectPoint(worldX, worldY, worldZ, flipped);
      int left = cursorX;
      // The bits follow the Graphics anchor constants: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
      // Otherwise the point is the left or top edge.
      if ((anchor & 8) != 0) {
         left -= width;
      } else if ((anchor & 1) != 0) {
         left -= width >> 1;
      }

      // Culling against the 320 by 240 screen happens after anchoring, so a sprite that is partly
      // on screen is still queued.
      if (left < 320 && left + width >= 0) {
         int top = cursorY;
         if ((anchor & 32) != 0) {
            top -= height;
         } else if ((anchor & 2) != 0) {
            top -= height >> 1;
         }

         if (top < 240 && top + height >= 0) {
            // There is no capacity check, so bufferCount must be below drawQueue.length. The entry
            // keeps the unanchored projected point, not the top-left corner.
            int[] entry;
            (entry = drawQueue[bufferCount])[0] = kind;
            entry[1] = worldX;
            entry[2] = worldY;
            entry[3] = worldZ;
            entry[4] = cursorX;
            entry[5] = cursorY;
            ++bufferCount;
            return true;
         }

         return false;
      }

      return false;
   }

   // Projects a world point to the screen and stores the result in cursorX and cursorY.
   public static final void projectPoint(int worldX, int depth, int height, boolean flipped) {
      // Mirroring only negates X, so a scene and its flipped copy share the same depth layout.
      if (flipped) {
         worldX = -worldX;
      }

      int depthOffset = depth * 208 >> 8;
      int rise = depth * 149 >> 8;
      int scale;
      // The divisor is depthOffset + 37744, so depth must stay above about -46454 or the divisor
      // reaches zero or changes sign. At depth 0 the scale is 133124608 / 37744 = 3527, so worldX
      // 1000 lands 53 pixels right of cameraX.
      cursorX = cameraX + ((scale = 133124608 / (depthOffset - -37744)) * worldX >> 16);
      // Height raises the point by height * 4197 >> 16 whatever the depth. At depth 0 rise is 0,
      // so only height moves it.
      cursorY = cameraY - ((scale * rise + (height * 4197)) >> 16);
   }

   // Sets the ready flag and starts the animator, with variant 2 when fast and variant 1 otherwise.
   public static final void beginTransition(boolean fast) {
      gridReady = true;
      if (fast) {
         animator.start(2, 0);
      } else {
         animator.start(1, 0);
      }
   }

   // Moves the camera anchor towards a target, limiting both its speed and the change of speed per step.
   private static final void moveCamera(int targetX, int targetY, int speed, int reach, boolean projected, boolean clamped) {
      if (projected) {
         targetY += ((cursorY * -37744) << 8) / ((cursorY * 208 + 77482682) >> 8);
      }

      if (clamped) {
         if (targetY <= -7936) {
            targetY = -7936;
         } else if (targetY >= 5888) {
            targetY = 5888;
         }
      }

      // The X offset uses the already clamped targetY, so the Y clamp has to run first.
      if (projected) {
         targetX += ((cursorX * (targetY * 208 - -9662464)) / 520018);
      }

      if (clamped) {
         if (targetX < -12928) {
            targetX = -12928;
         } else if (targetX > 12928) {
            targetX = 12928;
         }
      }

      // At fade step 4 the anchor jumps straight to the target and the stored velocity is cleared,
      // so the next move starts from rest.
      if (4 == fadeStep2) {
         anchorX = targetX;
         anchorY = targetY;
         anchorStep = 0;
         anchorSubStep = 0;
      } else {
         int moveX = targetX - anchorX;
         int moveY = targetY - anchorY;
         int changeX = moveX - anchorStep;
         int changeY = moveY - anchorSubStep;
         int changeLength;
         // Limits the change of velocity to reach. changeLength is above reach here, so the
         // division is never by zero.
         if ((changeLength = Engine.distance(changeX, changeY)) > reach) {
            int ratio = (reach << 8) / changeLength;
            int limitedX = (changeX * ratio) >> 8;
            int limitedY = (changeY * ratio) >> 8;
            moveX = anchorStep + limitedX;
            moveY = anchorSubStep + limitedY;
         }

         int moveLength;
         // Caps the resulting velocity at speed and keeps its direction. moveLength exceeds speed
         // here, so it is never zero.
         if ((moveLength = Engine.distance(moveX, moveY)) > speed) {
            anchorStep = moveX * speed / moveLength;
            anchorSubStep = moveY * speed / moveLength;
         } else {
            anchorStep = moveX;
            anchorSubStep = moveY;
         }

         anchorX += anchorStep;
         anchorY += anchorSubStep;
      }

   }

   // Draws the heads-up display.
   private static final void drawHud() {
      if (GameScreen.gameType == 16 || frameCounter == 4 || frameCounter == 5 || lastLane == 0) {
         return;
      }

      if (GameScreen.gameType == 4) {
         if (GameScreen.settings[20] == 1) {
            int tableIndex = GameScreen.settings[10];
            int previousIndex = trackIndex;
            if (currentMode != lastLane) {
               // A lane change jumps to an entry chosen by lane and table row. Other lanes keep
               // the current index.
               switch(lastLane) {
               case 6:
                  if (tableIndex == 0) {
                     trackIndex = 13;
                  } else {
                     trackIndex = 15;
                  }
                  break;
               case 9:
                  if (tableIndex == 0) {
                     trackIndex = 10;
                  } else {
                     trackIndex = 12;
                  }
                  break;
               case 10:
                  if (tableIndex == 0) {
                     trackIndex = 12;
                  } else {
                     trackIndex = 14;
                  }
                  break;
               case 14:
                  if (tableIndex == 0) {
                     trackIndex = 14;
                  } else {
                     trackIndex = 16;
                  }
                  break;
               default:
                  break;
               }
            } else if (textTimer > 69) {
               // While the active player has an item, index 6 alternates with the regular
               // rotation.
               if (items[GameScreen.activePlayer] != null && previousIndex != 6) {
                  trackIndex = 6;
               } else if (trackIndex >= tileIndexTable[tableIndex].length - 1) {
                  trackIndex = 0;
               } else {
                  ++trackIndex;
               }
            }

            if (previousIndex != trackIndex) {
               textTimer = 0;
               int labelIndex = tileIndexTable[tableIndex][trackIndex];
               currentText = GameScreen.labels[labelIndex];
            } else if (!paused) {
               ++textTimer;
            }

            int bannerHeight = GameScreen.measureTextWidth(currentText) + 10;
            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(0, 0, 320, bannerHeight);
            if (textTimer < 64) {
               GameScreen.drawWrappedText(currentText, '|', 160, bannerHeight >> 1, 3, -1);
            }
         }

      } else {
         if (GameScreen.gameType == 32 || GameScreen.gameType == 64) {
            int barHeight;
            if (GameScreen.gameType == 32) {
               barHeight = 2 + GameScreen.lineHeight + 2 + GameScreen.lineHeight + 2;
            } else {
               barHeight = 17;
            }

            int parityHeight = barHeight;
            // For the 17-pixel bar, barBottom becomes 21. The half strip goes at 21 and eight full
            // strips cover rows 5 to 20.
            int barBottom = barHeight + 5;
            // An odd height is finished with the half-height strip.
            if ((parityHeight & 1) == 1) {
               --barBottom;
               GameScreen.graphics.drawImage(frames[2], -1, barBottom, 20);
            }

            for(int y = 5; y < barBottom; y += 2) {
               GameScreen.graphics.drawImage(frames[1], 0, y, 20);
            }
         } else {
            GameScreen.graphics.setColor(14483473);
            GameScreen.graphics.drawRect(242, 5, 78, 16);
            GameScreen.graphics.drawImage(imgTitle, 320, 5, 24);
         }

         if (GameScreen.gameType != 32) {
            GameScreen.drawText(String.valueOf(counters[0]), hudCoords[10], hudCoords[11], 10);
            GameScreen.drawText("-", hudCoords[8], hudCoords[9], 6);
            GameScreen.drawText(String.valueOf(counters[1]), hudCoords[12], hudCoords[13], 6);
            GameScreen.graphics.drawImage(arrowImageUp, hudCoords[14], hudCoords[15], 6);
            GameScreen.graphics.drawImage(arrowImageDown, hudCoords[16], hudCoords[17], 10);
         } else {
            int lineY = 7 + (GameScreen.lineHeight >> 1);
            GameScreen.drawText((new StringBuffer()).append(GameScreen.labels[14]).append(' ').append(Integer.toString(killCount + 1)).append('/').append(Integer.toString(pageCount)).toString(), hudCoords[43], lineY, 10);
            GameScreen.drawText((new StringBuffer()).append(GameScreen.labels[35]).append(' ').append(Integer.toString(divisor)).toString(), hudCoords[42], lineY + (GameScreen.lineHeight + 2), 10);
         }

         if (labels != null) {
            // Entries are split into two halves around the arrows. With an odd count the last
            // entry is never drawn.
            int half = labels.length >> 1;
            GameScreen.graphics.setColor(13426090);
            GameScreen.graphics.fillRect(5, 5, 136, 4 + half * (GameScreen.lineHeight + 4));
            int y = 9;

            int i;
            for(i = 0; i < half; ++i) {
               GameScreen.drawText(labels[i], 20, y, 20);
               y += GameScreen.lineHeight + 4;
            }

            GameScreen.graphics.setColor(1127219);
            GameScreen.graphics.fillRect(5, y, 136, 4 + half * (GameScreen.lineHeight + 4));
            if (GameScreen.activePlayer == 0) {
               GameScreen.graphics.drawImage(arrowImageUp, 17, y, 10);
            } else {
               GameScreen.graphics.drawImage(arrowImageDown, 17, y, 10);
            }

            // Transform 1 flips the arrow region vertically, so one image serves both directions.
            GameScreen.graphics.drawRegion(arrowImage, 0, 0, 10, 6, 1, 129, y - 4, 36);
            y += 4;
            GameScreen.graphics.drawRegion(arrowImage, 0, 18, 10, 6, 0, 129, y, 20);

            for(i = 0; i < half; ++i) {
               GameScreen.drawText(labels[half + i], 20, y, 20);
               y += GameScreen.lineHeight + 4;
            }

            // The labels disappear once messageTimer reaches 0 on unpaused frames.
            if (!paused && --messageTimer == 0) {
               labels = null;
            }

         } else {
            if (GameScreen.gameType != 64 && GameScreen.gameType != 32) {
               GameScreen.graphics.setColor(14483473);
               GameScreen.graphics.drawRect(-1, 5, 78, 16);
               GameScreen.graphics.drawImage(imgTitle, 0, 5, 20);
               if (frameTicks < minDelay) {
                  int labelIndex;
                  switch(frameCounter) {
                  case 0:
                     labelIndex = 372;
                     break;
                  case 1:
                     labelIndex = 373;
                     break;
                  case 2:
                     labelIndex = 370;
                     break;
                  default:
                     labelIndex = 371;
                  }

                  GameScreen.drawText(GameScreen.labels[labelIndex], hudCoords[0], hudCoords[1], 3);
                  int totalSeconds;
                  // For example, frameTicks 1600 with speedScale 1 gives 100 seconds, shown as
                  // 01:40.
                  int minutes = (totalSeconds = (frameTicks * speedScale) / 16) / 60;
                  int seconds = totalSeconds % 60;
                  String minuteText;
                  String secondText;
                  if (minutes < 10) {
                     minuteText = (new StringBuffer()).append('0').append(String.valueOf(minutes)).toString();
                  } else {
                     minuteText = String.valueOf(minutes);
                  }

                  if (seconds < 10) {
                     secondText = (new StringBuffer()).append('0').append(String.valueOf(seconds)).toString();
                  } else {
                     secondText = String.valueOf(seconds);
                  }

                  GameScreen.drawText(":", hudCoords[2], hudCoords[3], 6);
                  GameScreen.drawText(minuteText, hudCoords[4], hudCoords[5], 10);
                  GameScreen.drawText(secondText, hudCoords[6], hudCoords[7], 6);
               } else {
                  GameScreen.drawText(GameScreen.labels[239], 39, hudCoords[1], 3);
               }
            } else {
               int textY;
               if (GameScreen.gameType == 32) {
                  textY = 7 + (GameScreen.lineHeight >> 1);
               } else {
                  if (hoverIndex >= 0 && (flags & 8) == 0 && !paused) {
                     elapsedTime = GameScreen.frameTick - hoverIndex;
                  }

                  textY = hudCoords[45];
               }

               GameScreen.drawText((new StringBuffer()).append(GameScreen.labels[45]).append(' ').append(formatTime()).toString(), hudCoords[41], textY, 6);
            }
         }
      }
   }

   // Draws and advances the fade animation.
   private static final void updateFade() {
      if (fadeStep2 > 0) {
         int frameIndex;
         // A negative strip index means a full black screen. Otherwise the strip is tiled every 2
         // pixels.
         if ((frameIndex = (Engine.sineOf(9 - (fadeStep2 << 1)) >> 1) - 1) < 0) {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 0, 320, 240);
         } else {
            Image strip = frames[frameIndex];

            for(int y = 0; y < 240; y += 2) {
               GameScreen.graphics.drawImage(strip, 0, y, 20);
            }
         }

         if (!paused) {
            --fadeStep2;
            // In type 16, the fourth step starts the next stage. After stage 12 it instead records
            // difficulty 3 outside demo mode and returns to the menu.
            if (16 == GameScreen.gameType && 4 == fadeStep2) {
               if (12 == currentStage) {
                  if (!GameScreen.demoMode) {
                     GameScreen.difficulty = 3;
                     GameScreen.saveSettings();
                  }

                  restartFromMenu();
               } else {
                  lastLane = 1;
                  startStage();
               }
            }
         }
      }

   }

   // Draws sprites given as (x, y, frame) triples, mirrored by the side they are on.
   private static final void drawSprites(int[] sprites) {
      int i = 0;

      for(int count = sprites.length; i < count; i += 3) {
         projectPoint(sprites[i], sprites[i + 1], 0, flipped);
         // The 18-pixel sprite is centered, so the margin of 9 keeps half-visible ones.
         if (cursorX >= -9 && cursorX < 329) {
            // ^ binds looser than >, so this is flipped XOR (x > 0). Transform 0 draws the frame
            // as is and 2 mirrors it horizontally.
            int transform = flipped ^ sprites[i] > 0?0:2;
            GameScreen.graphics.drawRegion(fishImage, sprites[i + 2] * 18, 0, 18, 33, transform, cursorX, cursorY, 17);
         }
      }

   }

   // Draws and animates the scenery sprites.
   private static final void drawEntities() {
      // forceFlag keeps the scenery animating while paused.
      boolean animate = !paused | forceFlag;
      if (blinkTimers != null) {
         drawTargets(animate, true);
         drawTargets(animate, false);
      }

      // buffer holds 50 records of (state, x, y). State counts down from 6, and 0 means respawn.
      for(int i = 0; 150 != i; i += 3) {
         int state;
         if (0 == (state = buffer[i])) {
            // Respawn at a random point; points inside one of the listed areas stay hidden.
            state = 6;
            int x = curveF[0] + Engine.randomRange(1, curveF[2]);
            int y = curveF[1] + Engine.randomRange(1, curveF[3]);

            // curveF starts with a spawn rectangle (x, y, width, height) followed by excluded
            // rectangles of four values each. A spawn inside one keeps state 0, so the record is
            // retried on the next frame.
            for(int area = 4; area != curveF.length; area += 4) {
               if (curveF[area] <= x && x <= curveF[area] + curveF[area + 2] && curveF[area + 1] <= y && y <= curveF[area + 1] + curveF[area + 3]) {
                  state = 0;
                  break;
               }
            }

            buffer[i] = state;
            buffer[i + 1] = x;
            buffer[i + 2] = y;
         } else {
            projectPoint(buffer[i + 1], buffer[i + 2], 0, false);
            if (cursorX >= -6 && cursorX < 326) {
               // States 6 and 5 draw the 3-pixel frame, 4 and 3 the 7-pixel one, and 2 and 1 the
               // 13-pixel one.
               if (5 <= state) {
                  GameScreen.graphics.drawRegion(bugImage, 0, 0, 3, 15, 0, cursorX, cursorY, 3);
               } else if (3 <= state) {
                  GameScreen.graphics.drawRegion(bugImage, 3, 0, 7, 15, 0, cursorX, cursorY, 3);
               } else {
                  GameScreen.graphics.drawRegion(bugImage, 10, 0, 13, 15, 0, cursorX, cursorY, 3);
               }
            }

            if (animate) {
               --buffer[i];
            }
         }
      }

      int index = cellCosts.length;
      while (index-- > 0) {
         Image sheet;
         if ((index & 1) == 0) {
            sheet = imageF;
         } else {
            sheet = glowImage;
         }

         // trackPoints2 holds 14 points, so cellCosts may have at most 14 entries.
         projectPoint(trackPoints2[index << 1], trackPoints2[(index << 1) + 1], 0, false);
         int cost;
         int frame;
         if ((cost = cellCosts[index]) >= 15) {
            frame = 0;
         } else if (cost >= 10) {
            frame = 1;
         } else if (cost >= 5) {
            frame = 2;
         } else {
            frame = 3;
         }

         if (cursorX >= -40 && cursorX < 320) {
            GameScreen.graphics.drawRegion(sheet, frame * 40, 0, 40, 36, 0, cursorX, cursorY, 20);
         }

         if (animate) {
            // A counter at 0 is reset to 20, so each cycle spans 21 animated frames, with frames 0
            // to 3 shown for 6, 5, 5 and 5 of them.
            if (cost == 0) {
               cellCosts[index] = 20;
               continue;
            }

            cellCosts[index] = cost - 1;
         }
      }

   }

   // Draws the two rows of static sprites and the blinking ones.
   private static final void drawTargets(boolean animate, boolean mirrored) {
      int i;
      for(i = 0; i < curveE.length; i += 2) {
         projectPoint(curveE[i], curveE[i + 1], 0, mirrored);
         if (cursorX >= -8 && cursorX < 328) {
            GameScreen.graphics.drawRegion(coinImage, 43, 0, 17, 29, 0, cursorX, cursorY, 33);
         }
      }

      for(i = 0; i < curveD.length; i += 2) {
         projectPoint(curveD[i], curveD[i + 1], 0, mirrored);
         if (cursorX >= -15 && cursorX < 335) {
            GameScreen.graphics.drawRegion(coinImage, 13, 0, 30, 29, 0, cursorX, cursorY, 33);
         }
      }

      // blinkTimers indexes points of curveD, so it may have at most 8 entries. This method runs
      // once mirrored and once unmirrored per frame, so each timer can drop twice per frame.
      int index = blinkTimers.length;
      while (index-- > 0) {
         projectPoint(curveD[index << 1], curveD[(index << 1) + 1], 0, mirrored);
         if (blinkTimers[index] >= 16) {
            if (cursorX >= -3 && cursorX < 323) {
               GameScreen.graphics.drawRegion(coinImage, 0, 0, 6, 29, 0, cursorX, cursorY, 33);
            }
         } else {
            if (cursorX >= -3 && cursorX < 323) {
               GameScreen.graphics.drawRegion(coinImage, 6, 0, 7, 29, 0, cursorX, cursorY, 33);
            }

            // Below 16 the second frame shows, and at 0 the timer restarts at 30.
            if (blinkTimers[index] == 0) {
               blinkTimers[index] = 30;
            }
         }

         if (animate && Engine.randomRange(1, 2) == 0) {
            --blinkTimers[index];
         }
      }

   }
}
