public final class GameLogic {

    private static void drawState() {
        BoardSetup.advanceScreen();
        GameState.sprites[9].paint(GameState.graphics, 21, 0, 0, 0, 0, 0);
        BoardSetup.drawString(String.valueOf(GameState.getText(831)), 15, 6, 4096);
        if (GameState.screenMode == 10 || GameState.screenMode == 12) {
            GameState.drawImage(9, 22, 0, 0);
            // Rounds run 0..8. Rounds 0..7 show as "1/8" to "8/8", and round 8 shows text 2601
            // instead.
            if (GameState.round < 8) {
                BoardSetup.drawString(GameState.round + 1 + "/" + 8, 200, 6, 4096);
            } else {
                BoardSetup.drawStringFitted(String.valueOf(GameState.getText(2601)), 200, 6, 74, 21, 16);
            }
            GameState.sprites[29].paint(GameState.graphics, 2, 3, 35, 0, 0, 0);
            GameState.sprites[29].paint(GameState.graphics, 3, 3, 115, 0, 0, 0);
            int choice;
            for (int row = 0; row < 3 && (choice = row + GameState.scrollOffset) < GameState.choices.length; row++) {
                // In mode 12 the selected choice is skipped here and drawn last, at line 40, so it
                // sits on top. At round 8 it stays in the list.
                if (GameState.screenMode != 12 || GameState.selectedChoice != choice || GameState.round == 8) {
                    if (GameState.cursor != choice || GameState.screenMode == 12) {
                        GameState.sprites[29].paint(GameState.graphics, 0, 7, 130 + row * 47, 0, 0, 0);
                    } else {
                        GameState.sprites[29].paint(GameState.graphics, 1, 7, 130 + row * 47, 0, 0, 0);
                    }
                    // Each text set spans 6 ids: the base id is used by prepareText and the
                    // options follow it. substring(1) drops each option text's first character.
                    // For textSet 2 and choice value 3, the id is 2050 + 12 + 1 + 3 = 2066.
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + (GameState.textSet * 6) + 1 + GameState.choices[choice])).substring(1), 4, 130 + (row * 47), 200, 50, 3, 2);
                    drawClipped(-10, -7);
                }
            }
            if (GameState.scrollOffset >= 1) {
                queueEffect(4, 0, GameState.arrowTimers[GameState.arrowIndex], 120, 127);
            }
            // The down arrow appears only while more than 3 choices remain below scrollOffset.
            if (GameState.scrollOffset < GameState.choices.length - 3) {
                queueEffect(4, 1, GameState.arrowTimers[GameState.arrowIndex], 120, 273);
            }
            if (GameState.screenMode == 12) {
                if (GameState.pointerVisible) {
                    GameState.sprites[29].paint(GameState.graphics, 4, 3, 115, 0, 0, 0);
                }
                if (GameState.round != 8) {
                    // The selected row's y is 130 + 47 * (selectedChoice - scrollOffset), its
                    // place among the visible rows.
                    GameState.sprites[29].paint(GameState.graphics, 0, 7, 130 + (47 * (GameState.selectedChoice - GameState.scrollOffset)), 0, 0, 0);
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + (GameState.textSet * 6) + 1 + GameState.choices[GameState.selectedChoice])).substring(1), 4, 130 + (47 * (GameState.selectedChoice - GameState.scrollOffset)), 200, 50, 3, 2);
                    drawClipped(-10, -7);
                }
            }
            GameState.graphics.setClip(5, 25, 72, 87);
            GameState.pointerMoving = false;
            GameState.pointerX = 6;
            GameState.pointerY = -153;
            GameState.drawPointer(false, GameState.pointerX, GameState.pointerY);
            ActionControl.drawOverlay();
            if (GameState.popup != null) {
                runFrame();
            }
            // The prompt blinks. In mode 12 it is drawn only while frameCounter % 10 is at least
            // 5, which is half of each 10-frame cycle.
            if (GameState.screenMode != 12 || GameState.frameCounter % 10 >= 5) {
                return;
            }
            GameState.drawText(String.valueOf(GameState.getText(355)), 120, 294, 4112, 150);
        } else if (GameState.screenMode == 11 || GameState.screenMode == 15 || GameState.screenMode == 16) {
            if (GameState.screenMode != 15) {
                GameState.sprites[29].paint(GameState.graphics, 5, 6, 27, 0, 0, 0);
                GameState.sprites[29].paint(GameState.graphics, 6, 6, 185, 0, 0, 0);
            }
            if (GameState.screenMode != 15) {
                if (GameState.askMode || GameState.describeMode) {
                    // Slot texts come in pairs: 848 + 2*slot is the name and 849 + 2*slot is the
                    // description. Slot 3 uses 854 and 855.
                    BoardSetup.drawString(String.valueOf(GameState.getText(848 + (getPendingSlot() << 1))), 120, 35, 8208);
                } else {
                    BoardSetup.drawString(String.valueOf(GameState.getText(848 + (GameState.currentSlot << 1))), 120, 35, 8208);
                }
            }
            if (GameState.screenMode == 15) {
                drawSeparator(38, 30);
                GameState.drawImage(9, 19, 120, 228);
            }
            if (GameState.screenMode == 11) {
                GameState.sprites[34].setPalette(1);
                GameState.sprites[34].paint(GameState.graphics, 0, 115, 125, 0, 0, 0);
                GameState.sprites[34].setPalette(0);
                // While slideStep is positive, the layers show only on frames where frameCounter %
                // 10 > 4. slideStep drops only on those visible frames.
                if (GameState.slideStep == 0 || (GameState.slideStep > 0 && (GameState.frameCounter % 10) > 4)) {
                    if (GameState.slideStep > 0) {
                        GameState.slideStep--;
                    }
                    for (int layer = 0; layer < GameState.slotFrames[GameState.currentSlot].length; layer++) {
                        GameState.sprites[34].paint(GameState.graphics, GameState.slotFrames[GameState.currentSlot][layer], 115, 125, 0, 0, 0);
                    }
                }
                GameState.drawTextArea(String.valueOf(GameState.getText(849 + (GameState.currentSlot << 1))), 20, 208, 140, 88, 1, 3);
                GameState.tickLimit = GameState.tick + 1;
            } else if (GameState.screenMode == 15) {
                if (GameState.stageTimer > 16) {
                    if (GameState.countPhase == 1) {
                        BoardSetup.drawString(String.valueOf(GameState.getText(987)), 120, 45, 4112);
                        // The score is kept in tenths: it counts up by 5 to the target, then by 1
                        // up to the limit, then back down by 6 and snaps to the target. Only
                        // displayedScore / 10 is shown. For a result score of 50, the target is
                        // 500 and the limit 600, so the shown number climbs past 50 to 60 and
                        // settles back on 50.
                        int target = ActionControl.getResultScore() * 10;
                        int limit = target + 100;
                        // The limit is capped at 990 while the target is below 990. A target of
                        // 990 or more may overshoot only up to 1000.
                        if (target < 990) {
                            if (limit > 990) {
                                limit = 990;
                            }
                        } else if (limit > 1000) {
                            limit = 1000;
                        }
                        if (GameState.countingUp) {
                            if (target > GameState.displayedScore) {
                                GameState.displayedScore += 5;
                                if (!BoardSetup.isSoundPlaying(11)) {
                                    BoardSetup.playSound(11);
                                }
                            } else if (limit > GameState.displayedScore) {
                                GameState.displayedScore++;
                                if (!BoardSetup.isSoundPlaying(11)) {
                                    BoardSetup.playSound(11);
                                }
                            } else {
                                GameState.countingUp = false;
                                GameState.countingDown = true;
                                GameState.stopSound(11);
                                BoardSetup.playSound(24);
                            }
                        } else if (GameState.countingDown) {
                            if (target < GameState.displayedScore) {
                                GameState.displayedScore -= 6;
                            } else {
                                // Setting stageTimer to 200 makes phase 2 move on to phase 3 on
                                // the frame after it starts. The next phase-1 frame has neither
                                // counting flag set, so it enters phase 2 and stops the sounds.
                                GameState.displayedScore = target;
                                GameState.stageTimer = 200L;
                                GameState.stopSound(24);
                                GameState.countingDown = false;
                            }
                        } else {
                            GameState.countPhase = 2;
                            BoardSetup.stopAllSounds();
                            BoardSetup.setRedraw(true);
                        }
                        queueEffect(14, 1, GameState.arrowTimers[GameState.arrowIndex], 120, 125);
                        ActionControl.drawNumber(GameState.displayedScore / 10, 220);
                    } else if (GameState.countPhase >= 2) {
                        BoardSetup.drawString(String.valueOf(GameState.getText(987)), 120, 45, 4112);
                        GameState.sprites[14].paint(GameState.graphics, 7, 120, 125, 0, 0, 0);
                        ActionControl.drawNumber(GameState.displayedScore / 10, 220);
                        if (GameState.stageTimer >= 200) {
                            GameState.countPhase = 3;
                        }
                    }
                } else {
                    queueEffect(14, 1, GameState.arrowTimers[GameState.arrowIndex], 120, 125);
                    ActionControl.drawNumber(GameState.displayedScore / 10, 220);
                    // The intro text is hidden on one frame out of every 30, when stageTimer % 30
                    // is 29.
                    if (GameState.stageTimer % 30 < 29) {
                        BoardSetup.drawString(String.valueOf(GameState.getText(613)), 120, 45, 4112);
                    }
                    GameState.countingUp = true;
                    GameState.countingDown = false;
                    // The bonus is applied once. Line 89 sends every frame after stageTimer 16 to
                    // the counting branch, so this branch never runs again. Meters at 990 or above
                    // are left untouched. The others are raised by bonus * 10 and clamped to
                    // 0..990.
                    if (GameState.stageTimer >= 16) {
                        GameState.countPhase = 1;
                        GameState.bonus = GameState.random(1, 4);
                        for (int meter = 0; meter < GameState.meters.length; meter++) {
                            if (GameState.meters[meter] < 990) {
                                GameState.meters[meter] = GameState.meters[meter] + (GameState.bonus * 10);
                                if (GameState.meters[meter] > 990) {
                                    GameState.meters[meter] = 990;
                                }
                                if (GameState.meters[meter] < 0) {
                                    GameState.meters[meter] = 0;
                                }
                            }
                        }
                    }
                }
                GameState.stageTimer++;
                if (GameState.countPhase >= 3) {
                    GameState.showPrompt(355);
                }
            } else {
                drawGrid();
                if (!GameState.dialogOpen) {
                    if (GameState.askMode) {
                        GameState.drawDialog(BoardSetup.replace(String.valueOf(GameState.getText(840)), "?", String.valueOf(GameState.getText(848 + (getPendingSlot() << 1)))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else if (GameState.describeMode) {
                        GameState.drawDialog(String.valueOf(GameState.getText(849 + (getPendingSlot() << 1))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else if (GameState.prefixMode) {
                        GameState.drawDialog(String.valueOf(GameState.getText(1006)) + " " + String.valueOf(GameState.getText(848 + (getPendingSlot() << 1))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else {
                        GameState.drawDialog(BoardSetup.replace(String.valueOf(GameState.getText(840)), "?", String.valueOf(GameState.getText(848 + (GameState.currentSlot << 1)))), 0, 0, 20, 208, 140, 88, 1, 3);
                    }
                }
            }
            GameState.pointerMoving = false;
            GameState.pointerX = -4;
            GameState.pointerY = 15;
            GameState.graphics.setClip(6, 190, 229, 130);
            if (GameState.screenMode != 15) {
                GameState.drawPointer(true, GameState.pointerX, GameState.pointerY);
            }
            ActionControl.drawOverlay();
            if (GameState.popup != null && GameState.screenMode != 15) {
                runFrame();
            }
            if (GameState.screenMode != 15) {
                GameState.showPrompt(355);
            }
        } else if (GameState.screenMode == 13) {
            prepareText(2050 + GameState.textSet * 6);
            drawClipped(0, 0);
            // rows slide in from alternating sides
            for (int row = 0; row < 5; row++) {
                // Even rows enter from the left and odd rows from the right. The offset is 480 *
                // slideStep / 5, so step 5 puts a row 480 px out and step 0 puts it at x = 12.
                GameState.sprites[29].paint(GameState.graphics, 0, 12 + (row % 2 == 0 ? -1 : 1) * 480 * GameState.slideStep / 5, 130 + row * 47, 0, 0, 0);
            }
            if (GameState.round > 0 && GameState.pointerVisible) {
                // The pointer moves from 0 at step 5 to -110 at step 0. Mode 14 runs the same path
                // in reverse.
                GameState.pointerX = -110 * (5 - GameState.slideStep) / 5;
                GameState.pointerY = 0;
                GameState.drawPointer(false, GameState.pointerX, GameState.pointerY);
            }
        } else if (GameState.screenMode == 14) {
            prepareText(2050 + GameState.textSet * 6);
            drawClipped(0, 0);
            for (int row = 0; row < GameState.choices.length; row++) {
                // The selected row is animated only when the first byte of its text 2350 +
                // textSet*5 + selectedChoice is not 36. Otherwise it slides off like the others.
                if (GameState.selectedChoice == row && String.valueOf(GameState.getText(2350 + GameState.textSet * 5 + GameState.selectedChoice)).getBytes()[0] != 36) {
                    // The kept row moves between its list position and y = 95. For row 1 this is
                    // 95 + 82 * slideStep / 5: 177 at step 5 and 95 at step 0.
                    int rowY = 95 + (130 + row * 47 - 95) * GameState.slideStep / 5;
                    GameState.sprites[29].paint(GameState.graphics, 0, 12, rowY, 0, 0, 0);
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + GameState.textSet * 6 + 1 + row)).substring(1), 4, rowY, 200, 50, 3, 2);
                    drawClipped(0, 0);
                } else {
                    GameState.sprites[29].paint(GameState.graphics, 0, 12 + (row % 2 == 0 ? -1 : 1) * 480 * (5 - GameState.slideStep) / 5, 130 + row * 47, 0, 0, 0);
                }
            }
            if (GameState.pointerVisible) {
                GameState.pointerX = -110 * GameState.slideStep / 5;
                GameState.pointerY = 0;
                GameState.drawPointer(false, GameState.pointerX, GameState.pointerY);
            }
        }
    }

    // Maps a digit or operator character to its glyph index, or -1 if it has none.
    private static int symbolIndex(byte ch) {
        if (ch < 48 || ch > 57) {
            if (ch == 60) {
                return 16;
            }
            if (ch == 61) {
                return 14;
            }
            if (ch == 62) {
                return 17;
            }
            if (ch == 33) {
                return 15;
            }
            if (ch == 43) {
                return 10;
            }
            if (ch == 45) {
                return 11;
            }
            if (ch == 42) {
                return 12;
            }
            return ch == 47 ? 13 : -1;
        }
        return (ch - 48) + 0;
    }

    public static void initGame() {
        int count;
        // Difficulty below 33 gives 2 lanes, below 66 gives 3, and anything else gives 4.
        if (GameState.difficulty < 33) {
            GameState.rateLow = 80;
            GameState.rateHigh = 80;
            count = 2;
        } else if (GameState.difficulty < 66) {
            GameState.rateLow = 50;
            GameState.rateHigh = 70;
            count = 3;
        } else {
            GameState.rateLow = 30;
            GameState.rateHigh = 60;
            count = 4;
        }
        GameState.laneCount = count;
        GameState.laneX = new int[GameState.laneCount];
        GameState.laneY = new int[GameState.laneCount];
        GameState.laneOrder = new int[GameState.laneCount];
        GameState.pairBuffer = new int[2];
        GameState.laneHistory = new int[2][6];
        for (int lane = 0; lane < GameState.laneOrder.length; lane++) {
            GameState.laneOrder[lane] = lane;
            GameState.laneY[lane] = -50;
        }
        GameState.timeLimit = 10;
        GameState.baseCount = 4;
        GameState.extraCount = 2 + GameState.random(0, 3);
        GameState.startLane = GameState.random(0, GameState.laneCount);
        GameState.lastTime = 0L;
        // -1 means no lane is active yet.
        GameState.activeLane = -1;
    }

    public static int measureText(String text, int style) {
        // Rendering is turned off so drawText only measures. It must be turned back on before
        // returning, or all later text would stay invisible.
        GameState.textRenderEnabled = false;
        // An unlimited width keeps the text on one line, so lastTextWidth is its full width.
        GameState.drawText(text, 0, 0, style, Integer.MAX_VALUE);
        GameState.textRenderEnabled = true;
        return GameState.lastTextWidth;
    }

    private static void drawMenu() {
        BoardSetup.clearScreen(0);
        showScore(109);
        // This centres frame 6 of sprites[9] on the 240 px wide screen.
        int left = (240 - GameState.sprites[9].getFrameWidth(6)) >> 1;
        int right = 240 - left;
        int valueX = right - 40;
        for (int row = 0; row < 3; row++) {
            int rowY = 40 + (row * 45);
            GameState.drawMenuRow(rowY, false);
            if (GameState.menuIndex == row) {
                GameState.drawMenuRow(rowY, true);
            }
            String str = "" + GameState.dateValues[row];
            if (row == 1) {
                // Month values are 1-based; month 1 maps to text 77.
                str = String.valueOf(GameState.getText(77 + GameState.dateValues[1] + (-1)));
            }
            BoardSetup.drawString(String.valueOf(GameState.getText(row + 617)), left + 25, rowY + 10, 0);
            BoardSetup.drawString(str, valueX, rowY + 10, 4112);
            if (GameState.menuIndex == row) {
                int arrowY = 36 + (row * 45);
                int currentYear = getCurrentYear();
                int currentMonth = currentMonth() + 1;
                int dayFlag = ActionControl.getDayFlag();
                // The left arrow is hidden at the lower bounds. The year must not be currentYear -
                // 100. In the current year, the month row is locked in January, and the day row is
                // locked in the current month when dayFlag is 1.
                if ((GameState.menuIndex != 2 || GameState.dateValues[2] != currentYear - 100) && ((GameState.menuIndex != 1 || GameState.dateValues[2] != currentYear || currentMonth != 1) && (GameState.menuIndex != 0 || GameState.dateValues[2] != currentYear || GameState.dateValues[1] != currentMonth || dayFlag != 1))) {
                    queueEffect(35, 6, 0L, 1, arrowY);
                }
                // The same as the left arrow, except that the year's upper bound is currentYear
                // itself.
                if ((GameState.menuIndex != 2 || GameState.dateValues[2] != currentYear) && ((GameState.menuIndex != 1 || GameState.dateValues[2] != currentYear || currentMonth != 1) && (GameState.menuIndex != 0 || GameState.dateValues[2] != currentYear || GameState.dateValues[1] != currentMonth || dayFlag != 1))) {
                    queueEffect(35, 7, 0L, 185, arrowY);
                }
            }
        }
        runFrame();
        if (GameState.dialogOpen) {
            GameState.showPrompt(355);
        }
    }

    public static void drawScroller(int offset) {
        int first = offset % GameState.lineTextIds.length;
        int y = 25;
        for (int line = 0; line < 10; line++) {
            // Adding the length before the modulo keeps the index non-negative when offset is
            // negative. Java's % keeps the sign of the dividend.
            int index = ((first + line) + GameState.lineTextIds.length) % GameState.lineTextIds.length;
            // Lines with a null value are skipped without advancing y, so fewer than 10 lines may
            // be drawn.
            if (GameState.lineValues[index] != null) {
                String label = String.valueOf(GameState.getText(GameState.lineTextIds[index]));
                int labelWidth = measureText(label, 0);
                int valueWidth = measureText(GameState.lineValues[index], 0) + 2;
                if (labelWidth + valueWidth > 227) {
                    // label too long: scroll it inside the space left of the value
                    int visible = 227 - valueWidth;
                    GameState.setClipArea(GameState.graphics, 9, 0, visible, 320);
                    // The long label scrolls across the clip with a period of visible + labelWidth
                    // frames. With a value 60 px wide, visible is 167, and a 200 px label repeats
                    // every 367 frames.
                    BoardSetup.drawString(label, 8 + ((int) (visible - (GameState.frameCounter % (visible + labelWidth)))), y - GameState.scrollShift, 1);
                } else {
                    BoardSetup.drawString(label, 8, y - GameState.scrollShift, 1);
                }
                // The clip must be reset before the value is drawn, or the value would be clipped
                // out with the label.
                GameState.setClipArea(GameState.graphics, 0, 0, 240, 320);
                BoardSetup.drawString(GameState.lineValues[index], 235, y - GameState.scrollShift, 33);
                y += 15;
            }
        }
        // A positive shift slides in the line after the window (first + 10) from below. A negative
        // shift slides in the line before it from above. Either shift moves 5 px per frame toward
        // 0.
        if (GameState.scrollShift > 0) {
            BoardSetup.drawString(String.valueOf(GameState.getText(GameState.lineTextIds[((GameState.lineTextIds.length + first) + 10) % GameState.lineTextIds.length])), 8, 175 - GameState.scrollShift, 1);
            BoardSetup.drawString(GameState.lineValues[((GameState.lineTextIds.length + first) + 10) % GameState.lineTextIds.length], 235, 175 - GameState.scrollShift, 33);
            GameState.scrollShift -= 5;
            if (GameState.scrollShift <= 0) {
                GameState.scrollShift = 0;
            }
        } else if (GameState.scrollShift < 0) {
            BoardSetup.drawString(String.valueOf(GameState.getText(GameState.lineTextIds[((first - 1) + GameState.lineTextIds.length) % GameState.lineTextIds.length])), 8, 10 - GameState.scrollShift, 1);
            BoardSetup.drawString(GameState.lineValues[((first - 1) + GameState.lineTextIds.length) % GameState.lineTextIds.length], 235, 10 - GameState.scrollShift, 33);
            GameState.scrollShift += 5;
            if (GameState.scrollShift >= 0) {
                GameState.scrollShift = 0;
            }
        }
    }

    public static int[] generateBoard(int[] line, int mode) {
        int x1 = line[0];
        int y1 = line[1];
        int x2 = line[2];
        int y2 = line[3];
        int[] cells = new int[9];
        // Modes 0 and 1 mark cells of the 3x3 grid against the line by the sign of a cross
        // product.
        if (mode < 2) {
            for (int cell = 0; cell < 9; cell++) {
                int col = cell % 3;
                int row = cell / 3;
                // For a horizontal or vertical line, only the cells lying on it are marked.
                if (x1 == x2 || y1 == y2) {
                    if (((x1 - col) * (y2 - row)) - ((y1 - row) * (x2 - col)) == 0) {
                        cells[cell] = 1;
                    }
                } else {
                    // Cells on the line and on one side of it get 1. For the line from (0,0) to
                    // (2,2), cell (col 0, row 2) gives 4 and is marked, while cell (col 2, row 0)
                    // gives -4 and is not.
                    cells[cell] = ((x1 - col) * (y2 - row)) - ((y1 - row) * (x2 - col)) >= 0 ? 1 : 0;
                }
            }
        }
        // Mode 1 may turn one endpoint of the line into -1, depending on the random draw.
        if (mode == 1) {
            switch (GameState.random(0, 2)) {
                case 0:
                    cells[(y1 * 3) + x1] = -1;
                    break;
                case 1:
                    cells[(y2 * 3) + x2] = -1;
                    break;
            }
        } else if (mode >= 2) {
            int negatives = GameState.random(1, 5);
            int positives = GameState.random(1, 5);
            for (int cell = 0; cell < negatives; cell++) {
                cells[cell] = -1;
            }
            for (int cell = negatives; cell < negatives + positives; cell++) {
                cells[cell] = 1;
            }
            for (int cell = negatives + positives; cell < 9; cell++) {
                cells[cell] = 0;
            }
            for (int cell = 0; cell < 9; cell++) {
                int other = GameState.random(0, 9);
                int swap = cells[cell];
                cells[cell] = cells[other];
                cells[other] = swap;
            }
        }
        return cells;
    }

    public static int[] loadSlots(int column) {
        // slotData[99] holds the slot count. Each slot is a 12-byte record starting at 3 +
        // slot*12, with 6 columns 2 bytes apart.
        for (int slot = 0; slot < GameState.slotData[99]; slot++) {
            for (int col = 0; col < 6; col++) {
                // A column outside 0..5 leaves slotValues unchanged. The same shared array is
                // returned and overwritten by every call.
                if (col == column) {
                    GameState.slotValues[slot] = GameState.readValue(GameState.slotData, 3 + (slot * 12) + (col << 1));
                    break;
                }
            }
        }
        return GameState.slotValues;
    }

}
