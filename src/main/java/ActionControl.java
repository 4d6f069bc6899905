import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

/**
 * The action layer and its helpers, all static: the flags of menu items, the layer buffers, sheet
 * loading, the queued screen requests, sound requests, the session clock, dates, the player and the
 * set-ups that the mini-game states run on entry. An instance is a pool of Cells for one mini-game
 * (new ActionControl(type, capacity), then allocate).
 */
final class ActionControl {

    // ---- the pool of cells ----

    private final Cell[] pool;
    private int used;

    /** A pool of capacity cells for the objects of type type (its cells repeat the type). */
    ActionControl(int type, int capacity) {
        pool = new Cell[capacity];
    }

    /** Hands out the next cell of the pool, set to the given type and values; a full pool starts over. */
    Cell allocate(int type, int x, int y, int kind) {
        if (used >= pool.length) {
            used = 0;
        }
        Cell cell = pool[used++] = new Cell();
        cell.set(type, x, y, kind, 0);
        return cell;
    }

    /** Gives every cell back to the pool. */
    void clear() {
        used = 0;
    }

    /** Draws the cells handed out, each as its frame (Cell.setFrame) at its place. */
    void paint() {
        for (int i = 0; i < used; i++) {
            Cell cell = pool[i];
            SpriteSheet sheet = GameState.sprites[cell.sheet];
            if (sheet != null) {
                sheet.drawFrame(GameState.graphics, cell.frame, cell.x, cell.y, 0, 0, 0);
            }
        }
    }

    // ---- item flags (menu entries) ----

    /** Flags of menu items by text id, set before the item list is shown and applied to it by applyActions. */
    private static Hashtable itemFlags = new Hashtable();

    /** Marks item id as off (true) or on (false) in the next list the flags are applied to. */
    static void setAction(int id, boolean off) {
        itemFlags.put(new Integer(id), off ? Boolean.TRUE : Boolean.FALSE);
    }

    static void setButtonEnabled(int id, boolean enabled) {
        setAction(id, !enabled);
    }

    /**
     * Applies the flags to the current item list: an item that is off carries the top bit, which
     * the list paint draws with the alternate frames and which hides the select soft key. The flags
     * are used up.
     */
    static void applyActions() {
        for (int k = 0; k < GameState.itemCount; k++) {
            Boolean off = (Boolean) itemFlags.get(new Integer(GameState.itemsCopy[k] & 0xFFFFFFF));
            if (off != null) {
                if (off.booleanValue()) {
                    GameState.itemsCopy[k] |= 0x80000000;
                } else {
                    GameState.itemsCopy[k] &= 0x7FFFFFFF;
                }
            }
        }
        resetActions();
    }

    static void resetActions() {
        itemFlags.clear();
    }

    // ---- layers and sheets ----

    /** Starts a new set of layers: text buffers are numbered from 0 again, and the item flags go on the list. */
    static void clearLayers() {
        GameState.nextId = 0;
        applyActions();
    }

    /**
     * The layer has just been copied from its data. Nothing is left to reset here: loadLayer
     * numbers its text entries next and builds their buffers afresh.
     */
    static void resetLayer(int idx) {
    }

    /**
     * Loads a sheet: group 0 is sprites[id], group 14 is sprites[id + 46] (as in releaseSprite).
     * Group 1 is layer set id, read from the layer file (data file 3) by BoardSetup.loadSprites.
     */
    static void loadSheet(int group, int id) {
        if (group == 1) {
            GameState.loadDataFile(3);
            BoardSetup.loadSprites(id, false);
            return;
        }
        int slot = getCode(group == 0 ? 0 : 1, id);
        GameState.sprites[slot] = GameState.createSprite(slot, GameState.sheetVariant, true, true);
    }

    /** The cache code of a sheet: its slot in sprites[] (kind 0: id, kind 1: id + 46). */
    static int getCode(int kind, int id) {
        return kind == 0 ? id : id + 46;
    }

    static int nextByte() {
        return GameState.source[GameState.sourcePos++] & 0xFF;
    }

    // ---- drawing ----

    /** Back to drawing on the whole screen. */
    static void resetClip() {
        GameState.graphics.setClip(0, 0, 240, 320);
    }

    /** A line in the current colour; a bold line is two pixels wide. */
    static void drawLine(int x1, int y1, int x2, int y2, boolean bold) {
        Graphics g = GameState.graphics;
        g.drawLine(x1, y1, x2, y2);
        if (bold) {
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
        }
    }

