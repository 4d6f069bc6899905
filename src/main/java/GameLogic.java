import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

/**
 * Level start, map, timer, unlock popups and the tile grid; all state lives in the static fields
 * of GameState.
 */
	public static void startLevel() {

		setItems(0, GameState.levelValues, 3);
		GameState.levelTotal = 0;
		GameState.levelCount = 0;

		Effects.init(GloftBRC4.instance, GameState.levelName);

		if (!Effects.isSoundSupported())
			ActionControl.setAction(36, true);
		if (!Effects.isVibrationSupported())
			ActionControl.setAction(621, true);
		if (Platform.hasPointer()) {
			ActionControl.setAction(35, true);
			ActionControl.setAction(72, false);
			ActionControl.setAction(68, false);
		}

		// Applies only after every action flag above is set, so the sound, vibration and touch
		// overrides are all included.
		ActionControl.applyActions();

		BoardSetup.loadLayer(2);

		initLevelData(0, GameState.levelValues, 2);

		GameState.levelFinished = false;
		GameState.levelActive = true;
		GameState.levelPaused = false;

		// The hint softkey appears only on a fresh start, never on a resumed one, in selected mode
		// -1, game type 0 or screen 84.
		if ((GameState.selectedMode == -1 || GameState.gameType == 0) && !GameState.resumed
				|| GameState.state == 84 && !GameState.resumed) {
			if (GameState.showHint)
				BoardSetup.setSoftkeys(4, -1);
			else
				BoardSetup.setSoftkeys(-1, -1);
		} else {
			BoardSetup.setSoftkeys(-1, -1);
		}

		GameState.prepareLevel();

		// A negative first slot falls back to index 0.
		GameState.startIndex = GameState.levelSlots[0] > -1 ? GameState.levelSlots[0] : 0;

		// Cleared only after the softkey check above, which still needs the flag from before this
		// start.
		GameState.resumed = false;
		GameState.levelPhase = 1;

		GameState.levelPhase = 1;
	}

	private static void drawLevelMap() {

		BoardSetup.clearScreen();

		drawTitleBar();

		if (GameState.mapVisible) {
			for (int i = 0; i < GameState.pieceCount; i++) {
				GameState.sprites[58].setPalette(i);
				drawAnimation(58, 7, 0L, GameState.pathIconX + GameState.pathIconSpacing * i, GameState.pathIconY);
			}
		}

		drawTimer(-1);
		if (GameState.mapVisible) {
			GameState.drawHeading("", 240, false);

			drawTextLine("" + GameState.getText(505 + GameState.mapTitleIndex), "", 240, -1, 0, 0, 0, 0, false);

			GameState.drawHeading("" + GameState.getText(461), 35, false);

			// An error from the overlay menu is printed, and the rest of the map still draws.
			try {
				GameState.overlayMenu.draw();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// Path segments: type 0-3 are straight pieces, the last one picks its frame from the turn before it
			GameState.graphics.setClip(0, 65, 240, 175);
			// Each segment takes four ints: x, y, type, frame. Types 0-3 cycle three frames by
			// position and tick, so the piece appears to move.
			for (int i = 0; i < GameState.pieceCount; i++) {
				for (int j = 0; j < GameState.lengths[i]; j++) {
					GameState.sprites[58].setPalette(i);
					switch (GameState.paths[i][j * 4 + 2]) {
					case 0:
						// The last segment of a path reads the type and frame of the segment
						// before it, choosing an end frame that joins that turn.
						if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==5) {
							if (GameState.paths[i][(j-1)*4+3] == 19
									|| GameState.paths[i][(j-1)*4+3] == 20) {
								GameState.drawSprite(58, 12,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 13,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==4) {
							if (GameState.paths[i][(j-1)*4+3] == 15
									|| GameState.paths[i][(j-1)*4+3] == 16) {
								GameState.drawSprite(58, 13,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 12,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else {
							// Frames run 12 to 14. For example, j=1 and tick 4 give 12 + 5 % 3 =
							// 14.
							GameState.drawSprite(58,
									12 + (j + GameState.animationTick) % 3,
									GameState.paths[i][j * 4],
									GameState.paths[i][j * 4 + 1]);
						}
						break;
					case 1:
						if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==6) {
							if (GameState.paths[i][(j-1)*4+3] == 27
									|| GameState.paths[i][(j-1)*4+3] == 28) {
								GameState.drawSprite(58, 13,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 14,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==7) {
							if (GameState.paths[i][(j-1)*4+3] == 23
									|| GameState.paths[i][(j-1)*4+3] == 24) {
								GameState.drawSprite(58, 14,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 13,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else {
							// Same three frames as type 0, in reverse order: 14, 13, 12.
							GameState.drawSprite(58,
									14-(j + GameState.animationTick) % 3,
									GameState.paths[i][j * 4],
									GameState.paths[i][j * 4 + 1]);
						}
						break;
					case 2:
						if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==5) {
							if (GameState.paths[i][(j-1)*4+3] == 22
									|| GameState.paths[i][(j-1)*4+3] == 20) {
								GameState.drawSprite(58, 10,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 9,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==7) {
							if (GameState.paths[i][(j-1)*4+3] == 23
									|| GameState.paths[i][(j-1)*4+3] == 25) {
								GameState.drawSprite(58, 11,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 9,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else {
							GameState.drawSprite(58,
									9+(j + GameState.animationTick) % 3,
									GameState.paths[i][j * 4],
									GameState.paths[i][j * 4 + 1]);
						}
						break;
					case 3:
						if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==4) {
							if (GameState.paths[i][(j-1)*4+3] == 18
									|| GameState.paths[i][(j-1)*4+3] == 16) {
								GameState.drawSprite(58, 10,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 11,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.lengths[i]-1
								&& GameState.paths[i][(j-1)*4+2]==6) {
							if (GameState.paths[i][(j-1)*4+3] == 30
									|| GameState.paths[i][(j-1)*4+3] == 28) {
								GameState.drawSprite(58, 11,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
							else {
								GameState.drawSprite(58, 9,
										GameState.paths[i][j * 4],
										GameState.paths[i][j * 4 + 1]);
							}
						}
						else {
							GameState.drawSprite(58,
									11-(j + GameState.animationTick) % 3,
									GameState.paths[i][j * 4],
									GameState.paths[i][j * 4 + 1]);
						}
						break;
					// Turn pieces draw the frame stored in their fourth int, with no animation.
					case 4:
					case 5:
					case 6:
					case 7:
						GameState.drawSprite(58,
								GameState.paths[i][j * 4 + 3],
								GameState.paths[i][j * 4],
								GameState.paths[i][j * 4 + 1]);
						break;
					}
				}
			}
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setClip(0, 65, 240, 175);
       	for (int i = 0; i < GameState.pieceCount; i++) {
       		GameState.sprites[58].setPalette(i);
       		drawAnimation(58, 0+GameState.cells[i].type, GameState.animationTimes[GameState.speedLevel], GameState.cells[i].x+GameState.directionOffsetX[GameState.cells[i].type], GameState.cells[i].y+GameState.directionOffsetY[GameState.cells[i].type]);
        		// Walker frames start at 31, three per direction. For example, direction 2 and
        		// tick 5 give 31 + 6 + 2 = 39.
        		GameState.drawSprite(58, 31+GameState.cells[i].type*3+GameState.animationTick%3, GameState.cells[i].x+GameState.directionOffsetX[GameState.cells[i].type], GameState.cells[i].y+GameState.directionOffsetY[GameState.cells[i].type]);
        	}
			GameState.graphics.setClip(0, 0, 240, 320);
       	for (int i = 0; i < GameState.pieceCount; i++) {
				if (GameState.selectedPath == i && GameState.selectedPath != -1) {
     			// The marker sits 6 px right of the selected path's icon and 1 px above it.
     			GameState.drawSprite(58, 43,
							GameState.pathIconX + 5 + 1 + GameState.pathIconSpacing * i, GameState.pathIconY - 1);
				}
			}

		}

		if (GameState.mapVisible && GameState.gameMode == 2)
			paintOverlay();

	}

	public static void drawTimer(int topY) {

		if ((!Platform.hasPointer() || GameState.gameMode != 1)) {
			// Exactly 5000 ms matches none of these ranges, so nothing is drawn at that value.
			if (GameState.timeLeft > 10000L || (GameState.timeLeft > 5000L && GameState.timeLeft <= 10000L)
					|| GameState.timeLeft < 5000L) {

				// the clock blinks slowly below ten seconds and fast below five
				if ((GameState.timeLeft > 5000L && GameState.timeLeft <= 10000L && GameState.frameCounter % 20 < 10L)
						|| (GameState.timeLeft < 5000L && GameState.frameCounter % 10 < 5L))
					GameState.sprites[49].drawFrame(GameState.graphics, 0, 200, -2, 0, 0, 0);

				else
					GameState.sprites[49].drawFrame(GameState.graphics, 1, 200, -2, 0, 0, 0);

				// Whole seconds, truncated: 9999 ms shows 9.
				if (GameState.timeLeft > 10000L)
					BoardSetup.drawText(GameState.timeLeft / 1000L + "", 220, 10, 16);
				else
					BoardSetup.drawText(GameState.timeLeft / 1000L + "", 220, 10, 19);

			}
		}
	}

	public static void paintCanvas() {

		// Runs with no dialog open, with a non-blocking dialog, or for dialog types 87 and 0.
		if (!GameState.dialogOpen || !GameState.dialogBlocking 
				|| GameState.dialogType == 87 || GameState.dialogType == 0) {
		
			paintScreen();
			int unlockedID;

			if (GameState.unlockPending) {
				
				unlockedID = GameState.unlockId;
				
				if (unlockedID >= 0) {
					
					// the id range tells the kind of unlock; only ids from 3000 on show a popup
					if (GameState.unlockId < 1000) {
						int i = -1;
						// The table holds rows of 12 ints, with the id at offset 0 and the text
						// value at offset 7. An id not found shows nothing.
						for (int j = 0; j < GameState.unlockTable.length; j += 12) {

							if (GameState.unlockTable[j] == unlockedID) {
								i = j;

								break;
							}
						}
						if (i >= 0) {
							GameState.showUnlock(16,
									GameState.unlockTable[i+7]);
						}
					}
					else if (GameState.unlockId < 2000) {
						// For example, id 1005 gives 1005 + 761 - 1000 = 766.
						int x = GameState.unlockId+761-1000;
						GameState.showUnlock(17, x);
					}
					else if (GameState.unlockId < 3000) {
						// For example, id 2001 gives 2001 + 783 - 1 - 2000 = 783.
						int x = GameState.unlockId+783-1-2000;
						GameState.showUnlock(0, x);
					}
					else{
						// Sub-ids 0-24 announce the first character's level, 25-30 index row 6 and
						// 31 and up index row 7.
						unlockedID = GameState.unlockId-3000;
						if (unlockedID < 25){
							GameState.showDialog(GameState.getText(Assets.characterNameIds[GameState.characterIds[0]]) + " " + GameState.getText(104) + " " + GameState.getText(60 + GameState.characterLevels[0]));

						}
						else if (unlockedID <31){
							// Any error from the sound is ignored, so the popup still shows.
							try {
								BoardSetup.playSoundEvent(22);
							} catch(Exception e) {
							}
							GameState.showDialog(GameState.getText(GameState.unlockTextIds[6][unlockedID - 25]) + " " + GameState.getText(104) + " " + GameState.getText(66));
						}
						else{
							try {
								BoardSetup.playSoundEvent(25);
							} catch(Exception e) {
							}
							GameState.showDialog(GameState.getText(GameState.unlockTextIds[7][unlockedID - 31]) + " " + GameState.getText(1004) + " " + GameState.getText(68));
						}
						// Only ids from 3000 on finish the unlock here and clear the pending
						// unlock id.
						GameState.finishUnlock();
						GameState.unlockId = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws a grid of 5 rows by 3 columns. Each cell is 5 + tileSpacing px apart, starting at the
	 * screen centre (120, 160) plus the grid offset.
	 */
	private static void drawTileGrid(int spriteId, int centerX, int centerY, boolean background) {
		int tileIndex = 0;
		int curX = 120 + GameState.gridOffsetX;
		int curY = 160 + GameState.gridOffsetY;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 3; col++) {
				// A cell value outside these groups keeps the tile index of the previous cell.
				if (GameState.tileGrid[row][col] == 1 || GameState.tileGrid[row][col] == 2) {
					tileIndex = 0;
				} else if (GameState.tileGrid[row][col] == 0 || GameState.tileGrid[row][col] == 3) {
					tileIndex = 1;
				} else if (GameState.tileGrid[row][col] == 4) {
					tileIndex = 2;
				} else if (GameState.tileGrid[row][col] == 7 || GameState.tileGrid[row][col] == 6) {
					tileIndex = 3;
				} else if (GameState.tileGrid[row][col] == 8) {
					tileIndex = 6;
				}
				if (background) {
					// Each cell's start time is offset by twice its index, so row 1, column 2
					// starts 10 later and the cells animate in a wave.
					drawAnimation(55, tileIndex, GameState.frameCounter + 2 * (3 * row + col), curX + col * (5 + GameState.tileSpacing),
							curY + row * (5 + GameState.tileSpacing));
				} else {
					int frame = 0;
					int iconFrame = tileIndex;
					// Values 7 and 6 share tile 3 but use different icon frames.
					if (GameState.tileGrid[row][col] == 7) {
						iconFrame = 1;
					} else if (GameState.tileGrid[row][col] == 6) {
						iconFrame = 2;
					}
					if (tileIndex == 0) {
						frame = 18;
					} else {
						frame = 0;
					}
					GameState.sprites[55].drawAnimFrame(GameState.graphics, iconFrame, frame,
							curX + col * (5 + GameState.tileSpacing), curY + row * (5 + GameState.tileSpacing), 0, 0);
				}
			}
		}
	}

    public static void setupRound(int configIndex) {
        int[] config = GameState.roundConfigs[configIndex];
        GameState.pieceCount = config[0];
        GameState.patternType = GameState.randomInt(1, 1);
        GameState.phase = -1;
        GameState.actions = new ActionControl(21, 4);
        GameState.cells = new Cell[GameState.pieceCount];
        GameState.paths = new int[GameState.pieceCount][];
        GameState.lengths = new int[GameState.pieceCount];
        GameState.cellIndex = 0;
        int startIndex = GameState.randomInt(0, 4);

        for (int index = 0; index < GameState.pieceCount; ++index) {
            GameState.lengths[index] = config[1 + index];
            (GameState.cells[index] = GameState.actions.allocate(21, 0, 0, 0)).type = 0;
            GameState.cells[index].x = 0;
            GameState.cells[index].y = 0;
        }

        int winnerIndex;
        // Pattern 0 awards the strictly longest piece and pattern 1 the strictly shortest. Any tie
        // for the top spot, or a count outside 2 to 4, leaves winnerIndex at -1.
        switch (GameState.patternType) {
            case 0:
                if (GameState.pieceCount == 2) {
                    if (GameState.lengths[0] > GameState.lengths[1]) {
                        winnerIndex = 0;
                    } else if (GameState.lengths[0] < GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameState.pieceCount == 3) {
                    if (GameState.lengths[0] > GameState.lengths[1] && GameState.lengths[0] > GameState.lengths[2]) {
                        winnerIndex = 0;
                    } else if (GameState.lengths[0] < GameState.lengths[1] && GameState.lengths[2] < GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameState.lengths[0] < GameState.lengths[2] && GameState.lengths[1] < GameState.lengths[2]) {
                        winnerIndex = 2;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameState.pieceCount == 4) {
                    if (GameState.lengths[0] > GameState.lengths[1] && GameState.lengths[0] > GameState.lengths[2] && GameState.lengths[0] > GameState.lengths[3]) {
                        winnerIndex = 0;
                    } else if (GameState.lengths[0] < GameState.lengths[1] && GameState.lengths[2] < GameState.lengths[1] && GameState.lengths[3] < GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameState.lengths[0] < GameState.lengths[2] && GameState.lengths[1] < GameState.lengths[2] && GameState.lengths[3] < GameState.lengths[2]) {
                        winnerIndex = 2;
                    } else if (GameState.lengths[0] < GameState.lengths[3] && GameState.lengths[1] < GameState.lengths[3] && GameState.lengths[2] < GameState.lengths[3]) {
                        winnerIndex = 3;
                    } else {
                        winnerIndex = -1;
                    }
                } else {
                    winnerIndex = -1;
                }
                break;
            case 1:
                if (GameState.pieceCount == 2) {
                    if (GameState.lengths[0] > GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameState.lengths[0] < GameState.lengths[1]) {
                        winnerIndex = 0;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameState.pieceCount == 3) {
                    if (GameState.lengths[0] < GameState.lengths[1] && GameState.lengths[0] < GameState.lengths[2]) {
                        winnerIndex = 0;
                    } else if (GameState.lengths[0] > GameState.lengths[1] && GameState.lengths[2] > GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameState.lengths[0] > GameState.lengths[2] && GameState.lengths[1] > GameState.lengths[2]) {
                        winnerIndex = 2;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameState.pieceCount == 4) {
                    if (GameState.lengths[0] < GameState.lengths[1] && GameState.lengths[0] < GameState.lengths[2] && GameState.lengths[0] < GameState.lengths[3]) {
                        winnerIndex = 0;
                    } else if (GameState.lengths[0] > GameState.lengths[1] && GameState.lengths[2] > GameState.lengths[1] && GameState.lengths[3] > GameState.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameState.lengths[0] > GameState.lengths[2] && GameState.lengths[1] > GameState.lengths[2] && GameState.lengths[3] > GameState.lengths[2]) {
                        winnerIndex = 2;
                    } else if (GameState.lengths[0] > GameState.lengths[3] && GameState.lengths[1] > GameState.lengths[3] && GameState.lengths[2] > GameState.lengths[3]) {
                        winnerIndex = 3;
                    } else {
                        winnerIndex = -1;
                    }
                } else {
                    winnerIndex = -1;
                }
                break;
            default:
                winnerIndex = -1;
                break;
        }

        GameState.winner = winnerIndex;
        GameState.cells[0].x = 15 + GameState.cornerX[startIndex] * 15;
        GameState.cells[0].y = 65 + GameState.cornerY[startIndex] * 15;
        // Cell 0 sits on a 7-by-7 grid of 15-pixel steps whose origin is (15, 65); the type comes
        // from its grid coordinates, recovered by undoing that mapping.
        GameState.cells[0].type = resolveMove((GameState.cells[0].x - 15) / 15, (GameState.cells[0].y - 65) / 15);
        // Cell 1 mirrors cell 0 through the grid centre (6 - d). With cornerX = 1 and cornerY = 2, cell 0 is
        // at (30, 95) and cell 1 at (90, 125). pieceCount must be at least 2 or this index fails.
        GameState.cells[1].x = 15 + (6 - GameState.cornerX[startIndex]) * 15;
        GameState.cells[1].y = 65 + (6 - GameState.cornerY[startIndex]) * 15;
        GameState.cells[1].type = resolveMove((GameState.cells[1].x - 15) / 15, (GameState.cells[1].y - 65) / 15);
        if (GameState.pieceCount == 3) {
            // A third piece takes the corner mirrored on x only, and a fourth takes the corner
            // mirrored on y only.
            GameState.cells[2].x = 15 + (6 - GameState.cornerX[startIndex]) * 15;
            GameState.cells[2].y = 65 + GameState.cornerY[startIndex] * 15;
            GameState.cells[2].type = resolveMove((GameState.cells[2].x - 15) / 15, (GameState.cells[2].y - 65) / 15);
            GameState.scoreLow = 50;
            GameState.scoreHigh = 70;
        } else if (GameState.pieceCount == 4) {
            GameState.cells[2].x = 15 + (6 - GameState.cornerX[startIndex]) * 15;
            GameState.cells[2].y = 65 + GameState.cornerY[startIndex] * 15;
            GameState.cells[2].type = resolveMove((GameState.cells[2].x - 15) / 15, (GameState.cells[2].y - 65) / 15);
            GameState.cells[3].x = 15 + GameState.cornerX[startIndex] * 15;
            GameState.cells[3].y = 65 + (6 - GameState.cornerY[startIndex]) * 15;
            GameState.cells[3].type = resolveMove((GameState.cells[3].x - 15) / 15, (GameState.cells[3].y - 65) / 15);
            GameState.scoreLow = 30;
            GameState.scoreHigh = 60;
        } else {
            GameState.scoreLow = 75;
            GameState.scoreHigh = 90;
        }

        for (int index = 0; index < GameState.pieceCount; ++index) {
            GameState.cells[index].startX = GameState.cells[index].x;
            GameState.cells[index].startY = GameState.cells[index].y;
            int originX = GameState.cells[index].x;
            int originY = GameState.cells[index].y;
            // phase moves from -1 to 0 once the paths start being built.
            GameState.phase = 0;
            // The fourth int of each entry is never written here, so it stays 0.
            GameState.paths[index] = new int[GameState.lengths[index] << 2];
            // each entry takes four ints: x, y and direction, laid out 15 pixels apart from the start cell
            switch (GameState.cells[index].type) {
                case 0:
                    for (int segment = 0; segment < GameState.lengths[index]; segment++) {
                        GameState.paths[index][segment << 2] = originX;
                        GameState.paths[index][(segment << 2) + 1] = originY + segment * 15;
                        GameState.paths[index][(segment << 2) + 2] = 0;
                    }
                    break;
                case 1:
                    for (int segment = 0; segment < GameState.lengths[index]; segment++) {
                        GameState.paths[index][segment << 2] = originX;
                        GameState.paths[index][(segment << 2) + 1] = originY - segment * 15;
                        GameState.paths[index][(segment << 2) + 2] = 1;
                    }
                    break;
                case 2:
                    for (int segment = 0; segment < GameState.lengths[index]; segment++) {
                        GameState.paths[index][segment << 2] = originX + segment * 15;
                        GameState.paths[index][(segment << 2) + 1] = originY;
                        GameState.paths[index][(segment << 2) + 2] = 2;
                    }
                    break;
                case 3:
                    for (int segment = 0; segment < GameState.lengths[index]; segment++) {
                        GameState.paths[index][segment << 2] = originX - segment * 15;
                        GameState.paths[index][(segment << 2) + 1] = originY;
                        GameState.paths[index][(segment << 2) + 2] = 3;
                    }
                    break;
                default:
                    break;
            }
        }

        GameState.stage = 1;
        GameState.elapsed = 0L;
        ActionControl.update();
        if (GameState.difficulty == 2) {
            // Level data loads only after stage and elapsed are reset.
            initLevelData();
        }
    }

    // State 29, the path race: left and right move the marker over the path icons (selectedPath),
    // a select key decides the round: 1 for the path that setupRound made the winner, else -1.
    public static void updatePathRace() {
        if (GameState.exitPending) {
            resetScreen();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            setupRound(GameState.levelProgress);
            GameState.needsReset = false;
        }

        ActionControl.update();
        accumulateTime();

        if (GameState.result != 0) {
            BoardSetup.requestScreen(9);
        } else {
            if (GameState.isKeyPressed(3) && GameState.selectedPath > 0) {
                BoardSetup.playSoundEvent(13);
                GameState.selectedPath--;
            }
            if (GameState.isKeyPressed(4) && GameState.selectedPath < GameState.pieceCount - 1) {
                BoardSetup.playSoundEvent(13);
                GameState.selectedPath++;
            }
            if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
                GameState.result = GameState.selectedPath == GameState.winner ? 1 : -1;
            }
        }

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
    }

    public static String formatDate(int yearIndex, int monthIndex, int dayIndex) {
        Calendar.getInstance(TimeZone.getDefault());
        String year = String.valueOf(GameState.readShort(GameState.saveData, yearIndex));
        // The stored month is zero-based, so 1 is added before display. Month and day are padded
        // to two digits.
        String month = String.valueOf(GameState.saveData[monthIndex] + 1);
        String day = String.valueOf(GameState.saveData[dayIndex]);
        if (month.length() < 2) {
            month = "0" + month;
        }

        if (day.length() < 2) {
            day = "0" + day;
        }

        String pattern = GameState.getText(602);
        if (pattern == null) {
            // A missing format text falls back to the literal "null" rather than passing null to
            // the replacements.
            pattern = "null";
        }
        pattern = BoardSetup.replaceFirst(pattern, "[D]", day);
        pattern = BoardSetup.replaceFirst(pattern, "[M]", month);
        pattern = BoardSetup.replaceFirst(pattern, "[Y]", year);
        return pattern;
    }

    public static void loadTable() {
        int offset = 0;

        int slot;
        // roll picks one of three slot bands starting at 0, 12 and 23. Rerolling until the slot
        // differs from lastSlot means the same table never loads twice in a row.
        if (GameState.roll < 33) {
            for (slot = GameState.randomInt(0, 12); slot == GameState.lastSlot; slot = GameState.randomInt(0, 12)) {
            }
        } else if (GameState.roll < 66) {
            for (slot = 12 + GameState.randomInt(0, 11); slot == GameState.lastSlot; slot = 12 + GameState.randomInt(0, 11)) {
            }
        } else {
            for (slot = 12 + 11 + GameState.randomInt(0, 10); slot == GameState.lastSlot; slot = 12 + 11 + GameState.randomInt(0, 10)) {
            }
        }

        GameState.lastSlot = slot;
        GameState.bonusIndex = -1;
        GameState.records = BoardSetup.extractChunk(GameState.recordOffset, GameState.recordData, GameState.lastSlot);
        // each record is 18 bytes: nine 2-byte values
        GameState.table = new int[GameState.records.length / 18][14];

        for (int row = 0; row < GameState.table.length; ++row) {
            GameState.table[row][0] = readShort(GameState.records, offset);
            offset += 2;
            // Stored coordinates are halved, and y is shifted up 30. A raw 200 becomes column 1 =
            // 100 or column 2 = 70.
            GameState.table[row][1] = readShort(GameState.records, offset) / 2;
            offset += 2;
            GameState.table[row][2] = readShort(GameState.records, offset) / 2 - 30;
            offset += 2;
            // Column 3 marks the bonus row. Columns 4-8 take the five record values and columns
            // 9-13 start at 0.
            GameState.table[row][3] = 0;

            for (int column = 0; column < 5; ++column) {
                GameState.table[row][column + 4] = readShort(GameState.records, offset);
                offset += 2;
                GameState.table[row][column + 9] = 0;
            }

            int bonusFlag = readShort(GameState.records, offset);
            offset += 2;
            // If several records carry the flag, the last one becomes bonusIndex. If none do,
            // bonusIndex stays -1.
            if (bonusFlag == 1) {
                GameState.bonusIndex = row;
                GameState.table[GameState.bonusIndex][3] = 1;
            }
        }

        GameState.elapsed = 0L;
    }

    public static void resetRound() {
        GameState.round = 0;
        GameState.busy = false;
        // The sprite is released only while the game is active. The pending screen is set either
        // way.
        if (GameState.active) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setSoftkeys(25, -1);
    }

    public static void accumulateTime() {
        // Time counts only while the game is active.
        if (!GameState.active) {
            return;
        }
        GameState.elapsed += GameState.tickStep;
    }

    /**
     * Returns date 1 minus date 2 in days, so the result is positive when date 1 is later. Months
     * are zero-based counts of whole months already passed. Both dates count from the start of the
     * earlier year. Example: month 2, day 20 against month 2, day 5 in the same year gives 15.
     */
    public static int daysBetween(int year1, int month1, int day1, int year2, int month2, int day2) {
        int startYear = Math.min(year1, year2);
        int days1 = 0;

        int year;
        for (year = startYear; year < year1; ++year) {
            // Each full year before the date's own year adds 365 or 366 days.
            days1 += ActionControl.isLeapYear(year) ? 366 : 365;
        }

        for (int month = 0; month < month1; ++month) {
            days1 += BoardSetup.daysInMonth(year1, month + 1);
        }

        days1 += day1;
        int days2 = 0;

        for (year = startYear; year < year2; ++year) {
            days2 += ActionControl.isLeapYear(year) ? 366 : 365;
        }

        for (int month = 0; month < month2; ++month) {
            days2 += BoardSetup.daysInMonth(year2, month + 1);
        }

        days2 += day2;
        return days1 - days2;
    }

/**
 * This class paints the screen chosen by GameState.state onto GameState.graphics, using a 240x320 layout
 * and state held in Game's static fields.
 */
  /**
   * Every text lookup falls back to the literal "null" when getText returns null, so drawing never
   * gets a null string.
   */
  public static void paintScreen()
  {
    switch (GameState.state)
    {
      case 0:
        if (GameState.mode != 1)
        {
          if (GameState.mode == 6)
          {
            if (GameState.screenValues[GameState.stateStackTop] > 0)
              BoardSetup.drawFrames(1);
            // The white frame spans x 78..162 and y 298..307. The bar at 80,300 is at most 80x5,
            // so it leaves a 2 px border on every side.
            BoardSetup.fillRect(GameState.graphics, 78, 298, 84, 9, 16777215);
            BoardSetup.drawSelector(GameState.graphics, 16777215);
            if (GameState.transitionCount > -1)
            {
              // The bar fills 80 px when transitionCount reaches transitionEnd - 1. With
              // transitionEnd 10 and transitionCount 4, the bar is 5 * 80 / 10 = 40 px.
              // transitionEnd must be nonzero, and transitionCount -1 means no bar is drawn.
              int barLength = (GameState.transitionCount + 1) * 80 / GameState.transitionEnd;
              BoardSetup.fillRect(GameState.graphics, 80, 300, barLength, 5, GameState.progressColors[0]);
            }
          }
          else if (GameState.mode == 2)
          {
            if (GameState.screenValues[GameState.stateStackTop] > 0)
              BoardSetup.drawFrames(8);
          }
          else
            BoardSetup.drawFrames(8);
        }
        else
        {
          // The logo is loaded on first use only. A load failure is ignored, and the load is
          // retried on the next paint while logoImage stays null.
          BoardSetup.drawFullScreen(104696);
          try
          {
            if (GameState.logoImage == null)
              GameState.logoImage = Image.createImage("/logo.png");
          }
          catch (Exception exception)
          {}
          // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240x320 screen.
          GameState.graphics.drawImage(GameState.logoImage, 120, 160, 3);
        }
        // Only modes 3 and 5 go on to the title and progress bar. Mode 2 sets nextPhase on every
        // paint.
        if ((GameState.mode != 3) && (GameState.mode != 5))
        {
          if (GameState.mode == 2)
          {
            drawAnimation(14, 0, GameState.clock, 120, 160);
            GameState.nextPhase = GameState.phase + 1;
          }
          break;
        }
        drawTitleBar();
        if (GameState.scrollOffset == 0)
        {
          BoardSetup.fillRect(GameState.graphics, 78, 298, 84, 9, 16777215);
          BoardSetup.drawSelector(GameState.graphics, 16777215);
          if (GameState.transitionCount > -1)
          {
            // This uses the same bar formula as the mode 6 branch. For example, transitionCount 9
            // of transitionEnd 10 gives 10 * 80 / 10 = 80 px, the full width.
            int barLength = (GameState.transitionCount + 1) * 80 / GameState.transitionEnd;
            BoardSetup.fillRect(GameState.graphics, 80, 300, barLength, 5, GameState.progressColors[0]);
          }
        }
        break;
      case 1:
        BoardSetup.drawFullScreen(104696);
        break;
      case 2:
        {
          BoardSetup.drawFrames(2);
          BoardSetup.showStatusText(true, 31);
          int rowY = 206 - GameState.rowBase;
          int frameWidth = GameState.sprites[12].width(11);
          int frameHeight = GameState.sprites[12].height(11);
          // The clip limits rows to y 206..300. At 33 px per row, rowBase scrolls the list and
          // partly visible rows are cut off.
          GameState.graphics.setClip(0, 206, 240, 95);
          for (int row = 0; row < Math.min(GameState.itemCount, GameState.itemCount); row++)
          {
            int index;
            if ((index = row % GameState.itemCount) >= 0)
            {
              String label;
              if (GameState.labelKeys != null)
              {
                // Only the low 28 bits of an item id are used as the text id. The top bit is
                // tested separately below.
                if ((label = GameState.getText(GameState.itemsCopy[index] & 0xFFFFFFF)) == null)
                  label = "null";
              }
              else
              {
                String prefix;
                if ((prefix = GameState.getText(0)) == null)
                  prefix = "null";
                // When there are no label keys, each row shows text 0 followed by its 1-based
                // number. For example, index 2 shows the prefix with " 3" after it.
                label = prefix + " " + (index + 1);
              }
              // the top bit of an item id selects the alternate button frames
              if ((GameState.itemsCopy[index] & 0x80000000) != Integer.MIN_VALUE)
                GameState.sprites[12].setPalette(0);
              int x = 240 - GameState.scrollOffset;
              int frame;
              if ((GameState.selected == index) && (GameState.focusOn == 0))
                frame = 12;
              else
                frame = 11;
              // Items with the top bit set use frames 32/33 instead of 11/12. The higher frame of
              // each pair marks the selected row, but only while focusOn is 0.
              if ((GameState.itemsCopy[index] & 0x80000000) == Integer.MIN_VALUE)
              {
                if ((GameState.selected == index) && (GameState.focusOn == 0))
                  frame = 33;
                else
                  frame = 32;
              }
              GameState.sprites[12].drawFrame(GameState.graphics, frame, x, rowY, 0, 0, 0);
              // Items 36 and 621 use text style 51 and are raised 2 px. Every other item uses
              // style 4144.
              if ((GameState.itemsCopy[index] != 36) && (GameState.itemsCopy[index] != 621))
              {
                // Subtracting -1 adds one pixel. For example, frameWidth 100 puts the label at x -
                // 49.
                BoardSetup.drawText(label, x - (frameWidth >> 1) - -1, rowY + (frameHeight >> 1), 4144);
              }
              else
              {
                BoardSetup.drawText(label, x - (frameWidth >> 1) - -1, rowY + (frameHeight >> 1) - 2, 51);
              }
              // Only item 36 gets the animated marker left of its button, and it is hidden while
              // the game is busy.
              if ((GameState.itemsCopy[index] == 36) && (!GameState.isBusy()))
              {
                drawAnimation(4, 5, GameState.clock, x - frameWidth, rowY + (frameHeight >> 1));
              }
            }
            rowY += 33;
          }
          GameState.graphics.setClip(0, 0, 240, 320);
          // Arrows show only when the list is longer than a page and not sliding. With 7 items and
          // pageSize 3, the down arrow shows until scrollPos reaches 4.
          if ((GameState.itemCount > GameState.pageSize) && (GameState.scrollOffset == 0))
          {
            if (GameState.scrollPos > 0)
              drawAnimation(35, 2, GameState.screenValues[GameState.stateStackTop], 162, 180);
            if (GameState.scrollPos < GameState.itemCount - GameState.pageSize)
              drawAnimation(35, 3, GameState.screenValues[GameState.stateStackTop], 162, 300);
          }
          GameState.drawSpeaker(false, GameState.cursorX, GameState.cursorY);
          break;
        }
      case 3:
        BoardSetup.drawFrames(1);
        GameState.drawBlinkingPrompt(355);
        break;
      case 4:
        BoardSetup.drawFrames(3);
        // While subState is 2, the status text id moves up by one.
        BoardSetup.showStatusText(true, 60 + (GameState.subState == 2 ? GameState.subIndex + 1 : GameState.subIndex));
        drawItemGrid();
        runFrame();
        break;
      case 5:
        BoardSetup.drawFrames(3);
        BoardSetup.showStatusText(true, 638);
        for (int slot = 0; slot < 7; slot++)
        {
          // Subtraction binds tighter than >>, so the whole width difference is halved to centre
          // the icon in the card. For example, a card 66 wide and an icon 40 wide give 13.
          int iconOffsetX = GameState.sprites[15].width(0) - GameState.sprites[42].width(slot) >> 1;
          int iconOffsetY = GameState.sprites[15].height(0) - GameState.sprites[42].height(slot) >> 1;
          // The unlock flag for each slot is read from save data at index slot + 547. A value of 1
          // draws the badge below.
          byte unlocked = GameState.readByte(GameState.saveData, slot + 547);
          GameState.sprites[15].setPalette(slot);
          // Each card sits in column slot % 3 and row slot / 3, at x = 12 + 75 * column and y = 46
          // + 82 * row. Slot 6 is the only slot above 5, and 2 - 6 % 3 puts it in column 2, the
          // right side of the third row. The middle row moves by +scrollOffset while the other
          // rows move by -scrollOffset, so rows slide in opposite directions. For example, slot 4
          // is column 1, row 1, drawn at x = 87 + scrollOffset and y = 128.
          GameState.drawSprite(15, 0, 12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset), 46 + 82 * (slot / 3));
          GameState.drawSprite(42, slot, 12 + iconOffsetX + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset), 46 + 82 * (slot / 3) + iconOffsetY + 9);
          String text;
          if ((text = GameState.getText(slot + 60)) == null)
            text = "null";
          BoardSetup.drawScrollingText(text, 12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + 34 + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset), 46 + 82 * (slot / 3) + 5, 60, 21, 16);
          if (slot == GameState.selected)
          {
            GameState.graphics.setColor(16579836);
            // The two nested rectangles make a 2 px outline. The outer one starts one pixel above
            // the card.
            GameState.graphics.drawRect(12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset), 46 + 82 * (slot / 3) - 1, 66, 62);
            GameState.graphics.drawRect(12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset) + 1, 46 + 82 * (slot / 3) - 1 + 1, 64, 60);
          }
          if (unlocked == 1)
            GameState.drawSprite(23, unlocked == 1 ? 4 : 3, 36 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? GameState.scrollOffset : -GameState.scrollOffset), 20 + 82 * (slot / 3) + 82);
          // The effect is skipped while cards are sliding or once it has finished.
          if ((!GameState.effectsEnabled) || (GameState.effect == null) || (GameState.effect.isFinished()) || (GameState.scrollOffset != 0))
            continue;
          GameState.effect.draw();
        }
        runFrame();
        break;
      case 6:
        BoardSetup.drawFrames(3);
        BoardSetup.showStatusText(true, 73);
        for (int slot = 0; slot < 3; slot++)
        {
          SpriteSheet frameSprite;
          int palette;
          if (GameState.subState == 4)
          {
            frameSprite = GameState.sprites[15];
            palette = 2;
          }
          else
          {
            frameSprite = GameState.sprites[15];
            // The card palette is 2 in subStates 2 and 4, and otherwise follows subIndex.
            palette = (GameState.subState == 2 ? 2 : GameState.subIndex);
          }
          frameSprite.setPalette(palette);
          GameState.drawSprite(15, 0, 12 + 75 * (slot % 3) - GameState.scrollOffset, 107);
          // The icon is centred in a 65x50 area inside the card.
          int iconOffsetX = 65 - GameState.sprites[24].width(slot) >> 1;
          int iconOffsetY = 50 - GameState.sprites[24].height(slot) >> 1;
          GameState.drawSprite(24, slot, 10 + 75 * (slot % 3) + iconOffsetX - GameState.scrollOffset, iconOffsetY + 122);
          String text;
          if ((text = GameState.getText(slot + 46)) == null)
            text = "null";
          BoardSetup.drawText(text, 12 + 75 * (slot % 3) + 34 - GameState.scrollOffset, 107, 16);
          if (slot == GameState.selected)
          {
            GameState.graphics.setColor(16579836);
            GameState.graphics.drawRect(12 + 75 * (slot % 3) - GameState.scrollOffset, 106, 66, 62);
            GameState.graphics.drawRect(12 + 75 * (slot % 3) - GameState.scrollOffset + 1, 107, 64, 60);
          }
        }
        runFrame();
        break;
      case 8:
        if (!GameState.loaded)
        {
          BoardSetup.paintScreenBelow();
          drawAnimation(45, GameState.messageFrame, GameState.screenValues[GameState.stateStackTop], 120, 100);
          int textId = GameState.messageIndex + 416;
          String text;
          if ((text = GameState.getText(textId)) == null)
            text = "null";
          // The panel is drawn first and the message text on top of it. Message text ids start at
          // 416.
          drawSeparator(180, BoardSetup.measureTextWidth(text, 4112, 228) + 4);
          GameState.sprites[0].setPalette(0);
          String message;
          if ((message = GameState.getText(textId)) == null)
            message = "null";
          GameState.drawText(message, 120, 181, 4112, 228);
        }
        break;
      case 9:
        {
          BoardSetup.paintScreenBelow();
          // soundPlayed makes the outcome event fire once per visit to this screen, not on every
          // paint.
          if (!GameState.soundPlayed)
          {
            GameState.soundPlayed = true;
            if (GameState.result == 1)
            {
              // Streak milestones of 5, 10 and 15 send no win event here.
              if ((GameState.streak == 0) || (GameState.streak % 5 != 0) || (GameState.streak > 15))
              {
                if (GameState.rankChange != 0)
                  BoardSetup.playSoundEvent(12);
                else
                  BoardSetup.playSoundEvent(12);
              }
            }
            else
              BoardSetup.playSoundEvent(14);
          }
          drawAnimation(7, GameState.outcomeFrame, GameState.screenValues[GameState.stateStackTop], 120, 185);
          String text;
          // A rank change takes priority over the plain win text. Rank up uses text 999, rank down
          // uses 1001, and a win with no rank change uses 1000.
          if (GameState.rankChange == 1)
          {
            GameState.drawSprite(6, 0, 120, 195);
            if ((text = GameState.getText(999)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 203, 8208);
          }
          else if (GameState.rankChange == -1)
          {
            GameState.drawSprite(6, 0, 120, 195);
            if ((text = GameState.getText(1001)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 203, 8208);
          }
          else if (GameState.result == 1)
          {
            GameState.drawSprite(6, 0, 120, 195);
            if ((text = GameState.getText(1000)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 203, 8208);
          }
          if ((GameState.streak != 0) && (GameState.streak % 5 == 0) && (GameState.streak <= 15))
          {
            GameState.drawSprite(6, 4, 120, 235);
            // Milestones map to text 635..637. For example, streak 10 gives 635 + 1 = 636.
            if ((text = GameState.getText(635 + (GameState.streak / 5 - 1))) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 243, 8208);
          }
          break;
        }
      case 10:
        if ((GameState.difficulty == 1) && (!BoardSetup.isFirstRun()))
        {
          BoardSetup.clearScreen();
          if (GameState.screenValues[GameState.stateStackTop] < 10)
          {
            drawAnimation(44, 0, GameState.screenValues[GameState.stateStackTop], 120, 135);
            GameState.startTime = System.currentTimeMillis();
          }
          else if (GameState.screenValues[GameState.stateStackTop] >= 10)
          {
            drawAnimation(44, 0, 55L, 120, 60);
            drawStats(false, 120);
            boolean justStarted = false;
            // The countdown digit appears 100 ms after startTime. startTime is reset on every
            // frame while the sprite value is below 10, so the delay counts from the last of those
            // frames.
            if (System.currentTimeMillis() - GameState.startTime >= 100L)
            {
              if (!GameState.countStarted)
              {
                GameState.countStarted = true;
                justStarted = true;
              }
              GameState.sprites[40].drawFrame(GameState.graphics, GameState.countdownValue, 77, 175, 0, 0, 0);
            }
            // justStarted stops the count being handled on the same frame the digit first shows.
            // The handling runs once, on the next paint, because countHandled latches it.
            if ((GameState.countStarted) && (!GameState.countHandled) && (!justStarted))
            {
              GameState.countHandled = true;
              // Event 22 is sent only when the countdown value is 1 or less. The ticks reset and
              // countOver apply for any value.
              if (GameState.countdownValue <= 1)
              {
                BoardSetup.playSoundEvent(22);
              }
              GameState.ticks = 3L;
              GameState.countOver = true;
            }
            // This screen leaves 3800 ms after startTime, whether or not the count was handled.
            if (System.currentTimeMillis() - GameState.startTime >= 3800L)
              GameState.drawBlinkingPrompt(355);
          }
        }
        else
        {
          BoardSetup.clearScreen();
          drawAnimation(44, 0, GameState.screenValues[GameState.stateStackTop], 120, 160);
        }
        break;
      case 11:
        BoardSetup.drawFrames(9);
        BoardSetup.showStatusText(true, 915);
        for (int row = 0; row < GameState.itemCount; row++)
        {
          String text;
          if ((text = GameState.getText(GameState.itemsCopy[row] & 0xFFFFFFF)) == null)
            text = "null";
          BoardSetup.drawText(text, 120, GameState.listTop + row * 40 + 30, 48);
        }
        break;
      case 12:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(499)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          // The strip is drawn twice, 240 px apart, so it tiles across the screen. A stripX
          // between -240 and 0 leaves no gap.
          GameState.sprites[54].drawFrame(GameState.graphics, 28, GameState.stripX, 262, 0, 0, 0);
          GameState.sprites[54].drawFrame(GameState.graphics, 28, 240 + GameState.stripX, 262, 0, 0, 0);
          drawSideSprites();
          // A button is drawn as its static first frame unless it is pressed while the centre
          // button is active.
          if ((!GameState.leftButton.isPressed()) || (GameState.centerButton == null) || (!GameState.centerButton.isActive()))
          {
            if (Platform.hasPointer())
            {
              // On pointer devices the first animation frame is drawn directly. Otherwise the
              // button paints itself.
              GameState.sprites[54].drawAnimFrame(GameState.graphics, GameState.leftButton.frame, 0, GameState.leftButton.x, GameState.leftButton.y, 0, 0);
            }
            else
            {
              GameState.leftButton.draw();
            }
          }
          if ((!GameState.rightButton.isPressed()) || (GameState.centerButton == null) || (!GameState.centerButton.isActive()))
          {
            if (Platform.hasPointer())
            {
              GameState.sprites[54].drawAnimFrame(GameState.graphics, GameState.rightButton.frame, 0, GameState.rightButton.x, GameState.rightButton.y, 0, 0);
            }
            else
            {
              GameState.rightButton.draw();
            }
          }
          if ((GameState.centerEnabled) && (GameState.centerButton.isActive()))
          {
            // The centre button is held on the last frame of its animation.
            int lastFrame = GameState.sprites[54].frameCount(GameState.centerButton.frame) - 1;
            GameState.sprites[54].drawAnimFrame(GameState.graphics, GameState.centerButton.frame, lastFrame, GameState.centerButton.x, GameState.centerButton.y, 0, 0);
          }
          if ((!GameState.actionButton.isPressed()) || (GameState.centerButton == null) || (!GameState.centerButton.isActive()))
          {
            if ((!GameState.actionButton.isPressed()) && ((GameState.result != 0) || (!GameState.isKeyHeld(12) && !GameState.isKeyHeld(4) && !GameState.isKeyHeld(10) && !GameState.isKeyHeld(3))))
            {
              GameState.sprites[54].drawAnimFrame(GameState.graphics, GameState.actionButton.frame, 0, GameState.actionButton.x, GameState.actionButton.y, 0, 0);
            }
            else
            {
              GameState.actionButton.draw();
            }
          }
        }
        drawTimer(-1);
        break;
      case 13:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          GameState.drawSprite(50, 10, 0, 265);
        }
        drawTimer(-1);
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(495)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          if (GameState.gameMode == 9)
          {
            drawTileGrid(GameState.gridId, 120, 160, false);
          }
          else
          {
            drawTileGrid(GameState.gridId, 120, 160, true);
          }
          // The reward sprite index follows rewardIndex once collected reaches target.
          if (GameState.collected >= GameState.target)
          {
            GameState.drawSprite(50, 11 + GameState.rewardIndex, 0, 265);
          }
          if (GameState.subState == 2)
          {
            paintOverlay();
          }
        }
        break;
      case 15:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          // The clip keeps pieces below the 58 px title bar, since 58 + 262 = 320.
          GameState.graphics.setClip(0, 58, 240, 262);
          for (int piece = 0; piece < GameState.rowCount; piece++)
          {
            GameState.sprites[48].setPalette(GameState.rowStates[piece][3]);
            if (GameState.selectedObstacle == piece)
            {
              // Each piece row holds x, y, a frame offset and a palette. Selected pieces use the
              // frames starting at 8.
              GameState.drawSprite(48, 8 + GameState.rowStates[piece][2], GameState.rowStates[piece][0], GameState.rowStates[piece][1]);
            }
            else
            {
              GameState.drawSprite(48, 0 + GameState.rowStates[piece][2], GameState.rowStates[piece][0], GameState.rowStates[piece][1]);
            }
          }
          GameState.graphics.setClip(0, 0, 240, 320);
          // The dragged piece is drawn after the full clip is restored, so it can cover the title
          // bar.
          if (GameState.dragging)
          {
            drawAnimation(48, 0, GameState.screenValues[GameState.stateStackTop], GameState.dragX, GameState.dragY);
          }
        }
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(497)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        if ((GameState.loaded) && (GameState.subState == 2))
        {
          paintOverlay();
        }
        if (GameState.loaded)
        {
          // The pointer is drawn last so it stays on top.
          GameState.sprites[1].drawFrame(GameState.graphics, 11, GameState.pointerX, GameState.pointerY, 0, 0, 0);
        }
        break;
      case 17:
        GameLogic.paintBareBoard();
        break;
      case 22:
        drawStatusPanel();
        break;
      case 23:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          GameState.drawSprite(51, 22, 0, -40);
          if ((GameState.timeLeft < 0) && (!GameState.finished))
            GameState.drawSprite(51, 25, 0, -40);
        }
        drawTimer(-1);
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(504)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          if (GameState.timeFrozen)
          {
            GameState.drawSprite(51, 24, 0, -40);
          }
          else if (GameState.timeLeft <= 5000)
          {
            GameState.drawSprite(51, 23, 0, -40);
          }
          if (GameState.finished)
          {
            BoardSetup.drawNumber(GameState.finalScore);
          }
          // The final score replaces the timer once finished. Otherwise the timer shows when
          // visible or when it has gone negative.
          if ((GameState.timerVisible) || (GameState.timeLeft < 0))
          {
            if (!GameState.finished)
            {
              BoardSetup.drawNumber((int) GameState.timeLeft);
            }
          }
          // Above 5000 the idle frames show. Between 1000 and 3000, and at 1000 or below, the
          // warning frames show, except in game mode 9.
          if (GameState.timeLeft > 5000)
          {
            drawAnimation(35, 3, GameState.screenValues[GameState.stateStackTop], 105, 85);
            drawAnimation(51, 0, GameState.screenValues[GameState.stateStackTop], -15, -40);
          }
          if ((GameState.gameMode != 9) && (GameState.timeLeft > 0))
          {
            if ((GameState.timeLeft > 1000) && (GameState.timeLeft < 3000))
            {
              drawAnimation(51, 2, GameState.screenValues[GameState.stateStackTop], -15, -40);
            }
            else if ((GameState.timeLeft > 0) && (GameState.timeLeft <= 1000))
            {
              drawAnimation(51, 1, GameState.screenValues[GameState.stateStackTop], -15, -40);
            }
          }
        }
        break;
      case 24:
        GameLogic.paintLevelMap();
        break;
      case 25:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(526)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          drawSideSprites();
          GameState.graphics.setClip(0, 80, 240, 200);
          GameState.actions.paint();
          GameState.particleEffect.draw();
          GameState.graphics.setClip(0, 0, 240, 320);
        }
        drawTimer(-1);
        break;
      case 27:
        if (GameState.loaded)
        {
          BoardSetup.clearScreen();
          GameState.sprites[57].drawFrame(GameState.graphics, 0, 120, 145, 0, 0, 0);
        }
        else
        {
          BoardSetup.clearScreen();
        }
        drawTitleBar();
        if (GameState.loaded)
        {
          drawPolygons();
          drawRowMarkers();
          if (GameState.hoverFrame != -1)
          {
            int markerWidth = GameState.sprites[56].width(1);
            int markerHeight = GameState.sprites[56].height(1);
            int frame = 1 + GameState.hoverFrame;
            // The marker is offset by about 3/8 of its size, summed from quarter and eighth
            // shifts. For example, a width of 40 gives 10 + 5 = 15 px to the right.
            int x = GameState.cursorX + ((markerWidth >> 2) + (markerWidth >> 3));
            int y = GameState.cursorY - ((markerHeight >> 2) + (markerHeight >> 3));
            GameState.sprites[56].drawFrame(GameState.graphics, frame, x, y, 0, 0, 0);
          }
        }
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(500)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        break;
      case 29:
        drawLevelMap();
        break;
      case 30:
        GameLogic.paintPatternBoard();
        break;
      case 31:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          if (GameState.fillPercent < 66)
            GameState.drawSprite(59, 0, 0, 0);
          else
            GameState.drawSprite(59, 1, 0, 0);
          for (int row = 0; row < GameState.rowCount; row++)
          {
            for (int col = 0; col < 7; col++)
            {
              // In the last row, only columns up to 3 + revealCount are drawn. Value -1 marks an
              // empty cell everywhere.
              if ((GameState.rowData[row][col] != -1) && ((row != GameState.rowCount - 1) || (col <= 3 + GameState.revealCount)))
              {
                // Columns 4..6 of the last row come from lastRow[col - 4], not from cells. A slot
                // shows placeholder frame 9 until its value is set, while not all of revealCount
                // has been revealed.
                if ((row == GameState.rowCount - 1) && (col >= 4))
                {
                  if ((GameState.revealedCount < GameState.revealCount) && (col <= 3 + GameState.revealCount) && (GameState.pickedValues[col - 4] == -1))
                    GameState.drawSprite(59, 9, GameState.gridX + GameState.cellWidth * col, GameState.gridY + row * 40);
                  else
                    GameState.drawSprite(68, 0 + GameState.pickedValues[col - 4], GameState.gridX + GameState.cellWidth * col + 15, GameState.gridY + row * 40 + 15);
                }
                else if (GameState.rowData[row][col] == 5)
                  GameState.drawSprite(59, 8, GameState.gridX + GameState.cellWidth * col, GameState.gridY + row * 40);
                else
                  GameState.drawSprite(68, 0 + GameState.rowData[row][col], GameState.gridX + GameState.cellWidth * col + 15, GameState.gridY + row * 40 + 15);
              }
            }
          }
          // Choices are spread evenly across the width inside choiceMargin, so there must be at
          // least two of them. With margin 30 and 5 choices, the spacing is 180 / 4 = 45, giving x
          // 30, 75, ... 210.
          int spacing = (240 - 2 * GameState.choiceMargin) / (GameState.itemValues.length - 1);
          for (int choice = 0; choice < GameState.itemValues.length; choice++)
          {
            int frame = 0 + GameState.itemValues[choice];
            // A choice is drawn only while its state is -1. The cursor below is drawn whatever the
            // state.
            if (GameState.itemAvailable[choice] == -1)
              GameState.drawSprite(68, frame, GameState.choiceMargin + choice * spacing, GameState.choiceY);
          }
        }
        if (GameState.loaded)
        {
          int spacing = (240 - 2 * GameState.choiceMargin) / (GameState.itemValues.length - 1);
          drawAnimation(1, 19, 0L, GameState.choiceMargin + GameState.selection * spacing, GameState.choiceY);
        }
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(461)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        break;
      case 38:
        drawTargetGrid();
        break;
      case 39:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          GameState.drawSprite(68, 5, 2, 16);
          if (GameState.buildMode == 2)
          {
            String title;
            if ((title = GameState.getText(512)) == null)
              title = "null";
            String hint;
            if ((hint = GameState.getText(514)) == null)
              hint = "null";
            drawTextLine(title, hint, 35, 68, 0 + GameState.groupSizes[GameState.specialGroup][0], 25, 10, 15, true);
          }
          drawSelectionMarks();
          // Answers form a 2x2 grid. For example, answerIndex 3 puts the cursor at (180, 260).
          drawAnimation(1, 19, 3L, 60 + 120 * (GameState.answerIndex % 2), 140 + 120 * (GameState.answerIndex / 2));
        }
        if ((GameState.loaded) && (GameState.buildMode != 2))
        {
          String title;
          if ((title = GameState.getText(512)) == null)
            title = "null";
          String hint;
          if ((hint = GameState.getText(513)) == null)
            hint = "null";
          GameState.drawHeading(title + " " + hint, 35, false);
        }
        drawTimer(-1);
        break;
      case 40:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          GameLogic.drawLinks();
        }
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(515)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          drawNodes();
        }
        drawTimer(-1);
        break;
      case 45:
        drawBoard();
        break;
      case 46:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          BoardSetup.drawIconFrame(70);
        }
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(521)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          if (GameState.grabbedCell != -1)
          {
            // The hex grid is 6 cells wide and indexed as row * 6 + col, with odd rows shifted
            // right by half a cell. For example, cell 13 is row 2, col 1, and is not shifted.
            int row = GameState.grabbedCell / 6;
            int col = GameState.grabbedCell % 6;
            int y = 70 + row * (GameState.innerWidth + 1);
            GameState.drawCellHighlight(GameState.gridLeft + GameState.cellWidth * col + (row % 2 == 0 ? 0 : GameState.cellWidth >> 1), y, GameState.grid[row][col], true, false);
          }
          // The cursor is drawn only when it is on a different cell from the hover cell. It is
          // centred over the cell by half the size difference in each direction.
          if (GameState.cursor != GameState.grabbedCell)
          {
            int row = GameState.cursor / 6;
            int col = GameState.cursor % 6;
            int cursorWidth = GameState.sprites[60].width(36);
            int cursorHeight = GameState.sprites[60].height(36);
            int cellHeight = GameState.sprites[60].height(38);
            int offsetX = cursorWidth - GameState.cellWidth >> 1;
            int y = 70 + row * (GameState.innerWidth + 1) - (cursorHeight - cellHeight >> 1);
            GameState.drawCellHighlight(GameState.gridLeft + GameState.cellWidth * col + (row % 2 == 0 ? 0 : GameState.cellWidth >> 1) - offsetX, y, GameState.grid[row][col], false, true);
          }
        }
        drawTimer(-1);
        break;
      case 47:
        GameLogic.paintBareBoard();
        break;
      case 48:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          for (int bar = 0; bar < GameState.rowCount; bar++)
          {
            int step = GameState.viewX + GameState.spacingY;
            int labelWidth = GameState.sprites[65].width(bar + 1);
            int offsetX = GameState.viewX - labelWidth >> 1;
            int top = GameState.viewY + 12;
            int left = GameState.startX + step * bar;
            GameState.sprites[65].drawFrame(GameState.graphics, bar + 1, left + offsetX, top + 85, 0, 0, 0);
          }
          switch (GameState.phase)
          {
            case 1:
              BoardSetup.drawBars(false, 0);
              break;
            case 2:
              BoardSetup.drawBarLabels(0, 1);
              BoardSetup.drawBars(true, 0);
              BoardSetup.drawChoices(0);
              break;
            default:
              break;
          }
        }
        if (GameState.loaded)
        {
          switch (GameState.phase)
          {
            case 1:
              {
                String text;
                if ((text = GameState.getText(522)) == null)
                  text = "null";
                GameState.drawHeading(text, 35, false);
                break;
              }
            case 2:
              {
                String text;
                if ((text = GameState.getText(523)) == null)
                  text = "null";
                GameState.drawHeading(text, 35, false);
                break;
              }
            case 3:
              {
                String text;
                if ((text = GameState.getText(522)) == null)
                  text = "null";
                GameState.drawHeading(text, 35, false);
                // The slide starts one full bar height (viewY) up and reaches 0 when phaseTicks is 20.
                // For example, height 100 gives a step of -5, so phaseTicks 0 gives an offset of
                // -100.
                int stepSize = -GameState.viewY / 20;
                int offset = (20 - GameState.phaseTicks) * stepSize;
                // Each layer gets its own clip so the sliding bars, values and labels stay inside
                // their bands. The full-screen clip is restored afterwards.
                GameState.graphics.setClip(0, 85, 240, GameState.viewY);
                BoardSetup.drawBars(false, 0);
                BoardSetup.drawBars(true, offset);
                GameState.graphics.setClip(0, 230, 240, GameState.viewY);
                BoardSetup.drawChoices(offset);
                GameState.graphics.setClip(0, 208, 240, 30);
                BoardSetup.drawBarLabels(offset, 1);
                GameState.graphics.setClip(0, 0, 240, 320);
                break;
              }
            default:
              break;
          }
        }
        drawTimer(-1);
        break;
      case 49:
        BoardSetup.drawItemScreen();
        break;
      case 51:
        drawRevealGrid();
        break;
      case 52:
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded)
        {
          if (GameState.phase == 0)
          {
            // Subtraction binds first, so the sprite is centred with 5 px taken off its width. For
            // example, width 100 gives 135 >> 1 = 67.
            GameState.drawSprite(67, 2, 240 - GameState.sprites[67].width(2) - 5 >> 1, 67);
            GameState.drawSprite(67, 4, (240 - GameState.sprites[67].width(4) >> 1) + 7, GameState.ballY);
            GameState.drawSprite(67, 3, 240 - GameState.sprites[67].width(2) - 5 >> 1, 67);
          }
          GameState.drawSprite(67, 1, 240 - GameState.sprites[67].width(0) >> 1, 250);
          GameState.drawSprite(67, 0, 240 - GameState.sprites[67].width(0) >> 1, 250);
        }
        drawTimer(-1);
        if (GameState.loaded)
        {
          String text;
          if ((text = GameState.getText(527)) == null)
            text = "null";
          GameState.drawHeading(text, 35, false);
          // A particle failure is caught so the stage sprites below are still drawn.
          try
          {
            GameState.actions.paint();
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
          switch (GameState.phase)
          {
            case 1:
            case 2:
              GameState.drawSprite(67, 4, (240 - GameState.sprites[67].width(4) >> 1) + 7, GameState.ballY);
              GameState.drawSprite(67, 9, 240 - GameState.sprites[67].width(2) - 10 >> 1, 67);
              break;
            case 3:
              if (GameState.mover != null)
                GameState.mover.draw();
              GameState.drawSprite(67, 9, 240 - GameState.sprites[67].width(2) - 10 >> 1, 67);
              break;
            default:
              break;
          }
          if (GameState.gameMode == 9)
          {
            if (GameState.result == -1)
            {
              GameState.drawSprite(67, 7, 240 - GameState.sprites[67].width(0) >> 1, 250);
            }
            else if (GameState.result == 1)
            {
              GameState.drawSprite(67, 8, 240 - GameState.sprites[67].width(0) >> 1, 250);
            }
          }
        }
        break;
      case 58:
        if (GameState.screenValues[GameState.stateStackTop] > 0)
        {
          BoardSetup.setSpriteValue(21, 4, 19, 0);
          BoardSetup.setSpriteValue(21, 5, 19, 0);
          BoardSetup.setSpriteValue(21, 6, 19, 0);
          BoardSetup.setSpriteValue(21, 7, 19, 0);
          BoardSetup.clearScreen(0);
          BoardSetup.drawFrames(21);
          BoardSetup.showStatusText(true, 38);
          GameState.sprites[0].setPalette(1);
          String firstLabel;
          if ((firstLabel = GameState.getText(43)) == null)
            firstLabel = "null";
          String secondLabel;
          if ((secondLabel = GameState.getText(44)) == null)
            secondLabel = "null";
          // The \0 and \1 markers are passed to the text sprite as literal backslash sequences.
          GameState.pageText = ("\\0" + firstLabel + "\n\\1" + BoardSetup.getVersionText() + "\n\n" + "\\0" + secondLabel + "\n\\1" + BoardSetup.getVendorText());
          GameState.pageLines = (GameState.pageLayout = GameState.sprites[0].layoutText(GameState.pageText, 215, false))[0];
          GameState.sprites[0].drawTextLines(GameState.graphics, GameState.pageText, GameState.pageLayout, 12, 100, GameState.pageScroll, 11, 20, -1, false);
          // pageLayout[0] is the line count, and 11 lines are visible starting from pageScroll.
          // For example, 15 lines at scroll 2 leave 15 - 2 - 11 = 2, so the down arrow shows.
          if (GameState.pageLines - GameState.pageScroll - 11 > 0)
          {
            drawAnimation(4, 1, GameState.screenValues[GameState.stateStackTop], 120, 276);
          }
          if (GameState.pageScroll > 0)
          {
            drawAnimation(4, 0, GameState.screenValues[GameState.stateStackTop], 120, 102);
          }
        }
        if (GameState.screenValues[GameState.stateStackTop] < 1)
        {
          BoardSetup.showStatusText(true, 38);
        }
        break;
      case 59:
        if (!GameState.overlayActive)
        {
          BoardSetup.clearScreen();
          GameState.drawSprite(5, 0, 120, 23);
        }
        else
        {
          BoardSetup.paintScreenBelow();
        }
        if (!GameState.overlayActive)
        {
          GameState.drawSpeaker(false, GameState.cursorX, GameState.cursorY);
        }
        if (GameState.promptState == 1)
        {
          runFrame();
          // blink the prompt
          if (GameState.clock % 10L < 5L)
          {
            String text;
            if ((text = GameState.getText(990)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, GameState.state == 3 ? 274 : 304, 17);
          }
        }
        break;
      case 60:
        BoardSetup.drawNameEntry();
        break;
      case 61:
        drawTwoPanels();
        break;
      case 62:
        drawBirthDateEntry();
        break;
      case 63:
        BoardSetup.clearScreen(0);
        BoardSetup.showStatusText(true, 32);
        GameState.drawSpeaker(false, 0, 0);
        runFrame();
        // A pending reply is dropped as soon as the quiz leaves its question step.
        if ((GameState.waitingReply) && (GameState.stage != GameState.stageTarget))
        {
          GameState.waitingReply = false;
        }
        // The answer list appears only after the question has been up for more than 10 ticks and
        // the mascot's box has shown its whole text for more than 2 frames.
        if ((GameState.stage == GameState.stageTarget) && (GameState.stageTicks > 10))
        {
          if ((GameState.dialogState == 2) && (GameState.holdFrames > 2))
          {
            drawItemList(60 - GameState.scrollOffset + 80, 260);
          }
        }
        if ((GameState.stage != GameState.stageTarget) && (GameState.dialogState == 2) && (GameState.holdFrames > 2))
        {
          GameState.drawBlinkingPrompt(355);
        }
        break;
      case 64:
        BoardSetup.clearScreen();
        BoardSetup.showStatusText(true, 32);
        GameState.drawSpeaker(false, 0, 0);
        runFrame();
        if ((GameState.stage == GameState.stageMid) && (GameState.dialogState == 2) && (GameState.holdFrames > 2))
        {
          if (GameState.waitingReply)
          {
            GameState.waitingReply = false;
          }
          // answers is indexed from question 117, so questionId must be 117 or more. Text 359 and
          // frame 2 mark a correct answer, and 360 and frame 3 a wrong one.
          boolean correct = (GameState.answerKeys[(GameState.questionId - 117)] == GameState.pendingState);
          if ((!GameState.quietMode) && (!GameState.hideFeedback))
          {
            drawAnimation(7, correct ? 2 : 3, GameState.screenValues[GameState.stateStackTop], 170, 295);
            String text;
            if ((text = GameState.getText(correct ? 359 : 360)) == null)
              text = "null";
            BoardSetup.drawText(text, 225, 233, 4129);
          }
          GameState.drawBlinkingPrompt(355);
        }
        else if ((GameState.dialogState == 2) && (GameState.holdFrames > 2))
        {
          GameState.drawBlinkingPrompt(355);
        }
        break;
      case 65:
        BoardSetup.clearScreen();
        // This is the intro timeline: text 101 after 10 ticks, 102 after 20, the two body lines
        // after 40, frame updates from 50, and the exit after 70.
        if (GameState.introStep == 0)
        {
          BoardSetup.showStatusText(true, 623);
          if (GameState.ticks >= 50L)
          {
            runFrame();
          }
          if (GameState.ticks > 10L)
          {
            String text;
            if ((text = GameState.getText(101)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 40, 4113);
          }
          if (GameState.ticks > 20L)
          {
            String text;
            if ((text = GameState.getText(102)) == null)
              text = "null";
            BoardSetup.drawText(text, 120, 65, 4112);
          }
          if (GameState.ticks > 40L)
          {
            // The body lines are drawn first without shadow and then with it. textShadow is left
            // true for the rest of the paint.
            GameState.textShadow = false;
            String first;
            if ((first = GameState.getText(543)) == null)
              first = "null";
            GameState.drawText(first, 120, 170, 4112, 230);
            String second;
            if ((second = GameState.getText(544)) == null)
              second = "null";
            GameState.drawText(second, 120, 190, 4112, 230);
            GameState.textShadow = true;
            String firstAgain;
            if ((firstAgain = GameState.getText(543)) == null)
              firstAgain = "null";
            GameState.drawText(firstAgain, 120, 170, 4112, 230);
            String secondAgain;
            if ((secondAgain = GameState.getText(544)) == null)
              secondAgain = "null";
            // In the shadowed pass, the second line is placed lineHeight + 5 below the first, not
            // at the fixed y 190 of the first pass.
            GameState.drawText(secondAgain, 120, 170 + GameState.lineHeight + 5, 4112, 230);
          }
          if (GameState.ticks > 70L)
          {
            GameState.drawBlinkingPrompt(355);
          }
        }
        else
        {
          BoardSetup.showStatusText(true, GameState.quietMode ? 100 : -1);
          runFrame();
          GameState.drawBlinkingPrompt(355);
        }
        break;
      case 66:
        BoardSetup.clearScreen();
        drawTitleBar();
        // The instructions are the speaker's box that enterState 66 opens.
        runFrame();
        GameState.drawBlinkingPrompt(355);
        break;
      case 67:
        BoardSetup.drawRoundScreen();
        break;
      case 68:
        // Messages 989 and 992 get a bare panel with no frames or item list and leave this screen
        // in the same paint.
        if ((GameState.messageId != 989) && (GameState.messageId != 992))
        {
          if (!GameState.overlayBackground)
          {
            BoardSetup.clearScreen(0);
            BoardSetup.drawFrames(12);
          }
          else
          {
            BoardSetup.drawFrames(13);
          }
          String text;
          if ((text = GameState.getText(GameState.messageId)) == null)
            text = "null";
          // The panel is drawn before the message so the text sits on top. Its size is the
          // helper's return value plus 4.
          drawSeparator(48, BoardSetup.measureTextWidth(text, 4112, 220) + 4);
          String message;
          if ((message = GameState.getText(GameState.messageId)) == null)
            message = "null";
          GameState.drawText(message, 120, 50, 4112, 220);
          drawItemList(120, 155);
        }
        else
        {
          BoardSetup.clearScreen(0);
          String text;
          if ((text = GameState.getText(GameState.messageId)) == null)
            text = "null";
          drawSeparator(48, BoardSetup.measureTextWidth(text, 4112, 220) + 4);
          String message;
          if ((message = GameState.getText(GameState.messageId)) == null)
            message = "null";
          GameState.drawText(message, 120, 52, 4112, 220);
          GameState.drawBlinkingPrompt(355);
        }
        break;
      case 69:
        drawState();
        break;
      case 70:
        GameLogic.paintRating();
        break;
      case 73:
        BoardSetup.paintSummary();
        break;
      case 74:
        BoardSetup.clearScreen();
        BoardSetup.showStatusText(true, 32);
        GameState.drawSpeaker(false, 0, 0);
        runFrame();
        GameState.drawBlinkingPrompt(355);
        break;
      case 75:
        BoardSetup.clearScreen(0);
        BoardSetup.showStatusText(true, 39);
        drawSeparator(56, 231);
        // The parentheses make page + 1 numeric before concatenation. For example, page 0 of 3
        // shows "1/3".
        GameState.sprites[0].drawLabel(GameState.graphics, "" + (GameState.pageIndex + 1) + "/" + GameState.pageCount);
        GameState.sprites[4].drawFrame(GameState.graphics, 3, 100, 308, 0, 0, 0);
        GameState.sprites[4].drawFrame(GameState.graphics, 2, 140, 308, 0, 0, 0);
        // Each page holds 10 lines, starting at page * 10.
        GameState.sprites[0].drawTextLines(GameState.graphics, GameState.versionText, GameState.versionLines, 120, 160, GameState.pageIndex * 10, 10, 3, -1, false);
        break;
      case 76:
        Cutscene.paint(GameState.graphics);
        break;
      case 78:
        Cutscene.paint(GameState.graphics);
        break;
      case 84:
        BoardSetup.clearScreen(0);
        BoardSetup.drawFrames(6);
        BoardSetup.showStatusText(true, 1020);
        BoardSetup.drawItemList();
        GameState.drawSpeaker(false, 0, 0);
        break;
      case 85:
        BoardSetup.drawFrames(11);
        BoardSetup.showStatusText(true, 202);
        for (int row = 0; row < GameState.itemCount; row++)
        {
          String name;
          if ((name = GameState.getText(GameState.itemsCopy[row])) == null)
            name = "null";
          String line = name + " : ";
          // Settings rows 917 and 201 append on/off text, 206 when the setting is on and 207 when
          // it is off.
          if (GameState.itemsCopy[row] == 917)
          {
            String value;
            if ((value = GameState.getText(GameState.soundEnabled ? 206 : 207)) == null)
              value = "null";
            line = line + value;
          }
          if (GameState.itemsCopy[row] == 201)
          {
            String value;
            if ((value = GameState.getText(GameState.musicEnabled ? 206 : 207)) == null)
              value = "null";
            line = line + value;
          }
          BoardSetup.drawText(line, 120, 75 + row * 45 + 9, 16);
        }
        break;
      case 86:
        BoardSetup.drawCollection();
        break;
      case 87:
        BoardSetup.updateSplashScreen();
        break;
      case 88:
        BoardSetup.drawResultScreen();
        break;
      case 89:
        BoardSetup.drawSettingsList();
        break;
      case 90:
        BoardSetup.drawSlotGrid();
        break;
      case 91:
        BoardSetup.drawSlotGrid();
        break;
      case 92:
        GameState.paintOptionsPage();
        break;
      case 93:
        BoardSetup.drawResults();
        break;
      default:
        break;
    }
    // Any exception from the overlay or softkeys is swallowed, so it never leaves paintScreen.
    try
    {
      // The overlay and softkeys are skipped only on screen 76 while the cutscene state is 0.
      if ((GameState.state != 76) || (Cutscene.getState() != Cutscene.PLAYING))
      {
        paintOverlay();
        // On the text input screen (60), the left softkey is hidden while the input is empty.
        // Softkey 25 is drawn from sprite 9, all others from sprite 33.
        if ((GameState.leftSoftkey != -1) && ((GameState.state != 60) || (GameState.enteredText.length() != 0)))
          GameState.drawSprite(GameState.leftSoftkey == 25 ? 9 : 33, GameState.leftSoftkey, 1, 320);
        if (GameState.rightSoftkey != -1)
          GameState.drawSprite(33, GameState.rightSoftkey, 239, 320);
      }
    }
    catch (Exception exception)
    {
    }
  }

// Game flow, board setup, menu drawing and collision helpers.
    public static void enterPlayScreen() {
        // The challenge's screens 15, 11 and 16 set no pending screen; all others go to screen 25.
        if (GameState.screenMode != 15 && GameState.screenMode != 11 && GameState.screenMode != 16) {
            BoardSetup.setSoftkeys(25, -1);
        } else {
            BoardSetup.setSoftkeys(-1, -1);
        }
        GameState.scrollOffset = 0;
        // Returning from state 11 keeps the list scroll and cursor position.
        if (GameState.previousState != 11) {
            GameState.listScroll = 0;
        }
        GameState.needsRefresh = false;
        if (GameState.previousState != 11) {
            GameState.cursorRow = 0;
            GameState.cursorCol = 0;
        }
        GameState.setInputMode(1);
        GameState.transitionMode = 2;
    }

    public static void updateLevelProgress() {
        // In auto-play on screen type 1 only the difficulty and round count change; the clamps
        // below are skipped.
        if (BoardSetup.isFirstRun() && GameState.screenType == 1) {
            if (GameState.variant == 1) {
                if (GameState.speedMode == 1) {
                    GameState.levelProgress += 10;
                } else if (GameState.speedMode == 0) {
                    GameState.levelProgress += 8;
                } else {
                    GameState.levelProgress += 5;
                }
            } else {
                // Keeps half of the change since the last call. Example: last 40, current 60 gives
                // 50; integer division truncates toward zero.
                GameState.levelProgress = GameState.lastDifficulty + (GameState.levelProgress - GameState.lastDifficulty) / 2;
            }
            GameState.lastDifficulty = GameState.levelProgress;
            // Three combined rounds end the run by requesting screen 10.
            if (GameState.totalCount + GameState.doneCount >= 3) {
                BoardSetup.requestScreen(10);
                return;
            }
            return;
        }
        GameState.maxValue = 98;
        if (GameState.screenType != 0 && GameState.screenType != 4 && GameState.screenType != 2 && GameState.screenType != 5 && GameState.screenType != 2) {
            GameState.levelProgress = GameState.baseValue + GameState.offsetValue;
        } else if ((GameState.levelProgress = GameState.offsetValue + GameState.stepSize * 33) < GameState.stepSize * 33) {
            GameState.levelProgress = GameState.stepSize * 33;
            GameState.difficultyClamped = 0;
        }
        if (GameState.levelProgress < 0) {
            GameState.levelProgress = 0;
        }
        // Cheat mode replaces the value after the zero floor but before the maxValue cap, so the
        // counter is still capped at 98.
        if (GameState.cheatMode) {
            if (GameState.variant == 1) {
                GameState.counter++;
            }
            GameState.levelProgress = GameState.counter;
        }
        if (GameState.levelProgress > GameState.maxValue) {
            GameState.levelProgress = GameState.maxValue;
        }
        // The anchor window is applied last, so anchor - 10 above 98 or anchor + 45 below 0 can
        // leave the 0..98 range.
        if (GameState.screenType == 1) {
            if (GameState.levelProgress < GameState.anchor - 10) {
                GameState.levelProgress = GameState.anchor - 10;
            }
            if (GameState.levelProgress > GameState.anchor + 45) {
                GameState.levelProgress = GameState.anchor + 45;
            }
        }
    }

    public static void addSegment(int length, int value) {
        // segTotal holds running totals: segTotal[i] is the sum of values 0..i. segCount must be
        // below the length of both arrays.
        GameState.segLength[GameState.segCount] = length;
        if (GameState.segCount == 0) {
            GameState.segTotal[GameState.segCount] = value;
        } else {
            GameState.segTotal[GameState.segCount] = value + GameState.segTotal[GameState.segCount - 1];
        }
        GameState.segCount++;
    }

    // Fills each polygon as a fan of triangles from its first point, then outlines it and draws its number.
    private static void drawPolygons() {
        // Point arrays of 6, 8, 10 or 12 ints (3 to 6 vertices) are filled as a fan and outlined;
        // any other length draws only the number label.
        for (int shape = 0; shape < GameState.shapes.length; shape++) {
            int color = -1;
            if (GameState.shapeColors[shape] != -1) {
                color = Assets.colors[GameState.shapeColors[shape]];
            }
            int[] pts = GameState.shapes[shape];
            if (color != -1) {
                GameState.graphics.setColor(color);
            } else {
                // A colour index of -1 fills white.
                GameState.graphics.setColor(16777215);
            }
            if (pts.length == 6) {
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
                GameState.graphics.setColor(0);
                for (int k = 0; k < 3; k++) {
                    final int next = (k + 1) % 3;
                    // k << 1 is the x index and (k << 1) + 1 the y index; next wraps to 0 to close
                    // the outline.
                    ActionControl.drawLine(pts[k << 1], pts[(k << 1) + 1], pts[next << 1], pts[(next << 1) + 1], false);
                }
            } else if (pts.length == 8) {
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
                GameState.graphics.fillTriangle(pts[4], pts[5], pts[6], pts[7], pts[0], pts[1]);
                // The diagonal from the first point is drawn in the fill colour over the seam
                // between the two fan triangles.
                GameState.graphics.drawLine(pts[0], pts[1], pts[4], pts[5]);
                GameState.graphics.setColor(0);
                for (int k = 0; k < 4; k++) {
                    final int next = (k + 1) % 4;
                    ActionControl.drawLine(pts[k << 1], pts[(k << 1) + 1], pts[next << 1], pts[(next << 1) + 1], false);
                }
            } else if (pts.length == 10) {
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[4], pts[5], pts[6], pts[7]);
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[6], pts[7], pts[8], pts[9]);
                GameState.graphics.drawLine(pts[0], pts[1], pts[4], pts[5]);
                GameState.graphics.drawLine(pts[0], pts[1], pts[6], pts[7]);
                GameState.graphics.setColor(0);
                for (int k = 0; k < 5; k++) {
                    final int next = (k + 1) % 5;
                    ActionControl.drawLine(pts[k << 1], pts[(k << 1) + 1], pts[next << 1], pts[(next << 1) + 1], false);
                }
            } else if (pts.length == 12) {
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[4], pts[5], pts[6], pts[7]);
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[6], pts[7], pts[8], pts[9]);
                GameState.graphics.fillTriangle(pts[0], pts[1], pts[8], pts[9], pts[10], pts[11]);
                GameState.graphics.drawLine(pts[0], pts[1], pts[4], pts[5]);
                GameState.graphics.drawLine(pts[0], pts[1], pts[6], pts[7]);
                GameState.graphics.drawLine(pts[0], pts[1], pts[8], pts[9]);
                GameState.graphics.setColor(0);
                for (int k = 0; k < 6; k++) {
                    final int next = (k + 1) % 6;
                    ActionControl.drawLine(pts[k << 1], pts[(k << 1) + 1], pts[next << 1], pts[(next << 1) + 1], false);
                }
            }
            // Labels are numbered from 1, with their positions stored as pairs at shape * 2 and
            // shape * 2 + 1.
            BoardSetup.drawText(GameState.formatNumber(shape + 1, GameState.numberStyle), GameState.centers[shape << 1], GameState.centers[(shape << 1) + 1], 17);
        }
    }

    private static void drawClipped(int x, int y) {
        GameState.graphics.setClip(GameState.clipX + x, GameState.clipY + y, GameState.clipW + 2, GameState.rowH * 14);
        // Shifts the image up by whole 14-row pages so that page rowCount shows inside the clip.
        // Example: rowH 10 and rowCount 2 give 280.
        final int offset = GameState.rowCount * GameState.rowH * 14;
        GameState.sprites[0].setPalette(1);
        GameState.drawTextById(GameState.clippedTextId, GameState.clipX + x, GameState.clipY - offset + y, 1, GameState.clipW);
        ActionControl.resetClip();
    }

    public static void setItems(int index, int[] items, int visible) {
        GameState.items = items;
        // itemsCopy must hold at least items.length entries.
        GameState.itemCount = items.length;
        for (int k = 0; k < GameState.itemCount; k++) {
            GameState.itemsCopy[k] = items[k];
        }
        GameState.firstVisible = 0;
        GameState.visibleCount = visible;
        // A negative index starts at the top; a saved selection at or past itemCount falls back to 0.
        if ((GameState.selected = index < 0 ? 0 : GameState.savedSelection[index]) >= GameState.itemCount) {
            GameState.selected = 0;
        }
        // Scrolls so the selection is the last visible row. Example: 5 visible and selected 7 give
        // firstVisible 3.
        if (GameState.selected > GameState.visibleCount - 1) {
            GameState.firstVisible = GameState.selected - (GameState.visibleCount - 1);
        }
    }

    public static void stopPlay() {
        if (GameState.soundOn) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setSoftkeys(25, -1);
        GameState.needsRefresh = false;
    }

    public static boolean isReady() {
        return isMenuScreen() && GameState.scrollOffset > -280 && GameState.menuAnim != 0;
    }

    public static void returnToMenu() {
        BoardSetup.setSoftkeys(4, 0);
        BoardSetup.routeAfterSelect();
        GameState.needsRefresh = false;
    }

    public static void clearPreview() {
        BoardSetup.releaseSprite(14, 20);
        GameState.preview1 = null;
        GameState.preview2 = null;
    }

    private static void drawItemGrid() {
        // Slots sit in 3 columns 75 px apart and rows 82 px apart; the first three slide left by
        // scrollOffset and the rest slide right.
        for (int i = 0; i < GameState.levelCount; i++) {
            final int levelId = (GameState.gameMode == 2) ? i + 36 : GameState.slotInfo[GameState.slotIndex][(i << 1) + 1];
            final int baseIdx = (GameState.gameMode == 2) ? 36 : GameState.slotIndex * 5;
            // Flag value 2 marks a slot as unlocked; handleInput sets flags 578..619 to 2.
            if (GameState.saveData[baseIdx + 578 + i] == 2) {
                GameState.sprites[15].setPalette((GameState.gameMode == 2) ? 2 : GameState.slotIndex);
            } else {
                GameState.sprites[15].setPalette(7);
            }
            GameState.drawSprite(15, 0, 12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3));
            // Subtraction binds tighter than >>, so this is (65 - width) / 2, centring the sprite
            // in a 65 px cell. Example: width 45 gives 10.
            final int padX = 65 - GameState.sprites[GameState.slotTable[GameState.slotIndex]].width(i) >> 1;
            final int padY = 50 - GameState.sprites[GameState.slotTable[GameState.slotIndex]].height(i) >> 1;
            if (GameState.saveData[baseIdx + 578 + i] == 2) {
                GameState.sprites[GameState.slotTable[GameState.slotIndex]].setPalette(0);
            } else {
                GameState.sprites[GameState.slotTable[GameState.slotIndex]].setPalette(1);
            }
            GameState.drawSprite(GameState.slotTable[GameState.slotIndex], i, 12 + 75 * (i % 3) + padX + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 15 + padY - 4);
            final String label;
            // A missing label is shown as the text "null".
            BoardSetup.drawScrollingText(((label = GameState.getText(GameState.labels[GameState.slotIndex][i])) == null) ? "null" : label, 12 + 75 * (i % 3) + 34 + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 2, 60, 21, 16);
            if (i == GameState.selected) {
                GameState.graphics.setColor(16579836);
                // Two nested rectangles give the selected slot a 2 px border.
                GameState.graphics.drawRect(12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) - 1, 66, 62);
                GameState.graphics.drawRect(12 + 75 * (i % 3) + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset) - 1, 46 + 82 * (i / 3) - 1 - 1, 68, 64);
            }
            final int spacing = GameState.sprites[23].width(0);
            for (int col = 0; col < 3; col++) {
                GameState.drawSprite(23, (GameState.earnedStars[levelId][col] == 0) ? 0 : 1, 22 + 75 * (i % 3) + spacing * col + ((i < 3) ? (-GameState.scrollOffset) : GameState.scrollOffset), 46 + 82 * (i / 3) + 82 - 32);
            }
        }
    }

    private static int getCurrentYear() {
        // Field 1 is Calendar.YEAR, read in the default time zone.
        return Calendar.getInstance(TimeZone.getDefault()).get(1);
    }

    public static boolean matchesCategory(final int index) {
        // Index -1 never matches, and targetCode -1 matches any record.
        if (index == -1) {
            return false;
        }
        if (GameState.targetCode == -1) {
            return true;
        }
        for (int k = 0; k < 5; k++) {
            // Columns 4..8 hold settings (-1 empty) and columns 9..13 their paired flags; a match
            // needs a setting whose code equals targetCode with its flag at 0.
            if (GameState.table[index][k + 4] != -1) {
                final int code = BoardSetup.getSetting(GameState.table[index][k + 4]);
                if (GameState.targetCode == code && GameState.table[index][k + 9] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateStartTimer() {
        // frameCounter advances on every call, pressed or not.
        ++GameState.frameCounter;
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
            if (GameState.mode == 1) {
                // The first press in mode 1 starts the sequence at elapsed 16 and phase 1.
                if (GameState.elapsed < 16L) {
                    GameState.elapsed = 16L;
                    GameState.phase = 1;
                    GameState.deadline = ActionControl.nextRandom() * 10;
                    GameState.requestPhase(11);
                    return;
                }
                if (GameState.phase == 2) {
                    GameState.phase = 3;
                    return;
                }
                if (GameState.phase >= 3) {
                    GameState.mode = 0;
                    GameState.clock = 0;
                    GameState.frameCounter = 0;
                    GameState.phase = 0;
                    GameState.elapsed = 0L;
                    GameState.lastTime = System.currentTimeMillis();
                    Sprite.setPhase(0);
                    BoardSetup.playSoundEvent(23);
                    return;
                }
            } else if (GameState.phase >= 3) {
                // After phase 3 a press acts only if no action is busy and more than a second has
                // passed; an early press restarts that second.
                if (!GameState.isBusy() && System.currentTimeMillis() - GameState.lastTime > 1000L) {
                    BoardSetup.playSoundEvent(23);
                    GameState.mode = 2;
                    BoardSetup.queueAction(0);
                    GameState.roundState = 1;
                    GameState.unlockRequested = false;
                    if (BoardSetup.isFirstRun()) {
                        GameState.autoPlayFlag = true;
                    }
                    if (GameState.screenType == 1 && !BoardSetup.isFirstRun()) {
                        GameState.unlockRequested = true;
                    }
                    int randomValue = ActionControl.nextRandom();
                    // Hard mode forces the draw to 100, so the unlock below always fires while
                    // flag 1681 is not yet 1.
                    if (GameState.hardMode) {
                        randomValue = 100;
                    }
                    // Flag 1681 makes this unlock happen once.
                    if (randomValue >= 100 && (GameState.saveData[1681] != 1)) {
                        GameState.newUnlock = true;
                        GameState.saveData[1681] = 1;
                        BoardSetup.syncStats(true);
                        return;
                    }
                } else {
                    GameState.lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void updateMenuState() {
        // Menu states 8..11 skip this step.
        if (GameState.active && GameState.menuState != 8 && GameState.menuState != 9 && GameState.menuState != 10 && GameState.menuState != 11) {
            if (GameState.screenType == 0 || GameState.screenType == 2 || GameState.screenType == 5 || GameState.screenType == 4) {
                // Screen type 4 queues the action without saving the index.
                if (GameState.screenType != 4) {
                    GameState.needRefresh = true;
                    GameState.savedIndex = GameState.currentIndex;
                }
                GameState.mode = 2;
                BoardSetup.queueAction(0);
            } else if (GameState.screenType == 1) {
                BoardSetup.openPauseMenu();
            }
        }
        // stopAllSounds runs whenever the game is not active, whatever the menu state.
        if (!GameState.active) {
            BoardSetup.stopAllSounds();
        }
    }

    private static int getSlotY(final int index) {
        // Indices 0..8 map to y, y + 62 or y + 124 with y = baseY + 8; any other index gives -1.
        // Example: baseY 10 and index 5 give 142.
        if (index >= 0 && index < 9) {
            final int row = index / 3;
            int y;
            final int rowY = (y = GameState.baseY + 8) + row * 62;
            int slotY;
            if (index == 3) {
                slotY = y + 62;
            } else if (index == 7) {
                slotY = y + 62;
            } else if (index > 3 && index < 7) {
                slotY = y + 124;
            } else if (index == 8) {
                slotY = y + 62;
            } else {
                slotY = rowY;
            }
            return slotY;
        }
        return -1;
    }

    public static void generateLevelMap() {
        GameState.timeSpent = 0L;
        int pick;
        // Difficulty picks one of three bands of 20 table rows (0..19, 20..39, 40..59); the loop
        // redraws until the pick differs from the current tableIndex.
        if (GameState.levelProgress < 33) {
            for (pick = GameState.randomInt(0, 20); pick == GameState.tableIndex; pick = GameState.randomInt(0, 20)) {
            }
        } else if (GameState.levelProgress < 66) {
            for (pick = GameState.randomInt(0, 20) + 20; pick == GameState.tableIndex; pick = GameState.randomInt(0, 20) + 20) {
            }
        } else {
            while ((pick = GameState.randomInt(0, 20) + 40) == GameState.tableIndex) {
            }
        }
        // Taken modulo the table size, so a table with fewer than 60 rows still gets a valid
        // index.
        GameState.tableIndex = pick % Assets.hexBoards.length;
        // Base is 1 or 2 and replaces every cell holding 1.
        final int base = GameState.randomInt(1, 3);
        GameState.grid = new int[7][6];
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 6; c++) {
                // Odd rows lose their sixth column (-1), giving alternating rows of 6 and 5 cells.
                if (r % 2 != 0 && c == 5) {
                    GameState.grid[r][c] = -1;
                } else {
                    // Each table row is read as 7 rows of 6, so it needs at least 42 entries.
                    GameState.grid[r][c] = Assets.hexBoards[GameState.tableIndex][r * 6 + c];
                    if (GameState.grid[r][c] == 1) {
                        GameState.grid[r][c] = base;
                    }
                }
            }
        }
        GameState.grabbedCell = -1;
        GameState.gridDelay = 20;
        GameState.tileGrabbed = false;
        GameState.result = 0;
    }

    public static void computeRatio() {
        GameState.ratioPrev = GameState.ratioSource;
        // Avoids dividing by zero; -1 marks a ratio with no rounds behind it.
        if (GameState.totalCount == 0) {
            GameState.ratio = -1;
        } else if ((GameState.ratio = ((GameState.sumA << 1) + GameState.sumB << 8) / GameState.totalCount) < 128) {
            GameState.ratio = 0;
        } else if (GameState.ratio - 256 >= 128 && GameState.ratio - 512 < 128) {
            GameState.ratio = 2;
        } else {
            GameState.ratio = 1;
        }
    }

    /**
     * Difficulty sets the count band: under 33 gives 2..5, 33..65 exactly 6..8, 66 and up 8 or
     * more. Examples: 30 gives 4 or 5, 50 gives 7, 98 gives 13 or 14.
     */
    public static void pickObstacles() {
        if (GameState.levelProgress >= 66) {
            GameState.minRange = 8 + (GameState.levelProgress - 66) / 6;
            GameState.maxRange = 8 + (GameState.levelProgress - 66) / 6 + 1;
        } else if (GameState.levelProgress < 33) {
            GameState.minRange = 2 + GameState.levelProgress / 12;
            GameState.maxRange = 2 + GameState.levelProgress / 12 + 1;
        } else {
            GameState.minRange = 6 + (GameState.levelProgress - 33) / 15;
            GameState.maxRange = 6 + (GameState.levelProgress - 33) / 15;
        }
        final int count;
        // The upper bound is exclusive, hence maxRange + 1, so maxRange itself can be drawn.
        GameState.patternCount = count = GameState.randomInt(GameState.minRange, GameState.maxRange + 1);
        // One index is drawn in each of count equal slices of gridSize, so no two picks share a
        // slot. Example: gridSize 40 and count 5 give slices of 8.
        final int step = GameState.gridSize / count;
        for (int k = 0; k < count; k++) {
            final int idx = GameState.randomInt(step * k, step * k + step);
            GameState.pattern[idx] = 1;
        }
    }

    private static void saveEnteredName() {
        // Sets bit 0 of flag 1041 and keeps its other bits.
        GameState.saveData[1041] |= 0x1;
        for (int k = 0; k < 6; ++k) {
            if (k < GameState.enteredText.length()) {
                // Up to 6 chars are stored, each cut to its low 8 bits; longer names are truncated
                // and unused slots hold -1.
                GameState.saveData[k + 1022] = (byte) GameState.enteredText.charAt(k);
            } else {
                GameState.saveData[k + 1022] = -1;
            }
        }
        if (!BoardSetup.isFirstRun()) {
            BoardSetup.syncStats(true);
        }
    }

    public static void resetGameState() {
        BoardSetup.clearFlags();
        // These sprites are built once and kept across resets.
        if (GameState.cursorSprite == null) {
            GameState.cursorSprite = new Sprite(GameState.sprites[35], 0, 0);
        }
        if (GameState.fallbackSprite == null) {
            GameState.fallbackSprite = new Sprite(GameState.sprites[35], 0, 0);
        }
        // The speaker of the dialog boxes (GameLogic.runFrame), on sheet 10.
        if (GameState.speaker == null) {
            GameState.speaker = new Sprite(GameState.sprites[10], 0, 0);
        }
        GameState.needRefresh = false;
        GameState.pauseShown = false;
        GameState.dialogShown = false;
        GameState.hintShown = false;
        GameState.popupShown = false;
        GameState.subState = 0;
        GameState.levelIndex = 0;
        GameState.screenType = 0;
        GameState.showHud = true;
        if (GameState.musicPending) {
            if (GameState.musicEnabled) {
                ActionControl.playMusic(9, 1);
            }
            GameState.musicPending = false;
        } else if (!GameState.musicEnabled) {
            BoardSetup.stopAllSounds();
        }
        requestRedraw();
        GameState.menuDirty = false;
        startLevel();
        // Cleared after startLevel, so both start at zero whatever it sets.
        GameState.scrollA = 0;
        GameState.scrollB = 0;
    }

    public static void initBoard() {
        GameState.turnCount = 0;
        // Board size follows difficulty: 6 cards in 3 columns, 9 in 3, or 12 in 4.
        if (GameState.levelProgress < 33) {
            GameState.count = 6;
            GameState.columns = 3;
        } else if (GameState.levelProgress < 66) {
            GameState.count = 9;
            GameState.columns = 3;
        } else {
            GameState.count = 12;
            GameState.columns = 4;
        }
        GameState.uniqueCard = -1;
        GameState.selB = -1;
        // Centres the grid on (125, 185) with 45 px cells. Example: 3 columns give 125 - 135 / 2 =
        // 58; 6 cards give 3 rows and 185 - 67 = 118.
        GameState.originX = 125 - 45 * GameState.columns / 2;
        GameState.originY = 185 - 45 * (GameState.count / GameState.columns + 1) / 2;
        GameState.cardSymbols = new int[GameState.count];
        GameState.frameState = new int[GameState.count];
        GameState.cardFlipped = new int[GameState.count];
        GameState.usedIds = new int[30];
        // Card uniqueCard gets its id first and is the only one marked used, so the other cards differ
        // from it but can repeat among themselves.
        GameState.uniqueCard = GameState.randomInt(0, GameState.cardSymbols.length);
        GameState.cardSymbols[GameState.uniqueCard] = GameState.randomInt(0, 30);
        GameState.usedIds[GameState.cardSymbols[GameState.uniqueCard]] = 1;
        BoardSetup.allocBuffers(4);
        // Four segments of 25 give running totals 25, 50, 75 and 100.
        addSegment(0, 25);
        addSegment(3, 25);
        addSegment(4, 25);
        addSegment(7, 25);
        for (int k = 0; k < GameState.cardSymbols.length; k++) {
            GameState.cardFlipped[k] = 0;
            if (GameState.uniqueCard != k) {
                do {
                    GameState.cardSymbols[k] = GameState.randomInt(0, 30);
                } while (GameState.usedIds[GameState.cardSymbols[k]] != 0);
            }
            // Adds 8 to the score on about half the cards.
            GameState.frameState[k] = ActionControl.pickWeighted() + ((GameState.randomInt(0, 2) == 0) ? 8 : 0);
        }
        BoardSetup.clearSegments();
        // usedIds is cleared again so later code starts with no ids marked.
        GameState.usedIds = new int[30];
        GameState.timeSpent = 0L;
    }

    public static void handleInput() {
        if (GameState.needsRefresh) {
            reopenOptions();
        }
        GameState.updateMenuLayout(false, 6);
        BoardSetup.updateMenu(6, GameState.soundId);
        if (GameState.isKeyPressed(1) || GameState.isKeyPressed(2)) {
            updateSelectSoftkey();
        }
        if (GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
            // Only the low 28 bits identify the item; higher bits are ignored for these codes.
            if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCA) {
                BoardSetup.playSoundEvent(23);
                BoardSetup.requestScreen(89);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCB) {
                if (GameState.saveData[1406] == 1) {
                    BoardSetup.playSoundEvent(23);
                    ActionControl.postEvent(415, GameState.actionArg);
                }
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCD) {
                // This item toggles hard and cheat mode together and marks all 42 slot flags
                // 578..619 as unlocked.
                GameState.hardMode = !GameState.hardMode;
                for (int k = 0; k < 42; ++k) {
                    GameState.saveData[k + 578] = 2;
                }
                GameState.saveData[418] = 1;
                BoardSetup.syncStats(true);
                GameState.cheatMode = !GameState.cheatMode;
                BoardSetup.playSoundEvent(23);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0x27) {
                BoardSetup.requestScreen(75);
                BoardSetup.playSoundEvent(23);
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 0xCC && !BoardSetup.isFirstRun()) {
                ActionControl.postEvent(56, GameState.actionArg);
                BoardSetup.playSoundEvent(23);
            }
        }
        if (GameState.isKeyPressed(19)) {
            BoardSetup.queueAction(92);
            // -280 makes isReady false until the scroll moves back above it.
            GameState.scrollOffset = -280;
        }
    }

    /**
     * Rectangles are {x, y, w, h}. The x tests are strict, but the last y test uses >=, so a
     * rectangle ending exactly at rectB's top edge counts as overlapping.
     */
    public static boolean intersects(final int[] rectA, final int[] rectB) {
        return rectA[0] < rectB[0] + rectB[2] && rectA[0] + rectA[2] > rectB[0] && rectA[1] < rectB[1] + rectB[3] && rectA[1] + rectA[3] >= rectB[1];
    }

    public static void initLevelSettings() {

        GameState.cursor = 0;
        GameState.moved = false;
        GameState.facing = 2;

        // Progress below 33 gives 0, 33 to 65 gives 1, and 66 or more gives 2.
        if (GameState.levelProgress < 33)      GameState.stage = 0;
        else if (GameState.levelProgress < 66) GameState.stage = 1;
        else                                   GameState.stage = 2;

        if (GameState.stage == 0) {
            GameState.gridColumns =   3;
            GameState.gridRows    =   3;
            GameState.stageSpeed  =  60;
            GameState.stageTime   = 145;
        }
        else if (GameState.stage == 1) {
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
        if (GameState.stage == 1) {
            // With 12 cells these are indices 10 and 9. The value -1 keeps them out of both the
            // path pick and the number fill, so the path must reach cell 11 from above.
            GameState.cellValues[GameState.cellValues.length - 2] = -1;
            GameState.cellValues[GameState.cellValues.length - 3] = -1;
        }

        // path - create (0: left, 1: down, 2: right)
        int i = 0, dir;
        int dx, dy;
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

            BoardSetup.allocBuffers(3);
            // Offer only moves that stay on the grid: left unless in column 0, down unless in the
            // bottom row, right unless in the last column. The path never moves up.
            if (GameState.pathCells[i] % GameState.gridColumns != 0)
                addSegment(0, 50);
            if (GameState.pathCells[i] / GameState.gridColumns != (GameState.gridRows - 1))
                addSegment(1, 50);
            if (GameState.pathCells[i] % GameState.gridColumns != (GameState.gridColumns - 1))
                addSegment(2, 50);

            dx = dy = 0;
            // Retries until the neighbour is a free cell not yet on the path. Only on-grid
            // directions were offered, so next is always a valid index.
            while (!ok) {
                dx = 0; dy = 0;
                // 0: left
                // 1: down
                // 2: right
                dir = ActionControl.pickWeighted();
                // dx is the horizontal step and dy the vertical one. For example, from cell 4 of a
                // 3-wide grid, down gives 4 + 3 = 7.
                if      (dir == 0) dx = -1;
                else if (dir == 1) dy = 1;
                else if (dir == 2) dx = 1;

                int next = GameState.pathCells[i] + dx + (dy * GameState.gridColumns);
                // In the 3x4 grid with cells 9 and 10 blocked, cell 6 can only go down into 9
                // (blocked) or right into 7 (already on the path), so the pick loop below would
                // never end. A left step from 7 is therefore turned into a right step to 8.
                if ((GameState.stage == 1) && (GameState.pathCells[i] == 7) && (next == 6)) {
                    dx = 1;
                    dy = 0;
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

            BoardSetup.clearSegments();

            ++i;
            GameState.pathCells[i] = GameState.pathCells[i - 1] + dx + (dy * GameState.gridColumns);
        }

        // operations
        ok = false;

        if (GameState.stage == 0) {
            BoardSetup.allocBuffers(2);
            addSegment(0, 70);
            addSegment(1, 30);
        } else if (GameState.stage == 1) {
            BoardSetup.allocBuffers(2);
            addSegment(0, 60);
            addSegment(1, 40);
        } else {
            BoardSetup.allocBuffers(2);
            addSegment(0, 70);
            addSegment(1, 30);
        }

        while (!ok) {

            for (int k = 0; k < GameState.pathCells.length; k++) {
                // Blocked cells (-1) keep their value. Every other cell, including the last one
                // holding a rejected target, is refilled on each try.
                if (GameState.cellValues[k] >= 0) {
                    GameState.cellValues[k] = GameState.randomInt(1, 4);
                    GameState.cellOperations[k] = ActionControl.pickWeighted();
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

        BoardSetup.clearSegments();
        // Read before cell 0 is set to -1 below, so the round starts from 0.
        GameState.total = GameState.cellValues[0];
        GameState.nextCell = 0;
        GameState.currentCell = 0;
        GameState.facing = 2;

        GameState.cellValues[0] = -1;

        GameState.phase = 0;

        BoardSetup.clearFlags();
        BoardSetup.setTimer(1, 2400);
        // Facing down (2): the standing animation 3.
        GameState.playerSprite.setAnimation(1 + GameState.facing, -1);

    }

    static void resetSprite(int i)
    {
        GameState.actors[i].reset(i);
        BoardSetup.playSoundEvent(GameState.actorSounds[i]);
    }

    public static void resetPendingState()
    {
        BoardSetup.setSoftkeys(4, 0);
        GameState.exitPending    =   false;
        GameState.pendingCommand =   0;
    }

    public static void drawCenteredGlyphs(byte[] glyphs, int centerX, int y, int k)
    {
        // Each glyph takes its slot width plus a 1-pixel gap, and drawing starts half the total
        // left of centerX. Three glyphs of width 5 total 18, so drawing starts at centerX − 9. A
        // negative symbol is not drawn but still advances x.
        int totalWidth = 0;

        for (int n = 0; n < glyphs.length; n++)
        {
            totalWidth += getSlotWidth(symbolIndex(glyphs[n])) + 1;
        }

        int x = centerX - totalWidth / 2;

        for (int n = 0; n < glyphs.length; n++)
        {
            int symbol = symbolIndex(glyphs[n]);
            int width = getSlotWidth(symbol);

            if (symbol >= 0)
            {
                GameState.sprites[65].drawFrame(GameState.graphics, symbol, x, y, 0, 0, 0);
            }

            x += width + 1;
        }
    }

    public static void openMenu()
    {
        setItems(1, GameState.menuItems, 5);

        // A saved game disables both 203 and 204. Otherwise 203 is disabled unless flag 1406 is 1.
        if (BoardSetup.isFirstRun())
        {
            ActionControl.setButtonEnabled(203, false);
            ActionControl.setButtonEnabled(204, false);
        } else if (GameState.saveData[1406] != 1) {
            ActionControl.setButtonEnabled(203, false);
        }
        ActionControl.setButtonEnabled(205, true);

        ActionControl.applyActions();

        BoardSetup.loadLayer(6);
        BoardSetup.setupFrameSequence(1, 6, 1, 16, 0, 2);

        GameState.exitPending = false;
        BoardSetup.setSoftkeys(4, 0);
    }

    public static void updateBoard()
    {
        // Back from the answer or the pause menu: the soft key comes back.
        if (GameState.exitPending)
        {
            BoardSetup.finishTurn();
        }

        if (ActionControl.hasTimedOut())
            BoardSetup.requestScreen(10);

        accumulateTime();

        if (GameState.needsRefresh) {
            updateLevelProgress();
            generateLevelMap();
            GameState.needsRefresh = false;
        }

        // The board has 7 rows. Even rows hold 6 cells and odd rows 5, with odd rows shifted half
        // a cell right. The cursor is row * 6 + column, from 0 to 41, and column 5 of an odd row
        // is never a real cell.
        int key;
        if ((key = GameState.getKeyCode()) != -1) {
            if ((key == 3) && (!GameState.tileGrabbed)) {
                if (GameState.cursor > 0) {
                    BoardSetup.playSoundEvent(13);
                    GameState.cursor--;
                }

                // Stepping left from column 0 of an even row lands on the missing column 5 above,
                // which is skipped: 12 → 11 → 10.
                if (GameState.cursor/6%2 != 0) if ((GameState.cursor%6) == 5) --GameState.cursor;
            }
            if ((key == 4) && (!GameState.tileGrabbed)) {
                if (GameState.cursor < 41) {
                    BoardSetup.playSoundEvent(13);
                    GameState.cursor++;
                }

                // Likewise 10 → 11 → 12.
                if (GameState.cursor/6%2 != 0) if ((GameState.cursor%6) == 5) ++GameState.cursor;
            }
            if ((key == 2) && (!GameState.tileGrabbed)) {
                if (GameState.cursor+6 <= 41) {
                    BoardSetup.playSoundEvent(13);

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
                    BoardSetup.playSoundEvent(13);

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
                // an odd row; column 0 of an even row has no cell up-left.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor-6-1 >= 0 && GameState.cursor%6 != 0) { BoardSetup.playSoundEvent(13); GameState.cursor -= 6+1; } }
                else { if (GameState.cursor-6 >= 0) { BoardSetup.playSoundEvent(13); GameState.cursor -= 6; } }
            }

            if ((key == 9) && (!GameState.tileGrabbed)) {
                // Up-right is −6 from an even row and −5 from an odd row; column 5 of an even row
                // has no cell up-right.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor-6 >= 0 && GameState.cursor%6 != 5) { BoardSetup.playSoundEvent(13); GameState.cursor -= 6; } }
                else { if (GameState.cursor-6+1 >= 0) { BoardSetup.playSoundEvent(13); GameState.cursor -= 6-1; } }
            }

            if ((key == 13) && (!GameState.tileGrabbed)) {
                // Down-left is +5 from an even row and +6 from an odd row; column 0 of an even row
                // has no cell down-left.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor+6-1 <= 41 && GameState.cursor%6 != 0) { BoardSetup.playSoundEvent(13); GameState.cursor += 6-1; } }
                else { if (GameState.cursor+6 <= 41) { BoardSetup.playSoundEvent(13); GameState.cursor += 6; } }
            }

            if ((key == 15) && (!GameState.tileGrabbed)) {
                // Down-right is +6 from an even row and +7 from an odd row; column 5 of an even row
                // has no cell down-right.
                if (GameState.cursor/6%2 == 0) { if (GameState.cursor+6 <= 41 && GameState.cursor%6 != 5) { BoardSetup.playSoundEvent(13); GameState.cursor += 6; } }
                else { if (GameState.cursor+6+1 <= 41) { BoardSetup.playSoundEvent(13); GameState.cursor += 6+1; } }
            }

            // move by "grabbed" tile
            if (GameState.tileGrabbed) {

                // While a tile is held, direction keys move the tile rather than the cursor. The
                // key becomes an offset through keyOffsets, or 0 if it has no entry.
                int p = GameState.cursor, keyIndex = mapKeyToIndex();

                // offset for the key, or ZERO if there is none
                int offset = 0;
                for (int k = 0; k < GameState.keyOffsets.length; k++) {
                    if (GameState.keyOffsets[k][0] == keyIndex) {
                        offset = GameState.keyOffsets[k][1];
                        break;
                    }
                }

                p += offset;

                // check is "new position" is valid
                if (GameState.grabbedCell != -1)
                if (ActionControl.isValidMove(GameState.grabbedCell, p)) {
                    BoardSetup.playSoundEvent(13);

                    // Copy before clearing the source, or the tile value is lost. The cell at
                    // mergedRow, mergedColumn is cleared too, and the cursor follows the tile.
                    GameState.grid[p / 6][p % 6] = GameState.grid[GameState.grabbedCell / 6][GameState.grabbedCell % 6];
                    GameState.grid[GameState.grabbedCell / 6][GameState.grabbedCell % 6] = 0;

                    GameState.grid[GameState.mergedRow][GameState.mergedColumn] = 0;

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

                    if (GameState.grid[p / 6][p % 6] != 0) {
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
                    if (GameState.grid[q][p] != 0)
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
                        if (GameState.grid[q][p] <= 0) continue;

                        int r, c, width, rtl;

                        r = q;
                        c = p;

                        // Neighbours are c−1 and c+1 in the same row, plus columns c+rtl−1 and
                        // c+rtl in the rows above and below. rtl is 1 on odd rows because they are
                        // shifted right.
                        width = r % 2 == 0 ? 6 : 5;
                        rtl = (r % 2 == 0 ? 0 : 1);

                        if (((c-1 >= 0) && (GameState.grid[r][c-1] > 0)) || ((c+1 < width) && (GameState.grid[r][c+1] > 0)) ||
                           ((c+rtl-1 >= 0) && (r-1 >= 0) && (GameState.grid[r-1][c+rtl-1] > 0)) ||
                           ((c+rtl-1 >= 0) && (r+1 < 7) && (GameState.grid[r+1][c+rtl-1] > 0)) ||
                           ((c+rtl < width) && (r-1 >= 0) && (GameState.grid[r-1][c+rtl] > 0)) ||
                           ((c+rtl < width) && (r+1 >= 0) && (r+1 < GameState.grid.length) && (GameState.grid[r+1][c+rtl] > 0))
                          ) { stuck = false; break findPair; }
                    }
                // No positive tile has a positive neighbour, so the round is lost.
                if (stuck) GameState.result = -1;
            }
        }

        // Result screen 2 is shown for a win and 3 for a loss.
        if ((GameState.result == 1) || (GameState.result == -1)) {

            BoardSetup.requestScreen(9);
            GameState.outcomeFrame = GameState.result == 1 ? 2 : 3;
            GameState.gamePhase = 3;
            GameState.stateTimer = 0;
            return;
        }
    }

    public static void updateTrueOrFalse()
    {
        if (GameState.exitPending)
            GameLogic.restorePauseKey();

        // A new round gets a new equation.
        if (GameState.needsReset) {
            GameLogic.updateLevelProgress();
            GameState.resetInput();
            BoardSetup.initLevelSettings();
            GameState.needsReset = false;
        }

        // Once answered, every frame switches to state 9 and no input is read.
        if (GameState.result != 0) {
            BoardSetup.requestScreen(9);
        } else {
            GameLogic.accumulateTime();

            if (GameState.isKeyPressed(3) && GameState.choice == 1) {
                BoardSetup.playSoundEvent(13);
                GameState.choice = 0;
            }
            if (GameState.isKeyPressed(4) && GameState.choice == 0) {
                BoardSetup.playSoundEvent(13);
                GameState.choice = 1;
            }
            // Key 11 counts only once hintTimer is 0. Confirming sets hintTimer 10 frames ahead.
            if (GameState.isKeyPressed(5) ||
              (GameState.isKeyPressed(11) && GameState.hintTimer == 0)) {
                GameState.chosenAnswer = GameState.choice + 1;
                GameState.hintTimer = GameState.frameCounter + 10;

                int i = applyOperation(GameState.puzzle[0], GameState.puzzle[1], GameState.puzzle[2]);
                int j = GameState.puzzle[3];
                int k = GameState.puzzle[4];

                // Operation 4 on the right side leaves equation[4] standing alone.
                if (GameState.puzzle[5] != 4)
                    k = applyOperation(GameState.puzzle[4], GameState.puzzle[5], GameState.puzzle[6]);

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

        if (ActionControl.hasTimedOut())
            BoardSetup.requestScreen(10);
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
        BoardSetup.clearScreen();
        drawTitleBar();
        drawTimer(-1);

        if (GameState.loaded)
        {
            if (GameState.phase == 0 || GameState.phase == 2)
                GameState.drawHeading(String.valueOf(GameState.getText(473)), 35, false);
            else
            if (GameState.phase == 1 || GameState.phase == 3)
                GameState.drawHeading(String.valueOf(GameState.getText(474)), 35, false);
            GameState.actions.paint();
            // STAND-IN (the sources do not show it): the pointer (frame 11 of sheet 1) on the symbol
            // shown (phase 2) or on the pick (phase 1).
            Cell at = GameState.cells[GameState.phase == 2 ? GameState.sequence[GameState.sequenceIndex] : GameState.cursor];
            GameState.sprites[1].drawFrame(GameState.graphics, 11, at.x, at.y, 0, 0, 0);

            // icons moving along an orbit
            for (int index = 0; index < 6; index++)
            {
                // Shift binds looser than +, so the whole sum plus 128 is shifted right by 8,
                // rounding to nearest. A sum of 2560 gives (2560 + 128) >> 8 = 10, so x = 130.
                int x = 120 + (GameState.sinFixed(index * GameState.angleStep) * 80 - GameState.roundingBias + 1 + (1 << 7) >> 8);
                int y = 190 + (GameState.sinFixed(GameState.rightAngle - (index * GameState.angleStep)) * 80 - GameState.roundingBias + 1 + (1 << 7) >> 8);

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
        switch (GameState.state)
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
                drawAnimation(66, 0, GameState.effectFrames[GameState.frameIndex], GameState.effectPositions[i][0], GameState.effectPositions[i][1]);

            return;

        case 29:
            for (int i = 0; i < GameState.sparkleCount; i++)
                drawAnimation(66, 1, GameState.effectFrames[GameState.frameIndex], GameState.sparklePositions[i][0], GameState.sparklePositions[i][1]);

            break;
        }
    }

    public static boolean isMenuState()
    {
        for (int i = 0; i < GameState.menuScreens.length; i++)
            if (GameState.state == GameState.menuScreens[i]) {
                // Screen 69 counts as a menu only on its screens 10 and 12.
                if (GameState.state == 69) {
                    if ((GameState.screenMode == 10) || (GameState.screenMode == 12)) return true;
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
        int x = 40 + (i % 3 << 6);

        if (i == 3)
        {
            x = 168;
        }
        else
        if (i == 7)
        {
            x = 40;
        }
        else
        if (i > 3 && i < 7)
        {
            // Subtraction binds tighter than <<, so i = 5 gives 40 + (1 << 6) = 104.
            x = 40 + (3 - (i - 3) << 6);
        }
        else
        if (i == 8)
        {
            x = 104;
        }

        return x;
    }

    /**
     * Arrays hold x,y pairs, and any odd trailing value is ignored. Returns true only when both
     * endpoints of an edge pass isCollinear against an edge of the other polygon and the pair
     * passes pointInRect one way round. Null or empty input gives false.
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
                            pointInRect(
                                points1[p << 1], points1[(p << 1) + 1],
                                points2[q << 1], points2[(q << 1) + 1],
                                points2[q1 << 1], points2[(q1 << 1) + 1])

                                    &&

                            pointInRect(
                                points1[p1 << 1], points1[(p1 << 1) + 1],
                                points2[q << 1], points2[(q << 1) + 1],
                                points2[q1 << 1], points2[(q1 << 1) + 1])
                        ) ||

                        (
                            pointInRect(
                                points2[q << 1], points2[(q << 1) + 1],
                                points1[p << 1], points1[(p << 1) + 1],
                                points1[p1 << 1], points1[(p1 << 1) + 1])

                                    &&

                            pointInRect(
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
        int last = GameState.pieceLevels.length - 1;

        // Row i applies when levelProgress is at least its start and below the next row's start.
        // The last row only bounds the one before it. If no row matches, rowCount and levelTarget
        // keep their earlier values.
        for (i = 0; i < last; i++)
        {
            if (GameState.levelProgress >= GameState.pieceLevels[i][0] && GameState.levelProgress < GameState.pieceLevels[i + 1][0])
            {
                GameState.rowCount = GameState.pieceLevels[i][1];
                GameState.levelTarget = GameState.pieceLevels[i][2];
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

    public static void tick() {
        if (GameState.exitPending) {
            BoardSetup.finishTurn();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            setupBoard(GameState.levelProgress);
            // Cleared after setup so the board is built once per request.
            GameState.needsReset = false;
        }

        ActionControl.update();

        if (GameState.phase == 1) {
            accumulateTime();

            // While a result stands, event 9 is sent on every tick and input is ignored.
            if (GameState.result != 0) {
                BoardSetup.requestScreen(9);

            } else {
                // The cursor spans a 2x2 grid, 0 and 1 on top and 2 and 3 below. Parity gives the
                // column, and each check keeps the move inside the grid.
                if (GameState.isKeyPressed(3) && GameState.answerIndex%2 != 0) {
                    BoardSetup.playSoundEvent(13);
                    GameState.answerIndex--;
                }

                if (GameState.isKeyPressed(4) && GameState.answerIndex%2 == 0) {
                    BoardSetup.playSoundEvent(13);
                    GameState.answerIndex++;
                }

                if (GameState.isKeyPressed(1) && GameState.answerIndex != 0 && GameState.answerIndex != 1) {
                    BoardSetup.playSoundEvent(13);
                    GameState.answerIndex -= 2;
                }

                if (GameState.isKeyPressed(2) && GameState.answerIndex != 2 && GameState.answerIndex != 3) {
                    BoardSetup.playSoundEvent(13);
                    GameState.answerIndex += 2;
                }

                if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
                    if (GameState.slotFree[GameState.answerIndex] == 1) {
                        GameState.chosenOrder[GameState.chosenCount] = GameState.answerIndex;
                        GameState.slotFree[GameState.answerIndex] = 0;

                        // startIndex 0 expects the target order, any other value the reversed one
                        if (GameState.startIndex == 0) {
                            if (GameState.answerIndex != GameState.order[GameState.chosenCount]) {
                                // A wrong pick sets result to -1. The next tick then sends event 9
                                // instead of reading input.
                                GameState.result = -1;
                                GameState.chosenCount = 0;
                            }
                        } else {
                            // Reversed mode reads order from its end, which takes a
                            // four-entry order: pick 0 is checked against index 3.
                            if (GameState.answerIndex != GameState.order[(3 - GameState.chosenCount)]) {
                                GameState.result = -1;
                                GameState.chosenCount = 0;
                            }
                        }

                        GameState.chosenCount++;
                    }
                }

                // The full order is checked again once every slot has been picked.
                if (GameState.chosenCount == GameState.order.length) {
                    boolean correct = true;

                    for (int i = 0; i < GameState.order.length; i++) {
                        if (!((GameState.startIndex == 0 && GameState.chosenOrder[i] == GameState.order[i]) || (GameState.startIndex == 1 && GameState.chosenOrder[i] == GameState.order[(3 - i)]))) {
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

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
    }

    // Picks a random follow-up for the given pair of corner positions (0 or 6); -1 for any other pair.
    private static int resolveMove(int column, int row) {
        if (row == 0) {
            if (column == 0) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 1;
                }
                return 3;
            } else if (column == 6) {
                return GameState.randomInt(1, 3);
            }
        } else if (row == 6) {
            if (column == 0) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 0;
                }
                return 3;
            } else if (column == 6) {
                if (GameState.randomInt(0, 2) == 0) {
                    return 0;
                }
                return 2;
            }
        }

        return -1;
    }

    private static void showText(int i) {
        GameState.showDialog(String.valueOf(GameState.getText(i)), 5, 42, 218, 50, 3, 1);
    }

    public static void startLevel(int level) {
        int[] params = GameState.wheelLevels[level];
        GameState.levelTime = params[0];
        GameState.minLength = params[1];
        GameState.maxLength = params[2];

        for (int i = 0; i < 6; i++) {
            // Loads the six symbol sprites from frames 13 to 18.
            GameState.cells[i].setFrame(46, (i+13));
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

    // State 22, the wheel: the sequence is shown one symbol per 600 ms (timer 1, phase 2), then
    // (phase 1) left and right move the pick around the circle (cursor) and a select key picks:
    // a symbol other than sequence[sequenceIndex] gives -1, the whole sequence 1.
    public static void updateWheel() {
        if (GameState.exitPending) {
            resetState();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            initWheelGame(GameState.levelProgress);
            GameState.needsReset = false;
        }

        ActionControl.update();
        if (GameState.phase == 2 && BoardSetup.isExpired(1)) {
            if (GameState.sequenceIndex + 1 < GameState.sequence.length) {
                GameState.sequenceIndex++;
                BoardSetup.setTimer(1, 600);
            } else {
                GameState.phase = 1;
                GameState.sequenceIndex = 0;
                GameState.cursor = 0;
            }
        }

        if (GameState.phase == 1) {
            accumulateTime();

            if (GameState.result != 0) {
                BoardSetup.requestScreen(9);
            } else {
                if (GameState.isKeyPressed(3) || GameState.isKeyPressed(4)) {
                    BoardSetup.playSoundEvent(13);
                    GameState.cursor = (GameState.cursor + (GameState.isKeyPressed(3) ? 5 : 1)) % 6;
                }
                if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
                    if (GameState.cursor != GameState.sequence[GameState.sequenceIndex]) {
                        GameState.result = -1;
                    } else if (++GameState.sequenceIndex == GameState.sequence.length) {
                        GameState.result = 1;
                    }
                }
            }
        }

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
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
        BoardSetup.showStatusText(false, i);
        // The "[V]" placeholder in text 625 is replaced by the current score.
        BoardSetup.drawText(BoardSetup.replaceFirst(String.valueOf(GameState.getText(625)), "[V]", "" + ActionControl.getScore()), 210, 6, 4128);
    }

    private static void drawBoard() {
        BoardSetup.clearScreen();
        drawTitleBar();

        if (GameState.loaded) {
            GameState.sprites[65].setPalette(0);
            drawCenteredGlyphs(("" + GameState.total).getBytes(), 120, 71, 2);

            int offset = 0;

            for (int i = 0; i < GameState.cellValues.length; i++) {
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
                if (i == GameState.currentCell && !GameState.boardSprite.isFinished()) {
                    offset = 2;
                } else {
                    GameState.sprites[63].drawFrame(GameState.graphics, 6, x, y, 0, 0, 0);
                }

                // The last cell always uses palette 1. A number is drawn only for positive values.
                if (GameState.cellValues[i] > 0 || i == GameState.cellValues.length - 1) {
                    if (i == GameState.cellValues.length - 1) {
                        GameState.sprites[65].setPalette(1);
                    } else {
                        GameState.sprites[65].setPalette(0);
                    }

                    if (GameState.cellValues[i] > 0) {
                        drawCenteredGlyphs((operatorSymbol(GameState.cellOperations[i]) + GameState.cellValues[i]).getBytes(), x, y - 15, 2);
                    }
                }

                if (i == GameState.currentCell) {
                    GameState.boardSprite.x = x;
                    GameState.boardSprite.y = y;
                    GameState.boardSprite.draw();

                    GameState.playerSprite.x = x;
                    GameState.playerSprite.y = y + offset;
                    GameState.playerSprite.draw();

                    // When the move animation (5 plus facing) ends, the player stands on nextCell
                    // and switches to the idle animation 1 plus facing.
                    if (GameState.playerSprite.isFinished() && GameState.playerSprite.animation == (5 + GameState.facing)) {
                        GameState.boardSprite.setAnimation(0, 1);
                        GameState.currentCell = GameState.nextCell;
                        GameState.playerSprite.setAnimation(1 + GameState.facing, -1);

                        // Reaching cell 6 (stage 1 or lower) or cell 9 (stage 2) while the
                        // following cell is empty ends the round as lost.
                        if ((GameState.stage <= 1 && GameState.currentCell == 6 && GameState.cellValues[7] < 0) || (GameState.stage == 2 && GameState.currentCell == 9 && GameState.cellValues[10] < 0)) {
                            GameState.result = -1;
                            BoardSetup.playSoundEvent(9);
                        }

                        // Arriving on the last cell decides the round: it wins only if that cell's
                        // value equals total.
                        if (GameState.currentCell == GameState.cellOperations.length - 1) {
                            if (GameState.total == GameState.cellValues[GameState.cellOperations.length - 1]) {
                                GameState.result = 1;
                                BoardSetup.playSoundEvent(9);
                            } else {
                                GameState.result = -1;
                                BoardSetup.playSoundEvent(9);
                            }
                        }
                    }
                }
            }

            // Text 516 while phase is non-zero, 517 otherwise.
            GameState.drawHeading(String.valueOf(GameState.getText(((GameState.phase != 0) ? 516 : 517))), 45, false);
        }

        drawTimer(-1);
    }

    public static void updateRound() {
        if (GameState.exitPending) {
            resetScreenAndTimer();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            ActionControl.setupRound(GameState.levelProgress);
            GameState.needsReset = false;
        }

        ActionControl.update();

        if (GameState.phase == 1) {
            accumulateTime();

            if (GameState.result != 0) {
                BoardSetup.requestScreen(9);

            } else {
                int key = GameState.getKeyCode();

                if (key == 3) {
                    // Move to the nearest still available item on the left
                    for (int i = GameState.selection-1; i >= 0; i--) {
                        if (GameState.itemAvailable[i] != 0) {
                            BoardSetup.playSoundEvent(13);
                            GameState.selection = i;
                            break;
                        }
                    }
                } else if (key == 4) {
                    GameState.selection = findNextActive();
                } else if (key == 5 && GameState.itemAvailable[GameState.selection] != 0) {
                    GameState.pickedIndex = GameState.selection;
                    GameState.pickedValues[GameState.pickedCount] = GameState.itemValues[GameState.pickedIndex];
                    GameState.itemAvailable[GameState.pickedIndex] = 0;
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
                    int totalLeft = 0;
                    int totalRight = 0;

                    for (int i = 0; i < 3; i++) {
                        totalLeft += GameState.targetValues[i];
                        totalRight += GameState.pickedValues[i];
                    }

                    boolean correct = totalLeft == totalRight;

                    if (correct) {
                        GameState.result = 1;
                    } else {
                        GameState.result = -1;
                    }
                }
            }
        }

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
    }

    public static void updateMovement() {
        if (GameState.exitPending) {
            stopPlay();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            BoardSetup.layoutLevel(GameState.levelProgress);
            GameState.needsReset = false;
        }

        ActionControl.update();
        GameState.frameCount++;

        // The pattern is shown until the preview time runs out, then play starts
        if (GameState.phase == 0 && (GameState.previewTime -= GameState.frameTime) <= 0) {
            GameState.phase = 1;
            GameState.markedCount = 0;
            GameState.elapsed = 0L;
        }

        if (GameState.phase == 1) {
            accumulateTime();

            if (GameState.result != 0) {
                BoardSetup.requestScreen(9);
            } else {
                // Grid width grows with the difficulty
                int increment = 3 + (GameState.levelProgress/33);

                // The else-if chain moves at most one step per tick, and straight moves win over
                // diagonals. Each bound check keeps the cursor on the grid without wrapping to
                // another row.
                if (GameState.isKeyPressed(1)) {
                    if (GameState.gridCursor >= increment) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor -= increment;
                    }
                } else if (GameState.isKeyPressed(2)) {
                    if (GameState.gridCursor < GameState.gridSize - increment) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor += increment;
                    }
                } else if (GameState.isKeyPressed(3)) {
                    if (GameState.gridCursor%increment != 0) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor--;
                    }
                } else if (GameState.isKeyPressed(4)) {
                    if (GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor++;
                    }
                } else if (GameState.isKeyPressed(7)) {
                    if (GameState.gridCursor >= increment + 1 && GameState.gridCursor%increment != 0) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor -= increment+1;
                    }
                } else if (GameState.isKeyPressed(9)) {
                    if (GameState.gridCursor >= increment-1 && GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor -= increment-1;
                    }
                } else if (GameState.isKeyPressed(13)) {
                    if (GameState.gridCursor < GameState.gridSize - increment+1 && GameState.gridCursor%increment != 0) {
                        BoardSetup.playSoundEvent(13);
                        GameState.gridCursor += increment-1;
                    }
                } else if (GameState.isKeyPressed(15)) {
                    // Down-right example with width 3 and gridSize 9: the cursor must be below 5
                    // and not in the last column, so 4 goes to 8.
                    if (GameState.gridCursor < GameState.gridSize - increment-1 && GameState.gridCursor%increment < increment-1) {
                        BoardSetup.playSoundEvent(13);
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

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
    }

    public static void updateIntro() {
        // The hint sprite is rebuilt when its sheet image has been released, and placed under the
        // current menu entry at 28 px per entry.
        if (GameState.hintSprite != null && GameState.hintSprite.sheet.image == null) {
            GameState.hintSprite = new Sprite(GameState.sprites[23], 0, 0);
            GameState.hintSprite.setAnimation(0, 1);
            GameState.hintSprite.x = 82 + 28*GameState.menuIndex;
            GameState.hintSprite.y = 140;
        }

        if (System.currentTimeMillis() - GameState.introStartTime >= 3200L) {
            // After 3200 ms the hint plays to its end, then is dropped.
            if (GameState.hintVisible && GameState.hintSprite != null && !GameState.hintSprite.isFinished()) {
                GameState.hintSprite.update(GameState.frameTime);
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
            } else if (ActionControl.isFullVersion() || tryUnlockAchievement(BoardSetup.countEntriesBefore(GameState.selectedGame)) || ActionControl.isUnlocked(GameState.productId)) {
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
            BoardSetup.playSoundEvent(23);
            return;
        }
    }

    static void resetState() {
        GameState.exitPending = false;

        if (GameState.boardVisible) {
            // The transition runs only when the board is visible. Music and the cleared refresh
            // flag apply either way.
            BoardSetup.releaseSprite(0, 45);
        }

        BoardSetup.setSoftkeys(25, -1);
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
        int height = GameState.sprites[28].height(0);

        // The +62 and -62 cancel, so top is 70 plus half of (height - 10). A frame height of 30
        // gives top 80.
        int top = 70 + ((height + 62 - 62 - 10) / 2);
        // scrollY runs from 70 down to 8, moving the 10 px thumb from top to top+62. It therefore
        // ends at top+72, inside the 74 px track that starts at top-1.
        int bottom = top + (70 - GameState.scrollY);

        // Scroll bar
        GameState.graphics.setColor(0xFFFFFFFF);
        GameState.graphics.fillRect(220, top - 1, 8, 74);

        GameState.graphics.setColor(0xFF00FF00);
        GameState.graphics.fillRect(221, bottom, 6, 10);

        // The up arrow is hidden at the top limit (70), the down arrow at the bottom limit (8).
        if (GameState.scrollY != 70) {
            GameState.sprites[28].drawFrame(GameState.graphics, 22, 224, top - 6, 0, 0, 0);
        }

        if (GameState.scrollY != 8) {
            GameState.sprites[28].drawFrame(GameState.graphics, 26, 224, top + 62 + 10 + 6, 0, 0, 0);
        }

        GameState.graphics.setClip(0, 65, 240, (height + 62 + 5));

        for (int i = 0; i < 9; i++) {
            int row = i/3;
            int column = i%3;

            if (i == 4) {
                GameState.sprites[28].setPalette(2);
                // A 3x3 board with columns 64 px apart (column << 6) and rows 62 px apart. The
                // centre cell uses palette 2 and frame 29.
                GameState.sprites[28].drawFrame(GameState.graphics, 29, 32 + (column << 6), GameState.scrollY + (row * 62), 0, 0, 0);
            } else {
                GameState.sprites[28].setPalette(0);
                GameState.sprites[28].drawFrame(GameState.graphics, 0, 32 + (column << 6), GameState.scrollY + (row * 62), 0, 0, 0);
            }

            GameState.sprites[28].drawFrame(GameState.graphics, 4, 40 + (column << 6), GameState.scrollY + 8 + (row * 62), 0, 0, 0);
        }

        // Slots saved from index 1664 are newest first: entry 0 goes to position line-1 and alone
        // gets the marker while play is on.
        for (int i = line - 1; i >= 0; i--) {
            int slotValue = GameState.saveData[i + 1664];
            int x = columnX(line - 1 - i);
            int y = getSlotY(line - 1 - i);

            GameState.sprites[28].setPalette(0);

            if (i == 0) {
                if (!GameState.solved && !GameState.failed) {
                    GameState.sprites[28].drawFrame(GameState.graphics, 1, x - 8, y - 8, 0, 0, 0);
                }
            }

            GameState.sprites[28].drawFrame(GameState.graphics, slotValue + 5, x, y, 0, 0, 0);
        }

        // Connectors between consecutive slots; already walked ones use the highlighted frames
        for (int i = 0; i < 8; i++) {
            int w = GameState.sprites[28].width(0);
            int h = GameState.sprites[28].height(0);

            int px = columnX(i);
            int py = getSlotY(i);

            int qx = columnX(i + 1);
            int qy = getSlotY(i + 1);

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

            GameState.sprites[28].setPalette(0);
            GameState.sprites[28].drawFrame(GameState.graphics, frame, ox, oy, 0, 0, 0);
        }

        // The ninth slot appears only once eight slots have been walked. After a win or loss it
        // shows the result from getPendingSlot.
        if (GameState.saveData[1684] >= 8) {
            int x = columnX(8);
            int y = getSlotY(8);
            int node = 4;

            if (GameState.solved || GameState.failed) {
                GameState.sprites[28].setPalette(2);
                GameState.sprites[28].drawFrame(GameState.graphics, 1, x - 8, y - 8, 0, 0, 0);
                node = 5 + getPendingSlot();
            }

            GameState.sprites[28].setPalette(0);
            GameState.sprites[28].drawFrame(GameState.graphics, node, x, y, 0, 0, 0);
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
        int y = 160 + (GameState.state == 25 ? 140 : 120);
        int left = 29;
        int right = 31;

        if (GameState.inputEnabled) {
            if (GameState.isKeyHeld(3)) {
                left = 30;
            } else if (GameState.isKeyHeld(4)) {
                right = 32;
            }
        }

        GameState.sprites[54].drawFrame(GameState.graphics, left, 60, y, 0, 0, 0);
        GameState.sprites[54].drawFrame(GameState.graphics, right, 180, y, 0, 0, 0);
    }

    public static void updateEffects() {
        switch (GameState.state) {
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

    private static void drawButtons() {
        for (int i = 0; i < GameState.buttons.length; i++) {
            // Mode 1 draws every button idle and without a label.
            if (GameState.displayMode == 1) {
                drawAnimation(71, 0, GameState.idleFrame, GameState.buttons[i][1], GameState.buttons[i][2]);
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
                        drawAnimation(71, 3, GameState.blinkFrames[GameState.blinkStep], GameState.buttons[i][1], GameState.buttons[i][2]);
                    } else {
                        GameState.sprites[71].drawFrame(GameState.graphics, 2, GameState.buttons[i][1], GameState.buttons[i][2], 0, 0, 0);
                    }
                } else if (highlighted) {
                    drawAnimation(71, 2, GameState.blinkFrames[GameState.blinkStep], GameState.buttons[i][1], GameState.buttons[i][2]);
                } else {
                    GameState.sprites[71].drawFrame(GameState.graphics, 0, GameState.buttons[i][1], GameState.buttons[i][2], 0, 0, 0);
                }
                // Labels sit 8 px above the button position.
                BoardSetup.drawText(GameState.buttonLabel(i, GameState.labelSet), GameState.buttons[i][1], GameState.buttons[i][2] - 8, 17);
            }
        }
    }

    public static void setupBoard(int level) {
        GameState.counter = 0;
        // Below 33 is one group in mode 0. Below 66 is three groups in mode 2, one of them a fresh
        // specialGroup. From 66 up is three groups in mode 1, which draws a specialGroup too.
        if (level < 33) {
            GameState.buildMode = 0;
            GameState.groupCount = 1;
        } else if (level < 66) {
            GameState.buildMode = 2;
            GameState.groupCount = 3;
            GameState.specialGroup = GameState.randomInt(0, 3);
        } else {
            GameState.buildMode = 1;
            GameState.groupCount = 3;
            GameState.specialGroup = GameState.randomInt(0, 3);
        }

        GameState.roundIndex = 0;
        GameState.startIndex = GameState.randomInt(0, 1);

        GameState.groupSizes = new int[GameState.groupCount][5];
        GameState.markOrder = new int[4][19];
        GameState.markValues = new int[4][19];
        GameState.order = new int[4];
        GameState.scores = new int[4];
        GameState.weights = new int[4];

        for (int i = 0; i < 4; i++) {
            GameState.order[i] = i;
            GameState.weights[i] = 1;
            for (int j = 0; j < GameState.markOrder[i].length; j++) {
                GameState.markOrder[i][j] = 0;
            }
        }

        GameState.textData = new int[38];
        GameState.usedSlots = new int[4][19];

        GameState.textData = GameState.sprites[68].getFrameData(5, null, 0, -1);
        for (int i = 0; i < GameState.groupCount; i++) {
            for (int j = 0; j < GameState.groupSizes[i].length; j++) {
                if (j == 0) {
                    GameState.groupSizes[i][j] = GameState.randomInt(0, 5);
                } else {
                    if (GameState.buildMode == 0) {
                        GameState.groupSizes[i][j] = GameState.randomInt(1, 10);
                    } else {
                        if (GameState.buildMode == 1) {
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
        if (GameState.buildMode != 0) {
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
            if (GameState.buildMode == 2 && i != GameState.specialGroup) {
                continue;
            }
            for (int j = 1; j < GameState.groupSizes[i].length; j++) {
                boolean duplicateFound;
                do {
                    if (GameState.buildMode == 0) {
                        GameState.groupSizes[i][j] = GameState.randomInt(1, 10);
                    } else if (GameState.buildMode == 1) {
                        GameState.groupSizes[i][j] = GameState.randomInt(2, 7);
                    } else {
                        if (i == GameState.specialGroup) {
                            GameState.groupSizes[i][j] = GameState.randomInt(2, 7);
                        } else {
                            GameState.groupSizes[i][j] = GameState.randomInt(1, 6);
                        }
                    }
                    duplicateFound = false;
                    if (GameState.buildMode != 1) {
                        int targetIndex = i;
                        if (GameState.buildMode == 2) {
                            targetIndex = GameState.specialGroup;
                        }
                        for (int k = 1; k < GameState.groupSizes[targetIndex].length; k++) {
                            if (j != k && GameState.groupSizes[targetIndex][j] == GameState.groupSizes[targetIndex][k]) {
                                duplicateFound = true;
                                break;
                            }
                        }
                    }

                    if (GameState.buildMode == 1) {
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
                        for (int otherCol = 1; otherCol < GameState.groupSizes[0].length; otherCol++) {
                            if (col != otherCol && colSums[col - 1] == colSums[otherCol - 1]) {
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
        // so a column's total over all groups must stay within the 19 slots. markOrder keeps
        // placement order, and markValues keeps the group's first value at the chosen slot.
        for (int i = 0; i < 4; i++) {
            int slotIndex = 0;
            for (int group = 0; group < GameState.groupCount; group++) {
                for (int count = 0; count < GameState.groupSizes[group][i + 1]; count++) {
                    int candidate;
                    do {
                        candidate = GameState.randomInt(0, 19);
                    } while (GameState.usedSlots[i][candidate] == 1);
                    GameState.markOrder[i][slotIndex] = candidate;
                    GameState.markValues[i][candidate] = GameState.groupSizes[group][0];
                    GameState.usedSlots[i][candidate] = 1;
                    slotIndex++;
                }
            }
        }

        int[] totals = new int[4];
        // In mode 2 only specialGroup contributes to the totals, matching the group the
        // distinctness pass checked.
        if (GameState.buildMode != 2) {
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
            for (int other = 0; other < totals.length; other++) {
                if (i != other && totals[i] > totals[other] && i < other) {
                    int tempOrder = GameState.order[i];
                    GameState.order[i] = GameState.order[other];
                    GameState.order[other] = tempOrder;
                    int tempTotal = totals[i];
                    totals[i] = totals[other];
                    totals[other] = tempTotal;
                }
            }
        }

        GameState.phase = 1;
        // Every quadrant can be picked again, and the round's picks start afresh.
        GameState.slotFree = new int[] {1, 1, 1, 1};
        GameState.chosenOrder = new int[4];
        GameState.chosenCount = 0;
        BoardSetup.finishTurn();
        GameState.lastTime = 0L;
    }

    public static void resetScreen() {
        if (GameState.hasPending) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setSoftkeys(25, -1);
        GameState.exitPending = false;
    }

    public static void resetScreenAndTimer() {
        if (GameState.hasPending) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setSoftkeys(25, -1);
        GameState.exitPending = false;
        // Same as resetScreen, and also zeroes lastTime.
        GameState.lastTime = 0L;
    }

    public static void requestRedraw() {
        GameState.redrawAll = 1;
    }

    public static void chooseBlockShape() {
        int choice;
        // Each progress band offsets the pick by 10 so bands draw from separate ranges. A repeat
        // of the previous shape is always rerolled.
        if (GameState.levelProgress < 33) {
            choice = GameState.randomInt(0, 10);
            while (choice == GameState.lastChoice) {
                choice = GameState.randomInt(0, 10);
            }
        } else if (GameState.levelProgress < 66) {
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
        GameState.blockWidth = GameState.sprites[56].width(4);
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

        GameState.shapeColors = null;
        GameState.shapeColors = new int[GameState.shapes.length];
        for (int i = 0; i < GameState.shapeColors.length; i++) {
            // -1 marks a shape with no selected cell.
            GameState.shapeColors[i] = -1;
        }

        GameState.lastTime = 0L;
        GameState.turnIndex = 0;
        GameState.cursorX = 120;
        GameState.cursorY = 167;
    }

    // State 27, colouring the map: left and right move the marker over the polygons (turnIndex,
    // the marker at its centre), a key 1 to columns gives the polygon that colour. Once every
    // polygon has a colour, the round is 1 when no two neighbours (polygonsOverlap) share one,
    // else -1. STAND-IN: the sources hold no update of 27; these keys are the plainest the paint
    // (numbered polygons, colour markers, marker) allows.
    public static void updateMapColours() {
        if (GameState.exitPending) {
            resetScreen();
        }

        if (GameState.needsReset) {
            updateLevelProgress();
            chooseBlockShape();
            GameState.needsReset = false;
        }

        ActionControl.update();
        accumulateTime();

        if (GameState.result != 0) {
            BoardSetup.requestScreen(9);
        } else {
            int shapes = GameState.shapes.length;
            int key = GameState.getKeyCode();
            if (key == 3 || key == 4) {
                BoardSetup.playSoundEvent(13);
                GameState.turnIndex = (GameState.turnIndex + (key == 3 ? shapes - 1 : 1)) % shapes;
            } else if (key >= 7 && key < 7 + GameState.columns) {
                BoardSetup.playSoundEvent(13);
                GameState.shapeColors[GameState.turnIndex] = key - 7;
                boolean done = true;
                for (int i = 0; i < shapes; i++) {
                    done &= GameState.shapeColors[i] != -1;
                }
                if (done) {
                    GameState.result = 1;
                    for (int i = 0; i < shapes; i++) {
                        for (int j = 0; j < shapes; j++) {
                            if (i != j && GameState.shapeColors[i] == GameState.shapeColors[j] && polygonsOverlap(GameState.shapes[i], GameState.shapes[j])) {
                                GameState.result = -1;
                            }
                        }
                    }
                }
            }
            GameState.cursorX = GameState.centers[GameState.turnIndex << 1];
            GameState.cursorY = GameState.centers[(GameState.turnIndex << 1) + 1];
        }

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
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
        String template = GameState.getText(616);
        // A missing template is shown as the literal text "null" rather than failing.
        if (template == null) template = "null";
                        String text = BoardSetup.replaceFirst(template, "[I]", "" + whole);
                        text = BoardSetup.replaceFirst(text, "[D]", tail + decimal);
        return text;
    }

    public static int mapKeyToIndex() {
        int key = GameState.getKeyCode();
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
        GameState.sprites[39].drawFrame(GameState.graphics, 0, 0, 0, 0, 0, 0);
        GameState.sprites[39].drawFrame(GameState.graphics, 1, 0, 0, 0, 0, 0);
        GameState.sprites[39].drawFrame(GameState.graphics, 2, 0, 0, 0, 0, 0);
        GameState.sprites[39].drawFrame(GameState.graphics, 3, 0, 0, 0, 0, 0);

        String title = GameState.getText(916);
        if (title == null) title = "null";
                        BoardSetup.drawText(title, 120, 42, 4113);

                        // Each block of text appears only once 100 ms have passed since startTime.
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String hitsLabel = GameState.getText(549);
                            if (hitsLabel == null) hitsLabel = "null";
                            BoardSetup.drawText(hitsLabel, 28, 65, 1);
                            BoardSetup.drawText("" + GameState.hits + "/"
                                + (GameState.misses + GameState.hits), 149, 65, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String scoreLabel = GameState.getText(459);
                            if (scoreLabel == null) scoreLabel = "null";
                            BoardSetup.drawText(scoreLabel, 28, 86, 1);
                            String bestLine = GameState.getText(625);
                            if (bestLine == null) bestLine = "null";
                            String scoreText = BoardSetup.replaceFirst(bestLine, "[V]", "" + GameState.bestScore);
                            BoardSetup.drawText(scoreText, 149, 86, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String streakLabel = GameState.getText(550);
                            if (streakLabel == null) streakLabel = "null";
                            BoardSetup.drawText(streakLabel, 28, 106, 1);
                            BoardSetup.drawText("" + GameState.streak, 149, 106, 33);
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String resultLabel = GameState.getText(551);
                            if (resultLabel == null) resultLabel = "null";
                            BoardSetup.drawText(resultLabel, 28, 126, 1);
                            // Result 2, 1 and 0 pick their own strings, and any other value shows
                            // "-".
                            if (GameState.result == 2) {
                                String wonLabel = GameState.getText(535);
                                if (wonLabel == null) wonLabel = "null";
                                BoardSetup.drawText(wonLabel, 149, 126, 33);
                            } else if (GameState.result == 1) {
                                String lostLabel = GameState.getText(47);
                                if (lostLabel == null) lostLabel = "null";
                                BoardSetup.drawText(lostLabel, 149, 126, 33);
                            } else if (GameState.result == 0) {
                                String drawLabel = GameState.getText(536);
                                if (drawLabel == null) drawLabel = "null";
                                BoardSetup.drawText(drawLabel, 149, 126, 33);
                            } else {
                                BoardSetup.drawText("-", 149, 126, 33);
                            }
                        }

                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String hitLabel = GameState.getText(GameState.labelKeys[GameState.ratings[0]]);
                            if (hitLabel == null) hitLabel = "null";
                            BoardSetup.drawText(hitLabel, 165, 64, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String scoreValueLabel = GameState.getText(GameState.labelKeys[GameState.ratings[1]]);
                            if (scoreValueLabel == null) scoreValueLabel = "null";
                            BoardSetup.drawText(scoreValueLabel, 165, 86, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String streakValueLabel = GameState.getText(GameState.labelKeys[GameState.ratings[2]]);
                            if (streakValueLabel == null) streakValueLabel = "null";
                            BoardSetup.drawText(streakValueLabel, 165, 106, 1);
                        }
                        if (System.currentTimeMillis() - GameState.startTime >= 100L) {
                            String resultValueLabel = GameState.getText(GameState.labelKeys[GameState.ratings[3]]);
                            if (resultValueLabel == null) resultValueLabel = "null";
                            BoardSetup.drawText(resultValueLabel, 165, 126, 1);
                        }
    }

    static void countEvent() {
        GameState.saveData[418]++;
    }

    private static void trimLastChar() {
                        String updated = "";
                        // Rebuilds the title without its last character. An empty title stays
                        // empty because the loop never runs.
                        for (int i = 0; i < GameState.enteredText.length() - 1; i++) {
                            updated = updated + GameState.enteredText.charAt(i);
                        }
                        GameState.enteredText = updated;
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
                BoardSetup.setSpriteValue(18, i, 6, GameState.spriteData[18][i][6]);
            }

            // The row for the current level is written after the previous step, so its field 6
            // always ends as base plus one. Field 8 is restored from the saved value only while
            // the current level is below maxLevel.
            if (GameState.level == i - 1) {
                BoardSetup.setSpriteValue(18, i, 6, GameState.spriteData[18][i][6] + 1);
                if (GameState.level < maxLevel) {
                    BoardSetup.setSpriteValue(18, i, 8, GameState.spriteData[18][i][8]);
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
        GameState.velocity = 0;
        GameState.ballX = 118;
        GameState.ballY = 82;
        GameState.phase = 0;
        GameState.result = 0;
        GameState.stageStarted = true;
        BoardSetup.finishTurn();
        GameState.lastTime = 0L;
    }

/** Game logic: rules, states, physics */
    public static void setupBoard() {
        GameState.boardOriginX = 120;
        GameState.boardOriginY = 180;
        // With no obstacles or no kinds, this returns after setting the origin, so
        // ActionControl.update and initLevelData are skipped.
        if (GameState.rowCount == 0 || GameState.obstacleKinds == 0) return;

        GameState.subState = 1;
        GameState.selectedObstacle = -1;
        for (int o = 0; o < GameState.rowCount; o++) {
            int[] obstacle = GameState.rowStates[o];
            obstacle[0] = 30 + GameState.randomInt(0, 32) * 5;
            obstacle[1] = 90 + GameState.randomInt(0, 32) * 5;
            if (o < 2) {
                // any direction except 0 and 4
                obstacle[2] = GameState.randomInt(0, 8);
                while (obstacle[2] == 0 || obstacle[2] == 4) obstacle[2] = GameState.randomInt(0, 8);
            } else {
                // From the third obstacle on, the direction alternates by index: even indices get
                // 0 and odd indices get 4.
                obstacle[2] = (o % 2 == 0) ? 0 : 4;
            }
            obstacle[3] = GameState.randomInt(0, GameState.obstacleKinds);
            if (o > 0) {
                int[] prev = GameState.rowStates[o - 1];
                // Two consecutive obstacles never share a kind. This loop can only end when
                // obstacleKinds is at least 2.
                while (obstacle[3] == prev[3]) {
                    obstacle[3] = GameState.randomInt(0, GameState.obstacleKinds);
                }
                // Redraw the place until the segment crosses the previous obstacle's
                // at a point inside the area and far from the previous crossing
                search:
                while (true) {
                    // After 31 failed draws, lastCrossPoint is cleared below. The next round then
                    // accepts any crossing inside the area, with no distance rule.
                    int tries = 0;
                    do {
                        int ax1 = obstacle[0] + GameState.pieceSegments[obstacle[2]][8];
                        int ay1 = obstacle[1] + GameState.pieceSegments[obstacle[2]][9];
                        int ax2 = obstacle[0] + GameState.pieceSegments[obstacle[2]][10];
                        int ay2 = obstacle[1] + GameState.pieceSegments[obstacle[2]][11];
                        int bx1 = prev[0] + GameState.pieceSegments[prev[2]][8];
                        int by1 = prev[1] + GameState.pieceSegments[prev[2]][9];
                        int bx2 = prev[0] + GameState.pieceSegments[prev[2]][10];
                        int by2 = prev[1] + GameState.pieceSegments[prev[2]][11];

                        // The segments cross when each one separates the other's ends
                        if (((long) (ax1 - bx1) * (ay2 - by1) - (ay1 - by1) * (ax2 - bx1))
                                * ((long) (ax1 - bx2) * (ay2 - by2) - (ay1 - by2) * (ax2 - bx2)) < 0L
                                && ((long) (bx1 - ax1) * (by2 - ay1) - (by1 - ay1) * (bx2 - ax1))
                                * ((long) (bx1 - ax2) * (by2 - ay2) - (by1 - ay2) * (bx2 - ax2)) < 0L) {
                            int denom = (ay2 - ay1) * (bx2 - bx1) - (by2 - by1) * (ax2 - ax1);
                            int[] point = new int[2];
                            point[0] = ((ax2 - ax1) * (bx2 - bx1) * (by1 - ay1) + (ay2 - ay1) * (bx2 - bx1) * ax1
                                    - (by2 - by1) * (ax2 - ax1) * bx1) / denom;
                            point[1] = ((ay2 - ay1) * (by2 - by1) * (bx1 - ax1) + (ax2 - ax1) * (by2 - by1) * ay1
                                    - (bx2 - bx1) * (ay2 - ay1) * by1) / -denom;
                            boolean inside;
                            // The crossing must lie strictly inside x 1..239 and y 59..289.
                            // crossPoint is only overwritten when it does.
                            if (point[0] > 0 && point[0] < 240 && point[1] > 58 && point[1] < 290) {
                                GameState.crossPoint = point;
                                inside = true;
                            } else {
                                inside = false;
                            }
                            // The squared distance must exceed 2500, so the crossings must be more
                            // than 50 apart. For example, (100,100) against (130,140) gives 900 +
                            // 1600 = 2500, which is rejected.
                            if (inside && (GameState.lastCrossPoint == null
                                    || (GameState.crossPoint[0] - GameState.lastCrossPoint[0]) * (GameState.crossPoint[0] - GameState.lastCrossPoint[0])
                                    + (GameState.crossPoint[1] - GameState.lastCrossPoint[1]) * (GameState.crossPoint[1] - GameState.lastCrossPoint[1]) > 2500)) {
                                GameState.lastCrossPoint = GameState.crossPoint;
                                break search;
                            }
                        }
                        // The redraw uses the same rules as the first draw: steps of 5 from 30 and
                        // 90, and the same direction rules by index.
                        obstacle[0] = 30 + GameState.randomInt(0, 32) * 5;
                        obstacle[1] = 90 + GameState.randomInt(0, 32) * 5;
                        if (o < 2) {
                            obstacle[2] = GameState.randomInt(0, 8);
                            while (obstacle[2] == 0 || obstacle[2] == 4) obstacle[2] = GameState.randomInt(0, 8);
                        } else {
                            obstacle[2] = (o % 2 == 0) ? 0 : 4;
                        }
                    } while (++tries <= 30);
                    GameState.lastCrossPoint = null;
                }
            }
        }

        ActionControl.update();
        if (GameState.gameMode == 2) initLevelData();
    }

    /** Next active row in the menu */
    private static int findNextActive() {
        // There is no wraparound. If no enabled item lies below, the index stays the same and no
        // sound event is sent.
        for (int i = GameState.selection + 1; i < GameState.itemValues.length; i++) {
            if (GameState.itemAvailable[i] != 0) {
                BoardSetup.playSoundEvent(13);
                return i;
            }
        }
        return GameState.selection;
    }

    public static void updateState() {
        if (GameState.exitPending) BoardSetup.resetCounters();

        // The order matters: scroll is updated before the board is rebuilt, and the counters are
        // cleared after it.
        if (GameState.needsReset) { updateLevelProgress(); BoardSetup.initBoard(); BoardSetup.resetCounters(); GameState.needsReset = false; }

        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
        accumulateTime();

        // This is the cell count. A count of 4 is handled as a 2-wide grid, and anything larger as
        // 3 wide.
        int cellCount = GameState.cols * GameState.rows;

        // Move the cursor with the d-pad
        if (GameState.isKeyPressed(3) && ((GameState.cursor % 2 != 0 && cellCount == 4) || (GameState.cursor % 3 != 0 && cellCount > 4)) ) { BoardSetup.playSoundEvent(13); GameState.cursor--; }
        // Right movement stops at the last column. In the 3-wide grid, cursor 5 has 5 % 3 == 2, so
        // it cannot move right.
        if (GameState.isKeyPressed(4) && ((GameState.cursor % 2 == 0 && cellCount == 4) || (GameState.cursor % 3 != 2 && cellCount > 4)) ) { BoardSetup.playSoundEvent(13); GameState.cursor++; }
        if (GameState.isKeyPressed(1)) {

            // Up is blocked on the top row, which is cells 0..1 in the 2-wide grid and 0..2 in the
            // 3-wide grid.
            if (GameState.cursor != 0 && GameState.cursor != 1 && cellCount == 4)                      { BoardSetup.playSoundEvent(13); GameState.cursor -= 2; }
            if (GameState.cursor != 0 && GameState.cursor != 1 && GameState.cursor != 2 && cellCount > 4) { BoardSetup.playSoundEvent(13); GameState.cursor -= 3; }
        }
        if (GameState.isKeyPressed(2)) {
            if (GameState.cursor != 2 && GameState.cursor != 3 && cellCount == 4) { BoardSetup.playSoundEvent(13); GameState.cursor += 2; }
            // Down only moves for 6 or 9 cells. Any other count above 4 never moves down.
            if ((GameState.cursor != 3 && GameState.cursor != 4 && GameState.cursor != 5 && cellCount == 6)
              || (GameState.cursor != 6 && GameState.cursor != 7 && GameState.cursor != 8 && cellCount == 9))
            { BoardSetup.playSoundEvent(13); GameState.cursor += 3; }
        }
        if (GameState.isKeyPressed(5)) GameState.revealed[GameState.cursor] = !GameState.revealed[GameState.cursor];

        // With 2 or more marked: a hit only if exactly 2, all of value 0
        boolean someSelected = false;
        // The result is only decided once at least two cells are marked. With one or none, result
        // is left as it was.
        if (GameState.revealed != null) {
            int count = 0;
            for (int i = 0; i < GameState.revealed.length; i++) if (GameState.revealed[i]) count++;
            someSelected = count >= 2;
        }
        if (someSelected) {
            int correct = 0;
            for (int i = 0; i < GameState.revealed.length; i++) {
                if (!GameState.revealed[i]) continue;
                // Any marked card whose value is not 0 fails at once.
                if (GameState.positions[i][1] != 0) { correct = -1; break; }
                correct++;
            }
            // Three or more zero-valued marked cards also fail. Only exactly 2 wins.
            GameState.result = correct == 2 ? 1 : -1;
        }
        // result is not cleared here, so while it holds 1 or -1, screen 9 is requested and
        // outcomeTimer is reset to 0 on every call.
        if (GameState.result == 1 || GameState.result == -1) {
            BoardSetup.requestScreen(9);
            GameState.outcomeFrame = (GameState.result == 1) ? 2 : 3;
            GameState.outcomeTimer = 0;
        }
    }

    /** Set up the level's data objects */
    public static void initLevelData() {
        switch (GameState.state) {
            case 13:
                // Number of balls by difficulty
                if (GameState.levelProgress < 33)      GameState.ballCount = 2;
                else if (GameState.levelProgress < 66) GameState.ballCount = 3;
                else                           GameState.ballCount = 4;
                GameState.balls = new int[GameState.ballCount][4]; // [0]=x, [1]=y, [2]=vx, [3]=vy
                for (int i = 0; i < GameState.ballCount; i++) {
                    // x cycles through ballStartX, and odd balls are shifted 60 right. For
                    // example, ball 3 with two start values gets ballStartX[1] + 60.
                    GameState.balls[i][0] = GameState.ballStartX[i % GameState.ballStartX.length] + i % 2 * 60;
                    // The balls are stacked 30 apart: 127, 157, 187, 217.
                    GameState.balls[i][1] = 127 + i * 30;
                    int speed = GameState.randomInt(3, 5);
                    int vx = GameState.randomInt(0, 2) == 0 ? speed : -speed;
                    GameState.balls[i][2] = vx;
                    GameState.balls[i][3] = -5;
                }
                return;
            case 15:
                // Target speed and size by difficulty
                if (GameState.levelProgress < 33)      { GameState.targetSpeed = 5;  GameState.targetFrame = 6; }
                else if (GameState.levelProgress < 66) { GameState.targetSpeed = 8;  GameState.targetFrame = 5; }
                else                           { GameState.targetSpeed = 10; GameState.targetFrame = 4; }
                GameState.targetWidth = GameState.sprites[66].width(GameState.targetFrame);
                GameState.targetHeight = GameState.sprites[66].height(GameState.targetFrame);
                // These limits keep the whole target frame inside the 240x320 screen. y starts at
                // 53 below.
                GameState.targetMaxX = 240 - GameState.targetWidth;
                GameState.targetMaxY = 320 - GameState.targetHeight;
                GameState.targetX = GameState.randomInt(0, GameState.targetMaxX);
                GameState.targetY = GameState.randomInt(53, GameState.targetMaxY);
                GameState.targetDx = GameState.randomInt(0, 2) == 0 ? GameState.targetSpeed : -GameState.targetSpeed;
                GameState.targetDy = GameState.randomInt(0, 2) == 0 ? GameState.targetSpeed : -GameState.targetSpeed;
                return;
            case 29:
                {
                    // Number of pairs by difficulty
                    if (GameState.levelProgress < 33)      { GameState.pairCount = 2; GameState.signRange = 1; }
                    else if (GameState.levelProgress < 66) { GameState.pairCount = 3; GameState.signRange = 1; }
                    else                           { GameState.pairCount = 4; GameState.signRange = 1; }
                    GameState.pairs = new int[GameState.pairCount][3]; // [0]=label, [1]=label, [2]=step

                    // Shuffle: choose labels for squares
                    int rowLabelCount = GameState.rowLabels.length;
                    for (int i = 0; i < rowLabelCount; i++) { int j = GameState.randomInt(0, rowLabelCount); int t = GameState.rowLabels[i]; GameState.rowLabels[i] = GameState.rowLabels[j]; GameState.rowLabels[j] = t; }
                    // Shuffle: choose labels for rows
                    int columnLabelCount = GameState.columnLabels.length;
                    for (int i = 0; i < columnLabelCount; i++) { int j = GameState.randomInt(0, columnLabelCount); int t = GameState.columnLabels[i]; GameState.columnLabels[i] = GameState.columnLabels[j]; GameState.columnLabels[j] = t; }
                    // Build the label pairs
                    for (int i = 0; i < GameState.pairCount; i++) {
                        // Pairs are filled row by row. With 3 column labels, pair 3 takes column 0
                        // of row 1, so rowLabels must cover every row used.
                        int col = i % GameState.columnLabels.length;
                        int row = i / GameState.columnLabels.length;
                        GameState.pairs[i][0] = GameState.rowLabels[row];
                        GameState.pairs[i][1] = GameState.columnLabels[col];
                        // Random step, with a sign
                        int stepIndex = GameState.randomInt(0, 3);
                        if (GameState.randomInt(0, GameState.signRange) == 0) GameState.pairs[i][2] = Assets.steps[stepIndex];
                        else                                       GameState.pairs[i][2] = -Assets.steps[stepIndex];
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Runs one frame of the level logic */
    public static void runFrame() {
        int si = GameState.hudFrame;
        // hudFrame 7 maps to -1, so the frame kept below is si + 1 = 0.
        if (si == 7) si = -1;
        boolean isBoss = GameState.gameMode == 2;
        boolean isGame = GameState.gameMode == 5;
        if (!isBoss && GameState.gameMode != 3) {
            if (GameState.gameMode == 4 && GameState.state == 6) si = -1;
            else if (isGame) si = 6;
        } else {
            // Modes 2 and 3 always use subcursor 2, which is frame 3.
            si = 2;
        }
        if (GameState.state == 73 || GameState.state == 59 || GameState.state == 65 || GameState.state == 60
         || GameState.state == 61 || GameState.state == 62 || GameState.state == 86 || GameState.state == 88
         || GameState.state == 74 || GameState.state == 64
         || GameState.state == 63 || GameState.state == 2 || GameState.state == 5
         || (GameState.state == 0 && GameState.stage == 2 && GameState.stage == 5)
         || GameState.state == 90 || GameState.state == 91) si = -1;

        // Hide every subcursor except the current one
        if (GameState.sprites[10] != null) {
            // Only frame si + 1 of sprite 10 stays active. Every other frame is turned off each
            // call.
            for (int i2 = 0; i2 < GameState.sprites[10].frameCount; i2++) {
                if (i2 != si + 1) {
                    if (GameState.sprites[10].isActive(i2)) GameState.sprites[10].deactivate(i2);
                }
            }
            if (!GameState.sprites[10].isActive(si + 1)) GameState.sprites[10].activate(si + 1, 0, -1, -1);
        }

        // Update the panel offset (state 0 closes, 2 opens)
        if (GameState.panelState == 0) { GameState.panelOffset -= 48; if (GameState.panelOffset <= 0) GameState.panelOffset = 0; }
        if (GameState.panelState == 2) { GameState.panelOffset += 48; if (GameState.panelOffset >= 100) GameState.panelOffset = 100; }

        // Handle the pointer, if active
        if (GameState.pointerActive) {
            GameState.drawSpeaker(false, GameState.pointerX, GameState.pointerY);
        }

        // Start the animation of the speaking character
        if (GameState.dialogSlide == 0 && GameState.dialogState == 0 && GameState.dialogText != null) {
            int[] monkeyAnimSize = new int[4];
            // Animation by character/level type
            if ((GameState.state >= 60 && GameState.state <= 62) || (GameState.state >= 4 && GameState.state <= 6) || GameState.state == 80 || GameState.state == 73 || GameState.state == 65) {
                GameState.speakerAnim = 9;
                if (GameState.visibleLines > 5) GameState.speakerAnim = 27;
                if (GameState.state == 60 || GameState.state == 61 || GameState.state == 62) GameState.speakerAnim = 39;
            }
            else if (GameState.state == 59) {
                // Tension above 6 gives 33, exactly 6 gives 36, 4..5 gives 0, and anything lower
                // gives 24.
                GameState.speakerAnim = (GameState.tension > 6) ? 33 : (GameState.tension > 5) ? 36 : (GameState.tension > 3) ? 0 : 24;
            } else if (GameState.state == 66 || GameState.state == 0)
                GameState.speakerAnim = 0;
            else if (GameState.state == 63 || GameState.state == 64 || GameState.state == 74) {
                GameState.speakerAnim = (GameState.visibleLines > 6) ? 33 : (GameState.visibleLines > 5) ? 36 : (GameState.visibleLines > 3) ? 0 : 24;
            }
            else if (GameState.state == 87) GameState.speakerAnim = 39;
            else if (GameState.state == 70) GameState.speakerAnim = 9;
            else if (GameState.state == 2) GameState.speakerAnim = 15;
            else if (GameState.state == 86) GameState.speakerAnim = 15;
            else if (GameState.state == 88) GameState.speakerAnim = 15;
            else if (GameState.state == 91) GameState.speakerAnim = 15;
            else if (GameState.state == 90) GameState.speakerAnim = 15;
            else if (GameState.state == 69) GameState.speakerAnim = (GameState.subState == 11 || GameState.subState == 16) ? 3 : 18;

            GameState.dialogState = 1;  // enter animation mode
            // This is the same level list that hides the subcursor above. Those levels use
            // speakerFrame itself, and the others use the next frame.
            if (GameState.state == 73 || GameState.state == 59 || GameState.state == 65 || GameState.state == 60
             || GameState.state == 61 || GameState.state == 62 || GameState.state == 86 || GameState.state == 88
             || GameState.state == 74 || GameState.state == 64
             || GameState.state == 63 || GameState.state == 2 || GameState.state == 5
             || (GameState.state == 0 && GameState.stage == 2 && GameState.stage == 5)
             || GameState.state == 90 || GameState.state == 91)
                GameState.speaker.frameBase = GameState.speakerFrame;
            else
                GameState.speaker.frameBase = GameState.speakerFrame + 1;

            GameState.sprites[10].getFrameBounds(GameState.speakerAnim + 1, 0, 0, monkeyAnimSize, 0, true);
            GameState.speaker.setAnimation(GameState.speakerAnim, 1);  // play
            // Centre the animation on the dialog box
            GameState.speaker.x = GameState.boxX - (monkeyAnimSize[2] - GameState.boxWidth) / 2;
            GameState.speaker.y = GameState.boxY - (monkeyAnimSize[3] - GameState.boxHeight) / 2;
        }

        // Blink while the elapsed time is below the limit
        GameState.blinkOn = System.currentTimeMillis() - GameState.blinkStart < GameState.blinkDuration;

        GameState.speaker.draw();
        GameState.speaker.update(GameState.frameTime);
        if (GameState.dialogSlide != 0) {
            // While the dialog is sliding, it ends once text is showing or the speaker is already
            // on its loop animation.
            boolean dialogEnd = (GameState.dialogState == 2 || GameState.speaker.animation == GameState.speakerAnim + 1);
            if (dialogEnd) {
                GameState.dialogState = 3;
                GameState.speaker.setAnimation(GameState.speakerAnim + 2, 1);
                GameState.selectedOption = -1;
            }
        } else {

        if (GameState.dialogSlide == 0) {
        if (GameState.dialogState == 1) {
            if (GameState.speaker.isFinished()) {
                GameState.revealedChars = 0;
                GameState.holdFrames = 0;
                GameState.dialogState = 2;
                GameState.speaker.setAnimation(GameState.speakerAnim + 1, -1);
            }
        } else if (GameState.dialogState == 2) {
            // Reveal the text word by word
            if (++GameState.revealTick % 3 == 0) {
                byte[] strBytes = GameState.dialogText.getBytes();
                while (GameState.revealedChars < GameState.dialogText.length() && strBytes[GameState.revealedChars] != 32)
                    GameState.revealedChars++;
                GameState.revealedChars++;
            }
            // Stepping past the last word can overshoot the length, so it is clamped here.
            if (GameState.revealedChars >= GameState.dialogText.length())
                GameState.revealedChars = GameState.dialogText.length();

            // Automatic text scrolling
            if (GameState.textHeight <= GameState.boxHeight) {
                GameState.scrollY = 0;
            } else if (GameState.autoScroll) {
                GameState.scrollTime += GameState.frameTime;
                // Scroll advances one pixel per 50 of accumulated frameTime, counted from
                // scrollStart.
                GameState.scrollY = GameState.scrollStart + GameState.scrollTime / 50;
                // Clearing the time makes the text restart from scrollStart on the next frame.
                if (GameState.scrollY >= GameState.textHeight && GameState.holdFrames > GameState.minHoldFrames) {
                    GameState.scrollTime = 0;
                }
            }
            // On level 59, keys 11 and 5 end the speech
            boolean bossSkip = (GameState.state == 59) && (GameState.isKeyPressed(11) || GameState.isKeyPressed(5));

            if (bossSkip) {
                GameState.dialogState = 3;
                GameState.speaker.setAnimation(GameState.speakerAnim + 2, 1);
                GameState.selectedOption = -1;
                BoardSetup.playSoundEvent(23);
            } else {
                // holdFrames counts frames in which the end of the text is visible. It gates
                // closing below.
                if (GameState.scrollY + GameState.boxHeight >= GameState.textHeight || GameState.textHeight <= GameState.boxHeight) {
                    GameState.holdFrames++;
                }
                if (GameState.scrollY >= GameState.textHeight || GameState.textHeight <= GameState.boxHeight) {
                    // Other levels close only when another text is queued. Level 59 closes after
                    // the hold alone.
                    if (GameState.holdFrames > GameState.minHoldFrames && (GameState.nextDialogText != null && GameState.state != 59 || GameState.state == 59)) {
                        GameState.dialogState = 3;
                        GameState.speaker.setAnimation(GameState.speakerAnim + 2, 1);
                        GameState.selectedOption = -1;
                    }
                }
                // Level 69 closes as soon as a text is queued, without waiting for the hold.
                if (GameState.state == 69 && GameState.nextDialogText != null) {
                    GameState.dialogState = 3;
                    GameState.speaker.setAnimation(GameState.speakerAnim + 2, 1);
                    GameState.selectedOption = -1;
                }
            }

            if (GameState.dialogState == 2) {
                if (GameState.pageCount > 1 || GameState.autoScroll) {
                    // The clip is set only when the text can scroll, and resetClip below undoes
                    // it.
                    GameState.graphics.setClip(GameState.boxX + 2, GameState.boxY + 1, GameState.boxWidth, GameState.boxHeight - 1);
                }

                int align = GameState.textAnchor & 0xf0;
                int drawX, anchor;
                // anchor holds the Graphics horizontal anchor: HCENTER is 1, RIGHT is 8, and LEFT
                // is 4.
                if (align == 16) { drawX = GameState.boxX + GameState.boxWidth / 2; anchor = 1; }
                else if (align == 32) { anchor = 8; drawX = GameState.boxX + GameState.boxWidth; }
                else { anchor = 4; drawX = GameState.boxX; }

                GameState.currentText = GameState.dialogText;
                GameState.sprites[0].spacing = 10;
                BoardSetup.measureTextWidth(GameState.currentText, GameState.textAnchor, GameState.boxWidth);
                GameState.sprites[0].setMode(1);
                GameState.textLayout = GameState.sprites[0].layoutText(GameState.currentText, GameState.boxWidth, false);
                int wrapDx = drawX - GameState.dialogSlide + 2;
                // The text block is centred vertically. For example, 3 lines of height 12 with gap
                // 2 make a block of 40; in a 60-high box it starts 10 down, minus 2.
                GameState.sprites[0].drawTextLines(GameState.graphics, GameState.currentText, GameState.textLayout, wrapDx, GameState.boxY - GameState.scrollY + (GameState.boxHeight - (GameState.visibleLines * GameState.sprites[0].lineHeight() + (GameState.visibleLines - 1) * GameState.sprites[0].lineGap()) >> 1) - 2, 0, 999, anchor, -1, false);
                GameState.sprites[0].endText();
                ActionControl.resetClip();
                GameState.sprites[0].setMode(0);

                // Scroll arrows when the text has more lines than the box
                if (GameState.textLayout[0] > GameState.visibleLines && !GameState.autoScroll) {
                    int sy = GameState.boxY + 4, sy2 = GameState.boxY + GameState.boxHeight - 4;
                    if (!GameState.arrowDown) drawAnimation(4, 0, GameState.arrowFrames[GameState.arrowIndex], GameState.boxX + GameState.boxWidth - GameState.dialogSlide - GameState.sprites[4].width(1) / 2, sy);
                    if (GameState.arrowDown)  drawAnimation(4, 1, GameState.arrowFrames[GameState.arrowIndex], GameState.boxX + GameState.boxWidth - GameState.dialogSlide - GameState.sprites[4].width(1) / 2, sy2);
                }
            }
        }
        } // dialogSlide == 0
        } // else (dialogSlide != 0)
        if (GameState.dialogState == 3 && GameState.speaker.isFinished()) {
            if (GameState.state == 59) {
                BoardSetup.playSoundEvent(23);
                GameState.panelState = 2;
            }
            if (GameState.nextDialogText != null) {
                // The current text is dropped before the queued one is shown, and the reveal
                // restarts from 0.
                GameState.dialogText = null;
                String msg = GameState.nextDialogText;
                GameState.nextDialogText = null;
                GameState.revealedChars = 0;
                GameState.showDialog(msg, 0, 0, GameState.pendingBoxX, GameState.pendingBoxY, GameState.pendingBoxWidth, GameState.pendingBoxHeight, GameState.pendingAnchor, GameState.pendingLines);
            }
            GameState.dialogState = 0;
            GameState.dialogTimer = 0;
            GameState.randomInt(1, 3);
        }
    }

	private static void drawTargetGrid() {
		BoardSetup.clearScreen();
		drawTitleBar();
		if (GameState.showHud) {
			GameState.sprites[61].drawFrame(GameState.graphics, 0, 103, 261, 0, 0, 0);

			GameState.sprites[61].drawFrame(GameState.graphics, 27 + GameState.cardSymbols[GameState.uniqueCard], 103 + Assets.offsets[0], 271 + Assets.offsets[1] - 10, 0, 0,
					0);
		}
		if (GameState.showHud) {
			GameState.drawHeading("" + GameState.getText(511), 35, false);
			// Randomly highlight a tile
			if (GameState.frameCounter % 10 == 0) {
				// The retry loop ends only when it finds a tile whose timer is 0, so count must be
				// larger than the number of tiles still highlighted.
				int cRand = GameState.randomInt(0, GameState.count);
				// Pick again while the tile is already highlighted
				while (GameState.timers[cRand] > 0)
					cRand = GameState.randomInt(0, GameState.count);
				// Set tile as being timed highlighted
				GameState.timers[cRand] = 15;

			}
			int i = 0;
			for (i = 0; i < GameState.count; i++) {
				if (GameState.timers[i] > 0) {
					GameState.timers[i]--;
				}
				// Draw the actual icons in a grid layout
				if (GameState.count == 12 && GameState.result == 0 && GameState.timers[i] > 0) {
					// Timers fall by one per call, so a highlight blinks: values above 9 or at 4
					// and below show frame 89, and 5 to 9 show frame 0.
					int frame = GameState.timers[i] > 9 || GameState.timers[i] <= 4 ? 89 : 0;
					GameState.sprites[61].drawFrame(GameState.graphics, frame, GameState.originX + 45 * (i % GameState.columns),
							GameState.originY + 45 * (i / GameState.columns), 0, 0, 0);
				} else {
					// Tile background
					GameState.sprites[61].drawFrame(GameState.graphics, 0, GameState.originX + 45 * (i % GameState.columns),
							GameState.originY + 45 * (i / GameState.columns), 0, 0, 0);
					// frameState runs 0 to 15: above 7 uses the frame 30 further on, and the value
					// mod 8 picks an x,y pair from Assets.offsets and is passed as the draw
					// argument. For frameState 10 that is offsets 4 and 5 with argument 2.
					GameState.sprites[61]
							.drawFrame(GameState.graphics,
									27 + GameState.cardSymbols[i] + (GameState.frameState[i] > 7 ? 1 : 0) * 30,
									GameState.originX + 45 * (i % GameState.columns)
											+ Assets.offsets[(GameState.frameState[i] % 8) << 1],
									GameState.originY + 45 * (i / GameState.columns)
											+ Assets.offsets[(GameState.frameState[i] % 8) << 1 | 1],
									GameState.frameState[i] % 8, 0, 0);
					// Before the result (0) tiles are crossed out against the player's pick, after it
					// against the correct tile.
					if (GameState.result == 0) {
						// Cross out every tile except the chosen one
						if (GameState.selectedTarget >= 0 && i != GameState.selectedTarget) {
							GameState.sprites[61].drawFrame(GameState.graphics, 88, GameState.originX + 45 * (i % GameState.columns), GameState.originY	+ 45 * (i / GameState.columns), 0, 0, 0);
						}
					} else {
						// Cross out every tile except the correct one
						if (GameState.selectedTarget >= 0 && i != GameState.uniqueCard) {
							GameState.sprites[61].drawFrame(GameState.graphics, 88, GameState.originX + 45 * (i % GameState.columns), GameState.originY + 45 * (i / GameState.columns), 0, 0, 0);
						}
					}
				}
				// Draw the cursor if neccessary
				if (i == GameState.cursor) {
					GameState.sprites[61].drawFrame(GameState.graphics, 90, GameState.originX + 45 * (i % GameState.columns), GameState.originY + 45 * (i / GameState.columns), 0, 0, 0);
				}
			}
		}
		drawTimer(-1);
	}

	private static int getSlotWidth(int id) {
		// A negative id gets a fixed width of 12 without touching sprite 65.
		if (id < 0) return 12;
		return GameState.sprites[65].width(id);
	}

	/**
	 * Reset the screen draw flags
	 */
	public static void restorePauseKey() {
		if (GameState.showHud) {
			BoardSetup.releaseSprite(0, 45);
		}
		BoardSetup.setSoftkeys(25, -1);
		GameState.exitPending = false;
	}

	/**
	 * Activates selected menu
	 */
	public static void updateSelectSoftkey() {
		// The top bit of the current entry's flags chooses the menu to open.
		if ((GameState.itemsCopy[GameState.selected] & 0x80000000) == 0) {
			BoardSetup.setSoftkeys(4, 0);
		} else {
			BoardSetup.setSoftkeys(-1, 0);
		}
	}

	public static void handleBirthDateInput() {
		int yearLimit = getCurrentYear();
		int monthLimit = currentMonth() + 1;
		int dayLimit = ActionControl.getDayOfMonth();
		if (GameState.isKeyPressed(14) || GameState.isKeyPressed(2)) {
			GameState.dateField = (GameState.dateField + 1) % 3;
			BoardSetup.playSoundEvent(13);
		}
		if (GameState.isKeyPressed(8) || GameState.isKeyPressed(1)) {
			// Adding 2 mod 3 steps back one field without going negative, so field 0 goes to 2.
			GameState.dateField = (GameState.dateField + 2) % 3;
			BoardSetup.playSoundEvent(13);
		}
		if (GameState.isKeyPressed(10) || GameState.isKeyPressed(3)) {
			if (GameState.dateField < 3 && GameState.dateField >= 0) {
				// Year only steps down while above yearLimit - 100 and only steps up while below
				// yearLimit; day and month step freely and are wrapped further down.
				if (GameState.dateField != 2 || GameState.dateValues[2] > yearLimit - 100) {
					GameState.dateValues[GameState.dateField]--;
					BoardSetup.playSoundEvent(13);
				}
			}
		}
		if (GameState.isKeyPressed(12) || GameState.isKeyPressed(4)) {
			if (GameState.dateField < 3 && GameState.dateField >= 0) {
				if (GameState.dateField != 2 || GameState.dateValues[2] < yearLimit) {
					GameState.dateValues[GameState.dateField]++;
					BoardSetup.playSoundEvent(13);
				}
			}
		}
		if (GameState.isKeyPressed(18)) {
			BoardSetup.playSoundEvent(23);
			if (BoardSetup.isFirstRun()) {
				BoardSetup.resetLevel();
				countEvent();
			}
			GameState.nextScreen = 4;
			// Bit 4 of saveData 1041 marks that this screen was confirmed before, so every confirm
			// after the first goes to screen 5 instead of 4.
			if ((GameState.saveData[1041] & 4) == 4) {
				GameState.nextScreen = 5;
			}
			GameState.saveData[1041] |= 4;
			// Copies all ten digit slots into saveData 1030 to 1039, including slots 2 and 5,
			// which this method never sets.
			for (int i = 0; i < 10; i++) {
				GameState.saveData[i + 1030] = (byte) GameState.dateDigits[i];
			}
			if (GameState.readByte(GameState.saveData, 1406) == 0) {
				GameState.writeByte(GameState.saveData, 1406, (byte) 1);
			}
			BoardSetup.syncStats(true);
			if (!BoardSetup.isSlotActive(13))
				BoardSetup.setScreen(84);
			else {
				GameState.showDialog(654, 0, 80, 227, 130, 66, 0, 7);
				BoardSetup.setSoftkeys(-1, -1);
			}
		}
		if (GameState.isKeyPressed(19)) {
			BoardSetup.setScreen(61);
		}
		int limit = 12;
		int day = GameState.dateValues[0];
		int month = GameState.dateValues[1];
		int year;
		// Year is clamped to the hundred years ending at yearLimit, and in that last year months
		// past monthLimit are not allowed; month and day then wrap around rather than clamp, so
		// stepping down from 1 lands on the upper limit.
		if ((year = GameState.dateValues[2]) < yearLimit - 100) {
			year = yearLimit - 100;
		} else if (year > yearLimit) {
			year = yearLimit;
		}
		if (year == yearLimit) {
			limit = monthLimit;
		}
		if (month > limit) {
			month = 1;
		}
		if (month < 1) {
			month = limit;
		}
		limit = BoardSetup.daysInMonth(year, month);
		if (year == yearLimit && month == monthLimit) {
			limit = dayLimit;
		}
		if (day > limit) {
			day = 1;
		}
		if (day < 1) {
			day = limit;
		}
		GameState.dateValues[0] = day;
		GameState.dateValues[1] = month;
		GameState.dateValues[2] = year;
		// Digits layout is month in 0 and 1, day in 3 and 4, and year in 6 to 9, so day 25 gives
		// digits 2 and 5; slots 2 and 5 are not written here.
		GameState.dateDigits[3] = day / 10;
		GameState.dateDigits[4] = day % 10;
		GameState.dateDigits[0] = month / 10;
		GameState.dateDigits[1] = month % 10;
		GameState.dateDigits[6] = year / 1000;
		GameState.dateDigits[7] = year % 1000 / 100;
		GameState.dateDigits[8] = year % 100 / 10;
		GameState.dateDigits[9] = year % 10;
	}

	/**
	 * Works out the current affinity levels Stores the result in the ratings
	 * array Ranges 0 (low) to 3 (high)
	 */
	public static void updateAffinityLevels() {
		// A fresh array each call, so a category no branch sets stays 0, such as bonus above 2.
		GameState.ratings = new int[4];
		int skill = GameState.correctCount + GameState.wrongCount;
		// Work out where we are in the timer
		int index = 1;
		// Only type 3 levels pick a column set by timeLeft: below 33 uses columns 1 to 3, 33 to 65
		// uses 4 to 6, and the rest 7 to 9. For timeLeft 40, low, med and high come from columns
		// 4, 5 and 6.
		if (GameState.skillTable[GameState.levelIndex][0] == 3) {
			if (GameState.timeLeft < 33) {
				index = 1;
			} else if (GameState.timeLeft >= 33 && GameState.timeLeft < 66) {
				index = 4;
			} else {
				index = 7;
			}
		}
		// Perfect
		int highSkill = scaleRounded(GameState.skillTable[GameState.levelIndex][index + 3 - 1], GameState.accuracy,
				50);
		// High
		int medSkill = scaleRounded(GameState.skillTable[GameState.levelIndex][index + 2 - 1], GameState.accuracy,
				50);
		// Med
		int lowSkill = scaleRounded(GameState.skillTable[GameState.levelIndex][index + 1 - 1], GameState.accuracy,
				50);
		// Combined
		if (skill >= highSkill && GameState.score >= 90) {
			GameState.ratings[0] = 3;
		} else if (skill >= medSkill && GameState.score >= 75
				|| (skill < highSkill && skill >= medSkill && GameState.score >= 90)) {
			GameState.ratings[0] = 2;
		} else if (skill >= lowSkill && GameState.score >= 50
				|| (skill < medSkill && skill >= lowSkill && GameState.score >= 65)) {
			GameState.ratings[0] = 1;
		} else {
			GameState.ratings[0] = 0;
		}
		// SCORE
		if (GameState.score >= 90) {
			GameState.ratings[1] = 3;
		} else if (GameState.score >= 75) {
			GameState.ratings[1] = 2;
		} else if (GameState.score >= 50) {
			GameState.ratings[1] = 1;
		} else {
			GameState.ratings[1] = 0;
		}
		// Score alone cannot earn the top rating while skill is below the medium band.
		if (skill < medSkill && GameState.ratings[1] == 3) {
			GameState.ratings[1] = 2;
		}
		// LIVES
		if (GameState.maxCombo >= 10
				|| (GameState.maxCombo == GameState.correctCount && GameState.maxCombo >= highSkill)) {
			GameState.ratings[2] = 3;
		} else if (GameState.maxCombo >= 5) {
			GameState.ratings[2] = 2;
		} else if (GameState.maxCombo <= 1) {
			GameState.ratings[2] = 0;
		} else if (GameState.maxCombo < 5) {
			GameState.ratings[2] = 1;
		}
		// BONUS
		if (GameState.bonus == 2) {
			GameState.ratings[3] = 3;
		} else if (GameState.bonus == 1) {
			GameState.ratings[3] = 1;
		} else if (GameState.bonus <= 0) {
			GameState.ratings[3] = 0;
		}
		if (skill < medSkill && GameState.ratings[3] == 3) {
			GameState.ratings[3] = 2;
		}

	}

	/**
	 * Show the given text message
	 *
	 * @param String
	 *            message The text to show
	 */

	public static void showMessage(String message) {
		String text = BoardSetup.fillPlaceholders(message);
		int slot = -1;
		// We can specify the slot to use in the message text so pull this
		// out here
		if (text != null && text.startsWith("&&")) {
			// A message may begin with "&&" and two digits, so "&&07Hello" gives slot 7 and text
			// "Hello". A shorter or non-numeric prefix makes substring or parseInt throw.
			slot = Integer.parseInt(text.substring(2, 4));
			text = text.substring(4, text.length());
		}
		// Ignore if the message is the same
		if (GameState.lastMessage != null && GameState.lastMessage.equals(text)) {
			return;
		}
		GameState.lastMessage = null;
		GameState.pendingText = null;
		GameState.showDialog(text, GameState.msgX, GameState.msgY, GameState.msgW, GameState.msgH,
				GameState.msgPad, GameState.msgLines);
		// With no slot prefix the slot is reset to -1. With a prefix, messageSlot takes its slot.
		if (slot < 0) {
			// Default the message slot
			GameState.messageSlot = -1;
		} else {
			GameState.messageSlot = slot;
		}
		// Position the frame sprite around the text
		if (GameState.state == 63 || GameState.state == 64 || GameState.state == 74) {
			// More than 6 lines uses anchor 33, exactly 6 uses 36, 4 or 5 uses 0, and 3 or fewer
			// uses 24. The frame drawn is anchor + 1.
			if (GameState.msgLines > 6) {
				GameState.anchor = 33;
			} else if (GameState.msgLines > 5) {
				GameState.anchor = 36;
			} else if (GameState.msgLines > 3) {
				GameState.anchor = 0;
			} else {
				GameState.anchor = 8 | 16;
			}
			GameState.cursorSprite.setAnimation(GameState.anchor + 1, -1);
			int[] bounds = new int[4];
			GameState.sprites[10].getFrameBounds(GameState.anchor + 1, 0,
					0, bounds, 0, true);
			// Centres the frame on the text box, taking bounds[2] and bounds[3] as the frame width
			// and height. A frame 100 wide around text 80 wide starts 10 left of msgX.
			GameState.cursorSprite.x = GameState.msgX
					- (bounds[2] - GameState.msgW) / 2;

			GameState.cursorSprite.y = GameState.msgY
					- (bounds[3] - GameState.msgH) / 2;
		}
	}

	private static void drawRowMarkers() {
		for (int i = 0; i < GameState.columns; i++) {
			// Markers are spaced barW + 20 apart, and marker i uses frame 4 + i.
			GameState.sprites[56].drawFrame(GameState.graphics, 4 + i, GameState.blockX + i * (GameState.blockWidth
					+ 20), 280, 0, 0, 0);

		}
	}

	public static void updateStateLevels() {
		GameState.stateLevel = GameState.baseStateLevel;
		GameState.stateLimit = GameState.baseStateLevel;
		boolean inFuturePast = (GameState.stateType == 2);
		boolean cantSave = (GameState.stateType == 5);
		// Types 2 and 3 use level 2 with limit 7, and type 5 overrides both with 6 and 8. Only
		// stateLevel is capped at 6, and stateLimit is left as set.
		if (inFuturePast || GameState.stateType == 3) {
			GameState.stateLevel = 2;
			GameState.stateLimit = 7;
		}
		if (cantSave) {
			GameState.stateLevel = 6;
			GameState.stateLimit = 8;
		}
		if (GameState.stateLevel > 6) {
			GameState.stateLevel = 6;
		}
	}

	/**
	 * Controls the options toggle setting
	 */
	public static void handleToggleKeys() {
		GameState.updateMenuLayout(true, 22);
		BoardSetup.updateMenu(22, GameState.optionIndex);
		if (GameState.isKeyPressed(5)
				|| GameState.isKeyPressed(18)) {
			// Only the low 28 bits are compared, so the top bits of the flags do not affect which
			// toggle applies.
			if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 0xC9) {
				if (GameState.musicEnabled) {
					GameState.musicEnabled = false;
					BoardSetup.stopAllSounds();
				} else {
					GameState.musicEnabled = true;
					ActionControl.playMusic(9, 1);
				}
			} else if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 0x395) {
				if (GameState.soundEnabled) {
					GameState.soundEnabled = false;
				} else {
					// Turning sound on clears what is playing and then plays sound 23 as
					// confirmation.
					GameState.soundEnabled = true;
					BoardSetup.stopAllSounds();
					BoardSetup.playSoundEvent(23);
				}
			}
		}
		if (GameState.isKeyPressed(19)) {
			BoardSetup.requestScreen(84);
		}
	}

	public static void initLevelData(int id, int[] indices, int folder) {
		GameState.levelActive = true;
		GameState.currentFolder = folder;
		GameState.activeEntry = -1;

		GameState.entitySprites = new Sprite[indices.length];
		GameState.slotData = new short[indices.length + indices.length][];
		// Loop existing data
		for (int i = 0; i < GameState.spriteFrames[folder].length; i++) {
			// Only entries tagged 0xCF are restored. Column 18 holds the slot, and column 19 holds
			// a preset id or -2 for raw data.
			if (GameState.spriteFrames[folder][i][0] == 0xCF) {
				short slot = GameState.spriteFrames[folder][i][18];
				GameState.slotData[slot] = GameState.spriteFrames[folder][i];
				// Not set to a preset entity so just restore the raw data
				if (GameState.slotData[slot][19] == -2)
					BoardSetup.updateSlotSprite(slot, GameState.slotData[slot], -1);
				else
					// Restore a preset entity data
					BoardSetup.updateSlotSprite(slot, GameState.slotData[slot],
							GameState.slotData[slot][19]);
			}
		}
		// Selection state is reset after the restore loop so no earlier selection carries over
		// into the new level.
		GameState.activeSlot = -1;
		GameState.activeTarget = -1;
		GameState.activeAction = -1;
		GameState.currentIdx = -1;
	}

	/**
	 * Finds the index storing the given flags value
	 */
	public static int findIndexByCode(int flags) {
		int index = 0;
		for (int i = 0; i < GameState.codeTable.length; i++) {
			// Returns the first row whose column 9 matches. With no match it returns 0, which a
			// caller cannot tell apart from a match in row 0.
			if (GameState.codeTable[i][9] == flags) {
				index = i;
				break;
			}
		}
		return index;
	}


	public static void handleModeSelect() {
		int key;
		if (((key = GameState.getKeyCode()) == 3)
				|| key == 4) {
			// Either horizontal key flips between the two modes, 0 and 1.
			GameState.selectedMode = (GameState.selectedMode + 1) % 2;
			BoardSetup.playSoundEvent(13);
		}
		// Select
		if ((key == 5 || key == 18)) {
			BoardSetup.playSoundEvent(23);
			// Bit 2 of saveData 1041 records that a mode was chosen, and saveData 1029 stores the
			// mode itself.
			GameState.saveData[1041] |= 2;
			// Store the mode selection
			GameState.saveData[1029] = (byte) GameState.selectedMode;
			if (!BoardSetup.isFirstRun()) {
				BoardSetup.syncStats(true);
			}
			BoardSetup.setScreen(62);
		}
		if (GameState.isKeyPressed(19)) {
			BoardSetup.setScreen(60);
		}
	}

	/**
	 * Checks whether the game timer has run out
	 */
	public static boolean checkTimeout() {
		boolean inTimeWarning = false;
		// Fires one step before elapsed reaches timeLimit, and only in timer mode 1. It returns
		// true once and then restarts the count from 0.
		if (GameState.elapsed + 1 >= GameState.timeLimit
				&& GameState.timerMode == 1) {
			if (GameState.levelType == 7) {
				BoardSetup.setScreen(10);
			} else {
				BoardSetup.requestScreen(10);
			}
			// Restart the countdown
			GameState.elapsed = 0;
			inTimeWarning = true;
		}
		return inTimeWarning;
	}

	public static void drawTitleBar() {
		// Draw the title bar and then the text underneath
		GameState.sprites[9].setPalette(0);
		GameState.sprites[9].drawFrame(GameState.graphics, 21, 0, 0, 0, 0, 0);
		BoardSetup.drawScrollingText("" + GameState.getText(Assets.titles[GameState.levelIndex]), 5, 6, 74, 21, 0);
	}

	/**
	 * Gets the proper text for the operator
	 *
	 * @param int op The operator type
	 *
	 * @return The textual representation
	 */
	public static String operatorSymbol(int op) {
		if (op == 0) {
			return "+";
		}
		if (op == 1) {
			return "-";
		}
		if (op == 2) {
			return "*";
		}
		if (op == 3) {
			return "/";
		}
		// Any code outside 0 to 3 gives an empty string.
		return "";
	}

	/**
	 * Handle input events for the grid screens
	 */
	public static void handleGridInput() {
		if (GameState.exitPending) {
			restorePauseKey();
		}
		if (GameState.needsReset) {
			initBoard();
			prepareItems();
			restorePauseKey();
			GameState.needsReset = false;
		}
		accumulateTime();
		// Move the cursor around the grid, diagonals included
		if (GameState.isKeyPressed(2)) {
			if (GameState.cursor + GameState.columns < GameState.count) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor += GameState.columns;
			}
		} else if (GameState.isKeyPressed(1)) {
			if (GameState.cursor - GameState.columns >= 0) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor -= GameState.columns;
			}
		} else if (GameState.isKeyPressed(3)) {
			// Left and right step through the index, so they wrap to the previous or next row.
			// Only one direction is handled per call.
			if (GameState.cursor > 0) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor--;
			}
		} else if (GameState.isKeyPressed(4)) {
			if (GameState.cursor < GameState.count - 1) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor++;
			}
		} else if (GameState.isKeyPressed(7)) {
			if (GameState.cursor - GameState.columns - 1 >= 0 && GameState.cursor % 3 != 0) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor -= GameState.columns + 1;
			}
		} else if (GameState.isKeyPressed(9)) {
			if (GameState.cursor - GameState.columns + 1 >= 0 && GameState.cursor % 3 < 2) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor -= GameState.columns - 1;
			}
		} else if (GameState.isKeyPressed(13)) {
			if (GameState.cursor + GameState.columns - 1 < GameState.count && GameState.cursor % 3 != 0) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor += GameState.columns - 1;
			}
		} else if (GameState.isKeyPressed(15)) {
			if (GameState.cursor + GameState.columns + 1 < GameState.count && GameState.cursor % 3 < 2) {
				BoardSetup.playSoundEvent(13);
				GameState.cursor += GameState.columns + 1;
			}
		}
		if (GameState.isKeyPressed(5)) {
			GameState.selectedTarget = GameState.cursor;
		}
		// A tile has been chosen
		if (GameState.selectedTarget >= 0) {
			if (GameState.selectedTarget == GameState.uniqueCard) {
				GameState.result = 1;
				BoardSetup.requestScreen(9);
			} else {
				GameState.result = -1;
				BoardSetup.requestScreen(9);
			}
		}
		if (ActionControl.hasTimedOut()) {
			BoardSetup.requestScreen(10);
		}

	}



	/** Returns true if the current screen is a menu screen
	 *
	 */
	public static boolean isMenuScreen() {
		if (GameState.state == 58
				|| GameState.state == 60
				|| GameState.state == 61
				|| GameState.state == 62
				|| GameState.state == 87 || GameState.state == 70
				|| GameState.state == 65
				|| GameState.state == 63
				|| GameState.state == 64
				|| GameState.state == 75 || GameState.state == 5
				|| GameState.state == 6
				|| GameState.state == 4 || GameState.state == 2 ) {
			return true;
		}

		return false;
	}

	/**
	 * Draws a menu of items on the screen
	 */
	private static void drawItemList(int x, int y) {
		// Draw the menu items
		int size = GameState.items.length;
		for (int i = 0; i < size; i++) {
			int yPos = y + i * 40 - 5;
			if (GameState.state == 63) {
				yPos -= 25;
				GameState.sprites[9].setPalette(0);
				if (i == GameState.selected) {
					GameState.drawSprite(9, 11, x,
							yPos + 9);
				} else {
					GameState.drawSprite(9, 10, x,
							yPos + 9);
				}
			}
			BoardSetup.drawText("" + GameState.getText(GameState.items[i]), x, yPos, 4112);
		}
	}

	private static void drawSelectionMarks() {
		int totals[] = new int[4];
		// Sum up the row values of each group
		for (int l = 0; l < 4; l++) {
			for (int z = 0; z < GameState.groupCount; z++) {
				totals[l] += GameState.groupSizes[z][l + 1];
			}
		}
		// Draw the current selection
		for (int m = 0; m < 4; m++) {
			if (GameState.buildMode == 2
					|| GameState.slotFree[m] != 0) {
				for (int n = 0; n < GameState.usedSlots[m].length; n++) {
					// Skip unselected items
					if (GameState.usedSlots[m][n] != 1) {
						continue;
					}
					// In build mode 2, a selected item in a group with a zero flag is skipped when
					// its frame equals column 0 of the current row.
					if (GameState.buildMode == 2
							&& (GameState.slotFree[m] != 0
									|| (GameState.slotFree[m] == 0 && GameState.markValues[m][n] != GameState.groupSizes[GameState.specialGroup][0]))) {
						GameState.drawSprite(68, 0 + GameState.markValues[m][n],
								GameState.markPositions[n << 1] + Assets.markOffsetX[m],
								GameState.markPositions[(n << 1) + 1] + Assets.markOffsetY[m]);
					}
					else if (GameState.buildMode != 2) {
						GameState.drawSprite(68, 0 + GameState.markValues[m][n],
								GameState.markPositions[n << 1] + Assets.markOffsetX[m],
								GameState.markPositions[(n << 1) + 1] + Assets.markOffsetY[m]);
					}
				}
			}
		}
	}

	private static void drawTwoPanels() {
		BoardSetup.clearScreen();
		BoardSetup.showStatusText(false, 108);
		// Draw the mode selection boxes
		for (int n = 0; n < 2; n++) {
			int xPos = 73 + n * 100;
			GameState.sprites[15].setPalette(n == 1 ? 4 : 2);
			GameState.drawSprite(15, 2, xPos, 98 + 32);
			GameState.drawSprite(13, n, xPos, 98 + 32);
			// Draw the box around the selected mode
			if (n == GameState.selectedMode) {
				GameState.graphics.setColor(0xFCFCFC);
				// Two nested rectangles make a border two pixels thick around the selected mode.
				GameState.graphics.drawRect(40 + n * 100, 99, 66, 61);
				GameState.graphics.drawRect(40 + n * 100 + 1, 100, 64, 59);
			}
		}
		runFrame();
	}

	/**
	 * Reads a little-endian 16-bit value
	 */
	static int readShort(byte[] data, int offset) {
		// The low byte is masked and the high byte is not, so the result is signed 16-bit. Bytes
		// 0x34,0x12 give 0x1234, and bytes 0x00,0xFF give -256.
		return data[offset + 1] << 8 | data[offset] & 0xff;
	}

	public static void drawAnimation(int sheet, int anim, long time, int x, int y) {
		GameState.drawAnimation(sheet, anim, time, x, y, Sprite.FRAME_TIME);
	}


	private static void drawRevealGrid() {
		// Centres the board on a 240 pixel width, so a board of 200 starts at x 20.
		int xStart = (240 - GameState.boardWidth) >> 1;
		int cellCount = (GameState.cols * GameState.rows);
		int lineY = GameState.boardWidth + GameState.colGap;
		int rowHeight = GameState.cellSize + GameState.colGap;
		int cellWidth = GameState.cellSize + GameState.rowGap;
		GameState.cursorX = GameState.originX + (GameState.cursor % GameState.rows) * cellWidth;
		GameState.cursorY = GameState.originY + lineY + (GameState.cursor / GameState.rows) * rowHeight;
		BoardSetup.clearScreen();
		drawTitleBar();
		if (GameState.showHud) {
			// Two-row grids sit 10 pixels higher, and the cursor is drawn 20 pixels lower to
			// match.
			int yPos = GameState.originY + (GameState.cols == 2 ? 0 : 10);
			int xPos = xStart;
			for (int i = 0; i < 9; i++) {
				BoardSetup.drawMarker(xPos + (i % 3) * (GameState.tileWidth + 3),
						yPos + (i / 3) * (GameState.tileWidth + 3), true);
			}
			for (int j = 0; j < cellCount; j++) {
				BoardSetup.drawSpriteGrid(GameState.positions[j], GameState.originX + (j % GameState.rows)
						* cellWidth, GameState.originY + lineY + (j / GameState.rows) * rowHeight,
						GameState.revealed[j]);
			}
		}
		if (GameState.showHud) {
			GameState.sprites[1].drawFrame(
					GameState.graphics,
					11,
					GameState.cursorX + 14,
					GameState.cursorY + (GameState.cols == 2 ? 20 : 0), 0, 0, 0);
		}
		// Draw the hilight tile if available
		if (GameState.showHud) {
			GameState.drawHeading("" + GameState.getText(525), 35, false);
			// Check some delayed hint hilight
			if (GameState.hintIndex >= 0 && GameState.hintIndex < cellCount) {
				BoardSetup.drawSpriteGrid(GameState.positions[GameState.hintIndex], GameState.originX + (GameState.hintIndex % GameState.rows)
						* cellWidth, GameState.originY + lineY + (GameState.hintIndex / GameState.rows) * rowHeight, true);
			}
		}
		drawTimer(-1);
	}

  public static void drawSeparator(int top, int height) {
    GameState.graphics.setColor(16777215);
    // Each side of the band gets a white line, then a black line, outside the filled area.
    GameState.graphics.drawLine(0, top - 1, 240, top - 1);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(0, top - 2, 240, top - 2);
    // Later checks override earlier ones, so the palette 0 cases below take precedence.
    if (GameState.paletteFlag == 0 && (GameState.inGameFlag == 11 || GameState.inGameFlag == 17
        || GameState.inGameFlag == 29 || GameState.state == 4)) {
      GameState.graphics.setColor(Assets.colors[7]);
    } else {
      GameState.graphics.setColor(Assets.colors[GameState.paletteFlag]);
    }
    if (GameState.paletteFlag == 7 && GameState.gameState == 2
        && (GameState.inGameFlag == 11 || GameState.inGameFlag == 5 || GameState.inGameFlag == 15)) {
      GameState.graphics.setColor(Assets.colors[0]);
    }
    if (GameState.state == 68 && GameState.stateStackTop > 0
        && GameState.stateStack[GameState.stateStackTop - 1] == 2 || GameState.state == 75) {
      GameState.graphics.setColor(Assets.colors[0]);
    }
    GameState.graphics.fillRect(0, top, 240, height);
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawLine(0, top + height, 240, top + height);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(0, top + 1 + height, 240, top + 1 + height);
  }

  public static void drawSaveSlots() {
    // eight slots laid out in two rows of four
    for (int slot = 0; slot < 8; ++slot) {
      // Only the last two digits of the year are kept; 2007 becomes 7 and is shown as "07" below.
      short year = (short) (GameState.readShort(GameState.saveData, 1632 + (slot << 1)) % 100);
      byte month = GameState.saveData[slot + 1648];
      byte day = GameState.saveData[slot + 1656];
      byte icon = GameState.saveData[slot + 1664];
      // Slots are placed 62 pixels apart across and 73 pixels apart down.
      int column = slot % 4;
      int row = slot / 4;
      if (slot == GameState.selectionFlag) {
        GameState.sprites[28].drawFrame(GameState.graphics, 1, 2 + column * 62, 15 + row * 73, 0, 0, 0);
      } else {
        GameState.sprites[28].drawFrame(GameState.graphics, 0, 2 + column * 62, 15 + row * 73, 0, 0, 0);
      }
      // A slot whose date and icon bytes are all zero is drawn as empty.
      if (year == 0 && month == 0 && day == 0 && icon == 0) {
        GameState.sprites[28].drawFrame(GameState.graphics, 4, 10 + column * 62, 23 + row * 73, 0, 0, 0);
      } else {
        GameState.sprites[28].setPalette(0);
        GameState.sprites[28].drawFrame(GameState.graphics, icon + 5, 10 + column * 62, 23 + row * 73, 0, 0, 0);
        String label;
        // A missing template is treated as the text "null", as string concatenation would do.
        String text = BoardSetup.replaceFirst(BoardSetup.replaceFirst((label = GameState.getText(602)) == null ? "null"
            : label, "[D]", "" + day), "[M]", "" + month);
        if (year < 10) {
          text = BoardSetup.replaceFirst(text, "[Y]", "0" + year);
        } else {
          text = BoardSetup.replaceFirst(text, "[Y]", "" + year);
        }
        BoardSetup.drawText(text, 2 + column * 62 + 25, 15 + row * 73 + 48 + 4, 17);
      }
    }

    GameState.sprites[28].setPalette(2);
    if (GameState.focusedElement - 700 == 8 && GameState.blinkTick % 10 < 6
        && GameState.cursorIndex == GameState.chosenOption
        || GameState.selectionFlag == 8) {
      GameState.sprites[28].drawFrame(GameState.graphics, 1, 95, 162, 0, 0, 0);
    }

    if (GameState.selectionFlag == 8) {
      GameState.sprites[28].drawFrame(GameState.graphics, 30, 95, 162, 0, 0, 0);
    } else {
      GameState.sprites[28].drawFrame(GameState.graphics, 29, 95, 162, 0, 0, 0);
    }

    GameState.sprites[28].setPalette(0);
    int pendingSlot;
    if ((pendingSlot = getPendingSlot()) >= 0) {
      GameState.sprites[28].drawFrame(GameState.graphics, 5 + pendingSlot, 103, 170, 0, 0, 0);
      short pendingYear = (short) (GameState.readShort(GameState.saveData, 1686) % 100);
      byte pendingMonth = GameState.saveData[1688];
      byte pendingDay = GameState.saveData[1689];
      String label;
      String template = BoardSetup.replaceFirst(BoardSetup.replaceFirst((label = GameState.getText(602)) == null
          ? "null"
          : label, "[D]", "" + pendingDay), "[M]", "" + pendingMonth);
      String pendingText;
      if (pendingYear < 10) {
        pendingText = BoardSetup.replaceFirst(template, "[Y]", "0" + pendingYear);
      } else {
        pendingText = BoardSetup.replaceFirst(template, "[Y]", "" + pendingYear);
      }
      BoardSetup.drawText(pendingText, 120, 220, 17);
    } else {
      GameState.sprites[28].drawFrame(GameState.graphics, 4, 103, 170, 0, 0, 0);
    }

  }

  public static boolean tryUnlockAchievement(int index) {
    if (GameState.gameState == 4 && isReady() || GameState.gameState == 2) {
      return false;
    } else {
      int playCount = GameState.readInt(GameState.saveData, 1189 + (index << 2));
      // This reads the same per-entry play counter that evaluateResult increments. Marking code
      // index + 1000 makes it fire only once per entry, at 25 plays or more.
      if (!BoardSetup.containsCode(index + 1000) && playCount >= 25) {
        BoardSetup.awardUnlock(index + 1000);
        return true;
      } else {
        return false;
      }
    }
  }

  public static void shuffleArrays() {
    int length = GameState.enemyTypes.length;

    int swapped;
    int target;
    for (int index = 0; index < length; ++index) {
      // Each position swaps with a random position anywhere in the array, so an element may move
      // more than once.
      target = GameState.randomInt(0, length);
      swapped = GameState.enemyTypes[index];
      GameState.enemyTypes[index] = GameState.enemyTypes[target];
      GameState.enemyTypes[target] = swapped;
    }

    length = GameState.enemyShapes.length;

    for (int index = 0; index < length; ++index) {
      target = GameState.randomInt(0, length);
      swapped = GameState.enemyShapes[index];
      GameState.enemyShapes[index] = GameState.enemyShapes[target];
      GameState.enemyShapes[target] = swapped;
    }

  }

  private static int drawTextLine(String text, String label, int y, int labelY, int value, int margin,
      int lineGap, int style, boolean withValue) {
    return GameState.drawTextLine(text, label, y, labelY, value, false, margin, lineGap, style, withValue);
  }

  public static int getPendingSlot() {
    // The slot is stored offset by 10, so a stored value under 10 reads as negative, meaning no
    // pending slot.
    return GameState.saveData[1685] - 10;
  }

  // value * scale / 50, rounded half up
  private static int scaleRounded(int value, int scale, int max) {
    int result = value * scale / 50;
    // Adds one when the dropped remainder is at least half of 50. For example, 3 * 25 = 75 gives 1
    // with remainder 25, so the result is 2. Division truncates toward zero, so a negative product
    // is never bumped.
    if (value * scale - result * 50 >= 25) {
      ++result;
    }
    return result;
  }

  public static void evaluateResult() {
    int weightedSum = 0;
    int topCount = 0;
    int zeroCount = 0;
    int twoCount = 0;
    int oneCount = 0;

    // count how many scores fall on each grade
    for (int index = 0; index < GameState.ratings.length; ++index) {
      // With bonusFlag set, the fourth score counts as a one-grade whatever its value. It never
      // adds to the top, two or zero counts, but it still adds to weightedSum below.
      if (GameState.bonusFlag && index == 3) {
        if (GameState.ratings[index] == 3) {
          ++oneCount;
        } else if (GameState.ratings[index] == 2) {
          ++oneCount;
        } else if (GameState.ratings[index] == 1) {
          ++oneCount;
        } else if (GameState.ratings[index] == 0) {
          ++oneCount;
        }
      } else if (GameState.ratings[index] == 3) {
        ++topCount;
      } else if (GameState.ratings[index] == 2) {
        ++twoCount;
      } else if (GameState.ratings[index] == 1) {
        ++oneCount;
      } else if (GameState.ratings[index] == 0) {
        ++zeroCount;
      }

      weightedSum += GameState.ratings[index] * GameState.ratingWeights[index];
    }

    // round the weighted average to a band
    byte band;
    // rank is weightedSum * 256 / 5, so every 5 points of weighted sum is one band step: a sum of
    // 5 gives 256, 10 gives 512 and 15 gives 768. The band boundaries sit halfway between these,
    // at 128, 384, 640 and 896.
    int rank = (weightedSum << 8) / 5;
    if (rank < 128) {
      band = 0;
    } else if (rank - 256 >= 128) {
      if (rank - 512 < 128) {
        band = 2;
      } else if (rank - 768 < 128) {
        band = 3;
      } else {
        band = 1;
      }
    } else {
      band = 1;
    }

    // Ranks run from 0 (best) to 6, and rank 0 needs all four scores at the top grade.
    if (topCount == 4) {
      GameState.resultRank = 0;
    } else if (band == 3) {
      GameState.resultRank = 1;
    } else if (band != 2 && twoCount < 3) {
      if (band != 1 && oneCount < 3) {
        if (band == 0) {
          if (zeroCount == 2) {
            GameState.resultRank = 5;
          } else {
            GameState.resultRank = 6;
          }
        }
      } else if (zeroCount > 0) {
        GameState.resultRank = 4;
      } else if (twoCount >= 2) {
        GameState.resultRank = 2;
      } else {
        GameState.resultRank = 3;
      }
    } else if (topCount > 0) {
      if (topCount == 1 && zeroCount == 0 || topCount > 1) {
        GameState.resultRank = 1;
      } else {
        GameState.resultRank = 2;
      }
    } else {
      GameState.resultRank = 2;
    }

    // Rank 0 is kept only for four top scores.
    if (GameState.resultRank == 0 && topCount < 4) {
      GameState.resultRank = 1;
    }

    // Rank 0 or 1 needs at least one top score; without one the result drops to rank 2.
    if ((GameState.resultRank == 1 || GameState.resultRank == 0) && topCount == 0) {
      GameState.resultRank = 2;
    }

    // Each rank maps to a fixed score: ranks 0 and 1 give 13, then two less per rank, down to 3
    // for rank 6.
    if (GameState.resultRank == 1 || GameState.resultRank == 0) {
      GameState.resultScore = 13;
    }

    if (GameState.resultRank == 2) {
      GameState.resultScore = 11;
    }

    if (GameState.resultRank == 3) {
      GameState.resultScore = 9;
    }

    if (GameState.resultRank == 4) {
      GameState.resultScore = 7;
    }

    if (GameState.resultRank == 5) {
      GameState.resultScore = 5;
    }

    if (GameState.resultRank == 6) {
      GameState.resultScore = 3;
    }

    // In game state 4 the rank and score are set, but nothing is recorded to the save data.
    if (GameState.gameState == 4) {
      return;
    }
    int slot = ActionControl.getSlot();
    int entryIndex = BoardSetup.countEntriesBefore(GameState.levelIndex);
    if (GameState.gameState != 1) {
      // A lower rank is better, so the stored best for this entry only ever moves down.
      if (GameState.saveData[1051 + entryIndex * 3 + GameState.menuIndex] > GameState.resultRank) {
        GameState.saveData[1051 + entryIndex * 3 + GameState.menuIndex] = (byte) GameState.resultRank;
      }
    }

    if (GameState.gameState == 2) {
      ++GameState.saveData[419];
    }

    int playCount = GameState.readInt(GameState.saveData, 1189 + (entryIndex << 2));
    // firstClear is read before the count is written, so reaching 25 plays is acted on only once.
    byte firstClear = GameState.readByte(GameState.saveData, entryIndex + 1414);
    GameState.writeInt(GameState.saveData, 1189 + (entryIndex << 2), playCount + 1);

    int slotCount = GameState.readInt(GameState.saveData, 1357 + (slot << 2));
    GameState.writeInt(GameState.saveData, 1357 + (slot << 2), slotCount + 1);

    // remember the most played entry
    byte best = GameState.saveData[1682];
    int bestIndex = -1;
    int bestCount = 5;
    if (best >= 0) {
      bestCount = GameState.readInt(GameState.saveData, 1189 + (best << 2));
    }

    int offset;
    // Play counts are 42 ints from 1189 up to 1357. The stored favourite is replaced only by a
    // strictly higher count, so ties keep the earlier entry. With none stored, a new favourite
    // needs more than 5 plays.
    for (offset = 1189; offset < 1357; offset += 4) {
      if (bestCount < GameState.readInt(GameState.saveData, offset)) {
        bestIndex = (offset - 1189) / 4;
        bestCount = GameState.readInt(GameState.saveData, offset);
      }
    }

    if (bestIndex >= 0) {
      GameState.saveData[1682] = (byte) bestIndex;
    }

    // remember the most used slot
    if ((best = GameState.saveData[1683]) >= 0) {
      bestCount = GameState.readInt(GameState.saveData, 1357 + (best << 2));
    } else {
      // With no favourite slot stored, a slot needs more than 19 uses to become one.
      bestCount = 19;
    }

    bestIndex = -1;

    // There are eight slot counters, from 1357 up to 1389.
    for (offset = 1357; offset < 1389; offset += 4) {
      if (bestCount < GameState.readInt(GameState.saveData, offset)) {
        bestIndex = (offset - 1357) / 4;
        bestCount = GameState.readInt(GameState.saveData, offset);
      }
    }

    if (bestIndex >= 0) {
      GameState.saveData[1683] = (byte) bestIndex;
    }

    // On the play that brings the count to exactly 25, the values at 563 to 566 are copied into
    // this entry's record. The flag written at 1414 stops any later copy.
    if (playCount + 1 == 25) {
      if (firstClear == 0) {
        GameState.writeShort(GameState.saveData, 1456 + (entryIndex << 1), GameState.readShort(GameState.saveData, 563));
        GameState.writeByte(GameState.saveData, entryIndex + 1540, GameState.readByte(GameState.saveData, 565));
        GameState.writeByte(GameState.saveData, entryIndex + 1582, GameState.readByte(GameState.saveData, 566));
        GameState.writeByte(GameState.saveData, entryIndex + 1414, (byte) 1);
      }
    }

    // Game state 2 indexes rows 36 + difficulty instead of levelIndex; the tab check below uses
    // the same rows for tab 7.
    if (GameState.resultRank <= 1
        && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.saveData, 421
            + (GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.levelIndex) * 3 + GameState.menuIndex) == 0
        && GameState.earnedStars[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.levelIndex][GameState.menuIndex] == 0) {
      GameState.earnedStars[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.levelIndex][GameState.menuIndex] = 1;
      GameState.writeByte(GameState.saveData, 421
          + (GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.levelIndex) * 3 + GameState.menuIndex,
          (byte) GameState.earnedStars[GameState.gameState == 2 ? 36 + GameState.difficulty : GameState.levelIndex][GameState.menuIndex]);
      if (!GameState.newStarEarned) {
        GameState.newStarEarned = true;
      }
    }

    if (GameState.resultRank <= 1
        && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.saveData, 1407) == 0) {
      GameState.writeByte(GameState.saveData, 1407, (byte) 1);
    }

    // unlock the tab once every level in it is cleared on all three difficulties
    if (GameState.resultRank <= 1 && (GameState.gameState == 0 || GameState.gameState == 2)
        && GameState.readByte(GameState.saveData, 547 + GameState.slotIndex) == 0) {
      int allCleared = 1;
      int tab = GameState.slotIndex;

      // Each slotInfo row holds pairs, with the level in the second element. The scan stops at
      // the first level that is missing any of its three stages.
      tabSearch: for (int entry = 0; entry < GameState.slotInfo[tab].length / 2; ++entry) {
        int level = tab == 7 ? entry + 36 : GameState.slotInfo[tab][(entry << 1) + 1];

        for (int stage = 0; stage < 3; ++stage) {
          if (GameState.earnedStars[level][stage] == 0) {
            allCleared = 0;
            break tabSearch;
          }
        }
      }

      if (allCleared != 0) {
        GameState.tabUnlocked = true;
        GameState.unlockedTab = GameState.slotIndex;
        GameState.writeByte(GameState.saveData, 547 + GameState.slotIndex, (byte) 1);
      }
    }

    if (GameState.levelIndex == 8 && GameState.saveData[32] == 0 && GameState.scoreTotal > 0
        && GameState.scoreTotal <= 100) {
      GameState.saveData[32] = 1;
    }

    BoardSetup.syncStats(true);
  }

  public static void handleMenuInput() {
    if (!BoardSetup.isSlotActive(9)) {
      ActionControl.playMusic(9, 1);
    }

    if (GameState.isKeyPressed(19)) {
      // The first press of key 19 only plays a tone and clears onKeyCFirstTime; leaving takes a
      // second press.
      if (!GameState.onKeyCFirstTime) {
        BoardSetup.setPendingMode();
        GameState.scrollOffset = -280;
        return;
      } else {
        if (Effects.isSoundOn()) {
          ActionControl.postEvent(989, GameState.soundIndex);
        } else {
          ActionControl.postEvent(992, GameState.soundIndex);
        }

        GameState.onKeyCFirstTime = false;
      }
    } else if (GameState.isKeyPressed(18) && GameState.menuArmed) {
      GameState.menuArmed = false;
      if (!GameState.onKeyCFirstTime) {
        GameState.mode = 2;
        BoardSetup.queueAction(0);
        GameState.scrollOffset = -280;
        return;
      } else {
        if (Effects.isSoundOn()) {
          ActionControl.postEvent(989, GameState.soundIndex);
        } else {
          ActionControl.postEvent(992, GameState.soundIndex);
        }

        GameState.onKeyCFirstTime = false;
      }
    } else if (!GameState.isKeyPressed(4) && !GameState.isKeyPressed(12)) {
      if (GameState.isKeyPressed(10) || GameState.isKeyPressed(3)) {
        // Selection wraps at both ends, and an out-of-range index resets to 0.
        if (GameState.selectedItem > 0) {
          --GameState.selectedItem;
        } else {
          GameState.selectedItem = GameState.itemCount - 1;
        }
      }
    } else if (GameState.selectedItem < GameState.itemCount) {
      ++GameState.selectedItem;
      if (GameState.selectedItem >= GameState.itemCount) {
        GameState.selectedItem = 0;
      }
    } else {
      GameState.selectedItem = 0;
    }

    // Outside menuState, key 18 still plays the tone once on its first press.
    if (GameState.isKeyPressed(18) && GameState.onKeyCFirstTime) {
      if (Effects.isSoundOn()) {
        ActionControl.postEvent(989, GameState.soundIndex);
      } else {
        ActionControl.postEvent(992, GameState.soundIndex);
      }

      GameState.onKeyCFirstTime = false;
    }

  }

  public static void handleSelection() {
    int key;
    if ((key = GameState.getKeyCode()) == 3) {
      if (GameState.cursorIndex > 0) {
        --GameState.cursorIndex;
        BoardSetup.playSoundEvent(13);
      }
    } else if (key == 4) {
      // The cursor is clamped to 0..2 and does not wrap.
      if (GameState.cursorIndex < 2) {
        ++GameState.cursorIndex;
        BoardSetup.playSoundEvent(13);
      }
    } else if (key == 5 || key == 18) {
      BoardSetup.playSoundEvent(23);
      if (GameState.state == 91) {
        switch (GameState.cursorIndex) {
          case 0:
            GameState.helpMode = 0;
            break;
          case 1:
            GameState.helpMode = 1;
            break;
          case 2:
            GameState.helpMode = 2;
        }

        BoardSetup.queueAction(86);
      }

      if (GameState.state == 90) {
        switch (GameState.cursorIndex) {
          case 0:
            GameState.screenKind = 0;
            break;
          case 1:
            GameState.screenKind = 1;
            break;
          case 2:
            GameState.screenKind = 2;
        }

        BoardSetup.queueAction(88);
      }
    }

    if (key == 19) {
      BoardSetup.queueAction(93);
    }
  }

  public static void handleCommand(String code) {
    GameState.loadDataFile(code);
    if (code == "/2") {
      GameState.resultMode = 0;
    } else if (code == "/8") {
      GameState.resultMode = 1;
    }
  }

  public static void handleTextInput() {
    if (GameState.getKeyCode() != -1) {
      GameState.keyboardState = 1;
      GameState.lastKeyRow = GameState.keyRow;
      GameState.lastKeyColumn = GameState.keyColumn;
    }

    GameState.deletePressed = false;
    if (GameState.isKeyPressed(1)) {
      if (GameState.keyRow > 0) {
        BoardSetup.playSoundEvent(13);
        --GameState.keyRow;
      }
    }

    if (GameState.isKeyPressed(2)) {
      if (GameState.keyRow < GameState.keyRows - 1) {
        BoardSetup.playSoundEvent(13);
        ++GameState.keyRow;
      }

      // Moving down into the shorter last row pulls the column back to at most the delete cell
      // just past its end.
      if (GameState.keyRow == GameState.keyRows - 1 && GameState.keyColumn > GameState.keyLayout[GameState.keyRows - 1].length) {
        BoardSetup.playSoundEvent(13);
        GameState.keyColumn = GameState.keyLayout[GameState.keyRows - 1].length;
      }
    }

    if (GameState.isKeyPressed(3)) {
      if (GameState.keyColumn > 0) {
        BoardSetup.playSoundEvent(13);
        --GameState.keyColumn;
      }
    }

    if (GameState.isKeyPressed(4)) {
      // In the last row, moving right stops at the delete cell.
      if (GameState.keyColumn < GameState.keyColumns - 1
          && (GameState.keyRow != GameState.keyRows - 1 || GameState.keyColumn != GameState.keyLayout[GameState.keyRows - 1].length)) {
        BoardSetup.playSoundEvent(13);
        ++GameState.keyColumn;
      }
    }

    if (GameState.isKeyPressed(5) && !GameState.submitted) {
      GameState.keyboardState = 2;
      // the cell past the end of the last row acts as delete
      if (GameState.keyRow == GameState.keyRows - 1 && GameState.keyColumn == GameState.keyLayout[GameState.keyRows - 1].length) {
        GameState.deletePressed = true;
      }

      if (!GameState.deletePressed) {
        // The name holds at most six characters; at six, a new character replaces the last one.
        if (GameState.enteredText.length() >= 6) {
          trimLastChar();
        }

        GameState.enteredText = GameState.enteredText + GameState.keyLayout[GameState.keyRow][GameState.keyColumn];
        BoardSetup.playSoundEvent(23);
      }
    } else if (GameState.isKeyPressed(18) && GameState.enteredText.length() > 0) {
      // Submitting needs a non-empty name. Once submitted is set, further typing is ignored.
      GameState.submitted = true;
      saveEnteredName();
      BoardSetup.playSoundEvent(23);
      BoardSetup.queueAction(61);
    }

    // The delete is applied here, after input handling, and removes the last character.
    if (GameState.deletePressed) {
      GameState.deletePressed = false;
      BoardSetup.playSoundEvent(23);
      trimLastChar();
    }

    byte backAllowed = GameState.readByte(GameState.saveData, 1406);
    // Backing out is allowed only when the byte at 1406 is 1.
    if (GameState.isKeyPressed(19) && backAllowed == 1) {
      BoardSetup.playSoundEvent(23);
      BoardSetup.setPendingMode();
    }

  }

  /**
   * Tests a point against one rectangle given by two corners in any order, with edges included.
   * For example, corners (10,10) and (0,0) contain (0,5).
   */
  private static boolean pointInRect(int px, int py, int x1, int y1, int x2, int y2) {
    int width;
    if (x1 < x2) {
      width = x2 - x1;
    } else {
      width = x1 - x2;
      x1 = x2;
    }

    int height;
    if (y1 < y2) {
      height = y2 - y1;
    } else {
      height = y1 - y2;
      y1 = y2;
    }

    if (px >= x1 && px <= x1 + width && py >= y1 && py <= y1 + height) {
      return true;
    } else {
      return false;
    }
  }

  public static void updateFrame() {
    ++GameState.frameCounter;
    if (GameState.transitionFlag == 0) {
      GameState.loadDataFile(GameState.resultCode);
      // Skipping is ignored for the first 50 frames.
      if (GameState.frameCounter > 50 && (GameState.isKeyPressed(11) || GameState.isKeyPressed(5))) {
        // With lives left, a press restarts the frame count and starts the transition instead of
        // leaving.
        if (GameState.lifeCount > 0) {
          GameState.frameCounter = 0;
          BoardSetup.playSoundEvent(103);
          GameState.transitionFlag = 1;
          return;
        }

        GameState.menuArmed = true;
        if (GameState.onKeyCFirstTime) {
          showMessage(988, false);
        } else {
          BoardSetup.queueAction(73);
        }
      } else {
        BoardSetup.clearHud();
      }
    } else {
      if (!ActionControl.isAvailable(GameState.paletteFlag)) {
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
          BoardSetup.playSoundEvent(23);
          if (!isReady()) {
            GameState.menuArmed = true;
            if (GameState.onKeyCFirstTime) {
              showMessage(988, false);
            } else {
              BoardSetup.queueAction(73);
            }

            GameState.scrollOffset = -280;
            return;
          }
        }
      } else if (GameState.elapsedTicks > 3000) {
        // For the first 31 ticks after 3000, item 845 is shown, then 846.
        if (GameState.elapsedTicks - 3000 < 31) {
          GameState.showDialog(845, 0, 80, 227, 90, 66, 0, 7);
        } else {
          GameState.showDialog(846, 0, 80, 227, 90, 66, 0, 7);
        }
      } else {
        GameState.showDialog(654 + GameState.animOffset, 0, 80, 227, 90, 66, 0, 7);
      }

    }
  }

    private static void drawState() {
        BoardSetup.clearScreen();
        GameState.sprites[9].drawFrame(GameState.graphics, 21, 0, 0, 0, 0, 0);
        BoardSetup.drawText(String.valueOf(GameState.getText(831)), 15, 6, 4096);
        if (GameState.screenMode == 10 || GameState.screenMode == 12) {
            GameState.drawSprite(9, 22, 0, 0);
            // Rounds run 0..8. Rounds 0..7 show as "1/8" to "8/8", and round 8 shows text 2601
            // instead.
            if (GameState.round < 8) {
                BoardSetup.drawText(GameState.round + 1 + "/" + 8, 200, 6, 4096);
            } else {
                BoardSetup.drawScrollingText(String.valueOf(GameState.getText(2601)), 200, 6, 74, 21, 16);
            }
            GameState.sprites[29].drawFrame(GameState.graphics, 2, 3, 35, 0, 0, 0);
            GameState.sprites[29].drawFrame(GameState.graphics, 3, 3, 115, 0, 0, 0);
            int choice;
            for (int row = 0; row < 3 && (choice = row + GameState.listScroll) < GameState.optionOrder.length; row++) {
                // In mode 12 the selected choice is skipped here and drawn last, after the list, so
                // it sits on top. At round 8 it stays in the list.
                if (GameState.screenMode != 12 || GameState.selectedChoice != choice || GameState.round == 8) {
                    if (GameState.cursor != choice || GameState.screenMode == 12) {
                        GameState.sprites[29].drawFrame(GameState.graphics, 0, 7, 130 + row * 47, 0, 0, 0);
                    } else {
                        GameState.sprites[29].drawFrame(GameState.graphics, 1, 7, 130 + row * 47, 0, 0, 0);
                    }
                    // Each text set spans 6 ids: the base id is used by prepareText and the
                    // options follow it. substring(1) drops each option text's first character.
                    // For textSet 2 and choice value 3, the id is 2050 + 12 + 1 + 3 = 2066.
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + (GameState.textSet * 6) + 1 + GameState.optionOrder[choice])).substring(1), 4, 130 + (row * 47), 200, 50, 3, 2);
                    drawClipped(-10, -7);
                }
            }
            if (GameState.listScroll >= 1) {
                drawAnimation(4, 0, GameState.screenValues[GameState.stateStackTop], 120, 127);
            }
            // The down arrow appears only while more than 3 choices remain below scrollOffset.
            if (GameState.listScroll < GameState.optionOrder.length - 3) {
                drawAnimation(4, 1, GameState.screenValues[GameState.stateStackTop], 120, 273);
            }
            if (GameState.screenMode == 12) {
                if (GameState.pointerVisible) {
                    GameState.sprites[29].drawFrame(GameState.graphics, 4, 3, 115, 0, 0, 0);
                }
                if (GameState.round != 8) {
                    // The selected row's y is 130 + 47 * (selectedChoice - listScroll), its
                    // place among the visible rows.
                    GameState.sprites[29].drawFrame(GameState.graphics, 0, 7, 130 + (47 * (GameState.selectedChoice - GameState.listScroll)), 0, 0, 0);
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + (GameState.textSet * 6) + 1 + GameState.optionOrder[GameState.selectedChoice])).substring(1), 4, 130 + (47 * (GameState.selectedChoice - GameState.listScroll)), 200, 50, 3, 2);
                    drawClipped(-10, -7);
                }
            }
            GameState.graphics.setClip(5, 25, 72, 87);
            GameState.pointerMoving = false;
            GameState.pointerX = 6;
            GameState.pointerY = -153;
            GameState.drawSpeaker(false, GameState.pointerX, GameState.pointerY);
            ActionControl.resetClip();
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
                GameState.sprites[29].drawFrame(GameState.graphics, 5, 6, 27, 0, 0, 0);
                GameState.sprites[29].drawFrame(GameState.graphics, 6, 6, 185, 0, 0, 0);
            }
            if (GameState.screenMode != 15) {
                if (GameState.askMode || GameState.describeMode) {
                    // Slot texts come in pairs: 848 + 2*slot is the name and 849 + 2*slot is the
                    // description. Slot 3 uses 854 and 855.
                    BoardSetup.drawText(String.valueOf(GameState.getText(848 + (getPendingSlot() << 1))), 120, 35, 8208);
                } else {
                    BoardSetup.drawText(String.valueOf(GameState.getText(848 + (GameState.currentSlot << 1))), 120, 35, 8208);
                }
            }
            if (GameState.screenMode == 15) {
                drawSeparator(38, 30);
                GameState.drawSprite(9, 19, 120, 228);
            }
            if (GameState.screenMode == 11) {
                GameState.sprites[34].setPalette(1);
                GameState.sprites[34].drawFrame(GameState.graphics, 0, 115, 125, 0, 0, 0);
                GameState.sprites[34].setPalette(0);
                // While slideStep is positive, the layers show only on frames where frameCounter %
                // 10 > 4. slideStep drops only on those visible frames.
                if (GameState.slideStep == 0 || (GameState.slideStep > 0 && (GameState.frameCounter % 10) > 4)) {
                    if (GameState.slideStep > 0) {
                        GameState.slideStep--;
                    }
                    for (int layer = 0; layer < GameState.slotFrames[GameState.currentSlot].length; layer++) {
                        GameState.sprites[34].drawFrame(GameState.graphics, GameState.slotFrames[GameState.currentSlot][layer], 115, 125, 0, 0, 0);
                    }
                }
                GameState.drawTextBlock(String.valueOf(GameState.getText(849 + (GameState.currentSlot << 1))), 20, 208, 140, 88, 1, 3);
                GameState.tickLimit = GameState.tick + 1;
            } else if (GameState.screenMode == 15) {
                if (GameState.stageTimer > 16) {
                    if (GameState.countPhase == 1) {
                        BoardSetup.drawText(String.valueOf(GameState.getText(987)), 120, 45, 4112);
                        // The score is kept in tenths: it counts up by 5 to the target, then by 1
                        // up to the limit, then back down by 6 and snaps to the target. Only
                        // displayedScore / 10 is shown. For a result score of 50, the target is
                        // 500 and the limit 600, so the shown number climbs past 50 to 60 and
                        // settles back on 50.
                        int target = ActionControl.playerLevel() * 10;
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
                                if (!BoardSetup.isSlotActive(11)) {
                                    BoardSetup.playSoundEvent(11);
                                }
                            } else if (limit > GameState.displayedScore) {
                                GameState.displayedScore++;
                                if (!BoardSetup.isSlotActive(11)) {
                                    BoardSetup.playSoundEvent(11);
                                }
                            } else {
                                GameState.countingUp = false;
                                GameState.countingDown = true;
                                GameState.stopSound(11);
                                BoardSetup.playSoundEvent(24);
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
                            requestRedraw();
                        }
                        drawAnimation(14, 1, GameState.screenValues[GameState.stateStackTop], 120, 125);
                        drawCenteredGlyphs(("" + GameState.displayedScore / 10).getBytes(), 120, 220, 2);
                    } else if (GameState.countPhase >= 2) {
                        BoardSetup.drawText(String.valueOf(GameState.getText(987)), 120, 45, 4112);
                        GameState.sprites[14].drawFrame(GameState.graphics, 7, 120, 125, 0, 0, 0);
                        drawCenteredGlyphs(("" + GameState.displayedScore / 10).getBytes(), 120, 220, 2);
                        if (GameState.stageTimer >= 200) {
                            GameState.countPhase = 3;
                        }
                    }
                } else {
                    drawAnimation(14, 1, GameState.screenValues[GameState.stateStackTop], 120, 125);
                    drawCenteredGlyphs(("" + GameState.displayedScore / 10).getBytes(), 120, 220, 2);
                    // The intro text is hidden on one frame out of every 30, when stageTimer % 30
                    // is 29.
                    if (GameState.stageTimer % 30 < 29) {
                        BoardSetup.drawText(String.valueOf(GameState.getText(613)), 120, 45, 4112);
                    }
                    GameState.countingUp = true;
                    GameState.countingDown = false;
                    // The bonus is applied once. The stageTimer > 16 check above sends every frame
                    // after stageTimer 16 to the counting branch, so this branch never runs again. Meters at 990 or above
                    // are left untouched. The others are raised by bonus * 10 and clamped to
                    // 0..990.
                    if (GameState.stageTimer >= 16) {
                        GameState.countPhase = 1;
                        GameState.bonus = GameState.randomInt(1, 4);
                        for (int meter = 0; meter < GameState.skillLevels.length; meter++) {
                            if (GameState.skillLevels[meter] < 990) {
                                GameState.skillLevels[meter] = GameState.skillLevels[meter] + (GameState.bonus * 10);
                                if (GameState.skillLevels[meter] > 990) {
                                    GameState.skillLevels[meter] = 990;
                                }
                                if (GameState.skillLevels[meter] < 0) {
                                    GameState.skillLevels[meter] = 0;
                                }
                            }
                        }
                    }
                }
                GameState.stageTimer++;
                if (GameState.countPhase >= 3) {
                    GameState.drawBlinkingPrompt(355);
                }
            } else {
                drawGrid();
                if (!GameState.dialogOpen) {
                    if (GameState.askMode) {
                        GameState.showDialog(BoardSetup.replaceFirst(String.valueOf(GameState.getText(840)), "?", String.valueOf(GameState.getText(848 + (getPendingSlot() << 1)))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else if (GameState.describeMode) {
                        GameState.showDialog(String.valueOf(GameState.getText(849 + (getPendingSlot() << 1))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else if (GameState.prefixMode) {
                        GameState.showDialog(String.valueOf(GameState.getText(1006)) + " " + String.valueOf(GameState.getText(848 + (getPendingSlot() << 1))), 0, 0, 20, 208, 140, 88, 1, 3);
                    } else {
                        GameState.showDialog(BoardSetup.replaceFirst(String.valueOf(GameState.getText(840)), "?", String.valueOf(GameState.getText(848 + (GameState.currentSlot << 1)))), 0, 0, 20, 208, 140, 88, 1, 3);
                    }
                }
            }
            GameState.pointerMoving = false;
            GameState.pointerX = -4;
            GameState.pointerY = 15;
            GameState.graphics.setClip(6, 190, 229, 130);
            if (GameState.screenMode != 15) {
                GameState.drawSpeaker(true, GameState.pointerX, GameState.pointerY);
            }
            ActionControl.resetClip();
            if (GameState.popup != null && GameState.screenMode != 15) {
                runFrame();
            }
            if (GameState.screenMode != 15) {
                GameState.drawBlinkingPrompt(355);
            }
        } else if (GameState.screenMode == 13) {
            prepareText(2050 + GameState.textSet * 6);
            drawClipped(0, 0);
            // rows slide in from alternating sides
            for (int row = 0; row < 5; row++) {
                // Even rows enter from the left and odd rows from the right. The offset is 480 *
                // slideStep / 5, so step 5 puts a row 480 px out and step 0 puts it at x = 12.
                GameState.sprites[29].drawFrame(GameState.graphics, 0, 12 + (row % 2 == 0 ? -1 : 1) * 480 * GameState.slideStep / 5, 130 + row * 47, 0, 0, 0);
            }
            if (GameState.round > 0 && GameState.pointerVisible) {
                // The pointer moves from 0 at step 5 to -110 at step 0. Mode 14 runs the same path
                // in reverse.
                GameState.pointerX = -110 * (5 - GameState.slideStep) / 5;
                GameState.pointerY = 0;
                GameState.drawSpeaker(false, GameState.pointerX, GameState.pointerY);
            }
        } else if (GameState.screenMode == 14) {
            prepareText(2050 + GameState.textSet * 6);
            drawClipped(0, 0);
            for (int row = 0; row < GameState.optionOrder.length; row++) {
                // The selected row is animated only when the first byte of its text 2350 +
                // textSet*5 + selectedChoice is not 36. Otherwise it slides off like the others.
                if (GameState.selectedChoice == row && String.valueOf(GameState.getText(2350 + GameState.textSet * 5 + GameState.selectedChoice)).getBytes()[0] != 36) {
                    // The kept row moves between its list position and y = 95. For row 1 this is
                    // 95 + 82 * slideStep / 5: 177 at step 5 and 95 at step 0.
                    int rowY = 95 + (130 + row * 47 - 95) * GameState.slideStep / 5;
                    GameState.sprites[29].drawFrame(GameState.graphics, 0, 12, rowY, 0, 0, 0);
                    GameState.drawTextBlock(String.valueOf(GameState.getText(2050 + GameState.textSet * 6 + 1 + GameState.optionOrder[row])).substring(1), 4, rowY, 200, 50, 3, 2);
                    drawClipped(0, 0);
                } else {
                    GameState.sprites[29].drawFrame(GameState.graphics, 0, 12 + (row % 2 == 0 ? -1 : 1) * 480 * (5 - GameState.slideStep) / 5, 130 + row * 47, 0, 0, 0);
                }
            }
            if (GameState.pointerVisible) {
                GameState.pointerX = -110 * GameState.slideStep / 5;
                GameState.pointerY = 0;
                GameState.drawSpeaker(false, GameState.pointerX, GameState.pointerY);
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
        if (GameState.levelProgress < 33) {
            GameState.rateLow = 80;
            GameState.rateHigh = 80;
            count = 2;
        } else if (GameState.levelProgress < 66) {
            GameState.rateLow = 50;
            GameState.rateHigh = 70;
            count = 3;
        } else {
            GameState.rateLow = 30;
            GameState.rateHigh = 60;
            count = 4;
        }
        GameState.cardCount = count;
        GameState.cardOffsetX = new int[GameState.cardCount];
        GameState.cardOffsetY = new int[GameState.cardCount];
        GameState.cardValues = new int[GameState.cardCount];
        GameState.swapPair = new int[2];
        GameState.swapPaths = new int[2][6];
        for (int lane = 0; lane < GameState.cardValues.length; lane++) {
            GameState.cardValues[lane] = lane;
            GameState.cardOffsetY[lane] = -50;
        }
        GameState.timeLimit = 10;
        GameState.baseCount = 4;
        GameState.swapsLeft = 2 + GameState.randomInt(0, 3);
        GameState.winningCard = GameState.randomInt(0, GameState.cardCount);
        GameState.lastTime = 0L;
        // -1 means no lane is active yet.
        GameState.chosenCard = -1;
    }

    public static int measureText(String text, int style) {
        // Rendering is turned off so drawText only measures. It must be turned back on before
        // returning, or all later text would stay invisible.
        GameState.textEnabled = false;
        // An unlimited width keeps the text on one line, so lastTextWidth is its full width.
        GameState.drawText(text, 0, 0, style, Integer.MAX_VALUE);
        GameState.textEnabled = true;
        return GameState.lastTextWidth;
    }

    private static void drawBirthDateEntry() {
        BoardSetup.clearScreen(0);
        showScore(109);
        // This centres frame 6 of sprites[9] on the 240 px wide screen.
        int left = (240 - GameState.sprites[9].width(6)) >> 1;
        int right = 240 - left;
        int valueX = right - 40;
        for (int row = 0; row < 3; row++) {
            int rowY = 40 + (row * 45);
            GameState.drawMenuRow(rowY, false);
            if (GameState.dateField == row) {
                GameState.drawMenuRow(rowY, true);
            }
            String str = "" + GameState.dateValues[row];
            if (row == 1) {
                // Month values are 1-based; month 1 maps to text 77.
                str = String.valueOf(GameState.getText(77 + GameState.dateValues[1] + (-1)));
            }
            BoardSetup.drawText(String.valueOf(GameState.getText(row + 617)), left + 25, rowY + 10, 0);
            BoardSetup.drawText(str, valueX, rowY + 10, 4112);
            if (GameState.dateField == row) {
                int arrowY = 36 + (row * 45);
                int currentYear = getCurrentYear();
                int currentMonth = currentMonth() + 1;
                int currentDay = ActionControl.getDayOfMonth();
                // The left arrow is hidden at the lower bounds. The year must not be currentYear -
                // 100. In the current year, the month row is locked in January, and the day row is
                // locked in the current month when currentDay is 1.
                if ((GameState.dateField != 2 || GameState.dateValues[2] != currentYear - 100) && ((GameState.dateField != 1 || GameState.dateValues[2] != currentYear || currentMonth != 1) && (GameState.dateField != 0 || GameState.dateValues[2] != currentYear || GameState.dateValues[1] != currentMonth || currentDay != 1))) {
                    drawAnimation(35, 6, 0L, 1, arrowY);
                }
                // The same as the left arrow, except that the year's upper bound is currentYear
                // itself.
                if ((GameState.dateField != 2 || GameState.dateValues[2] != currentYear) && ((GameState.dateField != 1 || GameState.dateValues[2] != currentYear || currentMonth != 1) && (GameState.dateField != 0 || GameState.dateValues[2] != currentYear || GameState.dateValues[1] != currentMonth || currentDay != 1))) {
                    drawAnimation(35, 7, 0L, 185, arrowY);
                }
            }
        }
        runFrame();
        if (GameState.dialogOpen) {
            GameState.drawBlinkingPrompt(355);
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
                    GameState.graphics.setClip(9, 0, visible, 320);
                    // The long label scrolls across the clip with a period of visible + labelWidth
                    // frames. With a value 60 px wide, visible is 167, and a 200 px label repeats
                    // every 367 frames.
                    BoardSetup.drawText(label, 8 + (visible - (GameState.frameCounter % (visible + labelWidth))), y - GameState.scrollShift, 1);
                } else {
                    BoardSetup.drawText(label, 8, y - GameState.scrollShift, 1);
                }
                // The clip must be reset before the value is drawn, or the value would be clipped
                // out with the label.
                GameState.graphics.setClip(0, 0, 240, 320);
                BoardSetup.drawText(GameState.lineValues[index], 235, y - GameState.scrollShift, 33);
                y += 15;
            }
        }
        // A positive shift slides in the line after the window (first + 10) from below. A negative
        // shift slides in the line before it from above. Either shift moves 5 px per frame toward
        // 0.
        if (GameState.scrollShift > 0) {
            BoardSetup.drawText(String.valueOf(GameState.getText(GameState.lineTextIds[((GameState.lineTextIds.length + first) + 10) % GameState.lineTextIds.length])), 8, 175 - GameState.scrollShift, 1);
            BoardSetup.drawText(GameState.lineValues[((GameState.lineTextIds.length + first) + 10) % GameState.lineTextIds.length], 235, 175 - GameState.scrollShift, 33);
            GameState.scrollShift -= 5;
            if (GameState.scrollShift <= 0) {
                GameState.scrollShift = 0;
            }
        } else if (GameState.scrollShift < 0) {
            BoardSetup.drawText(String.valueOf(GameState.getText(GameState.lineTextIds[((first - 1) + GameState.lineTextIds.length) % GameState.lineTextIds.length])), 8, 10 - GameState.scrollShift, 1);
            BoardSetup.drawText(GameState.lineValues[((first - 1) + GameState.lineTextIds.length) % GameState.lineTextIds.length], 235, 10 - GameState.scrollShift, 33);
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
            switch (GameState.randomInt(0, 2)) {
                case 0:
                    cells[(y1 * 3) + x1] = -1;
                    break;
                case 1:
                    cells[(y2 * 3) + x2] = -1;
                    break;
            }
        } else if (mode >= 2) {
            int negatives = GameState.randomInt(1, 5);
            int positives = GameState.randomInt(1, 5);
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
                int other = GameState.randomInt(0, 9);
                int swap = cells[cell];
                cells[cell] = cells[other];
                cells[other] = swap;
            }
        }
        return cells;
    }

    public static int[] loadSlots(int column) {
        // saveData[99] holds the slot count. Each slot is a 12-byte record starting at 3 +
        // slot*12, with 6 columns 2 bytes apart.
        for (int slot = 0; slot < GameState.saveData[99]; slot++) {
            for (int col = 0; col < 6; col++) {
                // A column outside 0..5 leaves slotColumn unchanged. The same shared array is
                // returned and overwritten by every call.
                if (col == column) {
                    GameState.slotColumn[slot] = GameState.readShort(GameState.saveData, 3 + (slot * 12) + (col << 1));
                    break;
                }
            }
        }
        return GameState.slotColumn;
    }

    // Drops the objects of the last level, its cell pool and cells, before initLevelState sets up
    // the next one; each mini-game set-up builds its own again.
    public static void clearLevel() {
        GameState.actions = null;
        GameState.cells = null;
    }

    // State 5, the category cards: select and back soft keys, as in the sibling menus 4 and 6.
    public static void setCategorySoftkeys() {
        BoardSetup.setSoftkeys(4, 0);
    }

    // The card picked in the shell game (BoardSetup.updateState), numbered from 1: the number key
    // 1 to 9 (key codes 7 to 15) pressed this frame, 0 when none.
    public static int getSelectedSlot() {
        int key = GameState.getKeyCode();
        return key >= 7 && key <= 15 ? key - 6 : 0;
    }

    // Lays the shell game's cards out in a row across the screen; initGame has set cardCount and
    // placed them above their place, so that they drop in (cardState 0) before the shuffle.
    public static void layoutBoard() {
        GameState.cardSpacing = 240 / GameState.cardCount;
        GameState.cardStartX = GameState.cardSpacing >> 1;
        GameState.cardState = 0;
    }

    // True when node can be reached from the selected node over a link that is not used yet.
    // Node rows: [4..8] the neighbour ids, [9..13] the used flags of those links.
    public static boolean isLinked(int node) {
        for (int link = 0; link < 5; link++) {
            if (ActionControl.nodeIndexOf(GameState.nodes[GameState.selectedNode][link + 4]) == node
                    && GameState.nodes[GameState.selectedNode][link + 9] != 1) {
                return true;
            }
        }
        return false;
    }

    // The board of state 40 (updateSelection): every link of the graph, white once used. Node
    // rows: [0] id, [1] x, [2] y, [3] visited, [4..8] neighbour ids, [9..13] used flags.
    private static void drawLinks() {
        Graphics g = GameState.graphics;
        for (int node = 0; node < GameState.nodes.length; node++) {
            for (int link = 0; link < 5; link++) {
                int other = ActionControl.nodeIndexOf(GameState.nodes[node][link + 4]);
                if (other == -1) {
                    continue;
                }
                g.setColor(GameState.nodes[node][link + 9] == 1 ? 0xFCFCFC : 0x606060);
                g.drawLine(GameState.nodes[node][1], GameState.nodes[node][2], GameState.nodes[other][1], GameState.nodes[other][2]);
            }
        }
    }

    // The nodes of state 40 over its board, filled once visited; the selected node is drawn at
    // pulseSize percent.
    private static void drawNodes() {
        Graphics g = GameState.graphics;
        for (int node = 0; node < GameState.nodes.length; node++) {
            int size = node == GameState.selectedNode ? 20 * GameState.pulseSize / 100 : 20;
            g.setColor(0xFCFCFC);
            if (GameState.nodes[node][3] == 1) {
                g.fillArc(GameState.nodes[node][1] - (size >> 1), GameState.nodes[node][2] - (size >> 1), size, size, 0, 360);
            } else {
                g.drawArc(GameState.nodes[node][1] - (size >> 1), GameState.nodes[node][2] - (size >> 1), size, size, 0, 360);
            }
        }
    }

    // The header backdrop of BoardSetup.drawHeader in mode 5: a frame of a sheet at the top left,
    // where the other modes draw sheet 36.
    public static void drawBackdrop(int sheet, int frame) {
        GameState.drawSprite(sheet, frame, 0, 0);
    }

    // The two soft keys in the bottom corners, as paintScreen's footer draws them.
    public static void drawSoftKeys() {
        if (GameState.leftSoftkey != -1)
            GameState.drawSprite(GameState.leftSoftkey == 25 ? 9 : 33, GameState.leftSoftkey, 1, 320);
        if (GameState.rightSoftkey != -1)
            GameState.drawSprite(33, GameState.rightSoftkey, 239, 320);
    }

    // State 84 back on top (needsRefresh, a dialog over it declined): the dialog's list took the
    // menu's place, so the options are set up again, as the pause menu is (BoardSetup.startLevel).
    public static void reopenOptions() {
        openMenu();
        GameState.needsRefresh = false;
    }

    // The paged text of layer 18 (enterCollection): the text and its lines at the width of the
    // text pages (as state 75).
    public static void setText(String text) {
        GameState.cachedText = text;
        int[] layout = GameState.sprites[0].layoutText(text, 215, false);
        GameState.textLines = new String[layout[0]];
        for (int i = 0; i < layout[0]; i++) {
            GameState.textLines[i] = text.substring(layout[1 + 2 * i], layout[2 + 2 * i]);
        }
    }

    // The paged text back at its first line; with resetPage also at its first page.
    public static void resetScroll(boolean resetPage) {
        GameState.scrollRow = 0;
        if (resetPage) {
            GameState.pageIndex = 1;
        }
    }

    // Challenge (drawState modes 13 and 14): the question of text set baseId in the box above
    // the choices; its options are the ids after it.
    private static void prepareText(int baseId) {
        GameState.drawTextBlock(String.valueOf(GameState.getText(baseId)), 12, 40, 216, 70, 3, 4);
    }

    // State 69: the challenge's screen starts over at the choice list (drawState mode 10), round
    // 0, nothing chosen, slid or counted yet.
    public static void resetChallenge() {
        GameState.screenMode = 10;
        GameState.round = 0;
        GameState.listScroll = 0;
        GameState.cursor = 0;
        GameState.selectedChoice = 0;
        GameState.slideStep = 0;
        GameState.countPhase = 0;
        GameState.stageTimer = 0L;
        GameState.displayedScore = 0;
        GameState.bonus = 0;
        GameState.countingUp = false;
        GameState.countingDown = false;
    }

    // State 69, the challenge, by its screen (drawState): on 10, the choice list, up and down move
    // the cursor and select takes the row (12); on 12 select goes on to the next of the nine
    // questions, after the last to the result slot (11), then the score count-up (15, stepped by
    // the paint), the save slots (16) and the mascot's comment (74). The soft keys follow the
    // screen (enterPlayScreen); back from the pause menu the screen is set up again as it was.
    public static void updateChallenge() {
        if (GameState.roundStarting || GameState.needsRefresh) {
            GameState.roundStarting = false;
            enterPlayScreen();
            // The answers so far are the pending data that the pause menu keeps (enterState).
            if (GameState.pendingData == null) {
                GameState.pendingData = new byte[5];
            }
        }
        boolean select = GameState.isKeyPressed(5) || GameState.isKeyPressed(11);
        if (GameState.isKeyPressed(18) && GameState.leftSoftkey == 25) {
            // The pause key (soft key 25): its handler is not in the sources (stand-in).
            BoardSetup.openPauseMenu();
        } else if (GameState.screenMode == 10) {
            if (GameState.isKeyPressed(1) && GameState.cursor > 0 || GameState.isKeyPressed(2) && GameState.cursor < GameState.optionOrder.length - 1) {
                GameState.cursor += GameState.isKeyPressed(1) ? -1 : 1;
                // The three rows shown follow the cursor.
                GameState.listScroll = Math.max(Math.min(GameState.listScroll, GameState.cursor), GameState.cursor - 2);
                BoardSetup.playSoundEvent(13);
            }
            if (select) {
                BoardSetup.playSoundEvent(23);
                GameState.pendingData[GameState.optionOrder[GameState.cursor]]++;
                GameState.selectedChoice = GameState.cursor;
                GameState.screenMode = 12;
            }
        } else if (select && GameState.screenMode == 12) {
            if (GameState.round < 8) {
                GameState.round++;
                GameState.textSet = GameState.questionOrder[++GameState.questionIndex];
                GameState.cursor = 0;
                GameState.listScroll = 0;
                GameState.screenMode = 10;
            } else {
                // STAND-IN: how the answers make the result slot is not in the sources; it is the
                // option (0..4) chosen most often.
                GameState.currentSlot = 0;
                for (int slot = 1; slot < 5; slot++) {
                    if (GameState.pendingData[slot] > GameState.pendingData[GameState.currentSlot]) {
                        GameState.currentSlot = slot;
                    }
                }
                GameState.screenMode = 11;
                enterPlayScreen();
            }
        } else if (select && GameState.screenMode == 11) {
            GameState.screenMode = 15;
        } else if (select && GameState.screenMode == 15 && GameState.countPhase >= 3) {
            BoardSetup.recordDailyStats();
            GameState.screenMode = 16;
        } else if (select && GameState.screenMode == 16) {
            BoardSetup.queueAction(74);
        }
    }

    // State 45: of the two sheet-63 sprites the left one is the marker under the player and the
    // right one the player, standing (animation 1 + facing); updateMoveMode builds the first
    // path (needsReset).
    public static void setupPairSprites() {
        GameState.boardSprite = GameState.leftSprite;
        GameState.playerSprite = GameState.rightSprite;
        GameState.boardSprite.setAnimation(0, 1);
        GameState.playerSprite.setAnimation(1 + GameState.facing, -1);
        GameState.needsReset = true;
    }

    // State 40, a new round (updateSelection): one graph of the value list of data file 2, at
    // random. The list holds the graphs one after another: a node count n, then per node x, y and
    // five neighbour numbers (1..n, 0 for none). Node rows: [0] id (the number), [1] x, [2] y,
    // [3] visited, [4..8] neighbour ids (-1 for none), [9..13] the used flags of those links.
    public static void setupNodes() {
        int graphs = 0;
        for (int at = 0; at < GameState.tutorialValues.length; at += 1 + GameState.tutorialValues[at] * 7) {
            graphs++;
        }
        int at = 0;
        for (int pick = GameState.randomInt(0, graphs); pick > 0; pick--) {
            at += 1 + GameState.tutorialValues[at] * 7;
        }
        GameState.nodes = new int[GameState.tutorialValues[at]][14];
        at++;
        for (int node = 0; node < GameState.nodes.length; node++, at += 7) {
            GameState.nodes[node][0] = node + 1;
            GameState.nodes[node][1] = GameState.tutorialValues[at];
            GameState.nodes[node][2] = GameState.tutorialValues[at + 1];
            for (int link = 0; link < 5; link++) {
                int id = GameState.tutorialValues[at + 2 + link];
                GameState.nodes[node][link + 4] = id == 0 ? -1 : id;
            }
        }
        GameState.selectedNode = -1;
        GameState.result = 0;
    }

    // The target-card grid (handleGridInput, drawTargetGrid), a new board: the cursor on the first
    // card, no pick, no result and no card blinking.
    public static void prepareItems() {
        GameState.cursor = 0;
        GameState.selectedTarget = -1;
        GameState.result = 0;
        GameState.timers = new int[GameState.count];
    }

    // State 30: the 3x3, 4x4 or 5x5 board of sheet 60 (layoutLevel), frame 0-2 by size, cells
    // 37 px apart from labelX/labelY in the size's tile frames. The pattern is lit while it is
    // shown (phase 0), the marked cells in play, with the pointer on gridCursor.
    private static void paintPatternBoard() {
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded) {
            int width = GameState.gridSize == 9 ? 3 : GameState.gridSize == 16 ? 4 : 5;
            int tile = 3 + (width - 3) * 11;
            GameState.drawSprite(60, width - 3, GameState.boxX, GameState.boxY);
            for (int i = 0; i < GameState.gridSize; i++) {
                boolean lit = GameState.phase == 0 ? GameState.pattern[i] == 1 : GameState.marked[i] == 1;
                GameState.drawSprite(60, lit ? tile + 1 : tile, GameState.labelX + (i % width) * 37, GameState.labelY + (i / width) * 37);
            }
            if (GameState.phase == 1) {
                GameState.sprites[1].drawFrame(GameState.graphics, 11, GameState.labelX + (GameState.gridCursor % width) * 37 + 14, GameState.labelY + (GameState.gridCursor / width) * 37, 0, 0, 0);
            }
        }
        drawTimer(-1);
    }

    // State 24: the map of buildLevelMap, each row a frame of the mini-game's sheet: [1] the
    // frame, [2] x, [3] y.
    private static void paintLevelMap() {
        BoardSetup.clearScreen();
        drawTitleBar();
        if (GameState.loaded) {
            for (int row = 0; row < GameState.mapRows.length; row++) {
                GameState.drawSprite(GameState.slotTable[GameState.slotIndex], GameState.mapRows[row][1], GameState.mapRows[row][2], GameState.mapRows[row][3]);
            }
        }
        drawTimer(-1);
    }

    // States 17 and 47 have no board of their own in the sources: the frame that every
    // mini-game draws, title bar and timer.
    private static void paintBareBoard() {
        BoardSetup.clearScreen();
        drawTitleBar();
        drawTimer(-1);
    }

    // State 70, the final rating: the rating message that the set-up opened (showRating) in the
    // dialog box that runFrame animates, and the prompt.
    private static void paintRating() {
        BoardSetup.clearScreen();
        runFrame();
        GameState.drawBlinkingPrompt(355);
    }

    // State 22 (enterState): the wheel's round by levelProgress, one row of wheelLevels per band.
    public static void initWheelGame(int progress) {
        GameState.result = 0;
        startLevel(progress < 33 ? 0 : progress < 66 ? 1 : 2);
    }

    // STAND-IN for the updates of the mini-games 12, 13, 15, 23, 24 and 47 that the sources lack
    // (their rules are lost; the loop's switch names them): the round runs as the sibling updates
    // run theirs (soft keys restored on coming back, timers, time played) until the session's
    // time-out leads to 10; no answer can be given.
    public static void updateLostRound() {
        if (GameState.exitPending) {
            BoardSetup.finishTurn();
        }
        ActionControl.update();
        accumulateTime();
        if (ActionControl.hasTimedOut()) {
            BoardSetup.requestScreen(10);
        }
    }

    // State 49 (enterState): the shell game's first round, as its update builds a new one.
    public static void prepareBoard() {
        initGame();
        layoutBoard();
    }

    // State 2, the main menu: up and down move the cursor, a select key opens the state of the
    // chosen row (menuStates) unless the row is off (top bit, ActionControl.applyActions). The
    // loader's row (0) starts the test series (difficulty 1) with the loader in mode 5.
    public static void updateMainMenu() {
        BoardSetup.moveSelection();
        // The paint shows visibleCount (3) rows from rowBase: the cursor's row is the last of them
        // once it is past the first ones, as setItems places it.
        GameState.rowBase = 33 * Math.max(0, GameState.selected - (GameState.visibleCount - 1));
        if ((GameState.isKeyPressed(5) || GameState.isKeyPressed(18))
                && (GameState.itemsCopy[GameState.selected] & 0x80000000) == 0) {
            BoardSetup.playSoundEvent(23);
            GameState.savedSelection[0] = GameState.selected;
            if (GameState.menuStates[GameState.selected] == 0) {
                GameState.difficulty = 1;
                GameState.mode = 5;
            }
            BoardSetup.queueAction(GameState.menuStates[GameState.selected]);
        }
    }

    // State 5, the seven categories: left and right move the cursor, select opens the chosen
    // category's mini-games (state 4), back the main menu.
    public static void updateCategories() {
        if (GameState.isKeyPressed(3) || GameState.isKeyPressed(4)) {
            GameState.selected = (GameState.selected + (GameState.isKeyPressed(3) ? 6 : 1)) % 7;
            BoardSetup.playSoundEvent(13);
        }
        if (GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
            BoardSetup.playSoundEvent(23);
            GameState.slotIndex = GameState.selected;
            BoardSetup.queueAction(4);
        } else if (GameState.isKeyPressed(19)) {
            BoardSetup.queueAction(2);
        }
    }

    // State 4, the mini-games of a category: left and right move the cursor over its cards (the
    // soft keys follow it), select shows the chosen mini-game's instructions (66) where the card
    // is open (its select soft key shown, routeAfterSelect), back the categories.
    public static void updateGameList() {
        if (GameState.isKeyPressed(3) || GameState.isKeyPressed(4)) {
            GameState.selected = (GameState.selected + (GameState.isKeyPressed(3) ? GameState.levelCount - 1 : 1)) % GameState.levelCount;
            BoardSetup.playSoundEvent(13);
            BoardSetup.routeAfterSelect();
        }
        if ((GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) && GameState.leftSoftkey != -1) {
            BoardSetup.playSoundEvent(23);
            GameState.levelIndex = GameState.slotInfo[GameState.slotIndex][(GameState.selected << 1) + 1];
            BoardSetup.queueAction(66);
        } else if (GameState.isKeyPressed(19)) {
            BoardSetup.queueAction(5);
        }
    }

    // State 66, the instructions: a select key loads the mini-game (the loader in mode 3).
    public static void updateInstructions() {
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
            BoardSetup.playSoundEvent(23);
            GameState.mode = 3;
            BoardSetup.queueAction(0);
        }
    }

    // State 9, the answer over the mini-game: after a second, or on a select key, the mini-game
    // below comes back and builds its next round (needsReset).
    public static void updateFeedback() {
        if (GameState.stateTimer >= 1000L || GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
            GameState.result = 0;
            GameState.needsReset = true;
            BoardSetup.setPendingMode();
        }
    }

    // State 10, the session's results: once the prompt shows (3.8 s), a select key goes on to the
    // star rewards (87), or in the test series to message 98 and its next round.
    public static void updateResults() {
        if (GameState.stateTimer >= 3800L && (GameState.isKeyPressed(5) || GameState.isKeyPressed(11))) {
            BoardSetup.playSoundEvent(23);
            if (BoardSetup.canContinue()) {
                showMessage(98, false);
            } else {
                BoardSetup.queueAction(87);
            }
        }
    }

    // State 11, the pause menu over the mini-game (list on layer 9): select opens the sound
    // settings (row 202, state 85) or asks whether to quit (row 49, dialog 49); back goes on with
    // the game, which gives its soft key (25) back on exitPending. Back from 85 or the dialog, the
    // menu is set up again.
    public static void updatePauseMenu() {
        if (GameState.needsRefresh) {
            GameState.needsRefresh = false;
            BoardSetup.startLevel();
        }
        BoardSetup.updateMenu(9, GameState.frameTime);
        if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11) || GameState.isKeyPressed(18)) {
            if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 202) {
                BoardSetup.playSoundEvent(23);
                GameState.pendingActionType = 2;
                GameState.pendingActionArg = 85;
            } else if ((GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) == 49) {
                ActionControl.postEvent(49, 0);
            }
        } else if (GameState.isKeyPressed(19)) {
            GameState.exitPending = true;
            BoardSetup.setPendingMode();
        }
    }

    // State 92, the hub above the options (84) and the help (58): up and down move the cursor over
    // its two entries, select opens the chosen one (58 over the hub, as 58 looks back to 92), back
    // the main menu. Back from 58, the hub is set up again.
    public static void updateOptionsHub() {
        if (GameState.needsRefresh) {
            GameState.needsRefresh = false;
            GameState.resumeActivity();
        }
        if (GameState.isKeyPressed(1) && GameState.cursorIndex > 0) {
            GameState.cursorIndex--;
            BoardSetup.playSoundEvent(13);
        } else if (GameState.isKeyPressed(2) && GameState.cursorIndex < GameState.ACTIVITY_STATES.length - 1) {
            GameState.cursorIndex++;
            BoardSetup.playSoundEvent(13);
        }
        if (GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
            BoardSetup.playSoundEvent(23);
            if (GameState.ACTIVITY_STATES[GameState.cursorIndex] == 58) {
                GameState.pendingActionType = 2;
                GameState.pendingActionArg = 58;
            } else {
                BoardSetup.queueAction(GameState.ACTIVITY_STATES[GameState.cursorIndex]);
            }
        } else if (GameState.isKeyPressed(19)) {
            BoardSetup.queueAction(2);
        }
    }

    // State 75, the about pages: left and right turn the pages of 10 lines; back (the right soft
    // key, or the left one where the set-up shows it) leads to the options (84), as from 89.
    public static void updateAboutPages() {
        if (GameState.isKeyPressed(3) && GameState.pageIndex > 0) {
            GameState.pageIndex--;
            BoardSetup.playSoundEvent(13);
        } else if (GameState.isKeyPressed(4) && GameState.pageIndex < GameState.pageCount - 1) {
            GameState.pageIndex++;
            BoardSetup.playSoundEvent(13);
        }
        if (GameState.isKeyPressed(19) || (GameState.leftSoftkey != -1 && GameState.isKeyPressed(18))) {
            BoardSetup.requestScreen(84);
        }
    }

    // State 88, the statistics: on the charts (screenKind 0) left and right go round the bar chart
    // (page 6) and the six histories (pages 0-5), the bars growing in again; on the stat lines
    // (screenKind 2) up and down scroll a line, sliding (drawScroller), but not past a line
    // without a value (no favourite stored), which the slide would draw; back leads to the
    // records (90).
    public static void updateStatistics() {
        int lines = GameState.lineTextIds.length;
        if (GameState.screenKind == 0 && (GameState.isKeyPressed(3) || GameState.isKeyPressed(4))) {
            GameState.pageIndex = (GameState.pageIndex + (GameState.isKeyPressed(3) ? 6 : 1)) % 7;
            GameState.barOffset = 0;
            BoardSetup.playSoundEvent(13);
        } else if (GameState.screenKind == 2 && (GameState.isKeyPressed(1) || GameState.isKeyPressed(2))
                && GameState.lineValues[((GameState.subScreen - (GameState.isKeyPressed(1) ? 1 : 0)) % lines + lines) % lines] != null) {
            GameState.subScreen += GameState.isKeyPressed(1) ? -1 : 1;
            GameState.scrollShift = GameState.isKeyPressed(1) ? 15 : -15;
            BoardSetup.playSoundEvent(13);
        }
        if (GameState.isKeyPressed(19)) {
            BoardSetup.queueAction(90);
        }
    }

    // State 65, the mascot's greeting of a reward: once the prompt shows, a select key goes on as
    // the quiz does when no reward is queued: the closing message (73) with its soft key armed,
    // message 988 the first time.
    public static void updateGreeting() {
        if ((GameState.introStep != 0 || GameState.ticks > 70L)
                && (GameState.isKeyPressed(5) || GameState.isKeyPressed(11))) {
            BoardSetup.playSoundEvent(23);
            GameState.menuArmed = true;
            if (GameState.onKeyCFirstTime) {
                showMessage(988, false);
            } else {
                BoardSetup.queueAction(73);
            }
        }
    }
}
