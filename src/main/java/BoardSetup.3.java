import java.util.Calendar;
import java.util.TimeZone;

public final class BoardSetup {

    public static String fillPlaceholders(String text) {
        String result = replaceFirst(text, GameState.labelTexts[0], GameState.messageText);
        int bestIndex = -1;
        int bestScore = Integer.MAX_VALUE;
        // The lowest score wins, and a tie keeps the earlier slot. With an empty array bestIndex
        // stays -1, so string id 59 is requested.
        for (int i = 0; i < GameState.slotScores.length; i++) {
            int score = GameState.slotScores[i];
            if (bestScore > score) {
                bestIndex = i;
                bestScore = score;
            }
        }

        byte maxSlot = GameState.saveData[1048];
        byte minSlot = GameState.saveData[1049];

        String value1 = GameState.getString(60 + bestIndex);
        // A missing string is written as the text "null", the same as string concatenation would
        // produce.
        result = replaceFirst(result, GameState.labelTexts[1], value1 == null ? "null" : value1);
        String value2 = GameState.getString(Assets.slotIds[maxSlot]);
        result = replaceFirst(result, GameState.labelTexts[2], value2 == null ? "null" : value2);
        String value3 = GameState.getString(Assets.slotIds[minSlot]);
        result = replaceFirst(result, GameState.labelTexts[3], value3 == null ? "null" : value3);
        return result;
    }

    public static void drawSlotGrid() {
        drawFrames(3);
        GameState.sprites[15].setFrame(2);
        for (int index = 0; index < 3; index++) {
            GameState.drawSprite(15, 0, 12 + (75 * (index % 3)) - GameState.scrollX, 107);
            String text;
            if (GameState.screenId == 91) {
                int theifWidth = GameState.sprites[30].width(42 + index);
                int thiefHeight = GameState.sprites[30].height(42 + index);
                // Sprites are centered in the 65 px column. A 45 px wide frame is shifted by (65 -
                // 45) >> 1 = 10.
                GameState.drawSprite(30, 42 + index, 12 + (75 * (index % 3)) + ((65 - theifWidth) >> 1) - GameState.scrollX, 105 + ((50 - thiefHeight) >> 1));
                if (index == 0) {
                    text = ActionControl.getModeLabel();
                } else if (index == 1) {
                    text = getVersionLabel();
                } else {
                    text = getAchievementText();
                }
                drawText(text, 12 + (75 * (index % 3)) + 33 - GameState.scrollX, 153, 16);
            }


            if (GameState.screenId == 90) {
                int frameNum = 42 + index + 3;
                int theifWidth = GameState.sprites[30].width(frameNum);
                int thiefHeight = GameState.sprites[30].height(frameNum);
                GameState.drawSprite(30, frameNum, 12 + (75 * (index % 3)) + ((65 - theifWidth) >> 1) - GameState.scrollX, 107 + ((50 - thiefHeight) >> 1));
                if (index == 0) {
                    text = GameState.getString(830);
                } else if (index == 1) {
                    text = GameState.getString(831);
                } else {
                    text = GameState.getString(832);
                }
                String tmp1 = text;
                text = tmp1 == null ? "null" : tmp1;
                drawWrappedText(text, 12 + (75 * (index % 3)) + 33 - GameState.scrollX, 153, 60, 21, 16);
            }

            if (index == GameState.selectedIndex) {
                // 16777215 is 0xFFFFFF, white. The two nested rectangles draw a 2 px selection
                // border.
                GameState.graphics.setColor(16777215);
                GameState.graphics.drawRect(12 + (75 * (index % 3)) - GameState.scrollX, 106, 66, 62);
                GameState.graphics.drawRect(12 + (75 * (index % 3)) - GameState.scrollX + 1, 107, 64, 60);
            }
        }
        if (GameState.screenId == 90) {
            resetSprites(true, 663);
        }
        if (GameState.screenId == 91) {
            resetSprites(true, 662);
        }
        GameState.showStatus(false, 0, 30);
        drawStatusPanel();
    }

    private static void resetState() {
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        sendEvent(25, -1);
        GameState.flagDirty = false;
    }

