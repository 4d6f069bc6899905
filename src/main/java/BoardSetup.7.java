public final class BoardSetup {

    /**
     * Runs one-time setup for the state held in GameState.state. It clears pendingCount and resets
     * the HUD action before dispatching; states with no case do nothing further.
     */
    public static void enterState() {
        GameState.pendingCount = 0;
        if (GameState.hudSprite != null) {
            GameState.hudSprite.setAction(-1, 1);
        }
        // pending data survives only when state 11 is entered from state 69
        if ((GameState.state == 11 && GameState.stateParams[GameState.stateIndex - 1] != 69) || GameState.state != 11) {
            // The stack entry at stateIndex - 1 is read only when state is 11, so stateIndex must
            // be at least 1 then. Every other state clears both pending fields.
            GameState.pendingRecord = null;
            GameState.pendingData = null;
        }
        switch (GameState.state) {
            case 0:
                refreshLowPowerMode();
                GameState.flagA = false;
                setPendingScreen(-1, -1);
                GameState.frameCounter = 0;
                if (GameState.mode == 1) {
                    GameState.layoutCurrent = GameState.layoutOne;
                    GameState.layoutExtra = null;
                } else if (GameState.mode == 6) {
                    GameState.screenType = 2;
                    Sprite.clearCache(0);
                    ActionControl.clearLayers();
                    loadLayer(1);
                    GameState.layoutCurrent = GameState.layoutTwo;
                    GameState.layoutExtra = null;
                } else if (GameState.mode == 3) {
                    GameLogic.refreshScreen();
                    if (GameState.difficulty == 1) {
                        releaseSprite(0, 39);
                        releaseSprite(0, 40);
                        try {
                            // Sheets load only if missing. Exceptions are swallowed, so a failed
                            // load leaves the entry null and setup continues.
                            if (GameState.spriteSheets[GameState.slotTable[GameState.slotIndex]] == null) {
                                ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                            }
                            if (GameState.spriteSheets[36] == null) {
                                ActionControl.loadSheet(0, 36);
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (GameState.spriteSheets[GameState.slotTable[GameState.slotIndex]] == null) {
                                ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                            }
                            if (GameState.spriteSheets[36] == null) {
                                ActionControl.loadSheet(0, 36);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    GameState.layoutPrimary = GameState.layoutFour;
                    GameState.layoutCurrent = GameState.levelMaps[GameState.levelIndex];
                    GameState.layoutExtra = GameState.layoutFive;
                    GameState.flagB = false;
                    GameState.scrollPos = 0;
                    GameState.setItemsFrom(ActionControl.currentCharacter());
                } else if (GameState.mode == 2) {
                    GameState.screenType = 2;
                    if (GameState.difficulty == 3) {
                        // The input step may set flagE, which schedules state 27 next.
                        GameState.handleInput(1);
                        if (GameState.flagE) {
                            GameState.nextState = 27;
                        }
                        GameState.layoutPrimary = GameState.layoutSix;
                    } else {
                        if (GameState.difficulty != 1) {
                            if (GameState.difficulty == 0 && GameState.flagD) {
                                // Remembered only on difficulty 0 after a result set flagD; state
                                // 87 compares against it.
                                GameState.lastSlot = GameState.slotIndex;
                            }
                        }
                        releaseSprite(0, 40);
                        releaseSprite(0, 39);
                        releaseSprite(0, 11);
                        GameState.layoutPrimary = GameState.layoutFive;
                        if (GameState.flagF) {
                            GameState.layoutSecondary = GameState.levelMaps[GameState.levelIndex];
                        } else {
                            GameState.layoutSecondary = null;
                        }
                    }
                    GameState.layoutCurrent = GameState.layoutThree;
                    GameState.layoutExtra = null;
                    GameState.lastResult = -1;
                    GameState.flagC = false;
                } else if (GameState.mode == 5) {
                    GameState.layoutPrimary = GameState.layoutFour;
                    GameState.layoutCurrent = GameState.layoutSix;
                    GameState.layoutExtra = null;
                    GameState.scrollPos = 0;
                    GameState.levelIndex = 0;
                }
                // The size stays 0 when layoutCurrent is null; layoutExtra counts only alongside
                // layoutCurrent. Example: lengths 5 and 3 give 8.
                GameState.layoutSize = 0;
                if (GameState.layoutCurrent != null && GameState.layoutExtra == null) {
                    GameState.layoutSize = GameState.layoutCurrent.length;
                } else if (GameState.layoutCurrent != null && GameState.layoutExtra != null) {
                    GameState.layoutSize = GameState.layoutCurrent.length + GameState.layoutExtra.length;
                }
                GameState.lastState = -2;
                GameLogic.refreshScreen();
                // Mode 1 keeps its current layers; every other mode reloads layer 8 after the
                // refresh.
                if (GameState.mode != 1) {
                    ActionControl.clearLayers();
                    loadLayer(8);
                }
                break;
            case 1:
                break;
            case 2:
                GameLogic.openSelection();
                break;
            case 3:
                GameState.startTime = System.currentTimeMillis();
                Sprite.clearCache(0);
                setPendingScreen(-1, -1);
                ActionControl.clearLayers();
                loadLayer(1);
                ActionControl.startDialog(9, 1);
                break;
            case 4:
                try {
                    if (GameState.spriteSheets[GameState.slotTable[GameState.slotIndex]] == null) {
                        ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                    }
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                }
                ActionControl.resetLevelState();
                GameState.levelIndex = 0;
                // levelCount is the length of the slot's level list; levelIndex restarts at 0.
                GameState.levelCount = GameState.levelData[GameState.slotIndex].length;
                // The message id is offset by the second entry of the slot's info row.
                GameState.showMessage(416 + GameState.slotInfo[GameState.slotIndex][1], 25, 80, 227, 90, 66, 0, 7);
                ActionControl.clearLayers();
                loadLayer(3);
                GameState.selectedIndex = 0;
                GameLogic.restartLevel();
                break;
            case 5:
                releaseSprite(0, 40);
                releaseSprite(0, 39);
                GameState.difficulty = 0;
                ActionControl.clearLayers();
                loadLayer(3);
                // Medal 7 turns flagJ off, so no marker sprite is placed for it.
                if (GameState.flagJ && GameState.medalIndex == 7) {
                    GameState.flagJ = false;
                }
                if (GameState.flagJ) {
                    // Both branches place the sprite identically; only the first creates it from
                    // sheet 23.
                    if (GameState.menuSprite == null) {
                        GameState.menuSprite = new Sprite(GameState.spriteSheets[23], 0, 0);
                        GameState.menuSprite.setAction(1, 1);
                        Sprite tmpMenuSprite = GameState.menuSprite;
                        // Medals lie on a grid three wide, 75 px apart horizontally and 82 px
                        // vertically. Rows after index 5 are mirrored horizontally. Example: index
                        // 6 gives xIndex 2, so x = 186 and y = 20 + 164 + 82 = 266; index 0 gives
                        // x = 36, y = 102.
                        int xIndex = GameState.medalIndex > 5 ? 2 - GameState.medalIndex % 3 : GameState.medalIndex % 3;
                        int sy = 20 + 82 * (GameState.medalIndex / 3) + 82;
                        int sx = 36 + 75 * xIndex;
                        tmpMenuSprite.x = sx;
                        tmpMenuSprite.y = sy;
                    } else if (GameState.menuSprite != null) {
                        GameState.menuSprite.setAction(1, 1);
                        Sprite tmpMenuSprite = GameState.menuSprite;
                        int xIndex = GameState.medalIndex > 5 ? 2 - GameState.medalIndex % 3 : GameState.medalIndex % 3;
                        int sy = 20 + 82 * (GameState.medalIndex / 3) + 82;
                        int sx = 36 + 75 * xIndex;
                        tmpMenuSprite.x = sx;
                        tmpMenuSprite.y = sy;
                    }
                }
                GameState.selectedIndex = 0;
                GameLogic.enterModeSelect();
                GameState.touchedItem = -1;
                GameState.pressedItem = -1;
                GameState.pressTime = 0;
                break;
            case 6:
                GameState.rewardSlot = 0;
                clearHud();
                ActionControl.clearLayers();
                loadLayer(3);
                GameState.showMessage(162, 0, 80, 227, 90, 66, 0, 7);
                setPendingScreen(4, 0);
                GameState.rewardShown = false;
                GameState.selectedIndex = 0;
                break;
            case 8:
                releaseSprite(0, 36);
                GameLogic.refreshScreen();
                GameState.workboxState = -1;
                GameState.workboxActive = true;
                GameState.workboxState = 1;
                ActionControl.initWorkbox();
                GameState.workboxDone = false;
                break;
            case 9:
                GameState.inputLocked = false;
                GameState.lastAnswer = GameState.answer;
                // target window interpolated by level progress (percent)
                int leftLimit = GameState.frameTable[GameState.levelIndex][0] + (GameState.frameTable[GameState.levelIndex][2] - GameState.frameTable[GameState.levelIndex][0]) * GameState.levelProgress / 100;
                int rightLimit = GameState.frameTable[GameState.levelIndex][1] + (GameState.frameTable[GameState.levelIndex][3] - GameState.frameTable[GameState.levelIndex][1]) * GameState.levelProgress / 100;
                // Only difficulty 2 reads timing columns 4 to 7.
                if (GameState.difficulty != 2) {
                    if (GameState.difficulty == 1) {
                    }
                } else {
                    leftLimit = GameState.frameTable[GameState.levelIndex][4] + (GameState.frameTable[GameState.levelIndex][6] - GameState.frameTable[GameState.levelIndex][4]) * GameState.levelProgress / 100;
                    rightLimit = GameState.frameTable[GameState.levelIndex][5] + (GameState.frameTable[GameState.levelIndex][7] - GameState.frameTable[GameState.levelIndex][5]) * GameState.levelProgress / 100;
                }

                // Save counters are ints at offsets 1177 (total time), 1181 (answers) and 1185
                // (correct answers). Every entry adds elapsed time and one answer; only answer 1
                // adds a correct one. Elapsed is cast to int before storing.
                int answerTotal = GameState.readInt(GameState.saveData, 1181);
                int correctTotal = GameState.readInt(GameState.saveData, 1185);
                int totalTime = GameState.readInt(GameState.saveData, 1177);
                GameState.writeInt(GameState.saveData, 1177, (int) (totalTime + GameState.elapsed));
                if (GameState.answer == 1) {
                    GameState.writeInt(GameState.saveData, 1185, correctTotal + 1);
                }
                GameState.writeInt(GameState.saveData, 1181, answerTotal + 1);
                // Trend is 1 when elapsed is below the left limit, -1 above the right limit, 0
                // inside. The right check runs second, so it wins if the limits cross.
                GameState.trend = 0;
                if (GameState.elapsed < leftLimit) {
                    GameState.trend = 1;
                }
                if (GameState.elapsed > rightLimit) {
                    GameState.trend = -1;
                }
                // Levels 8 and 10 override the timing trend. On level 8, a balance of 0 or less,
                // 401 to 700, or above 1000 keeps the timing trend. On level 10, meter 45–55 gives
                // 1, the rest of 30–70 gives 0, and anything else gives -1.
                if (GameState.levelIndex == 8) {
                    if (GameState.balanceValue <= 1000 && GameState.balanceValue > 700) {
                        GameState.trend = -1;
                    } else if (GameState.balanceValue <= 400 && GameState.balanceValue > 0) {
                        GameState.trend = 1;
                    }
                } else if (GameState.levelIndex == 10) {
                    if (GameState.meterValue >= 45 && GameState.meterValue <= 55) {
                        GameState.trend = 1;
                    } else if (GameState.meterValue >= 30 && GameState.meterValue <= 70) {
                        GameState.trend = 0;
                    } else {
                        GameState.trend = -1;
                    }
                }
                if (GameState.answer == 1) {
                    // A negative running score is reset to 0 only on the first step, at progress
                    // 0.
                    if (GameState.rawScore < 0 && GameState.levelProgress == 0) {
                        GameState.rawScore = 0;
                    }
                    GameState.combo++;
                    int multiplier = 0;
                    if (GameState.trend == 1) {
                        GameState.fastCount++;
                        multiplier = 120;
                    } else if (GameState.trend == -1) {
                        GameState.slowCount++;
                        multiplier = 80;
                    } else {
                        GameState.normalCount++;
                        multiplier = 100;
                    }
                    // Combo thresholds 5, 10 and 15 raise the bonus to 105, 115 and 130 percent.
                    int reinforceMult = 100;
                    if (GameState.combo >= 15) {
                        reinforceMult = 130;
                    } else if (GameState.combo >= 10) {
                        reinforceMult = 115;
                    } else if (GameState.combo >= 5) {
                        reinforceMult = 105;
                    }
                    // The roll is scaled by both percentages, each divided by 100, with integer
                    // truncation. Example: roll 50, trend 120, combo 115 gives 50*120*115/100/100
                    // = 69. The shown score is rawScore/10, also truncated.
                    GameState.rawScore += randomRollDelta() * multiplier * reinforceMult / 100 / 100;
                    GameState.score = GameState.rawScore / 10;
                    // The random adjustment changes only the shown score on level 15; rawScore
                    // keeps the unadjusted value.
                    if (GameState.levelIndex == 15 && GameState.score > 1) {
                        GameState.score += GameState.randomInt(-1, 3);
                    }
                    GameState.correctCount++;

                    int scoreBase;
                    if (GameState.difficulty != 2) {
                        if (GameState.difficulty == 1) {
                        }
                        // Base score interpolates between columns 0 and 1 of scoreTable, or
                        // columns 2 and 3 on difficulty 2, by progress percent.
                        scoreBase = GameState.scoreTable[GameState.levelIndex][0] + (GameState.scoreTable[GameState.levelIndex][1] - GameState.scoreTable[GameState.levelIndex][0]) * GameState.levelProgress / 100;
                    } else {
                        scoreBase = GameState.scoreTable[GameState.levelIndex][2] + (GameState.scoreTable[GameState.levelIndex][3] - GameState.scoreTable[GameState.levelIndex][2]) * GameState.levelProgress / 100;
                    }
                    // Levels 18, 10 and 34 keep the base unchanged; others gain or lose 15
                    // percent. Example: base 200 becomes 230 when fast and 170 when slow.
                    if (GameState.trend == 1) {
                        scoreBase = scoreBase * ((GameState.levelIndex != 18 && GameState.levelIndex != 10 && GameState.levelIndex != 34) ? 115 : 100) / 100;
                    }
                    if (GameState.trend == -1) {
                        scoreBase = scoreBase * ((GameState.levelIndex != 18 && GameState.levelIndex != 10 && GameState.levelIndex != 34) ? 85 : 100) / 100;
                    }
                    GameState.levelScore += scoreBase;
                } else if (GameState.answer == -1) {
                    // The best combo is recorded before the reset. State 10 repeats this check so
                    // a run ending on a streak still counts.
                    if (GameState.combo > GameState.maxCombo) {
                        GameState.maxCombo = GameState.combo;
                    }
                    GameState.combo = 0;
                    // A wrong answer subtracts the raw roll with no multipliers. Answers other
                    // than 1 or -1 only update the save counters and the trend.
                    GameState.rawScore -= randomRollDelta();
                    GameState.score = GameState.rawScore / 10;
                    GameState.wrongCount++;
                    GameState.trend = 0;
                }

                setPendingScreen(25, -1);
                break;
            case 10: {
                setPendingScreen(-1, -1);
                GameState.resultShown = false;
                GameState.resultSaved = false;
                try {
                    releaseSprite(0, 45);
                    ActionControl.loadSheet(0, 30);
                    ActionControl.loadSheet(0, 15);
                    ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                    if (GameState.difficulty == 1 && !isSpecialMode()) {
                        ActionControl.loadSheet(0, 39);
                        ActionControl.loadSheet(0, 40);
                    }
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (GameState.correctCount == 0) {
                    GameState.accuracy = 0;
                } else {
                    // Guarding on correctCount also avoids dividing by zero when there were no
                    // answers. Example: 7 correct and 3 wrong give 70.
                    GameState.accuracy = GameState.correctCount * 100 / (GameState.correctCount + GameState.wrongCount);
                }
                if (GameState.combo > GameState.maxCombo) {
                    GameState.maxCombo = GameState.combo;
                }
                GameLogic.computeStats();
                GameLogic.saveRecords();
                if (GameState.difficulty == 1) {
                    GameLogic.updateCareer();
                }
                // The history is created lazily with 6 entries, so recordIndex must be 0 to 5.
                if (GameState.rankHistory == null) {
                    GameState.rankHistory = new byte[6];
                }
                // The byte cast keeps only the low 8 bits of the rank.
                GameState.rankHistory[GameState.recordIndex] = (byte) GameState.resultRank;
                int levelScore = GameState.levelScore;
                GameState.grade = 13;
                if (levelScore <= 1000) {
                    GameState.grade = 13;
                } else if (levelScore <= 800) {
                    GameState.grade = 1;
                } else if (levelScore <= 600) {
                    GameState.grade = 9;
                } else if (levelScore <= 400) {
                    GameState.grade = 7;
                } else if (levelScore <= 200) {
                    GameState.grade = 5;
                } else if (levelScore <= 100) {
                    GameState.grade = 3;
                }
                if (GameState.difficulty == 1) {
                    if (isSpecialMode()) {
                        // Special mode adds progress*10/3 to skill; example: progress 30 adds 100.
                        // The 0–1000 clamp below belongs to the other branch only.
                        GameState.skillLevels[GameState.slotIndex] += GameState.levelProgress * 10 / 3;
                    } else {
                        if (levelScore > 1000) {
                            GameState.skillLevels[GameState.slotIndex] += 60;
                        } else {
                            // Expected score grows from 200 at skill 0 to 500 at skill 1000. A
                            // shortfall costs up to 30 and a surplus gains up to 60. Example:
                            // skill 500 gives expected 350, so score 175 gives (175-350)*30/350 =
                            // -15 and score 675 gives 325*60/650 = 30.
                            int expected = 200 + GameState.skillLevels[GameState.slotIndex] * 300 / 1000;
                            if (levelScore != expected) {
                                int delta = 0;
                                if (levelScore < expected) {
                                    delta = (levelScore - expected) * 30 / expected;
                                }
                                if (levelScore > expected) {
                                    delta = (levelScore - expected) * 60 / (1000 - expected);
                                }
                                GameState.skillLevels[GameState.slotIndex] += delta;
                            }
                        }
                        // Skill is kept within 0 to 1000, which keeps the expected score between
                        // 200 and 500.
                        if (GameState.skillLevels[GameState.slotIndex] > 1000) {
                            GameState.skillLevels[GameState.slotIndex] = 1000;
                        }
                        if (GameState.skillLevels[GameState.slotIndex] < 0) {
                            GameState.skillLevels[GameState.slotIndex] = 0;
                        }
                    }
                }
                GameState.setItemsFrom(ActionControl.currentCharacter());
                if (GameState.difficulty == 1) {
                    GameState.rankRecords[GameState.recordIndex] = GameState.resultRank;
                    // Strict comparisons keep the first slot that reached a tied lowest or highest
                    // score.
                    if (GameState.levelScore < GameState.lowestScore) {
                        GameState.lowestScore = GameState.levelScore;
                        GameState.lowestSlot = GameState.slotIndex;
                    }
                    if (GameState.levelScore > GameState.highestScore) {
                        GameState.highestScore = GameState.levelScore;
                        GameState.highestSlot = GameState.slotIndex;
                    }
                }
                GameState.stateTimer = 0L;
                break;
            }
            case 11:
                // Low-power mode is refreshed unless returning to state 85 or flag 23 is set.
                if (GameState.returnState != 85) {
                    if (!hasFlag(23)) {
                        refreshLowPowerMode();
                    }
                }
                handleInput();
                break;
            case 12:
                GameState.stageStarted = false;
                GameState.turnCount = 0;
                ActionControl.resetTurn();
                finishTurn2();
                break;
            case 13:
                if (GameState.difficulty == 2) {
                    resetGame();
                }
                GameState.blockSize = GameState.spriteSheets[55].frameWidth(0);
                // Offsets centre a stack of 3 blocks plus 10 px and one of 5 blocks plus 20 px on
                // one block. Example: blockSize 20 gives neck 10 - 35 = -25 and head 10 - 60 =
                // -50.
                GameState.neckOffset = (GameState.blockSize >> 1) - (((GameState.blockSize * 3) + 10) >> 1);
                GameState.headOffset = (GameState.blockSize >> 1) - (((GameState.blockSize * 5) + 20) >> 1);
                GameState.stageStarted = false;
                ActionControl.initNeckBlocks();
                GameState.elapsed = 0L;
                ActionControl.startNeckStage();
                break;
            case 15:
                if (GameState.difficulty == 2) {
                    resetGame();
                }
                GameState.stageStarted = false;
                GameLogic.prepareStage();
                GameLogic.startStage();
                GameState.elapsed = 0L;
                break;
            case 17:
                GameState.stageStarted = false;
                ActionControl.setupPuzzleStage();
                break;
            case 22:
                GameState.stageStarted = false;
                GameState.actionControl = new ActionControl(1, 8);
                GameState.cells = new Cell[6];
                for (int i = 0; i < 6; ++i) {
                    Cell cell = GameState.actionControl.addCell(1, 0, 0, 0);
                    // Six cells on a circle of radius 80 around (120, 190), one angleStep apart.
                    // Adding 128 before the shift by 8 rounds to the nearest pixel instead of
                    // truncating. Cells use frames 13 to 18 of sheet 46.
                    cell.x = 120 + ((GameState.sinFixed(i * GameState.angleStep) * 80 - GameState.roundingBias + 1 + 128) >> 8);
                    cell.y = 190 + ((GameState.sinFixed(GameState.rightAngle - i * GameState.angleStep) * 80 - GameState.roundingBias + 1 + 128) >> 8);
                    cell.setFrame(46, i + 13);
                    GameState.cells[i] = cell;
                }
                initCursor(GameState.answerOptions.length);
                GameLogic.initWheelGame(GameState.levelProgress);
                try {
                    Sprite.clearCache(0);
                } catch (Exception ex) {
                }
                break;
            case 23:
                GameState.stageStarted = false;
                initCursor(GameState.answerOptions.length);
                ActionControl.initStackGame(GameState.levelProgress);
                break;
            case 24:
                GameLogic.loadResource("/5");
                GameState.stageData = GameState.openLevelData(1);
                GameState.finishLoading();
                GameState.loadingStep = -1;
                GameState.stageStarted = false;
                loadLevel(GameState.stageData);
                // The stream is read in order: loadLevel first, then a count as an unsigned short,
                // then that many unsigned shorts. Reordering these calls would misread the data.
                GameState.stageValueCount = readUnsignedShort();
                GameState.stageValues = new int[GameState.stageValueCount];
                for (int i = 0; i < GameState.stageValues.length; ++i) {
                    GameState.stageValues[i] = readUnsignedShort();
                }
                GameState.stageCursor = -1;
                initCursor(GameState.stageValueCount);
                buildLevelMap();
                break;
            case 25:
                GameState.stageStarted = false;
                GameState.actionControl = new ActionControl(24, 3);
                enterGameScreen();
                initLevelSettings();
                break;
            case 27:
                GameState.stageStarted = false;
                GameState.stepIndex = 0;
                GameLogic.resetStageState();
                GameState.elapsed = 0L;
                GameLogic.beginStage();
                break;
            case 29:
                GameState.stageStarted = false;
                initCursor(GameState.answerOptions.length);
                GameState.attemptCount = 0;
                GameLogic.initBalanceGame(GameState.levelProgress);
                if (GameState.difficulty == 2) {
                    resetGame();
                }
                break;
            case 30:
                GameState.stageStarted = false;
                initCursor(GameState.answerOptions.length);
                layoutLevel(GameState.levelProgress);
                break;
            case 31:
                GameState.stageStarted = false;
                initCursor(GameState.answerOptions.length);
                ActionControl.initMatchGame(GameState.levelProgress);
                break;
            case 38:
                GameState.stageStarted = false;
                GameLogic.resetPuzzle();
                GameLogic.startPuzzle();
                break;
            case 39:
                GameState.stageStarted = false;
                GameLogic.initCatchGame(GameState.levelProgress);
                break;
            case 40:
                GameLogic.loadResource("/5");
                GameState.tutorialData = GameState.openLevelData(2);
                GameState.finishLoading();
                GameState.loadingStep = -1;
                GameState.stageStarted = false;
                loadLevel(GameState.tutorialData);
                // Same layout as the stage data: a count, then that many unsigned shorts, read
                // after loadLevel.
                GameState.tutorialValues = new int[readUnsignedShort()];
                for (int i = 0; i < GameState.tutorialValues.length; ++i) {
                    GameState.tutorialValues[i] = readUnsignedShort();
                }
                leaveHelp();
                GameLogic.beginTutorial();
                GameState.elapsed = 0L;
                break;
            case 45:
                GameState.stageStarted = false;
                GameState.leftSprite = new Sprite(GameState.spriteSheets[63], 0, 0);
                GameState.rightSprite = new Sprite(GameState.spriteSheets[63], 0, 0);
                GameLogic.setupPairSprites();
                leaveLevel();
                break;
            case 46:
                GameState.stageStarted = false;
                GameState.cellWidth = GameState.spriteSheets[60].frameWidth(38);
                GameState.innerWidth = GameState.cellWidth - 6;
                // Centres six cells on a 240 px width; the +1 rounds up for odd remainders.
                // Example: cellWidth 38 gives (240 - 228 + 1) >> 1 = 6.
                GameState.gridLeft = (240 - 6 * GameState.cellWidth + 1) >> 1;
                leaveOptions();
                GameLogic.setupGrid();
                break;
            case 47:
                GameState.stageStarted = false;
                ActionControl.initBoardTiles();
                GameLogic.prepareLayout();
                break;
            case 48:
                GameState.stageStarted = false;
                resetPlayerView();
                initRound();
                break;
            case 49:
                GameState.stageStarted = false;
                GameLogic.prepareBoard();
                resetState();
                break;
            case 51:
                GameState.stageStarted = false;
                GameState.tileWidth = GameState.spriteSheets[60].frameWidth(40);
                // A 3×3 board: three tiles plus 6 px wide and three tiles plus 10 px high, centred
                // inside frame 41 of sheet 60.
                GameState.boardWidth = GameState.tileWidth * 3 + 6;
                GameState.boardLeft = (GameState.spriteSheets[60].frameWidth(41) - GameState.boardWidth) >> 1;
                GameState.tileHeight = GameState.spriteSheets[60].frameWidth(39);
                GameState.boardHeight = GameState.tileHeight * 3 + 10;
                initBoard();
                resetCounters();
                break;
            case 52:
                GameState.stageStarted = false;
                GameLogic.initSortGame(GameState.levelProgress);
                break;
            case 58:
                GameState.screenType = 2;
                // Arriving from state 92 starts the menu at its first entry. Any other source
                // searches for the current level.
                if (GameState.stateParams[GameState.stateIndex - 1] != 92) {
                    GameState.returnLevel = GameState.levelIndex;
                    GameState.returnSlot = -1;
                    // Each slotInfo row holds pairs whose second value is a level index;
                    // returnItem is the pair number. Example: a match at i = 4 gives item 2.
                    // Without a match, slot 0 is used and returnItem is left unchanged.
                    for (int i = 0; i < GameState.slotInfo[GameState.slotIndex].length; i += 2) {
                        if (GameState.slotInfo[GameState.slotIndex][i + 1] == GameState.levelIndex) {
                            GameState.returnSlot = GameState.slotIndex;
                            GameState.returnItem = i >> 1;
                            break;
                        }
                    }
                    if (GameState.returnSlot == -1) {
                        GameState.returnSlot = 0;
                    }
                    GameState.returnFlag = 1;
                    if (GameState.difficulty == 3) {
                        // Difficulty 3 replaces the found slot with one past the last slotInfo
                        // entry plus one.
                        GameState.returnSlot = GameState.slotInfo.length + 1;
                    }
                } else {
                    GameState.returnSlot = 0;
                    GameState.returnItem = 0;
                    GameState.returnFlag = 0;
                }
                GameState.returnStep = 0;
                GameLogic.setupMenu(8, GameState.trainingMenu, 5);
                ActionControl.clearLayers();
                loadLayer(21);
                setupMenuLayout(8, 21, 0, 0, 0, 0);
                setPendingScreen(-1, 0);
                break;
            case 59:
                // Command 988 stores the date and time at slot 0 on entry.
                GameState.startTime = System.currentTimeMillis();
                if (GameState.pendingCommand == 988) {
                    storeDateTime(0);
                }
                setPendingScreen(-1, -1);
                break;
            case 60:
                GameState.screenType = 3;
                GameState.inputText = "";
                GameState.cursorRow = -1;
                GameState.cursorColumn = -1;
                ActionControl.resetInput();
                GameState.showPrompt(107);
                try {
                    // Sheet 9 is loaded with variant -1 and the previous variant restored; sheet
                    // 31 then loads with the restored variant.
                    int tmp = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    ActionControl.loadSheet(0, 9);
                    GameState.sheetVariant = tmp;
                    ActionControl.loadSheet(0, 31);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameState.keyRows = GameState.keyboardLayout.length;
                GameState.keyColumns = GameState.keyboardLayout[0].length;
                GameState.keyWidth = GameState.spriteSheets[31].frameWidth(4);
                GameState.keyHeight = GameState.spriteSheets[31].frameHeight(4);
                // Centres the keys plus 3 px gaps on a 240 px width. Example: 10 columns of 20 px
                // take 200 + 27 = 227, so left = (240 - 227) >> 1 = 6.
                GameState.keyboardLeft = (240 - (GameState.keyColumns * GameState.keyWidth + (GameState.keyColumns - 1) * 3)) >> 1;
                GameState.wideKeyWidth = GameState.spriteSheets[31].frameWidth(6);
                // The wide key starts 3 px after the last key of the bottom row.
                GameState.wideKeyLeft = GameState.keyboardLeft + GameState.keyboardLayout[GameState.keyRows - 1].length * (GameState.keyWidth + 3) + 3;
                int sw = GameState.spriteSheets[31].frameWidth(8);
                int sh = GameState.spriteSheets[31].frameHeight(8);
                // The icon is centred in the wide key horizontally and in a key vertically, then
                // moved 14 px up and left.
                GameState.iconOffsetX = ((GameState.wideKeyWidth - sw) >> 1) - 14;
                GameState.iconOffsetY = ((GameState.keyHeight - sh) >> 1) - 14;
                if (GameState.readFlag(GameState.saveData, 1406) == 1) {
                    setPendingScreen(4, 0);
                } else {
                    setPendingScreen(4, -1);
                }
                GameState.cursorRow = 0;
                GameState.cursorColumn = 0;
                GameState.inputDone = false;
                break;
            case 61:
                releaseSprite(0, 31);
                GameState.profileOption = -1;
                if ((GameState.saveData[1041] & 0x2) == 0x2) {
                    GameState.profileOption = GameState.saveData[1029] == 0 ? 0 : 1;
                }
                GameState.showPrompt(112);
                setPendingScreen(4, 0);
                GameState.profileOption = 0;
                break;
            case 62:
                setPendingScreen(4, 0);
                GameState.showPrompt(113);
                // When flag 1406 is 0, any earlier digits are dropped so the defaults below are
                // used.
                if (GameState.readFlag(GameState.saveData, 1406) == 0) {
                    GameState.dateDigits = null;
                }
                if (GameState.dateDigits == null) {
                    GameState.dateDigits = new int[]{0, 1, 46, 0, 1, 46, 1, 9, 8, 0};
                }
                // Bit 0x4 of byte 1041 means ten saved digits at offset 1030 replace the defaults.
                if ((GameState.saveData[1041] & 0x4) == 0x4) {
                    for (int i = 0; i < 10; ++i) {
                        GameState.dateDigits[i] = (char) GameState.saveData[i + 1030];
                    }
                }
                // Digits 3–4 and 0–1 form two-digit values and 6–9 a four-digit value; positions 2
                // and 5 are not read. Example: digits 1 and 2 at positions 3–4 give 12.
                GameState.dateValues[0] = GameState.dateDigits[3] * 10 + GameState.dateDigits[4];
                GameState.dateValues[1] = GameState.dateDigits[0] * 10 + GameState.dateDigits[1];
                GameState.dateValues[2] = GameState.dateDigits[6] * 1000 + GameState.dateDigits[7] * 100 + GameState.dateDigits[8] * 10 + GameState.dateDigits[9];
                GameState.dateCursor = 0;
                break;
            case 63:
                try {
                    int j = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    if (GameState.spriteSheets[9] == null) {
                        ActionControl.loadSheet(0, 9);
                        GameState.finishLoading();
                        GameState.loadingStep = -1;
                    }
                    GameState.sheetVariant = j;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameState.quizStep = 0;
                GameState.answeredCount = 0;
                GameState.quizScore = 0;
                // Question ids step by 2 from 117. Redraws repeat until the id differs from the
                // previous quiz, which needs randomInt to offer more than one value.
                GameState.questionId = 117 + (GameState.randomInt(0, 20) << 1);
                while (GameState.lastQuestionId == GameState.questionId) {
                    GameState.questionId = 117 + (GameState.randomInt(0, 20) << 1);
                }
                GameState.lastQuestionId = GameState.questionId;
                GameState.defaultChoice = 0;
                GameState.showMessage(114, 0, 80, 115, 145, 90, 0, 7);
                setPendingScreen(-1, -1);
                break;
            case 64:
                GameState.quizActive = false;
                GameState.answeredCount = 0;
                GameState.showMessage(116, 0, 80, 115, 145, 90, 0, 7);
                setPendingScreen(-1, -1);
                break;
            case 65:
                GameState.stateTimer = 0L;
                try {
                    ActionControl.loadSheet(0, GameState.slotTable[GameState.slotOrder[0]]);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                }
                GameState.showMessage(103, 0, 80, 227, 90, 66, 0, 7);
                GameState.introStep = 1;
                setPendingScreen(-1, -1);
                break;
            case 66:
                GameLogic.refreshScreen();
                GameState.screenStartTime = System.currentTimeMillis();
                clearHud();
                setPendingScreen(-1, -1);
                boolean backGroundAni = false;
                if (GameState.difficulty != 2) {
                    if (GameState.difficulty == 1) {
                    }
                } else {
                    backGroundAni = true;
                }
                if (backGroundAni) {
                    GameState.showMessage(GameState.mode != 5 ? 264 + GameState.levelIndex : 639, 0, 80, 105, 145, 100, 1, 5);
                } else {
                    GameState.showMessage(GameState.mode != 5 ? 264 + GameState.levelIndex : 639, 0, 80, 105, 145, 100, 1, 5);
                }
                int k = ActionControl.currentCharacter();
                ActionControl.startDialog(k, k == 1 ? 0 : 1);
                break;
            case 67:
                try {
                    releaseSprite(0, 39);
                    releaseSprite(0, 45);
                    releaseSprite(0, 40);
                    releaseSprite(0, 15);
                    releaseSprite(0, 9);
                    int tmp = GameState.sheetVariant;
                    // Sheet 9 reloads with the current slot as its variant; the previous variant
                    // is restored afterwards.
                    GameState.sheetVariant = GameState.slotIndex;
                    ActionControl.loadSheet(0, 9);
                    GameState.sheetVariant = tmp;
                    if (GameState.spriteSheets[36] == null) {
                        ActionControl.loadSheet(0, 36);
                    }
                    if (GameState.spriteSheets[32] == null) {
                        ActionControl.loadSheet(0, 32);
                    }
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                    GameState.introOffset = -60;
                    // Only slot 0 starts the intro 60 px offset.
                    if (GameState.slotIndex != 0) {
                        GameState.introOffset = 0;
                    }
                    GameState.introFrame = 0;
                    GameState.introTimer = 0L;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameState.startIntro();
                setPendingScreen(-1, -1);
                break;
            case 68:
                GameState.defaultChoice = GameState.selectedCommand == 52 ? 0 : 1;
                GameLogic.refreshScreen();
                try {
                    int tmp = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    if (GameState.spriteSheets[9] == null) {
                        ActionControl.loadSheet(0, 9);
                    }
                    GameState.sheetVariant = tmp;
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameLogic.setupMenu(4, GameState.resultMenu, 2);
                ActionControl.clearLayers();
                int i1 = 12;
                if (!GameState.flagA) {
                    i1 = 12;
                } else {
                    i1 = 13;
                }
                loadLayer(i1);
                setupMenuLayout(4, i1, 1, 17, 0, 2);
                // Screen -1 for commands 989 and 992, when every question is answered, or for
                // command 52; 4 otherwise.
                setPendingScreen((GameState.selectedCommand != 989 && GameState.selectedCommand != 992) ? ((GameState.answeredCount == GameState.questionCount) || (GameState.selectedCommand == 52) ? -1 : 4) : -1, -1);
                GameState.selectedIndex = GameState.defaultChoice;
                break;
            case 69:
                GameState.challengeActive = true;
                GameState.stageStarted = false;
                GameState.flagE = false;
                GameState.challengeStep = 0;
                GameState.stateTimer = 0L;
                GameState.lifeCount = 10;
                GameLogic.resetChallenge();
                GameState.roundsLeft = 5;
                GameState.targetScore = 10 * ActionControl.playerLevel();
                GameState.questionOrder = new int[9];
                // Nine indices come from shuffledIndices(0, 50, 9); tutorial mode always starts at
                // question 0.
                GameState.questionOrder = shuffledIndices(0, 50, 9);
                GameState.roundIndex = 0;
                GameState.questionIndex = 0;
                GameState.hintVisible = true;
                if (GameState.tutorialMode) {
                    GameState.currentQuestion = 0;
                } else {
                    GameState.currentQuestion = GameState.questionOrder[GameState.questionIndex];
                }
                GameState.roundStarting = true;
                // Option order is a shuffle of five indices, drawn fresh each challenge.
                GameState.optionOrder = shuffledIndices(0, 5, 5);
                GameState.touchedItem = -1;
                break;
            case 70:
                try {
                    // Every sheet listed for the level, as (group, id) pairs, is freed before the
                    // result sheets load. A failure anywhere skips the remaining loads silently.
                    for (int i = 0; i < GameState.levelMaps[GameState.levelIndex].length; ++i) {
                        releaseSprite(GameState.levelMaps[GameState.levelIndex][i][0], GameState.levelMaps[GameState.levelIndex][i][1]);
                    }
                    releaseSprite(14, 8);
                    releaseSprite(14, 3);
                    releaseSprite(0, 39);
                    releaseSprite(0, 40);
                    releaseSprite(0, 44);
                    ActionControl.loadSheet(0, 12);
                    ActionControl.loadSheet(0, 30);
                    ActionControl.loadSheet(0, 26);
                    ActionControl.loadSheet(0, 11);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                }
                GameState.slideOffset = -240;
                GameState.challengeStep = 0;
                GameState.stateTimer = 0L;
                GameState.lifeCount = 1;
                GameState.targetScore = 10 * GameState.baseLevel;
                GameState.screenStartTime = System.currentTimeMillis();
                GameState.slotIndex = 0;
                GameState.gradeShown = false;
                GameState.gradeSaved = false;
                // The rating message id steps once per 20 player levels; example: level 45 gives
                // 225.
                GameState.showRating(223 + ActionControl.playerLevel() / 20, 78);
                int evaluation = ActionControl.playerLevel();
                // Grade follows player level minus baseLevel: -3 or less gives 3, -2 or -1 gives
                // 5, 0 or 1 gives 7, 2 or 3 gives 9, 4 or 5 gives 11, and more gives 13.
                if (evaluation - GameState.baseLevel <= -3) {
                    GameState.grade = 3;
                } else if (evaluation - GameState.baseLevel <= -1) {
                    GameState.grade = 5;
                } else if (evaluation - GameState.baseLevel <= 1) {
                    GameState.grade = 7;
                } else if (evaluation - GameState.baseLevel <= 3) {
                    GameState.grade = 9;
                } else if (evaluation - GameState.baseLevel <= 5) {
                    GameState.grade = 11;
                } else {
                    GameState.grade = 13;
                }

                Sprite.clearCache(0);
                GameState.saveData[1047] = (byte) GameState.lowestSlot;
                updateFaceIndex();
                // Byte 1050 only ever rises. Example: player level 40 stores 6.
                if (GameState.saveData[1050] < ActionControl.playerLevel() / 6) {
                    GameState.saveData[1050] = (byte) (ActionControl.playerLevel() / 6);
                }
                GameState.saveData[1042] = (byte) GameState.lastCategory;
                if (!isSpecialMode()) {
                    refreshSprites(true);
                }
                break;
            case 73:
                int i = GameState.sheetVariant;
                GameState.sheetVariant = -1;
                try {
                    ActionControl.loadSheet(0, 9);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The message is shown with the restored variant, after which the variant is set
                // to 0.
                GameState.sheetVariant = i;
                GameState.showMessage(1007, 0, 80, 227, 90, 66, 0, 7);
                GameState.sheetVariant = 0;
                ActionControl.resetSettings();
                setPendingScreen(4, -1);
                GameState.optionsDirty = false;
                GameState.optionsOpen = false;
                break;
            case 74:
                GameState.lifeCount = 0;
                updateFaceIndex();
                GameState.showMessage(GameState.messageId, 0, 80, 115, 145, 90, 0, 7);
                GameState.startIntro();
                setPendingScreen(-1, -1);
                break;
            case 75:
                GameState.pendingRecord = null;
                String loadText = GameState.getText(842);
                // A missing text becomes the literal "null" so format always receives a string.
                if (loadText == null) {
                    loadText = "null";
                }
                String v = GameState.midlet.getAppProperty("MIDlet-Version");
                GameState.versionText = GameState.format(loadText, new String[]{v});
                GameState.versionLines = GameState.spriteSheets[0].wrapText(GameState.versionText, 215, false);
                GameState.pageIndex = 0;
                // Pages of 10 lines, rounded up; versionLines[0] holds the line count. Example: 23
                // lines give 3 pages, 20 give 2.
                GameState.pageCount = GameState.versionLines[0] / 10 + (GameState.versionLines[0] % 10 == 0 ? 0 : 1);
                if (GameState.helpOpen) {
                    setPendingScreen(4, -1);
                } else if (GameState.optionsOpen) {
                    setPendingScreen(4, -1);
                } else {
                    setPendingScreen(-1, 0);
                }
                ActionControl.startDialog(9, 1);
                break;
            case 76:
                GameState.clearRecords();
                setPendingScreen(-1, -1);
                break;
            case 78:
                GameState.restoreDefaults();
                Effects.resetEffects();
                clearHud();
                break;
            case 84:
                GameLogic.enterRanking();
                break;
            case 85:
                GameLogic.setupMenu(3, GameState.activityMenu, 7);
                ActionControl.showNotice(927, true);
                ActionControl.clearLayers();
                loadLayer(11);
                setupMenuLayout(3, 11, 1, 7, 0, 2);
                setPendingScreen(4, 0);
                break;
            case 86:
                returnFromActivity();
                break;
            case 87:
                GameState.resultShown = false;
                GameState.resultSaved = false;
                try {
                    releaseSprite(0, 45);
                    releaseSprite(0, 44);
                    releaseSprite(14, 3);
                    ActionControl.loadSheet(0, 30);
                    ActionControl.loadSheet(0, 15);
                    ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                    ActionControl.loadSheet(0, 23);
                    ActionControl.loadSheet(0, 40);
                    ActionControl.loadSheet(0, 39);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameLogic.computeStats();
                GameLogic.saveRecords();
                GameLogic.updateCareer();
                if (GameState.flagC) {
                    if (GameState.menuSprite == null) {
                        GameState.menuSprite = new Sprite(GameState.spriteSheets[23], 0, 0);
                        GameState.menuSprite.setAction(0, 1);
                        Sprite s = GameState.menuSprite;
                        // The reward marker moves 28 px right per reward slot, starting at x = 82,
                        // y = 140.
                        int x = 82 + GameState.rewardSlot * 28;
                        int y = 140;
                        s.x = x;
                        s.y = y;
                    } else if (GameState.menuSprite != null) {
                        GameState.menuSprite.setAction(0, 1);
                        Sprite s = GameState.menuSprite;
                        int x = 82 + GameState.rewardSlot * 28;
                        int y = 140;
                        s.x = x;
                        s.y = y;
                    }
                }
                if (GameState.resultRank == 0) {
                    GameState.showMessage(229, 0, 80, 227, 130, 66, 0, 7);
                } else {
                    // Each rank above 0 has three messages from 230 onward; the random roll picks
                    // one. Example: rank 2 starts at 233.
                    GameState.showMessage(230 + (GameState.resultRank - 1) * 3 + GameState.randomInt(0, 3), 0, 80, 227, 130, 66, 0, 7);
                }
                // On difficulty 0, fG counts consecutive results on the same slot and restarts at
                // 1 on a new slot; lastSlot is set in state 0.
                if (GameState.difficulty == 0) {
                    GameState.flagD = true;
                    if (GameState.lastSlot == GameState.slotIndex) {
                        ++GameState.fG;
                    } else {
                        GameState.fG = 1;
                    }
                }
                GameLogic.refreshScreen();
                GameState.stateTimer = 0L;
                break;
            case 88:
                handleQueue();
                break;
            case 89:
                GameLogic.setupMenu(9, GameState.eventMenu, 7);
                ActionControl.showNotice(927, true);
                ActionControl.clearLayers();
                loadLayer(22);
                setupMenuLayout(9, 22, 1, 16, 0, 2);
                setPendingScreen(4, 0);
                break;
            case 90:
                setupSpecialScreen();
                break;
            case 91:
                setupSpecialScreen();
                break;
            case 92:
                GameState.resumeActivity();
                break;
            case 93:
                GameState.resumeEvent();
                break;
            default:
                break;
        }
    }
}
