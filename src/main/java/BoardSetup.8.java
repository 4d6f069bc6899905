import java.util.Calendar;
import java.util.TimeZone;

public final class BoardSetup
{

    // A dialogChoice of 0 is the confirming option, 1 the declining one.
    public static void handleDialogChoice()
    {
        // In state 5, dialogs 989 and 992 skip the dialog display and only send event 23 and queue
        // an action.
        if(GameState.isInState(5))
        {
            if(GameState.dialogId == 989)
            {
                sendEvent(23);
                queueAction(76);
                return;
            }
            if(GameState.dialogId == 992)
            {
                sendEvent(23);
                queueAction(2);
                return;
            }
        }
        if(GameState.dialogId != 989 && GameState.dialogId != 992)
        {
            // The soft keys and dialog view are refreshed before the choice is acted on.
            prepareDialog();
            if(!GameState.useAltLayout)
            {
                GameState.setSoftKeys(true, 12);
                showDialog(12, GameState.dialogTextId);
            } else
            {
                GameState.setSoftKeys(true, 13);
                showDialog(13, GameState.dialogTextId);
            }
            if(GameState.isInState(5) || GameState.isInState(18))
            {
                // The confirm event is sent for every dialog except 49 and 55, which handle
                // confirmation themselves.
                if(GameState.dialogChoice == 0 && GameState.dialogId != 49 && GameState.dialogId != 55)
                    sendEvent(23);
                if(GameState.dialogId == 49)
                {
                    if(GameState.dialogChoice == 0)
                    {
                        prepareRound();
                        if(GameState.gameMode == 1)
                        {
                            if(GameState.modeOneGoalMet)
                                GameState.pendingResult = 18;
                            else
                                GameState.pendingResult = 19;
                        } else
                        if(GameState.gameMode == 3)
                        {
                            if(GameState.modeThreeGoalMet)
                                GameState.pendingResult = 16;
                            else
                                GameState.pendingResult = 17;
                        } else
                        if(GameState.gameMode == 0)
                        {
                            GameState.canResume = false;
                        }
                        GameState.replayLevel = false;
                        GameState.menuState = 2;
                        beginStage(0);
                    }
                    // A declining choice drops through to closeDialog.
                    if(GameState.dialogChoice != 1)
                        return;
                } else
                {
                    // Both sound and music follow the single choice.
                    if(GameState.dialogId == 52)
                    {
                        if(GameState.dialogChoice == 0)
                        {
                            GameState.soundEnabled = true;
                            GameState.musicEnabled = true;
                        }
                        if(GameState.dialogChoice == 1)
                        {
                            GameState.soundEnabled = false;
                            GameState.musicEnabled = false;
                        }
                        GameState.menuState = 6;
                        queueAction(0);
                        clearHud();
                        return;
                    }
                    // Confirming starts the stage and leaves the dialog open. Only declining
                    // closes it.
                    if(GameState.dialogId == 55)
                    {
                        if(GameState.dialogChoice == 0)
                        {
                            if(GameState.gameMode == 3)
                                beginStage(69);
                            else
                                beginStage(GameState.levelStages[GameState.levelIndex]);
                            GameState.inGame = true;
                            GameState.gamePhase = 2;
                            setupStage();
                            GameState.redrawAll = true;
                            GameState.repaintRequested = true;
                            // Sound without music calls playTrack with -1.
                            if(GameState.soundEnabled && !GameState.musicEnabled)
                                GameState.playTrack(-1);
                        }
                        if(GameState.dialogChoice == 1)
                        {
                            closeDialog();
                            GameState.inGame = false;
                            return;
                        }
                        return;
                    }
                    if(GameState.dialogId == 51)
                    {
                        if(GameState.dialogChoice == 0)
                        {
                            GameState.replayLevel = true;
                            GameState.retryLevel = GameState.currentLevel;
                            if(GameState.gameMode == 0)
                                GameState.canResume = false;
                            GameState.menuState = 2;
                            beginStage(0);
                        }
                        if(GameState.dialogChoice != 1)
                            return;
                    } else
                    if(GameState.dialogId == 50)
                    {
                        if(GameState.dialogChoice == 0)
                        {
                            GameState.gameOver = false;
                            restartLevel(true);
                            GameState.highlightedIndex = -1;
                        }
                        if(GameState.dialogChoice != 1)
                            return;
                    } else
                    {
                        if(GameState.dialogId == 56)
                        {
                            if(GameState.dialogChoice == 0)
                            {
                                GameLogic.openPrompt(994, false);
                                return;
                            }
                            closeDialog();
                            return;
                        }
                        // Any dialog not handled above returns without closing, and 415 closes
                        // only when declined.
                        if(GameState.dialogId != 415)
                            return;
                        if(GameState.dialogChoice == 0)
                        {
                            openScreen(60);
                            return;
                        }
                    }
                }
                closeDialog();
            }
            return;
        }
    }