    public static void updateStateMachine() {
        GameState.pendingAction(GameState.pendingActionCode);
        if (GameState.getMode() == 5) {
            // All three transitions require mode 5, at least 2 lives and a score above 2. Only one
            // transition happens per call, moving 0 to stageTarget, stageTarget to stageMid, and
            // then drawing the slot panel from stageMid.
            if (GameState.stage == 0 && GameState.lives >= 2 && GameState.score > 2) {

                GameState.startStage(GameState.stageStart, 0, 80, 115, 145, 90, 0, 5);
                GameState.stage = GameState.stageTarget;
                triggerEvent(23);

            } else if (GameState.stage == GameState.stageMid && GameState.lives >= 2 && GameState.score > 2) {
                GameState.playerName = ActionControl.readPlayerName();
                clearFlags();
                drawSlotGridPanel();
                triggerEvent(23);
            } else if (GameState.stage == GameState.stageTarget && GameState.lives >= 2 && GameState.score > 2) {
                GameState.stage = GameState.stageMid;
                GameState.flagDirty = true;
                GameState.startStage(115, 0, 80, 115, 145, 90, 0, 5);
                triggerEvent(23);
            }
        }
        if (GameState.stage == GameState.stageTarget) {
            GameState.stageTicks++;


            // The key checked here is the one after the current question's own key. For example,
            // stageStart 117 reads answerKeys[1].
            GameState.activeLabel = (GameState.answerKeys[GameState.stageStart - 117 + 1] == 0) ? GameState.labelB : GameState.labelA;

            moveSelection();

            GameState.pendingState = GameState.currentState;
        }
    }


    private static int countMatches(int value, int[] array) {
        int count = 0;
        // Only the first 9 elements are counted, so the array must have at least 9.
        for (int i = 0; i < 9; i++) {
            if (array[i] == value) {
                count++;
            }
        }
        return count;
    }

    private static void resetPlayerView() {
        GameState.flagDirty = false;
        GameState.pendingFlag = false;
        GameState.viewX = GameState.sprites[70].width(0);
        GameState.viewY = GameState.sprites[70].height(0);
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        sendEvent(25, -1);
    }

    public static String replaceFirst(String text, String target, String replacement) {
        int index;
        // Only the first occurrence is replaced, and text without the target comes back unchanged.
        // For example, replaceFirst("a%Xb", "%X", "1") gives "a1b". An empty target matches at 0,
        // so the replacement is prepended.
        if ((index = text.indexOf(target)) < 0) {
            return text;
        }
        String head = text.substring(0, index);
        int tailStart = index + target.length();
        String tail = "";
        // A target at the very end leaves an empty tail.
        if (tailStart < text.length()) {
            tail = text.substring(index + target.length(), text.length());
        }
        return new StringBuffer().append(head).append(replacement).append(tail).toString();
    }

