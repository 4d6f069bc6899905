import java.util.Calendar;
import java.util.TimeZone;

// Game flow, board setup, menu drawing and collision helpers.
public final class GameLogic {

    public static void enterPlayScreen() {
        // Modes 15, 11 and 16 set no pending screen; all others go to screen 25.
        if (GameState.mode != 15 && GameState.mode != 11 && GameState.mode != 16) {
            BoardSetup.setPendingScreen(25, -1);
        } else {
            BoardSetup.setPendingScreen(-1, -1);
        }
        GameState.scrollOffset = 0;
        // Returning from state 11 keeps the list scroll and cursor position.
        if (GameState.returnState != 11) {
            GameState.listScroll = 0;
        }
        GameState.needsRefresh = false;
        if (GameState.returnState != 11) {
            GameState.cursorRow = 0;
            GameState.cursorCol = 0;
        }
        GameState.setInputMode(1);
        GameState.transitionMode = 2;
    }

    public static void updateScroll() {
        // In auto-play on screen type 1 only the difficulty and round count change; the clamps
        // below are skipped.
        if (BoardSetup.isAutoPlay() && GameState.screenType == 1) {
            if (GameState.variant == 1) {
                if (GameState.speedMode == 1) {
                    GameState.difficulty += 10;
                } else if (GameState.speedMode == 0) {
                    GameState.difficulty += 8;
                } else {
                    GameState.difficulty += 5;
                }
            } else {
                // Keeps half of the change since the last call. Example: last 40, current 60 gives
                // 50; integer division truncates toward zero.
                GameState.difficulty = GameState.lastDifficulty + (GameState.difficulty - GameState.lastDifficulty) / 2;
            }
            GameState.lastDifficulty = GameState.difficulty;
            // Three combined rounds end the run by requesting screen 10.
            if (GameState.totalCount + GameState.doneCount >= 3) {
                BoardSetup.requestScreen(10);
                return;
            }
            return;
        }
        GameState.maxValue = 98;
        if (GameState.screenType != 0 && GameState.screenType != 4 && GameState.screenType != 2 && GameState.screenType != 5 && GameState.screenType != 2) {
            GameState.difficulty = GameState.baseValue + GameState.offsetValue;
        } else if ((GameState.difficulty = GameState.offsetValue + GameState.stepSize * 33) < GameState.stepSize * 33) {
            GameState.difficulty = GameState.stepSize * 33;
            GameState.resetFlag = 0;
        }
        if (GameState.difficulty < 0) {
            GameState.difficulty = 0;
        }
        // Cheat mode replaces the value after the zero floor but before the maxValue cap, so the
        // counter is still capped at 98.
        if (GameState.cheatMode) {
            if (GameState.variant == 1) {
                GameState.counter++;
            }
            GameState.difficulty = GameState.counter;
        }
        if (GameState.difficulty > GameState.maxValue) {
            GameState.difficulty = GameState.maxValue;
        }
        // The anchor window is applied last, so anchor - 10 above 98 or anchor + 45 below 0 can
        // leave the 0..98 range.
        if (GameState.screenType == 1) {
            if (GameState.difficulty < GameState.anchor - 10) {
                GameState.difficulty = GameState.anchor - 10;
            }
            if (GameState.difficulty > GameState.anchor + 45) {
                GameState.difficulty = GameState.anchor + 45;
            }
        }
    }

    public static void addSegment(int length, int value) {
        // segTotal holds running totals: segTotal[i] is the sum of values 0..i. segCount must be
        // below the length of both arrays.
        GameState.segLength[GameState.segCount] = length;
        if (GameState.segCount == 0) {
            GameState.segTotal[GameState.segCount] = value;
        } else {
            GameState.segTotal[GameState.segCount] = value + GameState.segTotal[GameState.segCount - 1];
        }
        GameState.segCount++;
    }