    public static void drawSpriteGrid(int[] cell, int x, int y, boolean highlighted)
    {
        int frameX = x - GameState.cellPadding;
        int frameY = y - GameState.cellPadding;
        if(highlighted)
            GameState.sheets[60].drawFrame(GameState.graphics, 42, frameX, frameY, 0, 0, 0);
        else
            GameState.sheets[60].drawFrame(GameState.graphics, 41, frameX, frameY, 0, 0, 0);
        // cell[1] selects the grid and cell[0] is the value to mark. Cells sit in 3 columns
        // stepped cellSize + 2 apart, so with cellSize 20, n 4 is at (x+22, y+22).
        int[] grid = GameState.grids[cell[1]];
        int count = grid.length;
        for(int n = 0; n < count; n++)
        {
            int cellX = x + n % 3 * (GameState.cellSize + 3 - 1);
            int cellY = y + n / 3 * (GameState.cellSize + 3 - 1);
            if(grid[n] == cell[0])
                drawMarker(cellX, cellY, false);
        }

    }

    public static void drawItemList()
    {
        for(int n = 0; n < GameState.itemCount; n++)
        {
            // The top bit flags an item that gets a background frame, and the low 28 bits are its
            // text id. Rows are 45 pixels apart.
            if((GameState.items[n] & 0x80000000) == 0x80000000)
                if(GameState.selectedItem == n)
                    GameState.drawFrameAt(12, 33, 242, 80 + n * 45);
                else
                    GameState.drawFrameAt(12, 32, 242, 80 + n * 45);
            String text;
            if((text = GameState.getText(GameState.items[n] & 0xfffffff)) == null)
                text = "null";
            drawText(text, 181, 70 + n * 45 + 16, 16);
        }

    }

    public static void clearSelection()
    {
        GameState.segmentValues = null;
        GameState.segmentWeights = null;
        GameState.segmentCount = 0;
    }

