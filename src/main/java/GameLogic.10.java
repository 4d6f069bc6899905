import javax.microedition.lcdui.Graphics;

public final class GameLogic {

  public static void drawSeparator(int top, int height) {
    GameState.screen.setColor(16777215);
    // Each side of the band gets a white line, then a black line, outside the filled area.
    GameState.screen.drawLine(0, top - 1, 240, top - 1);
    GameState.screen.setColor(0);
    GameState.screen.drawLine(0, top - 2, 240, top - 2);
    // Later checks override earlier ones, so the palette 0 cases below take precedence.
    if (GameState.paletteFlag == 0 && (GameState.inGameFlag == 11 || GameState.inGameFlag == 17
        || GameState.inGameFlag == 29 || GameState.menuMode == 4)) {
      GameState.screen.setColor(GameState.palette[7]);
    } else {
      GameState.screen.setColor(GameState.palette[GameState.paletteFlag]);
    }
    if (GameState.paletteFlag == 7 && GameState.gameState == 2
        && (GameState.inGameFlag == 11 || GameState.inGameFlag == 5 || GameState.inGameFlag == 15)) {
      GameState.screen.setColor(GameState.palette[0]);
    }
    if (GameState.menuMode == 68 && GameState.menuStack > 0
        && GameState.menuStackData[GameState.menuStack - 1] == 2 || GameState.menuMode == 75) {
      GameState.screen.setColor(GameState.palette[0]);
    }
    GameState.screen.fillRect(0, top, 240, height);
    GameState.screen.setColor(16777215);
    GameState.screen.drawLine(0, top + height, 240, top + height);
    GameState.screen.setColor(0);
    GameState.screen.drawLine(0, top + 1 + height, 240, top + 1 + height);
  }