    // ---- screens and dialogs ----

    /** Queued action type 1: state s replaces the top of the state stack and is entered. */
    static void startScreen(int s) {
        GameState.previousState = GameState.state;
        GameState.state = s;
        GameState.stateStack[GameState.stateStackTop] = s;
        GameState.screenValues[GameState.stateStackTop] = 0;
        BoardSetup.enterState();
        GameState.screenStartTime = System.currentTimeMillis();
    }

    /** Queued action type 4: the state stack is emptied and state s is entered as its only entry. */
    static void openMenu(int s) {
        GameState.stateStackTop = 0;
        startScreen(s);
    }

    /** Opens the yes/no dialog (state 68) with dialog id over the current state; the reply goes to handleDialogChoice. */
    static void postEvent(int id, int arg) {
        GameState.dialogId = id;
        GameState.selectedCommand = id;
        GameState.messageId = id;
        GameState.pendingActionType = 2;
        GameState.pendingActionArg = 68;
        GameState.repaintRequested = true;
    }

    // ---- sound ----

    /** Starts music id; loops 1 repeats it. Does nothing while music is off. */
    static void playMusic(int id, int loops) {
        if (!GameState.musicEnabled) {
            return;
        }
        Effects.play(id);
    }

    // ---- the session clock ----

    /** Per-frame step of a mini-game: its countdown timers run down by the frame's time. */
    static void update() {
        for (int i = 0; i < GameState.timers.length; i++) {
            if (GameState.timers[i] > 0) {
                GameState.timers[i] -= GameState.frameTime;
            }
        }
    }

    /** The session's time is up (the mini-games then request state 10). */
    static boolean hasTimedOut() {
        return GameState.timeLeft <= 0L;
    }

    // ---- full version (store stand-in) ----

    /*
     * STAND-IN for the store: there is no store on this host, so the game is never the paid full
     * version and no product is ever unlocked. The checks stay in force; nothing passes them.
     */
    static boolean isFullVersion() {
        return false;
    }

    /** Store stand-in: no product is unlocked (see above). */
    static boolean isUnlocked(int productId) {
        return false;
    }

    /** Store stand-in: a purchase cannot be made here, so none succeeds. */
    static boolean requestPurchase(int productId) {
        return false;
    }

    /** The unlock offer may be shown: only for the full version or an unlocked product (both store checks). */
    static boolean isAvailable(int id) {
        return isFullVersion() || isUnlocked(id);
    }

    // ---- dates ----

    static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /** Calendar.HOUR (0-11) and Calendar.AM_PM together as an hour of the day, 0-23. */
    static int combineHour(int hour, int amPm) {
        return hour + (amPm == Calendar.PM ? 12 : 0);
    }

