import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class BoardSetup {

    public static void allocBuffers(int capacity) {
        GameState.slotCodes = new int[capacity];
        GameState.slotValues = new int[capacity];
        GameState.slotCount = 0;
    }

    private static void setSource(byte[] src) {
        GameState.source = src;
        GameState.sourcePos = 0;
    }

    /**
     * Sets up a round from the difficulty tier level / 33. Tier 0 gets 3 rows, tier 1 gets 4, and
     * tier 2 and up get 5. Columns are capped at 4.
     */
    private static void initRound() {
        int diff = GameState.level / 33;
        if (diff < 1) {
            GameState.rowCount = 3;
            GameState.spacingX = 30;
            GameState.spacingY = 30;
        } else if (diff < 2) {
            GameState.rowCount = 4;
            GameState.spacingX = 30;
            GameState.spacingY = 15;
        } else {
            GameState.rowCount = 5;
            GameState.spacingX = 30;
            GameState.spacingY = 8;
        }
        GameState.colCount = GameState.rowCount;
        if (GameState.rowCount > 4) {
            GameState.colCount = 4;
        }
        GameState.rowKinds = new int[GameState.rowCount];
        GameState.colOrder = new int[GameState.rowCount];
        for (int i = 0; i < GameState.rowCount; i++) {
            GameState.rowKinds[i] = GameState.randomInt(0, GameState.rowCount) % 4;
            if (i - 1 >= 0) {
                // Rerolls until this row's kind differs from the previous row, so adjacent rows
                // never share a kind.
                for (; GameState.rowKinds[i] == GameState.rowKinds[i - 1];
                        GameState.rowKinds[i] = GameState.randomInt(0, GameState.rowCount) % 4) {
                }
            }
        }
        GameState.pickIndex = GameState.randomInt(0, GameState.rowCount);
        GameState.pickKind = GameState.rowKinds[GameState.pickIndex];
        // Only the first colCount entries are filled and shuffled. With 5 rows, colOrder[4] stays
        // 0.
        for (int i = 0; i < GameState.colCount; i++) {
            GameState.colOrder[i] = i;
        }

        // make sure the picked kind appears among the columns
        int kind = GameState.pickKind;
        int[] order = GameState.colOrder;
        int target = kind;
        boolean found = false;
        int[] values = order;
        for (int j = 0; j < values.length && !found; j++) {
            int value = values[j];
            if (value == target) {
                found = true;
            }
        }
        if (!found) {
            // Overwrites one random column with pickKind, which drops the value that was in that
            // slot.
            int slot = GameState.randomInt(0, GameState.colCount);
            GameState.colOrder[slot] = GameState.pickKind;
        }
        for (int k = 0; k < GameState.colCount; k++) {
            int swap = GameState.randomInt(0, GameState.colCount);
            int tmp = GameState.colOrder[k];
            GameState.colOrder[k] = GameState.colOrder[swap];
            GameState.colOrder[swap] = tmp;
        }

        // Centres rowCount cells plus their gaps in a 240-pixel span. From level 66 on, the
        // vertical gaps get 7 extra pixels.
        GameState.startX = (240 - GameState.cellSize * GameState.rowCount - GameState.spacingY * (GameState.rowCount - 1)) >> 1;
        GameState.startY = (240 - GameState.cellSize * GameState.colCount - (GameState.spacingY + (GameState.level >= 66 ? 7 : 0)) * (GameState.colCount - 1)) >> 1;
        GameState.mode = 1;
        GameState.lastPick = -1;
        // Advances the shared generator by one value, which is discarded.
        GameState.random.nextInt();
        GameState.seedTime = 0L;
        GameState.counter = 0;
    }

    public static void drawBoard(int o) {
        // Draws a staggered 7 × 6 grid. Odd rows lose column 5 and shift right by half a step.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 6; j++) {
                if (i % 2 == 0 || j != 5) {
                    int y = 70 + i * (GameState.stepY + 1);
                    int x = GameState.originX + GameState.stepX * j + (i % 2 == 0 ? 0 : GameState.stepX >> 1);
                    ActionControl.drawFrame(x, y, GameState.grid[i][j], false);
                    if (GameState.showHints) {
                        int t = GameState.hintBase;
                        // Cell index runs row-major in six columns. For example, row 2, column 3
                        // is 15.
                        int c = j + i * 6;
                        int code = 0;
                        int dir = 0;

                        for (int n = 0; n < GameState.hintTable.length; n++) {
                            // Each hintTable entry holds a code and an offset from hintBase. The
                            // first entry that reaches this cell wins.
                            if (GameState.hintTable[n][1] + t == c) {
                                code = GameState.hintTable[n][0];
                                break;
                            }
                        }
                        if (code != 0) {
                            dir = code;
                        }

                        // Hints draw only next to a set hintBase.
                        if (dir != 0
                                && GameState.hintBase != -1
                                && ActionControl.isAdjacent(GameState.hintBase, c)) {
                            getFrame(GameState.frameOf(dir, GameState.hintFrame), x + 15, y + 13, 16);
                        }
                    }
                }
            }
        }

    }

    // returns the entry just below the top and leaves topValue on the current top
    public static int popValue() {
        // stackTop is left unchanged. It must be at least 1, or the read at index stackTop - 1
        // throws.
        GameState.stackTop--;
        int r = GameState.stack[GameState.stackTop];
        GameState.topValue = r;
        GameState.stackTop++;
        GameState.topValue = GameState.stack[GameState.stackTop];
        return r;
    }

    public static void checkQuit() {
        if (GameState.stage > 2 && (GameState.isPressed(11) || GameState.isPressed(5))) {
            sendEvent(23);
            GameState.screen = 3;
            queueAction(0);
        }
    }

    /**
     * Stores the local date and time for save slot 0 or 1 only when that slot's flag byte is at
     * least 1. Any other slot does nothing.
     */
    private static void storeDateTime(int slot) {
        switch (slot) {
            case 0:
                if (GameState.saveData[418] >= 1) {
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                    short year = (short) cal.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so January is stored as 0.
                    int month = cal.get(Calendar.MONTH);
                    int date = cal.get(Calendar.DATE);
                    int hour = ActionControl.combineHour(
                            cal.get(Calendar.HOUR),
                            cal.get(Calendar.AM_PM));
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
                    // The year takes two bytes, 569 and 570, so the month follows at 571.
                    GameState.writeShort(GameState.saveData, 569, year);
                    GameState.saveData[571] = (byte) month;
                    GameState.saveData[572] = (byte) date;
                    GameState.saveData[573] = (byte) hour;
                    GameState.saveData[574] = (byte) minute;
                    GameState.saveData[575] = (byte) second;
                    return;
                }
                return;

            case 1:
                if (GameState.saveData[1404] >= 1) {
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                    short year = (short) cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int date = cal.get(Calendar.DATE);
                    int hour = ActionControl.combineHour(
                            cal.get(Calendar.HOUR),
                            cal.get(Calendar.AM_PM));
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
                    GameState.writeShort(GameState.saveData, 1672, year);
                    GameState.saveData[1674] = (byte) month;
                    GameState.saveData[1675] = (byte) date;
                    GameState.saveData[1676] = (byte) hour;
                    GameState.saveData[1677] = (byte) minute;
                    GameState.saveData[1678] = (byte) second;
                    return;
                }
                return;

            default:
                return;
        }
    }

    public static void updateGame() {
        if (GameState.pendingFlag) {
            finishTurn();
        }
        if (GameState.resetFlag) {
            GameLogic.resetState();
            // The board is reset before its reference is dropped. resetFlag is cleared only after
            // new enemies are spawned.
            GameState.board.reset();
            GameState.board = null;
            GameLogic.spawnEnemies(GameState.level);
            GameState.resetFlag = false;
        }
        ActionControl.reset();
        if (GameState.mode == 1) {
            // Any non-zero pendingMode hands off to screen 9 and skips board and effect updates
            // for this frame.
            if (GameState.pendingMode != 0) {
                requestScreen(9);
            } else {
                switch (GameState.phase) {
                    case 1:
                        // Gravity adds 10 to the fall speed every frame, so the fall accelerates.
                        GameState.velocity += 10;
                        GameState.ballY += GameState.velocity;
                        boolean landed = false;
                        int dropHeight = GameState.sprites[67].height(10 + GameState.level / 33);
                        int ballWidth = GameState.sprites[67].width(4);
                        int ballHeight = GameState.sprites[67].height(4);
                        for (int i = 0; i < GameState.platformCount; i++) {
                            // A platform is skipped when ballY is outside the band from platform.y
                            // - dropHeight - ballHeight to platform.y, or when the horizontal test
                            // holds. The first platform not skipped wins.
                            if (GameState.ballY < GameState.platforms[i].y - dropHeight - ballHeight || GameState.ballY > GameState.platforms[i].y
                                    || GameState.ballX >= GameState.platforms[i].x - 35
                                    && GameState.ballX <= GameState.platforms[i].x + 35 - ballWidth / 2) {
                            } else {
                                // Snaps the ball onto the platform so the next frame starts from a
                                // fixed height.
                                GameState.ballY = GameState.platforms[i].y - ballHeight - dropHeight / 2;
                                landed = true;
                                break;
                            }
                        }
                        if (landed && GameState.phase == 1) {
                            GameState.phase = 2;
                            GameState.pendingMode = -1;
                        } else if (GameState.ballY + GameState.sprites[67].height(4) > 280 && GameState.phase == 1) {
                            GameState.phase = 3;
                            GameState.mover = new Sprite(GameState.sprites[67], 0, 0);
                            GameState.mover.setAnimation(0, 1);
                            GameState.mover.x = (240 - GameState.sprites[67].width(0)) >> 1;
                            GameState.mover.y = 250;
                            sendEvent(21);
                        }
                        break;
                    case 3:
                        if (GameState.mover != null) {
                            GameState.mover.animate(GameState.frameTime);
                        }
                        if (GameState.mover != null && GameState.mover.isDone()) {
                            GameState.pendingMode = 1;
                        }
                        break;
                }
                GameState.board.update();
                GameLogic.updateEffects();
                // Phase 0 only waits for key 5. The drop itself begins in phase 1 on the next
                // call.
                if (GameState.isPressedAt(5) && GameState.phase == 0) {
                    GameState.phase = 1;
                }
            }
        }
        // The timeout check runs every call, whatever the mode.
        if (ActionControl.hasTimedOut()) {
            requestScreen(10);
        }
    }

    private static void moveSelection() {
        int l = GameState.items.length;
        int i = GameState.readDirection();

        // The bounds checks stop the cursor at both ends, so the modulo never wraps it.
        if (i == 1 && GameState.cursor > 0) {
            GameState.cursor = (GameState.cursor - 1 + l) % l;
            ActionControl.updateSelection();
        }

        if (i == 2 && GameState.cursor < l - 1) {
            GameState.cursor = (GameState.cursor + 1) % l;
            ActionControl.updateSelection();
        }
    }

    public static void handleMenuInput() {
        GameState.showStatusText(true, 11);
        applyKeyEvent(11, GameState.frameTime);
        if (GameState.isPressedAt(11) || GameState.isPressedAt(5) || GameState.isPressedAt(18)) {
            // Only the low 28 bits of an id identify the item. Items 201 and 917 toggle flagA and
            // flagB, and keys 11, 5 and 18 all confirm.
            if ((GameState.ids[GameState.itemIndex] & 0xfffffff) == 201) {
                if (GameState.flagA) {
                    GameState.flagA = false;
                    refreshLowPowerMode();
                } else {
                    GameState.flagA = true;
                    ActionControl.setFlag(4, 1);
                }
            } else if ((GameState.ids[GameState.itemIndex] & 0xfffffff) == 917) {
                if (GameState.flagB) {
                    GameState.flagB = false;
                } else {
                    GameState.flagB = true;
                    refreshLowPowerMode();
                    sendEvent(23);
                }
            }
        }
        if (GameState.isPressedAt(19)) {
            setPendingMode();
        }
    }

    /**
     * Sprite 45 is released only when pendingLeave is set, before the screen switches to 25.
     */
    private static void leaveLevel() {
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setPendingScreen(25, -1);
        GameState.pendingFlag = false;
    }

    static int getSetting(int slot) {
        // Settings are two-byte words from 406. For example, slot 3 reads 412.
        return GameState.readWord(GameState.saveData, 406 + (slot << 1));
    }

    public static void addText(String text) {
        // The first text goes to text, and every later one overwrites text2. textCount keeps
        // counting.
        if (GameState.textCount == 0) {
            GameState.text = text;
        } else {
            GameState.text2 = text;
        }
        GameState.textCount++;
    }

    /**
     * Draws thousands, hundreds and tens; units are never drawn. Negatives become 0. Values below
     * 4000 use the digit frames from 11 and frame 21 at y 200, others use frames from 0 and frame
     * 10. For example, 3456 draws frames 11, 14, 21, 15, 16 at x 52, 83, 116, 130, 162.
     */
    public static void drawNumber(int i) {
        if (i < 0) {
            i = 0;
        }
        int j = i / 1000;
        int k = i / 100 % 10;
        int l = i / 10 % 10;
        // j is 10 only for 10000 to 10999. The two leading positions then draw frames 1 and 0.
        if (j == 10) {
            GameState.drawAt(51, (i < 4000 ? 11 : 0) + 1, 52, 160);
            GameState.drawAt(51, i < 4000 ? 11 : 0, 83, 160);
        } else {
            GameState.drawAt(51, i < 4000 ? 11 : 0, 52, 160);
            GameState.drawAt(51, (i < 4000 ? 11 : 0) + j, 83, 160);
        }
        GameState.drawAt(51, i < 4000 ? 21 : 10, 52 + (i < 4000 ? 64 : 63), 200);
        GameState.drawAt(51, (i < 4000 ? 11 : 0) + k, 52 + (i < 4000 ? 65 : 63) + 13, 160);
        GameState.drawAt(51, (i < 4000 ? 11 : 0) + l, 52 + (i < 4000 ? 66 : 63) + 13 + 31, 160);
    }

    public static void leaveSubMenu() {
        GameState.pendingFlag = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        GameState.lastKey = -1;
        setPendingScreen(25, -1);
    }

    /**
     * transitionCount -2 waits one call. -1 frees listed sprites and starts at 0. From 0 on, one
     * code is sent per call while transitionDelay is 0: first transitionA, then transitionB
     * indexed past transitionA's length.
     */
    public static void updateTransition() {
        if (GameState.transitionCount == -2) {
            GameState.transitionCount = -1;
            return;
        }
        if (GameState.transitionCount == -1) {
            GameState.transitionCount = 0;
            if (GameState.transitionList1 != null) {
                for (int i = 0; i < GameState.transitionList1.length; i++) {
                    if (GameState.transitionList1[i][0] == 0
                            && GameState.sprites[GameState.transitionList1[i][1]] != null
                            && (GameState.screen != 3 || GameState.transitionList1[i][1] != GameState.selectedIndex[GameState.focus])) {
                        int code = ActionControl.getCode(GameState.transitionList1[i][0] != 0 ? 1 : 0, GameState.transitionList1[i][1]);
                        // Only codes at or past the fixed frameSizes table are freed through
                        // Sprite2.
                        if (code != -1 && code >= Assets.frameSizes.length) {
                            Sprite2.free(code);
                        }
                        GameState.sprites[GameState.transitionList1[i][1]].reset();
                        GameState.sprites[GameState.transitionList1[i][1]] = null;
                    }
                }

            }
            if (GameState.transitionList2 != null) {
                for (int i = 0; i < GameState.transitionList2.length; i++) {
                    if (GameState.transitionList2[i][0] == 0
                            && GameState.sprites[GameState.transitionList2[i][1]] != null) {
                        int code = ActionControl.getCode(GameState.transitionList2[i][0] != 0 ? 1 : 0, GameState.transitionList2[i][1]);
                        if (code != -1 && code >= Assets.frameSizes.length) {
                            Sprite2.free(code);
                        }
                        GameState.sprites[GameState.transitionList2[i][1]].reset();
                        GameState.sprites[GameState.transitionList2[i][1]] = null;
                    }
                }

            }
            return;
        }
        try {
            if (GameState.transitionDelay == 0) {
                if (GameState.transitionA != null
                        && GameState.transitionCount < GameState.transitionA.length) {
                    ActionControl.sendCode(GameState.transitionA[GameState.transitionCount][0],
                            GameState.transitionA[GameState.transitionCount][1]);
                } else if (GameState.transitionB != null
                        && GameState.transitionCount >= GameState.transitionA.length
                        && GameState.transitionCount < GameState.transitionEnd) {
                    ActionControl.sendCode(GameState.transitionB[GameState.transitionCount - GameState.transitionA.length][0],
                            GameState.transitionB[GameState.transitionCount - GameState.transitionA.length][1]);
                }
                GameState.transitionCount++;
                if (GameState.transitionCount >= GameState.transitionEnd) {
                    GameState.resetAll();
                    GameState.transitionIndex = -1;
                    GameState.transitionDone = true;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Copies each entry to its own array of 5 plus sizeOf(type) shorts, so later edits touch
     * layerCopy only.
     */
    static void loadLayer(int idx) {
        for (int i = GameState.layerData[idx].length - 1; i >= 0; i--) {
            int datalen = 5 + sizeOf(GameState.layerData[idx][i][0]);
            GameState.layerCopy[idx][i] = new short[datalen];
            for (int j = datalen - 1; j >= 0; j--) {
                GameState.layerCopy[idx][i][j] = GameState.layerData[idx][i][j];
            }
        }
        ActionControl.resetLayer(idx);
        for (int i = 0; i < GameState.layerCopy[idx].length; i++) {
            // Each type-204 entry gets the next id at index 18 and 1 at index 19, in index order.
            // Such entries need at least 20 shorts.
            if (GameState.layerCopy[idx][i][0] == 204) {
                GameState.layerCopy[idx][i][18] = (short) GameState.nextId;
                GameState.layerCopy[idx][i][19] = 1;
                GameState.nextId++;
            }
        }
        drawSpriteEntries(idx);
    }

    public static void leaveOptions() {
        GameState.pendingFlag = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setPendingScreen(25, -1);
    }

    public static void confirmChoice() {
        if (GameState.isPressed(11) || GameState.isPressed(5)) {
            refreshLowPowerMode();
            // When mode2 is 3, action 69 replaces the chosen option's action and no sound plays.
            if (GameState.mode2 == 3) {
                queueAction(69);
            } else {
                queueAction(GameState.options[GameState.option]);
                ActionControl.playSound();
            }
            initLevelState();
            GameState.confirmed = true;
        }
    }

    public static void startLevel() {
        // Event 23 is skipped when arriving from actions 68, 85 or 58.
        if (GameState.lastAction != 68 && GameState.lastAction != 85 && GameState.lastAction != 58) {
            sendEvent(23);
        }
        GameLogic.setItems(2, GameState.labels2, 7);
        if (GameState.mode2 == 1 || GameState.mode2 == 3 || GameState.mode2 == 4) {
            ActionControl.drawSelection(30, true);
        }
        ActionControl.clearSelection();
        loadLayer(9);
        setupFrameSequence(2, 9, 1, 7, 0, 2);
        // Centres itemCount 40-pixel items in 320. For example, 7 items give (320 - 280) / 2 = 20.
        GameState.offsetX = (320 - GameState.itemCount * 40) >> 1;
        GameState.pendingFlag = false;
        setPendingScreen(4, -1);
        // Restores the remembered item when slots[2] holds one, otherwise starts at 0.
        GameState.itemIndex = GameState.slots[2] > -1 ? GameState.slots[2] : 0;
    }

    public static void routeAfterSelect() {
        // Selection bytes start at 578. There are five per focus, or a fixed block at +36 when
        // mode2 is 2. A value of 2 routes to screen 4.
        int base = GameState.mode2 == 2 ? 36 : GameState.focus * 5;
        if (GameState.saveData[base + 578 + GameState.itemIndex] == 2) {
            setPendingScreen(4, 0);
            return;
        }
        setPendingScreen(-1, 0);
    }

    public static void updateTimer() {
        // Frames at or above timerLimit are not charged to the timer.
        if (GameState.frameTime < GameState.timerLimit) {
            GameState.timeLeft -= GameState.frameTime;
        }
        if (GameState.timerOver) {
            // While timerOver is set, timeLeft is held at 50000.
            GameState.timeLeft = 50000L;
        }
    }

    public static void drawItemList() {
        drawBackground(0);
        drawFrames(22);
        showStatusText(true, 202);
        for (int i = 0; i < GameState.itemCount; i++) {
            String s = GameState.getString(GameState.ids[i]);
            if (s == null) {
                s = "null";
            }
            s += " : ";
            // These items show strings 206 or 207, depending on the same flags the menu toggles.
            if (GameState.ids[i] == 917) {
                String s1 = GameState.getString(GameState.flagB ? 206 : 207);
                if (s1 == null) {
                    s1 = "null";
                }
                s += s1;
            }
            if (GameState.ids[i] == 201) {
                String s2 = GameState.getString(GameState.flagA ? 206 : 207);
                if (s2 == null) {
                    s2 = "null";
                }
                s += s2;
            }
            drawText(s, 180, 80 + i * 45 + 8, 16);
        }

    }

    /**
     * Picks a map for this level band and parses it into mapRows. Levels 0 to 9 draw from maps 0
     * to 14, levels 10 to 19 from 15 to 29, and so on. The map never repeats lastMap unless
     * timerOver forces mapSeed.
     */
    public static void buildLevelMap() {
        GameState.startRow = 0;
        int low = (GameState.level / 10) * 15;
        int high = low + 14;
        int map = GameState.randomInt(low, high + 1);
        for (; map == GameState.lastMap; map = GameState.randomInt(low, high + 1)) {
        }
        if (GameState.timerOver) {
            if (GameState.mapIndex != -1) {
                GameState.mapSeed++;
            }
            map = GameState.mapSeed;
        }
        GameState.lastMap = map;
        GameState.mapData = sliceBytes(GameState.mapSource, GameState.mapOffset, map);
        // Each record is 14 bytes, read as seven shorts, and trailing bytes short of a full record
        // are ignored. Column 0 is always 1 and column 8 starts at 0.
        GameState.mapRows = new int[GameState.mapData.length / 14][10];
        int pos = 0;
        Vector vector = new Vector();
        GameState.countA = 0;
        GameState.countB = 0;
        GameState.countC = 0;
        GameState.countD = 0;
        GameState.mapRight = 320;
        // One roll serves the whole map, so every non-type-2 row leans toward either low or high
        // values of column 1.
        int roll = GameState.randomInt(0, 100);
        for (int row = 0; row < GameState.mapRows.length; row++) {
            GameState.mapRows[row][9] = GameLogic.readShort(GameState.mapData, pos);
            pos += 2;
            // Column 2 is scaled by 5/4 in truncating steps, then offset. For example, 40 gives
            // 200/2/2 - 27 = 23.
            GameState.mapRows[row][2] = (GameLogic.readShort(GameState.mapData, pos) * 5) / 2 / 2 - 27;
            pos += 2;
            GameState.mapRows[row][3] = GameLogic.readShort(GameState.mapData, pos);
            if (row == 0) {
                GameState.mapMin = GameState.mapRows[row][3];
                GameState.mapMax = GameState.mapRows[row][3];
            }
            if (GameState.mapMin > GameState.mapRows[row][3]) {
                GameState.mapMin = GameState.mapRows[row][3];
            }
            if (GameState.mapRows[row][3] > GameState.mapMax) {
                GameState.mapMax = GameState.mapRows[row][3];
            }
            pos += 2;
            GameState.mapRows[row][4] = GameLogic.readShort(GameState.mapData, pos);
            if (GameState.mapRows[row][4] == 1) {
                GameState.startRow = row;
            }
            pos += 2;
            GameState.mapRows[row][0] = 1;
            GameState.mapRows[row][5] = GameLogic.readShort(GameState.mapData, pos);
            if (GameState.mapRows[row][5] == 2) {
                GameState.mapRows[row][1] = 4;
                // The last type-2 row sets mapBottom. With no type-2 rows it keeps its value from
                // the previous map.
                GameState.mapBottom = GameState.mapRows[row][3] - 35;
            } else {
                if (roll < 50) {
                    GameState.mapRows[row][1] = GameState.randomInt(0, 4 - GameState.level / 33);
                } else {
                    GameState.mapRows[row][1] = GameState.randomInt(GameState.level / 33, 4);
                }
                // This compares against the already lowered mapRight, so it ends as some column-3
                // value minus 50, not strictly the minimum. It is lowered by 50 again at 611, so
                // with no type-1 rows it ends at 270.
                if (GameState.mapRows[row][5] == 1 && GameState.mapRows[row][3] < GameState.mapRight) {
                    GameState.mapRight = GameState.mapRows[row][3] - 50;
                }
            }
            pos += 2;
            if (GameState.mapRows[row][5] == 2) {
                // keep rows of type 2 sorted by column 2
                int at;
                // The insertion stops only at a strictly greater column 2, so equal values keep
                // their row order.
                for (at = 0; at < vector.size(); at++) {
                    int[] entry = (int[]) vector.elementAt(at);
                    if (GameState.mapRows[row][2] < entry[1]) {
                        break;
                    }
                }

                vector.insertElementAt(new int[]{
                    row, GameState.mapRows[row][2]
                }, at);
            }
            if (GameState.mapRows[row][5] == 1) {
                GameState.countA++;
            }
            GameState.mapRows[row][6] = GameLogic.readShort(GameState.mapData, pos);
            pos += 2;
            GameState.mapRows[row][7] = GameLogic.readShort(GameState.mapData, pos);
            pos += 2;
            GameState.mapRows[row][8] = 0;
        }

        // This centres the column-3 span before it is added to every row. For example, mapMin 150
        // and mapMax 250 give (320 - 250 - 20 - 26) / 2 = 12. mapMin, mapMax and mapRight keep
        // their unshifted values.
        int shift = 320 - GameState.mapMax - 20 - (GameState.mapMin - 53 - 71);
        shift >>= 1;
        for (int r = 0; r < GameState.mapRows.length; r++) {
            GameState.mapRows[r][3] += shift;
        }

        GameState.sortedRows = new int[vector.size()];
        for (int n = 0; n < GameState.sortedRows.length; n++) {
            GameState.sortedRows[n] = ((int[]) vector.elementAt(n))[0];
        }

        GameState.mode = 0;
        GameState.mapRight -= 50;
        GameState.mapSpeed = GameState.randomInt(40, 81);
        GameState.mapLeft = (GameState.mapBottom - GameState.mapRight) / 2 + 10;
        GameState.mapTop = 30;
        GameState.mapBottomY = GameState.mapRight;
        GameState.seedTime = 0L;
        int count = GameState.sortedRows.length;
        int type = 0;
        // countC is chosen by the number of type-2 rows. Any count not listed, such as 0, 1 or
        // above 10, leaves type 0.
        switch (count) {
            case 2:
                type = 0;
                break;
            case 3:
            case 4:
                type = 1;
                break;
            case 5:
            case 6:
                type = 2;
                break;
            case 7:
            case 8:
                type = 3;
                break;
            case 9:
                type = 4;
                break;
            case 10:
                type = 2;
                break;
        }
        GameState.countC = type;
    }

    public static void drawHeader() {
        int frame;
        // The animation frame is capped at 6.
        if ((frame = GameState.animFrame) > 6) {
            frame = 6;
        }
        String s;
        int x;
        int y;
        int anchor;
        if (GameState.screen != 5) {
            drawPanel(36, 0, 3, 3, frame);
            // Centres sprite 42's frame for the focus inside sprite 36's frame 0, then offsets
            // both by 3.
            int dx = (GameState.sprites[36].width(0) - GameState.sprites[42].width(GameState.focus)) >> 1;
            int dy = (GameState.sprites[36].height(0) - GameState.sprites[42].height(GameState.focus)) >> 1;
            GameState.drawAt(42, GameState.focus, dx + 3, dy + 3);
            String title = GameState.getString(Assets.titleIds[GameState.option]);
            s = title == null ? "null" : title;
            x = 65;
            y = 23;
            anchor = 8192;
        } else {
            GameLogic.drawBackdrop(15, 34);
            String title = GameState.getString(GameState.screen != 5 ? Assets.titleIds[GameState.option] : 798);
            s = title == null ? "null" : title;
            x = GameState.screen != 5 ? 65 : 120;
            y = 23;
            anchor = GameState.screen != 5 ? 4097 : 4112;
        }
        drawText(s, x, y, anchor);
        GameLogic.drawSoftKeys();
        if (GameState.screen == 5) {
            return;
        }
    }

    private static void leaveHelp() {
        GameState.pendingFlag = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setPendingScreen(25, -1);
    }

    public static void leaveScores() {
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setPendingScreen(25, -1);
        GameState.pendingFlag = false;
    }

    static void setSpriteValue(int layer, int idx, int pos, int v) {
        // v is truncated to a short, so values outside -32768 to 32767 wrap.
        GameState.layerCopy[layer][idx][pos] = (short) v;
    }

    /**
     * Tier i / 33 sets 9, 16 or 25 slots, the squares of 3, 4 and 5. The limit is 1000, 1500 or
     * 3000; for example, i = 40 gives 1000 + 500 = 1500.
     */
    public static void layoutLevel(int i) {
        GameState.boxX = (240 - GameState.sprites[60].width(0 + i / 33)) >> 1;
        GameState.boxY = 35 + ((325 - GameState.sprites[60].height(0 + i / 33)) >> 1);
        GameState.labelX = GameState.boxX + ((37 - GameState.sprites[60].width(3 + (i / 33) * 11)) >> 1);
        if (i >= 33 && i < 66) {
            // The middle tier's label sits 11 pixels down from the box, the others 14.
            GameState.labelY = GameState.boxY + 11 - GameState.sprites[60].height(3 + (i / 33) * 11);
        } else {
            GameState.boxY = GameState.boxY;
            GameState.labelY = GameState.boxY + 14 - GameState.sprites[60].height(3 + (i / 33) * 11);
        }
        GameState.curCount = 0;
        if (i < 33) {
            GameState.slotTotal = 9;
        } else if (i < 66) {
            GameState.slotTotal = 16;
        } else {
            GameState.slotTotal = 25;
        }
        GameState.curSlot = 0;
        GameState.slotA = new int[GameState.slotTotal];
        GameState.slotB = new int[GameState.slotTotal];
        if (i >= 66) {
            GameState.limit = 3000;
            for (int j = 0; j < GameState.slotTotal; j++) {
                GameState.slotB[j] = 0;
                GameState.slotA[j] = 0;
            }

            GameLogic.pickObstacles();
        } else {
            GameState.limit = 1000 + 500 * (i / 33);
            for (int k = 0; k < GameState.slotTotal; k++) {
                GameState.slotB[k] = 0;
                GameState.slotA[k] = 0;
            }

            GameLogic.pickObstacles();
        }
        GameState.mode = 0;
        GameState.curFlag = 0;
        GameLogic.stopPlay();
    }
}