  public static void drawSaveSlots() {
    // eight slots laid out in two rows of four
    for (int slot = 0; slot < 8; ++slot) {
      // Only the last two digits of the year are kept; 2007 becomes 7 and is shown as "07" below.
      short year = (short) (GameState.readShort(GameState.memory, 1632 + (slot << 1)) % 100);
      byte month = GameState.memory[slot + 1648];
      byte day = GameState.memory[slot + 1656];
      byte icon = GameState.memory[slot + 1664];
      // Slots are placed 62 pixels apart across and 73 pixels apart down.
      int column = slot % 4;
      int row = slot / 4;
      if (slot == GameState.selectionFlag) {
        GameState.sprites[28].drawFrame(GameState.screen, 1, 2 + column * 62, 15 + row * 73, 0, 0, 0);
      } else {
        GameState.sprites[28].drawFrame(GameState.screen, 0, 2 + column * 62, 15 + row * 73, 0, 0, 0);
      }
      // A slot whose date and icon bytes are all zero is drawn as empty.
      if (year == 0 && month == 0 && day == 0 && icon == 0) {
        GameState.sprites[28].drawFrame(GameState.screen, 4, 10 + column * 62, 23 + row * 73, 0, 0, 0);
      } else {
        GameState.sprites[28].setFrame(0);
        Sprite2 sprite = GameState.sprites[28];
        Graphics graphics = GameState.screen;
        int frame = icon + 5;
        int frameY = 23 + row * 73;
        int frameX = 10 + column * 62;
        int shownFrame = frame;
        sprite.drawFrame(graphics, frame, frameX, frameY, 0, 0, 0);
        String label;
        // A missing template is treated as the text "null", as string concatenation would do.
        String text = BoardSetup.replaceFirst(BoardSetup.replaceFirst((label = GameState.getText(602)) == null ? "null"
            : label, "[D]", new StringBuffer().append("").append(day).toString()), "[M]", new StringBuffer()
            .append("").append(month).toString());
        if (year < 10) {
          text = BoardSetup.replaceFirst(text, "[Y]", new StringBuffer().append("0").append(year).toString());
        } else {
          text = BoardSetup.replaceFirst(text, "[Y]", new StringBuffer().append("").append(year).toString());
        }
        BoardSetup.drawText(text, 2 + column * 62 + 25, 15 + row * 73 + 48 + 4, 17);
      }
    }

    GameState.sprites[28].setFrame(2);
    if (GameState.focusedElement - 700 == 8 && GameState.blinkTick % 10 < 6
        && GameState.cursorIndex == GameState.chosenOption
        || GameState.selectionFlag == 8) {
      GameState.sprites[28].drawFrame(GameState.screen, 1, 95, 162, 0, 0, 0);
    }

    if (GameState.selectionFlag == 8) {
      GameState.sprites[28].drawFrame(GameState.screen, 30, 95, 162, 0, 0, 0);
    } else {
      GameState.sprites[28].drawFrame(GameState.screen, 29, 95, 162, 0, 0, 0);
    }

    GameState.sprites[28].setFrame(0);
    int pendingSlot;
    if ((pendingSlot = getPendingSlot()) >= 0) {
      GameState.sprites[28].drawFrame(GameState.screen, 5 + pendingSlot, 103, 170, 0, 0, 0);
      short pendingYear = (short) (GameState.readShort(GameState.memory, 1686) % 100);
      byte pendingMonth = GameState.memory[1688];
      byte pendingDay = GameState.memory[1689];
      String label;
      String template = BoardSetup.replaceFirst(BoardSetup.replaceFirst((label = GameState.getText(602)) == null
          ? "null"
          : label, "[D]", new StringBuffer().append("").append(pendingDay).toString()), "[M]", new StringBuffer()
          .append("").append(pendingMonth).toString());
      String pendingText;
      if (pendingYear < 10) {
        pendingText = BoardSetup.replaceFirst(template, "[Y]", new StringBuffer().append("0").append(pendingYear).toString());
      } else {
        pendingText = BoardSetup.replaceFirst(template, "[Y]", new StringBuffer().append("").append(pendingYear).toString());
      }
      BoardSetup.drawText(pendingText, 120, 220, 17);
    } else {
      GameState.sprites[28].drawFrame(GameState.screen, 4, 103, 170, 0, 0, 0);
    }

  }

  public static boolean tryUnlockAchievement(int index) {
    if (GameState.gameState == 4 && BoardSetup.isReady() || GameState.gameState == 2) {
      return false;
    } else {
      int playCount = GameState.readInt(GameState.memory, 1189 + (index << 2));
      // This reads the same per-entry play counter that evaluateResult increments. Marking code
      // index + 1000 makes it fire only once per entry, at 25 plays or more.
      if (!BoardSetup.containsCode(index + 1000) && playCount >= 25) {
        BoardSetup.markDone(index + 1000);
        return true;
      } else {
        return false;
      }
    }
  }

  public static void shuffleArrays() {
    int length = GameState.shuffleA.length;

    int swapped;
    int target;
    for (int index = 0; index < length; ++index) {
      // Each position swaps with a random position anywhere in the array, so an element may move
      // more than once.
      target = GameState.randomInt(0, length);
      swapped = GameState.shuffleA[index];
      GameState.shuffleA[index] = GameState.shuffleA[target];
      GameState.shuffleA[target] = swapped;
    }

    length = GameState.shuffleB.length;

    for (int index = 0; index < length; ++index) {
      target = GameState.randomInt(0, length);
      swapped = GameState.shuffleB[index];
      GameState.shuffleB[index] = GameState.shuffleB[target];
      GameState.shuffleB[target] = swapped;
    }

  }

  private static int drawTextLine(String _text, String _label, int _x, int _y, int _width, int _offset,
      int _lineHeight, int _anchor, boolean _noK) {
    return GameState.drawTextLine(_text, _label, _x, _y, _width, false, _offset, _lineHeight, _anchor, _noK);
  }