    // Fills each polygon as a fan of triangles from its first point, then outlines it and draws its number.
    private static void drawPolygons() {
        // Point arrays of 6, 8, 10 or 12 ints (3 to 6 vertices) are filled as a fan and outlined;
        // any other length draws only the number label.
        for (int shape = 0; shape < GameState.shapePoints.length; shape++) {
            int colorValue = -1;
            if (GameState.colorIndexMap[shape] != -1) {
                colorValue = GameState.colors[GameState.colorIndexMap[shape]];
            }
            int[] pts = GameState.shapePoints[shape];
            final int color = colorValue;
            final int[] ptsCopy = pts;
            if (color != -1) {
                GameState.canvas.setColor(color);
            } else {
                // A colour index of -1 fills white.
                GameState.canvas.setColor(16777215);
            }
            if (ptsCopy.length == 6) {
                final int c4 = ptsCopy[0];
                final int c5 = ptsCopy[1];
                final int c6 = ptsCopy[2];
                final int c7 = ptsCopy[3];
                final int c8 = ptsCopy[4];
                final int c9 = ptsCopy[5];
                GameState.drawTriangle(GameState.canvas, c4, c5, c6, c7, c8, c9);
                GameState.canvas.setColor(0);
                for (int k = 0; k < 3; k++) {
                    final int next = (k + 1) % 3;
                    // k << 1 is the x index and (k << 1) + 1 the y index; next wraps to 0 to close
                    // the outline.
                    ActionControl.drawLine(ptsCopy[k << 1], ptsCopy[(k << 1) + 1], ptsCopy[next << 1], ptsCopy[(next << 1) + 1], false);
                }
            } else if (ptsCopy.length == 8) {
                final int c4 = ptsCopy[0];
                final int c5 = ptsCopy[1];
                final int c6 = ptsCopy[2];
                final int c7 = ptsCopy[3];
                final int c8 = ptsCopy[4];
                final int c9 = ptsCopy[5];
                GameState.drawTriangle(GameState.canvas, c4, c5, c6, c7, c8, c9);
                final int c10 = ptsCopy[4];
                final int c11 = ptsCopy[5];
                final int c12 = ptsCopy[6];
                final int c13 = ptsCopy[7];
                final int c14 = ptsCopy[0];
                final int c15 = ptsCopy[1];
                GameState.drawTriangle(GameState.canvas, c10, c11, c12, c13, c14, c15);
                final int c16 = ptsCopy[0];
                final int c17 = ptsCopy[1];
                final int c18 = ptsCopy[4];
                final int c19 = ptsCopy[5];
                // The diagonal from the first point is drawn in the fill colour over the seam
                // between the two fan triangles.
                GameState.drawSegment(GameState.canvas, c16, c17, c18, c19);
                GameState.canvas.setColor(0);
                for (int k = 0; k < 4; k++) {
                    final int next = (k + 1) % 4;
                    ActionControl.drawLine(ptsCopy[k << 1], ptsCopy[(k << 1) + 1], ptsCopy[next << 1], ptsCopy[(next << 1) + 1], false);
                }
            } else if (ptsCopy.length == 10) {
                final int c4 = ptsCopy[0];
                final int c5 = ptsCopy[1];
                final int c6 = ptsCopy[2];
                final int c7 = ptsCopy[3];
                final int c8 = ptsCopy[4];
                final int c9 = ptsCopy[5];
                GameState.drawTriangle(GameState.canvas, c4, c5, c6, c7, c8, c9);
                final int c10 = ptsCopy[0];
                final int c11 = ptsCopy[1];
                final int c12 = ptsCopy[4];
                final int c13 = ptsCopy[5];
                final int c14 = ptsCopy[6];
                final int c15 = ptsCopy[7];
                GameState.drawTriangle(GameState.canvas, c10, c11, c12, c13, c14, c15);
                final int c16 = ptsCopy[0];
                final int c17 = ptsCopy[1];
                final int c18 = ptsCopy[6];
                final int c19 = ptsCopy[7];
                final int c20 = ptsCopy[8];
                final int c21 = ptsCopy[9];
                GameState.drawTriangle(GameState.canvas, c16, c17, c18, c19, c20, c21);
                final int c22 = ptsCopy[0];
                final int c23 = ptsCopy[1];
                final int c24 = ptsCopy[4];
                final int c25 = ptsCopy[5];
                GameState.drawSegment(GameState.canvas, c22, c23, c24, c25);
                final int c26 = ptsCopy[0];
                final int c27 = ptsCopy[1];
                final int c28 = ptsCopy[6];
                final int c29 = ptsCopy[7];
                GameState.drawSegment(GameState.canvas, c26, c27, c28, c29);
                GameState.canvas.setColor(0);
                for (int k = 0; k < 5; k++) {
                    final int next = (k + 1) % 5;
                    ActionControl.drawLine(ptsCopy[k << 1], ptsCopy[(k << 1) + 1], ptsCopy[next << 1], ptsCopy[(next << 1) + 1], false);
                }
            } else if (ptsCopy.length == 12) {
                final int c4 = ptsCopy[0];
                final int c5 = ptsCopy[1];
                final int c6 = ptsCopy[2];
                final int c7 = ptsCopy[3];
                final int c8 = ptsCopy[4];
                final int c9 = ptsCopy[5];
                GameState.drawTriangle(GameState.canvas, c4, c5, c6, c7, c8, c9);
                final int c10 = ptsCopy[0];
                final int c11 = ptsCopy[1];
                final int c12 = ptsCopy[4];
                final int c13 = ptsCopy[5];
                final int c14 = ptsCopy[6];
                final int c15 = ptsCopy[7];
                GameState.drawTriangle(GameState.canvas, c10, c11, c12, c13, c14, c15);
                final int c16 = ptsCopy[0];
                final int c17 = ptsCopy[1];
                final int c18 = ptsCopy[6];
                final int c19 = ptsCopy[7];
                final int c20 = ptsCopy[8];
                final int c21 = ptsCopy[9];
                GameState.drawTriangle(GameState.canvas, c16, c17, c18, c19, c20, c21);
                final int c22 = ptsCopy[0];
                final int c23 = ptsCopy[1];
                final int c24 = ptsCopy[8];
                final int c25 = ptsCopy[9];
                final int c26 = ptsCopy[10];
                final int c27 = ptsCopy[11];
                GameState.drawTriangle(GameState.canvas, c22, c23, c24, c25, c26, c27);
                final int c28 = ptsCopy[0];
                final int c29 = ptsCopy[1];
                final int c30 = ptsCopy[4];
                final int c31 = ptsCopy[5];
                GameState.drawSegment(GameState.canvas, c28, c29, c30, c31);
                final int c32 = ptsCopy[0];
                final int c33 = ptsCopy[1];
                final int c34 = ptsCopy[6];
                final int c35 = ptsCopy[7];
                GameState.drawSegment(GameState.canvas, c32, c33, c34, c35);
                final int c36 = ptsCopy[0];
                final int c37 = ptsCopy[1];
                final int c38 = ptsCopy[8];
                final int c39 = ptsCopy[9];
                GameState.drawSegment(GameState.canvas, c36, c37, c38, c39);
                GameState.canvas.setColor(0);
                for (int k = 0; k < 6; k++) {
                    final int next = (k + 1) % 6;
                    ActionControl.drawLine(ptsCopy[k << 1], ptsCopy[(k << 1) + 1], ptsCopy[next << 1], ptsCopy[(next << 1) + 1], false);
                }
            }
            // Labels are numbered from 1, with their positions stored as pairs at shape * 2 and
            // shape * 2 + 1.
            BoardSetup.drawText(GameState.formatNumber(shape + 1, GameState.numberStyle), GameState.labelPositions[shape << 1], GameState.labelPositions[(shape << 1) + 1], 17);
        }
    }

