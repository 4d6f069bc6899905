import java.util.Calendar;
import java.util.TimeZone;

public final class BoardSetup {
   public static void selectLevel() {
      // Index 5 is the last level slot; once it is reached, the next call queues action 70
      // instead.
      if (GameState.levelIndex < 5) {
         ++GameState.levelIndex;
         // The flag is set on every advance except the one that lands on index 0.
         if (GameState.levelIndex > 0) {
            GameState.levelAdvanced = true;
         }

         // levelData holds two ints per level, and the first is the key looked up among the group
         // keys. If no group holds the key, groupIndex keeps its previous value.
         GameState.currentLevel = GameState.levelOrder[GameState.levelIndex];
         int levelKey = GameState.levelData[GameState.currentLevel << 1];

         groupSearch:
         for(int group = 0; group < 7; ++group) {
            for(int entry = 0; entry < GameState.levelGroups[group].length / 2; ++entry) {
               if (levelKey == GameState.levelGroups[group][entry << 1]) {
                  GameState.groupIndex = group;
                  break groupSearch;
               }
            }
         }

         GameState.levelFinished = false;
         GameState.levelMode = 1;
         queueAction(67);
      } else {
         queueAction(70);
      }
   }

   public static void updateGame2() {
      if (GameState.exitPending) {
         leaveScores();
      }

      if (GameState.needsInit) {
         GameLogic.initScreen();
         ActionControl.initBoard();
         GameState.needsInit = false;
      }

      ActionControl.tick();
      if (GameState.phase == 1) {
         GameLogic.animate();
         if (GameState.result != 0) {
            requestScreen(9);
         } else {
            int canMove;
            if (GameState.isKeyPressed(3)) {
               canMove = 0;
               // With fewer than 7 options the grid is two columns wide: even cursors on the left,
               // odd on the right. With 7 options it is three columns with 6 alone on the bottom
               // row.
               if (GameState.cursor % 2 != 0 && GameState.optionCount < 7) {
                  canMove = 1;
               }

               if (GameState.cursor % 3 != 0 && GameState.optionCount == 7 && GameState.cursor != 6) {
                  canMove = 1;
               }

               if (canMove != 0) {
                  sendEvent(13);
                  --GameState.cursor;
               }
            }

            if (GameState.isKeyPressed(4)) {
               canMove = 0;
               if (GameState.cursor % 2 == 0 && GameState.optionCount < 7) {
                  canMove = 1;
               }

               if (GameState.cursor % 3 != 2 && GameState.optionCount == 7 && GameState.cursor != 6) {
                  canMove = 1;
               }

               if (canMove != 0) {
                  sendEvent(13);
                  ++GameState.cursor;
               }
            }

            if (GameState.isKeyPressed(1)) {
               if (GameState.cursor != 0 && GameState.cursor != 1 && GameState.optionCount < 7) {
                  sendEvent(13);
                  GameState.cursor -= 2;
               }

               if (GameState.cursor != 0 && GameState.cursor != 1 && GameState.cursor != 2 && GameState.optionCount == 7) {
                  sendEvent(13);
                  if (GameState.cursor != 6) {
                     GameState.cursor -= 3;
                  } else {
                     GameState.cursor -= 2;
                  }
               }
            }

            if (GameState.isKeyPressed(2)) {
               // Down is handled only for 4, 6 or 7 options. Any other count never moves down.
               if (GameState.cursor != 2 && GameState.cursor != 3 && GameState.optionCount == 4) {
                  sendEvent(13);
                  GameState.cursor += 2;
               }

               if (GameState.cursor != 4 && GameState.cursor != 5 && GameState.optionCount == 6) {
                  sendEvent(13);
                  GameState.cursor += 2;
               }

               if (GameState.cursor != 3 && GameState.cursor != 5 && GameState.cursor != 6 && GameState.optionCount == 7) {
                  sendEvent(13);
                  if (GameState.cursor != 4) {
                     GameState.cursor += 3;
                  } else {
                     // From 4, down reaches 6 with +2. From 3 and 5, a +3 would pass the last
                     // index, so they are blocked.
                     GameState.cursor += 2;
                  }
               }
            }

            if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
               // Any nonzero result makes the next tick request screen 9.
               if (GameState.cursor == GameState.answer) {
                  GameState.result = 1;
               } else {
                  GameState.result = -1;
               }
            }
         }
      }

