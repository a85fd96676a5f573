import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each screen has an init method that sets up the layout, the list and nextState2, and a paint
 * method that reads input, redraws the static parts when dirtyCount asks for it, and then draws
 * the moving parts.
 */
public final class GameScreen extends Canvas implements Runnable {

   private static byte[] gameData;
   private static byte[] fontData;
   private static final int[][] levelTable;
   private static final int[] borderSizes;
   private static int frameCounter;
   private static int[] eventCodes;
   private static final int[] mainIds;
   private static final int[] altIds;
   private static final int[] entryTable;
   private static final int entryCount2;
   private static short[] shortTable;
   private static int[] indexTable;
   public static final int[] settings;
   private static short[][] actionTables;
   private static final int[] keyCodes;
   public static final int[] keyState;
   private static MIDlet midlet;
   public static Graphics graphics;
   public static boolean demoMode;
   private static String lastText;
   private static byte demoType;
   private static String currentText;
   private static Image backgroundImage;
   private static Image[] animationFrames;
   private static Image ballImage2;
   public static Image[] cornerImages;
   private static Image cursorImage;
   private static Image badgeImage;
   public static byte[] assetData;
   public static byte[] auxBuffer;
   private static int[] offsetTable;
   private static final int[] offsets;
   private static int[] layoutTable;
   public static String[] labels;
   private static String[] menuLabels;
   private static String[] buttonLabels;
   private static int itemCount;
   private static short[] activeFrames;
   private static int cursorX;
   private static int selected;
   private static long animStartTime;
   private static int cursorX2;
   public static int defaultState;
   private static int actionCount;
   private static String headerText;
   public static short gameType;
   private static int pageIndex;
   private static String[] names;
   private static int[] bestScores;
   private static int cursorRow;
   public static int activePlayer;
   public static int awaySide;
   private static int[] slotIds;
   private static int[] actionResult;
   public static int[][] slotData;
   private static int itemOffset;
   private static int bounceCount;
   private static int comboCount;
   private static int columnWidth;
   private static int bannerY;
   private static int[] colTable;
   private static int animFrame;
   private static int scrollTop;
   private static int scrollBottom;
   private static int inputMode;
   private static int centerY;
   private static int timer;
   private static int bonusPoints;
   private static int extraOffset;
   public static int nextState2;
   public static int awayShots;
   public static Unit[] slots;
   private static int blinkTimer;
   private static int extraCounter;
   private static int extraValue;
   private static int fadeLevel;
   private static int blinkTicks;
   private static int dirtyCount;


   private static final void initGrid()
   {
      layoutTable = new int[14];
      // eventCodes holds two entries per item, one for each of the two rows.
      int base = selected << 1;
      layoutMenuEntry(0, eventCodes[base], 48, 62, 0, false);
      layoutMenuEntry(1, eventCodes[base + 1], 135, 62, 0, false);
      awayShots = -1;
      nextState2 = 3;
   }

