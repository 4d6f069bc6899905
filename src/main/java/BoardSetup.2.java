import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

public final class BoardSetup {
  /**
   * Each save slot is 12 bytes starting at offset 3, holding six shorts; field k of slot s is at 3
   * + s*12 + 2k, so slot 2 field 3 is at byte 33. Byte 99 holds the number of slots in use, at
   * most 8.
   */
  static void updateSaveSlots() {
    // In this mode the newest slot, or slot 0 when none is used, is overwritten and the count is
    // left unchanged.
    if (Game.saveMode == 69) {
      for (int k = 0; k < 6; k++) {
        if (Game.saveData[99] == 0)
          Game.writeShort(Game.saveData,
              3 + Game.saveData[99] * 12 + (k << 1),
              (short) Game.initialValues[k]);
        else
          Game.writeShort(Game.saveData,
              3 + (Game.saveData[99] - 1) * 12 + (k << 1),
              (short) Game.initialValues[k]);
      }
    } else if (Game.saveData[99] >= 8) {
      // When full, slots 1..7 are moved down one place, dropping slot 0, and the new values go
      // into slot 7.
      Game.saveData[99] = 8;
      for (int k = 0; k < 7; k++) {
        System.arraycopy(Game.saveData, 3 + (k + 1) * 12,
            Game.saveData, 3 + k * 12, 12);
      }
      for (int k = 0; k < 6; k++)
        Game.writeShort(Game.saveData,
            3 + (Game.saveData[99] - 1) * 12 + (k << 1),
            (short) Game.initialValues[k]);
    } else {
      for (int k = 0; k < 6; k++)
        Game.writeShort(Game.saveData,
            3 + Game.saveData[99] * 12 + (k << 1),
            (short) Game.initialValues[k]);
      Game.saveData[99]++;
    }
  }

  public static boolean isSlotActive(int state) {
    try {
      // Any exception from the check counts as not active.
      if (Sprite.currentState() == state && Sprite.isIdle(0))
        return true;
      return false;
    } catch (Exception exception) {
      return false;
    }
  }

  public static void drawResults() {
    clearScreen(0);
    drawFrames(19);
    showStatusText(true, -1);
    for (int slot = 0; slot < Game.slotCount; slot++) {
      String label;
      drawText((label = Game.getText(Game.slotLabels[slot])) == null
          ? "null" : label,
          120, 51 + slot * 45, 16);
    }
    Screens.runFrame();
  }

  public static boolean hasFlag(int value, int mask) {
    if ((value & mask) != 0)
      return true;
    return false;
  }

  public static boolean hasRoomFor(int index, int[][] entries) {
    // The entry's type in column 2 gives its size; the entry needs that size plus 2 slots.
    if (Tables.sizeTable[entries[index][2]] + 2 > entries[index].length)
      return false;
    return true;
  }

  public static void setFlagValue(int index, int value) {
    Game.flagSet[index] = true;
    Game.flagValues[index] = value;
  }

  public static void drawChoices(int offsetY) {
    for (int choice = 0; choice < Game.itemCount; choice++) {
      if (Game.selectedIndex == choice) {
        drawMenuItem(Game.itemIds[choice],
            Game.itemX + ((Game.itemWidth + Game.itemGap
                + ((Game.compactLevel >= 66) ? 7 : 0))
                * choice),
            offsetY + 230, true);
        // The selected item gets a frame-9 marker unless it is first and a frame-10 marker unless
        // it is last.
        if (choice > 0)
          Game.sprites[70].paint(Game.graphics, 9,
              Game.itemX + ((Game.itemWidth + Game.itemGap
                  + ((Game.compactLevel >= 66) ? 7 : 0))
                  * choice),
              offsetY + 230, 0, 0, 0);
        if (choice < Game.itemCount - 1)
          Game.sprites[70].paint(Game.graphics, 10,
              Game.itemX + ((Game.itemWidth + Game.itemGap
                  + ((Game.compactLevel >= 66) ? 7 : 0))
                  * choice),
              offsetY + 230, 0, 0, 0);
      } else
        drawMenuItem(Game.itemIds[choice],
            Game.itemX + ((Game.itemWidth + Game.itemGap
                + ((Game.compactLevel >= 66) ? 7 : 0))
                * choice),
            offsetY + 230, false);
    }
  }