      if (ActionControl.isPauseRequested()) {
         requestScreen(10);
      }

   }

   public static void updateFade() {
      if (GameState.fadeState == 0) {
         // Each call moves the level by 32. From 100 it reaches -28 on the fourth call and clamps
         // to 0. Fading in from 0 goes 32, 64, 96, 128 and clamps to 100.
         GameState.fadeLevel -= 32;
         if (GameState.fadeLevel <= 0) {
            GameState.drawRegion(GameState.fadeImage, 0, 0, GameState.fadeX, GameState.fadeY, GameState.fadeWidth, GameState.fadeHeight, 0, 5);
            GameState.fadeLevel = 0;
            GameState.fadeState = 1;
         }
      } else {
         if (GameState.fadeState == 2) {
            GameState.fadeLevel += 32;
            if (GameState.fadeLevel >= 100) {
               GameState.fadeLevel = 100;
               GameState.fadeImage = null;
               // The order of these checks matters. If canContinue fails, action 98 falls through
               // to the default screen 2.
               if (98 == GameState.nextAction && canContinue()) {
                  GameState.selectedEntry = ActionControl.getSelectedEntry();
                  resetLevel();
                  selectLevel();
                  return;
               }

               if (967 == GameState.nextAction) {
                  setScreen(60);
                  return;
               }

               if (361 == GameState.nextAction || GameState.nextAction >= 700 && GameState.nextAction <= 797) {
                  setPendingMode();
                  return;
               }

               if (994 == GameState.nextAction) {
                  resetGameData();
                  GameLogic.clearState();
                  GameState.stage = 0;
                  GameLogic.loadScreen(97, false);
                  saveData(true);
                  return;
               }

               if (-1 == GameState.nextAction) {
                  // Queued entries are opened one per completed fade; screen 2 follows only when
                  // none are left.
                  if (GameState.queuedCount > 0) {
                     GameState.openEntry(GameState.queuedEntry, false);
                     --GameState.queuedCount;
                     return;
                  }

                  setScreen(2);
                  return;
               }

               if (GameState.nextAction == 988) {
                  GameState.fromFade = true;
                  requestScreen(75);
                  return;
               }

               setScreen(2);
               return;
            }
         } else {
            if (GameState.valuePending) {
               popValue();
            }

            // A frame advances after half of frameDelay has passed. The timestamp is refreshed
            // only on an advance, so once the last frame is shown the elapsed time keeps growing.
            if (System.currentTimeMillis() - GameState.lastFrameTime > GameState.frameDelay / 2L) {
               if (GameState.frameIndex < GameState.frameCount - 1) {
                  ++GameState.frameIndex;
                  if (GameState.frameIndex >= GameState.frameCount) {
                     GameState.frameIndex = GameState.frameCount - 1;
                  }

                  GameState.lastFrameTime = System.currentTimeMillis();
               }
            }

            boolean backPressed = false;
            if ((GameState.keyState & 1) != 0) {
               backPressed = true;
            }

            // Stepping back is not time-gated: it moves one frame per call while bit 0 of keyState
            // is set, stopping at 0.
            if (backPressed) {
               --GameState.frameIndex;
               if (GameState.frameIndex <= 0) {
                  GameState.frameIndex = 0;
               }
            }

            if (GameState.isKeyPressed(5)) {
               sendEvent(23);
               GameState.fadeState = 2;
               GameState.lastFrameTime = System.currentTimeMillis();
            }

         }
      }
   }

   /**
    * Groups hold (key, value) pairs; this matches on the value slot.
    */
   public static int countEntriesBefore(int value) {
      int count = 0;
      boolean found = false;
      boolean lastGroupOnly = GameState.levelMode == 2;

      for(int group = 0; group < GameState.levelGroups.length; ++group) {
         for(int entry = 0; entry < GameState.levelGroups[group].length; entry += 2) {
            ++count;
            // In levelMode 2 a match counts only in the last group, but pairs in earlier groups
            // are still counted. The result is the zero-based position of the pair across all
            // groups. For example, groups of 3 and 2 pairs with the match at the second pair of
            // group 1 give count 5 and return 4. With no match it returns total pairs - 1.
            if (GameState.levelGroups[group][entry + 1] == value && (!lastGroupOnly || group == GameState.levelGroups.length - 1)) {
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      return count - 1;
   }

   public static boolean recordDailyStats() {
      GameState.rating = 0;
      int[] evaluation;
      // computeRating returns {status, rating}. A status above 1 leaves rating at 0 and writes
      // nothing.
      if ((evaluation = GameState.computeRating())[0] > 1) {
         return false;
      } else {
         GameState.rating = evaluation[1];
         byte playCount = GameState.readByte(GameState.saveBuffer, 1404);
         // The play count is a single byte, so 127 + 1 wraps to -128.
         GameState.writeByte(GameState.saveBuffer, 1404, (byte)(playCount + 1));
         storeDateTime(1);

         Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
         // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, hence
         // the +1.
         short year = (short)calendar.get(1);
         int month = calendar.get(2) + 1;
         int day = calendar.get(5);

         // shift the stored history one slot back to make room for today
         for(int slot = 7; slot > 0; --slot) {
            // Slots 0..7 form a rolling history: years as shorts at 1632..1646, months at
            // 1648..1655, days at 1656..1663, ratings at 1664..1671. Walking from slot 7 down
            // copies each slot from the one before it, so slot 7 is dropped and slot 0 is left
            // free for today.
            GameState.writeShort(GameState.saveBuffer, 1632 + (slot << 1), GameState.readShort(GameState.saveBuffer, 1632 + (slot - 1 << 1)));
            GameState.saveBuffer[slot + 1648] = GameState.saveBuffer[slot + 1648 - 1];
            GameState.saveBuffer[slot + 1656] = GameState.saveBuffer[slot + 1656 - 1];
            GameState.saveBuffer[slot + 1664] = GameState.saveBuffer[slot + 1664 - 1];
         }

         GameState.writeShort(GameState.saveBuffer, 1632, year);
         GameState.saveBuffer[1648] = (byte)month;
         GameState.saveBuffer[1656] = (byte)day;
         GameState.saveBuffer[1664] = (byte)GameState.rating;

         if (GameState.saveBuffer[1684] >= 8) {
            GameState.saveBuffer[1684] = 0;
         }

         // The counter at 1684 runs 1..8. A value of 8 or more is reset to 0 just above, so the
         // call after a summary starts again at 1.
         int entryCount = ++GameState.saveBuffer[1684];
         if (entryCount >= 8) {
            int[][] tally = new int[5][2];

            for(int k = 0; k < 5; ++k) {
               tally[k][0] = 0;
            }

            // Only ratings 0..4 are tallied; any other stored byte is ignored. Zero-count rows
            // keep rating 0 in column 1.
            for(int entry = 0; entry < 8; ++entry) {
               for(int value = 0; value < 5; ++value) {
                  if (GameState.saveBuffer[entry + 1664] == value) {
                     ++tally[value][0];
                     tally[value][1] = value;
                  }
               }
            }

            // sort by frequency, most frequent first
            for(int end = 4; end >= 0; --end) {
               for(int k = 0; k < end; ++k) {
                  // The swap happens only on a strictly smaller count, so tied ratings keep
                  // ascending order. For example, two 3s and two 1s sort as 1 then 3.
                  if (tally[k][0] < tally[k + 1][0]) {
                     int swap = tally[k][0];
                     tally[k][0] = tally[k + 1][0];
                     tally[k + 1][0] = swap;
                     swap = tally[k][1];
                     tally[k][1] = tally[k + 1][1];
                     tally[k + 1][1] = swap;
                  }
               }
            }

            int summary;
            // A nonzero second count means at least two distinct ratings occurred. Their unordered
            // pair is looked up in ratingPairs and the summary is the pair index plus 5. If no
            // pair matches, pairIndex is -1 and the summary is 4.
            if (tally[1][0] != 0) {
               int first = tally[0][1];
               int second = tally[1][1];
               int pairIndex = 0;

               while(true) {
                  if (pairIndex < GameState.ratingPairs.length) {
                     if ((GameState.ratingPairs[pairIndex][0] != first || GameState.ratingPairs[pairIndex][1] != second) && (GameState.ratingPairs[pairIndex][0] != second || GameState.ratingPairs[pairIndex][1] != first)) {
                        ++pairIndex;
                        continue;
                     }

                     break;
                  }

                  pairIndex = -1;
                  break;
               }

               summary = pairIndex + 5;
            } else {
               summary = tally[0][1];
            }

            Calendar summaryCalendar = Calendar.getInstance(TimeZone.getDefault());
            short summaryYear = (short)summaryCalendar.get(1);
            int summaryMonth = summaryCalendar.get(2) + 1;
            int summaryDay = summaryCalendar.get(5);
            GameState.writeShort(GameState.saveBuffer, 1686, summaryYear);
            GameState.saveBuffer[1688] = (byte)summaryMonth;
            GameState.saveBuffer[1689] = (byte)summaryDay;
            // The summary is stored offset by 10, with its date at 1686..1689.
            GameState.saveBuffer[1685] = (byte)(summary + 10);
         }

         saveData(true);
         return true;
      }
   }

   public static void showStatusText(boolean showInput, int textId) {
      // Screen 58 shares the sprite-9 panel only when it sits directly on top of screen 11 in the
      // stack.
      if (GameState.statusScreen != 85 && GameState.statusScreen != 11 && (GameState.statusScreen != 58 || GameState.screenStack[GameState.stackDepth - 1] != 11)) {
         if (GameState.statusScreen != 5 && GameState.statusScreen != 2 && GameState.statusScreen != 4 && GameState.statusScreen != 6 && GameState.statusScreen != 84 && GameState.statusScreen != 84) {
            if (textId != -1) {
               GameState.drawPart(12, 0, 0, 0);
            }

            GameState.drawPart(12, 1, 0, 0);
         }
      } else {
         GameState.sprites[9].setFrame(0);
         if (textId != -1) {
            GameState.drawPart(9, 21, 0, 0);
            GameState.drawPart(9, 22, 0, 0);
         }
      }

      String text;
      if (showInput) {
         drawWrappedText(GameState.enteredText, 200, 6, 74, 21, 16);
      }

      if (textId != -1) {
         // A missing text is shown literally as "null" rather than skipped.
         if ((text = GameState.getText(textId)) == null) {
            text = "null";
         }

         // Text 31 is replaced by template 602 with its [D], [M] and [Y] placeholders filled in.
         // Day and month are zero-padded to two digits; the year is not.
         if (textId == 31) {
            Calendar calendar;
            String year = String.valueOf((calendar = Calendar.getInstance(TimeZone.getDefault())).get(1));
            String month = String.valueOf(calendar.get(2) + 1);
            String day = String.valueOf(calendar.get(5));
            if (month.length() < 2) {
               month = (new StringBuffer()).append("0").append(month).toString();
            }

            if (day.length() < 2) {
               day = (new StringBuffer()).append("0").append(day).toString();
            }

            if ((text = GameState.getText(602)) == null) {
               text = "null";
            }

            text = replaceText(text, "[D]", day);
            text = replaceText(text, "[M]", month);
            text = replaceText(text, "[Y]", year);
         }

         drawWrappedText(text, 5, 6, 74, 21, 0);
      }

   }

   static void redrawScrollingMap() {
      if (GameState.verticalLayout) {
         // The vertical layout is drawn only when styleIndex is negative. mapRows holds rows at
         // even indices, and the following odd slot selects the row style.
         if (GameState.styleIndex < 0) {
            int[] flags = GameState.cellFlags;
            int layer = GameState.mapLayer;
            int selected = GameState.selectedRow;
            int count = GameState.rowCount;

            for(int row = 0; row < count; ++row) {
               int rowIndex = row << 1;
               if (GameState.mapRows[rowIndex] != null) {
                  short highlight = -1;
                  int styleSlot = (row << 1) + 1;
                  // The selected row takes style entry 10 and wins over a row whose flag has the
                  // sign bit set, which takes entry 11.
                  if (selected == row) {
                     highlight = GameState.rowStyles[layer][styleSlot][10];
                  } else if ((flags[row] & -2147483648) == -2147483648) {
                     highlight = GameState.rowStyles[layer][styleSlot][11];
                  }

                  // The row is copied so that overriding element 8 does not change the stored row.
                  short[] rowCopy = new short[GameState.mapRows[rowIndex].length];

                  for(int k = 0; k < GameState.mapRows[rowIndex].length; ++k) {
                     rowCopy[k] = GameState.mapRows[rowIndex][k];
                  }

                  if (highlight > -1) {
                     rowCopy[8] = highlight;
                  }

                  GameState.drawRow(layer, rowCopy, 0, 0, true);
               }
            }

            return;
         }
      } else {
         int layer = GameState.mapLayer;
         int styleSlot = GameState.styleIndex;
         int count = GameState.rowCount;
         int offset = GameState.scrollOffset;
         int visible = GameState.visibleRows;
         short rowHeight = GameState.rowStyles[layer][styleSlot][9];
         short rowGap = GameState.rowStyles[layer][styleSlot][10];

         for(int k = 0; k < Math.min(count, visible); ++k) {
            // Visible rows wrap modulo count. When count is 0 the loop bound is 0, so the modulo
            // is never reached.
            int row = (offset + k) % count;
            GameState.drawRow(layer, GameState.mapRows[row], 0, -(offset * (rowHeight + rowGap)));
         }

         // mapRows[count] and mapRows[count + 1] are the scroll markers. The first is drawn unless
         // at the top, and the second unless at the last offset, rowCount - visibleRows.
         if (count > visible) {
            if (GameState.scrollOffset != 0) {
               GameState.drawRow(layer, GameState.mapRows[count], 0, 0);
            }

            if (GameState.scrollOffset != GameState.rowCount - GameState.visibleRows) {
               GameState.drawRow(layer, GameState.mapRows[count + 1], 0, 0);
            }
         }
      }

   }

   public static int drawTextAndGetWidth(String text, int width, int anchor) {
      // Layout runs with drawing off purely to measure the text. drawEnabled must be restored
      // before returning.
      GameState.drawEnabled = false;
      GameState.layoutText(text, 0, 0, width, anchor);
      GameState.drawEnabled = true;
      return GameState.lastTextWidth;
   }

   public static void drawIconFrame(int icon) {
      // iconOffsets holds an (x, y) pair per icon.
      GameState.drawRegion(GameState.graphics, 0, 0, 240, 320, 32, GameState.iconOffsets[icon << 1], GameState.iconOffsets[(icon << 1) + 1], 0);
   }

   public static void drawBoardOverlay() {
      if (GameState.keyboardState > 1 || GameState.redrawAll != 0) {
         clearScreen();
         GameLogic.drawBackground(106);
         GameState.sprites[9].setFrame(0);
         GameState.sprites[9].draw(GameState.graphics, 6, 120, 30, 0, 0, 0);

         for(int k = 0; k < GameState.enteredText.length(); ++k) {
            drawText((new StringBuffer()).append("").append(GameState.enteredText.charAt(k)).toString(), 60 + k * 20 + 10, 40, 4112);
         }

         int length;
         // Characters sit 20 px apart from x 70. The cursor goes after the last one, but from 6
         // characters on it stays under the last. For example, 3 characters put it at 60 + 60 + 12
         // = 132.
         if ((length = GameState.enteredText.length()) >= 6) {
            length = GameState.enteredText.length() - 1;
         }

         GameLogic.drawCursor(4, 4, GameState.cursorFrames[GameState.stackDepth], 60 + length * 20 + 10 + 2, 55);
      }

      if (GameState.keyboardState > 0 || GameState.redrawAll != 0) {
         for(int row = 0; row < GameState.keyRows; ++row) {
            int rowLength = GameState.keyLayout[row].length;

            for(int column = 0; column < rowLength; ++column) {
               char key = GameState.keyLayout[row][column];
               int x = GameState.keyStartX + column * (GameState.keyWidth + 3);
               int y = 70 + row * (GameState.keyHeight + 1);
               // State 1 redraws only the current and previous key cells; above 1, or with
               // redrawAll, every key is redrawn.
               if (GameState.keyboardState > 1 || GameState.redrawAll != 0 || GameState.keyboardState == 1 && (row == GameState.keyRow && column == GameState.keyColumn || row == GameState.lastKeyRow && column == GameState.lastKeyColumn)) {
                  if (row == GameState.keyRow && column == GameState.keyColumn) {
                     GameState.sprites[31].draw(GameState.graphics, 1, x, y, 0, 0, 0);
                  } else {
                     GameState.sprites[31].draw(GameState.graphics, 4, x, y, 0, 0, 0);
                  }
               }

               if (GameState.keyboardState > 1 || GameState.redrawAll != 0 || GameState.keyboardState == 1 && (row == GameState.keyRow && column == GameState.keyColumn || row == GameState.lastKeyRow && column == GameState.lastKeyColumn)) {
                  drawText((new StringBuffer()).append("").append(key).toString(), x + (GameState.keyWidth >> 1), y + 7, 4113);
               }

               if (row == GameState.keyRows - 1 && column == rowLength - 1) {
                  // The done key counts as selected when keyColumn is one past the last column of
                  // the last row.
                  if (row == GameState.keyRow && GameState.keyColumn == rowLength) {
                     GameState.sprites[31].draw(GameState.graphics, 3, GameState.doneKeyX, y, 0, 0, 0);
                     GameState.sprites[31].draw(GameState.graphics, 9, GameState.doneKeyX + GameState.doneLabelOffsetX, y + GameState.doneLabelOffsetY, 0, 0, 0);
                  } else {
                     GameState.sprites[31].draw(GameState.graphics, 6, GameState.doneKeyX, y, 0, 0, 0);
                     GameState.sprites[31].draw(GameState.graphics, 8, GameState.doneKeyX + GameState.doneLabelOffsetX, y + GameState.doneLabelOffsetY, 0, 0, 0);
                  }
               }
            }
         }
      }

      GameLogic.flushScreen();
   }

   public static void finishTurn() {
      if (GameState.spriteLoaded) {
         releaseSprite(0, 45);
      }

      sendEvent(25, -1);
      GameState.exitPending = false;
   }

   /**
    * The first argument is ignored. count must not exceed range, or the retry loop never ends.
    * Retries grow as the pool empties, and randomInt must return an index within pool.
    */
   public static int[] shuffledIndices(int unused, int range, int count) {
      int[] picked = new int[count];
      int[] pool = new int[range];

      for(int k = 0; k < range; ++k) {
         pool[k] = k;
      }

      for(int k = 0; k < count; ++k) {
         int index;
         do {
            index = GameState.randomInt(0, range);
         } while(pool[index] == -1);

         picked[k] = pool[index];
         pool[index] = -1;
      }

      return picked;
   }

   public static void updateMoveMode() {
      if (GameState.exitPending) {
         leaveLevel();
      }

      if (GameState.needsInit) {
         GameLogic.initScreen();
         GameLogic.setupPath();
         leaveLevel();
         GameState.needsInit = false;
      }

      ActionControl.tick();
      if (GameState.phase == 0 && isExpired(1)) {
         GameState.phase = 1;
         GameState.timer = 0L;
      }

      if (GameState.phase == 1) {
         // The grid is three cells wide. Moves are left, right and down only, and cells with value
         // -1 are already used and closed to sideways moves.
         if (GameState.isKeyPressed(3) && GameState.cursor % 3 != 0 && GameState.cellValues[GameState.cursor - 1] != -1) {
            --GameState.cursor;
            GameState.moved = true;
         } else if (GameState.isKeyPressed(4) && GameState.cursor % 3 != 2 && GameState.cellValues[GameState.cursor + 1] != -1) {
            ++GameState.cursor;
            GameState.moved = true;
         } else if (GameState.isKeyPressed(2) && (GameState.cursor != 6 && GameState.cursor != 7 && GameState.difficulty < 2 || GameState.cursor != 9 && GameState.cursor != 10 && GameState.difficulty >= 2)) {
            GameState.cursor += 3;
            GameState.moved = true;
         }

         GameLogic.animate();
         if (GameState.moved) {
            GameState.moved = false;
            GameState.target = GameState.cursor;
            // A step counts only when the target shares the player's row and is next to it, or
            // lies exactly one row below, and the target value is positive.
            if ((GameState.target / GameState.columns == GameState.position / GameState.columns && Math.abs(GameState.target - GameState.position) == 1 || GameState.target - GameState.position == GameState.columns) && GameState.cellValues[GameState.target] > 0) {
               if (GameState.position - GameState.target == 1) {
                  GameState.direction = 3;
               } else if (GameState.position - GameState.target == -1) {
                  GameState.direction = 1;
               } else if (GameState.position - GameState.target == GameState.columns) {
                  GameState.direction = 0;
               } else {
                  GameState.direction = 2;
               }

               GameState.position = GameState.target;
               // The last cell is never used up, and its operation is not applied; its value is
               // the total the path must reach.
               if (GameState.target != GameState.cellValues.length - 1) {
                  GameState.total = GameLogic.applyOp(GameState.total, GameState.cellOps[GameState.target], GameState.cellValues[GameState.target]);
                  GameState.cellValues[GameState.target] = -1;
               }

               GameState.playerSprite.setAnimation(5 + GameState.direction, 1);
            }
         }

         if (GameState.currentCell == GameState.cellOps.length - 1) {
            if (GameState.total == GameState.cellValues[GameState.cellOps.length - 1]) {
               GameState.result = 1;
               requestScreen(9);
            } else {
               GameState.result = -1;
               requestScreen(9);
            }
         }

         // Standing on cell 6 (difficulty up to 1) or cell 9 (difficulty 2) while the cell to its
         // right is already used ends the round as a loss.
         if (GameState.difficulty <= 1 && GameState.currentCell == 6 && GameState.cellValues[7] < 0 && GameState.cursor != 7 || GameState.difficulty == 2 && GameState.currentCell == 9 && GameState.cellValues[10] < 0 && GameState.cursor != 10) {
            GameState.result = -1;
            requestScreen(9);
         }

         if (ActionControl.isPauseRequested()) {
            requestScreen(10);
         }
      }

      GameState.boardSprite.update(GameState.frameTime);
      GameState.playerSprite.update(GameState.frameTime);
   }

   public static void drawFullScreen(int style) {
      drawFrame(GameState.graphics, 0, 0, 240, 320, style);
   }

   /**
    * Returns the pair index within one group, unlike countEntriesBefore, which counts across
    * groups; -1 if absent.
    */
   public static int indexOfValue(int group, int value) {
      for(int entry = 0; entry < GameState.levelGroups[group].length / 2; ++entry) {
         if (GameState.levelGroups[group][(entry << 1) + 1] == value) {
            return entry;
         }
      }

      return -1;
   }

   public static void updateSelection() {
      if (GameState.exitPending) {
         leaveHelp();
      }

      if (ActionControl.isPauseRequested()) {
         requestScreen(10);
      }

      GameLogic.animate();
      if (GameState.needsInit) {
         GameLogic.initScreen();
         GameLogic.setupNodes();
         GameState.needsInit = false;
      }

      if (GameState.pendingInput() != -1 && GameLogic.nodeAtCursor() >= 0 && GameLogic.nodeAtCursor() < GameState.nodes.length) {
         int chosen = GameLogic.nodeAtCursor();
         if (GameState.selectedNode == -1 || GameLogic.isLinked(chosen)) {
            int previous;
            if ((previous = GameState.selectedNode) == -1) {
               // Node rows: [3] is the visited flag, [4..8] the neighbour ids and [9..13] the used
               // flags for those five links. The first pick can be any node.
               GameState.nodes[chosen][3] = 1;
            } else {
               GameState.nodes[chosen][3] = 1;

               // mark the link between the previous and the chosen node as used
               for(int link = 0; link < 5; ++link) {
                  if (ActionControl.nodeIndexOf(GameState.nodes[previous][link + 4]) == chosen) {
                     GameState.nodes[previous][link + 9] = 1;
                  }

                  if (ActionControl.nodeIndexOf(GameState.nodes[chosen][link + 4]) == previous) {
                     GameState.nodes[chosen][link + 9] = 1;
                  }
               }
            }

            GameState.selectedNode = chosen;
            GameState.pulseSize = 80;
            GameState.pulseGrowing = true;
            GameState.pulseShrinking = false;
         }
      }

      // The pulse bounces between 80 and 120 in steps of 5.
      if (GameState.pulseSize >= 120) {
         GameState.pulseGrowing = false;
         GameState.pulseShrinking = true;
      } else if (GameState.pulseSize <= 80) {
         GameState.pulseGrowing = true;
         GameState.pulseShrinking = false;
      }

      if (GameState.pulseGrowing) {
         GameState.pulseSize += 5;
      } else if (GameState.pulseShrinking) {
         GameState.pulseSize -= 5;
      }

      // The round ends only when the selected node has no linkable neighbour left. It is won if
      // every existing link, id other than -1, has been used.
      boolean noMovesLeft = false;
      if (GameState.selectedNode != -1) {
         noMovesLeft = true;

         for(int link = 0; link < 5; ++link) {
            int neighbour;
            if ((neighbour = ActionControl.nodeIndexOf(GameState.nodes[GameState.selectedNode][link + 4])) != -1 && GameLogic.isLinked(neighbour)) {
               noMovesLeft = false;
               break;
            }
         }
      }

      int allLinksUsed = 0;
      if (noMovesLeft) {
         allLinksUsed = 1;

         linkCheck:
         for(int node = 0; node < GameState.nodes.length; ++node) {
            for(int link = 0; link < 5; ++link) {
               if (GameState.nodes[node][link + 4] != -1 && GameState.nodes[node][link + 9] != 1) {
                  allLinksUsed = 0;
                  break linkCheck;
               }
            }
         }

         if (allLinksUsed != 0) {
            GameState.result = 1;
         } else {
            GameState.result = -1;
         }
      }

      if (GameState.result == 1 || GameState.result == -1) {
         requestScreen(9);
         int frame;
         if (GameState.result == 1) {
            frame = 2;
         } else {
            frame = 3;
         }

         GameState.resultFrame = frame;
         GameState.phase = 3;
         GameState.resultTimer = 0;
      }

   }

   public static void requestScreen(int screen) {
      GameState.transitionState = 2;
      GameState.nextScreen = screen;
      // pauseAllowed changes only when pausing from a screen that is not already screen 10. It
      // becomes true only from screens 12, 25 and 33.
      if (10 == GameState.nextScreen) {
         if (GameState.currentScreen != 10) {
            GameState.pauseAllowed = false;
         }

         if (GameState.currentScreen != 10) {
            if (GameState.currentScreen != 12 && GameState.currentScreen != 25 && GameState.currentScreen != 33) {
               GameState.pauseAllowed = false;
            } else {
               GameState.pauseAllowed = true;
            }
         }
      }

      GameState.exitPending = true;
   }

   public static void drawItemList(boolean placeholders, int offsetY) {
      int y = 0;

      for(int item = 0; item < GameState.itemCount; ++item) {
         int x = GameState.itemStartX + (GameState.itemWidth + GameState.itemSpacing) * item;
         y = offsetY + 85;
         // With placeholders, every item except the highlighted one, when highlighting is on, is
         // drawn as a blank sprite.
         if (placeholders && (!GameState.highlightEnabled || item != GameState.highlightedItem)) {
            GameState.sprites[70].draw(GameState.graphics, 8, x, y, 0, 0, 0);
         } else {
            drawLabel(GameState.itemLabels[item], x, y, false);
         }
      }

   }
}
