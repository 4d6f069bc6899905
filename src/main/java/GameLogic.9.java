public final class GameLogic {

	private static void drawBoard2() {
		BoardSetup.advanceScreen();
		drawTitleBar();
		if (GameState.showHud) {
			GameState.sprites[61].drawFrame(GameState.graphics, 0, 103, 261, 0, 0, 0);

			GameState.sprites[61].drawFrame(GameState.graphics, 27 + GameState.frameX[GameState.selected], 103 + Assets.offsets[0], 271 + Assets.offsets[1] - 10, 0, 0,
					0);
		}
		if (GameState.showHud) {
			GameState.drawCaption("" + GameState.lookupString(511), 35, false);
			// Randomly highlight a tile
			if (GameState.frameCounter % 10 == 0) {
				// The retry loop ends only when it finds a tile whose timer is 0, so count must be
				// larger than the number of tiles still highlighted.
				int cRand = GameState.pickRandomIndex(0, GameState.count);
				// Pick again while the tile is already highlighted
				while (GameState.timers[cRand] > 0)
					cRand = GameState.pickRandomIndex(0, GameState.count);
				// Set tile as being timed highlighted
				GameState.timers[cRand] = 15;

			}
			int i = 0;
			for (i = 0; i < GameState.count; i++) {
				if (GameState.timers[i] > 0) {
					GameState.timers[i]--;
				}
				// Draw the actual icons in a grid layout
				if (GameState.count == 12 && GameState.mode == 0 && GameState.timers[i] > 0) {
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
									27 + GameState.frameX[i] + (GameState.frameState[i] > 7 ? 1 : 0) * 30,
									GameState.originX + 45 * (i % GameState.columns)
											+ Assets.offsets[(GameState.frameState[i] % 8) << 1],
									GameState.originY + 45 * (i / GameState.columns)
											+ Assets.offsets[(GameState.frameState[i] % 8) << 1 | 1],
									GameState.frameState[i] % 8, 0, 0);
					// Mode 0 crosses out tiles against the player's pick, while other modes cross
					// them out against the correct tile.
					if (GameState.mode == 0) {
						// Cross out every tile except the chosen one
						if (GameState.selectedTarget >= 0 && i != GameState.selectedTarget) {
							GameState.sprites[61].drawFrame(GameState.graphics, 88, GameState.originX + 45 * (i % GameState.columns), GameState.originY	+ 45 * (i / GameState.columns), 0, 0, 0);
						}
					} else {
						// Cross out every tile except the correct one
						if (GameState.selectedTarget >= 0 && i != GameState.selected) {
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
		drawTileGrid(-1);
	}

	private static int getSlotWidth(int id) {
		// A negative id gets a fixed width of 12 without touching sprite 65.
		if (id < 0) return 12;
		return GameState.sprites[65].getFrameWidth(id);
	}

	/**
	 * Reset the screen draw flags
	 */
	public static void leaveScreen() {
		if (GameState.showHud) {
			BoardSetup.clearRegion(0, 45);
		}
		BoardSetup.openMenu(25, -1);
		GameState.needsRedraw = false;
	}

	/**
	 * Activates selected menu
	 */
	public static void activateSelected() {
		// The top bit of the current entry's flags chooses the menu to open.
		if ((GameState.flagsArr[GameState.currentIdx] & 0x80000000) == 0) {
			BoardSetup.openMenu(4, 0);
		} else {
			BoardSetup.openMenu(-1, 0);
		}
	}

	public static void handleOptionsInput() {
		int yearLimit = getCurrentYear();
		int monthLimit = currentMonth() + 1;
		int dayLimit = ActionControl.getActiveCount();
		if (GameState.containsCode(14) || GameState.containsCode(2)) {
			GameState.tab = (GameState.tab + 1) % 3;
			BoardSetup.playSound(13);
		}
		if (GameState.containsCode(8) || GameState.containsCode(1)) {
			// Adding 2 mod 3 steps back one tab without going negative, so tab 0 goes to 2.
			GameState.tab = (GameState.tab + 2) % 3;
			BoardSetup.playSound(13);
		}
		if (GameState.containsCode(10) || GameState.containsCode(3)) {
			if (GameState.tab < 3 && GameState.tab >= 0) {
				// Year only steps down while above yearLimit - 100 and only steps up while below
				// yearLimit; day and month step freely and are wrapped further down.
				if (GameState.tab != 2 || GameState.values[2] > yearLimit - 100) {
					GameState.values[GameState.tab]--;
					BoardSetup.playSound(13);
				}
			}
		}
		if (GameState.containsCode(12) || GameState.containsCode(4)) {
			if (GameState.tab < 3 && GameState.tab >= 0) {
				if (GameState.tab != 2 || GameState.values[2] < yearLimit) {
					GameState.values[GameState.tab]++;
					BoardSetup.playSound(13);
				}
			}
		}
		if (GameState.containsCode(18)) {
			BoardSetup.playSound(23);
			if (BoardSetup.hasPendingAction()) {
				BoardSetup.resetBoard();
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
				GameState.saveData[i + 1030] = (byte) GameState.digits[i];
			}
			if (GameState.getSaveValue(GameState.saveData, 1406) == 0) {
				GameState.setSaveValue(GameState.saveData, 1406, (byte) 1);
			}
			BoardSetup.toggleFlag(true);
			if (!BoardSetup.checkFlag(13))
				BoardSetup.gotoScreen(84);
			else {
				GameState.triggerEvent(654);
				BoardSetup.openMenu(-1, -1);
			}
		}
		if (GameState.wasPressed(19)) {
			BoardSetup.gotoScreen(61);
		}
		int dayLimitFinal = 12;
		int day = GameState.values[0];
		int month = GameState.values[1];
		int year;
		// Year is clamped to the hundred years ending at yearLimit, and in that last year months
		// past monthLimit are not allowed; month and day then wrap around rather than clamp, so
		// stepping down from 1 lands on the upper limit.
		if ((year = GameState.values[2]) < yearLimit - 100) {
			year = yearLimit - 100;
		} else if (year > yearLimit) {
			year = yearLimit;
		}
		if (year == yearLimit) {
			dayLimitFinal = monthLimit;
		}
		if (month > dayLimitFinal) {
			month = 1;
		}
		if (month < 1) {
			month = dayLimitFinal;
		}
		dayLimitFinal = BoardSetup.daysInMonth(year, month);
		if (year == yearLimit && month == monthLimit) {
			dayLimitFinal = dayLimit;
		}
		if (day > dayLimitFinal) {
			day = 1;
		}
		if (day < 1) {
			day = dayLimitFinal;
		}
		GameState.values[0] = day;
		GameState.values[1] = month;
		GameState.values[2] = year;
		// Digits layout is month in 0 and 1, day in 3 and 4, and year in 6 to 9, so day 25 gives
		// digits 2 and 5; slots 2 and 5 are not written here.
		GameState.digits[3] = day / 10;
		GameState.digits[4] = day % 10;
		GameState.digits[0] = month / 10;
		GameState.digits[1] = month % 10;
		GameState.digits[6] = year / 1000;
		GameState.digits[7] = year % 1000 / 100;
		GameState.digits[8] = year % 100 / 10;
		GameState.digits[9] = year % 10;
	}

	/**
	 * Works out the current affinity levels Stores the result in the ratings
	 * array Ranges 0 (low) to 3 (high)
	 */
	public static void updateAffinityLevels() {
		// A fresh array each call, so a category no branch sets stays 0, such as bonus above 2.
		GameState.ratings = new int[4];
		int skill = GameState.baseA + GameState.baseB;
		// Work out where we are in the timer
		int index = 1;
		// Only type 3 levels pick a column set by timeLeft: below 33 uses columns 1 to 3, 33 to 65
		// uses 4 to 6, and the rest 7 to 9. For timeLeft 40, low, med and high come from columns
		// 4, 5 and 6.
		if (GameState.table[GameState.levelIndex][0] == 3) {
			if (GameState.timeLeft < 33) {
				index = 1;
			} else if (GameState.timeLeft >= 33 && GameState.timeLeft < 66) {
				index = 4;
			} else {
				index = 7;
			}
		}
		// Perfect
		int highSkill = resolveBand(GameState.table[GameState.levelIndex][index + 3 - 1], GameState.threshold,
				50);
		// High
		int medSkill = resolveBand(GameState.table[GameState.levelIndex][index + 2 - 1], GameState.threshold,
				50);
		// Med
		int lowSkill = resolveBand(GameState.table[GameState.levelIndex][index + 1 - 1], GameState.threshold,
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
		if (GameState.lives >= 10
				|| (GameState.lives == GameState.baseA && GameState.lives >= highSkill)) {
			GameState.ratings[2] = 3;
		} else if (GameState.lives >= 5) {
			GameState.ratings[2] = 2;
		} else if (GameState.lives <= 1) {
			GameState.ratings[2] = 0;
		} else if (GameState.lives < 5) {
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
		GameState.setLabel(text, GameState.msgX, GameState.msgY, GameState.msgW, GameState.msgH,
				GameState.msgPad, GameState.msgLines);
		// With no slot prefix the slot is reset to -1. With a prefix, messageSlot keeps its old
		// value.
		if (slot < 0) {
			// Default the message slot
			GameState.messageSlot = -1;
		}
		// Position the frame sprite around the text
		if (GameState.screenId == 63 || GameState.screenId == 64 || GameState.screenId == 74) {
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
			GameState.cursorSprite.setFrame(GameState.anchor + 1, -1);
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
		for (int i = 0; i < GameState.barCount; i++) {
			// Markers are spaced barW + 20 apart, and marker i uses frame 4 + i.
			GameState.sprites[56].drawFrame(GameState.graphics, 4 + i, GameState.barY + i * (GameState.barW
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
		GameState.prepareScreen(true, 22);
		BoardSetup.updateOption(22, GameState.optionIndex);
		if (GameState.wasPressed(5)
				|| GameState.wasPressed(18)) {
			// Only the low 28 bits are compared, so the top bits of the flags do not affect which
			// toggle applies.
			if ((GameState.flagsArr[GameState.currentIdx] & 0xfffffff) == 0xC9) {
				if (GameState.musicEnabled) {
					GameState.musicEnabled = false;
					BoardSetup.stopSounds();
				} else {
					GameState.musicEnabled = true;
					ActionControl.playMusic(9, 1);
				}
			} else if ((GameState.flagsArr[GameState.currentIdx] & 0xfffffff) == 0x395) {
				if (GameState.soundEnabled) {
					GameState.soundEnabled = false;
				} else {
					// Turning sound on clears what is playing and then plays sound 23 as
					// confirmation.
					GameState.soundEnabled = true;
					BoardSetup.stopSounds();
					BoardSetup.playSound(23);
				}
			}
		}
		if (GameState.wasPressed(19)) {
			BoardSetup.showScreen(84);
		}
	}

	public static void initLevelData(int id, int[] indices, int folder) {
		GameState.levelActive = true;
		GameState.currentFolder = folder;
		GameState.activeEntry = -1;

		int[] nPresets = indices;
		GameState.entitySprites = new Sprite[nPresets.length];
		GameState.slotData = new short[nPresets.length + indices.length][];
		// Loop existing data
		for (int i = 0; i < GameState.folderData[folder].length; i++) {
			// Only entries tagged 0xCF are restored. Column 18 holds the slot, and column 19 holds
			// a preset id or -2 for raw data.
			if (GameState.folderData[folder][i][0] == 0xCF) {
				short slot = GameState.folderData[folder][i][18];
				GameState.slotData[slot] = GameState.folderData[folder][i];
				// Not set to a preset entity so just restore the raw data
				if (GameState.slotData[slot][19] == -2)
					BoardSetup.updateSlot(slot, GameState.slotData[slot], -1);
				else
					// Restore a preset entity data
					BoardSetup.updateSlot(slot, GameState.slotData[slot],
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
		if (((key = GameState.getDirectionKey()) == 3)
				|| key == 4) {
			// Either horizontal key flips between the two modes, 0 and 1.
			GameState.selectedMode = (GameState.selectedMode + 1) % 2;
			BoardSetup.playSound(13);
		}
		// Select
		if ((key == 5 || key == 18)) {
			BoardSetup.playSound(23);
			// Bit 2 of saveData 1041 records that a mode was chosen, and saveData 1029 stores the
			// mode itself.
			GameState.saveData[1041] |= 2;
			// Store the mode selection
			GameState.saveData[1029] = (byte) GameState.selectedMode;
			if (!BoardSetup.hasPendingAction()) {
				BoardSetup.toggleFlag(true);
			}
			BoardSetup.gotoScreen(62);
		}
		if (GameState.wasPressed(19)) {
			BoardSetup.gotoScreen(60);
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
				BoardSetup.gotoScreen(10);
			} else {
				BoardSetup.showScreen(10);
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
		BoardSetup.drawTextBox("" + GameState.lookupString(Assets.titles[GameState.levelIndex]), 5, 6, 74, 21, 0);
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
		if (GameState.needsRedraw) {
			refreshScreen();
		}
		if (GameState.resetPending) {
			prepareGrid();
			prepareItems();
			refreshScreen();
			GameState.resetPending = false;
		}
		pollInput();
		// Move the cursor around the grid, diagonals included
		if (GameState.containsCode(2)) {
			if (GameState.cursor + GameState.columns < GameState.count) {
				BoardSetup.playSound(13);
				GameState.cursor += GameState.columns;
			}
		} else if (GameState.containsCode(1)) {
			if (GameState.cursor - GameState.columns >= 0) {
				BoardSetup.playSound(13);
				GameState.cursor -= GameState.columns;
			}
		} else if (GameState.containsCode(3)) {
			// Left and right step through the index, so they wrap to the previous or next row.
			// Only one direction is handled per call.
			if (GameState.cursor > 0) {
				BoardSetup.playSound(13);
				GameState.cursor--;
			}
		} else if (GameState.containsCode(4)) {
			if (GameState.cursor < GameState.count - 1) {
				BoardSetup.playSound(13);
				GameState.cursor++;
			}
		} else if (GameState.containsCode(7)) {
			if (GameState.cursor - GameState.columns - 1 >= 0 && GameState.cursor % 3 != 0) {
				BoardSetup.playSound(13);
				GameState.cursor -= GameState.columns + 1;
			}
		} else if (GameState.containsCode(9)) {
			if (GameState.cursor - GameState.columns + 1 >= 0 && GameState.cursor % 3 < 2) {
				BoardSetup.playSound(13);
				GameState.cursor -= GameState.columns - 1;
			}
		} else if (GameState.containsCode(13)) {
			if (GameState.cursor + GameState.columns - 1 < GameState.count && GameState.cursor % 3 != 0) {
				BoardSetup.playSound(13);
				GameState.cursor += GameState.columns - 1;
			}
		} else if (GameState.containsCode(15)) {
			if (GameState.cursor + GameState.columns + 1 < GameState.count && GameState.cursor % 3 < 2) {
				BoardSetup.playSound(13);
				GameState.cursor += GameState.columns + 1;
			}
		}
		if (GameState.containsCode(5)) {
			GameState.selectedTarget = GameState.cursor;
		}
		// A tile has been chosen
		if (GameState.selectedTarget >= 0) {
			if (GameState.selectedTarget == GameState.selected) {
				GameState.mode = 1;
				BoardSetup.showScreen(9);
			} else {
				GameState.mode = -1;
				BoardSetup.showScreen(9);
			}
		}
		if (ActionControl.isPressed()) {
			BoardSetup.showScreen(10);
		}

	}



	/** Returns true if the current screen is a menu screen
	 *
	 */
	public static boolean isMenuScreen() {
		if (GameState.screenId == 58
				|| GameState.screenId == 60
				|| GameState.screenId == 61
				|| GameState.screenId == 62
				|| GameState.screenId == 87 || GameState.screenId == 70
				|| GameState.screenId == 65
				|| GameState.screenId == 63
				|| GameState.screenId == 64
				|| GameState.screenId == 75 || GameState.screenId == 5
				|| GameState.screenId == 6
				|| GameState.screenId == 4 || GameState.screenId == 2 ) {
			return true;
		}

		return false;
	}

	/**
	 * Draws a menu of items on the screen
	 */
	private static void drawItemList(int x, int y) {
		// Draw the menu items
		int size = GameState.menuItems.length;
		for (int i = 0; i < size; i++) {
			int yPos = y + i * 40 - 5;
			if (GameState.screenId == 63) {
				yPos -= 25;
				GameState.sprites[9].setPalette(0);
				if (i == GameState.menuSel) {
					GameState.drawSprite(9, 11, x,
							yPos + 9);
				} else {
					GameState.drawSprite(9, 10, x,
							yPos + 9);
				}
			}
			BoardSetup.drawText("" + GameState.lookupString(GameState.menuItems[i]), x, yPos, 4112);
		}
	}

	private static void drawSelectionMarks() {
		int cTemp[] = new int[4];
		// Sum up the row values of each group
		for (int l = 0; l < 4; l++) {
			for (int z = 0; z < GameState.rowCount; z++) {
				cTemp[l] += GameState.rowData[z][l + 1];
			}
		}
		// Draw the current selection
		for (int m = 0; m < 4; m++) {
			if (GameState.buildMode == 2
					|| GameState.groupFlags[m] != 0) {
				for (int n = 0; n < GameState.groupItems[m].length; n++) {
					// Skip unselected items
					if (GameState.groupSelected[m][n] != 1) {
						continue;
					}
					// In build mode 2, a selected item in a group with a zero flag is skipped when
					// its frame equals column 0 of the current row.
					if (GameState.buildMode == 2
							&& (GameState.groupFlags[m] != 0
									|| (GameState.groupFlags[m] == 0 && GameState.groupFrames[m][n] != GameState.rowData[GameState.currentRow][0]))) {
						GameState.drawSprite(68, 0 + GameState.groupFrames[m][n],
								GameState.markPositions[n << 1] + Assets.markOffsetX[m],
								GameState.markPositions[(n << 1) + 1] + Assets.markOffsetY[m]);
					}
					else if (GameState.buildMode != 2) {
						GameState.drawSprite(68, 0 + GameState.groupFrames[m][n],
								GameState.markPositions[n << 1] + Assets.markOffsetX[m],
								GameState.markPositions[(n << 1) + 1] + Assets.markOffsetY[m]);
					}
				}
			}
		}
	}

	private static void drawTwoPanels() {
		BoardSetup.advanceScreen();
		drawTitle(108);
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
		finishDraw();
	}

	/**
	 * Reads a little-endian 16-bit value
	 */
	static int readShort(byte[] data, int offset) {
		// The low byte is masked and the high byte is not, so the result is signed 16-bit. Bytes
		// 0x34,0x12 give 0x1234, and bytes 0x00,0xFF give -256.
		return data[offset + 1] << 8 | data[offset] & 0xff;
	}

	public static void queueEffect(int delay, int minor, long id, int noEarthquake, int value) {
		GameState.queueEffect(delay, minor, id, noEarthquake, value, 100);
	}


	private static void drawItemGrid2() {
		// Centres the board on a 240 pixel width, so a board of 200 starts at x 20.
		int xStart = (240 - GameState.boardSize) >> 1;
		int cellCount = (GameState.gridRows * GameState.gridColumns);
		int lineY = GameState.boardSize + GameState.gridGap;
		int lineX = GameState.cellSize + GameState.gridGap;
		int cellWidth = GameState.cellSize + GameState.cellGap;
		GameState.gridCursorX = GameState.gridX + (GameState.gridCursor % GameState.gridColumns) * cellWidth;
		GameState.gridCursorY = GameState.gridY + lineY + (GameState.gridCursor / GameState.gridColumns) * lineX;
		BoardSetup.advanceScreen();
		drawTitleBar();
		if (GameState.showHud) {
			// Two-row grids sit 10 pixels higher, and the cursor is drawn 20 pixels lower to
			// match.
			int yPos = GameState.gridY + (GameState.gridRows == 2 ? 0 : 10);
			int xPos = xStart;
			for (int i = 0; i < 9; i++) {
				BoardSetup.drawCell(xPos + (i % 3) * (GameState.previewCellSize + 3),
						yPos + (i / 3) * (GameState.previewCellSize + 3), true);
			}
			for (int j = 0; j < cellCount; j++) {
				BoardSetup.drawItem(GameState.gridItems[j], GameState.gridX + (j % GameState.gridColumns)
						* cellWidth, GameState.gridY + lineY + (j / GameState.gridColumns) * lineX,
						GameState.gridFlags[j]);
			}
		}
		if (GameState.showHud) {
			GameState.sprites[1].drawFrame(
					GameState.graphics,
					11,
					GameState.gridCursorX + 14,
					GameState.gridCursorY + (GameState.gridRows == 2 ? 20 : 0), 0, 0, 0);
		}
		// Draw the hilight tile if available
		if (GameState.showHud) {
			GameState.drawCaption("" + GameState.lookupString(525), 35, false);
			// Check some delayed hint hilight
			if (GameState.hintIndex >= 0 && GameState.hintIndex < cellCount) {
				BoardSetup.drawItem(GameState.gridItems[GameState.hintIndex], GameState.gridX + (GameState.hintIndex % GameState.gridColumns)
						* cellWidth, GameState.gridY + lineY + (GameState.hintIndex / GameState.gridColumns) * lineX, true);
			}
		}
		drawTileGrid(-1);
	}
}