    private static void drawClipped(int x, int y) {
        GameState.canvas.setClip(GameState.clipX + x, GameState.clipY + y, GameState.clipW + 2, GameState.rowH * 14);
        // Shifts the image up by whole 14-row pages so that page rowCount shows inside the clip.
        // Example: rowH 10 and rowCount 2 give 280.
        final int offset = GameState.rowCount * GameState.rowH * 14;
        GameState.sprites[0].setFrame(1);
        GameState.drawImage(GameState.image, GameState.clipX + x, GameState.clipY - offset + y, 1, GameState.clipW);
        ActionControl.restoreClip();
    }

    public static void setItems(int index, int[] items, int visible) {
        GameState.items = items;
        // itemsCopy must hold at least items.length entries.
        GameState.itemCount = items.length;
        for (int k = 0; k < GameState.itemCount; k++) {
            GameState.itemsCopy[k] = items[k];
        }
        final int count = visible;
        final int start = index;
        GameState.firstVisible = 0;
        GameState.visibleCount = count;
        // A negative index starts at the top; a saved selection above itemCount falls back to 0.
        if ((GameState.selected = start < 0 ? 0 : GameState.savedSelection[start]) > GameState.itemCount) {
            GameState.selected = 0;
        }
        // Scrolls so the selection is the last visible row. Example: 5 visible and selected 7 give
        // firstVisible 3.
        if (GameState.selected > GameState.visibleCount - 1) {
            GameState.firstVisible = GameState.selected - (GameState.visibleCount - 1);
        }
    }

