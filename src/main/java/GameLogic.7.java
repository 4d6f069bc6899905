public final class GameLogic {

    private static void drawButtons() {
        for (int i = 0; i < GameState.buttons.length; i++) {
            // Mode 1 draws every button idle and without a label.
            if (GameState.displayMode == 1) {
                drawAnimatedSprite(71, 0, GameState.idleFrame, GameState.buttons[i][1], GameState.buttons[i][2]);
            } else {
                boolean highlighted = false;
                // A button blinks only while some button is selected and it matches the category.
                if (matchesCategory(i) && GameState.selectedButton != -1) {
                    highlighted = true;
                }
                // Buttons flagged in column 3 use frames 3 and 2 while a selection exists;
                // otherwise frames 2 and 0 are used.
                if (GameState.buttons[i][3] == 1 && GameState.selectedButton != -1) {
                    if (highlighted) {
                        drawAnimatedSprite(71, 3, GameState.blinkFrames[GameState.blinkStep], GameState.buttons[i][1], GameState.buttons[i][2]);
                    } else {
                        GameState.sprites[71].draw(GameState.graphics, 2, GameState.buttons[i][1], GameState.buttons[i][2], 0, 0, 0);
                    }
                } else if (highlighted) {
                    drawAnimatedSprite(71, 2, GameState.blinkFrames[GameState.blinkStep], GameState.buttons[i][1], GameState.buttons[i][2]);
                } else {
                    GameState.sprites[71].draw(GameState.graphics, 0, GameState.buttons[i][1], GameState.buttons[i][2], 0, 0, 0);
                }
                // Labels sit 8 px above the button position.
                BoardSetup.drawText(GameState.buttonLabel(i, GameState.labelSet), GameState.buttons[i][1], GameState.buttons[i][2] - 8, 17);
            }
        }
    }

    public static void setupBoard(int level) {
        GameState.counter = 0;
        // Below 33 is one group in mode 0. Below 66 is three groups in mode 2. From 66 up is three
        // groups in mode 1 with a fresh specialGroup.
        if (level < 33) {
            GameState.difficulty = 0;
            GameState.groupCount = 1;
        } else if (level < 66) {
            GameState.difficulty = 2;
            GameState.groupCount = 3;
        } else {
            GameState.difficulty = 1;
            GameState.groupCount = 3;
            GameState.specialGroup = GameState.randomInt(0, 3);
        }

        GameState.roundIndex = 0;
        GameState.startIndex = GameState.randomInt(0, 1);

        GameState.groupSizes = new int[GameState.groupCount][5];
        GameState.slotOrder = new int[4][19];
        GameState.slotValues = new int[4][19];
        GameState.order = new int[4];
        GameState.scores = new int[4];
        GameState.weights = new int[4];

        for (int i = 0; i < 4; i++) {
            GameState.order[i] = i;
            GameState.weights[i] = 1;
            for (int j = 0; j < GameState.slotOrder[i].length; j++) {
                GameState.slotOrder[i][j] = 0;
            }
        }

        GameState.textData = new int[38];
        GameState.usedSlots = new int[4][19];

        GameState.textData = GameState.sprites[68].readFrameData(5, null, 0, -1);
        for (int i = 0; i < GameState.groupCount; i++) {
            for (int j = 0; j < GameState.groupSizes[i].length; j++) {
                if (j == 0) {
                    GameState.groupSizes[i][j] = GameState.randomInt(0, 5);
                } else {
                    if (GameState.difficulty == 0) {
                        GameState.groupSizes[i][j] = GameState.randomInt(1, 10);
                    } else {
                        if (GameState.difficulty == 1) {
                            GameState.groupSizes[i][j] = GameState.randomInt(2, 8);
                        } else {
                            if (i == GameState.specialGroup) {
                                GameState.groupSizes[i][j] = GameState.randomInt(2, 7);
                            } else {
                                GameState.groupSizes[i][j] = GameState.randomInt(1, 6);
                            }
                        }
                    }
                }
            }
        }

        // With several groups, each group's first value must differ from every other group's. The
        // check also compares against groups not yet redrawn, so when the loop ends all first
        // values are pairwise distinct.
        if (GameState.difficulty != 0) {
            boolean duplicate;
            for (int i = 0; i < GameState.groupCount; i++) {
                do {
                    GameState.groupSizes[i][0] = GameState.randomInt(0, 5);
                    duplicate = false;
                    for (int k = 0; k < GameState.groupCount; k++) {
                        if (i != k && GameState.groupSizes[i][0] == GameState.groupSizes[k][0]) {
                            duplicate = true;
                            break;
                        }
                    }
                } while (duplicate);
            }
        }

        // Second pass rerolls sizes until they meet the mode's distinctness rule. Mode 0 checks
        // only its single group and mode 2 checks only specialGroup, so each needs distinct values
        // within that group's row. Mode 1 rerolls every group and needs distinct column totals.
        for (int i = 0; i < GameState.groupCount; i++) {
            if (GameState.difficulty == 2 && i != GameState.specialGroup) {
                continue;
            }
            for (int j = 1; j < GameState.groupSizes[i].length; j++) {
                boolean duplicateFound;
                do {
                    if (GameState.difficulty == 0) {
                        GameState.groupSizes[i][j] = GameState.randomInt(1, 10);
                    } else if (GameState.difficulty == 1) {
                        GameState.groupSizes[i][j] = GameState.randomInt(2, 7);
                    } else {
                        if (i == GameState.specialGroup) {
                            GameState.groupSizes[i][j] = GameState.randomInt(2, 7);
                        } else {
                            GameState.groupSizes[i][j] = GameState.randomInt(1, 6);
                        }
                    }
                    duplicateFound = false;
                    if (GameState.difficulty != 1) {
                        int targetIndex = i;
                        if (GameState.difficulty == 2) {
                            targetIndex = GameState.specialGroup;
                        }
                        for (int k = 1; k < GameState.groupSizes[targetIndex].length; k++) {
                            if (j != k && GameState.groupSizes[targetIndex][j] == GameState.groupSizes[targetIndex][k]) {
                                duplicateFound = true;
                                break;
                            }
                        }
                    }

                    if (GameState.difficulty == 1) {
                        // column totals over all groups must differ from each other
                        int col = j;
                        int[] colSums = new int[4];
                        // Sums use the current values of all columns, including ones not yet
                        // rerolled in this pass. Any later reroll rechecks against this column's
                        // total.
                        for (int row = 1; row < GameState.groupSizes[0].length; row++) {
                            for (int group = 0; group < GameState.groupCount; group++) {
                                colSums[row - 1] += GameState.groupSizes[group][row];
                            }
                        }
                        for (int i2 = 1; i2 < GameState.groupSizes[0].length; i2++) {
                            if (col != i2 && colSums[col - 1] == colSums[i2 - 1]) {
                                duplicateFound = true;
                                break;
                            }
                        }
                    }
                } while (duplicateFound);
            }
        }

        // Each column places, for every group, as many markers as that group's size in this
        // column, each in a distinct random slot. The retry loop only ends if a free slot remains,
        // so a column's total over all groups must stay within the 19 slots. slotOrder keeps
        // placement order, and slotValues keeps the group's first value at the chosen slot.
        for (int i = 0; i < 4; i++) {
            int slotIndex = 0;
            for (int group = 0; group < GameState.groupCount; group++) {
                for (int count = 0; count < GameState.groupSizes[group][i + 1]; count++) {
                    int candidate;
                    do {
                        candidate = GameState.randomInt(0, 19);
                    } while (GameState.usedSlots[i][candidate] == 1);
                    GameState.slotOrder[i][slotIndex] = candidate;
                    GameState.slotValues[i][candidate] = GameState.groupSizes[group][0];
                    GameState.usedSlots[i][candidate] = 1;
                    slotIndex++;
                }
            }
        }

        int[] totals = new int[4];
        // In mode 2 only specialGroup contributes to the totals, matching the group the
        // distinctness pass checked.
        if (GameState.difficulty != 2) {
            for (int col = 1; col < GameState.groupSizes[0].length; col++) {
                for (int row = 0; row < GameState.groupCount; row++) {
                    totals[col - 1] += GameState.groupSizes[row][col];
                }
            }
        } else {
            for (int col = 1; col < GameState.groupSizes[0].length; col++) {
                totals[col - 1] += GameState.groupSizes[GameState.specialGroup][col];
            }
        }

        // Exchange sort into ascending totals, carrying the column numbers along in order.
        // Example: totals {5,2,7,3} end as {2,3,5,7} with order {1,3,0,2}. The reroll pass makes
        // totals distinct in every mode, so ties never decide the result.
        for (int i = 0; i < totals.length; i++) {
            for (int j2 = 0; j2 < totals.length; j2++) {
                if (i != j2 && totals[i] > totals[j2] && i < j2) {
                    int tempOrder = GameState.order[i];
                    GameState.order[i] = GameState.order[j2];
                    GameState.order[j2] = tempOrder;
                    int tempTotal = totals[i];
                    totals[i] = totals[j2];
                    totals[j2] = tempTotal;
                }
            }
        }

        GameState.state = 1;
        BoardSetup.clearPending();
        GameState.lastTime = 0L;
    }

    public static void resetScreen() {
        if (GameState.hasPending) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setPendingScreen(25, -1);
        GameState.pendingFlag = false;
    }

    public static void resetScreenAndTimer() {
        if (GameState.hasPending) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setPendingScreen(25, -1);
        GameState.pendingFlag = false;
        // Same as resetScreen, and also zeroes lastTime.
        GameState.lastTime = 0L;
    }

    public static void requestRedraw() {
        GameState.redrawRequested = true;
    }

    public static void chooseBlockShape() {
        int choice;
        // Each progress band offsets the pick by 10 so bands draw from separate ranges. A repeat
        // of the previous shape is always rerolled.
        if (GameState.progress < 33) {
            choice = GameState.randomInt(0, 10);
            while (choice == GameState.lastChoice) {
                choice = GameState.randomInt(0, 10);
            }
        } else if (GameState.progress < 66) {
            choice = GameState.randomInt(0, 10) + 10;
            while (choice == GameState.lastChoice) {
                choice = GameState.randomInt(0, 10) + 10;
            }
        } else {
            choice = GameState.randomInt(0, 10) + 10 + 10;
            while (choice == GameState.lastChoice) {
                choice = GameState.randomInt(0, 10) + 10 + 10;
            }
        }

        GameState.lastChoice = choice;
        GameState.shapes = null;
        // The last row of each shape entry is not a shape; its first element holds the column
        // count read below.
        int length = Assets.shapeTable[GameState.lastChoice].length - 1;
        GameState.shapes = new int[length][];
        for (int i = 0; i < length; i++) {
            int count = Assets.shapeTable[GameState.lastChoice][i].length;
            GameState.shapes[i] = new int[count];
            for (int j = 0; j < count; j++) {
                GameState.shapes[i][j] = Assets.shapeTable[GameState.lastChoice][i][j];
                GameState.shapes[i][j] = GameState.shapes[i][j];
            }
        }

        GameState.columns = Assets.shapeTable[GameState.lastChoice][length][0];
        GameState.blockWidth = GameState.sprites[56].next(4);
        // Centres the row of columns in a 240 px width with 20 px gaps, then adds 12. The shift
        // binds looser than the subtraction, so the whole difference is halved. Example: 3
        // columns, width 40 gives (240-120-40)>>1 = 40, then 52.
        GameState.blockX = (240 - GameState.columns * GameState.blockWidth - 20 * (GameState.columns - 1) >> 1) + 12;

        for (int i = 0; i < GameState.shapes.length; i++) {
            for (int k = 0; k < GameState.shapes[i].length; k++) {
                // Even entries are x and odd entries are y. Example: x 100 becomes 400/5+24 = 104,
                // and y 90 becomes 180/3+77 = 137.
                if (k % 2 == 0) {
                    GameState.shapes[i][k] = (GameState.shapes[i][k] << 2) / 5 + 24;
                } else if (k % 2 == 1) {
                    GameState.shapes[i][k] = (GameState.shapes[i][k] << 1) / 3 + 77;
                }
            }
        }

        GameState.centers = new int[GameState.shapes.length << 1];
        for (int i = 0; i < GameState.shapes.length; i++) {
            GameState.centers[i << 1] = 0;
            GameState.centers[(i << 1) + 1] = 0;
            for (int k = 0; k < GameState.shapes[i].length; k++) {
                if (k % 2 == 0) {
                    GameState.centers[i << 1] += GameState.shapes[i][k];
                } else {
                    GameState.centers[(i << 1) + 1] += GameState.shapes[i][k];
                }
            }
            // Integer mean of the already scaled points. A shape with fewer than two entries would
            // divide by zero. Example: points (10,20),(30,40) give centre (20,30).
            GameState.centers[i << 1] = GameState.centers[i << 1] / (GameState.shapes[i].length / 2);
            GameState.centers[(i << 1) + 1] = GameState.centers[(i << 1) + 1] / (GameState.shapes[i].length / 2);
        }

        GameState.selectedCells = null;
        GameState.selectedCells = new int[GameState.shapes.length];
        for (int i = 0; i < GameState.selectedCells.length; i++) {
            // -1 marks a shape with no selected cell.
            GameState.selectedCells[i] = -1;
        }

        GameState.lastTime = 0L;
        GameState.turnIndex = 0;
        GameState.cursorX = 120;
        GameState.cursorY = 167;
    }

    public static String formatCounter(int count) {
        // Splits the counter into a whole part and two truncated decimal digits. divisor must not
        // be zero. Example: divisor 1000, count 12050 gives 12 and 5, padded to "05".
        int whole = count / GameState.divisor;
        int decimal = count % GameState.divisor * 100 / GameState.divisor;
        String tail = "";
        if (decimal < 10) {
            tail = "0";
        }
        String template = GameState.lookupString(616);
        // A missing template is shown as the literal text "null" rather than failing.
        if (template == null) template = "null";
                        String text = BoardSetup.replaceFirst(template, "[I]", new StringBuffer().append("").append(whole).toString());
                        text = BoardSetup.replaceFirst(text, "[D]", new StringBuffer().append(tail).append(decimal).toString());
        return text;
    }

    public static int mapKeyToIndex() {
        int key = GameState.lastKey();
        // Codes 6-15 map in order to 0-9, and codes 1-5 alias indices 2, 8, 4, 6 and 5. Any other
        // key gives -1.
        if (key == 6) {
            return 0;
        }
        if (key == 7) {
            return 1;
        }
        if (key == 8 || key == 1) {
            return 2;
        }
        if (key == 9) {
            return 3;
        }
        if (key == 10 || key == 3) {
            return 4;
        }
        if (key == 11 || key == 5) {
            return 5;
        }
        if (key == 12 || key == 4) {
            return 6;
        }
        if (key == 13) {
            return 7;
        }
        if (key == 14 || key == 2) {
            return 8;
        }
        if (key == 15) {
            return 9;
        }
        return -1;
    }

    public static void drawStats(boolean forceRedraw, int y) {
        GameState.sprites[39].draw(GameState.graphics, 0, 0, 0, 0, 0, 0);
        GameState.sprites[39].draw(GameState.graphics, 1, 0, 0, 0, 0, 0);
        GameState.sprites[39].draw(GameState.graphics, 2, 0, 0, 0, 0, 0);
        GameState.sprites[39].draw(GameState.graphics, 3, 0, 0, 0, 0, 0);

        String title = GameState.lookupString(916);
        if (title == null) title = "null";
                        BoardSetup.drawText(title, 120, 42, 4113);

                        // Each block of text appears only once 100 ms have passed since startTime.
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String hitsLabel = GameState.lookupString(549);
                            if (hitsLabel == null) hitsLabel = "null";
                            BoardSetup.drawText(hitsLabel, 28, 65, 1);
                            BoardSetup.drawText(new StringBuffer().append("").append(GameState.hits).append("/")
                                .append(GameState.misses + GameState.hits).toString(), 149, 65, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String scoreLabel = GameState.lookupString(459);
                            if (scoreLabel == null) scoreLabel = "null";
                            BoardSetup.drawText(scoreLabel, 28, 86, 1);
                            String bestLine = GameState.lookupString(625);
                            if (bestLine == null) bestLine = "null";
                            String scoreText = BoardSetup.replaceFirst(bestLine, "[V]", new StringBuffer().append("").append(GameState.bestScore).toString());
                            BoardSetup.drawText(scoreText, 149, 86, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String streakLabel = GameState.lookupString(550);
                            if (streakLabel == null) streakLabel = "null";
                            BoardSetup.drawText(streakLabel, 28, 106, 1);
                            BoardSetup.drawText(new StringBuffer().append("").append(GameState.streak).toString(), 149, 106, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String resultLabel = GameState.lookupString(551);
                            if (resultLabel == null) resultLabel = "null";
                            BoardSetup.drawText(resultLabel, 28, 126, 1);
                            // Result 2, 1 and 0 pick their own strings, and any other value shows
                            // "-".
                            if (GameState.result == 2) {
                                String wonLabel = GameState.lookupString(535);
                                if (wonLabel == null) wonLabel = "null";
                                BoardSetup.drawText(wonLabel, 149, 126, 33);
                            } else if (GameState.result == 1) {
                                String lostLabel = GameState.lookupString(47);
                                if (lostLabel == null) lostLabel = "null";
                                BoardSetup.drawText(lostLabel, 149, 126, 33);
                            } else if (GameState.result == 0) {
                                String drawLabel = GameState.lookupString(536);
                                if (drawLabel == null) drawLabel = "null";
                                BoardSetup.drawText(drawLabel, 149, 126, 33);
                            } else {
                                BoardSetup.drawText("-", 149, 126, 33);
                            }
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String hitLabel = GameState.lookupString(GameState.labelKeys[GameState.labelIndex[0]]);
                            if (hitLabel == null) hitLabel = "null";
                            BoardSetup.drawText(hitLabel, 165, 64, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String scoreValueLabel = GameState.lookupString(GameState.labelKeys[GameState.labelIndex[1]]);
                            if (scoreValueLabel == null) scoreValueLabel = "null";
                            BoardSetup.drawText(scoreValueLabel, 165, 86, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String streakValueLabel = GameState.lookupString(GameState.labelKeys[GameState.labelIndex[2]]);
                            if (streakValueLabel == null) streakValueLabel = "null";
                            BoardSetup.drawText(streakValueLabel, 165, 106, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String resultValueLabel = GameState.lookupString(GameState.labelKeys[GameState.labelIndex[3]]);
                            if (resultValueLabel == null) resultValueLabel = "null";
                            BoardSetup.drawText(resultValueLabel, 165, 126, 1);
                        }
    }

    static void countEvent() {
        GameState.eventCounts[418]++;
    }

    private static void trimLastChar() {
                        String updated = "";
                        // Rebuilds the title without its last character. An empty title stays
                        // empty because the loop never runs.
                        for (int i = 0; i < GameState.title.length() - 1; i++) {
                            updated = new StringBuffer().append(updated).append(GameState.title.charAt(i)).toString();
                        }
                        GameState.title = updated;
    }

    public static void applyUnlocks(boolean reset) {
        int unlocked = reset ? 1 : 0;
        int maxLevel = 0;
        // maxLevel is the highest i from 5 down to 1 whose code i+2000 is present, or 0 when none
        // is.
        for (int i = 5; i >= 1; i--) {
            if (BoardSetup.containsCode(i + 2000)) {
                maxLevel = i;
                break;
            }
        }

        for (int i = 6; i <= 10; i++) {
            BoardSetup.setSpriteValue(18, i, 19, unlocked);
        }

        for (int i = 1; i <= 5; i++) {
            BoardSetup.setSpriteValue(18, i, 10, unlocked);
            // Rows above maxLevel get 3, and the rest get their saved value.
            if (maxLevel <= i - 1) {
                BoardSetup.setSpriteValue(18, i, 6, 3);
            } else {
                BoardSetup.setSpriteValue(18, i, 6, GameState.savedCounts[18][i][6]);
            }

            // The row for the current level is written after the previous step, so its field 6
            // always ends as base plus one. Field 8 is restored from the saved value only while
            // the current level is below maxLevel.
            if (GameState.level == i - 1) {
                BoardSetup.setSpriteValue(18, i, 6, GameState.baseCounts[18][i][6] + 1);
                if (GameState.level < maxLevel) {
                    BoardSetup.setSpriteValue(18, i, 8, GameState.savedCounts[18][i][8]);
                } else {
                    BoardSetup.setSpriteValue(18, i, 8, 3);
                }
            }
        }
    }

    public static void spawnEnemies(int level) {
        // One cell per 33 levels started: levels 0-32 give 1, 33-65 give 2, 66 and up give 3.
        // level/33 also indexes laneBases, so level must stay within that table.
        GameState.cells = new Cell[GameState.cellCount = 1 + level / 33];
        GameState.actions = new ActionControl(25, 3);
        for (int i = 0; i < GameState.cellCount; i++) {
            Cell cell = GameState.actions.allocate(25, 0, 0, 0);
            cell.kind = GameState.randomInt(0, 2);
            // Example: a draw of 6 with 2 cells gives (6+2-1)/2 = 3.
            cell.count = GameState.randomInt(5, 7) + GameState.cellCount - 1;
            cell.count = cell.count / 2;
            int pick = GameState.randomInt(0, 3);
            cell.frameA = Assets.laneKinds[pick];
            // laneKinds holds the B frames three entries after the matching A frames.
            cell.frameB = Assets.laneKinds[pick + 3];
            cell.startX = GameState.randomInt(60, 180);
            // Cells in one level share a base and sit 50 px apart.
            cell.startY = Assets.laneBases[level / 33] + i * 50;
            cell.x = cell.startX;
            cell.y = cell.startY;
            cell.setFrame(67, 1 + level / 33);
            GameState.cells[i] = cell;
        }
        // The panel sprite is created once and reused across later spawns.
        if (GameState.panel == null) {
            GameState.panel = new Sprite(GameState.sprites[67], 0, 0);
        }
        GameState.panelX = 0;
        GameState.panelY = 118;
        GameState.panelW = 82;
        GameState.panelOffset = 0;
        GameState.state = 1;
        BoardSetup.finishTurn();
        GameState.lastTime = 0L;
    }

}