  /**
   * Walks the table as (key, value) pairs across rows and returns the value of the position-th
   * pair overall, or -1 past the end. Rows of length 4 and 2 give positions 0 and 1 in row 0 and
   * position 2 in row 1.
   */
  private static int findValueAt(int position) {
    int count = 0;
    for (int row = 0; row < Game.levelTable.length; row++) {
      for (int col = 0; col < Game.levelTable[row].length; col += 2) {
        if (count == position)
          return Game.levelTable[row][col + 1];
        count++;
      }
    }
    return -1;
  }

  private static void refreshDisplay() {
    // Drawing is turned off only for the length of this frame and turned back on after it.
    Game.drawEnabled = false;
    Screens.runFrame();
    Game.drawEnabled = true;
  }

  public static void drawRoundScreen() {
    clearScreen(Game.currentLevel + 1);
    int[] levels = Game.levelIds;
    int frameWidth = Game.sprites[36].getFrameWidth(0);
    int frameHeight = Game.sprites[36].getFrameHeight(0);
    int left = 120 - (frameWidth >> 1);
    int markerAngle = 180;
    int trailAngle = 150;
    Game.sprites[9].setFrame(0);
    Game.activateSprite(9, 22, 0, 0);
    for (int level = 0; level < levels.length; level++) {
      // Levels after the current one use color 8 and the locked icon.
      int locked = level > Game.currentLevel ? 1 : 0;
      int color = level > Game.currentLevel ? 8 : level;
      // points on a circle, radius 22016 in 8.8 fixed point
      int markerScaled = markerAngle * Game.angleScale / 360;
      int markerX = left
          + ((int) ((long) 22016 * Game.sinFixed(Game.baseAngle - markerScaled)
              + 128 >> 8) + 128 >> 8);
      int markerY = 130
          + ((int) ((long) 22016 * Game.sinFixed(markerAngle * Game.angleScale / 360)
              + 128 >> 8) + 128 >> 8);
      int trailScaled = trailAngle * Game.angleScale / 360;
      int trailX = 120
          + ((int) ((long) 22016 * Game.sinFixed(Game.baseAngle - trailScaled)
              + 128 >> 8) + 128 >> 8);
      int trailY = 155
          + ((int) ((long) 22016 * Game.sinFixed(trailAngle * Game.angleScale / 360)
              + 128 >> 8) + 128 >> 8);
      int iconOffsetX = frameWidth - Game.sprites[42].getFrameWidth(level) >> 1;
      int iconOffsetY = frameHeight - Game.sprites[42].getFrameHeight(level) >> 1;
      // The trail is drawn only for levels already passed.
      if (Game.currentLevel > level)
        drawWithColor(32, level, trailX, trailY, 0);
      if (level == Game.currentLevel) {
        long l = Game.nowTicks - Game.startTicks;
        // The current level's marker shows for 5 ticks of every 10 until blinkCounter passes 2,
        // then stays on.
        if (Game.blinkCounter > 2 || l % 10L < 5L) {
          drawWithColor(36, 0, markerX, markerY, color);
          drawWithColor(42, Game.currentLevel, markerX + iconOffsetX,
              markerY + iconOffsetY, locked);
        }
        // The counter rises once per 10-tick cycle, on tick 4, so the marker blinks three times
        // before staying lit.
        if (Game.blinkCounter <= 2 && l % 10L == 4L)
          Game.blinkCounter++;
      } else {
        drawWithColor(36, 0, markerX, markerY, color);
        drawWithColor(42, level % levels.length, markerX + iconOffsetX,
            markerY + iconOffsetY, locked);
      }
      // Each level is placed 60 degrees further round than the one before; the trail point trails
      // its marker by 30 degrees.
      markerAngle -= 60;
      trailAngle -= 60;
    }
    String title;
    drawWrappedText((title = Game.getText(60 + Game.currentLevel)) == null
        ? "null" : title,
        200, 6, 74, 21, 16);
    // Progress goes 25, 50, 75, then is held at 95 on the fourth call, which is also when
    // startTicks is first set.
    if ((Game.progress += 25) > 95) {
      Game.progress = 95;
      if (Game.startTicks == 0L)
        Game.startTicks = Game.nowTicks;
    }
    if (Game.blinkCounter > 2)
      Game.playEffect(355);
  }

