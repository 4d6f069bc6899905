import java.util.Calendar;
import java.util.TimeZone;

public final class GameLogic {
    public static void tick() {
        if (GameState.refreshPending) {
            BoardSetup.clearPending();
        }

        if (GameState.setupPending) {
            updateScroll();
            setupBoard(GameState.difficulty);
            // Cleared after setup so the board is built once per request.
            GameState.setupPending = false;
        }

        ActionControl.update();

        if (GameState.phase == 1) {
            accumulateTime();

            // While a result stands, event 9 is sent on every tick and input is ignored.
            if (GameState.result != 0) {
                BoardSetup.sendEvent(9);

            } else {
                // The cursor spans a 2x2 grid, 0 and 1 on top and 2 and 3 below. Parity gives the
                // column, and each check keeps the move inside the grid.
                if (GameState.isKeyPressed(3) && GameState.cursor%2 != 0) {
                    BoardSetup.playSound(13);
                    GameState.cursor--;
                }

                if (GameState.isKeyPressed(4) && GameState.cursor%2 == 0) {
                    BoardSetup.playSound(13);
                    GameState.cursor++;
                }

                if (GameState.isKeyPressed(1) && GameState.cursor != 0 && GameState.cursor != 1) {
                    BoardSetup.playSound(13);
                    GameState.cursor -= 2;
                }

                if (GameState.isKeyPressed(2) && GameState.cursor != 2 && GameState.cursor != 3) {
                    BoardSetup.playSound(13);
                    GameState.cursor += 2;
                }

                if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
                    if (GameState.slotFree[GameState.cursor] == 1) {
                        GameState.chosenOrder[GameState.chosenCount] = GameState.cursor;
                        GameState.slotFree[GameState.cursor] = 0;

                        // orderMode 0 expects the target order, any other value the reversed one
                        if (GameState.orderMode == 0) {
                            if (GameState.cursor != GameState.targetOrder[GameState.chosenCount]) {
                                // A wrong pick sets result to -1. The next tick then sends event 9
                                // instead of reading input.
                                GameState.result = -1;
                                GameState.chosenCount = 0;
                            }
                        } else {
                            // Reversed mode reads targetOrder from its end, which takes a
                            // four-entry order: pick 0 is checked against index 3.
                            if (GameState.cursor != GameState.targetOrder[(3 - GameState.chosenCount)]) {
                                GameState.result = -1;
                                GameState.chosenCount = 0;
                            }
                        }

                        GameState.chosenCount++;
                    }
                }

                // The full order is checked again once every slot has been picked.
                if (GameState.chosenCount == GameState.targetOrder.length) {
                    boolean correct = true;

                    for (int i = 0; i < GameState.targetOrder.length; i++) {
                        if (!((GameState.orderMode == 0 && GameState.chosenOrder[i] == GameState.targetOrder[i]) || (GameState.orderMode == 1 && GameState.chosenOrder[i] == GameState.targetOrder[(3 - i)]))) {
                            correct = false;
                            break;
                        }
                    }

                    if (correct) {
                        GameState.result = 1;
                        GameState.chosenCount = 0;
                    } else {
                        GameState.result = -1;
                        GameState.chosenCount = 0;
                    }
                }

            }
        }