    public static void drawCollection() {
        if (GameState.listMode == 1) {
            drawScreenBase(0);
            drawFrames(18);
        } else {
            drawScreenBase(0);
        }
        switch (GameState.listMode) {
            case 0:
                {
                    int clipX = GameState.getClipX(GameState.graphics);
                    int clipY = GameState.getClipY(GameState.graphics);
                    int clipWidth = GameState.getClipWidth(GameState.graphics);
                    int clipHeight = GameState.getClipHeight(GameState.graphics);
                    for (int row = 0; row < 5 && (GameState.listPage - 1) * 5 + row < GameState.listCount; row++) {
                        // Each list entry spans 12 ints: [0] is the unlock code, [7] the name
                        // string and [10] the locked-text string. Five rows per page, so page 2,
                        // row 3 starts at (5 + 3) * 12 = 96.
                        int base = ((GameState.listPage - 1) * 5 + row) * 12;
                        boolean unlocked = containsCode(GameState.listEntries[base]);
                        int lockedTextId = GameState.listEntries[base + 10];
                        if (row == GameState.listCursor) {
                            drawSpriteEffect(30, 6, 7, -52 + row * 33, 0);
                        }
                        if (!unlocked && lockedTextId > 0) {
                            drawSpriteEffect(30, 14, 7, -52 + row * 33, 1);
                            String lockedText;
                            drawText((lockedText = GameState.getString(lockedTextId)) == null ? "null" : lockedText, 40, 29 + row * 33, 1);
                        } else {
                            drawSpriteEffect(30, unlocked ? 12 : 13, 7, -52 + row * 33, unlocked ? 0 : 1);
                            String name;
                            String fallback;
                            String label = unlocked ? (name = GameState.getString(GameState.listEntries[base + 7])) == null ? "null" : name
                                    : (fallback = GameState.getString(105)) == null ? "null" : fallback;
                            int labelWidth = GameLogic.textWidth(label, 0);
                            int scroll;
                            if (labelWidth > 187) {
                                // Labels wider than the strip scroll inside a clipped area
                                GameState.setClip(GameState.graphics, 40, 29 + row * 33 - 50, 187, 133);
                                // A label wider than 187 px scrolls leftwards from the strip's
                                // right edge until it has fully left. A 300 px label cycles over
                                // 487 units, with scroll going from 187 down to -299.
                                scroll = (int) (187L - GameState.frameTime % (labelWidth + 187));
                            } else {
                                scroll = 0;
                            }
                            drawText(label, scroll + 40, 29 + row * 33, 1);
                            // The clip is restored after every row so that a scrolling row cannot
                            // clip the rows, arrows and status drawn after it.
                            GameState.setClip(GameState.graphics, clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                    if (GameState.listPageCount > 0) {
                        GameLogic.drawArrow(12, 6, GameState.screenValues[GameState.screenDepth], 65, 170);
                        GameLogic.drawArrow(12, 7, GameState.screenValues[GameState.screenDepth], 120, 170);
                        drawText(getProgressText(), 120, 190, 17);
                    }
                    break;
                }
            case 2:
                {
                    int frameWidth = GameState.sprites[15].width(0);
                    int length = GameState.pageItems[GameState.listPage - 1].length;
                    for (int index = 0; index < length; index++) {
                        int item = (GameState.listPage - 1) * 3 + index;
                        // Three items per row, 82 px apart. Pages with three or fewer items are
                        // moved down 36 px.
                        int y = 30 + 82 * (index / 3) + (length <= 3 ? 36 : 0);
                        // Collection items are unlocked by code item + 1000 in the save table.
                        boolean unlocked = containsCode(item + 1000);
                        drawSpriteEffect(15, unlocked ? 0 : 3, 12 + 75 * (index % 3) - GameState.scrollX, y, unlocked ? 0 : 7);
                        if (item == GameState.listCursor) {
                            drawSpriteEffect(30, 15, 12 + 75 * (index % 3) - GameState.scrollX, y, 0);
                        } else {
                            drawSpriteEffect(30, 4, 12 + 75 * (index % 3) - GameState.scrollX, y, 0);
                        }
                        // Shift binds looser than subtraction, so this is (frameWidth - width) >>
                        // 1, which centers the sprite in the frame.
                        int offsetX = frameWidth - GameState.sprites[GameState.pageSpriteIds[GameState.listPage - 1]].width(index) >> 1;
                        int offsetY = 75 - GameState.sprites[GameState.pageSpriteIds[GameState.listPage - 1]].height(index) >> 1;
                        drawSpriteEffect(GameState.pageSpriteIds[GameState.listPage - 1], index, 12 + 75 * (index % 3) + offsetX - GameState.scrollX, y + offsetY - 2, unlocked ? 0 : 1);
                        if (unlocked) {
                            // Unlock date stored in the save data
                            int year = GameState.readShort(GameState.saveData, 1456 + (item << 1)) % 100;
                            int month = GameState.readByte(GameState.saveData, item + 1540) + 1;
                            byte day = GameState.readByte(GameState.saveData, item + 1582);
                            // Page 7 draws the date 36 px higher than the other pages.
                            if (GameState.listPage == 7) {
                                drawText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(),
                                        12 + 75 * (index % 3) + 33 - GameState.scrollX, 30 + 82 * (index / 3) + 39 - 36, 16);
                            } else {
                                drawText(new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString(),
                                        12 + 75 * (index % 3) + 33 - GameState.scrollX, 30 + 82 * (index / 3) + 39, 16);
                            }
                        }
                    }
                    if (GameState.listPageCount > 0) {
                        GameLogic.drawArrow(12, 0, GameState.screenValues[GameState.screenDepth], 100, 2);
                        GameLogic.drawArrow(12, 1, GameState.screenValues[GameState.screenDepth], 100, 175);
                        drawText(getProgressText(), 120, 200, 17);
                    }
                    break;
                }
            default:
                break;
        }
        GameState.showStatus(false, 0, 30);
        drawStatusPanel();
    }

    public static void endGame() {
        // Difficulty bands: below 33, 33 to 65, and 66 or above. Only speed and delay change; the
        // enemy count stays 3.
        if (GameState.progressPercent < 33) {
            GameState.maxEnemies = 3;
            GameState.monsterSpeed = 1;
            GameState.monsterDelay = 10;
        } else if (GameState.progressPercent < 66) {
            GameState.maxEnemies = 3;
            GameState.monsterSpeed = 2;
            GameState.monsterDelay = 15;
        } else {
            GameState.maxEnemies = 3;
            GameState.monsterSpeed = 3;
            GameState.monsterDelay = 17;
        }

        GameState.playerCell = new Cell();
        // levelIndex is set before set() because it picks the entry in levelSpeeds.
        GameState.levelIndex = 1;
        GameState.roundIndex = 0;

        GameState.playerCell.set(24, GameState.levelSpeeds[GameState.levelIndex], 270, 4, -1);


        GameLogic.shuffleArrays();


        GameState.enemyList.clear();
        int monsterTypeCount = GameState.enemyTypes.length;
        int monsterShapeCount = GameState.enemyShapes.length;
        for (int index = 0; index < GameState.maxEnemies; index++) {
            // Types and shapes cycle by modulo. With 3 enemies and 2 types they are 0, 1, 0.
            // Either array being empty throws ArithmeticException.
            GameState.enemyList.add(GameState.enemyTypes[index % monsterTypeCount],
                    GameState.enemyShapes[index % monsterShapeCount],
                    5,
                    -1);
        }
        GameState.elapsedTime = 0L;
    }

    private static void pushScreen(int screen) {
        GameState.previousScreen = GameState.screenId;
        GameState.screenId = screen;
        // The depth is raised before writing, so screenHistory[screenDepth] always holds the
        // current screen, and its value slot starts at 0. The history array needs room for depth +
        // 1.
        GameState.screenDepth++;
        GameState.screenHistory[GameState.screenDepth] = GameState.screenId;
        GameState.screenValues[GameState.screenDepth] = 0;
        enterState();
        // The start time is taken after enterState returns.
        GameState.screenStartTime = System.currentTimeMillis();
    }

    public static void resetCounters() {
        GameState.flagDirty = false;
        GameState.counter = 0;
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        sendEvent(25, -1);
    }


    // Entries of type 204 carry a text that is rendered into a sprite buffer.
    static void drawSpriteEntries(int spriteIndex) {
        for (int i = 0; i < GameState.spriteEntries[spriteIndex].length; i++) {
            if (GameState.spriteEntries[spriteIndex][i][0] == 204) {
                try {

                    short[] entry = GameState.spriteEntries[spriteIndex][i];

                    if (Sprite2.buffer != null) {
                        GameState.copyFrames(Sprite2.buffer, GameState.bufferSize, 600);
                    }

                    short alpha = entry[5];
                    short spriteId = entry[7];
                    short stringId = entry[8];
                    short frameId = entry[10];
                    short offsetX = entry[11];
                    short offsetY = entry[12];
                    short textType = entry[17];
                    short bufferId = entry[18];
                    String text = null;

                    switch (textType) {
                        case 0:
                        case 1:
                            text = GameState.getString(stringId);
                            String str = text;
                            text = str == null ? "null" : str;
                            break;

                        case 2:

                        case 3:

                        case 4:

                        case 5:

                        case 6:

                        case 7:

                        case 8:
                            // Text types 2 to 8 build the sprite with null text.
                            text = null;
                            break;

                        case 9:
                            text = ActionControl.getModeLabel();
                            break;

                        case 10:
                            text = getVersionLabel();
                            break;

                        case 11:
                            text = getAchievementText();
                            break;

                        case 12:
                            text = getProgressText();
                            if (text == null) {
                                // A null progress text skips this entry entirely and moves on to
                                // the next one.
                                continue;
                            }
                            break;

                        case 13:
                            text = getStatusText();
                            break;

                        case 14:
                            text = getHintText();
                            break;

                        case 15:
                            text = getLevelName();
                            break;

                        case 16:
                            text = getMenuLabel();
                            break;
                    }


                    int originalX = GameState.sprites[spriteId].x();
                    int originalY = GameState.sprites[spriteId].y();

                    GameState.sprites[spriteId].saveFrame();
                    GameState.sprites[spriteId].restoreFrame();

                    int x = GameState.sprites[spriteId].x();
                    int y = GameState.sprites[spriteId].y();

                    // The entry's offset is applied only while the frame is built. The sprite's
                    // own position is put back afterwards.
                    GameState.sprites[spriteId].setX(x + offsetX);
                    GameState.sprites[spriteId].y = y + offsetY;

                    // A frame id of -2 selects frame 0.
                    if (frameId == -2) {
                        GameState.sprites[spriteId].setFrame(0);
                    } else {
                        GameState.sprites[spriteId].setFrame(frameId);
                    }

                    // Buffers are allocated lazily with 600 shorts, the same length used when
                    // Sprite2.buffer is copied.
                    if (GameState.spriteBuffers[bufferId] == null) {
                        GameState.spriteBuffers[bufferId] = new short[600];
                    }


                    GameState.tempFrame = GameState.sprites[spriteId].build(text, alpha, false);
                    GameState.copyFrames(GameState.tempFrame, GameState.spriteBuffers[bufferId], GameState.tempFrame.length);


                    GameState.sprites[spriteId].setX(originalX);
                    GameState.sprites[spriteId].y = originalY;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void releaseSprite(int type, int id) {
        // Type 0 addresses sprites[id] and type 14 addresses sprites[id + 46].
        if ((type == 0 && GameState.sprites[id] != null) || (type == 14 && GameState.sprites[id + 46] != null)) {
            int soundId = ActionControl.findSoundId(type == 0 ? 0 : 1, id);
            // Only sound ids at or beyond Assets.soundIds.length are released here.
            if (soundId != -1 && soundId >= Assets.soundIds.length) {
                Sprite2.release(soundId);
            }

            // Sprite 45 of type 0 is kept loaded while keepOverlay is set, except on screen 87.
            // All other sprites are freed here.
            if (!GameState.keepOverlay || GameState.screenId == 87 || type != 0 || id != 45) {
                if (type == 0) {
                    GameState.sprites[id].release();
                    // The slot is nulled after release so the null check above stops a second
                    // release.
                    GameState.sprites[id] = null;
                } else if (type == 14) {
                    GameState.sprites[id + 46].release();
                    GameState.sprites[id + 46] = null;
                }
            }
        }
    }

    public static void handleConfirmInput() {
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {

            if (GameState.stage == 0 && GameState.lives >= 2 && GameState.score > 2) {
                GameState.stage = GameState.stageAlt;
                GameState.startStage(GameState.stageStart, 0, 80, 115, 145, 90, 0, 7);
            } else if (GameState.stage == GameState.stageAlt && GameState.lives == 2 && GameState.score > 2) {
                GameState.stage = GameState.stageMid;
                String text;
                GameState.showText(
                        (text = GameState.getString(GameState.stageStart + 1)) == null ? "null" : text,
                        80, 115, 145, 90, 0, 7
                );
                // The answer is judged by comparing the key for this question with pendingState,
                // which updateStateMachine copies from currentState on every tick at stageTarget.
                if (GameState.answerKeys[GameState.stageStart - 117] == GameState.pendingState) {
                    triggerEvent(12);
                } else {
                    triggerEvent(14);
                }
            } else if (GameState.stage == GameState.stageMid && GameState.lives >= 2 && GameState.score > 2) {

                // chooseDone makes the reward marking, event count, save and stats run once per
                // confirm sequence, even though this branch is entered on every later press.
                if (!GameState.chooseDone) {
                    GameState.chooseDone = true;
                    if (GameState.saveData[418] < 25) {
                        for (int col = 0; col < 5; col++) {
                            for (int row = 0; row < 6; row++) {
                                // Cells whose grid value equals saveData[418] are marked 1 unless
                                // they already hold 1 or more. For example, row 2, col 3 writes
                                // saveData[592].
                                if (GameState.grid[row][col] == GameState.saveData[418]
                                        && (GameState.saveData[578 + row * 5 + col + 1] >= 1) == false) {
                                    GameState.saveData[578 + row * 5 + col + 1] = 1;
                                }
                            }
                        }
                    }

                    GameLogic.countEvent();
                    saveSlot(0);
                    storeStats();
                    drawSlotGrid2(true);
                }

                if (!countMatchesCheck(12)) {
                    drawStatusPanelFlag();
                    GameState.pendingCount = 0;

                    // Only cells marked 1 are collected. They become 2 so they are not queued
                    // again, and grid position comes from idx / 5 and idx % 5: idx 13 gives
                    // rewardGrid[2][3].
                    for (int idx = 0; idx < 42; idx++) {
                        if (GameState.saveData[578 + idx] == 1) {
                            GameState.saveData[578 + idx] = 2;

                            if (idx < 42) {
                                GameState.pendingCells[GameState.pendingCount] = GameState.rewardGrid[idx / 5][idx % 5];
                                GameState.pendingRows[GameState.pendingCount] = idx / 5;
                            } else {
                                GameState.pendingCells[GameState.pendingCount] = GameState.rewardGrid[5 + (idx - 42) / 5][(idx - 42) % 5];
                                GameState.pendingRows[GameState.pendingCount] = 5 + (idx - 42) / 5;
                            }

                            GameState.pendingCount++;
                        }
                    }

                    drawSlotGrid2(true);
                    // Collected rewards are shown through action 65 first. The game is flagged
                    // finished only when nothing was queued.
                    if (GameState.pendingCount > 0 == true) {
                        queueAction(65);
                    } else {
                        triggerEvent(23);
                        GameState.finished = true;
                        if (GameState.finishedFlag) {
                            GameLogic.showMessage(988, false);
                        } else {
                            queueAction(73);
                        }
                    }
                } else {
                    GameState.startStage(654 + GameState.frameIndex, 0, 80, 200, 145, 90, 0, 7);
                }
            }
        }
    }

    public static boolean containsCode(int code) {
        if (GameState.allUnlocked) {
            return true;
        }

        // The unlock table is 200 shorts at offsets 622 to 1020. allUnlocked bypasses it.
        int offset = 622;
        while (offset < 1022) {
            if (GameState.readShort(GameState.saveData, offset) == code) {
                return true;
            }
            offset += 2;
        }
        return false;
    }

    // Returns false while the 21600-second cooldown from the stored time is still running,
    // and records the remaining time for the slot in that case.
    static boolean checkTimeWindow(int slot) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int nowYear = calendar.get(1);
        int nowMonth = calendar.get(2);
        int nowDay = calendar.get(5);
        int nowHour = ActionControl.toHour24(calendar.get(10), calendar.get(9));
        int nowMinute = calendar.get(12);
        int nowSecond = calendar.get(13);
        // Day numbers are approximate (365-day years, 30-day months). They only order two dates,
        // so they are never used as an exact difference.
        int nowDays = nowYear * 365 + nowMonth * 30 + nowDay;
        int nowTotalSeconds = nowHour * 60 * 60 + nowMinute * 60 + nowSecond;


        short savedYear = GameState.readShort(GameState.saveData, 569);
        byte savedMonth = GameState.saveData[571];
        byte savedDay = GameState.saveData[572];
        byte savedHour = GameState.saveData[573];
        byte savedMinute = GameState.saveData[574];
        byte savedSecond = GameState.saveData[575];
        // Slot 1 keeps its stored time at 1672..1678; every other slot uses 569..575. The layout
        // is the same: a short year, then month, day, hour, minute and second bytes.
        if (slot == 1) {
            savedYear = GameState.readShort(GameState.saveData, 1672);
            savedMonth = GameState.saveData[1674];
            savedDay = GameState.saveData[1675];
            savedHour = GameState.saveData[1676];
            savedMinute = GameState.saveData[1677];
            savedSecond = GameState.saveData[1678];
        }

        int savedTotalSeconds = savedHour * 60 * 60 + savedMinute * 60 + savedSecond;
        int savedDays = savedYear * 365 + savedMonth * 30 + savedDay;
        // A stored year of 0 means no time was recorded. Either that or allUnlocked skips the
        // check: the slot's active flag is cleared and the window counts as open.
        if (savedYear != 0 && !GameState.allUnlocked) {


            // On the same calendar date, an hour gap above 5 opens the window before any seconds
            // are compared.
            if (nowYear == savedYear && nowMonth == savedMonth && nowDay == savedDay && nowHour - savedHour > 5) {
                return true;
            }

            // A clock earlier than the stored date opens the window instead of leaving a negative
            // wait.
            if (nowDays < savedDays) {
                return true;
            }
            if (nowDays == savedDays) {

                if (nowTotalSeconds < savedTotalSeconds) {
                    return true;
                }
                if (nowTotalSeconds - savedTotalSeconds >= 21600) {
                    return true;
                }
                // The remaining wait is stored in milliseconds. For example, saved 10:00:00 and
                // now 12:00:00 is 7200 seconds elapsed, leaving 14400 s, stored as 14400000.
                if (nowTotalSeconds - savedTotalSeconds >= 0 && nowTotalSeconds - savedTotalSeconds < 21600) {

                    if (slot == 1) {
                        GameState.cooldownB = (21600 - (nowTotalSeconds - savedTotalSeconds)) * 1000;
                        GameState.cooldownBActive = true;
                    } else {
                        GameState.cooldownA = (21600 - (nowTotalSeconds - savedTotalSeconds)) * 1000;
                        GameState.cooldownAActive = true;
                    }
                    return false;
                }
            } else if (nowDays > savedDays) {
                // Only a day-of-month step of exactly 1 is treated as the next day. Any other gap,
                // including a month rollover such as 31 to 1, opens the window.
                if (nowDay - savedDay != 1) {

                    return true;
                }
                // Across midnight, 86400 is added to today's seconds. For example, saved 23:00:00
                // (82800) and now 01:00:00 (3600) gives 7200 elapsed and 14400 s left.
                if (nowTotalSeconds + 86400 >= savedTotalSeconds) {

                    if (nowTotalSeconds + 86400 - savedTotalSeconds >= 21600) {
                        return true;
                    }
                    if (slot == 1) {
                        GameState.cooldownB = (21600 - (nowTotalSeconds + 86400 - savedTotalSeconds)) * 1000;
                        GameState.cooldownBActive = true;
                    } else {
                        GameState.cooldownA = (21600 - (nowTotalSeconds + 86400 - savedTotalSeconds)) * 1000;
                        GameState.cooldownAActive = true;
                    }
                    return false;
                }
            }
            return false;
        }
        if (slot == 1) {
            GameState.cooldownBActive = false;
            return true;
        }

        GameState.cooldownAActive = false;
        return true;
    }

    public static void setPendingMode() {
        GameState.pendingMode = 3;
        GameState.flagDirty = true;
    }

    public static boolean isExpired(int index) {
        // Zero or negative remaining time counts as expired.
        if (GameState.timers[index] <= 0L) {
            return true;
        }
        return false;
    }

    // Rebuilds the save data, carrying a few setting bytes over the reset.
    private static void resetGameData() {
        byte savedA = 0;
        byte savedB = 0;
        byte hasSave = (byte) (GameState.hasSaveFile() ? 1 : 0);
        GameState.totalTime = 0L;
        GameState.startTime = System.currentTimeMillis();
        GameState.frameCount = 0;
        // These setting bytes are read before saveData is replaced, because the new array would
        // otherwise wipe them.
        if (GameState.saveData != null) {
            savedA = GameState.saveData[1045];
            savedB = GameState.saveData[1046];
        }
        byte savedC = 0;
        if (GameState.saveData != null) {
            savedC = GameState.saveData[1679];
        }
        GameState.messageText = "";
        GameState.cooldownAActive = false;
        GameState.cooldownBActive = false;
        GameState.saveData = new byte[3000];
        if (hasSave == 1) {
            GameState.loadSaveData();
        }
        // These writes come after loadSaveData, so they override loaded values. Cells 578, 583 …
        // 603 begin each five-cell row and are preset to 2, which the reward collection skips.
        GameState.saveData[578] = 2;
        GameState.saveData[583] = 2;
        GameState.saveData[588] = 2;
        GameState.saveData[593] = 2;
        GameState.saveData[598] = 2;
        GameState.saveData[603] = 2;
        GameState.saveData[621] = 2;
        GameState.saveData[102] = 70;
        GameState.saveData[110] = 100;
        GameState.saveData[1042] = 0;
        GameState.saveData[1045] = savedA;
        GameState.saveData[1046] = savedB;
        GameState.saveData[1679] = savedC;
        GameState.saveData[1682] = -1;
        GameState.saveData[1683] = -1;
        // 105 bytes, 1051..1155, are reset to 7.
        for (int index = 0; index < 105; index++) {
            GameState.saveData[index + 1051] = 7;
        }
        ActionControl.resetActions();
        loadStats();
    }
}