  public static void releaseFinishedSprites() {
    for (int k = 0; k < 19; k++) {
      // Each flag is acted on once, since it is reset to 0 afterwards; bit k selects entry k.
      if (Game.achievedFlags[k] == -1
          && Game.achieved[k] != 1) {
        Engine.unlock(1 << k);
        Game.achievedFlags[k] = 0;
      }
    }
  }

  static int typeWeight(int type) {
    switch (type) {
    case 201:
      return 7;
    case 202:
      return 8;
    case 203:
      return 12;
    case 204:
      return 16;
    case 205:
      return 13;
    case 206:
      return 10;
    case 207:
      return 16;
    case 208:
      return 1;
    case 209:
      return 13;
    case 210:
      return 3;
    case 211:
      return 1;
    case 212:
      return 1;
    case 213:
      return 9;
    // Unlisted types weigh 0.
    default:
      return 0;
    }
  }

  public static void drawResultScreen() {
    if (Game.screenKind == 0) {
      clearScreen(0);
      drawFrames(20);
    } else
      clearScreen(0);
    switch (Game.screenKind) {
    case 0:
      switch (Game.pageIndex) {
      case 6: {
        Game.sprites[11].paint(Game.graphics, 40, 120, 155, 0, 0, 0);
        for (int bar = 0; bar < 6; bar++) {
          int height;
          // Heights above 100 are compressed to a third: a value of 1600 gives 160, drawn as 120.
          if ((height = getSetting(bar) / 10) > 100)
            height = 100 + (height - 100) / 3;
          int value = getSetting(bar);
          // barOffset climbs from 0 to 6, one step per frame, so the bars grow in over six frames;
          // at 6 a height of 100 gives top 245.
          int top = 290
              - height * Game.barOffset / 6 * 9 / 10 / 2;
          Game.sprites[11].setFrame(bar);
          // The bar body is clipped to the chart area and the full clip is restored before the
          // base is drawn.
          Game.graphics.setClip(0, 0, 240, 163);
          Game.sprites[11].paint(Game.graphics, 41, 30 + bar * 37,
              top, 0, 0, 0);
          Game.graphics.setClip(0, 0, 240, 320);
          Game.sprites[11].paint(Game.graphics, 2, 30 + bar * 37, 155,
              0, 0, 0);
          drawText(Game.formatNumber(value, Game.numberFormat),
              30 + bar * 37, top - 135 - 20, 17);
        }
        if (++Game.barOffset > 6)
          Game.barOffset = 6;
        Game.setScroll(false, 0, 30);
        refreshDisplay();
        return;
      }
      default: {
        Game.sprites[11].paint(Game.graphics, 3, 120, 166, 0, 0, 0);
        Game.sprites[11].paint(Game.graphics, 7, 120, 166, 0, 0, 0);
        int[] marks = Game.sprites[11].getFrameRects(3, null, 0, -1);
        for (int mark = 0; mark < marks.length; mark += 2) {
          // Marks 0 to 8 are labelled 100 down to 60 percent, the last mark gets a fixed text, and
          // the rest are numbered from mark/2 - 5.
          if (mark < 10) {
            String text;
            drawText(replaceFirst((text = Game.getText(625)) == null
                ? "null" : text, "[V]",
                new StringBuffer().append("").append(Game
                    .formatNumber(100 - mark * 10, Game.numberFormat))
                    .toString()),
                marks[mark] + 120, marks[mark + 1] + 166, 33);
          } else if (mark == marks.length - 2) {
            String text;
            drawText((text = Game.getText(926)) == null
                ? "null" : text,
                marks[mark] + 120, marks[mark + 1] + 166, 17);
          } else
            drawText(Game.formatNumber(mark / 2 - 5, Game.numberFormat),
                marks[mark] + 120, marks[mark + 1] + 166, 17);
        }
        int[] history = Screens.loadSlots(Game.pageIndex);
        int last = 0;
        if (Game.saveData[99] > 0)
          last = Game.saveData[99] - 1;
        int previousY = 0;
        int fullWidth;
        Game.barOffset = fullWidth = last * 22;
        // The clip is widened by 2 so the 2-pixel point at the last column is not cut off.
        if (Game.barOffset == fullWidth)
          Game.graphics.setClip(Tables.columnPos[0] - 1, 0, Game.barOffset + 2, 320);
        else
          Game.graphics.setClip(Tables.columnPos[0] - 1, 0, Game.barOffset, 320);
        for (int point = 0; point <= last; point++) {
          // History values are scaled by 105/1000, so 1000 is drawn 105 pixels above the baseline
          // at y = 164.
          int pointY = history[point] * 105 / 1000;
          if (point > 0) {
            Game.graphics.setColor(0);
            Game.graphics.drawLine(Tables.columnPos[point - 1],
                164 - previousY, Tables.columnPos[point],
                164 - pointY);
            // The second line, one pixel higher, makes the graph 2 pixels thick.
            Game.graphics.drawLine(Tables.columnPos[point - 1],
                164 - previousY - 1, Tables.columnPos[point],
                164 - pointY - 1);
          }
          Game.graphics.setColor(0);
          Game.graphics.fillRect(Tables.columnPos[point] - 1,
              164 - pointY, 2, 2);
          previousY = pointY;
        }
        Game.graphics.setClip(0, 0, 240, 320);
        if (Game.barOffset >= fullWidth) {
          Game.barOffset = fullWidth;
          Game.setScroll(false, 0, 30);
          refreshDisplay();
          return;
        } else {
          int segment = Game.barOffset / 22;
          int delta;
          int falling = (delta = (history[segment]
              - history[segment + 1]) * 105 / 1000) < 0 ? 1 : 0;
          if (delta < 0)
            delta = -delta;
          int slopeAngle;
          // angle of the current segment, picks the marker frame
          int angle = slopeAngle = Game
              .cosFixed(delta = (delta << 8) / 22);
          if (falling != 0) {
            int mirrored = -slopeAngle;
            if (delta != Game.floorFixed(slopeAngle))
              mirrored--;
            angle = mirrored + Game.wrapPeriod;
          }
          int outside;
          if (angle >= Game.baseAngle + (Game.tickSize >> 1)
              & angle < Game.rangeMax - (Game.tickSize >> 1))
            outside = 0;
          else
            outside = 1;
          int frame;
          if (outside != 0) {
            if (angle > Game.baseAngle)
              angle -= Game.wrapPeriod;
            frame = (angle + (angle > 0 ? Game.tickSize >> 1
                : -(Game.tickSize >> 1)))
                / Game.tickSize;
          } else {
            int fromCenter = angle - Game.centerAngle;
            frame = -((fromCenter
                + (fromCenter > 0 ? Game.tickSize >> 1
                    : -(Game.tickSize >> 1)))
                / Game.tickSize);
          }
          int drop = (Game.barOffset + Tables.columnPos[0]
              - Tables.columnPos[segment])
              * (-(history[segment] - history[segment + 1])
                  * 105 / 1000)
              / 22;
          Game.sprites[11].paint(Game.graphics, frame + 17,
              Game.barOffset + Tables.columnPos[0] - 3,
              164 - history[segment] * 105 / 1000 - drop, 0, 0,
              0);
          Game.barOffset += fullWidth / 10;
          Game.setScroll(false, 0, 30);
          refreshDisplay();
          return;
        }
      }
      }
    case 1:
      Screens.drawSaveSlots();
      break;
    case 2:
      Screens.drawScroller(Game.subScreen);
      break;
    }
    Game.setScroll(false, 0, 30);
    refreshDisplay();
  }

