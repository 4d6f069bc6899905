public final class GameLogic {


    public static void initLevelSettings() {

        GameState.choice = 0;
        GameState.inputLocked = false;
        GameState.attemptsLeft = 2;

        // Progress below 33 gives 0, 33 to 65 gives 1, and 66 or more gives 2.
        if (GameState.levelProgress < 33)      GameState.difficulty = 0;
        else if (GameState.levelProgress < 66) GameState.difficulty = 1;
        else                                   GameState.difficulty = 2;

        if (GameState.difficulty == 0) {
            GameState.gridColumns =   3;
            GameState.gridRows    =   3;
            GameState.stageSpeed  =  60;
            GameState.stageTime   = 145;
        }
        else if (GameState.difficulty == 1) {
            GameState.gridColumns =   3;
            GameState.gridRows    =   4;
            GameState.stageSpeed  =  60;
            GameState.stageTime   = 135;
        }
        else {
            GameState.gridColumns =   3;
            GameState.gridRows    =   4;
            GameState.stageSpeed  =  60;
            GameState.stageTime   = 140;
        }

        // Sized for the whole grid: 9 cells at difficulty 0, 12 otherwise.
        GameState.cellValues     = new int[GameState.gridColumns * GameState.gridRows];	// stages       (numbers)
        GameState.cellOperations = new int[GameState.gridColumns * GameState.gridRows];	// operations
        GameState.pathCells      = new int[GameState.gridColumns * GameState.gridRows];	// path (starting at 0, ending at cellValues.length - 1)

        // path - 1st stage
        GameState.pathCells[0] = 0;

        // stages left out of the path
        if (GameState.difficulty == 1) {
            // With 12 cells these are indices 10 and 9. The value -1 keeps them out of both the
            // path pick and the number fill, so the path must reach cell 11 from above.
            GameState.cellValues[GameState.cellValues.length - 2] = -1;
            GameState.cellValues[GameState.cellValues.length - 3] = -1;
        }

        // path - create (0: left, 1: down, 2: right)
        int i = 0, dir;
        int r, c;
        boolean ok;
        // Walks from cell 0 until the last cell is reached. Entries after the end stay 0.
        while (GameState.pathCells[i] < GameState.cellValues.length - 1) {

            ok = false;

            // ((SPECIAL)) if 2nd to last stage
            if (GameState.pathCells[i] == (GameState.cellValues.length - 2)) {
                ++i;
                GameState.pathCells[i] = (GameState.cellValues.length - 1);
                continue;
            }

            // ((SPECIAL)) if the stage right above the last stage
            if (GameState.pathCells[i] ==
               (GameState.cellValues.length - 1 - GameState.gridColumns)) {
                ++i;
                GameState.pathCells[i] = (GameState.cellValues.length - 1);
                continue;
            }

            BoardSetup.beginSegments(3);
            // Offer only moves that stay on the grid: left unless in column 0, down unless in the
            // bottom row, right unless in the last column. The path never moves up.
            if (GameState.pathCells[i] % GameState.gridColumns != 0)
                addSegment(0, 50);
            if (GameState.pathCells[i] / GameState.gridColumns != (GameState.gridRows - 1))
                addSegment(1, 50);
            if (GameState.pathCells[i] % GameState.gridColumns != (GameState.gridColumns - 1))
                addSegment(2, 50);

            r = c = 0;
            // Retries until the neighbour is a free cell not yet on the path. Only on-grid
            // directions were offered, so next is always a valid index.
            while (!ok) {
                r = 0; c = 0;
                // 0: left
                // 1: down
                // 2: right
                dir = ActionControl.pickSegment();
                // r is the horizontal step and c the vertical one. For example, from cell 4 of a
                // 3-wide grid, down gives 4 + 3 = 7.
                if      (dir == 0) r = -1;
                else if (dir == 1) c = 1;
                else if (dir == 2) r = 1;

                int next = GameState.pathCells[i] + r + (c * GameState.gridColumns);
                // In the 3x4 grid with cells 9 and 10 blocked, cell 6 can only go down into 9
                // (blocked) or right into 7 (already on the path), so the pick loop below would
                // never end. A left step from 7 is therefore turned into a right step to 8.
                if ((GameState.difficulty == 1) && (GameState.pathCells[i] == 7) && (next == 6)) {
                    r = 1;
                    c = 0;
                    next = 8;
                }

                // the new position has to be a free stage that is NOT YET IN THE PATH
                if (GameState.cellValues[next] == 0) {

                    boolean inPath = false;

                    // if not FIRST stage
                    if (GameState.pathCells[i] != 0) {

                        // check if next stage is not in the path already
                        for (int k = 0; k < i; k++) {
                            if (GameState.pathCells[k] == next) {
                                inPath = true;
                                break;
                            }
                        }
                    }

                    if (!inPath) ok = true;
                }
            }

            BoardSetup.endSegments();

            ++i;
            GameState.pathCells[i] = GameState.pathCells[i - 1] + r + (c * GameState.gridColumns);
        }

        // operations
        ok = false;

        if (GameState.difficulty == 0) {
            BoardSetup.beginSegments(2);
            addSegment(0, 70);
            addSegment(1, 30);
        } else if (GameState.difficulty == 1) {
            BoardSetup.beginSegments(2);
            addSegment(0, 60);
            addSegment(1, 40);
        } else {
            BoardSetup.beginSegments(2);
            addSegment(0, 70);
            addSegment(1, 30);
        }

        while (!ok) {

            for (int k = 0; k < GameState.pathCells.length; k++) {
                // Blocked cells (-1) keep their value. Every other cell, including the last one
                // holding a rejected target, is refilled on each try.
                if (GameState.cellValues[k] >= 0) {
                    GameState.cellValues[k] = GameState.randomRange(1, 4);
                    GameState.cellOperations[k] = ActionControl.pickSegment();
                }
            }

            // This must follow the fill loop. Each try, the start and end cells are forced back to
            // value 0 with operation 5. The 0 on the last cell is what stops the walk below.
            GameState.cellValues[0] = 0;
            int val = GameState.cellValues[0];
            GameState.cellOperations[0] = 5;
            GameState.cellValues[GameState.cellValues.length - 1] = 0;
            GameState.cellOperations[GameState.cellValues.length - 1] = 5;

            // follow the path and calculate the solution value
            for (int k = 1; k < GameState.pathCells.length; k++) {
                // A value-0 cell here is the last cell, or cell 0 from a trailing unused entry.
                // Only this exit can set ok.
                if (GameState.cellValues[GameState.pathCells[k]] == 0) {
                    if (val >= 0) ok = true;
                    break;
                }

                int operand = GameState.cellValues[GameState.pathCells[k]];

                // a division has to give a whole number
                if (GameState.cellOperations[GameState.pathCells[k]] == 3 && val % operand != 0) {
                    ok = false;
                    break;
                }

                val = applyOperation(val, GameState.cellOperations[GameState.pathCells[k]], operand);
            }

            // the solution value has to stay within 1..100
            if (val < 1 || val > 100) ok = false;

            // Written even on a rejected try; the next try overwrites it.
            GameState.cellValues[GameState.cellValues.length - 1] = val;
        }

        BoardSetup.endSegments();
        // Read before cell 0 is set to -1 below, so the round starts from 0.
        GameState.currentValue = GameState.cellValues[0];
        GameState.enteredValue = 0;
        GameState.pathStep = 0;
        GameState.attemptsLeft = 2;

        GameState.cellValues[0] = -1;

        GameState.gamePhase = 0;

        BoardSetup.startRound();
        BoardSetup.setTimer(1, 2400);
        // With attemptsLeft at 2 this shows 3.
        GameState.scoreDisplay.update(1 + GameState.attemptsLeft, -1);

    }

    static void resetSprite(int i)
    {
        GameState.actors[i].reset(i);
        BoardSetup.playSound(GameState.actorSounds[i]);
    }

    public static void resetPendingState()
    {
        BoardSetup.setCommand(4, 0);
        GameState.backPressed    =   false;
        GameState.pendingCommand =   0;
    }

    public static void drawCenteredGlyphs(byte[] glyphs, int i, int j, int k)
    {
        // Each glyph takes its slot width plus a 1-pixel gap, and drawing starts half the total
        // left of i. Three glyphs of width 5 total 18, so drawing starts at i − 9. A negative
        // symbol is not drawn but still advances x.
        int totalWidth = 0;

        for (int n = 0; n < glyphs.length; n++)
        {
            totalWidth += getSlotWidth(symbolIndex(glyphs[n])) + 1;
        }

        int x = i - totalWidth / 2;

        for (int n = 0; n < glyphs.length; n++)
        {
            int symbol = symbolIndex(glyphs[n]);
            int width = getSlotWidth(symbol);

            if (symbol >= 0)
            {
                GameState.sprites[65].drawFrame(GameState.graphics, symbol, x, j, 0, 0, 0);
            }

            x += width + 1;
        }
    }

    public static void openMenu()
    {
        loadMenuItems(1, GameState.menuItems, 5);

        // A saved game disables both 203 and 204. Otherwise 203 is disabled unless flag 1406 is 1.
        if (BoardSetup.hasSavedGame())
        {
            ActionControl.setButtonEnabled(203, false);
            ActionControl.setButtonEnabled(204, false);
        } else if (GameState.flags[1406] != 1) {
            ActionControl.setButtonEnabled(203, false);
        }
        ActionControl.setButtonEnabled(205, true);

        ActionControl.refreshButtons();

        BoardSetup.setMenuLength(6);
        BoardSetup.showMenu(1, 6, 1, 16, 0, 2);

        GameState.backPressed = false;
        BoardSetup.setCommand(4, 0);
    }

    public static void updateBoard()
    {
        // BACK KEY
        if (GameState.backPressed)
        {
            BoardSetup.handleBack();
        }

        if (ActionControl.isQuitRequested())
            BoardSetup.changeState(10);

        accumulateTime();

        if (GameState.needsRefresh) {
            updateScroll();
            generateLevelMap();
            GameState.needsRefresh = false;
        }

        // The board has 7 rows. Even rows hold 6 cells and odd rows 5, with odd rows shifted half
        // a cell right. The cursor is row * 6 + column, from 0 to 41, and column 5 of an odd row
        // is never a real cell.
        int key;
        if ((key = GameState.readKey()) != -1) {
            if ((key == 3) && (!GameState.tileGrabbed)) {
                if (GameState.cursor > 0) {
                    BoardSetup.playSound(13);
                    GameState.cursor--;
                }

                // Stepping left from column 0 of an even row lands on the missing column 5 above,
                // which is skipped: 12 → 11 → 10.
                if (GameState.cursor/6%2 != 0) if ((GameState.cursor%6) == 5) --GameState.cursor;
            }
            if ((key == 4) && (!GameState.tileGrabbed)) {
                if (GameState.cursor < 41) {
                    BoardSetup.playSound(13);
                    GameState.cursor++;
                }

                // Likewise 10 → 11 → 12.
                if (GameState.cursor/6%2 != 0) if ((GameState.cursor%6) == 5) ++GameState.cursor;
            }
            if ((key == 2) && (!GameState.tileGrabbed)) {
                if (GameState.cursor+6 <= 41) {
                    BoardSetup.playSound(13);

                    if (GameState.cursor/6%2 == 0) {
                        // An odd row has no column 5, so down from column 5 of an even row lands
                        // on column 4: 5 → 10.
                        if ((GameState.cursor%6) == 5) GameState.cursor += 5;
                        else GameState.cursor += 6;
                    } else {
                        GameState.cursor += 6;
                    }
                }
            }
            if ((key == 1) && (!GameState.tileGrabbed)) {
                if (GameState.cursor-6 >= 0) {
                    BoardSetup.playSound(13);

                    if (GameState.cursor/6%2 == 0) {
                        // Up from column 5 of an even row lands on column 4 above: 17 → 10.
                        if ((GameState.cursor%6) == 5) GameState.cursor -= 7;
                        else GameState.cursor -= 6;
                    } else {
                        GameState.cursor -= 6;
                    }
                }
            }

            if ((key == 7) && (!GameState.tileGrabbed)) {
                // Diagonals follow the half-cell shift. Up-left is −7 from an even row and −6 from
                // an odd row.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor-6-1 >= 0) { BoardSetup.playSound(13); GameState.cursor -= 6+1; } }
                else { if (GameState.cursor-6 >= 0) { BoardSetup.playSound(13); GameState.cursor -= 6; } }
            }

            if ((key == 9) && (!GameState.tileGrabbed)) {
                // Up-right is −6 from an even row and −5 from an odd row.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor-6 >= 0) { BoardSetup.playSound(13); GameState.cursor -= 6; } }
                else { if (GameState.cursor-6+1 >= 0) { BoardSetup.playSound(13); GameState.cursor -= 6-1; } }
            }

            if ((key == 13) && (!GameState.tileGrabbed)) {
                // Down-left is +5 from an even row and +6 from an odd row.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor+6-1 <= 41) { BoardSetup.playSound(13); GameState.cursor += 6-1; } }
                else { if (GameState.cursor+6 <= 41) { BoardSetup.playSound(13); GameState.cursor += 6; } }
            }

            if ((key == 15) && (!GameState.tileGrabbed)) {
                // Down-right is +6 from an even row and +7 from an odd row.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor+6 <= 41) { BoardSetup.playSound(13); GameState.cursor += 6; } }
                else { if (GameState.cursor+6+1 <= 41) { BoardSetup.playSound(13); GameState.cursor += 6+1; } }
            }

            // move by "grabbed" tile
            if (GameState.tileGrabbed) {

                // While a tile is held, direction keys move the tile rather than the cursor. The
                // key becomes an offset through keyOffsets, or 0 if it has no entry.
                int p = GameState.cursor, q = mapKeyToIndex();

                // offset for the key, or ZERO if there is none
                int l = 0;
                for (int k = 0; k < GameState.keyOffsets.length; k++) {
                    if (GameState.keyOffsets[k][0] == q) {
                        l = GameState.keyOffsets[k][1];
                        break;
                    }
                }

                p += l;

                // check is "new position" is valid
                if (GameState.grabbedCell != -1)
                if (ActionControl.isValidMove(GameState.grabbedCell, p)) {
                    BoardSetup.playSound(13);

                    // Copy before clearing the source, or the tile value is lost. The cell at
                    // mergedRow, mergedColumn is cleared too, and the cursor follows the tile.
                    GameState.board[p / 6][p % 6] = GameState.board[GameState.grabbedCell / 6][GameState.grabbedCell % 6];
                    GameState.board[GameState.grabbedCell / 6][GameState.grabbedCell % 6] = 0;

                    GameState.board[GameState.mergedRow][GameState.mergedColumn] = 0;

                    GameState.grabbedCell = p;
                    GameState.cursor = p;
                }
            }

            // Toggles the hold; an empty cell cannot be picked up. The move branch above has
            // already run for this same key.
            if (key == 5) {
                // "grab" or release a tile
                if (GameState.tileGrabbed) {
                    GameState.grabbedCell = -1;
                    GameState.tileGrabbed = false;
                } else {

                    int p = GameState.cursor;

                    if (GameState.board[p / 6][p % 6] != 0) {
                        GameState.grabbedCell = p;
                        GameState.tileGrabbed = true;
                    }
                }
            }

            // check if ONLY ONE(1) tile is left on the board (odd rows hold 5 cells)
            int count = 0;
            // Counting stops at 2, since only exactly one matters. Any nonzero value counts here,
            // while the pair search only looks at positive values.
            countTiles:
            for (int q = 0; q < 7; q++)
                for (int p = 0; p < 6; p++) {
                    if ((q % 2 != 0) && (p == 5)) continue;
                    if (GameState.board[q][p] != 0)
                        if (++count > 1) break countTiles;
                }

            if (count == 1) GameState.result = 1;
            else {

                // check if SOMETHING can still be "mashed together"
                boolean stuck = true;
                findPair:
                for (int q = 0; q < 7; q++)
                    for (int p = 0; p < 6; p++) {
                        if ((q % 2 != 0) && (p == 5)) continue;
                        if (GameState.board[q][p] <= 0) continue;

                        int r, c, width, rtl;

                        r = q;
                        c = p;

                        // Neighbours are c−1 and c+1 in the same row, plus columns c+rtl−1 and
                        // c+rtl in the rows above and below. rtl is 1 on odd rows because they are
                        // shifted right.
                        width = r % 2 == 0 ? 6 : 5;
                        rtl = (r % 2 == 0 ? 0 : 1);

                        if (((c-1 >= 0) && (GameState.board[r][c-1] > 0)) || ((c+1 < width) && (GameState.board[r][c+1] > 0)) ||
                           ((c+rtl-1 >= 0) && (r-1 >= 0) && (GameState.board[r-1][c+rtl-1] > 0)) ||
                           ((c+rtl-1 >= 0) && (r+1 < 7) && (GameState.board[r+1][c+rtl-1] > 0)) ||
                           ((c+rtl < width) && (r-1 >= 0) && (GameState.board[r-1][c+rtl] > 0)) ||
                           ((c+rtl < width) && (r+1 >= 0) && (r+1 < GameState.board.length) && (GameState.board[r+1][c+rtl] > 0))
                          ) { stuck = false; break findPair; }
                    }
                // No positive tile has a positive neighbour, so the round is lost.
                if (stuck) GameState.result = -1;
            }
        }

        // Result screen 2 is shown for a win and 3 for a loss.
        if ((GameState.result == 1) || (GameState.result == -1)) {

            BoardSetup.changeState(9);
            GameState.resultScreen = GameState.result == 1 ? 2 : 3;
            GameState.gamePhase = 3;
            GameState.stateTimer = 0;
            return;
        }
    }

    public static void updateRound2()
    {
        if (GameState.backPressed)
            GameLogic.leaveScreen();

        // A pending refresh also leaves the screen.
        if (GameState.needsRefresh) {
            GameLogic.updateScroll();
            ActionControl.resetInput();
            GameLogic.leaveScreen();
            GameState.needsRefresh = false;
        }

        // Once answered, every frame switches to state 9 and no input is read.
        if (GameState.result != 0) {
            BoardSetup.changeState(9);
        } else {
            GameLogic.accumulateTime();

            if (GameState.isKeyPressed(3) && GameState.choice == 1) {
                BoardSetup.playSound(13);
                GameState.choice = 0;
            }
            if (GameState.isKeyPressed(4) && GameState.choice == 0) {
                BoardSetup.playSound(13);
                GameState.choice = 1;
            }
            // Key 11 counts only once hintTimer is 0. Confirming sets hintTimer 10 frames ahead.
            if (GameState.isKeyPressed(5) ||
              (GameState.isKeyPressed(11) && GameState.hintTimer == 0)) {
                GameState.chosenAnswer = GameState.choice + 1;
                GameState.hintTimer = (int) GameState.frameCounter + 10;

                int i = applyOperation(GameState.equation[0], GameState.equation[1], GameState.equation[2]);
                int j = GameState.equation[3];
                int k = GameState.equation[4];

                // Operation 4 on the right side leaves equation[4] standing alone.
                if (GameState.equation[5] != 4)
                    k = applyOperation(GameState.equation[4], GameState.equation[5], GameState.equation[6]);

                boolean flag = false;

                // For example, comparison 1 with i = 6 and k = 4 holds.
                switch (j) {
                case 0:
                    flag = i == k;
                    break;

                case 1:
                    flag = i > k;
                    break;

                case 2:
                    flag = i < k;
                    break;

                case 3:
                    flag = i != k;
                    break;

                default:
                    flag = false;
                    break;
                }

                // Answer 1 (left choice) wins when the relation holds, answer 2 (right choice)
                // when it does not.
                GameState.result = flag && GameState.chosenAnswer == 1 ||
                         !flag && GameState.chosenAnswer == 2 ? 1 : -1;
            }
        }

        if (ActionControl.isQuitRequested())
            BoardSetup.changeState(10);
    }

    public static int slotPosition(int i, int j)
    {
        // Each j uses a 4-wide block, with the selector at offset 2. Selector 0 cycles 12,13,14; 1
        // cycles 14,13,12; 2 cycles 9,10,11; 3 cycles 11,10,9. For example, j = 1 and animFrame =
        // 4 give index 2: 14 for selector 0, 12 for selector 1.
        switch (GameState.pieceData[i][(j << 2) + 2]) {
            case 0: return 12 + (j + GameState.animFrame) % 3;
            case 1: return 14 - (j + GameState.animFrame) % 3;
            case 2: return  9 + (j + GameState.animFrame) % 3;
            case 3: return 11 - (j + GameState.animFrame) % 3;
            default: return -1;
        }
    }

    private static void drawStatusPanel()
    {
        BoardSetup.drawBackground();
        drawTitleBar();
        drawTimer(-1);

        if (GameState.showBanner)
        {
            if (GameState.gamePhase == 0 || GameState.gamePhase == 2)
                GameState.drawMessage(String.valueOf(GameState.getText(473)), 35, false);
            else
            if (GameState.gamePhase == 1 || GameState.gamePhase == 3)
                GameState.drawMessage(String.valueOf(GameState.getText(474)), 35, false);
            GameState.textLayer.clear();

            // icons moving along an orbit
            for (int index = 0; index < 6; index++)
            {
                // Shift binds looser than +, so the whole sum plus 128 is shifted right by 8,
                // rounding to nearest. A sum of 2560 gives (2560 + 128) >> 8 = 10, so x = 130.
                int x = 120 + (GameState.sine(index * GameState.angleStep) * 80 - GameState.orbitOffset + 1 + (1 << 7) >> 8);
                int y = 190 + (GameState.sine(GameState.orbitPhase - (index * GameState.angleStep)) * 80 - GameState.orbitOffset + 1 + (1 << 7) >> 8);

                int icon = GameState.orbitIcons[index];
                // Icons with icon % 3 == 0 sit 28 right of the orbit point and the others 28 left.
                // Icon 7 is the exception: 5 left and 15 lower.
                int tx = x + (icon % 3 == 0 ? 28 : -28 - (icon == 7 ? -23 : 0));
                int ty = y + (icon == 7 ? 15 : 0);

                // Icons are 1-based, so icon 1 uses frame 23.
                GameState.drawSprite(46, 23 + icon - 1, tx, ty);
            }
        }
    }

    private static void paintOverlay()
    {
        switch (GameState.screenId)
        {
        default:
            break;

        case 15:
            GameState.sprites[66].drawFrame(GameState.graphics, GameState.panelFrame, GameState.panelX, GameState.panelY, 0, 0, 0);
            // Paints black strips above, below, left and right of the panel on the 240x320 screen
            // below y = 53, leaving only the panel visible.
            GameState.graphics.setColor(0);
            if (GameState.panelY > 53)
                GameState.graphics.fillRect(0, 53, 240, GameState.panelY - 53);

            GameState.graphics.fillRect(0, GameState.panelY + GameState.panelHeight, 240, 320 - GameState.panelY - GameState.panelHeight);

            if (GameState.panelX > 0)
                GameState.graphics.fillRect(0, GameState.panelY, GameState.panelX, GameState.panelHeight);

            if (GameState.panelX < GameState.panelMaxX)
                GameState.graphics.fillRect(GameState.panelX + GameState.panelWidth, GameState.panelY, 240 - GameState.panelX - GameState.panelWidth, GameState.panelHeight);

            return;

        case 13:
            // Effects are clipped to y 65 through 254.
            GameState.graphics.setClip(0, 65, 240, 190);
            for (int i = 0; i < GameState.effectCount; i++)
                drawSpriteFrame(66, 0, GameState.effectFrames[GameState.frameIndex], GameState.effectPositions[i][0], GameState.effectPositions[i][1]);

            return;

        case 29:
            for (int i = 0; i < GameState.sparkleCount; i++)
                drawSpriteFrame(66, 1, GameState.effectFrames[GameState.frameIndex], GameState.sparklePositions[i][0], GameState.sparklePositions[i][1]);

            break;
        }
    }

    public static boolean isMenuState()
    {
        for (int i = 0; i < GameState.menuScreens.length; i++)
            if (GameState.screenId == GameState.menuScreens[i]) {
                // Screen 69 counts as a menu only in phases 10 and 12.
                if (GameState.screenId == 69) {
                    if ((GameState.gamePhase == 10) || (GameState.gamePhase == 12)) return true;
                    return false;
                }
                return true;
            }

        return false;
    }

    private static int columnX(int i)
    {
        if (i < 0 || i >= 9) {
            return -1;
        }

        // Nine positions, in 64-pixel steps, give 40, 104, 168, 168, 168, 104, 40, 40, 104 for i =
        // 0..8. Anything else returns -1.
        int j = 40 + (i % 3 << 6);

        if (i == 3)
        {
            j = 168;
        }
        else
        if (i == 7)
        {
            j = 40;
        }
        else
        if (i > 3 && i < 7)
        {
            // Subtraction binds tighter than <<, so i = 5 gives 40 + (1 << 6) = 104.
            j = 40 + (3 - (i - 3) << 6);
        }
        else
        if (i == 8)
        {
            j = 104;
        }

        return j;
    }

    /**
     * Arrays hold x,y pairs, and any odd trailing value is ignored. Returns true only when both
     * endpoints of an edge pass isCollinear against an edge of the other polygon and the pair
     * passes rectsOverlap one way round. Null or empty input gives false.
     */
    public static boolean polygonsOverlap(int points1[], int points2[])
    {
        if (points1 == null || points2 == null)
            return false;

        for (int p = 0; p < points1.length >> 1; p++)
        {
            // Wraps to 0 so the last edge closes the polygon.
            int p1 = (p + 1) % (points1.length >> 1);

            for (int q = 0; q < points2.length >> 1; q++)
            {
                int q1 = (q + 1) % (points2.length >> 1);

                if (
                    (
                        isCollinear(
                            points1[p << 1], points1[(p << 1) + 1],
                            points2[q << 1], points2[(q << 1) + 1],
                            points2[q1 << 1], points2[(q1 << 1) + 1]) &&

                        isCollinear(
                            points1[p1 << 1], points1[(p1 << 1) + 1],
                            points2[q << 1], points2[(q << 1) + 1],
                            points2[q1 << 1], points2[(q1 << 1) + 1])
                    ) && (
                        (
                            rectsOverlap(
                                points1[p << 1], points1[(p << 1) + 1],
                                points2[q << 1], points2[(q << 1) + 1],
                                points2[q1 << 1], points2[(q1 << 1) + 1])

                                    &&

                            rectsOverlap(
                                points1[p1 << 1], points1[(p1 << 1) + 1],
                                points2[q << 1], points2[(q << 1) + 1],
                                points2[q1 << 1], points2[(q1 << 1) + 1])
                        ) ||

                        (
                            rectsOverlap(
                                points2[q << 1], points2[(q << 1) + 1],
                                points1[p << 1], points1[(p << 1) + 1],
                                points1[p1 << 1], points1[(p1 << 1) + 1])

                                    &&

                            rectsOverlap(
                                points2[q1 << 1], points2[(q1 << 1) + 1],
                                points1[p << 1], points1[(p << 1) + 1],
                                points1[p1 << 1], points1[(p1 << 1) + 1])
                        )
                    )
                )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void loadLevelTable()
    {
        int i;
        int last = GameState.levelTable.length - 1;

        // Row i applies when levelProgress is at least its start and below the next row's start.
        // The last row only bounds the one before it. If no row matches, rowCount and levelTarget
        // keep their earlier values.
        for (i = 0; i < last; i++)
        {
            if (GameState.levelProgress >= GameState.levelTable[i][0] && GameState.levelProgress < GameState.levelTable[i + 1][0])
            {
                GameState.rowCount = GameState.levelTable[i][1];
                GameState.levelTarget = GameState.levelTable[i][2];
                break;
            }
        }

        GameState.rowStates = null;
        GameState.rowStates = new int[GameState.rowCount][5];

        for (i = 0; i < GameState.rowCount; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                GameState.rowStates[i][j] = 0;
            }
        }

        GameState.shapeData = new int[8][];

        for (i = 0; i <= 7; i++)
        {
            GameState.shapeData[i] = GameState.sprites[48].getFrameData(i, (int[]) null, 0, -1);
        }

        GameState.levelComplete = false;
        GameState.elapsedTime = 0L;
    }
}