  public static int getPendingSlot() {
    // The slot is stored offset by 10, so a stored value under 10 reads as negative, meaning no
    // pending slot.
    return GameState.memory[1685] - 10;
  }

  // value * scale / 50, rounded half up
  private static int scaleRounded(int _value, int _scale, int _max) {
    int result = _value * _scale / 50;
    // Adds one when the dropped remainder is at least half of 50. For example, 3 * 25 = 75 gives 1
    // with remainder 25, so the result is 2. Division truncates toward zero, so a negative product
    // is never bumped.
    if (_value * _scale - result * 50 >= 25) {
      ++result;
    }
    return result;
  }

  public static void evaluateResult() {
    int weightedSum = 0;
    int topCount = 0;
    int zeroCount = 0;
    int twoCount = 0;
    int oneCount = 0;

    // count how many scores fall on each grade
    for (int index = 0; index < GameState.scores.length; ++index) {
      // With bonusFlag set, the fourth score counts as a one-grade whatever its value. It never
      // adds to the top, two or zero counts, but it still adds to weightedSum below.
      if (GameState.bonusFlag && index == 3) {
        if (GameState.scores[index] == 3) {
          ++oneCount;
        } else if (GameState.scores[index] == 2) {
          ++oneCount;
        } else if (GameState.scores[index] == 1) {
          ++oneCount;
        } else if (GameState.scores[index] == 0) {
          ++oneCount;
        }
      } else if (GameState.scores[index] == 3) {
        ++topCount;
      } else if (GameState.scores[index] == 2) {
        ++twoCount;
      } else if (GameState.scores[index] == 1) {
        ++oneCount;
      } else if (GameState.scores[index] == 0) {
        ++zeroCount;
      }

      weightedSum += GameState.scores[index] * GameState.weights[index];
    }

    // round the weighted average to a band
    byte band;
    // rank is weightedSum * 256 / 5, so every 5 points of weighted sum is one band step: a sum of
    // 5 gives 256, 10 gives 512 and 15 gives 768. The band boundaries sit halfway between these,
    // at 128, 384, 640 and 896.
    int rank = (weightedSum << 8) / 5;
    if (rank < 128) {
      band = 0;
    } else if (rank - 256 >= 128) {
      if (rank - 512 < 128) {
        band = 2;
      } else if (rank - 768 < 128) {
        band = 3;
      } else {
        band = 1;
      }
    } else {
      band = 1;
    }

    // Ranks run from 0 (best) to 6, and rank 0 needs all four scores at the top grade.
    if (topCount == 4) {
      GameState.resultRank = 0;
    } else if (band == 3) {
      GameState.resultRank = 1;
    } else if (band != 2 && twoCount < 3) {
      if (band != 1 && oneCount < 3) {
        if (band == 0) {
          if (zeroCount == 2) {
            GameState.resultRank = 5;
          } else {
            GameState.resultRank = 6;
          }
        }
      } else if (zeroCount > 0) {
        GameState.resultRank = 4;
      } else if (twoCount >= 2) {
        GameState.resultRank = 2;
      } else {
        GameState.resultRank = 3;
      }
    } else if (topCount > 0) {
      if (topCount == 1 && zeroCount == 0 || topCount > 1) {
        GameState.resultRank = 1;
      } else {
        GameState.resultRank = 2;
      }
    } else {
      GameState.resultRank = 2;
    }

    // Rank 0 is kept only for four top scores.
    if (GameState.resultRank == 0 && topCount < 4) {
      GameState.resultRank = 1;
    }

    // Rank 0 or 1 needs at least one top score; without one the result drops to rank 2.
    if ((GameState.resultRank == 1 || GameState.resultRank == 0) && topCount == 0) {
      GameState.resultRank = 2;
    }

    // Each rank maps to a fixed score: ranks 0 and 1 give 13, then two less per rank, down to 3
    // for rank 6.
    if (GameState.resultRank == 1 || GameState.resultRank == 0) {
      GameState.resultScore = 13;
    }

    if (GameState.resultRank == 2) {
      GameState.resultScore = 11;
    }

    if (GameState.resultRank == 3) {
      GameState.resultScore = 9;
    }

    if (GameState.resultRank == 4) {
      GameState.resultScore = 7;
    }

    if (GameState.resultRank == 5) {
      GameState.resultScore = 5;
    }

    if (GameState.resultRank == 6) {
      GameState.resultScore = 3;
    }

    // In game state 4 the rank and score are set, but nothing is recorded to the save data.
    if (GameState.gameState == 4) {
      return;
    }
    int _slot = ActionControl.getSlot();
    int _tabCount = BoardSetup.countEntriesBefore(GameState.inGameFlag);
    if (GameState.gameState != 1) {
      // A lower rank is better, so the stored best for this entry only ever moves down.
      if (GameState.memory[1051 + _tabCount * 3 + GameState.menuIndex] > GameState.resultRank) {
        GameState.memory[1051 + _tabCount * 3 + GameState.menuIndex] = (byte) GameState.resultRank;
      }
    }

    if (GameState.gameState == 2) {
      ++GameState.memory[419];
    }

    int playCount = GameState.readInt(GameState.memory, 1189 + (_tabCount << 2));
    // firstClear is read before the count is written, so reaching 25 plays is acted on only once.
    byte firstClear = GameState.readByte(GameState.memory, _tabCount + 1414);
    GameState.writeInt(GameState.memory, 1189 + (_tabCount << 2), playCount + 1);

    int slotCount = GameState.readInt(GameState.memory, 1357 + (_slot << 2));
    GameState.writeInt(GameState.memory, 1357 + (_slot << 2), slotCount + 1);

    // remember the most played entry
    byte best = GameState.memory[1682];
    int bestIndex = -1;
    int bestCount = 5;
    if (best >= 0) {
      bestCount = GameState.readInt(GameState.memory, 1189 + (best << 2));
    }

    int offset;
    // Play counts are 42 ints from 1189 up to 1357. The stored favourite is replaced only by a
    // strictly higher count, so ties keep the earlier entry. With none stored, a new favourite
    // needs more than 5 plays.
    for (offset = 1189; offset < 1357; offset += 4) {
      if (bestCount < GameState.readInt(GameState.memory, offset)) {
        bestIndex = (offset - 1189) / 4;
        bestCount = GameState.readInt(GameState.memory, offset);
      }
    }

    if (bestIndex >= 0) {
      GameState.memory[1682] = (byte) bestIndex;
    }

    // remember the most used slot
    if ((best = GameState.memory[1683]) >= 0) {
      bestCount = GameState.readInt(GameState.memory, 1357 + (best << 2));
    } else {
      // With no favourite slot stored, a slot needs more than 19 uses to become one.
      bestCount = 19;
    }

    bestIndex = -1;

    // There are eight slot counters, from 1357 up to 1389.
    for (offset = 1357; offset < 1389; offset += 4) {
      if (bestCount < GameState.readInt(GameState.memory, offset)) {
        bestIndex = (offset - 1357) / 4;
        bestCount = GameState.readInt(GameState.memory, offset);
      }
    }

    if (bestIndex >= 0) {
      GameState.memory[1683] = (byte) bestIndex;
    }

    // On the play that brings the count to exactly 25, the values at 563 to 566 are copied into
    // this entry's record. The flag written at 1414 stops any later copy.
    if (playCount + 1 == 25) {
      if (firstClear == 0) {
        GameState.writeShort(GameState.memory, 1456 + (_tabCount << 1), GameState.readShort(GameState.memory, 563));
        GameState.writeByte(GameState.memory, _tabCount + 1540, GameState.readByte(GameState.memory, 565));
        GameState.writeByte(GameState.memory, _tabCount + 1582, GameState.readByte(GameState.memory, 566));
        GameState.writeByte(GameState.memory, _tabCount + 1414, (byte) 1);
      }
    }

    // Game state 2 indexes rows 36 + difficulty instead of inGameFlag; the tab check below uses
    // the same rows for tab 7.
    if (GameState.resultRank <= 1
        && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.memory, 421
            + (GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.inGameFlag) * 3 + GameState.menuIndex) == 0
        && GameState.twoStarsCount[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.inGameFlag][GameState.menuIndex] == 0) {
      GameState.twoStarsCount[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.inGameFlag][GameState.menuIndex] = 1;
      GameState.writeInt(GameState.memory, 421
          + (GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.inGameFlag) * 3 + GameState.menuIndex,
          GameState.twoStarsCount[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.inGameFlag][GameState.menuIndex]);
      if (!GameState.forceFlag) {
        GameState.forceFlag = true;
      }
    }