   private static final void paintMenu()
   {
      handleInput();
      if(inputMode == 1) {
         setState(-1);
      } else if((keyState[4] & 10252) != 0) {
         if((keyState[4] & 8200) != 0) {
            selected = (selected + 1) % itemCount;
         } else if(--selected < 0) {
            selected = itemCount - 1;
         }

         int base = selected << 1;
         layoutMenuEntry(0, eventCodes[base], 48, 62, 0, false);
         layoutMenuEntry(1, eventCodes[base + 1], 135, 62, 0, false);
      } else {
         scrollMenuEntry(0);
         scrollMenuEntry(1);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         drawButton(1, 0, 6, 297, 0, false);
         drawText(labels[191 + selected], 160, 14, 3);
         drawCursorMarker(selected, 79, 230, 10);
         drawButton(0, 0, 30, 272, 0, false);
         drawText(labels[85], 15, 37, 6);
         drawRowFrame(48, 110, (byte)1);
         drawButton(0, 0, 117, 272, 0, false);
         drawText(labels[84], 15, 124, 6);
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
      if(cursorX2 == 62) {
         reloadAssets(false);
      }

      if(buttonLabels != null && menuLabels != null) {
         activeFrames = actionTables[45];
      } else {
         activeFrames = actionTables[46];
      }

      initItemList(60);
      nextState2 = 3;
   }

   private static final void paintNotice()
   {
      handleInput();
      stepInstruction(true);
      // Masking off bit 0 means a dirtyCount of exactly 1 skips the static redraw here, while the
      // list and messages below are drawn every time.
      if((dirtyCount & -2) != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(169, centerY);
         drawPanelIfActive();
      }

      drawItemList((String[])null);
      drawMessages();
   }

   private static final void initList()
   {
      layoutTable = new int[7];
      if(defaultState == 21) {
         // mainIds and altIds hold pairs of first label index and line count. bonusPoints is the
         // base of the title labels for each set.
         actionCount = mainIds[(selected << 1) + 1];
         layoutMenuEntry(0, mainIds[selected << 1], 61, 180, actionCount, true);
         bonusPoints = 234;
      } else {
         actionCount = altIds[(selected << 1) + 1];
         layoutMenuEntry(0, altIds[selected << 1], 61, 180, actionCount, true);
         bonusPoints = 144;
      }

      awayShots = -1;
      nextState2 = 3;
   }

   private static final void paintList()
   {
      handleInput();
      if(inputMode == 1) {
         setState(-1);
      } else if((keyState[4] & 10252) != 0) {
         if((keyState[4] & 8200) != 0) {
            selected = (selected + 1) % itemCount;
         } else if(--selected < 0) {
            selected = itemCount - 1;
         }

         if(defaultState == 21) {
            actionCount = mainIds[(selected << 1) + 1];
            layoutMenuEntry(0, mainIds[selected << 1], 61, 180, actionCount, true);
         } else {
            actionCount = altIds[(selected << 1) + 1];
            layoutMenuEntry(0, altIds[selected << 1], 61, 180, actionCount, true);
         }
      } else {
         scrollMenuEntry(0);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         drawButton(1, 0, 30, 297, 0, false);
         drawText(labels[bonusPoints + selected], 160, 38, 3);
         drawCursorMarker(selected, 79, 230, 34);
      }

      graphics.setColor(7829367);
      graphics.fillRect(0, 61, 320, extraOffset);
      if(actionCount > 1) {
         int firstLabel = layoutTable[0];
         int y = layoutTable[2];

         for(int line = 0; line < actionCount; ++line) {
            int x = layoutTable[1];
            // some lines carry an icon in front of their text
            switch(firstLabel + line) {
               case 227:
               case 228:
               case 229:
                  graphics.setClip(0, layoutTable[5], 320, layoutTable[6]);
                  graphics.clipRect(x, y, 10, 6);
                  // The arrow image is a strip of 6-pixel frames, and the line number picks the
                  // frame shown in the 10x6 clip.
                  graphics.drawImage(GameState.arrowImage, x, y - line * 6, 20);
                  x = 25;
                  break;
               case 232:
                  graphics.setClip(0, layoutTable[5], 320, layoutTable[6]);
                  GameState.drawHandle(x + 2, y + 2);
                  x = 25;
                  break;
               case 233:
                  graphics.setClip(0, layoutTable[5], 320, layoutTable[6]);
                  GameState.drawMarker(x + 2, y + 2, 0);
                  x = 25;
            }

            drawWrappedText(labels[firstLabel + line], '|', x, y, layoutTable[3], 0);
            // Each line advances by its measured text extent plus 8 pixels of gap.
            y += 8 + getTextWidth(labels[firstLabel + line]);
         }
      } else {
         drawMenuItem(0);
      }

      drawRowFrame(61, 61 + extraOffset, (byte)1);
      drawMessages();
   }

   private static final void paintScroll()
   {
      handleInput();
      if(inputMode == 1) {
         setState(-1);
      } else if((keyState[4] & 2052) != 0) {
         // The three pages form a cycle. Stepping back from the top of page 0 goes to page 2, from
         // the top of page 1 to the end of page 0, and from page 2 to the last position of page 1.
         switch(pageIndex) {
            case 0:
               if(scrollTop == 0) {
                  pageIndex = 2;
               } else {
                  computeVisibleStart(scrollTop);
               }
               break;
            case 1:
               if(scrollTop == 0) {
                  pageIndex = 0;
                  computeVisibleStart(entryCount2);
               } else {
                  scrollTop -= 2;
               }
               break;
            default:
               pageIndex = 1;
               // Leaves scrollTop at 16, the last start that page 1 steps to in twos, so headings
               // 16 and 17 show.
               scrollTop = 17;
               --scrollTop;
         }
      } else if((keyState[4] & 8200) != 0) {
         // Stepping forward mirrors the cycle: the end of page 0 goes to page 1 at the top, page 1
         // at 16 goes to page 2, and page 2 goes back to the start of page 0.
         switch(pageIndex) {
            case 0:
               if(scrollBottom >= entryCount2) {
                  pageIndex = 1;
                  scrollTop = 0;
               } else {
                  computeVisibleEnd(scrollBottom);
               }
               break;
            case 1:
               if(scrollTop >= 16) {
                  pageIndex = 2;
               } else {
                  scrollTop += 2;
               }
               break;
            default:
               pageIndex = 0;
               computeVisibleEnd(0);
         }
      } else if(inputMode == 1) {
         setState(-1);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(0, centerY);
         drawButton(1, 0, 41, 292, 0, false);
         drawCursorMarker(0, 84, 225, 45);
         graphics.setColor(7829367);
         int y = 70;
         switch(pageIndex) {
            case 0:
               drawText(labels[238], 160, 48, 3);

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
                     text = (new StringBuffer()).append(prefix).append(labels[labelIndex]).append(' ').append(midlet.getAppProperty("MIDlet-Version")).toString();
                     String build;
                     if((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                        text = (new StringBuffer()).append(text).append(" - ").append(labels[9]).append(' ').append(build).toString();
                     }
                  } else {
                     text = buttonLabels[labelIndex];
                  }

                  // Each row is 10 pixels taller than its text, and the text is drawn at the
                  // vertical middle of the row.
                  extraOffset = getTextWidth(text) + 10;
                  graphics.fillRect(0, y, 320, extraOffset);
                  drawWrappedText(text, '|', 12, y + (extraOffset >> 1), 6, -1);
                  y += extraOffset;
               }
               break;
            case 1:
               drawText(labels[88], 160, 48, 3);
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

                     text = buttonLabels[44 + (part >> 1)];
                  }

                  extraOffset = getTextWidth(text) + 8;
                  if((part & 1) != 0) {
                     graphics.fillRect(0, y, 320, extraOffset + 8);
                     drawWrappedText(text, '|', 160, y + (extraOffset >> 1), 3, -1);
                     y += extraOffset + 8;
                  } else {
                     graphics.fillRect(0, y, 320, extraOffset);
                     drawWrappedText(text, '|', 12, y + (extraOffset >> 1), 6, -1);
                     y += extraOffset;
                  }
               }
               break;
            default:
               drawText(labels[88], 160, 48, 3);
               extraOffset = getTextWidth(labels[100]) + 32;
               graphics.fillRect(0, 70, 320, extraOffset);
               drawWrappedText(labels[100], '|', 160, 70 + (extraOffset >> 1), 3, -1);
               y = 70 + extraOffset;
         }