    /** Today's day of the month. */
    static int getDayOfMonth() {
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);
    }

    /** The time of day as one of eight three-hour slots, 0-7. */
    static int getSlot() {
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY) / 3;
    }

    /** A play time in ms as h:mm:ss. */
    static String formatTime(long ms) {
        long s = ms / 1000L;
        long m = s / 60L % 60L;
        long sec = s % 60L;
        return (s / 3600L) + ":" + (m < 10L ? "0" : "") + m + ":" + (sec < 10L ? "0" : "") + sec;
    }

    // ---- random ----

    /** A value drawn from the segments added with GameLogic.addSegment: each has a chance in proportion to its weight. */
    static int pickWeighted() {
        int r = GameState.randomInt(0, GameState.segTotal[GameState.segCount - 1]);
        for (int i = 0; i < GameState.segCount; i++) {
            if (r < GameState.segTotal[i]) {
                return GameState.segLength[i];
            }
        }
        return GameState.segLength[GameState.segCount - 1];
    }

    /** A random value from 0 to 100. */
    static int nextRandom() {
        return GameState.randomInt(0, 101);
    }

    // ---- boards ----

    /** Two cells of the 6-wide staggered board (odd rows shifted half a cell right) touch. */
    static boolean isAdjacent(int a, int b) {
        int ra = a / 6;
        int rb = b / 6;
        int dx = (2 * (b % 6) + (rb & 1)) - (2 * (a % 6) + (ra & 1));
        int dy = rb - ra;
        return (dy == 0 && (dx == 2 || dx == -2)) || ((dy == 1 || dy == -1) && (dx == 1 || dx == -1));
    }

    /**
     * A held tile may jump from cell from over a neighbouring tile to the empty cell to behind it
     * on the staggered board. The tile jumped over is left in mergedRow, mergedColumn.
     */
    static boolean isValidMove(int from, int to) {
        if (to < 0 || to > 41 || to == from) {
            return false;
        }
        int rf = from / 6;
        int rt = to / 6;
        // Odd rows have no sixth cell.
        if ((rt & 1) == 1 && to % 6 == 5) {
            return false;
        }
        int xf = 2 * (from % 6) + (rf & 1);
        int xt = 2 * (to % 6) + (rt & 1);
        int dy = rt - rf;
        int dx = xt - xf;
        if (!((dy == 0 && (dx == 4 || dx == -4)) || ((dy == 2 || dy == -2) && (dx == 2 || dx == -2)))) {
            return false;
        }
        int rm = (rf + rt) / 2;
        int cm = ((xf + xt) / 2 - (rm & 1)) / 2;
        if (GameState.grid[rt][to % 6] != 0 || GameState.grid[rm][cm] <= 0) {
            return false;
        }
        GameState.mergedRow = rm;
        GameState.mergedColumn = cm;
        return true;
    }

    /** The index of the node with id id (nodes[i][0]), -1 for none. */
    static int nodeIndexOf(int id) {
        if (id == -1) {
            return -1;
        }
        for (int i = 0; i < GameState.nodes.length; i++) {
            if (GameState.nodes[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    // ---- the player and scores ----

    /** The character of the current category: its slot (sheet 9 is drawn in the slot's variant, state 67). */
    static int currentCharacter() {
        return GameState.slotIndex;
    }

    /** The player's level, 0-100: the mean skill over the mini-game slots (each 0-1000), tenths dropped. */
    static int playerLevel() {
        int sum = 0;
        for (int i = 0; i < GameState.skillLevels.length; i++) {
            sum += GameState.skillLevels[i];
        }
        return sum / GameState.skillLevels.length / 10;
    }

    static int getScore() {
        return GameState.score;
    }

    /** The name entered in the profile: up to six characters from save byte 1022, -1 ends it. */
    static String readPlayerName() {
        StringBuffer name = new StringBuffer();
        for (int k = 0; k < 6 && GameState.saveData[1022 + k] != -1; k++) {
            name.append((char) (GameState.saveData[1022 + k] & 0xFF));
        }
        return name.toString();
    }

    /** Marks the achievements whose bits are set in mask as reached. */
    static void unlock(int mask) {
        for (int k = 0; k < GameState.achieved.length; k++) {
            if ((mask & (1 << k)) != 0) {
                GameState.achieved[k] = 1;
            }
        }
    }

    /** Unlocked mini-games out of all of them, as "n/total". */
    static String getUnlockedLabel() {
        return BoardSetup.countUnlocked() + "/" + (Assets.defaultLevels.length + Assets.levelInfo.length);
    }

    static String getVersionNumber() {
        return GameState.midlet.getAppProperty("MIDlet-Version");
    }

    // ---- set-ups of states ----

    /** A category is entered (state 4) or a mini-game loaded (the loader in mode 3): the session's score, streak and answer counts start again, and its clock is full. */
    static void resetLevelState() {
        GameState.score = 0;
        GameState.rawScore = 0;
        GameState.levelScore = 0;
        GameState.combo = 0;
        GameState.maxCombo = 0;
        GameState.correctCount = 0;
        GameState.wrongCount = 0;
        GameState.fastCount = 0;
        GameState.slowCount = 0;
        GameState.normalCount = 0;
        GameState.elapsed = 0L;
        // The session length that resetLevel gives timeLimit.
        GameState.timeLeft = 100000L;
    }

    /** State 8: the loading overlay names the chosen mini-game (message 416 + its info entry, as in state 4). */
    static void initWorkbox() {
        GameState.messageIndex = GameState.slotInfo[GameState.slotIndex][1];
        GameState.messageFrame = 0;
    }

    /** State 12: the strip and the left, right and action buttons on sheet 54; no centre button. */
    static void resetTurn() {
        GameState.stripX = 0;
        GameState.leftButton = new Sprite(GameState.sprites[54], 40, 290);
        GameState.leftButton.frame = 0;
        GameState.rightButton = new Sprite(GameState.sprites[54], 200, 290);
        GameState.rightButton.frame = 1;
        GameState.actionButton = new Sprite(GameState.sprites[54], 120, 290);
        GameState.actionButton.frame = 2;
        GameState.centerButton = null;
        GameState.centerEnabled = false;
        GameState.outcome = 0;
        GameState.result = 0;
        GameState.phase = 0;
    }

    /** State 13: an empty 5 x 3 block grid on sheet 55, centred by the neck and head offsets, one block apart. */
    static void initNeckBlocks() {
        GameState.gridId = 55;
        GameState.tileGrid = new int[5][3];
        GameState.gridOffsetX = GameState.neckOffset;
        GameState.gridOffsetY = GameState.headOffset;
        GameState.tileSpacing = GameState.blockSize;
    }

    /** State 13: the stage starts with nothing collected; the reward shows once every cell is filled. */
    static void startNeckStage() {
        GameState.collected = 0;
        GameState.target = 15;
        GameState.rewardIndex = 0;
        GameState.subState = 0;
        GameState.result = 0;
        GameState.phase = 0;
    }

    /** State 23: the countdown is not stopped yet; from level 33 on it runs hidden. */
    static void initStackGame(int level) {
        GameState.finished = false;
        GameState.timeFrozen = false;
        GameState.finalScore = 0;
        GameState.timerVisible = level < 33;
        GameState.result = 0;
        GameState.phase = 0;
    }

    /** State 31: the grid of one row and the row of choices; the round itself is set up by setupRound. */
    static void initMatchGame(int level) {
        GameState.rowCount = 1;
        GameState.cellWidth = 30;
        GameState.gridX = 15;
        GameState.gridY = 120;
        GameState.choiceMargin = 30;
        GameState.choiceY = 250;
        GameState.fillPercent = level;
        GameState.needsReset = true;
    }

    /**
     * State 31, a round: three target values stand in the row before the sign (frame 5), and the
     * player picks three of the choices with the same total.
     */
    static void setupRound(int difficulty) {
        int count = difficulty < 33 ? 4 : difficulty < 66 ? 5 : 6;
        GameState.targetValues = new int[3];
        GameState.rowData = new int[GameState.rowCount][7];
        GameState.itemValues = new int[count];
        for (int i = 0; i < 3; i++) {
            // 1 to 9 without 5, which the row shows as the sign.
            GameState.targetValues[i] = GameState.randomInt(1, 9);
            if (GameState.targetValues[i] >= 5) {
                GameState.targetValues[i]++;
            }
            GameState.rowData[GameState.rowCount - 1][i] = GameState.targetValues[i];
            GameState.itemValues[i] = GameState.targetValues[i];
        }
        // The choices hold a set with the same total: the first two targets moved by -shift and +shift.
        int shift = GameState.randomInt(0, Math.min(GameState.itemValues[0], 10 - GameState.itemValues[1]));
        GameState.itemValues[0] -= shift;
        GameState.itemValues[1] += shift;
        for (int i = 3; i < count; i++) {
            GameState.itemValues[i] = GameState.randomInt(1, 10);
        }
        // Shuffle the choices.
        for (int i = count - 1; i > 0; i--) {
            int j = GameState.randomInt(0, i + 1);
            int t = GameState.itemValues[i];
            GameState.itemValues[i] = GameState.itemValues[j];
            GameState.itemValues[j] = t;
        }
        GameState.rowData[GameState.rowCount - 1][3] = 5;
        GameState.pickedValues = new int[] {-1, -1, -1};
        GameState.revealCount = 3;
        GameState.revealedCount = 0;
        // -1 marks a choice still to take (the paint draws it, the update may pick it); a pick sets 0.
        GameState.itemAvailable = new int[count];
        for (int i = 0; i < count; i++) {
            GameState.itemAvailable[i] = -1;
        }
        GameState.pickedCount = 0;
        GameState.pickLimit = 3;
        GameState.selection = 0;
        GameState.result = 0;
        GameState.phase = 1;
    }

    /** The answer grid of 4, 6 or 7 options (two columns, or three from 7): one of them is the answer. */
    static void initBoard() {
        GameState.optionCount = GameState.levelProgress < 33 ? 4 : GameState.levelProgress < 66 ? 6 : 7;
        GameState.answer = GameState.randomInt(0, GameState.optionCount);
        GameState.cursor = 0;
        GameState.result = 0;
        GameState.phase = 1;
    }

    /** States 17, 38 and 47: a new round is due (17's and 38's updates build it; 47 has no paint or update of its own in the sources). */
    static void setupPuzzleStage() {
        GameState.result = 0;
        GameState.phase = 0;
        GameState.needsReset = true;
    }
}