    if (GameState.resultRank <= 1
        && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.memory, 1407) == 0) {
      GameState.writeByte(GameState.memory, 1407, (byte) 1);
    }

    // unlock the tab once every level in it is cleared on all three difficulties
    if (GameState.resultRank <= 1 && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.memory, 547 + GameState.paletteFlag) == 0) {
      int allCleared = 1;
      int tab = GameState.paletteFlag;

      // Each tabLayouts row holds pairs, with the level in the second element. The scan stops at
      // the first level that is missing any of its three stages.
      tabSearch: for (int entry = 0; entry < GameState.tabLayouts[tab].length / 2; ++entry) {
        int level = tab == 7 ? entry + 36 : GameState.tabLayouts[tab][(entry << 1) + 1];

        for (int stage = 0; stage < 3; ++stage) {
          if (GameState.twoStarsCount[level][stage] == 0) {
            allCleared = 0;
            break tabSearch;
          }
        }
      }

      if (allCleared != 0) {
        GameState.tabUnlocked = true;
        GameState.unlockedTab = GameState.paletteFlag;
        GameState.writeByte(GameState.memory, 547 + GameState.paletteFlag, (byte) 1);
      }
    }

    if (GameState.inGameFlag == 8 && GameState.flags[32] == 0 && GameState.scoreTotal > 0
        && GameState.scoreTotal <= 100) {
      GameState.flags[32] = 1;
    }

    BoardSetup.refreshDisplay(true);
  }

  public static void handleMenuInput() {
    if (!BoardSetup.isFlagSet(9)) {
      ActionControl.setFlag(9, 1);
    }

    if (GameState.isHeld(19)) {
      // The first press of key 19 only plays a tone and clears onKeyCFirstTime; leaving takes a
      // second press.
      if (!GameState.onKeyCFirstTime) {
        BoardSetup.setPendingMode();
        GameState.transitionY = -280;
        return;
      } else {
        if (Effects.isSoundOn()) {
          ActionControl.playTone(989, GameState.soundIndex);
        } else {
          ActionControl.playTone(992, GameState.soundIndex);
        }

        GameState.onKeyCFirstTime = false;
      }
    } else if (GameState.isHeld(18) && GameState.menuState) {
      GameState.menuState = false;
      if (!GameState.onKeyCFirstTime) {
        GameState.returnScreen = 2;
        BoardSetup.queueAction(0);
        GameState.transitionY = -280;
        return;
      } else {
        if (Effects.isSoundOn()) {
          ActionControl.playTone(989, GameState.soundIndex);
        } else {
          ActionControl.playTone(992, GameState.soundIndex);
        }

        GameState.onKeyCFirstTime = false;
      }
    } else if (!GameState.isHeld(4) && !GameState.isHeld(12)) {
      if (GameState.isHeld(10) || GameState.isHeld(3)) {
        // Selection wraps at both ends, and an out-of-range index resets to 0.
        if (GameState.selectedItem > 0) {
          --GameState.selectedItem;
        } else {
          GameState.selectedItem = GameState.itemCount - 1;
        }
      }
    } else if (GameState.selectedItem < GameState.itemCount) {
      ++GameState.selectedItem;
      if (GameState.selectedItem >= GameState.itemCount) {
        GameState.selectedItem = 0;
      }
    } else {
      GameState.selectedItem = 0;
    }

    // Outside menuState, key 18 still plays the tone once on its first press.
    if (GameState.isHeld(18) && GameState.onKeyCFirstTime) {
      if (Effects.isSoundOn()) {
        ActionControl.playTone(989, GameState.soundIndex);
      } else {
        ActionControl.playTone(992, GameState.soundIndex);
      }

      GameState.onKeyCFirstTime = false;
    }

  }

  public static void handleSelection() {
    int key;
    if ((key = GameState.pollKey()) == 3) {
      if (GameState.cursorIndex > 0) {
        --GameState.cursorIndex;
        BoardSetup.sendEvent(13);
      }
    } else if (key == 4) {
      // The cursor is clamped to 0..2 and does not wrap.
      if (GameState.cursorIndex < 2) {
        ++GameState.cursorIndex;
        BoardSetup.sendEvent(13);
      }
    } else if (key == 5 || key == 18) {
      BoardSetup.sendEvent(23);
      if (GameState.menuMode == 91) {
        switch (GameState.cursorIndex) {
          case 0:
            GameState.chosenOption = 0;
            break;
          case 1:
            GameState.chosenOption = 1;
            break;
          case 2:
            GameState.chosenOption = 2;
        }

        BoardSetup.queueAction(86);
      }

      if (GameState.menuMode == 90) {
        switch (GameState.cursorIndex) {
          case 0:
            GameState.chosenOption = 0;
            break;
          case 1:
            GameState.chosenOption = 1;
            break;
          case 2:
            GameState.chosenOption = 2;
        }

        BoardSetup.queueAction(88);
      }
    }

    if (key == 19) {
      BoardSetup.queueAction(93);
    }
  }

  public static void handleCommand(String _code) {
    GameState.runCommand(_code);
    if (_code == "/2") {
      GameState.resultMode = 0;
    } else if (_code == "/8") {
      GameState.resultMode = 1;
    }
  }

  public static void handleTextInput() {
    if (GameState.getHeldKey() != -1) {
      GameState.inputState = 1;
      GameState.keyRowSaved = GameState.keyRow;
      GameState.keyColSaved = GameState.keyCol;
    }

    GameState.showHintState = false;
    if (GameState.wasPressed(1)) {
      if (GameState.keyRow > 0) {
        BoardSetup.sendEvent(13);
        --GameState.keyRow;
      }
    }

    if (GameState.wasPressed(2)) {
      if (GameState.keyRow < GameState.keyRows - 1) {
        BoardSetup.sendEvent(13);
        ++GameState.keyRow;
      }

      // Moving down into the shorter last row pulls the column back to at most the delete cell
      // just past its end.
      if (GameState.keyRow == GameState.keyRows - 1 && GameState.keyCol > GameState.keyTable[GameState.keyRows - 1].length) {
        BoardSetup.sendEvent(13);
        GameState.keyCol = GameState.keyTable[GameState.keyRows - 1].length;
      }
    }

    if (GameState.wasPressed(3)) {
      if (GameState.keyCol > 0) {
        BoardSetup.sendEvent(13);
        --GameState.keyCol;
      }
    }

    if (GameState.wasPressed(4)) {
      // In the last row, moving right stops at the delete cell.
      if (GameState.keyCol < GameState.keyCols - 1
          && (GameState.keyRow != GameState.keyRows - 1 || GameState.keyCol != GameState.keyTable[GameState.keyRows - 1].length)) {
        BoardSetup.sendEvent(13);
        ++GameState.keyCol;
      }
    }

    if (GameState.wasPressed(5) && !GameState.submitted) {
      GameState.inputState = 2;
      // the cell past the end of the last row acts as delete
      if (GameState.keyRow == GameState.keyRows - 1 && GameState.keyCol == GameState.keyTable[GameState.keyRows - 1].length) {
        GameState.showHintState = true;
      }

      if (!GameState.showHintState) {
        // The name holds at most six characters; at six, a new character replaces the last one.
        if (GameState.nameBuffer.length() >= 6) {
          trimLastChar();
        }

        GameState.nameBuffer = new StringBuffer().append(GameState.nameBuffer)
            .append(GameState.keyTable[GameState.keyRow][GameState.keyCol]).toString();
        BoardSetup.sendEvent(23);
      }
    } else if (GameState.wasPressed(18) && GameState.nameBuffer.length() > 0) {
      // Submitting needs a non-empty name. Once submitted is set, further typing is ignored.
      GameState.submitted = true;
      loadNameBuffer();
      BoardSetup.sendEvent(23);
      BoardSetup.queueAction(61);
    }

    // The delete is applied here, after input handling, and removes the last character.
    if (GameState.showHintState) {
      GameState.showHintState = false;
      BoardSetup.sendEvent(23);
      trimLastChar();
    }

    byte backAllowed = GameState.readByte(GameState.memory, 1406);
    // Backing out is allowed only when the byte at 1406 is 1.
    if (GameState.wasPressed(19) && backAllowed == 1) {
      ActionControl.confirmAction();
      BoardSetup.queueAction(84);
    }

  }

  /**
   * Tests a point against one rectangle given by two corners in any order, with edges included.
   * For example, corners (10,10) and (0,0) contain (0,5).
   */
  private static boolean rectsOverlap(int px, int py, int x1, int y1, int x2, int y2) {
    int width;
    if (x1 < x2) {
      width = x2 - x1;
    } else {
      width = x1 - x2;
      x1 = x2;
    }

    int height;
    if (y1 < y2) {
      height = y2 - y1;
    } else {
      height = y1 - y2;
      y1 = y2;
    }

    if (px >= x1 && px <= x1 + width && py >= y1 && py <= y1 + height) {
      return true;
    } else {
      return false;
    }
  }

  public static void updateFrame() {
    ++GameState.frameCounter;
    if (GameState.transitionFlag == 0) {
      GameState.runCommand(GameState.resultCode);
      // Skipping is ignored for the first 50 frames.
      if (GameState.frameCounter > 50 && (GameState.isHeld(11) || GameState.isHeld(5))) {
        // With lives left, a press restarts the frame count and starts the transition instead of
        // leaving.
        if (GameState.lifeCount > 0) {
          GameState.frameCounter = 0;
          GameState.playSound(103);
          GameState.transitionFlag = 1;
          return;
        }

        GameState.menuState = true;
        if (GameState.onKeyCFirstTime) {
          showMessage(988, false);
        } else {
          BoardSetup.queueAction(73);
        }
      } else {
        BoardSetup.clearHud();
      }
    } else {
      if (!ActionControl.isAvailable(GameState.paletteFlag)) {
        if (GameState.isHeld(11) || GameState.isHeld(5)) {
          BoardSetup.sendEvent(23);
          if (!BoardSetup.isReady()) {
            if (GameState.onKeyCFirstTime) {
              showMessage(988, false);
            } else {
              BoardSetup.queueAction(73);
            }

            GameState.transitionY = -280;
            return;
          }
        }
      } else if (GameState.elapsedTicks > 3000) {
        // For the first 31 ticks after 3000, item 845 is shown, then 846.
        if (GameState.elapsedTicks - 3000 < 31) {
          GameState.drawHudItem(845, 0, 80, 227, 90, 66, 0, 7);
        } else {
          GameState.drawHudItem(846, 0, 80, 227, 90, 66, 0, 7);
        }
      } else {
        GameState.drawHudItem(654 + GameState.animOffset, 0, 80, 227, 90, 66, 0, 7);
      }

    }
  }
}