         drawRowFrame(70, y, (byte)1);
      }

      drawMessages();
   }

   private static final void initTitle()
   {
      itemCount = 0;
      layoutTable = new int[7];
      int labelIndex;
      if(defaultState == 25) {
         labelIndex = 163;
         awayShots = -1;
         nextState2 = 3;
      } else if((animStartTime & 127L) == (long)cursorX2) {
         labelIndex = 161;
         awayShots = -1;
         nextState2 = 3;
      } else {
         awayShots = 301;
         if(lastText == null) {
            labelIndex = 161;
            nextState2 = -1;
         } else {
            labelIndex = 159;
            if(cursorX2 == 26) {
               nextState2 = 124;
            } else {
               nextState2 = 347;
            }
         }
      }

      layoutMenuEntry(0, labelIndex, 60, 130, 0, true);
   }

   private static final void paintLaunch()
   {
      handleInput();
      if(inputMode == -1) {
         scrollMenuEntry(0);
      } else if(lastText != null && inputMode == 0) {
         // Any failure of the platform request is ignored, so the state still moves on to 65.
         // Playback is stopped before the request is made.
         try {
            AudioMidlet.stopPlayback();
            midlet.platformRequest(lastText);
         } catch (Throwable ignored) {
         }

         setState(65);
      } else {
         setState(-1);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         if(defaultState == 25) {
            drawHintScreen(162, centerY);
         } else {
            drawHintScreen(160, centerY);
         }

         graphics.setColor(7829367);
         graphics.fillRect(0, 60, 320, extraOffset);
         drawMenuItem(0);
         drawRowFrame(60, 60 + extraOffset, (byte)1);
      }

      drawMessages();
   }

   private static final void initHeader()
   {
      activeFrames = actionTables[16];
      int labelIndex;
      if(defaultState == 26) {
         setRowValue(12, 65);
         bonusPoints = 124;
         if(gameType == 32) {
            labelIndex = 24;
         } else {
            labelIndex = 125;
         }
      } else {
         setRowValue(12, 5);
         bonusPoints = 270;
         if(gameType == 32) {
            labelIndex = 29;
         } else {
            labelIndex = 336;
         }
      }

      // '*' marks the cut points of the header text
      if(gameType == 32) {
         headerText = labels[labelIndex];
      } else if(gameType != 0 && (gameType & 148) == 0 && !demoMode) {
         if((gameType & 4107) != 0) {
            headerText = labels[labelIndex].substring(0, labels[labelIndex].lastIndexOf(42)).replace('*', ' ');
         } else {
            headerText = labels[labelIndex].replace('*', ' ');
         }
      } else {
         // The label must contain a '*' here, since indexOf returns -1 otherwise and substring
         // throws.
         headerText = labels[labelIndex].substring(0, labels[labelIndex].indexOf(42));
      }

      extraOffset = getTextWidth(headerText) + 10;
      if(cursorX2 != 62) {
         initItemList(60 + extraOffset + 8);
      } else {
         initItemList(-1);
         // Shift precedence makes this (extraOffset + 8) / 2. With extraOffset 30, cursorX grows
         // by 19.
         cursorX += extraOffset + 8 >> 1;
      }

      nextState2 = 3;
   }

   private static final void paintHeader()
   {
      handleInput();
      stepInstruction(true);
      if((dirtyCount & -2) != 0) {
         if(cursorX2 != 62) {
            drawBackground(0, 6715272);
            drawHintScreen(bonusPoints, centerY);
            drawBanner(headerText, 63);
         } else {
            GameState.renderFrame();
            drawOptionScreen(bonusPoints);
            drawBanner(headerText, cursorX - extraOffset - 5);
         }
      }

      drawItemList((String[])null);
      drawMessages();
   }

   private static final void initGridSize()
   {
      if((gameType & 3840) != 0) {
         bannerY = 3;
         bounceCount = 5;
         columnWidth = 62;
         comboCount = 92;
      } else {
         bannerY = 3;
         bounceCount = 6;
         columnWidth = 63;
         comboCount = 92;
      }

      // Rows needed, rounded up: 5 entries at 3 per row give 2 rows, and so do 6.
      itemOffset = bounceCount / bannerY;
      if(bounceCount % bannerY != 0) {
         ++itemOffset;
      }

      nextState2 = 3;
      awayShots = 301;
      actionCount = 0;
      selected = 0;
      // A zero start time means a fresh selection, so both sides' picks and ids are cleared and
      // the state stack is rebuilt.
      if(animStartTime == 0L) {
         slotData[0] = null;
         slotData[1] = null;
         actionResult[0] = -1;
         actionResult[1] = -1;
         slotIds[0] = -1;
         slotIds[1] = -1;
         System.gc();
         initStateStack();
         if(gameType == 2) {
            pushState(27);
         } else if((gameType & 224) != 0) {
            pushState(67);
         }
      } else if(actionResult[activePlayer] != -1) {
         int previousId = -1;
         if(actionResult[awaySide] != -1) {
            previousId = actionResult[awaySide];
            actionResult[awaySide] = -1;
         } else if(slotData[activePlayer] == null) {
            previousId = actionResult[activePlayer];
            actionResult[activePlayer] = -1;
         }

         // move the selection back onto the previously chosen entry
         if(!demoMode && previousId > -1) {
            // Walks the offered-entry mask until offsets[bit*2] equals previousId, counting
            // offered bits passed so that selected ends as that entry's position among the offered
            // ones. previousId must occur at an even index of offsets, or the walk runs past the
            // array.
            for(int bit = 0; previousId != offsets[bit << 1]; ++bit) {
               if((columnWidth & 1 << bit) != 0) {
                  actionCount = bit;
                  ++selected;
               }
            }
         }
      }

      if(actionResult[activePlayer] != -1) {
         bonusPoints = 341;
      } else if(gameType == 256) {
         bonusPoints = 340;
      } else {
         bonusPoints = 342;
      }

   }

   private static final void paintGrid()
   {
      handleInput();
      if(inputMode == 1) {
         setState(-1);
      } else if(inputMode == 0) {
         setState(42);
      } else if(!demoMode) {
         moveCursor(bounceCount, bannerY, itemOffset, true);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(bonusPoints, centerY);
         if(slotData[activePlayer] != null) {
            drawHeaderBar(30, 18, 35, true);
            drawUnitRow(activePlayer, 32, -1, false, false);
         }
         // Each grid row takes 54 pixels, so 2 rows fill 108.
         int gridHeight = itemOffset * 54;
         graphics.setColor(7829367);
         graphics.fillRect(0, 80, 320, gridHeight);
         drawRowFrame(80, gridHeight + 80, (byte)3);
         int x = comboCount;
         int y = 87;
         int bit = 0;
         int shown = 0;

         // columnWidth is a bit mask of the entries that are offered
         while(shown < bounceCount) {
            if((columnWidth & 1 << bit) != 0) {
               if(selected == shown) {
                  actionCount = bit;
                  graphics.setColor(15658734);
                  graphics.drawRect(x - 3, y - 3, 41, 45);
                  graphics.setColor(13369361);
                  graphics.drawRect(x - 2, y - 2, 39, 43);
               }

               graphics.setColor(6715238);
               graphics.drawRect(x - 1, y - 1, 37, 41);
               graphics.setClip(x, y, 36, 40);
               // ballImage2 is a vertical strip of 40-pixel frames, so shifting it up by bit * 40
               // inside the 36x40 clip shows that entry's frame.
               graphics.drawImage(ballImage2, x, y - bit * 40, 20);
               if(demoMode && bit != 0) {
                  int overlayY = y;

                  do {
                     graphics.drawImage(backgroundImage, x, overlayY, 20);
                     overlayY += 12;
                  } while(overlayY < y + 40);
               }

               // Restores the full 320x240 clip so later drawing is not confined to the last cell.
               graphics.setClip(0, 0, 320, 240);
               ++shown;
               if(shown % bannerY != 0) {
                  x += 50;
               } else {
                  x = comboCount;
                  // A short last row is shifted by half a column step (25 of 50) to centre it. For
                  // 5 entries in rows of 3 the x positions are 92, 142, 192, then 117, 167.
                  if(bounceCount - shown < bannerY) {
                     x += 25;
                  }

                  y += 54;
               }
            }

            ++bit;
         }

         drawButton(1, 0, 61, 292, 0, false);
         drawCursorMarker(selected, 84, 225, 65);
         // offsets holds pairs of id and label index, and actionCount is the bit of the selected
         // entry.
         int nameIndex = offsets[(actionCount << 1) + 1];
         drawText(labels[nameIndex], 160, 69, 3);
      }

      drawMessages();
   }

   private static final void initItemPicker()
   {
      awayShots = 301;
      nextState2 = 3;
      if(slotIds[awaySide] != -1) {
         if((gameType & 20) != 0) {
            selected = slotIds[activePlayer];
            slotIds[activePlayer] = -1;
            slotData[activePlayer] = null;
            cornerImages = null;
         } else {
            selected = slotIds[awaySide];
            cornerImages[awaySide] = null;
         }

         slotIds[awaySide] = -1;
         slotData[awaySide] = null;
      } else if(slotIds[activePlayer] != -1 && actionResult[awaySide] == -1) {
         selected = slotIds[activePlayer];
         slotIds[activePlayer] = -1;
         slotData[activePlayer] = null;
         cornerImages = null;
      } else {
         selected = 0;
      }

      // bonusPoints picks the hint label. While the active player has no id, the list comes from
      // its own result; otherwise it comes from the away side's.
      if(slotIds[activePlayer] == -1) {
         bonusPoints = 342;
         loadItemList(actionResult[activePlayer]);
      } else {
         bonusPoints = 341;
         loadItemList(actionResult[awaySide]);
      }

      // ten entries per row, four rows visible
      itemOffset = cursorRow / 10;
      if(cursorRow % 10 != 0) {
         ++itemOffset;
      }

      int rowCount;
      if(!demoMode) {
         rowCount = itemOffset;
      } else {
         rowCount = 1;
      }

      if(rowCount > 4) {
         // The window starts at the selected entry's row but is pulled back so it never runs past
         // the end. With cursorRow 57 (6 rows) and selected 45, scrollTop becomes 40, then 40 + 40
         // > 57 pulls it to 20, so entries 20..56 show.
         if((scrollTop = selected / 10 * 10) + 40 > cursorRow) {
            scrollTop = (rowCount - 4) * 10;
         }
      } else {
         scrollTop = 0;
      }

      // scrollBottom is scrollTop + 40 capped at cursorRow, so it is never beyond the last entry.
      if((scrollBottom = scrollTop + 40) > cursorRow) {
         scrollBottom = cursorRow;
      }
   }

   private static final void paintPage()
   {
      handleInput();
      if(inputMode == 1) {
         setState(-1);
      } else if(inputMode == 0) {
         // The first pick goes to the active player's slot and a second pick, once that slot is
         // filled, goes to the away side.
         if(slotData[activePlayer] == null) {
            slotIds[activePlayer] = selected;
            copyItemSlot(activePlayer, slotIds[activePlayer]);
            if((gameType & 3840) != 0) {
               setState(35);
            } else if((gameType & 20) != 0) {
               slotIds[awaySide] = slotIds[activePlayer];
               copyItemSlot(awaySide, slotIds[awaySide]);
               setState(13);
            } else if((gameType & 96) != 0) {
               slotIds[awaySide] = 0;
               openResource("/m");
               readBufferA(1511, 919);
               // Reads a big-endian 16-bit id one byte after offsetTable[7]. Bytes 0x01 0x2C give
               // 300. Buffers are released before the next resource is opened.
               int offsetIndex = offsetTable[7] + 1;
               int entryId = (assetData[offsetIndex] & 255) << 8 | assetData[offsetIndex + 1] & 255;
               releaseBuffers();
               openResource("/o");
               readBufferA(0, 23252);
               readSlotEntry(awaySide, entryId);
               releaseBuffers();
               buildSlotImage(awaySide);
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
            slotIds[awaySide] = selected;
            copyItemSlot(awaySide, slotIds[awaySide]);
            setState(43);
         }

         // Frees the list once a pick is made. The return skips the redraw because the state has
         // already changed.
         bestScores = null;
         return;
      } else if(!demoMode) {
         moveCursor(cursorRow, 10, itemOffset, false);
      } else if(demoType != 1) {
         moveCursor(7, 10, 1, false);
      } else {
         moveCursor(2, 10, 1, false);
      }

      if(dirtyCount != 0) {
         drawBackground(0, 6715272);
         drawHintScreen(bonusPoints, centerY);
         drawHeaderBar(30, 18, 35, true);
         drawStatPanel();
         if(slotData[activePlayer] == null) {
            drawUnitRow(activePlayer, 32, -1, true, true);
         } else {
            drawUnitRow(activePlayer, 32, -1, false, true);
            drawUnitRow(awaySide, 32, -1, true, true);
         }

         drawButton(1, 0, 105, 292, 0, false);
         drawText(names[selected << 1], 160, 113, 3);
         drawCursorMarker(selected, 79, 230, 109);
         int listHeight;
         // Rows are 22 pixels tall and at most 4 show, so the list is capped at 88.
         if(itemOffset > 4) {
            listHeight = 88;
         } else {
            listHeight = 22 * itemOffset;
         }

         drawRowFrame(124, listHeight + 124, (byte)0);
         graphics.setColor(7829367);
         graphics.fillRect(0, 124, 320, listHeight);

         for(int slot = 0; slot + scrollTop < cursorRow && slot + scrollTop < scrollBottom; ++slot) {
            int itemIndex = slot + scrollTop;
            int x = 19 + 29 * (slot % 10);
            int y = 128 + 22 * (slot / 10);
            // Marks the entry already chosen for side 0 when both sides pick from the same list.
            if(slotIds[0] == itemIndex && actionResult[0] == actionResult[1]) {
               graphics.setColor(15658734);
               graphics.drawRect(x - 3, y - 3, 26, 19);
               graphics.setColor(13369361);
               graphics.drawRect(x - 2, y - 2, 24, 17);
               graphics.setColor(6684672);
               graphics.drawRect(x - 1, y - 1, 22, 15);
            }

            if(selected == itemIndex) {
               graphics.setColor(13421772);
               graphics.drawRect(x - 2, y - 2, 24, 17);
            }

            // bestScores holds 5 ints per entry, and the second of them is passed to drawCardSlot.
            drawCardSlot(x, y, bestScores[itemIndex * 5 + 1], 0);
            // in demo mode only the first entries are available
            if(demoMode && (demoType != 1 && slot >= 7 || demoType == 1 && slot >= 2)) {
               graphics.setClip(x + 1, y + 1, 19, 12);
               graphics.drawImage(backgroundImage, x + 1, y + 1, 20);
               graphics.setClip(0, 0, 320, 240);
            }
         }

         drawScrollArrows(cursorRow, 308, 111, listHeight + 124 + 5, 4);
      }

      drawMessages();
   }

   private static final void loadAssets()
   {
      // Without units, animFrame and the column mapping start from their defaults.
      if(slots == null) {
         animFrame = 1;
         colTable[0] = 0;
         colTable[1] = 1;
      }

      if(animationFrames == null) {
         openResource("/o");
         animationFrames = new Image[8];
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
         animationFrames[0] = loadImageChunk(56, 0, 33);
         animationFrames[1] = loadImageChunk(56, 33, 33);
         animationFrames[4] = loadImageChunk(56, 66, 33);
         animationFrames[5] = loadImageChunk(56, 99, 33);
         readBufferA(682, 249);
         animationFrames[2] = loadImageChunk(50, 0, 27);
         animationFrames[3] = loadImageChunk(50, 33, 27);
         animationFrames[6] = loadImageChunk(50, 66, 27);
         animationFrames[7] = loadImageChunk(50, 99, 27);
         releaseBuffers();
         System.gc();
      }

      nextState2 = 3;
      awayShots = 301;
   }

}