  public static void updatePhase() {
    if (Game.changesPending)
      applyPendingChanges();
    if (Game.needsRedraw) {
      Screens.drawTitleBar();
      refreshStatus();
      Game.needsRedraw = false;
    }
    switch (Game.phase) {
    case 1:
      // Phase 1 moves to phase 3 after phaseLength ticks, and phase 3 to phase 2 after 20 more,
      // since phaseTicks is reset on the change.
      if (++Game.phaseTicks >= Game.phaseLength) {
        Game.phase = 3;
        Game.phaseTicks = 0;
        Game.selectedIndex = 0;
      }
      Game.idleTicks = 0L;
      break;
    case 2:
      if (Engine.isPressed())
        requestScreen(10);
      if (Game.pendingAction == 0)
        Screens.accumulateTime();
      // Selection stays within 0 to itemCount - 1.
      if (Game.isPressed(3) && Game.selectedIndex > 0) {
        sendEvent(13);
        Game.selectedIndex--;
      }
      if (Game.isPressed(4) && Game.selectedIndex < Game.itemCount - 1) {
        sendEvent(13);
        Game.selectedIndex++;
      }
      if (Game.isPressed(5)) {
        // A choice matching expectedItem counts as right (1); anything else is wrong (-1) and
        // marks a refresh.
        if (Game.expectedItem == Game.itemIds[Game.selectedIndex])
          Game.pendingAction = 1;
        else {
          Game.pendingAction = -1;
          Game.needsRefresh = true;
        }
      }
      break;
    case 3:
      if (Engine.isPressed())
        requestScreen(10);
      if (++Game.phaseTicks >= 20)
        Game.phase = 2;
      break;
    }
    // Runs on every call while pendingAction is 1 or -1; nextScreen is 2 for a right answer and 3
    // for a wrong one.
    if (Game.pendingAction == 1 || Game.pendingAction == -1) {
      requestScreen(9);
      Game.nextScreen = Game.pendingAction == 1 ? 2 : 3;
      Game.phaseTicks = 0;
    }
  }