        if (ActionControl.pauseRequested()) {
            BoardSetup.sendEvent(10);
        }
    }

    // Picks a random follow-up for the given pair of corner positions (0 or 6); -1 for any other pair.
    private static int resolveMove(int op1, int operator) {
        if (operator == 0) {
            if (op1 == 0) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 1;
                }
                return 3;
            } else if (op1 == 6) {
                return GameState.randomInt(1, 3);
            }
        } else if (operator == 6) {
            if (op1 == 0) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 0;
                }
                return 3;
            } else if (op1 == 6) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 0;
                }
                return 2;
            }
        }

        return -1;
    }

    private static void showText(int i) {
        GameState.showTextBox(String.valueOf(GameState.getText(i)), 5, 42, 218, 50, 3, 1);
    }

    public static void startLevel(int level) {
        int[] params = GameState.levelTable[level];
        GameState.levelTime = params[0];
        GameState.minLength = params[1];
        GameState.maxLength = params[2];

        for (int i = 0; i < 6; i++) {
            // Loads the six symbol sprites from frames 13 to 18.
            GameState.symbols[i].load(46, (i+13));
        }

        // The length is drawn from minLength up to maxLength+1 as randomInt bounds. A length of 0
        // leaves the sequence empty.
        GameState.sequence = new int[GameState.randomInt(GameState.minLength, GameState.maxLength+1)];
        GameState.sequenceIndex = 0;

        // Fill with random symbols, never repeating the previous one
        for (int i = 0; i < GameState.sequence.length; i++) {
            // Values are always 0 to 5. The first element has no predecessor, so it is never
            // rerolled.
            GameState.sequence[i] = GameState.randomInt(0, 100) % 6;
            while (i >= 1 && GameState.sequence[i] == GameState.sequence[i-1]) {
                GameState.sequence[i] = GameState.randomInt(0, 100) % 6;
            }
        }

        GameState.phase = 2;
        BoardSetup.clearFlags();

        BoardSetup.setTimer(0, GameState.levelTime);
        BoardSetup.setTimer(1, 600);
        resetState();
    }

    private static int currentMonth() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based: January is 0.
        return now.get(Calendar.MONTH);
    }

    public static void showMessage(int i, boolean after) {
        GameState.messageId = i;
        GameState.displayMessage(String.valueOf(GameState.getText(i)), after);
    }

    public static void showScore(int i) {
        BoardSetup.drawPanel(false, i);
        // The "[V]" placeholder in text 625 is replaced by the current score.
        BoardSetup.drawString(BoardSetup.replace(String.valueOf(GameState.getText(625)), "[V]", "" + ActionControl.currentScore()), 210, 6, 4128);
    }

    private static void drawBoard() {
        BoardSetup.advanceScreen();
        drawTitleBar();

        if (GameState.boardVisible) {
            GameState.sheets[65].setPalette(0);
            drawNumber(("" + GameState.targetValue).getBytes(), 120, 71, 2);

            int offset = 0;

            for (int i = 0; i < GameState.cells.length; i++) {
                // Empty cells (negative value) are skipped unless the player is on them or heading
                // there.
                if (GameState.cellValues[i] < 0 && GameState.currentCell != i && GameState.nextCell != i) {
                    continue;
                }

                int column = i%GameState.gridColumns;
                int row = i/GameState.gridColumns;
                offset = 0;

                // Cells are 67 px apart across and 50 px down. With gridColumns 3, cell 4 sits at
                // gridX+67, gridY+50.
                int x = GameState.gridX + (column * 67);
                int y = GameState.gridY + (row * 50);

                // While the cursor animation runs, the player is drawn 2 px lower and the cell
                // background is left out.
                if (i == GameState.currentCell && !GameState.cursorSprite.isFinished()) {
                    offset = 2;
                } else {
                    GameState.sheets[63].drawFrame(GameState.graphics, 6, x, y, 0, 0, 0);
                }

                // The last cell always uses palette 1. A number is drawn only for positive values.
                if (GameState.cellValues[i] > 0 || i == GameState.cellValues.length - 1) {
                    if (i == GameState.cellValues.length - 1) {
                        GameState.sheets[65].setPalette(1);
                    } else {
                        GameState.sheets[65].setPalette(0);
                    }

                    if (GameState.cellValues[i] > 0) {
                        drawNumber((operatorText(GameState.cellOperators[i]) + GameState.cellValues[i]).getBytes(), x, y - 15, 2);
                    }
                }

                if (i == GameState.currentCell) {
                    GameState.cursorSprite.x = x;
                    GameState.cursorSprite.y = y;
                    GameState.cursorSprite.draw();

                    GameState.playerSprite.x = x;
                    GameState.playerSprite.y = y + offset;
                    GameState.playerSprite.draw();

                    // When the move animation (5 plus facing) ends, the player stands on nextCell
                    // and switches to the idle animation 1 plus facing.
                    if (GameState.playerSprite.isFinished() && GameState.playerSprite.animation == (5 + GameState.facing)) {
                        GameState.cursorSprite.setAnimation(0, 1);
                        GameState.currentCell = GameState.nextCell;
                        GameState.playerSprite.setAnimation(1 + GameState.facing, -1);

                        // Reaching cell 6 (stage 1 or lower) or cell 9 (stage 2) while the
                        // following cell is empty ends the round as lost.
                        if ((GameState.stage <= 1 && GameState.currentCell == 6 && GameState.cellValues[7] < 0) || (GameState.stage == 2 && GameState.currentCell == 9 && GameState.cellValues[10] < 0)) {
                            GameState.result = -1;
                            BoardSetup.sendEvent(9);
                        }

                        // Arriving on the last cell decides the round: it wins only if that cell's
                        // value equals targetValue.
                        if (GameState.currentCell == GameState.cellOperators.length - 1) {
                            if (GameState.targetValue == GameState.cellValues[GameState.cellOperators.length - 1]) {
                                GameState.result = 1;
                                BoardSetup.sendEvent(9);
                            } else {
                                GameState.result = -1;
                                BoardSetup.sendEvent(9);
                            }
                        }
                    }
                }
            }

            // Text 516 while phase is non-zero, 517 otherwise.
            GameState.drawCaption(String.valueOf(GameState.getText(((GameState.phase != 0) ? 516 : 517))), 45, false);
        }

        drawTimer(-1);
    }

    public static void updateRound() {
        if (GameState.refreshPending) {
            resetScreenAndTimer();
        }

        if (GameState.setupPending) {
            updateScroll();
            ActionControl.setupRound(GameState.difficulty);
            GameState.setupPending = false;
        }

        ActionControl.update();

        if (GameState.phase == 1) {
            accumulateTime();

            if (GameState.result != 0) {
                BoardSetup.sendEvent(9);

            } else {
                int key = GameState.readKey();

                if (key == 3) {
                    // Move to the nearest still available item on the left
                    for (int i = GameState.selection-1; i >= 0; i--) {
                        if (GameState.itemAvailable[i] != 0) {
                            BoardSetup.playSound(13);
                            GameState.selection = i;
                            break;
                        }
                    }
                } else if (key == 4) {
                    GameState.selection = findNextActive();
                } else if (key == 5 && GameState.itemAvailable[GameState.selection] != 0) {
                    GameState.picked = GameState.selection;
                    GameState.pickedValues[GameState.pickedCount] = GameState.itemValues[GameState.picked];
                    GameState.itemAvailable[GameState.picked] = 0;
                    GameState.pickedCount++;
                    // Selection jumps back to the first item. If that item is already taken, it
                    // moves to the next available one.
                    GameState.selection = 0;

                    if (GameState.itemAvailable[GameState.selection] == 0) {
                        GameState.selection = findNextActive();
                    }
                }

                // Only the first three targets and picks are summed, so any picks with the same
                // total win. For example, targets 2, 5, 7 and picks 4, 4, 6 both total 14.
                if (GameState.pickedCount == GameState.pickLimit) {
                    int total_left = 0;
                    int total_right = 0;

                    for (int i = 0; i < 3; i++) {
                        total_left += GameState.targetValues[i];
                        total_right += GameState.pickedValues[i];
                    }

                    boolean correct = total_left == total_right;

                    if (correct) {
                        GameState.result = 1;
                    } else {
                        GameState.result = -1;
                    }
                }
            }
        }

        if (ActionControl.pauseRequested()) {
            BoardSetup.sendEvent(10);
        }
    }

    public static void updateMovement() {
        if (GameState.refreshPending) {
            stopPlay();
        }

        if (GameState.setupPending) {
            updateScroll();
            BoardSetup.setupPattern(GameState.difficulty);
            GameState.setupPending = false;
        }

        ActionControl.update();
        GameState.frameCount++;

        // The pattern is shown until the preview time runs out, then play starts
        if (GameState.phase == 0 && (GameState.previewTime -= GameState.frameDelta) <= 0) {
            GameState.phase = 1;
            GameState.markedCount = 0;
            GameState.elapsed = 0L;
        }

        if (GameState.phase == 1) {
            accumulateTime();

            if (GameState.result != 0) {
                BoardSetup.sendEvent(9);
            } else {
                // Grid width grows with the difficulty
                int increment = 3 + (GameState.difficulty/33);

                // The else-if chain moves at most one step per tick, and straight moves win over
                // diagonals. Each bound check keeps the cursor on the grid without wrapping to
                // another row.
                if (GameState.isKeyPressed(1)) {
                    if (GameState.gridCursor >= increment) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor -= increment;
                    }
                } else if (GameState.isKeyPressed(2)) {
                    if (GameState.gridCursor < GameState.gridSize - increment) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor += increment;
                    }
                } else if (GameState.isKeyPressed(3)) {
                    if (GameState.gridCursor%increment != 0) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor--;
                    }
                } else if (GameState.isKeyPressed(4)) {
                    if (GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor++;
                    }
                } else if (GameState.isKeyPressed(7)) {
                    if (GameState.gridCursor >= increment + 1 && GameState.gridCursor%increment != 0) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor -= increment+1;
                    }
                } else if (GameState.isKeyPressed(9)) {
                    if (GameState.gridCursor >= increment-1 && GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor -= increment-1;
                    }
                } else if (GameState.isKeyPressed(13)) {
                    if (GameState.gridCursor < GameState.gridSize - increment+1 && GameState.gridCursor%increment != 0) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor += increment-1;
                    }
                } else if (GameState.isKeyPressed(15)) {
                    // Down-right example with width 3 and gridSize 9: the cursor must be below 5
                    // and not in the last column, so 4 goes to 8.
                    if (GameState.gridCursor < GameState.gridSize - increment-1 && GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSound(13);
                        GameState.gridCursor += increment+1;
                    }
                }

                if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
                    int tile = -1;

                    // Marking an already marked tile changes nothing and does not count.
                    if (GameState.marked[GameState.gridCursor] != 1) {
                        tile = GameState.gridCursor;
                    }

                    if (tile != -1) {
                        GameState.marked[tile] = 1;
                        GameState.markedCount++;

                        // A pattern entry of 1 marks a tile that belongs to the pattern. Any wrong
                        // mark fails at once.
                        if (GameState.marked[tile] != GameState.pattern[tile]) {
                            GameState.result = -1;
                            GameState.markedCount = 0;
                        }
                    }
                }

                // Once as many tiles are marked as the pattern holds, the whole grid is compared.
                if (GameState.markedCount == GameState.patternCount) {
                    boolean correct = true;

                    for (int i = 0; i < GameState.gridSize; i++) {
                        if (GameState.marked[i] != GameState.pattern[i]) {
                            correct = false;
                            break;
                        }
                    }

                    if (correct) {
                        GameState.result = 1;
                        GameState.markedCount = 0;
                    } else {
                        GameState.result = -1;
                        GameState.markedCount = 0;
                    }
                }
            }
        }

        if (ActionControl.pauseRequested()) {
            BoardSetup.sendEvent(10);
        }
    }

    public static void updateIntro() {
        // The hint sprite is rebuilt when its sheet image has been released, and placed under the
        // current menu entry at 28 px per entry.
        if (GameState.hintSprite != null && GameState.hintSprite.sheet.image == null) {
            GameState.hintSprite = new Sprite(GameState.sheets[23], 0, 0);
            GameState.hintSprite.setAnimation(0, 1);
            GameState.hintSprite.x = 82 + 28*GameState.menuIndex;
            GameState.hintSprite.y = 140;
        }

        if (System.currentTimeMillis() - GameState.introStartTime >= 3200L) {
            // After 3200 ms the hint plays to its end, then is dropped.
            if (GameState.hintVisible && GameState.hintSprite != null && !GameState.hintSprite.isFinished()) {
                GameState.hintSprite.advance(GameState.frameDelta);
            } else if (GameState.hintVisible && GameState.hintSprite != null && GameState.hintSprite.isFinished()) {
                GameState.hintVisible = false;
                GameState.hintSprite = null;
            }
        }

        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
            // A press during the intro only skips it
            if (System.currentTimeMillis() - GameState.introStartTime < 3400L) {
                GameState.introSkipped = true;
                GameState.introStartTime = System.currentTimeMillis() - 3400L;
                return;
            } else if (ActionControl.isFullVersion() || tryUnlockAchievement(BoardSetup.gameSlot(GameState.selectedGame)) || ActionControl.isUnlocked(GameState.productId)) {
                // Dialogs by offerCode range: 3000 to 3030 shows 845, 3031 and up 846, 2000 to
                // 2999 658, 1000 to 1999 659, below 1000 654 plus offerIndex.
                if (GameState.offerCode >= 3000) {
                    if (GameState.offerCode - 3000 < 31) {
                        GameState.showDialog(845, 0, 80, 227, 130, 66, 0, 7);
                    } else {
                        GameState.showDialog(846, 0, 80, 227, 130, 66, 0, 7);
                    }
                } else if (GameState.offerCode >= 2000) {
                    GameState.showDialog(658, 0, 80, 227, 130, 66, 0, 7);
                } else if (GameState.offerCode >= 1000) {
                    GameState.showDialog(659, 0, 80, 227, 130, 66, 0, 7);
                } else {
                    GameState.showDialog(654 + GameState.offerIndex, 0, 80, 227, 130, 66, 0, 7);
                }

                return;
            }

            GameState.introSkipped = true;
            BoardSetup.openUnlockMenu();
            BoardSetup.playSound(23);
            return;
        }
    }

    static void resetState() {
        GameState.refreshPending = false;

        if (GameState.boardVisible) {
            // The transition runs only when the board is visible. Music and the cleared refresh
            // flag apply either way.
            BoardSetup.startTransition(0, 45);
        }

        BoardSetup.playMusic(25, -1);
    }

    // operator: 0 add, 1 subtract, 2 multiply, 3 divide
    public static int applyOperation(int op1, int operator, int op2) {
        if (operator == 0) {
            return op1 + op2;
        } else if (operator == 1) {
            return op1 - op2;
        } else if (operator == 2) {
            return op1 * op2;
        } else if (operator == 3) {
            // Integer division truncates toward zero, so 7/2 is 3 and -7/2 is -3. An op2 of 0
            // throws ArithmeticException.
            return op1 / op2;
        } else {
            // Unknown operators yield 0.
            return 0;
        }
    }

    private static void drawGrid() {
        int line = GameState.saveData[1684];
        int height = GameState.sheets[28].frameHeight(0);

        // The +62 and -62 cancel, so top is 70 plus half of (height - 10). A frame height of 30
        // gives top 80.
        int top = 70 + ((height + 62 - 62 - 10) / 2);
        // scrollY runs from 70 down to 8, moving the 10 px thumb from top to top+62. It therefore
        // ends at top+72, inside the 74 px track that starts at top-1.
        int bottom = top + (70 - GameState.scrollY);

        // Scroll bar
        GameState.graphics.setColor(0xFFFFFFFF);
        GameState.fillRect(GameState.graphics, 220, top - 1, 8, 74);

        GameState.graphics.setColor(0xFF00FF00);
        GameState.fillRect(GameState.graphics, 221, bottom, 6, 10);

        // The up arrow is hidden at the top limit (70), the down arrow at the bottom limit (8).
        if (GameState.scrollY != 70) {
            GameState.sheets[28].drawFrame(GameState.graphics, 22, 224, top - 6, 0, 0, 0);
        }

        if (GameState.scrollY != 8) {
            GameState.sheets[28].drawFrame(GameState.graphics, 26, 224, top + 62 + 10 + 6, 0, 0, 0);
        }

        GameState.setClip(GameState.graphics, 0, 65, 240, (height + 62 + 5));

        for (int i = 0; i < 9; i++) {
            int row = i/3;
            int column = i%3;

            if (i == 4) {
                GameState.sheets[28].setPalette(2);
                // A 3x3 board with columns 64 px apart (column << 6) and rows 62 px apart. The
                // centre cell uses palette 2 and frame 29.
                GameState.sheets[28].drawFrame(GameState.graphics, 29, 32 + (column << 6), GameState.scrollY + (row * 62), 0, 0, 0);
            } else {
                GameState.sheets[28].setPalette(0);
                GameState.sheets[28].drawFrame(GameState.graphics, 0, 32 + (column << 6), GameState.scrollY + (row * 62), 0, 0, 0);
            }

            GameState.sheets[28].drawFrame(GameState.graphics, 4, 40 + (column << 6), GameState.scrollY + 8 + (row * 62), 0, 0, 0);
        }

        // Slots saved from index 1664 are newest first: entry 0 goes to position line-1 and alone
        // gets the marker while play is on.
        for (int i = line - 1; i >= 0; i--) {
            int theta = GameState.saveData[i + 1664];
            int x = columnX(line - 1 - i);
            int y = getSlotX(line - 1 - i);

            GameState.sheets[28].setPalette(0);

            if (i == 0) {
                if (!GameState.solved && !GameState.failed) {
                    GameState.sheets[28].drawFrame(GameState.graphics, 1, x - 8, y - 8, 0, 0, 0);
                }
            }

            GameState.sheets[28].drawFrame(GameState.graphics, theta + 5, x, y, 0, 0, 0);
        }

        // Connectors between consecutive slots; already walked ones use the highlighted frames
        for (int i = 0; i < 8; i++) {
            int w = GameState.sheets[28].frameWidth(0);
            int h = GameState.sheets[28].frameHeight(0);

            int px = columnX(i);
            int py = getSlotX(i);

            int qx = columnX(i + 1);
            int qy = getSlotX(i + 1);

            int ox = 0;
            int oy = 0;
            int frame = 0;

            if (px == qx) {
                ox = px + 15;

                if (py > qy) {
                    oy = qy + h;
                    frame = 22;

                    if (i < line) {
                        frame = 21;
                    }
                } else {
                    oy = py + h;
                    frame = 26;

                    if (i < line) {
                        frame = 25;
                    }
                }
            }

            if (py == qy) {
                oy = py + 15;

                if (px > qx) {
                    ox = qx + w;
                    frame = 23;

                    if (i < line) {
                        frame = 20;
                    }
                } else {
                    ox = px + w;
                    frame = 27;

                    if (i < line) {
                        frame = 24;
                    }
                }
            }

            GameState.sheets[28].setPalette(0);
            GameState.sheets[28].drawFrame(GameState.graphics, frame, ox, oy, 0, 0, 0);
        }

        // The ninth slot appears only once eight slots have been walked. After a win or loss it
        // shows the result from getPendingSlot.
        if (GameState.saveData[1684] >= 8) {
            int x = columnX(8);
            int y = getSlotX(8);
            int node = 4;

            if (GameState.solved || GameState.failed) {
                GameState.sheets[28].setPalette(2);
                GameState.sheets[28].drawFrame(GameState.graphics, 1, x - 8, y - 8, 0, 0, 0);
                node = 5 + getPendingSlot();
            }

            GameState.sheets[28].setPalette(0);
            GameState.sheets[28].drawFrame(GameState.graphics, node, x, y, 0, 0, 0);
        }
    }

    // True when (x1, y1) lies on the segment from (x2, y2) to (x3, y3)
    private static boolean isCollinear(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Both products are non-negative only when (x1, y1) lies within the box spanned by the two
        // ends. The cross product being zero then puts it on the line. For example, (1,1) lies
        // between (0,0) and (2,2). Coordinates must stay small enough for the products to fit in
        // an int.
        if ((x1 - x2) * (x3 - x1) >= 0 && (y1 - y2) * (y3 - y1) >= 0) {
            int acreage = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);

            if (acreage == 0) {
                return true;
            }
        }

        return false;
    }

    private static void drawSideSprites() {
        // y is 300 in scene 25 and 280 otherwise. Left takes precedence when both keys are held.
        int y = 160 + (GameState.scene == 25 ? 140 : 120);
        int left = 29;
        int right = 31;

        if (GameState.inputEnabled) {
            if (GameState.isKeyHeld(3)) {
                left = 30;
            } else if (GameState.isKeyHeld(4)) {
                right = 32;
            }
        }

        GameState.sheets[54].drawFrame(GameState.graphics, left, 60, y, 0, 0, 0);
        GameState.sheets[54].drawFrame(GameState.graphics, right, 180, y, 0, 0, 0);
    }

    public static void updateEffects() {
        switch (GameState.scene) {
            case 13:
                for (int i = 0; i < GameState.particleCount; i++) {
                    GameState.particles[i][0] += GameState.particles[i][2];
                    GameState.particles[i][1] += GameState.particles[i][3];

                    // Particles leaving above -35 reappear at 255.
                    if (GameState.particles[i][1] < -35) {
                        GameState.particles[i][1] = 255;
                    }

                    // Horizontal velocity flips on every tick in which the timer value is a
                    // multiple of 10.
                    if ((GameState.timers[GameState.timerIndex]%10) == 0) {
                        GameState.particles[i][2] = -GameState.particles[i][2];
                    }
                }

                return;
            case 15:
                GameState.ballX += GameState.ballDx;
                GameState.ballY += GameState.ballDy;

                // The ball is clamped to 0..ballMaxX and 53..ballMaxY, and bounces reset its speed
                // to ballSpeed.
                if (GameState.ballX <= 0) {
                    GameState.ballDx = GameState.ballSpeed;
                    GameState.ballX = 0;
                } else if (GameState.ballX >= GameState.ballMaxX) {
                    GameState.ballDx = -GameState.ballSpeed;
                    GameState.ballX = GameState.ballMaxX;
                }

                if (GameState.ballY <= 53) {
                    GameState.ballDy = GameState.ballSpeed;
                    GameState.ballY = 53;
                } else if (GameState.ballY >= GameState.ballMaxY) {
                    GameState.ballDy = -GameState.ballSpeed;
                    GameState.ballY = GameState.ballMaxY;
                }

                return;
            case 29:
                for (int i = 0; i < GameState.cloudCount; i++) {
                    GameState.clouds[i][0] -= GameState.clouds[i][2];

                    // Both edges wrap, so clouds may drift either way.
                    if (GameState.clouds[i][0] < -100) {
                        GameState.clouds[i][0] = 240;
                    } else if (GameState.clouds[i][0] > 240) {
                        GameState.clouds[i][0] = -100;
                    }
                }

                return;
            default:
                return;
        }
    }

}
