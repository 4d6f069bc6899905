import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** The central state of the game, all in static fields, and the canvas that shows it. */
public final class GameState extends Canvas implements Runnable {

    static int accentIndex;
    static int accuracy;
    static int actionArg;
    static ActionControl actions;
    static boolean active = true;
    static int activeAction;
    static int activeEntry;
    static int activeLabel;
    static int activeSlot;
    static int activeTarget;
    // The rows of the sound settings over the pause menu (state 85): sound (917) and music (201).
    static int[] pauseSoundItems = {917, 201};
    static Sprite[] actors;
    static int[] actorSounds;
    static boolean allUnlocked;
    static int anchor;
    // The six cells of the wheel (state 22) stand one angleStep (degrees) apart on the circle.
    static int angleStep = 60;
    static int animationTick;
    // The animation time of the path race walkers (drawLevelMap) by speedLevel: no movement is known, so 0.
    static int[] animationTimes = new int[1];
    static short[] animData;
    static int animFrame;
    static int animOffset;
    static int[] animSets;
    static int answer;
    static int answeredCount;
    // Two per quiz question (ids 117, 119 ... 155): its right answer, then its answer set (0 or not).
    static int[] answerKeys = new int[40];
    // Only its length is read, as the limit of initCursor, which does nothing while cursorEnabled is off.
    static int[] answerOptions = {};
    static int arrowIndex;
    static boolean askMode;
    static int attemptCount;
    static boolean autoPlayFlag;
    static int balance;
    static int balanceValue;
    static int ballDx;
    static int ballDy;
    static int ballMaxX;
    static int ballMaxY;
    static int ballSpeed;
    static int ballX;
    static int ballY;
    static int barW;
    static int baseCount;
    static int baseLevel;
    static int baseLine;
    static int baseStateLevel;
    static int baseValue;
    static int baseY;
    static int bestScore;
    static Sprite blinkAnimation;
    static int[] blinkFrames;
    static int blinkStep;
    static int blinkTick;
    static int blockSize;
    static int blockWidth;
    static int blockX;
    static int boardHeight;
    static int boardLeft;
    static Sprite boardSprite;
    static boolean boardVisible;
    static int boardWidth;
    static int bonus;
    static int bonusCount;
    static boolean bonusFlag;
    static int bonusTitle;
    static int bossHits;
    static boolean bossMode;
    static int boxX;
    static int boxY;
    static short[] savedTextFrame = new short[600];
    static int buildMode;
    static int[][] buttons;
    static String cachedText;
    static boolean canResume;
    static int cardCount;
    static int[] cardFlipped;
    static int[] cardOffsetX;
    static int[] cardOffsetY;
    static int cardSpacing;
    static int cardStartX;
    static int cardState;
    static int[] cardValues;
    static int cellCount;
    static int[] cellFlags;
    static int[] cellOperations;
    static Cell[] cells;
    static int cellSize;
    static int[] cellValues;
    static int cellWidth;
    static int[] centers;
    static boolean challengeActive;
    static int challengeStep;
    static int[] characterIds;
    static int[] characterLevels;
    static boolean cheatMode;
    static int checkpoint;
    static int choice;
    static int[] choices;
    static boolean chooseDone;
    static int chosenAnswer;
    static int chosenCard;
    static int chosenCount;
    static int chosenOption;
    static int[] chosenOrder;
    static int clipHeight;
    static int clipW;
    static int clipWidth;
    static int clipX;
    static int clipY;
    static int clock;
    static int cloudCount;
    static int[][] clouds;
    static int[][] codes;
    static int[][] codeTable;
    static int coins;
    static int colCount;
    static int colGap;
    static int[] colOrder;
    static int cols;
    static int columns;
    static int combo;
    static int comboCount;
    static int[] commands;
    static int[] conditions;
    static boolean confirmed;
    static int cooldownA;
    static boolean cooldownAActive;
    static int cooldownB;
    static boolean cooldownBActive;
    static int correctCount;
    static int count;
    static int countA;
    static int countB;
    static int countC;
    static int countD;
    static int counter;
    static boolean countingDown;
    static boolean countingUp;
    static int countPhase;
    static int curFlag;
    static int currentCell;
    static int currentFolder;
    static int currentIdx;
    static int currentIndex;
    static int currentLevel;
    static int currentLine;
    static int currentSlot;
    static int currentState;
    static int cursor;
    static int cursorCol;
    static boolean cursorEnabled;
    static int cursorIndex;
    static int cursorLimit;
    static int cursorPos;
    static int cursorRow;
    static Sprite cursorSprite;
    static int cursorX;
    static int cursorY;
    static int[] dateDigits;
    static int[] dateValues = new int[3];
    static int deadline;
    static int defaultChoice;
    static int[] defaultItems = new int[6];
    static boolean describeMode;
    static int detailIndex;
    static boolean dialogBlocking;
    static int dialogChoice;
    static int dialogId;
    static boolean dialogOpen;
    static boolean dialogShown;
    static int dialogFrameTime;
    static int dialogTimer;
    static int dialogType;
    static int difficulty;
    static int direction;
    // The offset of a path race walker (drawLevelMap) by its direction 0-3: none known.
    static int[] directionOffsetX = new int[4];
    static int[] directionOffsetY = new int[4];
    static int displayedScore;
    static int displayMode;
    static int distance;
    // formatCounter: its values are 8.8 fixed point.
    static int divisor = 256;
    static int doneCount;
    static int doneKeyX;
    static int doneLabelOffsetX;
    static int doneLabelOffsetY;
    static boolean effectActive;
    static int effectColor;
    static int effectCount;
    static int[] effectFrames;
    static int[][] effectPositions;
    static boolean effectsEnabled;
    static long elapsed;
    static int elapsedTicks;
    static long elapsedTime;
    static ActionControl enemyList;
    static int[] enemyShapes;
    static int[] enemyTypes;
    static String enteredText = "";
    static Sprite[] entitySprites;
    static Sprite[] entries;
    static int[] equation;
    static int[] equippedItems;
    // The sound settings (state 89): the two rows its update toggles.
    static int[] soundSettingsItems = {201, 917};
    static boolean exitPending;
    static int facing;
    static int fadeHeight;
    static Image fadeImage;
    static int fadeLevel;
    static int fadeState;
    static int fadeWidth;
    static int fadeX;
    static int fadeY;
    static boolean failed;
    static Sprite fallbackSprite;
    static int fastCount;
    static int sameSlotStreak;
    static boolean finished;
    static int firstLine;
    static int firstVisible;
    static boolean flagA;
    static boolean flagB;
    static boolean newStarEarned;
    static boolean trainingResultShown;
    static boolean flagDirty;
    static boolean challengeOver;
    static boolean flagF;
    static boolean[] flagged;
    static boolean flagJ;
    // Only cleared (BoardSetup.clearFlags); nothing reads them.
    static boolean[] flagStates = {};
    static long[] flagTimes = {};
    static int focus;
    static int focusedElement;
    static int focusIndex;
    static int frameCount;
    static int frameCounter;
    static long frameDelay;
    static int frameIndex;
    static int frameOffset;
    static int frameStart;
    static int[] frameState;
    static int[][] frameTable = new int[42][];
    static int frameTime;
    static int[] cardSymbols;
    static boolean fromFade;
    static int gameMode;
    static boolean gameOver;
    static int gamePhase;
    static int gameState;
    static int gameType;
    static int grabbedCell;
    static int grade;
    static boolean gradeSaved;
    static boolean gradeShown;
    static Graphics graphics;
    static int[][] grid;
    static int gridColumns;
    static int gridCursor;
    static int gridDelay;
    static int gridLeft;
    static int gridOffsetX;
    static int gridOffsetY;
    static int gridRows;
    static int[][] grids;
    static int gridSize;
    static int gridX;
    static int gridY;
    static int groupCount;
    static int groupIndex;
    static int[][] groupSizes;
    static boolean hardMode;
    static boolean hasOverlay;
    static boolean hasPending;
    static int headerHeight;
    static int headOffset;
    static int heldItem;
    static int helpMode;
    static boolean helpOpen;
    static int helpPage;
    static int heroIndex;
    static int[] heroStats;
    static int highestScore;
    static int highestSlot;
    static int highlightedIndex;
    static int highlightedItem;
    static boolean highlightEnabled;
    static int hintBase;
    static int hintFrame;
    static int hintIndex;
    static boolean hintShown;
    static Sprite hintSprite;
    static int[][] hintTable;
    static int hintTimer;
    static boolean hintVisible;
    static int hitCount;
    static int hits;
    static int hoverIndex;
    static int hoverTime;
    static int[] hudFlags = new int[19];
    static Sprite hudSprite;
    static int hudTimer;
    static int[] hudValues = new int[19];
    // An (x, y) pair per icon, icons 0 to 70 (drawIconFrame(70) in state 46).
    static int[] iconOffsets = new int[142];
    static int iconOffsetX;
    static int iconOffsetY;
    static int idleFrame;
    static int[] ids;
    static int clippedTextId;
    static boolean inGame;
    static int inGameFlag;
    static int innerWidth;
    static boolean inputEnabled;
    static boolean inputLocked;
    static int inputMode;
    static int introFrame;
    static int introOffset;
    static boolean introSkipped;
    static long introStartTime;
    static int introStep;
    static long introTimer;
    static int[] itemAvailable;
    static int itemCount;
    static int[] itemLabels;
    // Stand-in: the items that BoardSetup.resetLevel takes while save byte 418 is 1 are not in the sources; 0, as
    // defaultItems.
    static int[][] itemPresets = new int[6][2];
    static int[] items;
    static int[] itemsCopy = new int[32];
    static int itemSpacing;
    static int itemStartX;
    static int[] itemValues;
    static int itemWidth;
    static int itemX;
    static int itemY;
    static int jumpCount;
    static boolean keepOverlay;
    static int keyboardState;
    static int keyColumn;
    static int keyColumns;
    static int keyHeight;
    // The name entry keyboard (state 60): rows of keys; the last, shorter row ends with the delete key.
    static char[][] keyLayout = {"ABCDEFGHIJ".toCharArray(), "KLMNOPQRST".toCharArray(), "UVWXYZ".toCharArray()};
    // State 46: { keypad index (mapKeyToIndex), cell offset } of a jump of the held tile: 4 left,
    // 6 right, 1/3 up-left/up-right and 7/9 down-left/down-right over the staggered rows.
    static int[][] keyOffsets = {{4, -2}, {6, 2}, {1, -13}, {3, -11}, {7, 11}, {9, 13}};
    static int keyRow;
    static int keyRows;
    static int keyStartX;
    static int keyState;
    static int keyWidth;
    static int labelA;
    static int labelB;
    static int[] labelIndex;
    // The text of each of the 4 grades (0-3) of the results (none known: 0).
    static int[] labelKeys = new int[4];
    // The label (a text id, none known: 0) of each card of each category in state 4.
    static int[][] labels = new int[7][6];
    // The rows of the pause menu (state 11): the sound settings (202, state 85) and quitting (49, the dialog it asks).
    static int[] pauseMenuItems = {202, 49};
    static int labelSet;
    static String[] labelTexts;
    static int labelX;
    static int labelY;
    static int lastAnswer;
    static int lastCategory;
    static int lastCheckpoint;
    static int lastChoice;
    static int lastDifficulty;
    static long lastFrameTime;
    static int lastKey;
    static int lastKeyColumn;
    static int lastKeyRow;
    static int lastLine;
    static int lastMap;
    static String lastMessage;
    static int lastPick;
    static int lastQuestionId;
    static int lastResult;
    static int lastSlot;
    static int lastTextWidth;
    static long lastTime;
    static short[][] layers;
    // Sheets shared by the mini-games and the screens over them (8-11, 66, 85): loaded after the mini-game's own, freed on the way back to the menus.
    static int[][] sharedGameSheets = {{0, 1}, {0, 2}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 10}, {0, 12}, {0, 15}, {0, 26}, {0, 27}, {0, 30}, {0, 35}, {0, 37}, {0, 42}, {0, 44}, {0, 45}, {0, 49}, {0, 66}};
    // Sheets of the menus that no mini-game uses: freed before a mini-game or the test series loads.
    static int[][] menuOnlySheets = {{0, 4}, {0, 13}, {0, 23}, {0, 24}, {0, 28}, {0, 31}, {0, 33}, {0, 70}};
    // The loader's lists: {group, id} pairs for ActionControl.loadSheet (group 0 a sheet, 1 a layer set).
    // Mode 1 (start): the font (0), the sheets of the loader and of the yes/no dialog (9, 14) and the layers of
    // the loader, the title and the dialog (1, 8, 12, 13, and 17 its rows), which come before the title's load.
    static int[][] bootLoadList = {{0, 0}, {0, 9}, {0, 14}, {1, 1}, {1, 8}, {1, 12}, {1, 13}, {1, 17}};
    // Sheets of the test series screens (66, 67, 70 and the results 8-10).
    static int[][] testSeriesSheets = {{0, 4}, {0, 6}, {0, 7}, {0, 10}, {0, 11}, {0, 12}, {0, 15}, {0, 26}, {0, 30}, {0, 32}, {0, 36}, {0, 39}, {0, 40}, {0, 42}, {0, 44}, {0, 45}};
    // Mode 2: the sheets of the menu screens (29, 34 and the digits 65: the challenge, 69, opened from the menus).
    static int[][] menuSheets = {{0, 1}, {0, 2}, {0, 4}, {0, 5}, {0, 7}, {0, 8}, {0, 10}, {0, 12}, {0, 13}, {0, 15}, {0, 23}, {0, 24}, {0, 26}, {0, 27}, {0, 28}, {0, 29}, {0, 30}, {0, 31}, {0, 33}, {0, 34}, {0, 35}, {0, 37}, {0, 42}, {0, 65}, {0, 66}, {0, 70}};
    // Mode 6, under the title: the layer sets of the other screens (7, 16 and 17 hold list rows).
    static int[][] titleLayerSets = {{1, 2}, {1, 3}, {1, 6}, {1, 7}, {1, 9}, {1, 11}, {1, 16}, {1, 18}, {1, 19}, {1, 20}, {1, 21}, {1, 22}};
    static Sprite leftSprite;
    static int level;
    static boolean levelActive;
    static boolean levelAdvanced;
    static boolean levelComplete;
    static int[] levelConfig;
    static int levelCount;
    // The mini-games (levelIndex) of each of the 7 categories (slotIndex), as the cards of state 4.
    static int[][] levelData = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20, 21}};
    static boolean levelFailed;
    static boolean levelFinished;
    static int[][] levelGroups;
    static int levelIndex;
    // The sheets ({group, id}) of each mini-game (levelIndex, as levelStages), loaded by the loader in mode 3.
    static int[][][] gameSheets = {
        {{0, 54}},              // 12
        {{0, 50}, {0, 55}},     // 13
        {{0, 48}},              // 15
        {},                     // 17
        {{0, 46}},              // 22
        {{0, 51}},              // 23
        {},                     // 24
        {{0, 54}},              // 25
        {{0, 56}, {0, 57}},     // 27
        {{0, 58}},              // 29
        {{0, 60}},              // 30
        {{0, 59}, {0, 68}},     // 31
        {{0, 61}},              // 38
        {{0, 68}},              // 39
        {},                     // 40
        {{0, 63}, {0, 65}},     // 45
        {{0, 60}},              // 46
        {},                     // 47
        {{0, 65}, {0, 70}},     // 48
        {{0, 50}, {0, 69}},     // 49
        {{0, 60}},              // 51
        {{0, 67}}               // 52
    };
    static int levelMode;
    static String levelName;
    // The test series: the level of each of its six rounds.
    static int[] levelOrder = {0, 1, 2, 3, 4, 5};
    static boolean levelPaused;
    static int levelPhase;
    static int levelProgress;
    static boolean levelRunning;
    static int levelScore;
    // The first row of the main menu to select (GameLogic.startLevel); none is stored, so row 0.
    static int[] levelSlots = new int[1];
    static int[] levelSpeeds;
    // The state of each mini-game (levelIndex): the mini-game states of enterState, in order.
    static int[] levelStages = {12, 13, 15, 17, 22, 23, 24, 25, 27, 29, 30, 31, 38, 39, 40, 45, 46, 47, 48, 49, 51, 52};
    static int[] levelStats;
    static int[][] levelTable;
    // State 15 by levelProgress: { from progress, pieces (rowCount), levelTarget }; the last row only bounds the one before.
    static int[][] pieceLevels = {{0, 3, 3}, {33, 4, 4}, {66, 5, 5}, {101, 0, 0}};
    // State 22 by band (GameLogic.initWheelGame): { levelTime (timer 0, ms), minLength, maxLength } of the sequence.
    static int[][] wheelLevels = {{10000, 3, 4}, {10000, 4, 5}, {10000, 5, 6}};
    static int levelTarget;
    static int levelTime;
    static int levelTotal;
    static int levelType;
    // Stand-in: the rows of the main menu (state 2): text ids (none is known, so 0); menuStates holds the state each row opens:
    // training (the categories, 5), the options (92), the records (93), the test series (the loader, 0, in mode 5)
    // and the quiz (63).
    static int[] levelValues = {0, 0, 0, 0, 0};
    static int[] menuStates = {5, 92, 93, 0, 63};
    static int lifeCount;
    // The ten statistics lines (state 88): their label text ids (none known: 0).
    static int[] lineTextIds = new int[10];
    static String[] lineValues;
    static int listCount;
    static int listCursor;
    static int[] listEntries;
    static int listMode;
    static int listPage;
    static int listPageCount;
    static int listScroll;
    static int loadingStep;
    static int lowestScore;
    static int lowestSlot;
    static int mapBottom;
    static int mapBottomY;
    static byte[] mapData;
    static int mapIndex;
    static int mapLayer;
    static int mapLeft;
    static int mapMax;
    static int mapMin;
    static int mapRight;
    static int[][] mapRows;
    static int mapSeed;
    static int mapSpeed;
    static int mapTitleIndex;
    static int mapTop;
    // The path race map (drawLevelMap) shows once state 29 has set up its round.
    static boolean mapVisible = true;
    static int[] marked;
    static int markedCount;
    // The 19 mark places (x, y) of a quadrant of state 39 (drawSelectionMarks): the points of a
    // frame of the mini-game's sheet, all at the origin as the placeholder sheets give them.
    static int[] markPositions = new int[38];
    static int maxCombo;
    static int maxEnemies;
    static int maxLength;
    static int maxRange;
    static int maxValue;
    static int medalIndex;
    static int menuAnim;
    static boolean menuDirty;
    static int menuFrame;
    static int menuIndex;
    // The options menu (state 84): the items its update acts on.
    static int[] menuItems = {202, 203, 204, 205, 39};
    static int[] menuScreens;
    static Sprite menuSprite;
    static int menuState;
    static int mergedColumn;
    static int mergedRow;
    static int messageId;
    static int messageSlot;
    static String messageText;
    static int meterValue;
    static MIDlet midlet;
    static int minLength;
    static int minRange;
    static int misses;
    static int mode;
    static int mode2;
    static boolean modeOneGoalMet;
    static boolean modeThreeGoalMet;
    static int monsterDelay;
    static int monsterSpeed;
    static boolean moved;
    static Sprite mover;
    static int msgH;
    static int msgLines;
    static int msgPad;
    static int msgW;
    static int msgX;
    static int msgY;
    static int multiplier;
    static boolean musicEnabled;
    static boolean musicPending;
    static int neckOffset;
    static boolean needRefresh;
    static boolean needsRefresh;
    static boolean needsReset;
    static boolean newUnlock;
    static int nextAction;
    static int nextCell;
    static int nextId;
    static int nextScreen;
    static int nextState;
    static int[][] nodes;
    static int normalCount;
    static int numberStyle;
    static int offerCode;
    static int offerIndex;
    static int offsetValue;
    static int[] offsetX;
    static int[] offsetY;
    static boolean onKeyCFirstTime;
    // The gate of row 640 of the hub (state 93), the way into the challenge: nothing in the sources
    // sets it and the row is offered, so it is on from the start (stand-in).
    static boolean onlineEnabled = true;
    static int option;
    static int optionCount;
    static int optionIndex;
    static int[] optionOrder;
    static int[] options;
    static boolean optionsDirty;
    static boolean optionsOpen;
    // The label icon (1-based, frame 22 + icon of sheet 46) beside each of the six cells of the wheel.
    static int[] orbitIcons = {1, 2, 3, 4, 5, 6};
    static int[] order;
    static int originX;
    static int originY;
    // Drawn over the path race map (drawLevelMap); it has no animation, so it shows nothing.
    static Sprite overlayMenu = new Sprite(null, 0, 0);
    static boolean overlayShown;
    static int pageCount;
    static int pageIndex;
    static int[][][] pageItems;
    static int[] pageSpriteIds;
    static int pairCount;
    static int paletteFlag;
    static Sprite panel;
    static int panelFrame;
    static int panelHeight;
    static int panelMaxX;
    static int panelOffset;
    static int panelWidth;
    static int panelX;
    static int panelY;
    static int particleCount;
    static int[][] particles;
    static int[] pathCells;
    static int pathIconSpacing;
    static int pathIconX;
    static int pathIconY;
    static int[] pattern;
    static int patternCount;
    static int[][] patterns;
    static boolean pauseAllowed;
    static boolean paused;
    static boolean pauseRequested;
    static boolean pauseShown;
    static int pendingAction;
    static int pendingActionArg;
    static int pendingActionCode;
    static int pendingActionType;
    // The rewards of a quiz (handleConfirmInput): each unlocked game's frame and its category row.
    static int[] pendingCells = new int[42];
    static int pendingCommand;
    static int pendingCount;
    static byte[] pendingData;
    static boolean pendingLeave;
    static byte[] pendingRecord;
    static int pendingResult;
    static int[] pendingRows = new int[42];
    static int pendingState;
    static String pendingText;
    static int phase;
    static int pickedCount;
    static int[] pickedValues;
    static int pickIndex;
    static int pickKind;
    static int pickLimit;
    static int[][] pieceData;
    static Cell playerCell;
    static String playerName;
    static Sprite playerSprite;
    static boolean pointerMoving;
    static boolean pointerVisible;
    static int pointerX;
    static int pointerY;
    static String popup;
    static boolean popupShown;
    static int portraitAccent;
    static int portraitDetail;
    static int portraitFrame;
    static int position;
    static int[][] positions;
    static boolean prefixMode;
    static int pressedItem;
    static int pressTime;
    static Image preview1;
    static Image preview2;
    static int previewTime;
    static int previousState;
    static int[] primaryCounts;
    static int productId;
    static int progress;
    static int progressPercent;
    static boolean pulseGrowing;
    static boolean pulseShrinking;
    static int pulseSize;
    static int[] puzzle = new int[7];
    static int questionCount;
    static int questionId;
    static int questionIndex;
    static int[] questionOrder;
    static int queuedCount;
    static int queuedEntry;
    static int quizScore;
    static Random random = new Random();
    static int rank;
    static byte[] rankHistory;
    // The ranks of the test series' rounds (state 10 in difficulty 1), one per round as rankHistory.
    static int[] rankRecords = new int[6];
    static int rateHigh;
    static int rateLow;
    static int rating;
    // The pairs of ratings that the summary of eight days names as slots 5 to 14
    // (BoardSetup.recordDailyStats); their order is not in the sources (stand-in).
    static int[][] ratingPairs = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 2}, {1, 3}, {1, 4}, {2, 3}, {2, 4}, {3, 4}};
    static int[] ratings;
    static int ratio;
    static int ratioPrev;
    static int ratioSource;
    static int rawScore;
    static int recordIndex;
    static byte[] records;
    static int redrawAll;
    static boolean repaintRequested;
    static boolean replayLevel;
    static int[] requiredSprites;
    static int result;
    static boolean resultAnnounced;
    static int resultCode;
    static int resultIndex;
    static int[] resultMenu = new int[2];
    static int resultMode;
    static int resultRank;
    static boolean resultReady;
    static boolean resultSaved;
    static int resultScore;
    static boolean resultShown;
    static int resultTimer;
    static boolean resumed;
    static int retries;
    static int retryLevel;
    static int returnItem;
    static int returnLevel;
    static boolean[] revealed;
    // The frame of each reward cell (42 = 5 per category row) on its category's sheet.
    static int[][] rewardGrid = {{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
    // The quiz count (save byte 418) at which the game after cell [row][col] of the unlock flags
    // (578 + row * 5 + col + 1) is unlocked by a quiz: one per quiz, in order.
    static int[][] unlockRounds = {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}, {15, 16, 17, 18, 19},
        {20, 21, 22, 23, 24}, {25, 26, 27, 28, 29}};
    static boolean rewardShown;
    static int rightAngle = 90;
    static Sprite rightSprite;
    static int round;
    static int roundIndex;
    static int roundingBias;
    static int roundsLeft;
    static boolean roundStarting;
    static int roundState;
    static int rowCount;
    static int[][] rowData;
    static int rowGap;
    static int rowH;
    static int[] rowKinds;
    static int rows;
    static int[][] rowStates;
    static short[][][] rowStyles;
    static byte[] saveData = new byte[3000];
    static int savedIndex;
    // The selected row of each menu (the menu id of GameLogic.setItems and BoardSetup.setupFrameSequence: 0 to 9).
    static int[] savedSelection = new int[10];
    static int scale;
    static int score;
    static int[] scores;
    static boolean scoreShown;
    static int[][] scoreTable = new int[42][];
    static int scoreTotal;
    static int screenIndex;
    static int screenMode;
    static long screenStartTime;
    static int screenType;
    static int[] screenValues = new int[16];
    static int scroll;
    static int scrollA;
    static int scrollB;
    static int scrollOffset;
    static int scrollPos;
    static int scrollRow;
    static int scrollShift;
    static int scrollX;
    static int scrollY;
    static int[] secondaryCounts;
    static int secondPromptId;
    static long seedTime;
    static int segCount;
    static int[] segLength;
    static int[] segTotal;
    static int uniqueCard;
    static int selB;
    static int selected;
    static int selectedButton;
    static int selectedCategory;
    static int[] shapeColors;
    static int selectedChoice;
    static int selectedCommand;
    static int selectedEntry;
    static int selectedGame;
    static int selectedIndex;
    static int selectedItem;
    static int selectedItemId;
    static int selectedItemIndex;
    static int selectedMode;
    static int selectedNode;
    static int selectedPath;
    static int selectedRow;
    static int selectedTarget;
    static int selection;
    static int selectionFlag;
    static int selectionIndex;
    static int selectMode;
    static int seqIndex;
    static int[] sequence;
    static int sequenceIndex;
    static int setIndex;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static int[][] shapeData;
    static int[][] shapes;
    static int sheetVariant;
    static boolean shieldActive;
    static boolean showHint;
    static boolean showHints;
    static boolean deletePressed;
    static boolean showHud;
    // The skill (0..1000) of each of the 7 mini-game slots (the categories of state 5).
    static int[] skillLevels = new int[7];
    static int slideStep;
    static boolean slotBlinking;
    static int slotCount;
    static short[][] slotData;
    // The layers (frames of sheet 34) of the portrait of each result slot of the challenge
    // (GameLogic.drawState, screen 11): not in the sources, none (stand-in).
    static int[][] slotFrames = new int[5][0];
    static int[] slotFree;
    static int slotIndex;
    // Per category: a pair {key, levelIndex} for each of its mini-games (levelData as pairs; the key is the level too).
    static int[][] slotInfo = {{0, 0, 1, 1, 2, 2}, {3, 3, 4, 4, 5, 5}, {6, 6, 7, 7, 8, 8}, {9, 9, 10, 10, 11, 11},
        {12, 12, 13, 13, 14, 14}, {15, 15, 16, 16, 17, 17}, {18, 18, 19, 19, 20, 20, 21, 21}};
    static int[] slotOrder;
    static int[] slots;
    static int[] slotScores;
    static Sprite[] slotSprites;
    // The sheet of each category (its mini-games' icons), loaded by state 4 and the mini-game loader.
    static int[] slotTable = {16, 17, 18, 19, 20, 21, 22};
    static int[] slotValues;
    static int slowCount;
    static boolean solved;
    static int[] sortedRows;
    static boolean soundEnabled;
    static int soundId;
    static int soundIndex;
    static boolean soundOn;
    static byte[] source;
    static int sourcePos;
    static int spacingY;
    static int sparkleCount;
    static int[][] sparklePositions;
    static int specialGroup;
    static int speed;
    static int speedLevel;
    static int speedMode;
    static long splashStartTime;
    static int splitPoint;
    // The text buffers of the layers' text elements (BoardSetup.drawSpriteEntries), numbered from 0 after each ActionControl.clearLayers.
    static short[][] spriteBuffers = new short[32][];
    // The layer sets (BoardSetup.loadSprites): their elements as read, and the working copies that loadLayer and copyFrames make of them.
    static short[][][] spriteData = new short[23][][];
    static short[][][] spriteFrames = new short[23][][];
    static boolean spriteLoaded;
    static SpriteSheet[] sprites = new SpriteSheet[72];
    static int[] stack;
    static int stackTop;
    static int stage;
    static int stageCursor;
    static int stageData;
    static int stageIndex;
    // The quiz steps (stage): 0 the opening message, stageTarget the question and its answers,
    // stageMid the answer given.
    static int stageMid = 2;
    static int stageSpeed;
    static boolean stageStarted;
    static int[][] stageTable;
    static int stageTarget = 1;
    static int stageTicks;
    static int stageTime;
    static long stageTimer;
    static int stageTitle;
    static int stageValueCount;
    static int[] stageValues;
    static int startIndex;
    static int startRow;
    static long startTime;
    static int startX;
    static int startY;
    static int state;
    static int stateLevel;
    static int stateLimit;
    static int[] stateStack = new int[16];
    static int stateStackTop;
    static int[] stateTable;
    static long stateTimer;
    static int stateType;
    static int stepIndex;
    static int stepSize;
    static int stepX;
    static int stepY;
    static int streak;
    static int styleIndex;
    static short[][] subFrames;
    static boolean submitted;
    static int subState;
    static int sumA;
    static int sumB;
    static int[] swapPair;
    static int[][] swapPaths;
    static int swapProgress;
    static int swapsLeft;
    static Cell[] symbols;
    static int dateField;
    static int[][] table;
    static int tableIndex;
    static boolean tabUnlocked;
    static int[] talents;
    static int target;
    static int targetCode;
    static int targetItem;
    static int targetScore;
    static int targetValue;
    static int[] targetValues;
    static short[] tempFrame;
    static String text;
    static String text2;
    static int textCount;
    static int[] textData;
    static boolean textEnabled = true;
    static String[] textLines;
    static int textSet;
    static int tick;
    static long tickCount;
    static int tickLimit;
    static int tierProgress;
    static int[][] tierValues = new int[42][];
    static boolean tileGrabbed;
    static int[][] tileGrid;
    static int tileHeight;
    static int tileSpacing;
    static int tileWidth;
    static long timeBudget;
    static long timeLeft;
    static int timeLimit;
    static long timer;
    static int timerIndex;
    // A frame of this many ms or more (a pause, a load) is not charged to timeLeft (BoardSetup.updateTimer).
    static int timerLimit = 1000;
    static int timerMode;
    static boolean timerOver;
    // Count-down timers (ms, or frames for drawTargetGrid's cards): BoardSetup.setTimer, ActionControl.update.
    static int[] timers = new int[12];
    static int timerStep;
    static long timeSpent;
    static String title;
    static int topValue;
    static int total;
    static int totalCount;
    static int touchedItem;
    static int[] trainingMenu = new int[5];
    static int[][] loadList;
    static int[][] afterLoadList;
    static int transitionCount;
    static int transitionDelay;
    static boolean transitionDone;
    static int transitionEnd;
    static int transitionFlag;
    static int transitionIndex;
    static int[][] releaseList;
    static int[][] gameReleaseList;
    static int transitionMode;
    static int transitionState;
    static int transitionType;
    static int trend;
    static int turnCount;
    static int turnIndex;
    static int tutorialData;
    static boolean tutorialMode;
    static int[] tutorialValues;
    // The stars (0 or 1) won in each of the 3 stages of each of the 42 levels.
    static int[][] earnedStars = new int[42][3];
    static int unlockedTab;
    static int unlockId;
    static boolean unlockPending;
    static boolean unlockRequested;
    static int[] unlockTable;
    static int[][] unlockTextIds;
    static boolean useAltLayout;
    static int[] usedIds;
    static int[][] usedSlots;
    static boolean valuePending;
    static int[] values;
    static int variant;
    static int velocity;
    static int[] versionLines;
    static String versionText;
    static boolean verticalLayout;
    static int[][] viewport;
    static int viewX;
    static int viewY;
    static int visibleCount;
    static int visibleRows;
    static Sprite[] walkers;
    static int[] weights;
    static int wideKeyWidth;
    static short window;
    static int winningCard;
    static boolean workboxActive;
    static boolean workboxDone;
    static int workboxState;
    static int wrongCount;
    // The 19 achievements: reached (1), and a flag of -1 for one whose unlock is due.
    static int[] achieved = new int[19];
    static int[] achievedFlags = new int[19];
    static Sprite actionButton;
    static int angleScale;
    static Sprite animation;
    static int answerIndex;
    static int[] answers;
    static boolean arrowDown;
    static int[] arrowFrames;
    static boolean autoScroll;
    static int ballCount;
    static int[][] balls;
    static int[] ballStartX;
    static int barOffset;
    static int baseAngle;
    static int blinkCounter;
    static long blinkDuration;
    static boolean blinkOn;
    static long blinkStart;
    static int boardOriginX;
    static int boardOriginY;
    static int boxHeight;
    static int boxWidth;
    static int[][] cards;
    static int centerAngle;
    static Sprite centerButton;
    static boolean centerEnabled;
    static boolean changesPending;
    static int choiceMargin;
    static int choiceY;
    static int collected;
    static int[] columnLabels;
    static int countdownValue;
    static boolean countHandled;
    static boolean countOver;
    static boolean countStarted;
    static int[] crossPoint;
    static String currentText;
    static int dialogSlide;
    static int dialogState;
    static String dialogText;
    static boolean dragging;
    static int dragX;
    static int dragY;
    static Sprite effect;
    static Cell[] entityList;
    static int fillPercent;
    static int finalScore;
    static int firstYear;
    static boolean[] flagSet;
    static int[] flagValues;
    static int focusOn;
    static boolean forceStart;
    static int gridId;
    static boolean hideFeedback;
    static int holdFrames;
    static int hoverCount;
    static int hoverFrame;
    static int hudFrame;
    static long idleTicks;
    static int[] lastCrossPoint;
    static int[] lastRow;
    static int lastSelected;
    static Sprite leftButton;
    static int leftSoftkey;
    // The six levels of the test series on the progress map (state 67).
    static int[] levelIds = {0, 1, 2, 3, 4, 5};
    static int lineHeight;
    static int listTop;
    static boolean loaded;
    static Image logoImage;
    static int markerY;
    static int messageFrame;
    static int messageIndex;
    static int minHoldFrames;
    // State 15: per direction (8 steps of 22.5 degrees over a half turn, so 0 and 4 are square), [8..11] the ends
    // of the piece's segment relative to its place, 40 px from the centre each way.
    static int[][] pieceSegments = {
        {0, 0, 0, 0, 0, 0, 0, 0, -40, 0, 40, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, -37, -15, 37, 15},
        {0, 0, 0, 0, 0, 0, 0, 0, -28, -28, 28, 28},
        {0, 0, 0, 0, 0, 0, 0, 0, -15, -37, 15, 37},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, -40, 0, 40},
        {0, 0, 0, 0, 0, 0, 0, 0, 15, -37, -15, 37},
        {0, 0, 0, 0, 0, 0, 0, 0, 28, -28, -28, 28},
        {0, 0, 0, 0, 0, 0, 0, 0, 37, -15, -37, 15}
    };
    static String nextDialogText;
    static int nextPhase;
    static int numberFormat;
    // State 15: kinds of piece (palettes of sheet 48); neighbouring pieces differ, so at least 2.
    static int obstacleKinds = 3;
    static int[][] obstacles;
    static int outcome;
    static int outcomeFrame;
    static int outcomeTimer;
    static boolean overlayActive;
    static boolean overlayBackground;
    static int page;
    static int[] pageLayout;
    static int pageLines;
    static int pageScroll;
    static int pageSize;
    static String pageText;
    static int[][] pairs;
    static int panelState;
    static int pendingAnchor;
    static int pendingBoxHeight;
    static int pendingBoxWidth;
    static int pendingBoxX;
    static int pendingBoxY;
    static int pendingLines;
    static int phaseLength;
    static int phaseTicks;
    static int pieceCount;
    static int[][] pieces;
    static boolean pointerActive;
    // The colour of the loader's bar (GameLogic.paintScreen, state 0), inside its white frame.
    static int[] progressColors = {0x000000};
    static int promptState;
    static boolean quietMode;
    static int rangeMax;
    static int rankChange;
    static RecordEnumeration recordEnum;
    static int resetCount;
    static int resetStep;
    static int revealCount;
    static int revealedChars;
    static int revealedCount;
    static int revealTick;
    static int rewardIndex;
    static Sprite rightButton;
    static int rightSoftkey;
    static int rowBase;
    static int rowHeight;
    static int[] rowLabels;
    static int saveDay;
    static long savedElapsed;
    static int saveMode;
    static int saveMonth;
    static int saveOffset;
    static int saveYear;
    static int screenCode;
    static int screenKind;
    static int scrollStart;
    static int scrollTime;
    static int selectedObstacle;
    static int selectedOption;
    static long sessionStart;
    static boolean showingScreen;
    static int signRange;
    static boolean soundPlayed;
    static Sprite speaker;
    static int speakerAnim;
    static int speakerFrame;
    static int spriteIndex;
    static int stageBase;
    static int stageSub;
    static long startTicks;
    static int[] statOrder = new int[5];
    static RecordStore store;
    static int stripX;
    static int subIndex;
    static int subMode;
    static int subScreen;
    static int targetDx;
    static int targetDy;
    static int targetFrame;
    static int targetHeight;
    static int targetMaxX;
    static int targetMaxY;
    static int targetSpeed;
    static int targetWidth;
    static int targetX;
    static int targetY;
    static int tension;
    static int textAnchor;
    static int textHeight;
    static int[] textLayout;
    static boolean textShadow;
    static long ticks;
    static int tickSize;
    static boolean timeFrozen;
    static int timerSub;
    static boolean timerVisible;
    // The statistics (state 88) count the cleared slots of seven rows of five (save bytes 578 + 5 row + item).
    static boolean[][] unlockFlags = {{true, true, true, true, true}, {true, true, true, true, true},
        {true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true, true},
        {true, true, true, true, true}, {true, true, true, true, true}};
    static int visibleLines;
    static boolean waitingReply;
    static int wrapPeriod;
    static int bonusIndex;
    static boolean busy;
    static int cellIndex;
    // The 4 corners of the 7 x 7 grid that a path race piece starts from (GameLogic.setupRound).
    static int[] cornerX = {0, 6, 0, 6};
    static int[] cornerY = {0, 0, 6, 6};
    static int[] lengths;
    static int[][] paths;
    static byte[] recordData;
    static int[] recordOffset;
    static int roll;
    // The path race (state 29, GameLogic.setupRound) by level 0..100: the piece count, then the
    // length of each piece (at most the 7 steps of the grid): two pieces below 33, three below
    // 66, four from 66.
    static int[][] roundConfigs = new int[101][];
    static {
        for (int i = 0; i <= 100; i++) {
            roundConfigs[i] = i < 33 ? new int[] {2, 4, 6} : i < 66 ? new int[] {3, 4, 6, 3} : new int[] {4, 4, 6, 3, 5};
        }
    }
    static int scoreHigh;
    static int scoreLow;
    static int tickStep;
    static int winner;
    static boolean menuArmed;
    static int menuOffsetX;
    // Two ints per level of the test series; the first is its key among the groups (slotInfo).
    static int[] levelPairs = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
    static int[][] markOrder;
    static int[][] markValues;
    static int[] viewSlots;
    static int patternType;
    static int difficultyClamped;
    static Sprite particleEffect;
    static int pickedIndex;
    static int[] slotColumn = new int[8];
    static short[][] listRows;
    // Per level, for the answer's overlay (state 9; none of the values is known): the answer-time
    // window in ms at progress 0 and 100, then the same for difficulty 2 (frameTable: every time
    // is inside, so no speed bonus or malus); the score of a right answer at progress 0 and 100,
    // then for difficulty 2 (scoreTable); the points of an answer in each of the 3 tiers, then
    // for game mode 2 (tierValues: none known; 100 is 10 points of the shown score, so nine right
    // answers reach the top score band of 90).
    // The results (GameLogic.updateAffinityLevels, evaluateResult): per level its kind (3: the
    // thresholds follow the time left) and the answers needed for the low, medium and top grade
    // at 50% accuracy (none known: 2, 4 and 6); the weight of each of the 4 grades in the rank.
    static int[][] skillTable = new int[42][];
    static int[] ratingWeights = {1, 1, 1, 1};
    static {
        for (int i = 0; i < 42; i++) {
            frameTable[i] = new int[] {0, 100000, 0, 100000, 0, 100000, 0, 100000};
            scoreTable[i] = new int[] {100, 100, 100, 100};
            tierValues[i] = new int[] {100, 100, 100, 100, 100, 100};
            skillTable[i] = new int[] {0, 2, 4, 6, 2, 4, 6, 2, 4, 6};
        }
    }

    // Key state, by the game's own key numbers (the canvas maps MIDP codes to them).
    static boolean[] heldKeys = new boolean[32];
    static boolean[] hitKeys = new boolean[32];
    static boolean[] frameKeys = new boolean[32];
    static int hitKey = -1;
    static int frameKey = -1;

    // The text table, read once from the text resource; empty when there is none.
    static String[] texts;

    // Called by the canvas when a key goes down.
    static void onKeyDown(int gameKey) {
        if (gameKey < 0 || gameKey >= heldKeys.length) {
            return;
        }
        heldKeys[gameKey] = true;
        hitKeys[gameKey] = true;
        hitKey = gameKey;
    }

    // Called by the canvas when a key goes up.
    static void onKeyUp(int gameKey) {
        if (gameKey < 0 || gameKey >= heldKeys.length) {
            return;
        }
        heldKeys[gameKey] = false;
    }

    // Once per frame: the keys pressed since the last frame become this frame's presses.
    static void latchKeys() {
        for (int i = 0; i < hitKeys.length; i++) {
            frameKeys[i] = hitKeys[i];
            hitKeys[i] = false;
        }
        frameKey = hitKey;
        hitKey = -1;
    }

    // True if the key was pressed this frame.
    static boolean isKeyPressed(int key) {
        return key >= 0 && key < frameKeys.length && frameKeys[key];
    }

    // True while the key is held down.
    static boolean isKeyHeld(int key) {
        return key >= 0 && key < heldKeys.length && heldKeys[key];
    }

    // The key pressed this frame, or -1.
    static int getKeyCode() {
        return frameKey;
    }

    // Drops all key state, e.g. before a state change.
    static void resetInput() {
        for (int i = 0; i < heldKeys.length; i++) {
            heldKeys[i] = false;
            hitKeys[i] = false;
            frameKeys[i] = false;
        }
        hitKey = -1;
        frameKey = -1;
    }

    // A random number from min up to but not including max.
    static int randomInt(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min);
    }

    // The text with this id, or null when there is no text resource or no such text.
    static String getText(int id) {
        if (texts == null) {
            texts = new String[0];
            try {
                InputStream in = GameState.class.getResourceAsStream("/text");
                if (in != null) {
                    DataInputStream data = new DataInputStream(in);
                    String[] table = new String[data.readUnsignedShort()];
                    for (int i = 0; i < table.length; i++) {
                        table[i] = data.readUTF();
                    }
                    data.close();
                    texts = table;
                }
            } catch (IOException e) {
            }
        }
        if (id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    // Replaces {0}, {1} … in the text by the arguments.
    static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            text = BoardSetup.replaceFirst(text, "{" + i + "}", args[i]);
        }
        return text;
    }

    // ---- save buffer: bytes, shorts (little-endian, as GameLogic.readShort) and ints ----
    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    static void writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    static short readShort(byte[] data, int offset) {
        return (short) GameLogic.readShort(data, offset);
    }

    static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    static int readInt(byte[] data, int offset) {
        return readShort(data, offset) & 0xffff | readShort(data, offset + 2) << 16;
    }

    static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short) value);
        writeShort(data, offset + 2, (short) (value >> 16));
    }

    // The total play time in milliseconds, a long at PLAY_TIME in the save buffer.
    static final int PLAY_TIME = 1690;

    static long getPlayTime(byte[] data) {
        return (long) readInt(data, PLAY_TIME) & 0xffffffffL | (long) readInt(data, PLAY_TIME + 4) << 32;
    }

    static void writeTime(byte[] data, long time) {
        writeInt(data, PLAY_TIME, (int) time);
        writeInt(data, PLAY_TIME + 4, (int) (time >> 32));
    }

    // Starts the play-time count of this session from the saved total.
    static void initSession() {
        sessionStart = System.currentTimeMillis();
        savedElapsed = getPlayTime(saveData);
    }

    // ---- the save buffer in the record store (BoardSetup.syncStats keeps it up to date) ----
    static final String STORE_NAME = "BC4";

    // STAND-IN: the save file that BoardSetup.resetGameData reloads into its new buffer is not in
    // the sources. It is not the progress record: the reset carries only three setting bytes of
    // that over, and the boot calls it on an empty store. So there is none.
    static boolean hasSaveFile() {
        return false;
    }

    // Stand-in (see hasSaveFile): there is no save file to load.
    static void loadSaveData() {
    }

    // Deletes the saved records; syncStats then writes a fresh save buffer.
    static void clearRecords() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception e) {
        }
        BoardSetup.syncStats(false);
    }

    // ---- fixed point: angles in degrees, values scaled by 256 ----
    static int sinFixed(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 256 + 0.5);
    }

    // The angle (degrees) whose tangent is the 8.8 slope.
    static int atanFixed(int slope) {
        return (int) Math.floor(Math.toDegrees(Math.atan(slope / 256.0)));
    }

    // The 8.8 tangent of the angle, rounded down: equals the slope only when atanFixed was exact.
    static int tanFixed(int angle) {
        return (int) Math.floor(Math.tan(Math.toRadians(angle)) * 256);
    }

    // ---- drawing over the Graphics and the sheets ----
    static void drawSprite(int sheet, int frame, int x, int y) {
        sprites[sheet].drawFrame(graphics, frame, x, y, 0, 0, 0);
    }


    // Draws text wrapped to width with its top at y; style is as in BoardSetup.drawText (low
    // nibble the palette, 0x10 centred, 0x20 right). lastTextWidth is the widest line. With
    // textEnabled off it only measures.
    static void drawText(String text, int x, int y, int style, int width) {
        SpriteSheet font = sprites[0];
        int[] layout = font.layoutText(text, width, false);
        lastTextWidth = 0;
        for (int i = 0; i < layout[0]; i++) {
            int w = SpriteSheet.textWidth(text, layout[1 + 2 * i], layout[2 + 2 * i]);
            if (w > lastTextWidth) {
                lastTextWidth = w;
            }
        }
        if (!textEnabled) {
            return;
        }
        int align = style & 0x30;
        int anchor = align == 16 || align == 48 ? Graphics.HCENTER : align == 32 ? Graphics.RIGHT : Graphics.LEFT;
        font.setPalette(style & 0x0f);
        font.drawTextLines(graphics, text, layout, x, y, 0, layout[0], anchor, -1, false);
    }

    // Draws at most lines lines of wrapped text in the box x, y, w, h, centred vertically.
    static void drawTextBlock(String text, int x, int y, int w, int h, int style, int lines) {
        SpriteSheet font = sprites[0];
        int[] layout = font.layoutText(text, w, false);
        int count = Math.min(lines, layout[0]);
        int top = y + (h - (count * font.lineHeight() + (count - 1) * font.lineGap())) / 2;
        int align = style & 0x30;
        int anchor = Graphics.LEFT;
        if (align == 16 || align == 48) {
            anchor = Graphics.HCENTER;
            x += w / 2;
        } else if (align == 32) {
            anchor = Graphics.RIGHT;
            x += w;
        }
        font.setPalette(style & 0x0f);
        font.drawTextLines(graphics, text, layout, x, top, 0, count, anchor, -1, false);
    }

    // A heading centred on the screen at y; highlighted uses palette 1.
    static void drawHeading(String text, int y, boolean highlighted) {
        BoardSetup.drawText(text, 120, y, highlighted ? 0x31 : 0x30);
    }

    // The blinking prompt at the foot of the screen: the text is shown half of each 10 frames.
    static void drawBlinkingPrompt(int textId) {
        if (clock % 10L < 5L) {
            drawText(String.valueOf(getText(textId)), 120, 294, 4112, 150);
        }
    }

    // ---- the speaker's dialog box (GameLogic.runFrame shows it) ----

    // Opens a dialog box with the text at x, y, w, h (lines visible lines, text style), or queues
    // it while another box is open. frame is the speaker's frame base, delay the dialog timer.
    static void showDialog(String text, int frame, int delay, int x, int y, int w, int h, int style, int lines) {
        if (text == null) {
            text = "null";
        }
        if (text.equals(dialogText) || text.equals(nextDialogText)) {
            return;
        }
        if (dialogText != null && dialogState != 0) {
            nextDialogText = text;
            pendingBoxX = x;
            pendingBoxY = y;
            pendingBoxWidth = w;
            pendingBoxHeight = h;
            pendingAnchor = style;
            pendingLines = lines;
            return;
        }
        dialogText = text;
        speakerFrame = frame;
        dialogTimer = delay;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        textAnchor = style;
        visibleLines = lines;
        dialogState = 0;
        revealedChars = 0;
        revealTick = 0;
        holdFrames = 0;
        scrollY = 0;
        scrollTime = 0;
        scrollStart = 0;
        SpriteSheet font = sprites[0];
        textLayout = font.layoutText(text, w, false);
        textHeight = textLayout[0] * (font.lineHeight() + font.lineGap());
        pageCount = (textLayout[0] + lines - 1) / lines;
    }

    // The same box for a text id.
    static void showDialog(int textId, int frame, int x, int y, int w, int h, int style, int lines) {
        showDialog(getText(textId), frame, 0, x, y, w, h, style, lines);
    }

    // The same box, without speaker frame and delay.
    static void showDialog(String text, int x, int y, int w, int h, int style, int lines) {
        showDialog(text, 0, 0, x, y, w, h, style, lines);
    }

    // A prompt in the standard message box.
    static void showPrompt(int textId) {
        showDialog(textId, 0, 80, 115, 145, 90, 0, 7);
    }

    // The message screen (state 59): the text in the speaker's box, over the current screen
    // when overlay is set; its id is the command that closing the message runs.
    static void displayMessage(String text, boolean overlay) {
        overlayActive = overlay;
        promptState = 1;
        // The box fades in from the start (BoardSetup.updateFade).
        fadeState = 0;
        fadeLevel = 100;
        pendingCommand = messageId;
        nextAction = messageId;
        showDialog(text);
        BoardSetup.requestScreen(59);
    }

    // The dialog box for a text, at the message box's place.
    static void showDialog(String text) {
        showDialog(text, 0, 0, 80, 115, 145, 90, 0, 7);
    }

    // Announces an unlock (speaker frame, text id) and ends it.
    static void showUnlock(int frame, int textId) {
        showDialog(textId, frame, 80, 115, 145, 90, 0, 7);
        finishUnlock();
    }

    // The pending unlock has been announced.
    static void finishUnlock() {
        unlockPending = false;
        unlockId = -1;
    }

    // The label of button i in label set set.
    static String buttonLabel(int i, int set) {
        return String.valueOf(getText(set + i));
    }

    // Draws the frames of an animation of a sheet: the frame shown is time / frameTime, looped.
    static void drawAnimation(int sheet, int anim, long time, int x, int y, int frameTime) {
        int count = sprites[sheet].frameCount(anim);
        int frame = count > 0 ? (int) (time / frameTime % count) : 0;
        sprites[sheet].drawAnimFrame(graphics, anim, frame, x, y, 0, 0);
    }

    // Loading of the current step has finished.
    static void finishLoading() {
        loaded = true;
    }

    // Asks for phase p on the next update.
    static void requestPhase(int p) {
        nextPhase = p;
    }

    static int getMode() {
        return mode;
    }

    static void setMode(int m) {
        mode = m;
    }

    static void setInputMode(int m) {
        inputMode = m;
    }

    // Copies len shorts of a frame into a buffer.
    static void copyFrames(short[] src, short[] dst, int len) {
        System.arraycopy(src, 0, dst, 0, len);
    }

    // Sound: Effects finds no sound support on this host, so no sound plays and none is to stop.
    static void stopSound(int id) {
    }

    // Plays music track id; -1 stops the music.
    static void playTrack(int id) {
        if (id >= 0) {
            Effects.play(id);
        }
    }

    // Touch input on a menu layer: this host sends no pointer events, so there is nothing to do.
    static void updateMenuLayout(boolean enabled, int layer) {
    }

    // Draws the speaker at its place moved by dx, dy (the slide of its panel).
    static void drawSpeaker(boolean flipped, int dx, int dy) {
        int x = speaker.x;
        int y = speaker.y;
        speaker.x = x + dx;
        speaker.y = y + dy;
        speaker.draw();
        speaker.x = x;
        speaker.y = y;
    }

    // A sheet without data: a blank placeholder (no image data exists).
    static SpriteSheet createSprite(int id, int variant, boolean keep, boolean cache) {
        return new SpriteSheet();
    }

    // A menu row: frame 6 of sheet 9 centred on the screen, frame 7 over it when selected.
    static void drawMenuRow(int y, boolean selected) {
        drawSprite(9, selected ? 7 : 6, (240 - sprites[9].width(6)) >> 1, y);
    }

    // Starts the timing of an intro: its clock and the blink count of the current marker.
    static void startIntro() {
        introStartTime = System.currentTimeMillis();
        introSkipped = false;
        startTicks = 0L;
        blinkCounter = 0;
    }

    // A number as text. No format other than the plain one is ever set (numberFormat stays 0).
    static String formatNumber(int value, int format) {
        return String.valueOf(value);
    }

    // True if the a-cells of pattern m are exactly the b-cells of pattern n.
    static boolean hasPair(int m, int n, int a, int b) {
        int countA = 0;
        int countB = 0;
        for (int k = 0; k < patterns[m].length; k++) {
            if (patterns[m][k] == a) {
                countA++;
                if (patterns[n][k] != b) {
                    return false;
                }
            }
            if (patterns[n][k] == b) {
                countB++;
            }
        }
        return countA == countB;
    }

    // True while a requested action has not run yet.
    static boolean isBusy() {
        return pendingActionType != 0;
    }

    // The point at progress t (0..256) on the curve from x0, y0 over cx, cy to x1, y1, in itemX,
    // itemY.
    static void computeCurvePoint(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int u = 256 - t;
        itemX = (u * u * x0 + 2 * u * t * cx + t * t * x1) >> 16;
        itemY = (u * u * y0 + 2 * u * t * cy + t * t * y1) >> 16;
    }

    // ---- layer elements (records of 5 shorts plus BoardSetup.paramCount(type)) ----
    // Of the element types only 204, a text, has fields the code reads: [2], [3] its place, [7]
    // its font sheet, [8] its text id, [10] its palette (-2: 0), [17] its text kind (0 and 1: the
    // text id; others have no text of their own), [18] its text buffer (spriteBuffers, built by
    // BoardSetup.drawSpriteEntries). The other types draw frames of a sheet, which are
    // placeholders without art: there is nothing of theirs to draw.

    // Draws an element of layer at its place.
    static void drawFrame(int layer, short[] element) {
        drawRow(layer, element, 0, 0, false);
    }

    static void drawRow(int layer, short[] row, int dx, int dy) {
        drawRow(layer, row, dx, dy, false);
    }

    // Draws an element of layer moved by dx, dy. A text shows its built buffer; a copy whose
    // fields were changed (fresh) shows the text of its own text id. A text whose field 19 is 0
    // is hidden (loadSprites and loadLayer set it to 1; the paints and applyUnlocks clear it).
    static void drawRow(int layer, short[] row, int dx, int dy, boolean fresh) {
        if (row == null || row[0] != 204 || row[19] == 0) {
            return;
        }
        String text = null;
        short[] buffer = null;
        if (!fresh && spriteBuffers != null && row[18] >= 0 && row[18] < spriteBuffers.length) {
            buffer = spriteBuffers[row[18]];
        }
        if (buffer != null) {
            StringBuffer chars = new StringBuffer();
            for (int i = 6; i < buffer.length && buffer[i] != 0; i++) {
                chars.append((char) buffer[i]);
            }
            text = chars.toString();
        } else if (row[17] <= 1) {
            text = String.valueOf(getText(row[8]));
        }
        if (text == null || text.length() == 0) {
            return;
        }
        SpriteSheet font = row[7] >= 0 && row[7] < sprites.length && sprites[row[7]] != null ? sprites[row[7]] : sprites[0];
        int palette = font.getPalette();
        font.setPalette(row[10] == -2 ? 0 : row[10]);
        font.drawString(graphics, text, row[2] + dx, row[3] + dy, Graphics.LEFT);
        font.setPalette(palette);
    }

    // Row r of the list that setupFrameSequence builds: its sprite (on the element's sheet, at its
    // place), which updateMenu plays on.
    static void storeFrame(int r, short[] frame) {
        SpriteSheet sheet = null;
        if (frame[0] == 204 && frame[7] >= 0 && frame[7] < sprites.length) {
            sheet = sprites[frame[7]];
        }
        entries[r] = sheet == null ? null : new Sprite(sheet, frame[2], frame[3]);
    }

    // The box of a list row: a copy of the row template at the box's left edge x and the row's y.
    static short[] copyRowTemplate(int set, short x, int y, short[] list, short[] template) {
        short[] box = new short[template.length];
        System.arraycopy(template, 0, box, 0, template.length);
        box[2] = x;
        box[3] = (short) y;
        return box;
    }

    // Record pos of the animation set that starts at start in data. A record is a count n and n
    // shorts; null when there is no such record (no animation data is loaded on this host).
    static short[] findFrame(short[] data, int pos, int actionId, int context, int start) {
        if (data == null || start < 0) {
            return null;
        }
        int at = start;
        for (int k = 0; k < pos && at < data.length; k++) {
            at += 1 + data[at];
        }
        if (at >= data.length || data[at] < 0 || at + 1 + data[at] > data.length) {
            return null;
        }
        short[] record = new short[data[at]];
        System.arraycopy(data, at + 1, record, 0, record.length);
        return record;
    }

    // The hint frame for direction dir (1 up): the hint frames follow one another from base.
    static int frameOf(int dir, int base) {
        return base + dir - 1;
    }

    // ---- data files ----
    // A data file is a pack, as BoardSetup.extractChunk reads it: a short count, the cumulative
    // end offset of each chunk as a short (both as GameLogic.readShort reads them), then the
    // chunks. Chunks read by BoardSetup.readUnsignedShort hold big-endian unsigned shorts.

    // The data file read last: its path, its bytes and its chunk offsets.
    static String dataPath;
    static byte[] dataFile;
    static int[] dataOffsets;

    // Reads the data file at path; the file read last is kept. A missing file leaves no data.
    static void loadDataFile(String path) {
        if (path.equals(dataPath)) {
            return;
        }
        dataPath = path;
        dataFile = null;
        dataOffsets = null;
        try {
            InputStream in = GameState.class.getResourceAsStream(path);
            if (in == null) {
                return;
            }
            byte[] data = readAll(in);
            int[] offsets = new int[GameLogic.readShort(data, 0) & 0xffff];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = GameLogic.readShort(data, 2 + (i << 1)) & 0xffff;
            }
            dataFile = data;
            dataOffsets = offsets;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The bytes of a stream up to its end; the stream is closed.
    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // The data file numbered id ("/id").
    static void loadDataFile(int id) {
        loadDataFile("/" + id);
    }

    // Chunk index of the data file read last; an empty chunk when there is none.
    static byte[] readResource(int index) {
        if (dataFile == null || index < 0 || index >= dataOffsets.length) {
            return new byte[0];
        }
        return BoardSetup.extractChunk(dataOffsets, dataFile, index);
    }

    // Opens chunk index of the data file read last as the byte source (ActionControl.nextByte);
    // answers index.
    static int openLevelData(int index) {
        source = readResource(index);
        sourcePos = 0;
        return index;
    }

    // ---- drawing ----

    // A cell of the hex boards on sheet 60 at x, y: the cell frame (38), the hover frame (37)
    // when hover, the cursor frame (36) alone when cursor; a cell with a value shows it centred.
    static void drawCellHighlight(int x, int y, int value, boolean hover, boolean cursor) {
        if (cursor) {
            drawSprite(60, 36, x, y);
            return;
        }
        drawSprite(60, hover ? 37 : 38, x, y);
        if (value != 0) {
            BoardSetup.drawText(String.valueOf(value), x + (sprites[60].width(38) >> 1), y + (sprites[60].height(38) >> 1), 0x10);
        }
    }

    // A title line: text centred on the screen at y and, when labelY is not negative, label
    // centred at labelY within the side margin, with "[I]" in it replaced by value when
    // withValue. Answers the y below the label. lineGap and style are not used on this host.
    static int drawTextLine(String text, String label, int y, int labelY, int value, boolean highlighted, int margin, int lineGap, int style, boolean withValue) {
        drawHeading(text, y, highlighted);
        if (labelY < 0 || label == null || label.length() == 0) {
            return y;
        }
        if (withValue) {
            label = BoardSetup.replaceFirst(label, "[I]", String.valueOf(value));
        }
        drawText(label, 120, labelY, 0x10, 240 - 2 * margin);
        return labelY + sprites[0].lineHeight();
    }

    // Draws the region sx, sy, w, h of img at x, y (the MIDP drawRegion; the last argument is
    // not used). No image: nothing is drawn.
    static void drawRegion(Image img, int sx, int sy, int x, int y, int w, int h, int transform, int mode) {
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the region sx, sy (w, h) of the image of sheet sheet at x, y on g.
    static void drawRegion(Graphics g, int x, int y, int w, int h, int sheet, int sx, int sy, int transform) {
        Image img = sprites[sheet] == null ? null : sprites[sheet].image;
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The text textId wrapped to width with its top at x, y (style as in drawText).
    static void drawTextById(int textId, int x, int y, int style, int width) {
        drawText(String.valueOf(getText(textId)), x, y, style, width);
    }

    // ---- ratings, actions, states ----

    // Today's rating for the daily history (BoardSetup.recordDailyStats): {status, rating}.
    // Status 0: the history is empty, 1: its newest entry is of an earlier day, 2: today is
    // rated already. The rating is the challenge's result slot (currentSlot), named by the same
    // texts (848 + 2 * slot) and frames (5 + slot of sheet 28) as the history's slots.
    static int[] computeRating() {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getDefault());
        int year = readShort(saveData, 1632);
        int month = saveData[1648];
        int day = saveData[1656];
        int status = 1;
        if (year == 0 && month == 0 && day == 0) {
            status = 0;
        } else if (year == c.get(java.util.Calendar.YEAR) && month == c.get(java.util.Calendar.MONTH) + 1
                && day == c.get(java.util.Calendar.DATE)) {
            status = 2;
        }
        return new int[] {status, currentSlot};
    }

    // Runs the action the state machine left (pendingActionCode; 0 is none) once, as queued.
    static void runPendingAction(int code) {
        if (code > 0) {
            pendingActionCode = 0;
            BoardSetup.queueAction(code);
        }
    }

    // The handler of state in stateTable: the state it names is requested, with value as its
    // per-level value.
    static void invokeState(int handler, int state, int value) {
        screenValues[stateStackTop] = value;
        BoardSetup.requestScreen(handler);
    }

    // The challenge (difficulty 3) goes on by step games; challengeOver tells that its rounds are over,
    // so the loader goes on to its closing game (state 27).
    static void advanceChallenge(int step) {
        challengeStep += step;
        challengeOver = challengeStep >= roundsLeft;
    }

    // The level of the mini-game in slot: its skill (0..1000) in tenths.
    static void setLevelFromSkill(int slot) {
        levelProgress = skillLevels[slot] / 10;
        level = levelProgress;
    }

    // The start screen is shown from its first frame: keys still held from the screen before
    // are dropped and its timer starts.
    static void prepareLevel() {
        resetInput();
        stateTimer = 0L;
    }

    // The commands of the hub above the records (90) and collections (91), state 93, in the
    // order of its rows; BoardSetup.updateHubMenu runs them.
    static final int[] EVENT_COMMANDS = {96, 31, 640};

    // Set-up of state 93: the hub's menu on layer 19 with the cursor on its first row.
    static void resumeEvent() {
        GameLogic.setItems(-1, EVENT_COMMANDS, 3);
        needsRefresh = false;
        ActionControl.clearLayers();
        BoardSetup.loadLayer(19);
        BoardSetup.setupFrameSequence(-1, 19, 1, 16, 0, 2);
        BoardSetup.setSoftkeys(4, -1);
    }

    // The states that the hub above the main menu (84) and the collection (58), state 92, opens.
    static final int[] ACTIVITY_STATES = {84, 58};

    // Set-up of state 92: the cursor on its first entry.
    static void resumeActivity() {
        cursorIndex = 0;
        BoardSetup.setSoftkeys(4, 0);
    }

    // Paint of state 92: its entries as menu rows, the one under the cursor selected.
    static void paintOptionsPage() {
        BoardSetup.clearScreen();
        for (int i = 0; i < ACTIVITY_STATES.length; i++) {
            drawMenuRow(120 + i * 45, i == cursorIndex);
        }
        GameLogic.runFrame();
    }

    // ---- canvas and frame loop ----
    // Milliseconds a frame takes at the least.
    static final int FRAME_MS = 50;

    private Thread loop;
    private boolean running;

    GameState() {
        setFullScreenMode(true);
        Platform.canvas = this;
        mode = 1;
        changeState(0, false);
    }

    void start() {
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int) (now - last);
            last = now;
            try {
                frame();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // One frame: keys, the queued action, a pending state request, the loader, the state's update.
    static void frame() {
        latchKeys();
        int entered = state;
        BoardSetup.processPendingAction();
        if (transitionType == 4) {
            transitionType = 0;
            // The menus that setScreen opens start the state stack anew, as the loader's do.
            stateStackTop = 0;
            changeState(nextState, false);
        }
        if (transitionState == 2) {
            transitionState = 0;
            // The answer overlay lies over the mini-game, which stays below it.
            changeState(nextScreen, nextScreen == 9);
        }
        if (state == 0) {
            if (transitionCount < 0 || transitionCount < transitionEnd) {
                BoardSetup.updateTransition();
            } else if (mode == 1) {
                // After the boot logo the player is asked whether to play with sound (dialog 52); the
                // answer loads the title (mode 6).
                ActionControl.postEvent(52, 0);
            } else {
                if (mode != 3) {
                    // The title and the menus start the state stack anew.
                    stateStackTop = 0;
                } else {
                    // The mini-game comes up as requestScreen brings a screen up: its first update
                    // gives it its soft keys (the pause key 25).
                    exitPending = true;
                }
                // The test series' loader (mode 5) goes on to its instructions (66, message 639).
                changeState(mode == 6 ? 3 : mode == 3 ? levelStages[levelIndex] : mode == 5 ? 66 : nextState == 27 ? 27 : 2, false);
            }
        }
        if (state != entered) {
            // A key acts on the screen it was pressed on, not on the one that has just come up.
            for (int i = 0; i < frameKeys.length; i++) {
                frameKeys[i] = false;
            }
            frameKey = -1;
        }
        if (leftSoftkey == 25 && isKeyPressed(18)) {
            // The left soft key of a mini-game (25, its pause key) opens the pause menu over it.
            BoardSetup.openPauseMenu();
        }
        if (scrollOffset < 0 && GameLogic.isMenuScreen()) {
            // A menu slides back in from where a back key left it (-280) within a second.
            scrollOffset = Math.min(scrollOffset + 20, 0);
        }
        update(state);
        screenValues[stateStackTop]++;
        clock++;
        frameCounter++;
        stateTimer += frameTime;
    }

    // Replaces the current state, or pushes it over the current one, and runs its setup.
    static void changeState(int next, boolean push) {
        if (!push) {
            stateStackTop--;
        }
        pendingActionType = 2;
        pendingActionArg = next;
        BoardSetup.processPendingAction();
        stateTimer = 0;
    }

    // The per-frame update of each state.
    static void update(int s) {
        switch (s) {
            case 2:
                GameLogic.updateMainMenu();
                break;
            case 3:
                // A key on the title screen loads the menus.
                if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(18)) {
                    mode = 2;
                    BoardSetup.queueAction(0);
                }
                break;
            case 4:
                GameLogic.updateGameList();
                break;
            case 5:
                GameLogic.updateCategories();
                break;
            case 9:
                GameLogic.updateFeedback();
                break;
            case 10:
                GameLogic.updateResults();
                break;
            case 11:
                GameLogic.updatePauseMenu();
                break;
            case 12:
            case 13:
            case 15:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateEffects();
                GameLogic.updateLostRound();
                break;
            case 17:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updateAnswerGrid();
                break;
            case 22:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateWheel();
                break;
            case 23:
            case 24:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateLostRound();
                break;
            case 25:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateTrueOrFalse();
                break;
            case 27:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateMapColours();
                break;
            case 29:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateEffects();
                GameLogic.updatePathRace();
                break;
            case 30:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateMovement();
                break;
            case 31:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateRound();
                break;
            case 38:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.handleGridInput();
                break;
            case 39:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.tick();
                break;
            case 40:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updateSelection();
                break;
            case 45:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updateMoveMode();
                break;
            case 46:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateBoard();
                break;
            case 47:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateLostRound();
                break;
            case 48:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updatePhase();
                break;
            case 49:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updateState();
                break;
            case 51:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                GameLogic.updateState();
                break;
            case 52:
                BoardSetup.updateTimer();
                GameLogic.checkTimeout();
                BoardSetup.updateGame();
                break;
            case 58:
                BoardSetup.handleInput();
                break;
            case 59:
                BoardSetup.updateFade();
                break;
            case 60:
                GameLogic.handleTextInput();
                break;
            case 61:
                GameLogic.handleModeSelect();
                break;
            case 62:
                GameLogic.handleBirthDateInput();
                break;
            case 63:
                BoardSetup.updateStateMachine();
                BoardSetup.handleMenuPrompt();
                break;
            case 64:
                BoardSetup.handleConfirmInput();
                break;
            case 65:
                GameLogic.updateGreeting();
                break;
            case 66:
                GameLogic.updateInstructions();
                break;
            case 67:
                BoardSetup.checkQuit();
                break;
            case 68:
                BoardSetup.handleDialogChoice();
                break;
            case 69:
                GameLogic.updateChallenge();
                break;
            case 70:
            case 74:
                GameLogic.updateFrame();
                break;
            case 73:
                GameLogic.handleMenuInput();
                break;
            case 75:
                GameLogic.updateAboutPages();
                break;
            case 84:
                GameLogic.handleInput();
                break;
            case 85:
                BoardSetup.handleMenuInput();
                break;
            case 87:
                GameLogic.updateIntro();
                break;
            case 88:
                GameLogic.updateStatistics();
                break;
            case 89:
                GameLogic.handleToggleKeys();
                break;
            case 90:
            case 91:
                GameLogic.handleSelection();
                break;
            case 92:
                GameLogic.updateOptionsHub();
                break;
            case 93:
                BoardSetup.updateHubMenu();
                break;
        }
    }

    // Hidden, the game stops its sounds; shown again, it reloads the menus or pauses the mini-game.
    protected void hideNotify() {
        active = false;
        GameLogic.updateMenuState();
    }

    protected void showNotify() {
        if (!active) {
            active = true;
            GameLogic.updateMenuState();
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        GameLogic.paintCanvas();
    }

    protected void keyPressed(int keyCode) {
        onKeyDown(gameKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        onKeyUp(gameKey(keyCode));
    }

    // The game's own key numbers: 1-4 up, down, left, right, 5 fire, 6-15 the keys 0-9, 18 and 19 the
    // left and right soft keys.
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return -1;
    }
}