    public static void stopPlay() {
        if (GameState.soundOn) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setPendingScreen(25, -1);
        GameState.needsRefresh = false;
    }

    public static boolean isReady() {
        return isMenuScreen() && GameState.scrollOffset > -280 && GameState.menuAnim != 0;
    }

    public static void returnToMenu() {
        BoardSetup.setPendingScreen(4, 0);
        BoardSetup.routeAfterSelect();
        GameState.needsRefresh = false;
    }

    public static void clearPreview() {
        BoardSetup.releaseSprite(14, 20);
        GameState.preview1 = null;
        GameState.preview2 = null;
    }

    private static void drawItemGrid() {
        // Slots sit in 3 columns 75 px apart and rows 82 px apart; the first three slide left by
        // scrollOffset and the rest slide right.
        for (int i = 0; i < GameState.slotCount; i++) {
            final int levelId = (GameState.screenType == 2) ? i + 36 : GameState.levelTable[GameState.levelIndex][(i << 1) + 1];
            final int baseIdx = (GameState.screenType == 2) ? 36 : GameState.levelIndex * 5;
            // Flag value 2 marks a slot as unlocked; handleInput sets flags 578..619 to 2.
            if (GameState.flags[baseIdx + 578 + i] == 2) {
                GameState.sprites[15].setFrame((GameState.screenType == 2) ? 2 : GameState.levelIndex);
            } else {
                GameState.sprites[15].setFrame(7);
            }
            GameState.drawSprite(15, 0, 12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3));
            // Subtraction binds tighter than >>, so this is (65 - width) / 2, centring the sprite
            // in a 65 px cell. Example: width 45 gives 10.
            final int padX = 65 - GameState.sprites[GameState.spriteIdx[GameState.levelIndex]].width(i) >> 1;
            final int padY = 50 - GameState.sprites[GameState.spriteIdx[GameState.levelIndex]].height(i) >> 1;
            if (GameState.flags[baseIdx + 578 + i] == 2) {
                GameState.sprites[GameState.spriteIdx[GameState.levelIndex]].setFrame(0);
            } else {
                GameState.sprites[GameState.spriteIdx[GameState.levelIndex]].setFrame(1);
            }
            GameState.drawSprite(GameState.spriteIdx[GameState.levelIndex], i, 12 + 75 * (i % 3) + padX + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 15 + padY - 4);
            final String label;
            // A missing label is shown as the text "null".
            BoardSetup.drawWrappedText(((label = GameState.getLabel(GameState.labels[GameState.levelIndex][i])) == null) ? "null" : label, 12 + 75 * (i % 3) + 34 + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 2, 60, 21, 16);
            if (i == GameState.selected) {
                GameState.canvas.setColor(16579836);
                // Two nested rectangles give the selected slot a 2 px border.
                GameState.canvas.drawRect(12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) - 1, 66, 62);
                GameState.canvas.drawRect(12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset) - 1, 46 + 82 * (i / 3) - 1 - 1, 68, 64);
            }
            final int spacing = GameState.sprites[23].width(0);
            for (int col = 0; col < 3; col++) {
                GameState.drawSprite(23, (GameState.gridFlags[levelId][col] == 0) ? 0 : 1, 22 + 75 * (i % 3) + spacing * col + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 82 - 32);
            }
        }
    }

    private static int getCurrentYear() {
        // Field 1 is Calendar.YEAR, read in the default time zone.
        return Calendar.getInstance(TimeZone.getDefault()).get(1);
    }

    public static boolean matchesCategory(final int index) {
        // Index -1 never matches, and targetCode -1 matches any record.
        if (index == -1) {
            return false;
        }
        if (GameState.targetCode == -1) {
            return true;
        }
        for (int k = 0; k < 5; k++) {
            // Columns 4..8 hold settings (-1 empty) and columns 9..13 their paired flags; a match
            // needs a setting whose code equals targetCode with its flag at 0.
            if (GameState.records[index][k + 4] != -1) {
                final int code = ActionControl.settingOf(GameState.records[index][k + 4]);
                if (GameState.targetCode == code && GameState.records[index][k + 9] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateStartTimer() {
        // frameCounter advances on every call, pressed or not.
        ++GameState.frameCounter;
        if (GameState.isPressed(11) || GameState.isPressed(5)) {
            if (GameState.mode == 1) {
                // The first press in mode 1 starts the sequence at elapsed 16 and phase 1.
                if (GameState.elapsed < 16L) {
                    GameState.elapsed = 16L;
                    GameState.phase = 1;
                    GameState.deadline = ActionControl.nextRandom() * 10;
                    GameState.requestPhase(11);
                    return;
                }
                if (GameState.phase == 2) {
                    GameState.phase = 3;
                    return;
                }
                if (GameState.phase >= 3) {
                    GameState.mode = 0;
                    GameState.clock = 0;
                    GameState.frameCounter = 0;
                    GameState.phase = 0;
                    GameState.elapsed = 0L;
                    GameState.lastTime = System.currentTimeMillis();
                    Sprite.setPhase(0);
                    BoardSetup.setSpecialScreen(23);
                    return;
                }
            } else if (GameState.phase >= 3) {
                // After phase 3 a press acts only if no action is busy and more than a second has
                // passed; an early press restarts that second.
                if (!ActionControl.isBusy() && System.currentTimeMillis() - GameState.lastTime > 1000L) {
                    BoardSetup.setSpecialScreen(23);
                    GameState.pendingState = 2;
                    BoardSetup.queueAction(0);
                    GameState.roundState = 1;
                    GameState.unlockRequested = false;
                    if (BoardSetup.isAutoPlay()) {
                        GameState.autoPlayFlag = true;
                    }
                    if (GameState.screenType == 1 && !BoardSetup.isAutoPlay()) {
                        GameState.unlockRequested = true;
                    }
                    int randomValue = ActionControl.nextRandom();
                    // Hard mode forces the draw to 100, so the unlock below always fires while
                    // flag 1681 is not yet 1.
                    if (GameState.hardMode) {
                        randomValue = 100;
                    }
                    // Flag 1681 makes this unlock happen once.
                    if (randomValue >= 100 && (GameState.flags[1681] != 1)) {
                        GameState.newUnlock = true;
                        GameState.flags[1681] = 1;
                        BoardSetup.setDirty(true);
                        return;
                    }
                } else {
                    GameState.lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void updateMenuState() {
        // Menu states 8..11 skip this step.
        if (GameState.active && GameState.menuState != 8 && GameState.menuState != 9 && GameState.menuState != 10 && GameState.menuState != 11) {
            if (GameState.screenType == 0 || GameState.screenType == 2 || GameState.screenType == 5 || GameState.screenType == 4) {
                // Screen type 4 queues the action without saving the index.
                if (GameState.screenType != 4) {
                    GameState.needRefresh = true;
                    GameState.savedIndex = GameState.currentIndex;
                }
                GameState.pendingState = 2;
                BoardSetup.queueAction(0);
            } else if (GameState.screenType == 1) {
                BoardSetup.openPauseMenu();
            }
        }
        // stopAll runs whenever the game is not active, whatever the menu state.
        if (!GameState.active) {
            ActionControl.stopAll();
        }
    }

    private static int getSlotX(final int index) {
        // Indices 0..8 map to x, x + 62 or x + 124 with x = baseX + 8; any other index gives -1.
        // Example: baseX 10 and index 5 give 142.
        if (index >= 0 && index < 9) {
            final int row = index / 3;
            int x;
            final int baseX = (x = GameState.baseX + 8) + row * 62;
            int n;
            if (index == 3) {
                n = x + 62;
            } else if (index == 7) {
                n = x + 62;
            } else if (index > 3 && index < 7) {
                n = x + 124;
            } else if (index == 8) {
                n = x + 62;
            } else {
                n = baseX;
            }
            return n;
        }
        return -1;
    }

    public static void generateLevelMap() {
        GameState.timeSpent = 0L;
        int pick;
        // Difficulty picks one of three bands of 20 table rows (0..19, 20..39, 40..59); the loop
        // redraws until the pick differs from the current tableIndex.
        if (GameState.difficulty < 33) {
            for (pick = GameState.randomInRange(0, 20); pick == GameState.tableIndex; pick = GameState.randomInRange(0, 20)) {
            }
        } else if (GameState.difficulty < 66) {
            for (pick = GameState.randomInRange(0, 20) + 20; pick == GameState.tableIndex; pick = GameState.randomInRange(0, 20) + 20) {
            }
        } else {
            while ((pick = GameState.randomInRange(0, 20) + 40) == GameState.tableIndex) {
            }
        }
        // Taken modulo the table size, so a table with fewer than 60 rows still gets a valid
        // index.
        GameState.tableIndex = pick % GameState.table.length;
        // Base is 1 or 2 and replaces every cell holding 1.
        final int base = GameState.randomInRange(1, 3);
        GameState.grid = new int[7][6];
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 6; c++) {
                // Odd rows lose their sixth column (-1), giving alternating rows of 6 and 5 cells.
                if (r % 2 != 0 && c == 5) {
                    GameState.grid[r][c] = -1;
                } else {
                    // Each table row is read as 7 rows of 6, so it needs at least 42 entries.
                    GameState.grid[r][c] = GameState.table[GameState.tableIndex][r * 6 + c];
                    if (GameState.grid[r][c] == 1) {
                        GameState.grid[r][c] = base;
                    }
                }
            }
        }
        GameState.lastPick = -1;
        GameState.gridDelay = 20;
        GameState.gridReady = false;
    }

    public static void computeRatio() {
        GameState.ratioPrev = GameState.ratioSource;
        // Avoids dividing by zero; -1 marks a ratio with no rounds behind it.
        if (GameState.totalCount == 0) {
            GameState.ratio = -1;
        } else if ((GameState.ratio = ((GameState.sumA << 1) + GameState.sumB << 8) / GameState.totalCount) < 128) {
            GameState.ratio = 0;
        } else if (GameState.ratio - 256 >= 128 && GameState.ratio - 512 < 128) {
            GameState.ratio = 2;
        } else {
            GameState.ratio = 1;
        }
    }

    /**
     * Difficulty sets the count band: under 33 gives 2..5, 33..65 exactly 6..8, 66 and up 8 or
     * more. Examples: 30 gives 4 or 5, 50 gives 7, 98 gives 13 or 14.
     */
    public static void pickObstacles() {
        if (GameState.difficulty >= 66) {
            GameState.minRange = 8 + (GameState.difficulty - 66) / 6;
            GameState.maxRange = 8 + (GameState.difficulty - 66) / 6 + 1;
        } else if (GameState.difficulty < 33) {
            GameState.minRange = 2 + GameState.difficulty / 12;
            GameState.maxRange = 2 + GameState.difficulty / 12 + 1;
        } else {
            GameState.minRange = 6 + (GameState.difficulty - 33) / 15;
            GameState.maxRange = 6 + (GameState.difficulty - 33) / 15;
        }
        final int count;
        // The upper bound is exclusive, hence maxRange + 1, so maxRange itself can be drawn.
        GameState.pickCount = count = GameState.randomInRange(GameState.minRange, GameState.maxRange + 1);
        // One index is drawn in each of count equal slices of rangeSize, so no two picks share a
        // slot. Example: rangeSize 40 and count 5 give slices of 8.
        final int step = GameState.rangeSize / count;
        for (int k = 0; k < count; k++) {
            final int idx = GameState.randomInRange(step * k, step * k + step);
            GameState.picked[idx] = 1;
        }
    }

    private static void loadNameBuffer() {
        final byte[] flags = GameState.flags;
        final int n = 1041;
        // Sets bit 0 of flag 1041 and keeps its other bits.
        flags[n] |= 0x1;
        for (int k = 0; k < 6; ++k) {
            if (k < GameState.nameText.length()) {
                final byte[] flags2 = GameState.flags;
                final int n2 = k + 1022;
                final int charAt = GameState.nameText.charAt(k);
                // Up to 6 chars are stored, each cut to its low 8 bits; longer names are truncated
                // and unused slots hold -1.
                flags2[n2] = (byte) charAt;
            } else {
                GameState.flags[k + 1022] = -1;
            }
        }
        if (!BoardSetup.isAutoPlay()) {
            BoardSetup.setDirty(true);
        }
    }

    public static void resetGameState() {
        BoardSetup.clearFlags();
        // These sprites are built once and kept across resets.
        if (GameState.cursorSprite == null) {
            GameState.cursorSprite = new Sprite(GameState.sprites[35], 0, 0);
        }
        if (GameState.fallbackSprite == null) {
            GameState.fallbackSprite = new Sprite(GameState.sprites[35], 0, 0);
        }
        GameState.needRefresh = false;
        GameState.pauseShown = false;
        GameState.dialogShown = false;
        GameState.hintShown = false;
        GameState.popupShown = false;
        GameState.subState = 0;
        GameState.levelIndex = 0;
        GameState.screenType = 0;
        GameState.showHud = true;
        if (GameState.musicPending) {
            if (GameState.musicOn) {
                ActionControl.setFlag(9, 1);
            }
            GameState.musicPending = false;
        } else if (!GameState.musicOn) {
            BoardSetup.refreshLowPowerMode();
        }
        GameState.refreshAll();
        GameState.menuDirty = false;
        startLevel();
        // Cleared after startLevel, so both start at zero whatever it sets.
        GameState.scrollA = 0;
        GameState.scrollB = 0;
    }

    public static void initBoard() {
        GameState.turnCount = 0;
        // Board size follows difficulty: 6 cards in 3 columns, 9 in 3, or 12 in 4.
        if (GameState.difficulty < 33) {
            GameState.syms = 6;
            GameState.cols = 3;
        } else if (GameState.difficulty < 66) {
            GameState.syms = 9;
            GameState.cols = 3;
        } else {
            GameState.syms = 12;
            GameState.cols = 4;
        }
        GameState.selA = -1;
        GameState.selB = -1;
        // Centres the grid on (125, 185) with 45 px cells. Example: 3 columns give 125 - 135 / 2 =
        // 58; 6 cards give 3 rows and 185 - 67 = 118.
        GameState.offX = 125 - 45 * GameState.cols / 2;
        GameState.offY = 185 - 45 * (GameState.syms / GameState.cols + 1) / 2;
        GameState.cardIds = new int[GameState.syms];
        GameState.cardScores = new int[GameState.syms];
        GameState.cardFlipped = new int[GameState.syms];
        GameState.usedIds = new int[30];
        // Card selA gets its id first and is the only one marked used, so the other cards differ
        // from it but can repeat among themselves.
        GameState.selA = GameState.randomInRange(0, GameState.cardIds.length);
        GameState.cardIds[GameState.selA] = GameState.randomInRange(0, 30);
        final int[] usedIds = GameState.usedIds;
        final int i = GameState.cardIds[GameState.selA];
        usedIds[i] = 1;
        BoardSetup.allocBuffers(4);
        // Four segments of 25 give running totals 25, 50, 75 and 100.
        addSegment(0, 25);
        addSegment(3, 25);
        addSegment(4, 25);
        addSegment(7, 25);
        for (int k = 0; k < GameState.cardIds.length; k++) {
            GameState.cardFlipped[k] = 0;
            if (GameState.selA != k) {
                do {
                    GameState.cardIds[k] = GameState.randomInRange(0, 30);
                } while (GameState.usedIds[GameState.cardIds[k]] != 0);
            }
            // Adds 8 to the score on about half the cards.
            GameState.cardScores[k] = ActionControl.pickIndex() + ((GameState.randomInRange(0, 2) == 0) ? 8 : 0);
        }
        BoardSetup.clearSelection();
        // usedIds is cleared again so later code starts with no ids marked.
        GameState.usedIds = new int[30];
        GameState.timeSpent = 0L;
    }

    public static void handleInput() {
        if (GameState.needsRefresh) {
            showResults();
        }
        GameState.tickTimers(false, 6);
        BoardSetup.playSound(6, GameState.soundId);
        if (GameState.wasPressed(1) || GameState.wasPressed(2)) {
            activateSelected();
        }
        if (GameState.wasPressed(5) || GameState.wasPressed(18)) {
            // Only the low 28 bits identify the item; higher bits are ignored for these codes.
            if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCA) {
                BoardSetup.setSpecialScreen(23);
                BoardSetup.requestScreen(89);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCB) {
                if (GameState.flags[1406] == 1) {
                    BoardSetup.setSpecialScreen(23);
                    ActionControl.postEvent(415, GameState.actionArg);
                }
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCD) {
                // This item toggles hard and cheat mode together and marks all 42 slot flags
                // 578..619 as unlocked.
                GameState.hardMode = !GameState.hardMode;
                for (int k = 0; k < 42; ++k) {
                    GameState.flags[k + 578] = 2;
                }
                GameState.flags[418] = 1;
                BoardSetup.setDirty(true);
                GameState.cheatMode = !GameState.cheatMode;
                BoardSetup.setSpecialScreen(23);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0x27) {
                BoardSetup.requestScreen(75);
                BoardSetup.setSpecialScreen(23);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCC && !BoardSetup.isAutoPlay()) {
                ActionControl.postEvent(56, GameState.actionArg);
                BoardSetup.setSpecialScreen(23);
            }
        }
        if (GameState.wasPressed(19)) {
            BoardSetup.queueAction(92);
            // -280 makes isReady false until the scroll moves back above it.
            GameState.scrollOffset = -280;
        }
    }

    /**
     * Rectangles are {x, y, w, h}. The x tests are strict, but the last y test uses >=, so a
     * rectangle ending exactly at rectB's top edge counts as overlapping.
     */
    public static boolean intersects(final int[] rectA, final int[] rectB) {
        return rectA[0] < rectB[0] + rectB[2] && rectA[0] + rectA[2] > rectB[0] && rectA[1] < rectB[1] + rectB[3] && rectA[1] + rectA[3] >= rectB[1];
    }
}