    /**
     * Exceptions from the reset are printed and swallowed, and loadingStep is then not set to -1.
     */
    private static void resetGame()
    {
        try
        {
            ActionControl.showMessage(14, 20);
            GameState.resetAll();
            GameState.loadingStep = -1;
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void processPendingAction()
    {
        // The HUD is cleared only when an action is pending. The type is reset afterwards so each
        // action runs once.
        if(GameState.pendingActionType != 0)
            clearHud();
        if(GameState.pendingActionType == 1)
            ActionControl.startScreen(GameState.pendingActionArg);
        if(GameState.pendingActionType == 2)
            pushScreen(GameState.pendingActionArg);
        if(GameState.pendingActionType == 3)
            returnToPrevious();
        if(GameState.pendingActionType == 4)
            ActionControl.openMenu(GameState.pendingActionArg);
        if(GameState.pendingActionType == 5)
        {
            ActionControl.openMenu(((int[]) null)[0]);
            if(((Object[]) null).length > 0)
            {
                for(int n = 1; n < ((Object[]) null).length; n++)
                    pushScreen(((int[]) null)[n]);

            }
        }
        GameState.pendingActionType = 0;
    }

    /**
     * The data starts with a header of 2 bytes plus 2 bytes per offset, and offsets holds
     * cumulative end positions. With offsets {10, 25}, chunk 0 is 10 bytes from byte 6, and chunk
     * 1 is 15 bytes from byte 16.
     */
    public static byte[] extractChunk(int[] offsets, byte[] data, int index)
    {
        int start = 2 + (offsets.length << 1);
        int length = offsets[index];
        if(index > 0)
        {
            // For later chunks, the start is the previous chunk's end. The length is the
            // difference between the two cumulative offsets.
            start = 2 + (offsets.length << 1) + offsets[index - 1];
            length = offsets[index] - offsets[index - 1];
        }
        byte[] chunk = new byte[length];
        System.arraycopy(data, start, chunk, 0, length);
        return chunk;
    }

    public static void drawCenterFrame(int sheet, int frame, int reserved)
    {
        if(GameState.sheets[sheet] != null)
            GameState.sheets[sheet].drawFrame(GameState.graphics, frame, 120, 105, 0, 0, 0);
    }

    static void updateSlotSprite(int slot, short[] data, int time)
    {
        // The sprite is rebuilt only when its sheet changes, so frame timing carries over
        // otherwise. data[5] is the sheet and data[6] the frame.
        if(GameState.slotSprites[slot] == null || GameState.slotSprites[slot].sheet != getSprite(data[5]))
            GameState.slotSprites[slot] = new Sprite(getSprite(data[5]), 0, 0);
        GameState.slotSprites[slot].setFrame(data[6], time);
    }

    /**
     * Each 33 points of progress raises the tier, capped at 2, so 99 gives 2. Mode 2 reads columns
     * 3 to 5 of the row instead of 0 to 2.
     */
    private static int lookupTierValue()
    {
        int tier;
        if((tier = GameState.tierProgress / 33) >= 3)
            tier = 2;
        if(GameState.gameMode == 2)
            tier += 3;
        return GameState.tierValues[GameState.levelIndex][tier];
    }

    /**
     * Condition records are read at offset+1 (an index), +2 (the type), +3 (the threshold) and +4
     * (an extra argument).
     */
    public static boolean checkCondition(int offset)
    {
        int type = GameState.conditions[offset + 2];
        int threshold = GameState.conditions[offset + 3];
        int extra = GameState.conditions[offset + 4];
        switch(type)
        {
        case 18:
            if(GameState.saveData[1683] == threshold)
                return true;
            break;

        case 0:
            if(GameState.primaryCounts[GameState.conditions[offset + 1]] > 0)
                return true;
            break;

        case 1:
            if(GameState.secondaryCounts[GameState.conditions[offset + 1]] > 0)
                return true;
            break;

        case 3:
            // This scans 42 packed entries spaced 4 apart and passes if any one reaches the
            // threshold.
            for(int index = 1189; index < 1357; index += 4)
            {
                int value = GameState.getPackedValue(GameState.saveData, index);
                if(value >= threshold)
                    return true;
            }

            break;

        case 2:
            // Counts how many of the same 42 entries are non-zero.
            int filled = 0;
            for(int index = 1189; index < 1357; index += 4)
            {
                int value = GameState.getPackedValue(GameState.saveData, index);
                if(value > 0)
                    filled++;
            }

            if(filled >= threshold)
                return true;
            break;

        case 4:
            if(ActionControl.getScore() > threshold)
                return true;
            break;

        case 5:
            // Milliseconds are truncated to whole hours, so 5,399,000 ms counts as 1 hour.
            long hours = GameState.getPlayTime(GameState.saveData) / 1000L / 3600L;
            if(hours >= (long)threshold)
                return true;
            break;

        case 6:
            // A negative threshold means the balance must be at or below it, and a non-negative
            // one means at or above.
            if(threshold < 0)
            {
                if(GameState.balance <= threshold)
                    return true;
            } else
            if(GameState.balance >= threshold)
                return true;
            break;

        case 8:
            if(countFilledSlots() >= threshold)
                return true;
            break;

        case 9:
            if(GameState.saveData[419] >= threshold)
                return true;
            break;

        case 10:
            // Extra 0 sums all three values of each 3-value group. Extra 1, 2 or 3 sums just that
            // one position across all 42 groups.
            boolean countFirst = extra == 0 || extra == 1;
            boolean countSecond = extra == 0 || extra == 2;
            boolean countThird = extra == 0 || extra == 3;
            int total = 0;
            for(int index = 421; index < 547; index += 3)
            {
                if(countFirst)
                    total += GameState.getValue(GameState.saveData, index);
                if(countSecond)
                    total += GameState.getValue(GameState.saveData, index + 1);
                if(countThird)
                    total += GameState.getValue(GameState.saveData, index + 2);
            }

            if(total >= threshold)
                return true;
            break;

        case 11:
            int bonusCount = GameState.getValue(GameState.saveData, 1404);
            if(bonusCount >= threshold)
                return true;
            break;

        case 13:
            int flagValue = GameState.getValue(GameState.saveData, 1406);
            if(flagValue > 0)
                return true;
            break;

        case 14:
            // A group counts only when all three of its values are positive.
            int complete = 0;
            for(int index = 421; index < 547; index += 3)
            {
                if(GameState.getValue(GameState.saveData, index) > 0 && GameState.getValue(GameState.saveData, index + 1) > 0 && GameState.getValue(GameState.saveData, index + 2) > 0)
                    complete++;
            }

            if(complete >= threshold)
                return true;
            break;

        case 16:
            int unlocked = GameState.getValue(GameState.saveData, 547 + threshold);
            if(unlocked > 0)
                return true;
            break;

        case 17:
            if(GameState.saveData[1682] == GameState.conditions[offset + 1])
                return true;
            break;

        case 12:
            // This condition can only pass while screen 74 or 64 is current.
            if((GameState.currentScreen == 74 || GameState.currentScreen == 64) && GameState.saveData[418] >= threshold)
                return true;
            break;

        case 15:
            // Field 11 is HOUR_OF_DAY (0 to 23) and the range is inclusive. A range with threshold
            // greater than extra never matches, so it cannot wrap past midnight.
            int hour = Calendar.getInstance(TimeZone.getDefault()).get(11);
            if(hour >= threshold && hour <= extra)
                return true;
            break;

        default:
            break;

        case 21:
            // Tests a single 3-value group chosen by the record's index field.
            int base = 421 + GameState.conditions[offset + 1] * 3;
            if(GameState.getValue(GameState.saveData, base) > 0 && GameState.getValue(GameState.saveData, base + 1) > 0 && GameState.getValue(GameState.saveData, base + 2) > 0)
                return true;
            break;
        }
        return false;
    }

    /**
     * Each table is a list of (value, weight) pairs. The operator, offset mode and answer mode are
     * picked in turn, and clearSelection runs after each pick so one table's segments never mix
     * into the next.
     */
    public static void generateCombination(int[] operatorTable, int[] offsetTable, int[] modeTable)
    {
        int left = 0;
        int right = 0;
        int answer = 0;
        int factor = 0;
        int operatorCount;
        allocBuffers(operatorCount = operatorTable.length / 2);
        for(int n = 0; n < operatorCount; n++)
            GameLogic.addSegment(operatorTable[n << 1], operatorTable[(n << 1) + 1]);

        int operator = ActionControl.pickWeighted();
        clearSelection();
        int offsetCount;
        allocBuffers(offsetCount = offsetTable.length / 2);
        for(int n = 0; n < offsetCount; n++)
            GameLogic.addSegment(offsetTable[n << 1], offsetTable[(n << 1) + 1]);

        int offsetMode = ActionControl.pickWeighted();
        clearSelection();
        int modeCount;
        allocBuffers(modeCount = modeTable.length / 2);
        for(int n = 0; n < modeCount; n++)
            GameLogic.addSegment(modeTable[n << 1], modeTable[(n << 1) + 1]);

        int answerMode = ActionControl.pickWeighted();
        clearSelection();
        // Draws are repeated until the closing check passes. Case 2 also restarts directly when
        // the result has too few divisors.
        for(boolean done = false; !done;)
        {
            factor = 0;
            answer = 0;
            left = GameState.randomRange(1, 10);
            right = GameState.randomRange(1, 10);
            // This makes left a multiple of right, so for operator 3 the two operands divide
            // evenly.
            if(operator == 3)
                left *= right;
            int result = GameLogic.applyOperator(left, operator, right);
            allocBuffers(3);
            // Every mode adds a negative, a zero and a positive offset, and only the weights
            // differ. Modes 0 and 3 use identical weights.
            if(offsetMode == 0)
            {
                GameLogic.addSegment(GameState.randomRange(-10, 0), 25);
                GameLogic.addSegment(0, 50);
                GameLogic.addSegment(GameState.randomRange(1, 11), 25);
            } else
            if(offsetMode == 1)
            {
                GameLogic.addSegment(GameState.randomRange(-10, 0), 50);
                GameLogic.addSegment(0, 25);
                GameLogic.addSegment(GameState.randomRange(1, 11), 25);
            } else
            if(offsetMode == 2)
            {
                GameLogic.addSegment(GameState.randomRange(-10, 0), 25);
                GameLogic.addSegment(0, 25);
                GameLogic.addSegment(GameState.randomRange(1, 11), 50);
            } else
            if(offsetMode == 3)
            {
                GameLogic.addSegment(GameState.randomRange(-10, 0), 25);
                GameLogic.addSegment(0, 50);
                GameLogic.addSegment(GameState.randomRange(1, 11), 25);
            }
            result += ActionControl.pickWeighted();
            clearSelection();
            switch(answerMode)
            {
            default:
                break;

            case 0:
                factor = GameState.randomRange(1, 11);
                answer = result - factor;
                break;

            case 1:
                factor = GameState.randomRange(1, 11);
                // fall through

            case 4:
                answer = result;
                break;

            case 2:
                int sign = result <= 0 ? -1 : 1;
                int magnitude;
                int half;
                // Only divisors from 2 to half - 1 are collected, which always fits the array. For
                // result 12, half is 6 and the divisors are 2, 3 and 4; picking 3 gives factor 4
                // and answer 3.
                int[] divisors = new int[half = (magnitude = Math.abs(result)) / 2];
                int divisorCount = 0;
                for(int candidate = 2; candidate < half; candidate++)
                    if(magnitude % candidate == 0)
                        divisors[divisorCount++] = candidate;

                int[] found = null;
                // At least two divisors are required, so a result with zero or one divisor
                // triggers a new draw.
                if(divisorCount != 0 && divisorCount != 1)
                {
                    found = new int[divisorCount];
                    for(int n = 0; n < divisorCount; n++)
                        found[n] = divisors[n];

                }
                int[] choices;
                if((choices = found) != null)
                {
                    int divisor = choices[GameState.randomRange(0, choices.length)];
                    factor = result / divisor;
                    answer = sign * divisor;
                } else
                {
                    continue;
                }
                break;

            case 3:
                factor = GameState.randomRange(1, 11);
                answer = result * factor;
                break;
            }
            // The puzzle is accepted only if the factor is non-negative, the operands differ, the
            // answer differs from the factor, and the answer is in 1..99.
            if(factor >= 0 && left != right && answer != factor && answer > 0 && answer <= 99)
                done = true;
        }

        // Puzzle layout: left, operator, right, offset mode, answer, answer mode, factor.
        GameState.puzzle[0] = left;
        GameState.puzzle[1] = operator;
        GameState.puzzle[2] = right;
        GameState.puzzle[3] = offsetMode;
        GameState.puzzle[4] = answer;
        GameState.puzzle[5] = answerMode;
        GameState.puzzle[6] = factor;
    }

    public static void finishOverlay()
    {
        GameState.repaintRequested = false;
        if(GameState.effectsEnabled)
            playEffect(0, 45);
        startTransition(25, -1);
    }

    private static void updateFaceIndex()
    {
        int roll = GameState.randomRange(0, 100);
        if(GameState.targetScore == ActionControl.getScore())
            GameState.portraitFrame = 394;
        else
        if(GameState.targetScore < ActionControl.getScore())
            GameState.portraitFrame = 395 + roll / 50;
        else
            GameState.portraitFrame = 397 + roll / 33;
        if(isLeading() && GameState.portraitFrame == 395)
            GameState.portraitFrame = 396;
        GameState.portraitAccent = 400 + GameState.accentIndex;
        GameState.portraitDetail = 406 + GameState.detailIndex;
    }

    public static void updateSplashScreen()
    {
        boolean scoreJustShown = false;
        advanceScreen();
        GameLogic.drawStats(false, 0);
        // Splash timeline: rank at 2.8 s, stars at 3.2 s (modes 0 and 2 only), animation at 3.8 s,
        // and panel plus next state at 4.2 s.
        if(System.currentTimeMillis() - GameState.splashStartTime >= 3200L && (GameState.gameMode == 0 || GameState.gameMode == 2))
        {
            int spacing = GameState.sheets[23].getFrameWidth(0) << 1;
            int stage;
            if(GameState.gameMode == 2)
                stage = 36 + GameState.stageIndex;
            else
                stage = GameState.stageTable[GameState.chapterIndex][(GameState.stageIndex << 1) + 1];
            for(int slot = 0; slot < 3; slot++)
                if(slot != GameState.activeSlot || !GameState.slotBlinking)
                    GameState.drawFrameAt(23, GameState.stageStars[stage][slot] != 0 ? 1 : 0, 82 + spacing * slot, 140);

            if(GameState.slotBlinking && GameState.blinkAnimation != null && !GameState.blinkAnimation.isRunning())
                GameState.blinkAnimation.start();
        }
        if(System.currentTimeMillis() - GameState.splashStartTime >= 2800L)
        {
            if(!GameState.scoreShown)
            {
                GameState.scoreShown = true;
                scoreJustShown = true;
            }
            GameState.sheets[40].drawFrame(GameState.graphics, GameState.rank, 77, 160, 0, 0, 0);
        }
        int resultFrame = GameState.resultIndex - 1;
        if(System.currentTimeMillis() - GameState.splashStartTime >= 3800L)
        {
            // The animation frame is clamped to the last frame of the sheet.
            GameLogic.queueEffect(1, resultFrame, Math.min(GameState.tickCount, ActionControl.getFrameCount(GameState.sheets[1], GameState.resultIndex) - 1), GameState.effectColor, 320);
            GameState.tickCount++;
        } else
        {
            GameLogic.queueEffect(1, resultFrame, 0L, GameState.effectColor, 320);
        }
        if(System.currentTimeMillis() - GameState.splashStartTime >= 4200L)
        {
            drawPanel();
            GameState.scheduleState(355);
        }
        // The result is announced one update after the rank first appears, never in the same
        // update.
        if(GameState.scoreShown && !GameState.resultAnnounced && !scoreJustShown)
        {
            GameState.resultAnnounced = true;
            if(GameState.rank <= 1)
                sendEvent(22);
            GameState.tickCount = 3L;
            GameState.resultReady = true;
        }
    }

    public static String getStatusText()
    {
        // Indexes past the stage list map to fixed text ids. A missing text becomes the literal
        // "null".
        if(GameState.selectionIndex == GameState.stageTable.length + 5)
        {
            String s;
            if((s = GameState.getText(1014)) == null)
            {
                return "null";
            } else
            {
                return s;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 4)
        {
            String s1;
            if((s1 = GameState.getText(1015)) == null)
            {
                return "null";
            } else
            {
                return s1;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 3)
        {
            String s2;
            if((s2 = GameState.getText(996)) == null)
            {
                return "null";
            } else
            {
                return s2;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 2)
        {
            String s3;
            if((s3 = GameState.getText(1002)) == null)
            {
                return "null";
            } else
            {
                return s3;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 1)
        {
            String s4;
            if((s4 = GameState.getText(305)) == null)
            {
                return "null";
            } else
            {
                return s4;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length)
        {
            String s5;
            if((s5 = GameState.getText(995)) == null)
            {
                return "null";
            } else
            {
                return s5;
            }
        }
        // The last stage uses the bonus title and all earlier ones use the stage title.
        if(GameState.selectionIndex == GameState.stageTable.length - 1)
        {
            String s6;
            if((s6 = GameState.getText(GameState.bonusTitle + 300)) == null)
            {
                return "null";
            } else
            {
                return s6;
            }
        } else
        {
            String s7;
            if((s7 = GameState.getText(GameState.stageTitle + 264)) == null)
            {
                return "null";
            } else
            {
                return s7;
            }
        }
    }

    /**
     * This only records the action; processPendingAction runs it later as type 1.
     */
    public static void queueAction(int action)
    {
        GameState.resetInput();
        GameState.pendingActionType = 1;
        GameState.pendingActionArg = action;
        GameState.repaintRequested = true;
    }

    // Text wider than the box scrolls horizontally inside a clip.
    public static void drawWrappedText(String text, int x, int y, int width, int height, int anchor)
    {
        GameState.sheets[0].measure(text, null);
        int textWidth = SpriteSheet.lastWidth;
        int alignment = anchor & 0xf0;
        // This first draw runs with textVisible cleared, and the flag is set again straight after.
        GameState.textVisible = false;
        drawText(text, x, y, anchor);
        GameState.textVisible = true;
        int scrollStart = x - textWidth;
        int scrollEnd = x + width;
        if(textWidth <= width)
        {
            drawText(text, x, y, anchor);
            return;
        }
        // The text scrolls from scrollEnd leftward and wraps after width + textWidth frames. With
        // x 20, width 100 and textWidth 150, the cycle is 250 frames and runs from 120 down to
        // -129.
        int scrollX = scrollEnd - (int)(GameState.frameCounter % (scrollEnd - scrollStart));
        // The current clip is saved before narrowing it to the box, and it is restored after the
        // scrolled draw.
        GameState.clipX = GameState.getClipX(GameState.graphics);
        GameState.clipY = GameState.getClipY(GameState.graphics);
        GameState.clipWidth = GameState.getClipWidth(GameState.graphics);
        GameState.clipHeight = GameState.getClipHeight(GameState.graphics);
        // For an anchor with alignment bits 16, x is the centre, so the clip starts half a width
        // to its left.
        int clipLeft = alignment != 16 ? x : x - width / 2;
        GameState.setClip(GameState.graphics, clipLeft, y - 5, width, 26);
        drawText(text, scrollX, y, anchor);
        int savedX = GameState.clipX;
        int savedY = GameState.clipY;
        int savedWidth = GameState.clipWidth;
        int savedHeight = GameState.clipHeight;
        GameState.setClip(GameState.graphics, savedX, savedY, savedWidth, savedHeight);
    }

    public static boolean isSpecialState(int state)
    {
        if(state == 9 && GameState.currentScreen == 3)
            return true;
        return false;
    }

    /**
     * States are stored as pairs, with the handler at the odd slot. Negative states are ignored,
     * and handler exceptions are printed rather than propagated.
     */
    public static void applyState(int state, int value)
    {
        if(state < 0)
            return;
        int handler;
        handler = GameState.stateTable[(state << 1) + 1];
        try
        {
            GameState.invokeState(handler, state, value);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Month is 1-based. Before August, odd months have 31 days; from August on, even months do. So
     * 7 and 8 both give 31 and 9 gives 30, and February is set last so it overrides both rules.
     */
    public static int daysInMonth(int year, int month)
    {
        int days = 30;
        if(month % 2 == 1)
            days = 31;
        if(month >= 8)
            days = month % 2 != 0 ? 30 : 31;
        if(month == 2)
            if(ActionControl.isLeapYear(year))
                days = 29;
            else
                days = 28;
        return days;
    }

    public static String getLevelName()
    {
        // An index beyond the stage list has no level name and yields an empty string.
        if(GameState.selectionIndex >= GameState.stageTable.length)
        {
            return "";
        } else
        {
            String s;
            if((s = GameState.getText(GameState.selectionIndex + 60)) == null)
            {
                return "null";
            } else
            {
                return s;
            }
        }
    }
}
