import javax.microedition.lcdui.Graphics;

/**
 * Level start, map, timer, unlock popups and the tile grid; all state lives in the static fields
 * of GameState.
 */
public final class GameLogic {

	public static void startLevel() {

		setItems(0, GameState.levelValues, 3);
		GameState.levelTotal = 0;
		GameState.levelCount = 0;

		Effects.init(GloftBRC4.instance, GameState.levelName);

		if (!Effects.isSoundSupported())
			ActionControl.setAction(36, true);
		if (!Effects.isVibrationSupported())
			ActionControl.setAction(621, true);
		if (BoardSetup.isTouchMode()) {
			ActionControl.setAction(35, true);
			ActionControl.setAction(72, false);
			ActionControl.setAction(68, false);
		}

		// Applies only after every action flag above is set, so the sound, vibration and touch
		// overrides are all included.
		ActionControl.applyActions();

		BoardSetup.setMode(2);

		initLevelData(0, GameState.levelValues, 2);

		GameState.levelFinished = false;
		GameState.levelActive = true;
		GameState.levelPaused = false;

		// The hint softkey appears only on a fresh start, never on a resumed one, in selected mode
		// -1, game type 0 or screen 84.
		if ((GameState.selectedMode == -1 || GameState.gameType == 0) && !GameState.resumed
				|| GameState.currentScreen == 84 && !GameState.resumed) {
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

		BoardSetup.advanceScreen();

		drawTitleBar();

		if (GameState.mapVisible) {
			for (int i_283_ = 0; i_283_ < GameState.pathCount; i_283_++) {
				GameState.sprites[58].setPalette(i_283_);
				queueEffect(58, 7, 0L, GameState.pathIconX + GameState.pathIconSpacing * i_283_, GameState.pathIconY);
			}
		}

		drawTimer(-1);
		if (GameState.mapVisible) {
			GameState.drawTitle("", 240, false);

			drawTextBox("" + GameState.getText(505 + GameState.mapTitleIndex), "", 240, -1, 0, 0, 0, 0, false);

			GameState.drawTitle("" + GameState.getText(461), 35, false);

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
			for (int i = 0; i < GameState.pathCount; i++) {
				for (int j = 0; j < GameState.pathLengths[i]; j++) {
					GameState.sprites[58].setPalette(i);
					switch (GameState.pathSegments[i][j * 4 + 2]) {
					case 0:
						// The last segment of a path reads the type and frame of the segment
						// before it, choosing an end frame that joins that turn.
						if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==5) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 19
									|| GameState.pathSegments[i][(j-1)*4+3] == 20) {
								GameState.drawFrame(58, 12,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 13,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==4) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 15
									|| GameState.pathSegments[i][(j-1)*4+3] == 16) {
								GameState.drawFrame(58, 13,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 12,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else {
							// Frames run 12 to 14. For example, j=1 and tick 4 give 12 + 5 % 3 =
							// 14.
							GameState.drawFrame(58,
									12 + (j + GameState.animationTick) % 3,
									GameState.pathSegments[i][j * 4],
									GameState.pathSegments[i][j * 4 + 1]);
						}
						break;
					case 1:
						if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==6) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 27
									|| GameState.pathSegments[i][(j-1)*4+3] == 28) {
								GameState.drawFrame(58, 13,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 14,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==7) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 23
									|| GameState.pathSegments[i][(j-1)*4+3] == 24) {
								GameState.drawFrame(58, 14,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 13,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else {
							// Same three frames as type 0, in reverse order: 14, 13, 12.
							GameState.drawFrame(58,
									14-(j + GameState.animationTick) % 3,
									GameState.pathSegments[i][j * 4],
									GameState.pathSegments[i][j * 4 + 1]);
						}
						break;
					case 2:
						if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==5) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 22
									|| GameState.pathSegments[i][(j-1)*4+3] == 20) {
								GameState.drawFrame(58, 10,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 9,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==7) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 23
									|| GameState.pathSegments[i][(j-1)*4+3] == 25) {
								GameState.drawFrame(58, 11,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 9,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else {
							GameState.drawFrame(58,
									9+(j + GameState.animationTick) % 3,
									GameState.pathSegments[i][j * 4],
									GameState.pathSegments[i][j * 4 + 1]);
						}
						break;
					case 3:
						if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==4) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 18
									|| GameState.pathSegments[i][(j-1)*4+3] == 16) {
								GameState.drawFrame(58, 10,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 11,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else if (j==GameState.pathLengths[i]-1
								&& GameState.pathSegments[i][(j-1)*4+2]==6) {
							if (GameState.pathSegments[i][(j-1)*4+3] == 30
									|| GameState.pathSegments[i][(j-1)*4+3] == 28) {
								GameState.drawFrame(58, 11,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
							else {
								GameState.drawFrame(58, 9,
										GameState.pathSegments[i][j * 4],
										GameState.pathSegments[i][j * 4 + 1]);
							}
						}
						else {
							GameState.drawFrame(58,
									11-(j + GameState.animationTick) % 3,
									GameState.pathSegments[i][j * 4],
									GameState.pathSegments[i][j * 4 + 1]);
						}
						break;
					// Turn pieces draw the frame stored in their fourth int, with no animation.
					case 4:
					case 5:
					case 6:
					case 7:
						GameState.drawFrame(58,
								GameState.pathSegments[i][j * 4 + 3],
								GameState.pathSegments[i][j * 4],
								GameState.pathSegments[i][j * 4 + 1]);
						break;
					}
				}
			}
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setClip(0, 65, 240, 175);
       	for (int i = 0; i < GameState.pathCount; i++) {
       		GameState.sprites[58].setPalette(i);
       		queueEffect(58, 0+GameState.walkers[i].direction, GameState.animationTimes[GameState.speedLevel], GameState.walkers[i].x+GameState.directionOffsetX[GameState.walkers[i].direction], GameState.walkers[i].y+GameState.directionOffsetY[GameState.walkers[i].direction]);
        		// Walker frames start at 31, three per direction. For example, direction 2 and
        		// tick 5 give 31 + 6 + 2 = 39.
        		GameState.drawFrame(58, 31+GameState.walkers[i].direction*3+GameState.animationTick%3, GameState.walkers[i].x+GameState.directionOffsetX[GameState.walkers[i].direction], GameState.walkers[i].y+GameState.directionOffsetY[GameState.walkers[i].direction]);
        	}
			GameState.graphics.setClip(0, 0, 240, 320);
       	for (int i = 0; i < GameState.pathCount; i++) {
				if (GameState.selectedPath == i && GameState.selectedPath != -1) {
     			// The marker sits 6 px right of the selected path's icon and 1 px above it.
     			GameState.drawFrame(58, 43,
							GameState.pathIconX + 5 + 1 + GameState.pathIconSpacing * i, GameState.pathIconY - 1);
				}
			}

		}

		if (GameState.mapVisible && GameState.gameMode == 2)
			paintOverlay();

	}

	public static void drawTimer(int topY) {

		if ((!BoardSetup.isTouchMode() || GameState.gameMode != 1)) {
			// Exactly 5000 ms matches none of these ranges, so nothing is drawn at that value.
			if (GameState.timeLeft > 10000L || (GameState.timeLeft > 5000L && GameState.timeLeft <= 10000L)
					|| GameState.timeLeft < 5000L) {

				// the clock blinks slowly below ten seconds and fast below five
				if ((GameState.timeLeft > 5000L && GameState.timeLeft <= 10000L && GameState.frameCounter % 20 < 10L)
						|| (GameState.timeLeft < 5000L && GameState.frameCounter % 10 < 5L))
					GameState.sprites[49].paintFrame(GameState.graphics, 0, 200, -2, 0, 0, 0);

				else
					GameState.sprites[49].paintFrame(GameState.graphics, 1, 200, -2, 0, 0, 0);

				// Whole seconds, truncated: 9999 ms shows 9.
				if (GameState.timeLeft > 10000L)
					BoardSetup.drawText(GameState.timeLeft / 1000L + "", 220, 10, 16);
				else
					BoardSetup.drawText(GameState.timeLeft / 1000L + "", 220, 10, 19);

			}
		}
	}

	public static void drawStageInfo() {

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
							GameState.showPopup(GameState.getText(GameData.characterNameIds[GameState.characterIds[0]]) + " " + GameState.getText(104) + " " + GameState.getText(60 + GameState.characterLevels[0]));

						}
						else if (unlockedID <31){
							// Any error from the sound is ignored, so the popup still shows.
							try {
								ActionControl.playSound(0, 22);
							} catch(Exception e) {
							}
							GameState.showPopup(GameState.getText(GameState.unlockTextIds[6][unlockedID - 25]) + " " + GameState.getText(104) + " " + GameState.getText(66));
						}
						else{
							try {
								ActionControl.playSound(0, 25);
							} catch(Exception e) {
							}
							GameState.showPopup(GameState.getText(GameState.unlockTextIds[7][unlockedID - 31]) + " " + GameState.getText(1004) + " " + GameState.getText(68));
						}
						// Only ids from 3000 on finish the unlock here and clear the pending
						// action.
						GameState.finishUnlock();
						GameState.pendingAction = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws a grid of 5 rows by 3 columns. Each cell is 5 + tileSpacing px apart, starting at the
	 * screen centre (120, 160) plus the grid offset.
	 */
	private static void drawTileGrid(int sprite_id, int offset_y, int offset_x, boolean is_background) {
		int tile_index = 0;
		int cur_x = 120 + GameState.gridOffsetX;
		int cur_y = 160 + GameState.gridOffsetY;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 3; col++) {
				// A cell value outside these groups keeps the tile index of the previous cell.
				if (GameState.tileGrid[row][col] == 1 || GameState.tileGrid[row][col] == 2) {
					tile_index = 0;
				} else if (GameState.tileGrid[row][col] == 0 || GameState.tileGrid[row][col] == 3) {
					tile_index = 1;
				} else if (GameState.tileGrid[row][col] == 4) {
					tile_index = 2;
				} else if (GameState.tileGrid[row][col] == 7 || GameState.tileGrid[row][col] == 6) {
					tile_index = 3;
				} else if (GameState.tileGrid[row][col] == 8) {
					tile_index = 6;
				}
				if (is_background) {
					// Each cell's start time is offset by twice its index, so row 1, column 2
					// starts 10 later and the cells animate in a wave.
					queueEffect(55, tile_index, GameState.frameCounter + 2 * (3 * row + col), cur_x + col * (5 + GameState.tileSpacing),
							cur_y + row * (5 + GameState.tileSpacing));
				} else {
					int curW = 0;
					int icon_frame = tile_index;
					// Values 7 and 6 share tile 3 but use different icon frames.
					if (GameState.tileGrid[row][col] == 7) {
						icon_frame = 1;
					} else if (GameState.tileGrid[row][col] == 6) {
						icon_frame = 2;
					}
					if (tile_index == 0) {
						curW = 18;
					} else {
						curW = 0;
					}
					GameState.sprites[55].paintAnimFrame(GameState.graphics, icon_frame, curW,
							cur_x + col * (5 + GameState.tileSpacing), cur_y + row * (5 + GameState.tileSpacing), 0, 0);
				}
			}
		}
	}
}