  public static String getCurrentLabel() {
    // Indexes at or past the end of levelTable map to fixed texts, the last row uses stageBase,
    // and all others use stageSub.
    if (Game.stageIndex == Game.levelTable.length + 5) {
      String text;
      if ((text = Game.getText(1016)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length + 4) {
      String text;
      if ((text = Game.getText(1017)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length + 3) {
      String text;
      if ((text = Game.getText(998)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length + 2) {
      String text;
      if ((text = Game.getText(1003)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length + 1) {
      String text;
      if ((text = Game.getText(347)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length) {
      String text;
      if ((text = Game.getText(997)) == null)
        return "null";
      return text;
    }
    if (Game.stageIndex == Game.levelTable.length - 1) {
      String text;
      if ((text = Game.getText(342 + Game.stageBase)) == null)
        return "null";
      return text;
    }
    String text;
    if ((text = Game.getText(306 + Game.stageSub)) == null)
      return "null";
    return text;
  }

  static void syncStats(boolean save) {
    try {
      // Opens the store, creating it if missing; an empty store gets the reset save data as its
      // first record.
      if (!(Game.recordEnum = (Game.store = RecordStore.openRecordStore("BC4",
          true))
          .enumerateRecords(null, null, false)).hasNextElement()) {
        resetGameData();
        Game.store.addRecord(Game.saveData, 0, Game.saveData.length);
      }
      if (save) {
        Engine.flush();
        // Stored time is the previously saved elapsed time plus this session's running time.
        Game.writeTime(Game.saveData, ((Game.savedElapsed
            + System.currentTimeMillis()) - Game.sessionStart));
        if (Game.recordEnum.hasNextElement()) {
          int recordId = Game.recordEnum.nextRecordId();
          Game.store.setRecord(recordId, Game.saveData, 0, Game.saveData.length);
        }
      } else {
        if (Game.recordEnum.hasNextElement()) {
          int recordId = Game.recordEnum.nextRecordId();
          Game.store.getRecord(recordId, Game.saveData, 0);
          // The last-save date is at 563 (year), 565 and 566; the first-play date is at 555, 557
          // and 558.
          Game.saveYear = Game.readWord(Game.saveData, 563);
          Game.saveMonth = Game.saveData[565];
          Game.saveDay = Game.saveData[566];
          Game.firstYear = Game.readWord(Game.saveData, 555);
          Game.saveOffset = Game.readWord(Game.saveData, 576);
          if (Game.saveYear == 0) {
            Calendar calendar;
            // Calendar field 1 is YEAR, 2 is MONTH (0-based) and 5 is DAY_OF_MONTH.
            Game.saveYear = ((calendar = Calendar
                .getInstance(TimeZone.getDefault()))
                .get(1));
            Game.saveMonth = calendar.get(2);
            Game.saveDay = calendar.get(5);
          }
          // The first-play date is written only once, from the load date.
          if (Game.firstYear == 0) {
            Game.firstYear = Game.saveYear;
            Game.writeShort(Game.saveData, 555, (short) Game.saveYear);
            Game.saveData[557] = (byte) Game.saveMonth;
            Game.saveData[558] = (byte) Game.saveDay;
          }
          Engine.flush();
          loadStats();
          Engine.commit();
        }
      }
      Game.store.closeRecordStore();
      Game.recordEnum.destroy();
      Game.recordEnum = null;
      Game.store = null;
    } catch (Exception exception) {
    }
  }

  static boolean isFirstRun() {
    if (Game.saveData[418] == 0)
      return true;
    return false;
  }

  static void updateSpriteEffects(int script, int phase) {
    for (int k = 0; k < Game.scriptTable[script].length; k++) {
      short[] entry;
      // Only type-205 entries with a non-negative entity index at [17] are updated.
      if ((entry = Game.scriptTable[script][k])[0] == 205
          && entry[17] >= 0)
        Game.entityList[entry[17]].setPhase(phase);
    }
  }

  public static void startNewGame() {
    try {
      Engine.sendKey(0, 11);
      Engine.sendKey(0, 10);
      Engine.sendKey(0, 28);
      Engine.sendKey(0, 26);
      Game.clearInput();
      Game.lastSelected = -1;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    Screens.setItems(7, Game.statOrder, 5);
    Engine.reset();
    loadLayer(20);
    setupFrameSequence(7, 20, 0, 0, 0, 0);
    Game.changesPending = false;
    Game.subScreen = 1;
    Game.subMode = 0;
    Game.pageIndex = 6;
    setupView(true);
    Game.setMode(6);
    Game.resetCount = 0;
    Game.resetStep = 1;
    Game.panel = null;
    Game.pageIndex = 6;
    Game.barOffset = 0;
    Game.configureView(833, 0, 62, 224, 150, 41, 0, 2);
    setPendingScreen(-1, 0);
    // -1 marks an empty slot.
    Game.slotTable = new int[8];
    for (int k = 0; k < Game.slotTable.length; k++)
      Game.slotTable[k] = -1;
    Game.statTexts = new String[Game.labelNames.length];
    int cleared = 0;
    int index = 0;
    // index runs over every item, unlocked or not, so saveData[578 + index] stays aligned with the
    // item's position; only unlocked items with state 2 are counted.
    for (int group = 0; group < 7; group++) {
      for (int item = 0; item < Game.unlockFlags[group].length;
          item++) {
        if (Game.unlockFlags[group][item]) {
          boolean done = Game.saveData[index + 578] == 2;
          if (done)
            cleared++;
        }
        index++;
      }
    }
    Game.statTexts[0] = new StringBuffer().append("").append(cleared)
        .toString();
    String[] levelTexts;
    int levelSlot;
    String levelText;
    // A negative stored value leaves the text null.
    if (Game.saveData[1683] < 0) {
      levelTexts = Game.statTexts;
      levelSlot = 5;
      levelText = null;
    } else {
      levelTexts = Game.statTexts;
      levelSlot = 5;
      String lookup;
      levelText = ((lookup = Game.getText(60 + Game.saveData[1683]))
          == null) ? "null" : lookup;
    }
    levelTexts[levelSlot] = levelText;
    String[] stageTexts;
    int stageSlot;
    String stageText;
    if (Game.saveData[1682] < 0) {
      stageTexts = Game.statTexts;
      stageSlot = 6;
      stageText = null;
    } else {
      stageTexts = Game.statTexts;
      stageSlot = 6;
      String lookup;
      stageText = ((lookup = Game.getText(
          Tables.labelIndex[findValueAt(Game.saveData[1682])]))
          == null) ? "null" : lookup;
    }
    stageTexts[stageSlot] = stageText;
    long l = ((Game.savedElapsed + System.currentTimeMillis())
        - Game.sessionStart);
    Game.statTexts[1] = Engine.formatTime(l);
    int total = Game.readValue(Game.saveData, 1181);
    int hits = Game.readValue(Game.saveData, 1185);
    int distance = Game.readValue(Game.saveData, 1177);
    Game.statTexts[2] = Game.formatNumber(total, Game.numberFormat);
    int percent = 0;
    if (total != 0)
      percent = ((int) (((long) (hits * 100) << 8 << 1) / total + 1L)
          >> 1);
    String percentText;
    Game.statTexts[3] = replaceFirst(((percentText = Game.getText(625))
        == null) ? "null" : percentText,
        "[V]", (new StringBuffer().append("").append
            (Screens.formatCounter(percent))).toString());
    int average = 0;
    // Same rounding as the rate; the result is scaled by 256 and divided by 1000 before display.
    if (total != 0)
      average = ((int) (((long) distance << 8 << 1) / total + 1L)
          >> 1);
    String unitText;
    Game.statTexts[4] = (new StringBuffer().append
        (Screens.formatCounter(average / 1000)).append
            (" ")).append
        (((unitText = Game.getText(195)) == null)
            ? "null" : unitText).toString();
    int sum = 0;
    // Adds the 126 bytes from 421 to 546, three at a time.
    for (int offset = 421; offset < 547; offset += 3) {
      sum += Game.readByteAt(Game.saveData, offset);
      sum += Game.readByteAt(Game.saveData, offset + 1);
      sum += Game.readByteAt(Game.saveData, offset + 2);
    }
    Game.statTexts[7] = Game.formatNumber(sum, Game.numberFormat);
    // The mask reads the byte as unsigned, 0 to 255.
    Game.statTexts[8] = Game.formatNumber(Game.saveData[1404] & 0xff,
        Game.numberFormat);
    Game.statTexts[9] = Game.formatNumber(Game.saveData[419] & 0xff,
        Game.numberFormat);
    Game.hoverIndex = -1;
    Game.hoverCount = 0;
    Game.focusIndex = -1;
  }

  public static void enterLevel(int code) {
    if (code == 12)
      Game.forceStart = true;
    Game.showingScreen = true;
    Game.screenCode = code;
    Game.timer = 200;
    Game.timerSub = 0;
    if (Game.cursor == null)
      Game.cursor = new Sprite(Game.sprites[30], 0, 0);
    Game.cursor.reset();
    Game.cursor.setSprite(Game.sprites[30]);
    Game.cursor.x = 120;
    Game.cursor.y = 112;
    Game.cursor.setAnim(12, 1);
    // Stores the code in the first zero word among the 200 words from 622 to 1020; if none is
    // zero, nothing is stored.
    for (int offset = 622; offset < 1022; offset += 2) {
      if (Game.readWord(Game.saveData, offset) == 0) {
        Game.writeShort(Game.saveData, offset, (short) code);
        break;
      }
    }
    // Saved immediately so the recorded code persists.
    syncStats(true);
    try {
      Sprite.play(0);
    } catch (Exception exception) {
    }
    sendEvent(10);
  }

  private static int[] pickRandomDigits() {
    int first = Game.randomInt(0, 3);
    int second = Game.randomInt(0, 3);
    // Both first and second are re-rolled until they are not both 1.
    for (; first == 1 && second == 1; second = Game.randomInt(0, 3))
      first = Game.randomInt(0, 3);
    int third = Game.randomInt(0, 3);
    int fourth = Game.randomInt(0, 3);
    // third and fourth are re-rolled together until they are not both 1, differ as a pair from
    // first and second, and share no position with a 1 in it.
    for (; (first == third && second == fourth)
        || (third == 1 && fourth == 1)
        || (first == third && first == 1)
        || (second == fourth && second == 1);
        fourth = Game.randomInt(0, 3))
      third = Game.randomInt(0, 3);
    return new int[] { first, second, third, fourth };
  }
}
