/*
 * Static helpers that run most of the game's screens over the shared fields of GameState: they
 * change states, update the mini-games each frame, paint screens, keep the save data and parse
 * layout records. Actions are queued by queueAction, setPendingMode or openPauseMenu.
 * processPendingAction then carries them out, either pushing a state whose set-up enterState runs
 * or popping back with returnToPrevious. Progress lives at fixed offsets of the byte array
 * saveData, which syncStats loads and writes as one record store record. Layout records are parsed
 * by loadSprites into spriteData and copied into spriteFrames by loadLayer, whose text records
 * drawSpriteEntries renders. setupFrameSequence and updateMenu turn list records into scrolling
 * menus.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class BoardSetup {

	/**
	 * Clears the per-flag timers and on/off states together. The loop runs over flagTimes, so
	 * flagStates must be at least as long. updateStateMachine calls this before it saves the quiz
	 * result.
	 */
	public static void clearFlags() {
		for (int i = 0; i < GameState.flagTimes.length; i++) {
			GameState.flagTimes[i] = 0L;
			GameState.flagStates[i] = false;
		}
	}

	/**
	 * Per-frame input of the training selection list on layer 21, set up by enterState case 58.
	 * Left and right step through the categories of slotInfo item by item, then through six extra
	 * entries numbered slotInfo.length to slotInfo.length + 5, which have no items. Up and down
	 * scroll the visible rows. The chosen item's id is kept in selectedItemId for the labels that
	 * drawSpriteEntries builds.
	 */
	public static void handleInput() {
		// Any key press switches inputMode to 2, even a key this method then ignores.
		if (GameState.getKeyCode() != -1)
			GameState.inputMode = 2;

		// Key 19 leaves the list. setPendingMode makes processPendingAction pop this state, and
		// scrollOffset -280 is set for the screen shown next; nothing else is handled this frame.
		if (GameState.isKeyPressed(19)) {
			BoardSetup.setPendingMode();
			GameState.scrollOffset = -280;
			return;
		}

		// With selectMode 1 (entered from a running level, see enterState case 58) the category
		// and item stay fixed and only scrolling works.
		if (GameState.selectMode != 1) {
			if (GameState.isKeyPressed(10) || GameState.isKeyPressed(3) || GameState.isKeyPressed(12) || GameState.isKeyPressed(4)) {
				// Every step in either direction restarts cursorIndex at 0 before the move.
				GameState.cursorIndex = 0;
			}

			if (GameState.isKeyPressed(10) || GameState.isKeyPressed(3) || GameState.isKeyPressed(12) || GameState.isKeyPressed(4)) {

				if (GameState.isKeyPressed(10) || GameState.isKeyPressed(3)) {
					if (GameState.selectedItemIndex > 0) {
						GameState.selectedItemIndex--;
					} else {
						// Stepping back from the first item of a category moves to the previous
						// category; from category 0 it wraps to the last extra entry. Example:
						// with 6 categories, category 0 goes to 11.
						int categoryCount = GameState.slotInfo.length;
						if (GameState.selectedCategory == 0) {
							GameState.selectedCategory = categoryCount + 5;
						} else {
							GameState.selectedCategory--;
						}

						// Only real categories have items. Landing on an extra entry leaves
						// selectedItemIndex as it is.
						if (GameState.selectedCategory < GameState.slotInfo.length) {
							int itemCount = GameState.slotInfo[GameState.selectedCategory].length / 2;
							// wraps to the last entry of the previous category
							GameState.selectedItemIndex = (GameState.selectedItemIndex + itemCount - 1) % itemCount;
						}
					}
					BoardSetup.playSoundEvent(13);
					GameState.scrollRow = 0;
				} else if (GameState.isKeyPressed(12) || GameState.isKeyPressed(4)) {
					// Forward from the last extra entry wraps to category 0. The item index is not
					// touched here; it was set to 0 when the extra entries were entered going
					// forward.
					if (GameState.selectedCategory == GameState.slotInfo.length + 5) {
						GameState.selectedCategory = 0;
					} else {
						// On an extra entry, forward moves to the next one with item index 0.
						if (GameState.selectedCategory >= GameState.slotInfo.length) {
							GameState.selectedItemIndex = 0;
							GameState.selectedCategory++;
						} else {
							// Index of the last item in the current category. A row of 8 values
							// holds 4 (key, value) pairs, so its items are 0 to 3.
							int rowSubCount = (GameState.slotInfo[GameState.selectedCategory].length / 2 - 1);
							if (GameState.selectedItemIndex < rowSubCount) {
								GameState.selectedItemIndex++;
							} else {
								int categoryCount = GameState.slotInfo.length;
								GameState.selectedItemIndex = 0;
								// After the last item of the last real category the cursor moves
								// to the first extra entry, slotInfo.length, instead of wrapping
								// to 0. From any other category it moves to the next category's
								// first item.
								if ((GameState.selectedCategory + 1) % categoryCount == 0) {
									GameState.selectedCategory = categoryCount;
								} else {
									GameState.selectedCategory = (GameState.selectedCategory + 1) % categoryCount;
								}
							}
						}
					}

					BoardSetup.playSoundEvent(13);
					GameState.scrollRow = 0;
				}
			}
		}

		if (GameState.isKeyPressed(14) || GameState.isKeyPressed(2)) {
			// Scrolling down stops at rowCount - 11. Example: 14 rows allow scrollRow 0 to 3; with
			// 11 rows or fewer the list does not scroll.
			int maxScroll = (GameState.rowCount - 8 - 3);
			if (maxScroll - GameState.scrollRow > 0) {
				BoardSetup.playSoundEvent(13);
				GameState.scrollRow++;
			}
		}
		// Scrolling up stops at row 0. Sound 13 plays only for a step that really happens.
		if (GameState.isKeyPressed(8) || GameState.isKeyPressed(1)) {
			if (GameState.scrollRow > 0) {
				BoardSetup.playSoundEvent(13);
				GameState.scrollRow--;
			}
		}

		// selectedItemId is the second value of the selected pair. On extra entries it keeps the
		// last real item's id.
		if (GameState.selectedCategory < GameState.slotInfo.length) {
			GameState.selectedItemId = GameState.slotInfo[GameState.selectedCategory][((GameState.selectedItemIndex) << 1) + 1];
		}

		// The layout is refreshed for layer 21 before updateMenu rebuilds its texts, so labels
		// such as getMenuLabel and getProgressText already show the move made above.
		GameState.updateMenuLayout(true, 21);
		BoardSetup.updateMenu(21, GameState.menuFrame);
	}

	/**
	 * Copies every record of set index from spriteData into spriteFrames, each into a fresh array
	 * of 5 header fields plus paramCount(type). spriteFrames[index] must already be an array of
	 * the same length; loadSprites allocates it. Later edits, such as setSpriteValue, then change
	 * only the copy.
	 */
	private static void copyFrames(int index) {
		for (int i = GameState.spriteData[index].length-1; i >= 0; --i) {
			int len = BoardSetup.paramCount(GameState.spriteData[index][i][0]);
			GameState.spriteFrames[index][i] = new short[5 + len];
			for (int j = 5 + len - 1; j >= 0; --j) {
				GameState.spriteFrames[index][i][j] = GameState.spriteData[index][i][j];
			}
		}
	}

	/**
	 * Starts a new play session. Counters and timers are reset, and startTime and lastTime take
	 * the clock separately. The six equipped items are chosen and mirrored as bytes into saveData
	 * 400 to 405, so item ids must fit in a byte.
	 */
	static void resetLevel() {
		GameState.score = 0;
		GameState.timeLimit = 100000;
		GameState.lastCheckpoint = -1;
		GameState.multiplier = 1;
		GameState.startTime = System.currentTimeMillis();
		GameState.levelStats = new int[6];
		GameState.lastTime = System.currentTimeMillis();
		GameState.equippedItems = new int[6];

		// record[418]: 0 = default items, 1 = preset, 2+ = random
		if (GameState.saveData[418] < 2) {
			// Byte 418 of 0 or below takes the default items.
			if (GameState.saveData[418] <= 0) {
				for (int i = 0; i < 6; i++) {
					GameState.equippedItems[i] = GameState.defaultItems[i];
					GameState.saveData[400+i] = (byte) GameState.equippedItems[i];
				}
			} else {
				for (int i = 0; i < 6; i++) {
					// itemPresets is indexed by slot first and preset second, so preset n reads
					// column n of each row.
					GameState.equippedItems[i] = GameState.itemPresets[i][GameState.saveData[418]];
					GameState.saveData[400+i] = (byte) GameState.equippedItems[i];
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				// A random item per slot: randomInt(0, 6) modulo the slot's item count gives a
				// pair index, and doubling it plus one picks that pair's second value. Example: 4
				// items and a roll of 5 give pair 1, array index 3.
				GameState.equippedItems[i] = GameState.slotInfo[i][((GameState.randomInt(0, 6) % (GameState.slotInfo[i].length / 2)) << 1) + 1];
				GameState.saveData[400+i] = (byte) GameState.equippedItems[i];
			}
		}

		// Byte 1403 is a once-only marker. The first reset sets it to 1 and saves at once through
		// syncStats(true); later resets skip the save.
		if (GameState.readByte(GameState.saveData, 1403) == 0) {
			GameState.writeByte(GameState.saveData, 1403, (byte) 1);
			BoardSetup.syncStats(true);
		}
		// Checkpoint 0 makes initLevelState read levelConfig[0] as the start line and
		// levelConfig[1] - 1 as the last line.
		GameState.checkpoint = 0;
	}

	/**
	 * Counts the used slots of the unlock list, 200 shorts at bytes 622 to 1021 that awardUnlock
	 * fills. Only codes below 1000 count, so the 1000 and 2000 ranges read by getAchievementText
	 * and enterCollection are left out. A negative short passes the test as well.
	 */
	public static int countFilledSlots() {
		int count = 0;
		for (int x = 622; x < 1022; x += 2) {
			short t;
			if ((t = GameState.readShort(GameState.saveData, x)) != 0 && t < 1000) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Shared set-up for states 90 and 91: command 4 on the left key and 0 on the right, and the
	 * cursor back on the first box of drawSlotGrid. The dialog text is the only difference, 660
	 * for state 91 and 833 for state 90; any other state gets only the reset part.
	 */
	private static void setupSpecialScreen() {
		setSoftkeys(4, 0);
		GameState.needsRefresh = false;
		GameState.cursorIndex = 0;

		if (GameState.state == 91) {
			GameState.showDialog(660, 0,
					62, 224, 150, 41, 0,
					2);
		}

		if (GameState.state == 90) {
			GameState.showDialog(833, 0,
					62, 224, 150, 41, 0,
					2);
		}
	}

	/**
	 * Loads resource "/1" for the given level through Sprite unless it is already loaded. A failed
	 * load is swallowed, so callers such as enterState cases 24 and 40 go on to read data
	 * regardless.
	 */
	public static void loadLevel(int level) {
		if (!Sprite.isLoaded(level)) {
			try {
				Sprite.load("/1", level, false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws one frame with palette c, then puts the sheet's previous palette back. The second
	 * argument goes to drawSprite's frame position and the next two are x and y, as every caller
	 * uses it: drawWithColor(36, 0, 3, 3, frame) draws frame 0 at (3, 3). A sheet that is not
	 * loaded is skipped.
	 */
	private static void drawWithColor(int index, int sx, int sy, int f, int c) {
		if (GameState.sprites[index] != null) {
			int backC = GameState.sprites[index].getPalette();

			GameState.sprites[index].setPalette(c);
			GameState.drawSprite(index, sx, sy, f);
			GameState.sprites[index].setPalette(backC);
		}
	}

	/**
	 * Clears needsRefresh, frees sheet 45 while effectActive is set, and shows command 25 on the
	 * left key with -1 on the right. updateState calls it when the state is shown again
	 * (needsRefresh) and after a reset.
	 */
	public static void armPauseKey() {
		GameState.needsRefresh = false;
		if (GameState.effectActive) {
			BoardSetup.releaseSprite(0, 45);
		}
		BoardSetup.setSoftkeys(25, -1);
	}

	/**
	 * Label of the training list's current entry. Each of the six extra entries has a fixed text;
	 * a real category shows the name of selectedItemId. A missing text comes back as the string
	 * "null", the convention every text lookup in this class follows.
	 */
	public static String getMenuLabel() {
		String s;
		if (GameState.selectedCategory == GameState.slotInfo.length + 5) {
			s = GameState.getText(1018);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.slotInfo.length + 4) {
			s = GameState.getText(1019);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.slotInfo.length + 3) {
			s = GameState.getText(68);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.slotInfo.length + 2) {
			s = GameState.getText(72);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.slotInfo.length + 1) {
			s = GameState.getText(831);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.slotInfo.length) {
			s = GameState.getText(33);
			return (s == null ? "null" : s);
		}

		s = GameState.getText(Assets.itemNameIds[GameState.selectedItemId]);
		return (s == null ? "null" : s);
	}

	/**
	 * Reads two bytes from ActionControl's stream as one value. Java evaluates the left operand
	 * first, so the first byte read is the high byte. Used for the counts and offsets of level
	 * data in enterState cases 24 and 40.
	 */
	private static int readUnsignedShort() {
		return ((ActionControl.nextByte() << 8) + ActionControl.nextByte());
	}

	/**
	 * Outlines the selector box. MIDP's drawRect covers width + 1 by height + 1 pixels, so the box
	 * is 84 by 9.
	 */
	public static void drawSelector(Graphics g, int color) {
		g.setColor(color);
		g.drawRect(78, 298, 83, 8);
	}

	/**
	 * Builds the "k/n" text for list screens, or null for any other state; drawSpriteEntries then
	 * skips the record. State 86 shows the page number over the page count, but only while
	 * pageCount is positive.
	 */
	public static String getProgressText() {
		if (GameState.state == 86) {
			if (GameState.pageCount > 0) {
				return GameState.pageIndex + "/" + GameState.pageCount;
			}
		} else if (GameState.state == 58) {
			// The six extra entries are numbered 26 to 31. The first, slotInfo.length, gives 25 +
			// 1 = 26, and slotInfo.length + 5 gives 31.
			if (GameState.selectedCategory >= GameState.slotInfo.length) {
				int r = 25 + (GameState.selectedCategory - GameState.slotInfo.length + 1);
				return r + "/" + 31;
			}

			// A real entry's number is the item count of all earlier categories plus its own index
			// + 1. Example: earlier categories of 4 and 5 items and item index 2 give 4 + 5 + 3 =
			// 12.
			int count = 0;
			for (int i = GameState.selectedCategory - 1; i >= 0; i--) {
				count += GameState.slotInfo[i].length / 2;
			}

			int r = count + (GameState.selectedItemIndex + 1);
			return (r) + "/" + 31;
		}
		return null;
	}

	/**
	 * Draws each record of layer i in array order, so later records paint over earlier ones. Null
	 * slots are passed over.
	 */
	static void drawFrames(int i) {
		for (int j = 0; j < GameState.spriteFrames[i].length; j++) {
			if (GameState.spriteFrames[i][j] == null) {
				continue;
			}

			GameState.drawFrame(i, GameState.spriteFrames[i][j]);
		}
	}

	/**
	 * Frame 39 marks the end item, frame 40 any other.
	 */
	public static void drawMenuItem(int x, int y, boolean isEnd) {
		int f = 40;
		if (isEnd) {
			f = 39;
		}

		GameState.sprites[60].drawFrame(GameState.graphics, f, x, y, 0, 0, 0);
	}

	/**
	 * Compares today with the date stored at bytes 563 (year, a short), 565 (month) and 566 (day),
	 * and returns a trial state. An earlier today gives 0 and clears byte 621; a later one gives 2
	 * and stores it; the same day returns byte 621 unchanged.
	 */
	static int checkTrialDate() {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// approximate day counts, compared against the stored date
		int curD = c.get(Calendar.YEAR) * 365 + c.get(Calendar.MONTH) * 30 + c.get(Calendar.DATE);
		// The stored date is counted the same way. Example: month 1, day 10 of year Y counts Y *
		// 365 + 40 on both sides, so equal fields give equal counts.
		int signedD = GameState.readShort(GameState.saveData, 563) * 365 + GameState.saveData[565] * 30 + GameState.saveData[566];

		if (curD < signedD)
		{
			GameState.saveData[621] = 0;
			return 0;
		}
		else if (curD > signedD)
		{
			GameState.saveData[621] = 2;
			return 2;
		}

		return GameState.saveData[621];
	}

	/**
	 * Draws a label frame of sheet 70; the selected look is the frame 4 further on.
	 */
	private static void drawLabel(int frame, int x, int y, boolean selected) {
		if (selected)
			GameState.sprites[70].drawFrame(GameState.graphics, frame + 4, x, y, 0, 0, 0);
		else
			GameState.sprites[70].drawFrame(GameState.graphics, frame, x, y, 0, 0, 0);
	}

	/**
	 * Maps an item id to the sprite sheet that draws it; updateSlotSprite builds the slot's sprite
	 * from the result. Ids 11 and 12 share sheet 9, ids 14 and 16 share sheet 2. Id -1, or any id
	 * not listed, gives null.
	 */
	static SpriteSheet getSprite(int itemId) {
		switch (itemId) {
		case -1:
			return null;
		case 0:
			return GameState.sprites[12];
		case 2:
			return GameState.sprites[1];
		case 3:
			return GameState.sprites[15];
		case 11:
		case 12:
			return GameState.sprites[9];
		case 13:
			return GameState.sprites[35];
		case 14:
		case 16:
			return GameState.sprites[2];
		case 15:
			return GameState.sprites[8];
		case 17:
			return GameState.sprites[5];
		case 18:
			return GameState.sprites[30];
		case 25:
			return GameState.sprites[26];
		case 26:
			return GameState.sprites[14];
		case 27:
			return GameState.sprites[27];
		case 28:
			return GameState.sprites[42];
		case 29:
			return GameState.sprites[37];
		}
		return null;
	}

	/**
	 * Writes 1 or 0 into field 10 of records 3 to 16 of layer 20, the statistics screen. For text
	 * records (type 204) field 10 is the palette that drawSpriteEntries applies, with -2 meaning
	 * palette 0. The two loops together cover one unbroken range.
	 */
	public static void resetSprites(boolean value) {
		int res = (value ? 1 : 0);

		for (int j = 3; j <= 9; j++) {
			BoardSetup.setSpriteValue(20, j, 10, res);
		}

		for (int j = 10; j <= 16; j++) {
			BoardSetup.setSpriteValue(20, j, 10, res);
		}
	}

	/**
	 * Sound events are dropped while sound is off; otherwise they play on channel 1 through
	 * playEvent.
	 */
	public static void playSoundEvent(int soundId) {
		if (!GameState.soundEnabled) {
			return;
		}

		playEvent(soundId, 1);
	}

	/**
	 * Finds the first talent with three properties: entry 2 equals itemType, its unlock code
	 * (entry 0) is not yet stored, and its required level count (entry 10, see canActivate) is
	 * met. It awards that one code and returns true. At most one talent is unlocked per call, and
	 * the result is false when none qualifies.
	 */
	public static boolean activateItem(int itemType) {
		// talent table: 12 entries per talent
		for (int i = 0; i < GameState.talents.length; i += 12) {
			if (GameState.talents[i + 2] == itemType && !BoardSetup.containsCode(GameState.talents[i])
					&& BoardSetup.canActivate(i)) {
				BoardSetup.awardUnlock(GameState.talents[i]);
				return true;
			}
		}
		return false;
	}

	public static int paintScreenBelow() {
		int state = 0;
		// stateStackTop must be at least 1, so that an entry exists below the current one.
		GameState.stateStackTop--;
		// The state below the top is made current only while paintScreen draws it, then the top
		// state is restored; the stack top ends where it started and the lower state is returned.
		state = GameState.state = GameState.stateStack[GameState.stateStackTop];
		GameLogic.paintScreen();
		GameState.stateStackTop++;
		GameState.state = GameState.stateStack[GameState.stateStackTop];

		return state;
	}

	/**
	 * Rebuilds heroStats from the newest row of the score history kept by updateSaveSlots. Byte 99
	 * is the row count, and rows of six shorts start at byte 3, 12 bytes apart. With count 0 row 0
	 * is read, otherwise row count - 1. Example: count 3 reads bytes 27 to 38.
	 */
	public static void loadStats() {
		GameState.heroStats = new int[6];

		for (int i = 0; i < 6; i++) {
			if (GameState.saveData[99] == 0) {
				GameState.heroStats[i] = GameState.readShort(GameState.saveData, 3 + GameState.saveData[99] * 12 + (i<<1));
			} else {
				GameState.heroStats[i] = GameState.readShort(GameState.saveData, 3 + (GameState.saveData[99]-1)*12 + (i<<1));
			}
		}
		// The stars, three a mini-game from byte 421 (GameLogic.evaluateResult).
		for (int i = 0; i < 126; i++) {
			GameState.earnedStars[i / 3][i % 3] = GameState.saveData[421 + i];
		}
	}

	/**
	 * Sets up state 86, the collection and help pages. Load errors are printed and set-up goes on,
	 * so the screen still opens with whatever sheets are loaded.
	 */
	public static void enterCollection() {
		try {
			GameLogic.handleCommand("/2");
			for (int i = 0; i < GameState.requiredSprites.length; i++) {
				// Only missing required sheets are created; sheets already loaded are kept.
				if (GameState.sprites[GameState.requiredSprites[i]] == null) {
					GameState.sprites[GameState.requiredSprites[i]] = GameState.createSprite(GameState.requiredSprites[i], -1, true, true);
				}
			}

			ActionControl.loadSheet(0, 26);
			GameState.initSession();
			GameState.focusIndex = -1;

		} catch (Exception e) {
			e.printStackTrace();
		}

		GameLogic.setItems(6, GameState.menuItems, 5);

		ActionControl.clearLayers();
		loadLayer(18);

		setupFrameSequence(6, 18, 0, 0, 0, 0);
		GameState.needsRefresh = false;

		GameState.pageIndex = 1;
		// pageCount is itemCount / 5 rounded up: 12 items make 3 pages, 10 items make 2.
		GameState.pageCount = (GameState.itemCount / 5) + (GameState.itemCount % 5 == 0 ? 0 : 1);

		// helpMode 1 shows one text without a page count; helpMode 2 always has 7 pages.
		if (GameState.helpMode == 1) {
			GameState.helpPage = 4;
			GameLogic.resetScroll(true);
			GameState.pageCount = 0;
		}

		if (GameState.helpMode == 2) {
			GameState.pageCount = 7;
		}

		GameState.textLines = null;
		// helpMode 0 shows the first talent's text. Its locked text (entry 11) is used while the
		// talent still needs unlocked levels (entry 10 above 0) and its code is not stored;
		// otherwise its normal text (entry 8).
		if (GameState.helpMode == 0) {
			GameState.helpPage = 0;
			int textId;
			if (GameState.talents[10] > 0
					&& !BoardSetup.containsCode(GameState.talents[0])) {
				textId = GameState.talents[11];
			} else {
				textId = GameState.talents[8];
			}

			GameState.cachedText = null;
			String text = GameState.getText(textId);
			GameLogic.setText((text == null ? "null" : text));
		}

		if (GameState.helpMode == 1) {
			GameState.helpPage = 4;
			// Finds the highest i from 5 down to 1 whose code 2000 + i is stored. Only code 2005
			// puts max above helpPage (4), which selects text 793 + 4; every other case uses 788 +
			// 4.
			int max = 0;
			for (int i = 5; i >= 1; i--) {
				if (containsCode(2000 + i)) {
					max = i;
					break;
				}
			}
			int textId = 788;
			if (max <= GameState.helpPage) {
				textId = 788;
			} else {
				textId = 793;
			}
			String text = GameState.getText(textId + GameState.helpPage);
			GameLogic.setText((text == null ? "null" : text));
		}

		if (GameState.helpMode == 2) {
			GameState.helpPage = 0;
			// helpMode 2 starts at page 0, text 738.
			String text = GameState.getText(738 + GameState.helpPage);
			GameLogic.setText((text == null ? "null" : text));
		}

		// No command on the left key and command 0 on the right.
		setSoftkeys(-1, 0);

		GameState.hoverIndex = -1;
		GameState.hoverTime = 0;
	}

	/**
	 * Reads the 8-byte header shared by every layout record into mapInfo[0..4]: an unsigned type
	 * byte, three signed shorts and an unsigned byte. It returns the position just after the
	 * header, which is why the counting pass of loadSprites adds 8 before each type's own size.
	 */
	private static int readRecord(byte[] src, int pos, short[] mapInfo) {
		mapInfo[0] = (short) (GameState.readByte(src, pos++) & 0xff);
		mapInfo[1] = (GameState.readShort(src, pos));
		pos += 2;
		mapInfo[2] = (GameState.readShort(src, pos));
		pos += 2;
		mapInfo[3] = (GameState.readShort(src, pos));
		pos += 2;
		mapInfo[4] = (short) (GameState.readByte(src, pos++) & 0xff);
		return pos;
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	// low nibble of a selects the palette, high nibble the alignment
	public static void drawText(String text, int x, int y, int a) {
		// Example: a = 17 gives palette 1 and mask 16, so anchor 1. a = 4113 (0x1011) gives the
		// same, because bits above the low byte are ignored here. The anchor codes 8, 1, 3 and 4
		// equal the Graphics constants RIGHT, HCENTER, HCENTER | VCENTER and LEFT.
		int color = a & 0x0f;
		int mask = (a & 0xf0);
		int anchor;

		if (mask == 32) {
			anchor = 8;
		} else if (mask == 16) {
			anchor = 1;
		} else if (mask == 48) {
			anchor = 3;
		} else {
			anchor = 4;
		}

		// Palette and anchor are worked out first, but nothing is drawn while textEnabled is off.
		// refreshDisplay and drawScrollingText turn it off for their layout passes.
		if (!GameState.textEnabled) {
			return;
		}

		GameState.sprites[0].setPalette(color);
		GameState.sprites[0].drawString(GameState.graphics, text, x, y, anchor);
	}

	/**
	 * Counts the stored codes 1000 to 1041 and shows the count over a fixed 22.
	 */
	public static String getAchievementText() {
		int count = 0;
		for (int i = 0; i < 42; i++) {
			if (containsCode(1000+i)) {
				count++;
			}
		}

		return count + "/22";
	}

	/**
	 * Stores a short into the six-slot setting table at bytes 406 to 417 (slots 0 to 5).
	 * getSetting reads this table and the bar chart of drawResultScreen shows it.
	 */
	static void storeSlot(int slot, int value) {
		GameState.writeShort(GameState.saveData, 406 + (slot << 1), (short)(value));
	}

	/**
	 * Unlocked level count: every default level plus each levelInfo row whose entry 2 is 1.
	 * canActivate compares talents against it.
	 */
	public static int countUnlocked() {
		int unlock = (0 + Assets.defaultLevels.length);
		for (int i = 0; i < Assets.levelInfo.length; i++) {
			if (Assets.levelInfo[i][2] == 1) {
				unlock++;
			}
		}
		return unlock;
	}

	/**
	 * Prepares a level's play state before it runs; confirmChoice and restartLevel call it. The
	 * start line comes from the hero's stat in game mode 1, otherwise from levelConfig at the
	 * checkpoint. Counters, flags and shake are cleared, and the cursor is reset last.
	 */
	private static void initLevelState() {
		GameState.heldItem = -1;

		GameLogic.clearLevel();
		GameState.result = 0;

		if (GameState.gameMode == 1) {
			// Example: a stat of 500 gives 500 * 8 / 100 = 40. The value is then held between 0
			// and 98.
			int startLine = GameState.heroStats[GameState.heroIndex] * (8) / 100;
			GameState.baseLine = startLine;
			GameState.currentLine = startLine;
			if (GameState.currentLine < 0) {
				GameState.currentLine = 0;
			}

			if (GameState.currentLine > 98) {
				GameState.currentLine = 98;
			}

			GameState.baseLine = GameState.currentLine;
		} else {
			// Outside mode 1 the start line is the checkpoint's entry of levelConfig.
			GameState.currentLine = GameState.baseLine = GameState.levelConfig[GameState.checkpoint];
		}

		// Level type 15 adds a random 0 to 2 lines to the checkpoint start, replacing the mode-1
		// value as well.
		if (GameState.levelType == 15) {
			GameState.currentLine = GameState.baseLine = GameState.levelConfig[GameState.checkpoint] + GameState.randomInt(0, 3);
		}

		if (isFirstRun()
				&& GameState.gameMode == 1) {
			GameState.currentLine = 0;
		}

		GameState.firstLine = GameState.currentLine;
		// The level ends one line before the next checkpoint's start.
		GameState.lastLine = GameState.levelConfig[GameState.checkpoint + 1] - 1;

		GameState.distance = 0;
		GameState.coins = 0;
		GameState.jumpCount = 0;
		GameState.hitCount = 0;
		GameState.comboCount = 0;
		GameState.bonusCount = 0;

		GameState.frameCounter = 0;
		GameState.finished = false;

		GameState.effectActive = false;
		GameState.levelFailed = false;
		GameState.needsReset = false;
		GameState.shieldActive = false;

		GameState.timerStep = 15;
		if (GameState.gameMode != 0 && GameState.gameMode != 4 && GameState.gameMode != 2 && GameState.gameMode != 5) {
			if (GameState.gameMode == 1) {
				GameState.timeBudget = 50000L;
				GameState.speed = 50;
			}
		} else {
			if (GameState.nextState == 27) {
				GameState.timeBudget = 50000L;
				GameState.speed = 50;
			} else {
				GameState.timeBudget = 50000L;
				GameState.speed = 50;
			}
		}

		GameState.bossMode = false;
		GameState.bossHits = 0;

		GameState.shakeX = 0;
		GameState.shakeY = 0;
		GameState.shakeTime = 0;

		GameState.levelRunning = true;
		// initCursor runs last. While the cursor is enabled, outside state 24, it moves
		// currentLine back to 0 after firstLine has kept the start line.
		initCursor(GameState.levelConfig[3]);
	}

	/**
	 * Zeroes the HUD timer and the 19 value and flag entries; the chained assignment sets both
	 * arrays to 0.
	 */
	public static void clearHud() {
		GameState.hudTimer = 0;
		for (int i = 0; i < 19; i++) {
			GameState.hudValues[i] = GameState.hudFlags[i] = 0;
		}
	}

	/**
	 * Looks up a frame of animData through GameState.findFrame, passing pos, actionId and context
	 * along with the animation set animSets[id].
	 */
	private static short[] getFrame(int pos, int id, int actionId, int context) {
		return GameState.findFrame(GameState.animData, pos, actionId, context, GameState.animSets[id]);
	}

	/**
	 * Per-frame update of the hub menu on layer 19. Confirm keys act on the selected command: 96
	 * opens screen 90, 31 pauses and goes to screen 2, and 640 starts the online challenge only
	 * while online play is enabled.
	 */
	public static void updateHubMenu() {
		if (GameState.needsRefresh) {
			GameState.resumeEvent();
		}

		GameState.updateMenuLayout(true, 19);
		BoardSetup.updateMenu(19, GameState.menuFrame);

		// Up and down change the selection, so the select key's command is worked out again.
		if (GameState.isKeyPressed(1) || GameState.isKeyPressed(2)) {
			GameLogic.updateSelectSoftkey();
		}

		// command ids are kept in the low 28 bits
		if (GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
			if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 96) {
				BoardSetup.requestScreen(90);
				BoardSetup.playSoundEvent(23);
			} else if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 31) {
				GameState.pauseRequested = true;
				BoardSetup.setScreen(2);
				GameState.scrollOffset = -280;
				BoardSetup.playSoundEvent(23);
			} else if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 640 && GameState.onlineEnabled) {
				GameState.gameMode = 3;
				GameState.targetItem = -1;
				GameState.dialogTimer = 5;
				// The start dialog 55, whose yes opens the challenge in game mode 3 (handleDialogChoice).
				ActionControl.postEvent(55, 0);
				BoardSetup.playSoundEvent(23);
			}
		}

		// While the online command is selected and online play is off, both keys are cleared and
		// the method returns before the select key is shown.
		if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 640 && !GameState.onlineEnabled) {
			BoardSetup.setSoftkeys(-1, -1);
			return;
		}

		BoardSetup.setSoftkeys(4, -1);
	}

	/**
	 * Draws the header line: title text 653 followed by the difficulty's name, text 646 +
	 * difficulty, at x 120 and 22 px above offsetY + 230.
	 */
	public static void drawHeader(int offsetY, int ss) {
		int textId = 646 + GameState.difficulty;
		String title = GameState.getText(653);
		String name = GameState.getText(textId);
		GameState.drawText((title == null ? "null" : title)
				+ "" + (name == null ? "null" : name), 120,
				offsetY + 230 - 22, 4113, 210);
	}

	public static void setSoftkeys(int left, int right) {
		GameState.leftSoftkey = left;
		GameState.rightSoftkey = right;
	}

	/**
	 * Pops the state stack. The leaving state is kept as previousState and the state below becomes
	 * current. enterState does not run again for it; instead needsRefresh tells its update method
	 * to set its soft keys again (armPauseKey, updateHubMenu).
	 */
	public static void returnToPrevious() {
		GameState.previousState = GameState.state;
		GameState.stateStackTop--;
		GameState.state = GameState.stateStack[GameState.stateStackTop];

		GameState.needsRefresh = true;
	}

	/**
	 * Resets the answer cursor for a round of length answers. Outside state 24 it also moves to
	 * the first answer and sets currentLine to 0; in state 24 it stays at -1. Nothing changes
	 * while the cursor is disabled.
	 */
	private static void initCursor(int length) {
		if (!GameState.cursorEnabled) {
			return;
		}

		GameState.cursorPos = -1;
		GameState.cursorLimit = length;
		if (GameState.state != 24) {
			GameState.currentLine = ++GameState.cursorPos;
		}
	}

	/**
	 * Asks for screen id with transition type 4. Unlike requestScreen it sets nextState and leaves
	 * exitPending alone.
	 */
	public static void setScreen(int id) {
		GameState.transitionType = 4;
		GameState.nextState = id;
	}

	/**
	 * Per-frame update of the card game drawn by drawItemScreen. Cards drop into place (0), a pair
	 * is chosen and given arc paths (2), and the pair swaps along them (1) until the swaps run
	 * out. The player then picks a card (3), and the chosen and winning cards rise to reveal the
	 * result (5). State 4 counts down before the cards drop again.
	 */
	public static void updateState() {
		if (GameState.needsRefresh) {
			armPauseKey();
		}

		if (GameState.needsReset) {
			GameLogic.initGame();
			GameLogic.layoutBoard();
			armPauseKey();
			GameState.needsReset = false;
		}

		ActionControl.update();

		int key = GameState.getKeyCode();
		switch (GameState.cardState)
		{
		case 0:
			// Each card drops 21 px per frame until its offset passes 5. It is then held at 5 and
			// shuffling starts.
			for (int i = 0; i < GameState.cardValues.length; i++) {
				GameState.cardOffsetY[i] += 21;
				if (GameState.cardOffsetY[i] + 140 > 145) {
					GameState.cardOffsetY[i] = 5;
					GameState.cardState = 2;
				}
			}
			break;
		case 1:
			// Swap speed grows with the card count: steps of 60, 100 or 140 finish a swap
			// (progress above 255) in 5, 3 or 2 frames.
			if (GameState.cardCount == 2) {
				GameState.swapProgress += 60;
			} else if (GameState.cardCount == 3) {
				GameState.swapProgress += 100;
			} else {
				GameState.swapProgress += 140;
			}

			if (GameState.swapProgress > 255)
			{
				GameState.cardState = 2;
				// At the end of a swap the two card values trade places. When swapsLeft drops
				// below 0 the player is asked to choose.
				int temp = GameState.cardValues[GameState.swapPair[0]];
				GameState.cardValues[GameState.swapPair[0]] = GameState.cardValues[GameState.swapPair[1]];
				GameState.cardValues[GameState.swapPair[1]] = temp;
				if (--GameState.swapsLeft < 0) {
					GameState.cardState = 3;
				}
			}
			break;
		case 2:
			// Two distinct card indices; shuffledIndices never repeats a value.
			GameState.swapPair = shuffledIndices(0, GameState.cardCount, GameState.swapPair.length);

			// two curved paths between the swapped cards
			GameState.swapPaths[0][0] = GameState.cardStartX + GameState.swapPair[0]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[0]];
			GameState.swapPaths[0][1] = 140 + GameState.cardOffsetY[GameState.swapPair[0]];

			GameState.swapPaths[0][4] = GameState.cardStartX + GameState.swapPair[1]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[1]];
			GameState.swapPaths[0][5] = 140 + GameState.cardOffsetY[GameState.swapPair[1]];
			GameState.swapPaths[0][2] = (GameState.swapPaths[0][4] + GameState.swapPaths[0][0]) / 2;
			// Path 0 bends 130 px above the first card and path 1 bends 130 px below, both through
			// the same middle x, so the two cards pass each other on opposite arcs. Each path
			// holds its start, control and end points in that order.
			GameState.swapPaths[0][3] = GameState.swapPaths[0][1] - 130;

			GameState.swapPaths[1][4] = GameState.cardStartX + GameState.swapPair[0]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[0]];
			GameState.swapPaths[1][5] = 140 + GameState.cardOffsetY[GameState.swapPair[0]];

			GameState.swapPaths[1][0] = GameState.cardStartX + GameState.swapPair[1]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[1]];
			GameState.swapPaths[1][1] = 140 + GameState.cardOffsetY[GameState.swapPair[1]];

			GameState.swapPaths[1][2] = (GameState.swapPaths[0][4] + GameState.swapPaths[0][0]) / 2;
			GameState.swapPaths[1][3] = GameState.swapPaths[0][1] + 130;

			GameState.cardState = 1;
			GameState.swapProgress = 0;
			break;
		case 3:
			// Any key reads the slot under the cursor. Slots 1 to cardCount map to card indices 0
			// to cardCount - 1; other values are ignored.
			if (key != -1) {
				int card = GameLogic.getSelectedSlot();
				if (card > 0 && card <= GameState.cardCount) {
					GameState.chosenCard = card - 1;

					GameState.cardState = 5;
				}
			}
			break;
		case 4:
			// State 4 waits swapProgress frames before the cards drop again.
			if (--GameState.swapProgress <= 0) {
				GameState.cardState = 0;
			}
			break;
		case 5:
			for (int i = 0; i < GameState.cardValues.length; i++) {
				// The chosen card and every card holding the winning value rise 6 px per frame.
				// When one passes y 90 (offset below -50) the result is set: 1 when the chosen
				// card holds the winning value, -1 otherwise.
				if (GameState.chosenCard == i || GameState.winningCard == GameState.cardValues[i]) {
					GameState.cardOffsetY[i] -= 6;
					if (GameState.cardOffsetY[i] + 140 < 90) {
						if (GameState.cardValues[GameState.chosenCard] == GameState.winningCard) {
							GameState.result = 1;
							requestScreen(9);
						} else {
							GameState.result = -1;
							requestScreen(9);
						}
					}
				}
			}
			break;
		default:
			break;
		}

		// A timeout goes to screen 10 in every card state.
		if (ActionControl.hasTimedOut()) {
			requestScreen(10);
		}
	}

  /**
   * Records skillLevels as the newest row of the score history at byte 3: up to eight rows of six
   * shorts, 12 bytes each, with the row count in byte 99. Save mode 69 overwrites the newest row
   * (row 0 when empty) without adding one. A full history drops its oldest row by moving rows 1 to
   * 7 down and writes row 7. Otherwise the row at the count is written and the count goes up.
   * Example: count 3 writes bytes 39 to 50 and becomes 4.
   */
  static void updateSaveSlots() {
    if (GameState.saveMode == 69) {
      for (int k = 0; k < 6; k++) {
        if (GameState.saveData[99] == 0)
          GameState.writeShort(GameState.saveData,
              3 + GameState.saveData[99] * 12 + (k << 1),
              (short) GameState.skillLevels[k]);
        else
          GameState.writeShort(GameState.saveData,
              3 + (GameState.saveData[99] - 1) * 12 + (k << 1),
              (short) GameState.skillLevels[k]);
      }
    } else if (GameState.saveData[99] >= 8) {
      // Eight rows end exactly at byte 99 (3 + 8 * 12), so the count is held at 8.
      GameState.saveData[99] = 8;
      for (int k = 0; k < 7; k++) {
        System.arraycopy(GameState.saveData, 3 + (k + 1) * 12,
            GameState.saveData, 3 + k * 12, 12);
      }
      for (int k = 0; k < 6; k++)
        GameState.writeShort(GameState.saveData,
            3 + (GameState.saveData[99] - 1) * 12 + (k << 1),
            (short) GameState.skillLevels[k]);
    } else {
      for (int k = 0; k < 6; k++)
        GameState.writeShort(GameState.saveData,
            3 + GameState.saveData[99] * 12 + (k << 1),
            (short) GameState.skillLevels[k]);
      GameState.saveData[99]++;
    }
  }

  /**
   * True only when Sprite's current state equals state and Sprite.isIdle(0) holds; any exception
   * reads as false. handleConfirmInput and enterState case 11 use it.
   */
  public static boolean isSlotActive(int state) {
    try {
      if (Sprite.currentState() == state && Sprite.isIdle(0))
        return true;
      return false;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Paint of a results list: layer 19's records, the status bar with the player name, then each
   * item's text horizontally centred at x 120, 45 px apart from y 51, and finally one GameLogic
   * frame.
   */
  public static void drawResults() {
    clearScreen(0);
    drawFrames(19);
    showStatusText(true, -1);
    for (int slot = 0; slot < GameState.itemCount; slot++) {
      String label;
      drawText((label = GameState.getText(GameState.items[slot])) == null
          ? "null" : label,
          120, 51 + slot * 45, 16);
    }
    GameLogic.runFrame();
  }

  public static boolean hasFlag(int value, int mask) {
    if ((value & mask) != 0)
      return true;
    return false;
  }

  /**
   * An entry has room when its length covers the size of its type (sizeTable indexed by entry 2)
   * plus 2.
   */
  public static boolean hasRoomFor(int index, int[][] entries) {
    if (Assets.sizeTable[entries[index][2]] + 2 > entries[index].length)
      return false;
    return true;
  }

  public static void setFlagValue(int index, int value) {
    GameState.flagSet[index] = true;
    GameState.flagValues[index] = value;
  }

  /**
   * Draws the colCount answer labels of the bars game in one row at y offsetY + 230. startY is a
   * horizontal position here: initRound centres the row with it, with a step of viewX + spacingY,
   * 7 px wider from level 66. The selected label uses its highlighted frame and gets arrow frames
   * 9 and 10 on the sides where the selection can still move.
   */
  public static void drawChoices(int offsetY) {
    for (int choice = 0; choice < GameState.colCount; choice++) {
      if (GameState.selectedIndex == choice) {
        drawLabel(GameState.colOrder[choice],
            GameState.startY + ((GameState.viewX + GameState.spacingY
                + ((GameState.level >= 66) ? 7 : 0))
                * choice),
            offsetY + 230, true);
        if (choice > 0)
          GameState.sprites[70].drawFrame(GameState.graphics, 9,
              GameState.startY + ((GameState.viewX + GameState.spacingY
                  + ((GameState.level >= 66) ? 7 : 0))
                  * choice),
              offsetY + 230, 0, 0, 0);
        if (choice < GameState.colCount - 1)
          GameState.sprites[70].drawFrame(GameState.graphics, 10,
              GameState.startY + ((GameState.viewX + GameState.spacingY
                  + ((GameState.level >= 66) ? 7 : 0))
                  * choice),
              offsetY + 230, 0, 0, 0);
      } else
        drawLabel(GameState.colOrder[choice],
            GameState.startY + ((GameState.viewX + GameState.spacingY
                + ((GameState.level >= 66) ? 7 : 0))
                * choice),
            offsetY + 230, false);
    }
  }

  /**
   * Returns the second value of the position-th pair of levelTable, counting pairs row after row,
   * or -1 past the end. Example: with rows of 3 and 2 pairs, position 4 is row 1's second pair.
   */
  private static int findValueAt(int position) {
    int count = 0;
    for (int row = 0; row < GameState.levelTable.length; row++) {
      for (int col = 0; col < GameState.levelTable[row].length; col += 2) {
        if (count == position)
          return GameState.levelTable[row][col + 1];
        count++;
      }
    }
    return -1;
  }

  /**
   * Runs one GameLogic frame with text drawing off, then turns it back on. Any drawText call
   * inside runFrame therefore draws nothing.
   */
  private static void refreshDisplay() {
    GameState.textEnabled = false;
    GameLogic.runFrame();
    GameState.textEnabled = true;
  }

  /**
   * Paint of the round map shown before a test-series level. It draws one marker per entry of
   * levelIds, 60 degrees apart on a circle, each with its level icon, and trail sprites for passed
   * levels. The current marker blinks, the level's name is the title, and a prompt appears once
   * the blinking ends.
   */
  public static void drawRoundScreen() {
    clearScreen(GameState.currentLevel + 1);
    int[] levels = GameState.levelIds;
    int frameWidth = GameState.sprites[36].width(0);
    int frameHeight = GameState.sprites[36].height(0);
    int left = 120 - (frameWidth >> 1);
    int markerAngle = 180;
    int trailAngle = 150;
    GameState.sprites[9].setPalette(0);
    GameState.drawSprite(9, 22, 0, 0);
    for (int level = 0; level < levels.length; level++) {
      // Levels past the current one are drawn locked: palette 8 for the marker and palette 1 for
      // the icon.
      int locked = level > GameState.currentLevel ? 1 : 0;
      int color = level > GameState.currentLevel ? 8 : level;
      // points on a circle, radius 22016 in 8.8 fixed point
      int markerScaled = markerAngle * GameState.angleScale / 360;
      // Example: a sine of 256 (1.0 in 8.8) times 22016 rounds to 22016 after the first shift and
      // to 86 after the second, so markers lie 86 px from their centre. x uses the sine of
      // baseAngle minus the angle, y the sine of the angle itself.
      int markerX = left
          + ((int) ((long) 22016 * GameState.sinFixed(GameState.baseAngle - markerScaled)
              + 128 >> 8) + 128 >> 8);
      int markerY = 130
          + ((int) ((long) 22016 * GameState.sinFixed(markerAngle * GameState.angleScale / 360)
              + 128 >> 8) + 128 >> 8);
      int trailScaled = trailAngle * GameState.angleScale / 360;
      int trailX = 120
          + ((int) ((long) 22016 * GameState.sinFixed(GameState.baseAngle - trailScaled)
              + 128 >> 8) + 128 >> 8);
      int trailY = 155
          + ((int) ((long) 22016 * GameState.sinFixed(trailAngle * GameState.angleScale / 360)
              + 128 >> 8) + 128 >> 8);
      // The offsets centre the level icon inside the marker frame.
      int iconOffsetX = frameWidth - GameState.sprites[42].width(level) >> 1;
      int iconOffsetY = frameHeight - GameState.sprites[42].height(level) >> 1;
      // Levels already passed get their trail segment: sheet 32, frame equal to the level index.
      if (GameState.currentLevel > level)
        drawWithColor(32, level, trailX, trailY, 0);
      if (level == GameState.currentLevel) {
        // The current marker shows during the first half of each 10-tick cycle until it has
        // blinked three times, then stays on. blinkCounter counts a cycle each time the phase
        // reaches 4.
        long l = GameState.clock - GameState.startTicks;
        if (GameState.blinkCounter > 2 || l % 10L < 5L) {
          drawWithColor(36, 0, markerX, markerY, color);
          drawWithColor(42, GameState.currentLevel, markerX + iconOffsetX,
              markerY + iconOffsetY, locked);
        }
        if (GameState.blinkCounter <= 2 && l % 10L == 4L)
          GameState.blinkCounter++;
      } else {
        drawWithColor(36, 0, markerX, markerY, color);
        drawWithColor(42, level % levels.length, markerX + iconOffsetX,
            markerY + iconOffsetY, locked);
      }
      // Each level's marker and trail move on by 60 degrees.
      markerAngle -= 60;
      trailAngle -= 60;
    }
    String title;
    drawScrollingText((title = GameState.getText(60 + GameState.currentLevel)) == null
        ? "null" : title,
        200, 6, 74, 21, 16);
    // progress climbs 25 per frame to a cap of 95. Reaching the cap starts the blink clock once;
    // startTicks then stays set.
    if ((GameState.progress += 25) > 95) {
      GameState.progress = 95;
      if (GameState.startTicks == 0L)
        GameState.startTicks = GameState.clock;
    }
    // The prompt appears after the third blink. checkQuit waits for the same condition before it
    // accepts a key.
    if (GameState.blinkCounter > 2)
      GameState.drawBlinkingPrompt(355);
  }

  /**
   * For each of the 19 achievements marked -1 and not yet achieved, sends bit k to
   * ActionControl.unlock and resets the mark to 0, so each marking is sent once.
   */
  public static void markPendingAchievements() {
    for (int k = 0; k < 19; k++) {
      if (GameState.achievedFlags[k] == -1
          && GameState.achieved[k] != 1) {
        ActionControl.unlock(1 << k);
        GameState.achievedFlags[k] = 0;
      }
    }
  }

  /**
   * Number of fields after the 5 header fields for each layout record type 201 to 213 (0xc9 to
   * 0xd5). copyFrames, loadLayer and loadSprites size their arrays from it; unknown types get 0.
   */
  static int paramCount(int type) {
    switch (type) {
    case 201:
      return 7;
    case 202:
      return 8;
    case 203:
      return 12;
    case 204:
      return 16;
    case 205:
      return 13;
    case 206:
      return 10;
    case 207:
      return 16;
    case 208:
      return 1;
    case 209:
      return 13;
    case 210:
      return 3;
    case 211:
      return 1;
    case 212:
      return 1;
    case 213:
      return 9;
    default:
      return 0;
    }
  }

  /**
   * Paint of the statistics pages (state 88). screenKind 0 shows either the six-bar chart of the
   * setting slots (page 6) or the line graph of the score history; kinds 1 and 2 hand off to
   * GameLogic. Each page ends with the speaker and a text-off frame.
   */
  public static void drawResultScreen() {
    if (GameState.screenKind == 0) {
      clearScreen(0);
      drawFrames(20);
    } else
      clearScreen(0);
    switch (GameState.screenKind) {
    case 0:
      switch (GameState.pageIndex) {
      case 6: {
        GameState.sprites[11].drawFrame(GameState.graphics, 40, 120, 155, 0, 0, 0);
        for (int bar = 0; bar < 6; bar++) {
          // A bar is value / 10 px tall, and past 100 px the rest is drawn at a third. Example:
          // 1600 gives 160, shown as 120.
          int height;
          if ((height = getSetting(bar) / 10) > 100)
            height = 100 + (height - 100) / 3;
          int value = getSetting(bar);
          // barOffset grows from 0 to 6 over six frames, so the bars rise to full height. Example:
          // height 100 at barOffset 6 gives 100 * 9 / 10 / 2 = 45, a top of 245.
          int top = 290
              - height * GameState.barOffset / 6 * 9 / 10 / 2;
          GameState.sprites[11].setPalette(bar);
          // The bar frame is clipped to y below 163, so only the risen part shows above the axis.
          GameState.graphics.setClip(0, 0, 240, 163);
          GameState.sprites[11].drawFrame(GameState.graphics, 41, 30 + bar * 37,
              top, 0, 0, 0);
          GameState.graphics.setClip(0, 0, 240, 320);
          GameState.sprites[11].drawFrame(GameState.graphics, 2, 30 + bar * 37, 155,
              0, 0, 0);
          drawText(GameState.formatNumber(value, GameState.numberFormat),
              30 + bar * 37, top - 135 - 20, 17);
        }
        if (++GameState.barOffset > 6)
          GameState.barOffset = 6;
        GameState.drawSpeaker(false, 0, 30);
        refreshDisplay();
        return;
      }
      default: {
        GameState.sprites[11].drawFrame(GameState.graphics, 3, 120, 166, 0, 0, 0);
        GameState.sprites[11].drawFrame(GameState.graphics, 7, 120, 166, 0, 0, 0);
        // Frame 3 carries the axis label points as (x, y) pairs relative to (120, 166). The first
        // five get percentages 100, 80, 60, 40 and 20 through text 625, and the last pair gets
        // text 926. The rest are numbered from 0 up (pair index - 5).
        int[] marks = GameState.sprites[11].getFrameData(3, null, 0, -1);
        for (int mark = 0; mark < marks.length; mark += 2) {
          if (mark < 10) {
            String text;
            drawText(replaceFirst((text = GameState.getText(625)) == null
                ? "null" : text, "[V]",
                "" + GameState.formatNumber(100 - mark * 10, GameState.numberFormat)),
                marks[mark] + 120, marks[mark + 1] + 166, 33);
          } else if (mark == marks.length - 2) {
            String text;
            drawText((text = GameState.getText(926)) == null
                ? "null" : text,
                marks[mark] + 120, marks[mark + 1] + 166, 17);
          } else
            drawText(GameState.formatNumber(mark / 2 - 5, GameState.numberFormat),
                marks[mark] + 120, marks[mark + 1] + 166, 17);
        }
        // One point per history row up to the newest, each drawn history value * 105 / 1000 px
        // above y 164. Example: a value of 1000 is drawn 105 px up.
        int[] history = GameLogic.loadSlots(GameState.pageIndex);
        int last = 0;
        if (GameState.saveData[99] > 0)
          last = GameState.saveData[99] - 1;
        int previousY = 0;
        int fullWidth;
        // fullWidth spans the points, 22 px apart. The clip opens barOffset columns from the first
        // column.
        GameState.barOffset = fullWidth = last * 22;
        if (GameState.barOffset == fullWidth)
          GameState.graphics.setClip(Assets.columnPos[0] - 1, 0, GameState.barOffset + 2, 320);
        else
          GameState.graphics.setClip(Assets.columnPos[0] - 1, 0, GameState.barOffset, 320);
        for (int point = 0; point <= last; point++) {
          int pointY = history[point] * 105 / 1000;
          if (point > 0) {
            GameState.graphics.setColor(0);
            // Each segment is drawn twice, one pixel apart, for a 2 px line.
            GameState.graphics.drawLine(Assets.columnPos[point - 1],
                164 - previousY, Assets.columnPos[point],
                164 - pointY);
            GameState.graphics.drawLine(Assets.columnPos[point - 1],
                164 - previousY - 1, Assets.columnPos[point],
                164 - pointY - 1);
          }
          GameState.graphics.setColor(0);
          GameState.graphics.fillRect(Assets.columnPos[point] - 1,
              164 - pointY, 2, 2);
          previousY = pointY;
        }
        GameState.graphics.setClip(0, 0, 240, 320);
        if (GameState.barOffset >= fullWidth) {
          GameState.barOffset = fullWidth;
          GameState.drawSpeaker(false, 0, 30);
          refreshDisplay();
          return;
        } else {
          // segment is the column under barOffset, and falling is set when the next point's value
          // is higher.
          int segment = GameState.barOffset / 22;
          // delta is the segment's height change in px. It is made positive, then scaled by 256
          // over the 22 px column step before the arctangent.
          int delta;
          int falling = (delta = (history[segment]
              - history[segment + 1]) * 105 / 1000) < 0 ? 1 : 0;
          if (delta < 0)
            delta = -delta;
          int slopeAngle;
          // angle of the current segment, picks the marker frame
          int angle = slopeAngle = GameState
              .atanFixed(delta = (delta << 8) / 22);
          // For a falling segment the angle is mirrored and wrapped by wrapPeriod. It is one less
          // when tanFixed does not map the angle back to delta exactly.
          if (falling != 0) {
            int mirrored = -slopeAngle;
            if (delta != GameState.tanFixed(slopeAngle))
              mirrored--;
            angle = mirrored + GameState.wrapPeriod;
          }
          int outside;
          // Angles outside the range from baseAngle to rangeMax (each narrowed by half a tick) are
          // measured from 0. Others are measured from centerAngle with the sign reversed. Either
          // way the angle rounds to the nearest tick, which picks marker frame 17 + that number.
          if (angle >= GameState.baseAngle + (GameState.tickSize >> 1)
              & angle < GameState.rangeMax - (GameState.tickSize >> 1))
            outside = 0;
          else
            outside = 1;
          int frame;
          if (outside != 0) {
            if (angle > GameState.baseAngle)
              angle -= GameState.wrapPeriod;
            frame = (angle + (angle > 0 ? GameState.tickSize >> 1
                : -(GameState.tickSize >> 1)))
                / GameState.tickSize;
          } else {
            int fromCenter = angle - GameState.centerAngle;
            frame = -((fromCenter
                + (fromCenter > 0 ? GameState.tickSize >> 1
                    : -(GameState.tickSize >> 1)))
                / GameState.tickSize);
          }
          // drop is the line's height change over the part of the segment already covered, so the
          // marker sits on the line.
          int drop = (GameState.barOffset + Assets.columnPos[0]
              - Assets.columnPos[segment])
              * (-(history[segment] - history[segment + 1])
                  * 105 / 1000)
              / 22;
          GameState.sprites[11].drawFrame(GameState.graphics, frame + 17,
              GameState.barOffset + Assets.columnPos[0] - 3,
              164 - history[segment] * 105 / 1000 - drop, 0, 0,
              0);
          // The marker advances a tenth of the graph per frame.
          GameState.barOffset += fullWidth / 10;
          GameState.drawSpeaker(false, 0, 30);
          refreshDisplay();
          return;
        }
      }
      }
    case 1:
      GameLogic.drawSaveSlots();
      break;
    case 2:
      GameLogic.drawScroller(GameState.subScreen);
      break;
    }
    GameState.drawSpeaker(false, 0, 30);
    refreshDisplay();
  }

  /**
   * Per-frame update of the bars game (state 48). Phase 1 shows the bars for phaseLength frames
   * and phase 3 slides for 20 frames. Phase 2 takes the answer with left, right and confirm.
   */
  public static void updatePhase() {
    // A pending exit is finished first; then a requested reset builds a new round before the phase
    // step.
    if (GameState.exitPending)
      finishTurn();
    if (GameState.needsReset) {
      GameLogic.updateLevelProgress();
      initRound();
      GameState.needsReset = false;
    }
    switch (GameState.phase) {
    case 1:
      if (++GameState.phaseTicks >= GameState.phaseLength) {
        GameState.phase = 3;
        GameState.phaseTicks = 0;
        GameState.selectedIndex = 0;
      }
      // idleTicks stays 0 while the bars are shown.
      GameState.idleTicks = 0L;
      break;
    case 2:
      if (ActionControl.hasTimedOut())
        requestScreen(10);
      if (GameState.result == 0)
        GameLogic.accumulateTime();
      // The selection moves within 0 to colCount - 1 without wrapping.
      if (GameState.isKeyPressed(3) && GameState.selectedIndex > 0) {
        playSoundEvent(13);
        GameState.selectedIndex--;
      }
      if (GameState.isKeyPressed(4) && GameState.selectedIndex < GameState.colCount - 1) {
        playSoundEvent(13);
        GameState.selectedIndex++;
      }
      if (GameState.isKeyPressed(5)) {
        // A choice matching pickKind counts as right (1); anything else is wrong (-1) and
        // marks a refresh.
        if (GameState.pickKind == GameState.colOrder[GameState.selectedIndex])
          GameState.result = 1;
        else {
          GameState.result = -1;
          GameState.needsRefresh = true;
        }
      }
      break;
    case 3:
      if (ActionControl.hasTimedOut())
        requestScreen(10);
      if (++GameState.phaseTicks >= 20)
        GameState.phase = 2;
      break;
    }
    // Runs on every call while result is 1 or -1; outcomeFrame is 2 for a right answer and 3
    // for a wrong one.
    if (GameState.result == 1 || GameState.result == -1) {
      requestScreen(9);
      GameState.outcomeFrame = GameState.result == 1 ? 2 : 3;
      GameState.phaseTicks = 0;
    }
  }

  /**
   * Label for the stage list. The six positions from levelTable.length up have fixed texts, the
   * last row uses text 342 + stageBase, and any other row uses text 306 + stageSub.
   */
  public static String getCurrentLabel() {
    if (GameState.stageIndex == GameState.levelTable.length + 5) {
      String text;
      if ((text = GameState.getText(1016)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length + 4) {
      String text;
      if ((text = GameState.getText(1017)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length + 3) {
      String text;
      if ((text = GameState.getText(998)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length + 2) {
      String text;
      if ((text = GameState.getText(1003)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length + 1) {
      String text;
      if ((text = GameState.getText(347)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length) {
      String text;
      if ((text = GameState.getText(997)) == null)
        return "null";
      return text;
    }
    if (GameState.stageIndex == GameState.levelTable.length - 1) {
      String text;
      if ((text = GameState.getText(342 + GameState.stageBase)) == null)
        return "null";
      return text;
    }
    String text;
    if ((text = GameState.getText(306 + GameState.stageSub)) == null)
      return "null";
    return text;
  }

  /**
   * With save clear, loads saveData from the record store; with save set, writes it back. An empty
   * store first gets a record built by resetGameData. A save stores the play time (savedElapsed
   * plus the time since sessionStart) before writing. A load restores the dates, the stats and the
   * player name. Only the first record the enumeration returns is read or written, and any
   * exception ends the method quietly.
   */
  static void syncStats(boolean save) {
    try {
      if (!(GameState.recordEnum = (GameState.store = RecordStore.openRecordStore(GameState.STORE_NAME,
          true))
          .enumerateRecords(null, null, false)).hasNextElement()) {
        resetGameData();
        GameState.store.addRecord(GameState.saveData, 0, GameState.saveData.length);
      }
      if (save) {
        ActionControl.resetActions();
        GameState.writeTime(GameState.saveData, ((GameState.savedElapsed
            + System.currentTimeMillis()) - GameState.sessionStart));
        if (GameState.recordEnum.hasNextElement()) {
          int recordId = GameState.recordEnum.nextRecordId();
          GameState.store.setRecord(recordId, GameState.saveData, 0, GameState.saveData.length);
        }
      } else {
        if (GameState.recordEnum.hasNextElement()) {
          int recordId = GameState.recordEnum.nextRecordId();
          GameState.store.getRecord(recordId, GameState.saveData, 0);
          GameState.saveYear = GameState.readShort(GameState.saveData, 563);
          GameState.saveMonth = GameState.saveData[565];
          GameState.saveDay = GameState.saveData[566];
          GameState.firstYear = GameState.readShort(GameState.saveData, 555);
          GameState.saveOffset = GameState.readShort(GameState.saveData, 576);
          // An unset year (0) falls back to today's Calendar YEAR, MONTH and DATE (fields 1, 2 and
          // 5).
          if (GameState.saveYear == 0) {
            Calendar calendar;
            GameState.saveYear = ((calendar = Calendar
                .getInstance(TimeZone.getDefault()))
                .get(1));
            GameState.saveMonth = calendar.get(2);
            GameState.saveDay = calendar.get(5);
          }
          // The first-play date at bytes 555 to 558 is written once, from the save date, while it
          // is still empty.
          if (GameState.firstYear == 0) {
            GameState.firstYear = GameState.saveYear;
            GameState.writeShort(GameState.saveData, 555, (short) GameState.saveYear);
            GameState.saveData[557] = (byte) GameState.saveMonth;
            GameState.saveData[558] = (byte) GameState.saveDay;
          }
          // Actions are reset before the stats and the name are read, and applied after.
          ActionControl.resetActions();
          loadStats();
          GameState.enteredText = ActionControl.readPlayerName();
          ActionControl.applyActions();
        }
      }
      // On every path that reaches here the store is closed, the enumeration destroyed and both
      // references dropped.
      GameState.store.closeRecordStore();
      GameState.recordEnum.destroy();
      GameState.recordEnum = null;
      GameState.store = null;
    } catch (Exception exception) {
    }
  }

  /**
   * First run means byte 418 is 0, the value for which resetLevel equips the default items.
   */
  static boolean isFirstRun() {
    if (GameState.saveData[418] == 0)
      return true;
    return false;
  }

  /**
   * Sets phase on the entity of each type-205 record of script that has one. loadSprites starts
   * field 17 at -1, so only records given an entity index later are touched.
   */
  static void updateSpriteEffects(int script, int phase) {
    for (int k = 0; k < GameState.spriteFrames[script].length; k++) {
      short[] entry;
      if ((entry = GameState.spriteFrames[script][k])[0] == 205
          && entry[17] >= 0)
        GameState.entityList[entry[17]].setPhase(phase);
    }
  }

  /**
   * Sets up the statistics screen (state 88). It loads its sheets, layer 20 and its list, then
   * fills lineValues with the figures shown, all read from saveData. Load errors are printed and
   * set-up goes on.
   */
  public static void enterStatistics() {
    try {
      ActionControl.loadSheet(0, 11);
      ActionControl.loadSheet(0, 10);
      ActionControl.loadSheet(0, 28);
      ActionControl.loadSheet(0, 26);
      GameState.resetInput();
      GameState.lastSelected = -1;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    GameLogic.setItems(7, GameState.statOrder, 5);
    ActionControl.clearLayers();
    loadLayer(20);
    setupFrameSequence(7, 20, 0, 0, 0, 0);
    GameState.changesPending = false;
    GameState.subScreen = 1;
    GameState.subMode = 0;
    GameState.pageIndex = 6;
    resetSprites(true);
    GameState.setMode(6);
    GameState.resetCount = 0;
    GameState.resetStep = 1;
    GameState.panel = null;
    GameState.pageIndex = 6;
    GameState.barOffset = 0;
    GameState.showDialog(833, 0, 62, 224, 150, 41, 0, 2);
    setSoftkeys(-1, 0);
    GameState.viewSlots = new int[8];
    for (int k = 0; k < GameState.viewSlots.length; k++)
      GameState.viewSlots[k] = -1;
    GameState.lineValues = new String[GameState.lineTextIds.length];
    int cleared = 0;
    int index = 0;
    // Counts finished games. index walks every item of the seven unlock groups, one save byte each
    // from 578, and the unlocked items whose byte is 2 are counted. Locked items still advance
    // index.
    for (int group = 0; group < 7; group++) {
      for (int item = 0; item < GameState.unlockFlags[group].length;
          item++) {
        if (GameState.unlockFlags[group][item]) {
          boolean done = GameState.saveData[index + 578] == 2;
          if (done)
            cleared++;
        }
        index++;
      }
    }
    GameState.lineValues[0] = "" + cleared;
    String levelText;
    // Bytes 1683 and 1682 hold -1 (set by resetGameData) until a value is recorded, and their
    // lines are null then.
    if (GameState.saveData[1683] < 0) {
      levelText = null;
    } else {
      String lookup;
      levelText = ((lookup = GameState.getText(60 + GameState.saveData[1683]))
          == null) ? "null" : lookup;
    }
    GameState.lineValues[5] = levelText;
    String stageText;
    if (GameState.saveData[1682] < 0) {
      stageText = null;
    } else {
      String lookup;
      stageText = ((lookup = GameState.getText(
          Assets.labelIndex[findValueAt(GameState.saveData[1682])]))
          == null) ? "null" : lookup;
    }
    GameState.lineValues[6] = stageText;
    // Play time so far is the time saved in earlier sessions plus this session's time.
    long l = ((GameState.savedElapsed + System.currentTimeMillis())
        - GameState.sessionStart);
    GameState.lineValues[1] = ActionControl.formatTime(l);
    int total = GameState.readInt(GameState.saveData, 1181);
    int hits = GameState.readInt(GameState.saveData, 1185);
    int distance = GameState.readInt(GameState.saveData, 1177);
    GameState.lineValues[2] = GameState.formatNumber(total, GameState.numberFormat);
    int percent = 0;
    // hits / total as a percentage in 8.8 fixed point, rounded by doubling, dividing, adding 1 and
    // halving. Example: 3 of 4 gives 153600 / 4 + 1 = 38401, halved 19200, which is 75 * 256.
    if (total != 0)
      percent = ((int) (((long) (hits * 100) << 8 << 1) / total + 1L)
          >> 1);
    String percentText;
    GameState.lineValues[3] = replaceFirst(((percentText = GameState.getText(625))
        == null) ? "null" : percentText,
        "[V]", "" + GameLogic.formatCounter(percent));
    int average = 0;
    // Byte 1177 collects the elapsed time of each answer (enterState case 9), so this is the mean
    // time per answer in the same 8.8 form, divided by 1000 before display.
    if (total != 0)
      average = ((int) (((long) distance << 8 << 1) / total + 1L)
          >> 1);
    String unitText;
    GameState.lineValues[4] = GameLogic.formatCounter(average / 1000) + " "
        + (((unitText = GameState.getText(195)) == null)
            ? "null" : unitText);
    int sum = 0;
    // Sum of all earned stars, three bytes per mini-game from 421 to 546.
    for (int offset = 421; offset < 547; offset += 3) {
      sum += GameState.readByte(GameState.saveData, offset);
      sum += GameState.readByte(GameState.saveData, offset + 1);
      sum += GameState.readByte(GameState.saveData, offset + 2);
    }
    GameState.lineValues[7] = GameState.formatNumber(sum, GameState.numberFormat);
    // The play count (byte 1404) and byte 419 are read unsigned, 0 to 255.
    GameState.lineValues[8] = GameState.formatNumber(GameState.saveData[1404] & 0xff,
        GameState.numberFormat);
    GameState.lineValues[9] = GameState.formatNumber(GameState.saveData[419] & 0xff,
        GameState.numberFormat);
    GameState.hoverIndex = -1;
    GameState.hoverCount = 0;
    GameState.focusIndex = -1;
  }

  /**
   * Shows the unlock banner for code: a 200-tick timer and animation 12 of sheet 30 at (120, 112).
   * The code goes into the first empty slot of the unlock list; when none is empty it is not
   * stored. The save is written at once, then Sprite 0 and sound 10 play. Duplicates are not
   * checked here; activateItem calls it only for codes not yet stored.
   */
  public static void awardUnlock(int code) {
    // Code 12 also sets forceStart.
    if (code == 12)
      GameState.forceStart = true;
    GameState.showingScreen = true;
    GameState.screenCode = code;
    GameState.timer = 200;
    GameState.timerSub = 0;
    if (GameState.cursorSprite == null)
      GameState.cursorSprite = new Sprite(GameState.sprites[30], 0, 0);
    GameState.cursorSprite.reset();
    GameState.cursorSprite.setSprite(GameState.sprites[30]);
    GameState.cursorSprite.x = 120;
    GameState.cursorSprite.y = 112;
    GameState.cursorSprite.setAnimation(12, 1);
    for (int offset = 622; offset < 1022; offset += 2) {
      if (GameState.readShort(GameState.saveData, offset) == 0) {
        GameState.writeShort(GameState.saveData, offset, (short) code);
        break;
      }
    }
    syncStats(true);
    try {
      Sprite.play(0);
    } catch (Exception exception) {
    }
    playSoundEvent(10);
  }

  /**
   * Picks two digit pairs with each digit 0, 1 or 2. Neither pair is (1, 1), the two pairs differ,
   * and they never hold a 1 in the same position. initBoard uses the result as the code of its
   * first two patterns.
   */
  private static int[] pickRandomDigits() {
    int first = GameState.randomInt(0, 3);
    int second = GameState.randomInt(0, 3);
    for (; first == 1 && second == 1; second = GameState.randomInt(0, 3))
      first = GameState.randomInt(0, 3);
    int third = GameState.randomInt(0, 3);
    int fourth = GameState.randomInt(0, 3);
    for (; (first == third && second == fourth)
        || (third == 1 && fourth == 1)
        || (first == third && first == 1)
        || (second == fourth && second == 1);
        fourth = GameState.randomInt(0, 3))
      third = GameState.randomInt(0, 3);
    return new int[] { first, second, third, fourth };
  }

    /**
     * Fills four placeholders, the first occurrence of each. [0] is the message text and [1] the
     * name (text 60 + index) of the slot with the lowest score, ties going to the first. [2] and
     * [3] are the slot names for bytes 1048 and 1049. Example: scores {5, 2, 2} give index 1.
     */
    public static String fillPlaceholders(String text) {
        String result = replaceFirst(text, GameState.labelTexts[0], GameState.messageText);
        int bestIndex = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < GameState.slotScores.length; i++) {
            int score = GameState.slotScores[i];
            if (bestScore > score) {
                bestIndex = i;
                bestScore = score;
            }
        }

        byte maxSlot = GameState.saveData[1048];
        byte minSlot = GameState.saveData[1049];

        String bestName = GameState.getText(60 + bestIndex);
        result = replaceFirst(result, GameState.labelTexts[1], bestName == null ? "null" : bestName);
        String maxSlotName = GameState.getText(Assets.slotIds[maxSlot]);
        result = replaceFirst(result, GameState.labelTexts[2], maxSlotName == null ? "null" : maxSlotName);
        String minSlotName = GameState.getText(Assets.slotIds[minSlot]);
        result = replaceFirst(result, GameState.labelTexts[3], minSlotName == null ? "null" : minSlotName);
        return result;
    }

    /**
     * Paint of states 90 and 91: three boxes 75 px apart from x 12 (less scrollX), each with a
     * centred icon of sheet 30 and one line of text, and a double white outline on the box at
     * cursorIndex. State 91 shows the unlocked label, the version text and the achievement count;
     * state 90 shows texts 830 to 832, scrolling when long.
     */
    public static void drawSlotGrid() {
        drawFrames(3);
        GameState.sprites[15].setPalette(2);
        for (int index = 0; index < 3; index++) {
            GameState.drawSprite(15, 0, 12 + (75 * (index % 3)) - GameState.scrollX, 107);
            String text;
            if (GameState.state == 91) {
                int iconWidth = GameState.sprites[30].width(42 + index);
                int iconHeight = GameState.sprites[30].height(42 + index);
                // Icons are centred in a 65 by 50 area; a 41 px icon sits 12 px in.
                GameState.drawSprite(30, 42 + index, 12 + (75 * (index % 3)) + ((65 - iconWidth) >> 1) - GameState.scrollX, 105 + ((50 - iconHeight) >> 1));
                if (index == 0) {
                    text = ActionControl.getUnlockedLabel();
                } else if (index == 1) {
                    text = getVersionText();
                } else {
                    text = getAchievementText();
                }
                drawText(text, 12 + (75 * (index % 3)) + 33 - GameState.scrollX, 153, 16);
            }


            if (GameState.state == 90) {
                int frameNum = 42 + index + 3;
                int iconWidth = GameState.sprites[30].width(frameNum);
                int iconHeight = GameState.sprites[30].height(frameNum);
                GameState.drawSprite(30, frameNum, 12 + (75 * (index % 3)) + ((65 - iconWidth) >> 1) - GameState.scrollX, 107 + ((50 - iconHeight) >> 1));
                if (index == 0) {
                    text = GameState.getText(830);
                } else if (index == 1) {
                    text = GameState.getText(831);
                } else {
                    text = GameState.getText(832);
                }
                text = text == null ? "null" : text;
                drawScrollingText(text, 12 + (75 * (index % 3)) + 33 - GameState.scrollX, 153, 60, 21, 16);
            }

            if (index == GameState.cursorIndex) {
                GameState.graphics.setColor(16777215);
                GameState.graphics.drawRect(12 + (75 * (index % 3)) - GameState.scrollX, 106, 66, 62);
                GameState.graphics.drawRect(12 + (75 * (index % 3)) - GameState.scrollX + 1, 107, 64, 60);
            }
        }
        if (GameState.state == 90) {
            showStatusText(true, 663);
        }
        if (GameState.state == 91) {
            showStatusText(true, 662);
        }
        GameState.drawSpeaker(false, 0, 30);
        refreshDisplay();
    }

    private static void resetState() {
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
        GameState.flagDirty = false;
    }

    /**
     * Per-frame update of the quiz in mode 5, run after the queued pending action.
     */
    public static void updateStateMachine() {
        GameState.runPendingAction(GameState.pendingActionCode);
        if (GameState.getMode() == 5) {
            // All three transitions require mode 5, a dialog state of 2 or more and over 2 hold frames. Only one
            // transition happens per call, moving 0 to stageTarget, stageTarget to stageMid, and
            // then drawing the slot panel from stageMid.
            if (GameState.stage == 0 && GameState.dialogState >= 2 && GameState.holdFrames > 2) {

                GameState.showDialog(GameState.questionId, 0, 80, 115, 145, 90, 0, 5);
                GameState.stage = GameState.stageTarget;
                playSoundEvent(23);

            } else if (GameState.stage == GameState.stageMid && GameState.dialogState >= 2 && GameState.holdFrames > 2) {
                GameState.enteredText = ActionControl.readPlayerName();
                clearFlags();
                syncStats(true);
                playSoundEvent(23);
            } else if (GameState.stage == GameState.stageTarget && GameState.dialogState >= 2 && GameState.holdFrames > 2) {
                GameState.stage = GameState.stageMid;
                GameState.flagDirty = true;
                GameState.showDialog(115, 0, 80, 115, 145, 90, 0, 5);
                playSoundEvent(23);
            }
        }
        // While the question is open the selection follows up and down, and pendingState records
        // it for handleConfirmInput.
        if (GameState.stage == GameState.stageTarget) {
            GameState.stageTicks++;


            // The key checked here is the one after the current question's own key. For example,
            // questionId 117 reads answerKeys[1].
            GameState.activeLabel = (GameState.answerKeys[GameState.questionId - 117 + 1] == 0) ? GameState.labelB : GameState.labelA;

            moveSelection();

            GameState.pendingState = GameState.selected;
        }
    }


    /**
     * Counts how many of the first nine entries equal value; the array must have at least nine
     * entries.
     */
    private static int countMatches(int value, int[] array) {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (array[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Must run before initRound in state 48. viewX and viewY come from frame 0 of sheet 70, and
     * initRound and drawChoices lay out the bars with them.
     */
    private static void resetPlayerView() {
        GameState.flagDirty = false;
        GameState.exitPending = false;
        GameState.viewX = GameState.sprites[70].width(0);
        GameState.viewY = GameState.sprites[70].height(0);
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
    }

    /**
     * Replaces the first occurrence of target only. Example: replaceFirst("[V]%", "[V]", "75")
     * gives "75%". A text without target comes back unchanged, and an empty target inserts
     * replacement at the start, because indexOf("") is 0.
     */
    public static String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) < 0) {
            return text;
        }
        String head = text.substring(0, index);
        int tailStart = index + target.length();
        String tail = "";
        if (tailStart < text.length()) {
            tail = text.substring(index + target.length(), text.length());
        }
        return head + replacement + tail;
    }

    /**
     * Paint of the collection screen. Mode 0 is a list of five entries per page with names or
     * locked texts; mode 2 is a page of up to six award icons with their unlock dates.
     */
    public static void drawCollection() {
        if (GameState.listMode == 1) {
            clearScreen(0);
            drawFrames(18);
        } else {
            clearScreen(0);
        }
        switch (GameState.listMode) {
            case 0:
                {
                    int clipX = GameState.graphics.getClipX();
                    int clipY = GameState.graphics.getClipY();
                    int clipWidth = GameState.graphics.getClipWidth();
                    int clipHeight = GameState.graphics.getClipHeight();
                    // Row r of page p shows entry (p - 1) * 5 + r. Each entry takes 12 ints of
                    // listEntries: the code at 0, the name text at 7 and the locked text at 10.
                    for (int row = 0; row < 5 && (GameState.listPage - 1) * 5 + row < GameState.listCount; row++) {
                        int base = ((GameState.listPage - 1) * 5 + row) * 12;
                        boolean unlocked = containsCode(GameState.listEntries[base]);
                        int lockedTextId = GameState.listEntries[base + 10];
                        if (row == GameState.listCursor) {
                            drawWithColor(30, 6, 7, -52 + row * 33, 0);
                        }
                        // Locked entries that have a locked text show it in palette 1. The others
                        // show their name when unlocked, or text 105 when not.
                        if (!unlocked && lockedTextId > 0) {
                            drawWithColor(30, 14, 7, -52 + row * 33, 1);
                            String lockedText;
                            drawText((lockedText = GameState.getText(lockedTextId)) == null ? "null" : lockedText, 40, 29 + row * 33, 1);
                        } else {
                            drawWithColor(30, unlocked ? 12 : 13, 7, -52 + row * 33, unlocked ? 0 : 1);
                            String name;
                            String fallback;
                            String label = unlocked ? (name = GameState.getText(GameState.listEntries[base + 7])) == null ? "null" : name
                                    : (fallback = GameState.getText(105)) == null ? "null" : fallback;
                            int labelWidth = GameLogic.measureText(label, 0);
                            int scroll;
                            if (labelWidth > 187) {
                                // Labels wider than the strip scroll inside a clipped area
                                GameState.graphics.setClip(40, 29 + row * 33 - 50, 187, 133);
                                // The label runs from x 227 leftward until it has left the strip,
                                // then starts again; the period is labelWidth + 187. Example: a
                                // width of 250 repeats every 437 ticks of frameTime.
                                scroll = (int) (187L - GameState.frameTime % (labelWidth + 187));
                            } else {
                                scroll = 0;
                            }
                            drawText(label, scroll + 40, 29 + row * 33, 1);
                            // The clip is restored for every row, whether or not it was changed.
                            GameState.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                    if (GameState.listPageCount > 0) {
                        GameLogic.drawAnimation(12, 6, GameState.screenValues[GameState.stateStackTop], 65, 170);
                        GameLogic.drawAnimation(12, 7, GameState.screenValues[GameState.stateStackTop], 120, 170);
                        drawText(getProgressText(), 120, 190, 17);
                    }
                    break;
                }
            case 2:
                {
                    int frameWidth = GameState.sprites[15].width(0);
                    int length = GameState.pageItems[GameState.listPage - 1].length;
                    for (int index = 0; index < length; index++) {
                        int item = (GameState.listPage - 1) * 6 + index;
                        // Up to six items a page, three per row, 82 px apart. Pages with three or
                        // fewer items are moved down 36 px.
                        int y = 30 + 82 * (index / 3) + (length <= 3 ? 36 : 0);
                        // An award's unlock code is 1000 + its overall item index. Locked awards
                        // use frame 3 of sheet 15 in palette 7 and draw their icon in palette 1.
                        boolean unlocked = containsCode(item + 1000);
                        drawWithColor(15, unlocked ? 0 : 3, 12 + 75 * (index % 3) - GameState.scrollX, y, unlocked ? 0 : 7);
                        if (item == GameState.listCursor) {
                            drawWithColor(30, 15, 12 + 75 * (index % 3) - GameState.scrollX, y, 0);
                        } else {
                            drawWithColor(30, 4, 12 + 75 * (index % 3) - GameState.scrollX, y, 0);
                        }
                        int offsetX = frameWidth - GameState.sprites[GameState.pageSpriteIds[GameState.listPage - 1]].width(index) >> 1;
                        int offsetY = 75 - GameState.sprites[GameState.pageSpriteIds[GameState.listPage - 1]].height(index) >> 1;
                        drawWithColor(GameState.pageSpriteIds[GameState.listPage - 1], index, 12 + 75 * (index % 3) + offsetX - GameState.scrollX, y + offsetY - 2, unlocked ? 0 : 1);
                        if (unlocked) {
                            // Unlock date stored in the save data
                            int year = GameState.readShort(GameState.saveData, 1456 + (item << 1)) % 100;
                            // The year short is at 1456 + 2 * item and shows two digits. The month
                            // at 1540 + item is zero-based, hence the + 1, and the day is at 1582
                            // + item.
                            int month = GameState.readByte(GameState.saveData, item + 1540) + 1;
                            byte day = GameState.readByte(GameState.saveData, item + 1582);
                            if (GameState.listPage == 7) {
                                drawText(month + "/" + day + "/" + year,
                                        12 + 75 * (index % 3) + 33 - GameState.scrollX, 30 + 82 * (index / 3) + 39 - 36, 16);
                            } else {
                                drawText(month + "/" + day + "/" + year,
                                        12 + 75 * (index % 3) + 33 - GameState.scrollX, 30 + 82 * (index / 3) + 39, 16);
                            }
                        }
                    }
                    if (GameState.listPageCount > 0) {
                        GameLogic.drawAnimation(12, 0, GameState.screenValues[GameState.stateStackTop], 100, 2);
                        GameLogic.drawAnimation(12, 1, GameState.screenValues[GameState.stateStackTop], 100, 175);
                        drawText(getProgressText(), 120, 200, 17);
                    }
                    break;
                }
            default:
                break;
        }
        GameState.drawSpeaker(false, 0, 30);
        refreshDisplay();
    }

    /**
     * Sets up a monster round: always three enemies, with speed 1 to 3 and delay 10, 15 or 17
     * rising by thirds of progress. Enemy types and shapes repeat modulo their table lengths, so
     * shorter tables cycle.
     */
    public static void initMonsterRound() {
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
        GameState.levelIndex = 1;
        GameState.roundIndex = 0;

        GameState.playerCell.set(24, GameState.levelSpeeds[GameState.levelIndex], 270, 4, -1);


        GameLogic.shuffleArrays();


        GameState.enemyList.clear();
        int monsterTypeCount = GameState.enemyTypes.length;
        int monsterShapeCount = GameState.enemyShapes.length;
        for (int index = 0; index < GameState.maxEnemies; index++) {
            GameState.enemyList.allocate(GameState.enemyTypes[index % monsterTypeCount],
                    GameState.enemyShapes[index % monsterShapeCount],
                    5,
                    -1);
        }
        GameState.elapsedTime = 0L;
    }

    private static void pushScreen(int screen) {
        GameState.previousState = GameState.state;
        GameState.state = screen;
        // The depth is raised before writing, so stateStack[stateStackTop] always holds the
        // current screen, and its value slot starts at 0. The history array needs room for depth +
        // 1.
        GameState.stateStackTop++;
        GameState.stateStack[GameState.stateStackTop] = GameState.state;
        GameState.screenValues[GameState.stateStackTop] = 0;
        // enterState runs with the new state already on the stack, so it can read the state below
        // at stateStackTop - 1 (cases 11 and 58, and the pending-data check).
        enterState();
        GameState.screenStartTime = System.currentTimeMillis();
    }

    /**
     * Clears flagDirty and counter, frees sheet 45 while hasOverlay is set, and shows command 25
     * on the left key.
     */
    public static void resetCounters() {
        GameState.flagDirty = false;
        GameState.counter = 0;
        if (GameState.hasOverlay) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
    }


    // Entries of type 204 carry a text that is rendered into a sprite buffer.
    static void drawSpriteEntries(int spriteIndex) {
        for (int i = 0; i < GameState.spriteFrames[spriteIndex].length; i++) {
            if (GameState.spriteFrames[spriteIndex][i][0] == 204) {
                try {

                    short[] entry = GameState.spriteFrames[spriteIndex][i];

                    // The shared buffer's 600 shorts are saved into savedTextFrame before this
                    // record's text is built.
                    if (SpriteSheet.buffer != null) {
                        GameState.copyFrames(SpriteSheet.buffer, GameState.savedTextFrame, 600);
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

                    // Text sources: 0 and 1 a text id, 2 to 8 no text, 9 to 16 the computed labels
                    // of this class. Source 12 without a value skips the record, because the
                    // continue goes to the next step of the for loop.
                    switch (textType) {
                        case 0:
                        case 1:
                            text = GameState.getText(stringId);
                            text = text == null ? "null" : text;
                            break;

                        case 2:

                        case 3:

                        case 4:

                        case 5:

                        case 6:

                        case 7:

                        case 8:
                            text = null;
                            break;

                        case 9:
                            text = ActionControl.getUnlockedLabel();
                            break;

                        case 10:
                            text = getVersionText();
                            break;

                        case 11:
                            text = getAchievementText();
                            break;

                        case 12:
                            text = getProgressText();
                            if (text == null) {
                                continue;
                            }
                            break;

                        case 13:
                            text = getStatusText();
                            break;

                        case 14:
                            text = getCurrentLabel();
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

                    // The sheet's frame is saved and restored before x and y are read. The sheet
                    // is moved by the record's offset for the build and put back at its original
                    // position afterwards.
                    GameState.sprites[spriteId].saveFrame();
                    GameState.sprites[spriteId].restoreFrame();

                    int x = GameState.sprites[spriteId].x();
                    int y = GameState.sprites[spriteId].y();

                    GameState.sprites[spriteId].setX(x + offsetX);
                    GameState.sprites[spriteId].y = y + offsetY;

                    // Palette -2 means palette 0.
                    if (frameId == -2) {
                        GameState.sprites[spriteId].setPalette(0);
                    } else {
                        GameState.sprites[spriteId].setPalette(frameId);
                    }

                    // Buffers are allocated lazily with 600 shorts, the same length used when
                    // SpriteSheet.buffer is copied.
                    if (GameState.spriteBuffers[bufferId] == null) {
                        GameState.spriteBuffers[bufferId] = new short[600];
                    }


                    GameState.tempFrame = GameState.sprites[spriteId].build(text, alpha, false);
                    // The built text is copied into the record's buffer, named by field 18, which
                    // loadLayer numbers.
                    GameState.copyFrames(GameState.tempFrame, GameState.spriteBuffers[bufferId], GameState.tempFrame.length);


                    GameState.sprites[spriteId].setX(originalX);
                    GameState.sprites[spriteId].y = originalY;

                } catch (Exception e) {
                    // A failing record is printed and skipped; the remaining records are still
                    // built.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frees a loaded sheet. Type 0 names sprites[id] and type 14 names sprites[id + 46], so
     * releaseSprite(14, 8) frees sprites[54]. The sheet's code from ActionControl.getCode is also
     * released from SpriteSheet, but only when it lies past the soundIds table. Sheet 45 of type 0
     * is kept while keepOverlay is set, except in state 87.
     */
    public static void releaseSprite(int type, int id) {
        if ((type == 0 && GameState.sprites[id] != null) || (type == 14 && GameState.sprites[id + 46] != null)) {
            int soundId = ActionControl.getCode(type == 0 ? 0 : 1, id);
            if (soundId != -1 && soundId >= Assets.soundIds.length) {
                SpriteSheet.release(soundId);
            }

            if (!GameState.keepOverlay || GameState.state == 87 || type != 0 || id != 45) {
                if (type == 0) {
                    GameState.sprites[id].release();
                    GameState.sprites[id] = null;
                } else if (type == 14) {
                    GameState.sprites[id + 46].release();
                    GameState.sprites[id + 46] = null;
                }
            }
        }
    }

    /**
     * Confirm key of the quiz entered by state 63. It opens the question, then reveals the answer
     * with a right or wrong sound, and on the last step stores the results and moves on.
     */
    public static void handleConfirmInput() {
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {

            // From stage 0 the question dialog opens and the stage moves to stageTarget.
            if (GameState.stage == 0 && GameState.dialogState >= 2 && GameState.holdFrames > 2) {
                GameState.stage = GameState.stageTarget;
                GameState.showDialog(GameState.questionId, 0, 80, 115, 145, 90, 0, 7);
            } else if (GameState.stage == GameState.stageTarget && GameState.dialogState == 2 && GameState.holdFrames > 2) {
                GameState.stage = GameState.stageMid;
                String text;
                GameState.showDialog(
                        (text = GameState.getText(GameState.questionId + 1)) == null ? "null" : text,
                        80, 115, 145, 90, 0, 7
                );
                // The answer is judged by comparing the key for this question with pendingState,
                // which updateStateMachine copies from selected on every tick at stageTarget.
                if (GameState.answerKeys[GameState.questionId - 117] == GameState.pendingState) {
                    playSoundEvent(12);
                } else {
                    playSoundEvent(14);
                }
            } else if (GameState.stage == GameState.stageMid && GameState.dialogState >= 2 && GameState.holdFrames > 2) {

                // Results are stored once per quiz. chooseDone guards the save, so a repeat press
                // only retries the hand-off below.
                if (!GameState.chooseDone) {
                    GameState.chooseDone = true;
                    if (GameState.saveData[418] < 25) {
                        // Each cell of unlockRounds whose round equals byte 418 sets its selection
                        // byte (578 + row * 5 + col + 1) to 1, newly unlocked, unless the byte is
                        // already 1 or more.
                        for (int col = 0; col < 5; col++) {
                            for (int row = 0; row < 6; row++) {
                                if (GameState.unlockRounds[row][col] == GameState.saveData[418]
                                        && (GameState.saveData[578 + row * 5 + col + 1] >= 1) == false) {
                                    GameState.saveData[578 + row * 5 + col + 1] = 1;
                                }
                            }
                        }
                    }

                    // Then the quiz event is counted, the time of day stored in slot 0, the
                    // history row added and everything saved.
                    GameLogic.countEvent();
                    storeDateTime(0);
                    updateSaveSlots();
                    syncStats(true);
                }

                // The hand-off waits while slot 12 is active, and dialog 654 + frameIndex is shown
                // meanwhile.
                if (!isSlotActive(12)) {
                    markPendingAchievements();
                    GameState.pendingCount = 0;

                    // Each selection byte at 1 becomes 2 and is queued, with its reward cell and
                    // row, for state 65.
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

                    syncStats(true);
                    // Collected rewards are shown through action 65 first. The closing message's
                    // soft key is armed here only when nothing was queued.
                    if (GameState.pendingCount > 0 == true) {
                        queueAction(65);
                    } else {
                        playSoundEvent(23);
                        GameState.menuArmed = true;
                        if (GameState.onKeyCFirstTime) {
                            GameLogic.showMessage(988, false);
                        } else {
                            queueAction(73);
                        }
                    }
                } else {
                    GameState.showDialog(654 + GameState.frameIndex, 0, 80, 200, 145, 90, 0, 7);
                }
            }
        }
    }

    /**
     * True when code is stored in the unlock list, or always while allUnlocked is set. Codes are
     * compared as shorts, and a code of 0 matches any empty slot.
     */
    public static boolean containsCode(int code) {
        if (GameState.allUnlocked) {
            return true;
        }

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
        // The hour comes from ActionControl.combineHour with the 12-hour HOUR and AM_PM fields (10
        // and 9).
        int nowHour = ActionControl.combineHour(calendar.get(10), calendar.get(9));
        int nowMinute = calendar.get(12);
        int nowSecond = calendar.get(13);
        int nowDays = nowYear * 365 + nowMonth * 30 + nowDay;
        int nowTotalSeconds = nowHour * 60 * 60 + nowMinute * 60 + nowSecond;


        short savedYear = GameState.readShort(GameState.saveData, 569);
        byte savedMonth = GameState.saveData[571];
        byte savedDay = GameState.saveData[572];
        byte savedHour = GameState.saveData[573];
        byte savedMinute = GameState.saveData[574];
        byte savedSecond = GameState.saveData[575];
        // Slot 0 reads the time stored at bytes 569 to 575 and slot 1 the time at 1672 to 1678;
        // storeDateTime writes both.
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
        if (savedYear != 0 && !GameState.allUnlocked) {


            // On the same calendar day and more than 5 hours later the window is open at once.
            if (nowYear == savedYear && nowMonth == savedMonth && nowDay == savedDay && nowHour - savedHour > 5) {
                return true;
            }

            // A stored time in the future (the clock was moved back) also opens the window.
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
                // A later day counts only when the day numbers differ by exactly 1, and then 24
                // hours are added. Example: stored 23:00 (82800 s), now 01:00 (3600 s): 3600 +
                // 86400 - 82800 = 7200 s elapsed, so 14400 s remain, stored as 14400000 ms.
                if (nowDay - savedDay != 1) {

                    return true;
                }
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
        // With no stored year, or with allUnlocked, the slot's cooldown flag is cleared and the
        // window is open.
        if (slot == 1) {
            GameState.cooldownBActive = false;
            return true;
        }

        GameState.cooldownAActive = false;
        return true;
    }

    /**
     * Queues a step back: processPendingAction sees type 3 and calls returnToPrevious.
     */
    public static void setPendingMode() {
        GameState.pendingActionType = 3;
        GameState.flagDirty = true;
    }

    /**
     * A timer counts as expired at 0 or below.
     */
    public static boolean isExpired(int index) {
        if (GameState.timers[index] <= 0L) {
            return true;
        }
        return false;
    }

    // Rebuilds the save data, carrying a few setting bytes over the reset.
    private static void resetGameData() {
        byte savedA = 0;
        byte savedB = 0;
        // The save-file check runs before saveData is replaced. The three carried bytes are read
        // from the old array when there is one.
        byte hasSave = (byte) (GameState.hasSaveFile() ? 1 : 0);
        GameState.savedElapsed = 0L;
        GameState.sessionStart = System.currentTimeMillis();
        GameState.frameCount = 0;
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
        // A fresh 3000-byte array is made, which loadSaveData may then refill from the save file.
        GameState.saveData = new byte[3000];
        if (hasSave == 1) {
            GameState.loadSaveData();
        }
        // The first selection byte of each of the six categories (578 + 5 * n) is set to 2, so
        // routeAfterSelect offers their first item.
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
        // -1 marks the recorded level and stage as not set; enterStatistics shows nothing for
        // them.
        GameState.saveData[1682] = -1;
        GameState.saveData[1683] = -1;
        for (int index = 0; index < 105; index++) {
            GameState.saveData[index + 1051] = 7;
        }
        // loadStats runs last, so heroStats match the new data.
        ActionControl.resetActions();
        loadStats();
    }

	/**
	 * Builds the pattern board of state 51. Progress picks the grid size, each pair of cards gets
	 * one pattern of nine values, and the placement is shuffled. Patterns are regenerated until no
	 * two look alike and no pair of them matches under GameState.hasPair.
	 */
	public static void initBoard() {
		// The board's size and gaps depend on progress.
		if (GameState.progress < 33) {
			GameState.cols = 2;
			GameState.rows = 2;
			GameState.colGap = 30;
			GameState.rowGap = 40;
		} else if (GameState.progress < 66) {
			GameState.cols = 2;
			GameState.rows = 3;
			GameState.colGap = 30;
			GameState.rowGap = 30;
		} else {
			GameState.cols = 3;
			GameState.rows = 3;
			GameState.colGap = 15;
			GameState.rowGap = 20;
		}

		int cellCount = GameState.cols * GameState.rows;
		GameState.revealed = new boolean[cellCount];
		for (int c = 0; c < GameState.revealed.length; c++) {
			GameState.revealed[c] = false;
		}
		// One pattern for each two cells, rounded up: 4 cells give 2, 6 give 3, 9 give 5.
		GameState.pairCount = (cellCount + 1) / 2;

		// The origin centres rows cells of cellSize, with rowGap between them, across 240 px, and
		// cols cells vertically below the header.
		int width = 240;
		width = width - GameState.cellSize * GameState.rows;
		width = width - GameState.rowGap * (GameState.rows - 1);
		GameState.originX = width >> 1;
		int height = 320;
		height = height - GameState.headerHeight;
		height = height - GameState.colGap;
		height = height - GameState.cols * GameState.cellSize;
		height = height - (GameState.cols - 1) * GameState.colGap;
		GameState.originY = (height >> 1) + 25;

		GameState.patterns = new int[GameState.pairCount][9];
		GameState.codes = new int[GameState.pairCount][4];
		for (int p = 0; p < GameState.pairCount; p++) {

			// Only the first two patterns draw fresh random codes. Later patterns are generated
			// from their index, with the code array they were allocated with.
			if (p < 2)
			GameState.codes[p] = pickRandomDigits();
			GameState.patterns[p] = GameLogic.generateBoard(GameState.codes[p], p);

			GameState.retries = 0;
			while (p > 0) {
				int last = p;
				boolean clash = false;
				for (int j = 0; j < last; j++) {
					// A clash means one value class of an earlier pattern covers exactly the same
					// cells as one class of the new pattern, either the same value or the two
					// values swapped. The counts are compared first, then the cells.
					int xA = countMatches(0, GameState.patterns[j]);
					int yA = countMatches(1, GameState.patterns[j]);
					int xB = countMatches(0, GameState.patterns[last]);
					int yB = countMatches(1, GameState.patterns[last]);
					boolean same = false;
					check: {
						if (xA == xB
						|| yA == yB
						|| xA == yB || yA == xB) {
							if (xA == xB) {
								// The loop reaches k == 8 only if every earlier cell passed the
								// test, so same is set only when all nine cells pass.
								for (int k = 0; k < 9 && (GameState.patterns[j][k] != 0 || GameState.patterns[last][k] == 0); k++) {
									if (k == 8) {
										same = true;
										break check;
									}
								}
							}

							if (yA == yB) {
								for (int k = 0; k < 9 && (GameState.patterns[j][k] != 1
								|| GameState.patterns[last][k] == 1); k++) {
									if (k == 8) {
										same = true;
										break check;
									}
								}
							}

							if (xA == yB) {
								for (int k = 0; k < 9 && (GameState.patterns[j][k] != 0
								|| GameState.patterns[last][k] == 1); k++) {
									if (k == 8) {
										same = true;
										break check;
									}
								}
							}

							if (yA == xB) {
								for (int k = 0; k < 9 && (GameState.patterns[j][k] != 1
								|| GameState.patterns[last][k] == 0); k++) {
									if (k == 8) {
										same = true;
										break check;
									}
								}
							}
						}
					}

					if (same) {
						clash = true;
						break;
					}
				}

				// Without a clash, the new set is kept unless some pair of patterns up to it
				// matches under hasPair for any combination of values 0 and 1.
				if (!clash) {
					boolean paired = false;
					search: for (int m = 0; m < last; m++) {
						for (int n = m + 1; n <= last; n++) {
							if (GameState.hasPair(m, n, 0, 0)
							|| GameState.hasPair(m, n, 1, 1)
							|| GameState.hasPair(m, n, 0, 1)
							|| GameState.hasPair(m, n, 1, 0)) {
								paired = true;
								break search;
							}
						}
					}
					if (!paired)
					break;
				}

				// After ten retries the pattern index restarts. p = 0 ends the while loop, and the
				// for loop goes on with pattern 1, so every pattern after the first is generated
				// again.
				if (++GameState.retries > 10) {
					p = 0;
					continue;
				}

				if (p < 2)
				GameState.codes[p] = pickRandomDigits();
				GameState.patterns[p] = GameLogic.generateBoard(GameState.codes[p], p);

			}
		}

		// Placements start as two columns, (c % 2, c / 2), and each placement is then swapped with
		// a random one.
		GameState.positions = new int[cellCount][2];
		for (int c = 0; c < cellCount; c++) {
			GameState.positions[c][0] = c % 2;
			GameState.positions[c][1] = c / 2;
		}

		// Shuffle the placement.
		for (int c = 0; c < cellCount; c++) {
			int swap = GameState.randomInt(0, cellCount);
			int col = GameState.positions[c][0];
			int row = GameState.positions[c][1];
			GameState.positions[c][0] = GameState.positions[swap][0];
			GameState.positions[c][1] = GameState.positions[swap][1];
			GameState.positions[swap][0] = col;
			GameState.positions[swap][1] = row;
		}

		GameState.startTime = 0L;
		GameState.hintIndex = -1;
		// The cursor starts on the first card (updateState reads and marks cards by it), and no
		// result is decided yet.
		GameState.cursor = 0;
		GameState.result = 0;
	}

	/**
	 * Loads the layout records of set from its resource in two passes. The first counts records by
	 * stepping over each 8-byte header and its type's size. The second reads each record into an
	 * array of 5 + paramCount(type) shorts, and its byte sizes match the first pass type by type.
	 * A set already loaded is only copied again into spriteFrames.
	 */
	static void loadSprites(int set, boolean shouldReload) {

		if (GameState.spriteFrames[set] != null) {
			copyFrames(set);
			return;
		}

		byte[] data = GameState.readResource(set);
		int count = 0;

		// First count the records.
		int pos = 0;
		while (pos < data.length) {
			count++;
			int type = GameState.readByte(data, pos) & 0xFF;
			pos = pos + 8;
			switch (type) {
				case 0xc9:
					pos = pos + 9;
					break;
				case 0xca:
					pos = pos + 0xa;
					break;
				case 0xcb:
					pos = pos + 0xe;
					break;
				case 0xcc:
					pos = pos + 0x14;
					break;
				case 0xcd:
					pos = pos + 0x14;
					break;
				case 0xce:
					pos = pos + 0xc;
					break;
				case 0xcf:
					pos = pos + 0x10;
					break;
				case 0xd0:
					pos++;
					break;
				case 0xd1:
					pos = pos + 0x11;
					break;
				case 0xd2:
					pos = pos + 5;
					break;
				case 0xd3:
					pos++;
					break;
				case 0xd4:
					pos++;
					break;
				case 0xd5:
					pos = pos + 0x12;
					break;
				default:
					break;
			}
		}
		pos = 0;
		GameState.spriteData[set] = new short[count][];
		GameState.spriteFrames[set] = new short[count][];
		for (int f = 0; f < count; f++) {
			int type = GameState.readByte(data, pos) & 0xFF;
			// The array holds 5 leading fields plus paramCount(type). The highest index each
			// case writes sets the minimum, e.g. 20 for 0xcc and 0xcf, and 17 for 0xcd.
			int len = 5 + paramCount(type);
			GameState.spriteData[set][f] = new short[len];

			switch (type) {
				// Type 0xcc reads 20 bytes after the header. Field 19 is set to 1, as loadLayer
				// does for text records.
				case 0xcc: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = (short) (GameState.readByte(data, pos2) & 0xFF);
					pos2++;
					ss[8] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[9] = (short) (GameState.readByte(data, pos2) & 0xFF);
					pos2++;
					ss[10] = GameState.readByte(data, pos2);
					pos2++;
					ss[11] = (short) (GameState.readByte(data, pos2) & 0xFF);
					pos2++;
					ss[12] = (short) (GameState.readByte(data, pos2) & 0xFF);
					pos2++;
					ss[13] = (short) (GameState.readByte(data, pos2) & 0xFF);
					pos2++;
					ss[14] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[15] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[17] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[19] = 1;
					ss[20] = GameState.readByte(data, pos2);
					pos2++;
					// ss[9] is read as an unsigned byte, then replaced by its palette entry, so it
					// must be a valid index into Assets.colors. The colour is cut to 16 bits.
					ss[9] = (short) Assets.colors[ss[9]];
					pos = pos2;
					break;
				}
				// Types 0xcd and 0xcf mark their field 5 value in flagged, so that value must be a
				// valid index there. 0xcd skips its last two bytes and starts field 17 at -1 for
				// updateSpriteEffects.
				case 0xcd: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[13] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[14] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[15] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[17] = -1;
					pos2 = pos2 + 2;
					pos = pos2;
					GameState.flagged[GameState.spriteData[set][f][5]] = true;
					break;
				}
				case 0xce: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[13] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[14] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				// All 16 fields of 0xcf are signed bytes.
				case 0xcf: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = GameState.readByte(data, pos2);
					pos2++;
					ss[6] = GameState.readByte(data, pos2);
					pos2++;
					ss[7] = GameState.readByte(data, pos2);
					pos2++;
					ss[8] = GameState.readByte(data, pos2);
					pos2++;
					ss[9] = GameState.readByte(data, pos2);
					pos2++;
					ss[10] = GameState.readByte(data, pos2);
					pos2++;
					ss[11] = GameState.readByte(data, pos2);
					pos2++;
					ss[12] = GameState.readByte(data, pos2);
					pos2++;
					ss[13] = GameState.readByte(data, pos2);
					pos2++;
					ss[14] = GameState.readByte(data, pos2);
					pos2++;
					ss[15] = GameState.readByte(data, pos2);
					pos2++;
					ss[16] = GameState.readByte(data, pos2);
					pos2++;
					ss[17] = GameState.readByte(data, pos2);
					pos2++;
					ss[18] = GameState.readByte(data, pos2);
					pos2++;
					ss[19] = GameState.readByte(data, pos2);
					pos2++;
					ss[20] = GameState.readByte(data, pos2);
					pos2++;
					pos = pos2;
					GameState.flagged[GameState.spriteData[set][f][5]] = true;
					break;
				}
				case 0xd0: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd1: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[13] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[14] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[15] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[17] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd2: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					pos = pos2;
					break;
				}
				case 0xd3: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd4: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(data, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				// 0xd5 holds nine shorts, 18 bytes.
				case 0xd5: {
					short[] ss = GameState.spriteData[set][f];
					int pos2 = readRecord(data, pos, ss);
					ss[5] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[6] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[8] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[9] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[10] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[11] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[12] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					ss[13] = GameState.readShort(data, pos2);
					pos2 = pos2 + 2;
					pos = pos2;
					break;
				}
				// The fields of 0xc9, 0xca and 0xcb are not read, and other types have none: the
				// record is passed over by the sizes of the first pass.
				case 0xc9:
					pos = readRecord(data, pos, GameState.spriteData[set][f]) + 9;
					break;
				case 0xca:
					pos = readRecord(data, pos, GameState.spriteData[set][f]) + 0xa;
					break;
				case 0xcb:
					pos = readRecord(data, pos, GameState.spriteData[set][f]) + 0xe;
					break;
				default:
					pos = readRecord(data, pos, GameState.spriteData[set][f]);
					break;
			}

		}

		copyFrames(set);
	}

	public static void handleMenuPrompt() {
		if (!GameState.isKeyPressed(11) && !GameState.isKeyPressed(5)) {
			return;
		}
		playSoundEvent(23);
		if (GameState.stage == 0) {
			// The prompt is chosen only on the first call while stage is 0. Later calls queue
			// action 64 instead.
			GameState.stage = GameState.randomInt(0, 100) > 50 ? 1 : 2;
			int promptId = GameState.questionId;
			if (GameState.stage == 2) {
				promptId = GameState.secondPromptId;
			}
			GameState.showDialog(promptId, 0, 80, 115, 145, 90, 0, 5);
			return;
		}
		queueAction(64);
	}

	/**
	 * Text 625 is a template with "[V]"; here it carries the version number, while
	 * drawResultScreen and enterStatistics fill it with numbers.
	 */
	public static String getVersionText() {
		String text = GameState.getText(625);
		if (text == null) {
			text = "null";
		}
		return replaceFirst(text, "[V]", "" + ActionControl.getVersionNumber());
	}

	/**
	 * Resets Sprite state 0 when Sprite.isExpired reports 9 or less; exceptions are ignored.
	 */
	public static void checkExpiry() {
		try {
			if (Sprite.isExpired() <= 9) {
				Sprite.resetState(0);
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * From state 5 the next screen is 1; from any other state it is screenIndex + 1.
	 */
	public static void nextScreen() {
		if (GameState.state == 5) {
			BoardSetup.setScreen(1);
		} else {
			BoardSetup.setScreen(GameState.screenIndex + 1);
		}
	}

	/**
	 * Frees sheet 45 while hasOverlay is set, shows command 25 on the left key and clears
	 * overlayShown.
	 */
	public static void closeOverlay() {
		if (GameState.hasOverlay) {
			releaseSprite(0, 45);
		}
		setSoftkeys(25, -1);
		GameState.overlayShown = false;
	}

	/**
	 * Paint of the card game updated by updateState: title and heading, then by card state the
	 * slots under the cards, the winning mark, the two cards moving along their arcs, the numbers
	 * to choose by, and the cards at rest.
	 */
	public static void drawItemScreen() {
		clearScreen();
		GameLogic.drawTitleBar();
		if (GameState.loaded) {
			String title = GameState.getText(524);
			if (title == null) {
				title = "null";
			}
			drawText(title, 120, 265, 4112);
		}
		if (GameState.loaded) {
			String label = GameState.getText(461);
			if (label == null) {
				label = "null";
			}
			GameState.drawHeading(label, 45, false);

			// Slot frames show under the cards while the cards drop, wait or are revealed. During
			// the reveal only the chosen and winning cards keep theirs.
			if (GameState.cardState == 0
			|| GameState.cardState == 4
			|| GameState.cardState == 5) {
				for (int item = 0; item < GameState.cardCount; item++) {
					if (GameState.cardState == 5
					&& GameState.chosenCard != item
					&& GameState.winningCard != GameState.cardValues[item]) continue;
					GameState.sprites[69].drawFrame(GameState.graphics, 5, GameState.cardStartX + item * GameState.cardSpacing, 145, 0, 0, 0);
				}
			}

			// Except during a swap, the winning card's place gets frame 1 and the other places
			// frame 0.
			if (GameState.cardState != 1) {
				for (int item = 0; item < GameState.cardCount; item++) {
					if (GameState.winningCard == GameState.cardValues[item]) {
						GameState.sprites[69].drawFrame(GameState.graphics, 1, GameState.cardStartX + item * GameState.cardSpacing, 145, 0, 0, 0);
					} else {
						GameState.sprites[69].drawFrame(GameState.graphics, 0, GameState.cardStartX + item * GameState.cardSpacing, 145, 0, 0, 0);
					}
				}
			}

			if (GameState.cardState == 1) {

				GameState.computeCurvePoint(GameState.swapPaths[0][0], GameState.swapPaths[0][1], GameState.swapPaths[0][2], GameState.swapPaths[0][3], GameState.swapPaths[0][4], GameState.swapPaths[0][5], GameState.swapProgress);
				// itemX and itemY are read after computeCurvePoint for each viewport, so the two calls
				// must stay in this order.
				int itemX = GameState.itemX;
				int itemY = GameState.itemY;
				GameState.sprites[69].drawFrame(GameState.graphics, 2, itemX, itemY, 0, 0, 0);

				GameState.computeCurvePoint(GameState.swapPaths[1][0], GameState.swapPaths[1][1], GameState.swapPaths[1][2], GameState.swapPaths[1][3], GameState.swapPaths[1][4], GameState.swapPaths[1][5], GameState.swapProgress);
				itemX = GameState.itemX;
				itemY = GameState.itemY;
				GameState.sprites[69].drawFrame(GameState.graphics, 2, itemX, itemY, 0, 0, 0);
			}

			// While the player chooses and during the reveal, each card gets number frame 12 +
			// item of sheet 50, so it can be picked by key.
			if (GameState.cardState == 3
			|| GameState.cardState == 5) {
				for (int item = 0; item < GameState.cardCount; item++) {
					GameState.drawSprite(50, 21, (GameState.cardStartX + item * GameState.cardSpacing) - 27, 0xd4);
					GameState.drawSprite(50, item + 12, (GameState.cardStartX + item * GameState.cardSpacing) - 120, 0xd5);
				}
			}
			for (int item = 0; item < GameState.cardCount; item++) {
				// Cards in flight are skipped here because they are drawn on their paths above.
				// The chosen card is highlighted (frame 3) while choosing and revealing.
				if (GameState.cardState == 1
				&& (GameState.swapPair[0] == item
				|| GameState.swapPair[1] == item)) continue;
				int highlight = 0;
				if ((GameState.cardState == 3
				|| GameState.cardState == 5)
				&& GameState.chosenCard == item) {
					highlight = 1;
				}
				GameState.sprites[69].drawFrame(GameState.graphics, highlight + 2, (GameState.cardStartX + item * GameState.cardSpacing) + GameState.cardOffsetX[item], 140 + GameState.cardOffsetY[item], 0, 0, 0);
			}
		}

		GameLogic.drawTimer(-1);
	}

	/**
	 * Builds a menu list when record seq of set is a list record (type 206); any other record goes
	 * to GameLogic.initLevelData. The list record gives the box (fields 2, 3, 6, 7), the visible
	 * rows (8), the row height and gap (9, 10) and the alignments (11, 12). Row templates are
	 * frameCount records of set frameStart. Each item gets a text frame and a background copy,
	 * plus up and down arrows when the rows do not fit.
	 */
	static void setupFrameSequence(int selection, int set, int seq, int frameStart, int extra, int frameCount) {

		if (GameState.spriteData[set][seq][0] == 206) {

			GameState.paused = false;

			GameState.setIndex = set;
			GameState.seqIndex = seq;
			GameState.frameStart = frameStart;
			GameState.frameOffset = 0;
			GameState.frameCount = frameCount;

			short[] ss = GameState.spriteFrames[GameState.setIndex][GameState.seqIndex];

			GameState.subFrames = new short[GameState.frameCount][];
			for (int f = 0; f < GameState.frameCount; f++) {
				GameState.subFrames[f] = GameState.spriteFrames[GameState.frameStart][GameState.frameOffset + f];
			}

			GameState.window = ss[8];

			int[] tiles = GameState.items;
			int entryCount = tiles.length;
			int tileCount = tiles.length;
			// Two extra entries make room for the arrows when the list is longer than its window.
			if (GameState.window < tiles.length) {
				entryCount = entryCount + 2;
			}

			int layerCount = entryCount + tileCount;
			GameState.entries = new Sprite[entryCount];
			GameState.layers = new short[layerCount][];

			GameState.window = ss[8];

			GameState.scroll = 0;
			// A negative selection starts at 0; otherwise the saved selection of that menu is
			// restored, reset to 0 when past the visible items. scroll then makes the selection
			// the last visible row. Example: window 4 and selection 6 give scroll 3.
			if (selection < 0) {
				GameState.selected = 0;
			} else {
				GameState.selected = GameState.savedSelection[selection];
			}
			if (GameState.selected >= GameState.visibleCount) {
				GameState.selected = 0;
			}
			if (GameState.selected > GameState.window - 1) {
				GameState.scroll = GameState.selected - (GameState.window - 1);
			}

			int left = 0;
			int top = 0;
			short boxX = ss[2];
			short boxY = ss[3];
			short boxWidth = ss[6];
			short boxHeight = ss[7];
			short rowHeight = ss[9];
			short rowGap = ss[10];

			int rowCount = 0;
			int total = 0;
			for (int r = 0; r < GameState.itemCount; r++) {
				rowCount++;
				total = total + rowHeight + rowGap;
			}
			// Total list height without the trailing gap: 3 rows of 20 px with gaps of 5 give 70.
			int listHeight = total - rowGap;

			// Horizontal alignment 0, 1 or 2 places the text at the box's left, centre or right
			// edge. The vertical alignment below does the same for the list block.
			switch (ss[11]) {
				case 0:
					left = boxX;
					break;
				case 1:
					left = boxX + boxWidth / 2;
					break;
				case 2:
					left = boxX + boxWidth;
					break;
				default:
					break;
			}
			switch (ss[12]) {
				case 0:
					top = boxY;
					break;
				case 1:
					top = boxY + boxHeight / 2 - listHeight / 2;
					break;
				case 2:
					top = boxY + boxHeight - listHeight;
					break;
				default:
					break;
			}
			// Background rows are stored after the text rows and arrows, at splitPoint + r.
			if (GameState.window < rowCount) {
				GameState.splitPoint = GameState.itemCount + 2;
			} else {
				GameState.splitPoint = GameState.itemCount;
			}
			for (int r = 0; r < GameState.itemCount; r++) {
				boolean special;
				// Items 36 and 621 (0x26d) are toggle rows and use the second template.
				if (GameState.items[r] == 36
				|| GameState.items[r] == 0x26d) {
					special = true;
				} else {
					special = false;
				}
				short[] frame = setupFrame(r, special ? 1 : 0, left, top + (rowHeight + rowGap) * r);
				GameState.layers[r] = frame;
				GameState.storeFrame(r, frame);

				short[] sprite = GameState.copyRowTemplate(GameState.setIndex, boxX, top + (rowHeight + rowGap) * r, GameState.spriteFrames[GameState.setIndex][GameState.seqIndex], GameState.subFrames[0]);
				GameState.layers[GameState.splitPoint + r] = sprite;
			}
			// When the rows do not fit, add the up and down scroll arrows.
			if (GameState.window < rowCount) {
				int arrow = GameState.itemCount;
				short[] upArrow = setupFrame(arrow, 2, left, top - (rowHeight + rowGap) + rowHeight / 2);
				GameState.layers[arrow] = upArrow;
				GameState.storeFrame(arrow, upArrow);

				arrow++;
				short[] downArrow = setupFrame(arrow, 3, left, top + (rowHeight + rowGap) * GameState.window + rowHeight / 2);
				GameState.layers[arrow] = downArrow;
				GameState.storeFrame(arrow, downArrow);

			}
			return;
		}
		GameLogic.initLevelData(selection, GameState.items, set);
	}

    public static void allocBuffers(int capacity) {
        GameState.segLength = new int[capacity];
        GameState.segTotal = new int[capacity];
        GameState.segCount = 0;
    }

    private static void setSource(byte[] src) {
        GameState.source = src;
        GameState.sourcePos = 0;
    }

    /**
     * Builds a round of the bars game. Tiers of 33 levels set 3, 4 or 5 bars with 30, 15 or 8 px
     * spacing, and at most four answers are shown. Each bar gets a kind 0 to 3 that differs from
     * its left neighbour. One bar is picked, and its kind is always among the shuffled answers.
     */
    private static void initRound() {
        int diff = GameState.level / 33;
        if (diff < 1) {
            GameState.rowCount = 3;
            GameState.phaseLength = 30;
            GameState.spacingY = 30;
        } else if (diff < 2) {
            GameState.rowCount = 4;
            GameState.phaseLength = 30;
            GameState.spacingY = 15;
        } else {
            GameState.rowCount = 5;
            GameState.phaseLength = 30;
            GameState.spacingY = 8;
        }
        GameState.colCount = GameState.rowCount;
        if (GameState.rowCount > 4) {
            GameState.colCount = 4;
        }
        GameState.rowKinds = new int[GameState.rowCount];
        GameState.colOrder = new int[GameState.rowCount];
        for (int i = 0; i < GameState.rowCount; i++) {
            // randomInt(0, rowCount) % 4: with 3 bars only kinds 0 to 2 occur; with 5 bars kind 0
            // comes up twice as often (from 0 and 4).
            GameState.rowKinds[i] = GameState.randomInt(0, GameState.rowCount) % 4;
            if (i - 1 >= 0) {
                for (; GameState.rowKinds[i] == GameState.rowKinds[i - 1];
                        GameState.rowKinds[i] = GameState.randomInt(0, GameState.rowCount) % 4) {
                }
            }
        }
        GameState.pickIndex = GameState.randomInt(0, GameState.rowCount);
        GameState.pickKind = GameState.rowKinds[GameState.pickIndex];
        for (int i = 0; i < GameState.colCount; i++) {
            GameState.colOrder[i] = i;
        }

        // make sure the picked kind appears among the columns
        int target = GameState.pickKind;
        boolean found = false;
        int[] values = GameState.colOrder;
        for (int j = 0; j < values.length && !found; j++) {
            int value = values[j];
            if (value == target) {
                found = true;
            }
        }
        // A kind missing from the answers, possible when it is 3 and only 3 answers show, replaces
        // a random answer.
        if (!found) {
            int slot = GameState.randomInt(0, GameState.colCount);
            GameState.colOrder[slot] = GameState.pickKind;
        }
        for (int k = 0; k < GameState.colCount; k++) {
            int swap = GameState.randomInt(0, GameState.colCount);
            int tmp = GameState.colOrder[k];
            GameState.colOrder[k] = GameState.colOrder[swap];
            GameState.colOrder[swap] = tmp;
        }

        // Example: bar width 40, 3 bars and spacing 30 give (240 - 120 - 60) / 2 = 30.
        GameState.startX = (240 - GameState.viewX * GameState.rowCount - GameState.spacingY * (GameState.rowCount - 1)) >> 1;
        GameState.startY = (240 - GameState.viewX * GameState.colCount - (GameState.spacingY + (GameState.level >= 66 ? 7 : 0)) * (GameState.colCount - 1)) >> 1;
        GameState.phase = 1;
        GameState.result = 0;
        GameState.lastPick = -1;
        GameState.random.nextInt();
        GameState.seedTime = 0L;
        GameState.phaseTicks = 0;
    }

    /**
     * Draws the hint grid: 7 rows of cells stepY + 1 apart from y 70, odd rows shifted half a step
     * right and holding 5 cells instead of 6. With hints on, cell c = j + 6 * i gets the frame of
     * the hint code whose offset plus hintBase equals c, when that cell is next to hintBase.
     */
    public static void drawBoard(int o) {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 6; j++) {
                if (i % 2 == 0 || j != 5) {
                    int y = 70 + i * (GameState.stepY + 1);
                    int x = GameState.originX + GameState.stepX * j + (i % 2 == 0 ? 0 : GameState.stepX >> 1);
                    GameState.drawCellHighlight(x, y, GameState.grid[i][j], false, false);
                    if (GameState.showHints) {
                        int t = GameState.hintBase;
                        int c = j + i * 6;
                        int code = 0;

                        for (int n = 0; n < GameState.hintTable.length; n++) {
                            if (GameState.hintTable[n][1] + t == c) {
                                code = GameState.hintTable[n][0];
                                break;
                            }
                        }

                        if (code != 0
                                && GameState.hintBase != -1
                                && ActionControl.isAdjacent(GameState.hintBase, c)) {
                            getFrame(GameState.frameOf(code, GameState.hintFrame), x + 15, y + 13, 16);
                        }
                    }
                }
            }
        }

    }

    // returns the entry just below the top and leaves topValue on the current top
    public static int peekBelowTop() {
        // stackTop must be at least 1.
        GameState.stackTop--;
        int r = GameState.stack[GameState.stackTop];
        GameState.topValue = r;
        GameState.stackTop++;
        GameState.topValue = GameState.stack[GameState.stackTop];
        return r;
    }

    /**
     * After the round map's third blink, the point where drawRoundScreen shows its prompt, confirm
     * starts the mini-game: mode 3 and action 0, the loading state.
     */
    public static void checkQuit() {
        if (GameState.blinkCounter > 2 && (GameState.isKeyPressed(11) || GameState.isKeyPressed(5))) {
            playSoundEvent(23);
            GameState.mode = 3;
            queueAction(0);
        }
    }

    /**
     * Stores the current local time in one of two save slots that checkTimeWindow reads. Slot 0
     * goes to bytes 569 to 575 once byte 418 is at least 1; slot 1 goes to 1672 to 1678 once the
     * play count (byte 1404) is at least 1. The month is stored zero-based.
     */
    private static void storeDateTime(int slot) {
        switch (slot) {
            case 0:
                if (GameState.saveData[418] >= 1) {
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                    short year = (short) cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int date = cal.get(Calendar.DATE);
                    int hour = ActionControl.combineHour(
                            cal.get(Calendar.HOUR),
                            cal.get(Calendar.AM_PM));
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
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

    /**
     * Per-frame update of the ball drop game. After confirm (phase 0 to 1) the ball falls with
     * growing speed. Landing on a platform loses; falling below y 280 plays the catch animation,
     * which wins when it finishes.
     */
    public static void updateGame() {
        if (GameState.exitPending) {
            finishTurn();
        }
        if (GameState.needsReset) {
            GameLogic.resetState();
            // The board is reset before its reference is dropped. needsReset is cleared only after
            // new enemies are spawned.
            GameState.actions.clear();
            GameState.actions = null;
            GameLogic.spawnEnemies(GameState.level);
            GameState.needsReset = false;
        }
        ActionControl.update();
        if (GameState.stageStarted) {
            // Any non-zero result hands off to screen 9 and skips board and effect updates
            // for this frame.
            if (GameState.result != 0) {
                requestScreen(9);
            } else {
                switch (GameState.phase) {
                    case 1:
                        // Speed grows by 10 per frame: after three frames the ball has moved 10 +
                        // 20 + 30 = 60 px.
                        GameState.velocity += 10;
                        GameState.ballY += GameState.velocity;
                        boolean landed = false;
                        int dropHeight = GameState.sprites[67].height(10 + GameState.level / 33);
                        int ballWidth = GameState.sprites[67].width(4);
                        int ballHeight = GameState.sprites[67].height(4);
                        for (int i = 0; i < GameState.cellCount; i++) {
                            // A platform is skipped when ballY is outside the band from platform.y
                            // - dropHeight - ballHeight to platform.y, or when the ball is not over
                            // it (within 35 px of its middle). The first platform not skipped wins.
                            if (GameState.ballY < GameState.cells[i].y - dropHeight - ballHeight || GameState.ballY > GameState.cells[i].y
                                    || GameState.ballX < GameState.cells[i].x - 35
                                    || GameState.ballX > GameState.cells[i].x + 35 - ballWidth / 2) {
                            } else {
                                GameState.ballY = GameState.cells[i].y - ballHeight - dropHeight / 2;
                                landed = true;
                                break;
                            }
                        }
                        if (landed && GameState.phase == 1) {
                            GameState.phase = 2;
                            GameState.result = -1;
                        } else if (GameState.ballY + GameState.sprites[67].height(4) > 280 && GameState.phase == 1) {
                            // Passing y 280 starts the catch sprite (sheet 67, centred, y 250)
                            // with sound 21. The result is set once its animation finishes.
                            GameState.phase = 3;
                            GameState.mover = new Sprite(GameState.sprites[67], 0, 0);
                            GameState.mover.setAnimation(0, 1);
                            GameState.mover.x = (240 - GameState.sprites[67].width(0)) >> 1;
                            GameState.mover.y = 250;
                            playSoundEvent(21);
                        }
                        break;
                    case 3:
                        if (GameState.mover != null) {
                            GameState.mover.update(GameState.frameTime);
                        }
                        if (GameState.mover != null && GameState.mover.isFinished()) {
                            GameState.result = 1;
                        }
                        break;
                }
                // Actions and effects update only on frames without a result.
                GameState.actions.update();
                GameLogic.updateEffects();
                if (GameState.isKeyPressed(5) && GameState.phase == 0) {
                    GameState.phase = 1;
                }
            }
        }
        if (ActionControl.hasTimedOut()) {
            requestScreen(10);
        }
    }

    /**
     * Up (key 1) and down (key 2) move the selection one step within the list, without wrapping,
     * with sound 13.
     */
    static void moveSelection() {
        int l = GameState.items.length;
        int key = GameState.getKeyCode();

        if (key == 1 && GameState.selected > 0) {
            GameState.selected = (GameState.selected - 1 + l) % l;
            playSoundEvent(13);
        }

        if (key == 2 && GameState.selected < l - 1) {
            GameState.selected = (GameState.selected + 1) % l;
            playSoundEvent(13);
        }
    }

    /**
     * Per-frame update of the options list on layer 11 (state 85); key 19 steps back.
     */
    public static void handleMenuInput() {
        BoardSetup.showStatusText(true, 11);
        updateMenu(11, GameState.frameTime);
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
            // Only the low 28 bits of an id identify the item. Items 201 and 917 toggle music and
            // sound, and keys 11, 5 and 18 all confirm.
            if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 201) {
                // Turning music on starts track 4. Turning sound on stops what is playing and
                // sounds event 23, which passes the check now that sound is on. Turning sound off
                // plays nothing.
                if (GameState.musicEnabled) {
                    GameState.musicEnabled = false;
                    stopAllSounds();
                } else {
                    GameState.musicEnabled = true;
                    ActionControl.playMusic(4, 1);
                }
            } else if ((GameState.itemsCopy[GameState.selected] & 0xfffffff) == 917) {
                if (GameState.soundEnabled) {
                    GameState.soundEnabled = false;
                } else {
                    GameState.soundEnabled = true;
                    stopAllSounds();
                    playSoundEvent(23);
                }
            }
        }
        if (GameState.isKeyPressed(19)) {
            setPendingMode();
        }
    }

    /**
     * Frees sheet 45 while pendingLeave is set, shows command 25 on the left key and clears
     * exitPending.
     */
    private static void leaveLevel() {
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
        GameState.exitPending = false;
    }

    /**
     * Reads slot n's short from the table that storeSlot writes, at 406 + 2n.
     */
    static int getSetting(int slot) {
        return GameState.readShort(GameState.saveData, 406 + (slot << 1));
    }

    /**
     * The first text goes to text, every later one to text2, overwriting it; textCount keeps
     * counting.
     */
    public static void addText(String text) {
        if (GameState.textCount == 0) {
            GameState.text = text;
        } else {
            GameState.text2 = text;
        }
        GameState.textCount++;
    }

    /**
     * Draws i with digit frames of sheet 51: thousands, hundreds and tens, with the units dropped
     * and a separator frame between thousands and hundreds. Values under 4000 use the frames from
     * 11, others the frames from 0, with slightly different spacing. A thousands value of 10 is
     * drawn as 1 and 0; otherwise a 0 comes first. Example: 3250 draws frames 11, 14, separator
     * 21, 13, 16. Negative values draw as 0.
     */
    public static void drawNumber(int i) {
        if (i < 0) {
            i = 0;
        }
        int j = i / 1000;
        int k = i / 100 % 10;
        int l = i / 10 % 10;
        if (j == 10) {
            GameState.drawSprite(51, (i < 4000 ? 11 : 0) + 1, 52, 160);
            GameState.drawSprite(51, i < 4000 ? 11 : 0, 83, 160);
        } else {
            GameState.drawSprite(51, i < 4000 ? 11 : 0, 52, 160);
            GameState.drawSprite(51, (i < 4000 ? 11 : 0) + j, 83, 160);
        }
        GameState.drawSprite(51, i < 4000 ? 21 : 10, 52 + (i < 4000 ? 64 : 63), 200);
        GameState.drawSprite(51, (i < 4000 ? 11 : 0) + k, 52 + (i < 4000 ? 65 : 63) + 13, 160);
        GameState.drawSprite(51, (i < 4000 ? 11 : 0) + l, 52 + (i < 4000 ? 66 : 63) + 13 + 31, 160);
    }

    /**
     * Like leaveLevel, and also resets lastKey to -1.
     */
    public static void leaveSubMenu() {
        GameState.exitPending = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        GameState.lastKey = -1;
        setSoftkeys(25, -1);
    }

    /**
     * transitionCount -2 waits one call. -1 frees listed sprites and starts at 0. From 0 on, one
     * code is sent per call while transitionDelay is 0: first loadList, then afterLoadList
     * indexed past loadList's length.
     */
    public static void updateTransition() {
        if (GameState.transitionCount == -2) {
            GameState.transitionCount = -1;
            return;
        }
        if (GameState.transitionCount == -1) {
            GameState.transitionCount = 0;
            if (GameState.releaseList != null) {
                for (int i = 0; i < GameState.releaseList.length; i++) {
                    // A sheet is freed only when it is loaded and of kind 0. In mode 3 the focused
                    // slot's sheet stays loaded.
                    if (GameState.releaseList[i][0] == 0
                            && GameState.sprites[GameState.releaseList[i][1]] != null
                            && (GameState.mode != 3 || GameState.releaseList[i][1] != GameState.slotTable[GameState.focus])) {
                        int code = ActionControl.getCode(GameState.releaseList[i][0] != 0 ? 1 : 0, GameState.releaseList[i][1]);
                        // Only codes at or past the fixed keptSheetCodes table are freed through
                        // SpriteSheet.
                        if (code != -1 && code >= Assets.keptSheetCodes.length) {
                            SpriteSheet.release(code);
                        }
                        GameState.sprites[GameState.releaseList[i][1]].release();
                        GameState.sprites[GameState.releaseList[i][1]] = null;
                    }
                }

            }
            if (GameState.gameReleaseList != null) {
                for (int i = 0; i < GameState.gameReleaseList.length; i++) {
                    if (GameState.gameReleaseList[i][0] == 0
                            && GameState.sprites[GameState.gameReleaseList[i][1]] != null) {
                        int code = ActionControl.getCode(GameState.gameReleaseList[i][0] != 0 ? 1 : 0, GameState.gameReleaseList[i][1]);
                        if (code != -1 && code >= Assets.keptSheetCodes.length) {
                            SpriteSheet.release(code);
                        }
                        GameState.sprites[GameState.gameReleaseList[i][1]].release();
                        GameState.sprites[GameState.gameReleaseList[i][1]] = null;
                    }
                }

            }
            return;
        }
        // An exception from loadSheet leaves transitionCount unchanged, so the same sheet is tried
        // again on the next call.
        try {
            if (GameState.transitionDelay == 0) {
                if (GameState.loadList != null
                        && GameState.transitionCount < GameState.loadList.length) {
                    ActionControl.loadSheet(GameState.loadList[GameState.transitionCount][0],
                            GameState.loadList[GameState.transitionCount][1]);
                } else if (GameState.afterLoadList != null && GameState.loadList != null
                        && GameState.transitionCount >= GameState.loadList.length
                        && GameState.transitionCount < GameState.transitionEnd) {
                    ActionControl.loadSheet(GameState.afterLoadList[GameState.transitionCount - GameState.loadList.length][0],
                            GameState.afterLoadList[GameState.transitionCount - GameState.loadList.length][1]);
                }
                GameState.transitionCount++;
                // After the last sheet, loading ends: finishLoading runs, no transition index is
                // current and transitionDone is set.
                if (GameState.transitionCount >= GameState.transitionEnd) {
                    GameState.finishLoading();
                    GameState.transitionIndex = -1;
                    GameState.transitionDone = true;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Copies each entry to its own array of 5 plus paramCount(type) shorts, so later edits touch
     * spriteFrames only.
     */
    static void loadLayer(int idx) {
        for (int i = GameState.spriteData[idx].length - 1; i >= 0; i--) {
            int datalen = 5 + paramCount(GameState.spriteData[idx][i][0]);
            GameState.spriteFrames[idx][i] = new short[datalen];
            for (int j = datalen - 1; j >= 0; j--) {
                GameState.spriteFrames[idx][i][j] = GameState.spriteData[idx][i][j];
            }
        }
        ActionControl.resetLayer(idx);
        // Each text record (type 204) gets the next free buffer id in field 18 and field 19 set to
        // 1; then drawSpriteEntries builds all texts. Ids keep growing across calls, so
        // spriteBuffers must have room for every one.
        for (int i = 0; i < GameState.spriteFrames[idx].length; i++) {
            if (GameState.spriteFrames[idx][i][0] == 204) {
                GameState.spriteFrames[idx][i][18] = (short) GameState.nextId;
                GameState.spriteFrames[idx][i][19] = 1;
                GameState.nextId++;
            }
        }
        drawSpriteEntries(idx);
    }

    public static void leaveOptions() {
        GameState.exitPending = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
    }

    /**
     * Confirm on the start choice: sounds stop, the challenge (69) or the chosen option's action
     * is queued, and the level's play state is prepared at once.
     */
    public static void confirmChoice() {
        if (GameState.isKeyPressed(11) || GameState.isKeyPressed(5)) {
            stopAllSounds();
            if (GameState.mode2 == 3) {
                queueAction(69);
            } else {
                queueAction(GameState.options[GameState.option]);
                playSoundEvent(23);
            }
            initLevelState();
            GameState.confirmed = true;
        }
    }

    /**
     * Sets up the pause menu (state 11). The open sound is skipped when coming back from states
     * 68, 85 or 58. Items are 40 px apart and centred in 320 px, so 5 items start at x 60.
     */
    public static void startLevel() {
        if (GameState.previousState != 68 && GameState.previousState != 85 && GameState.previousState != 58) {
            playSoundEvent(23);
        }
        GameLogic.setItems(2, GameState.pauseMenuItems, 7);
        if (GameState.mode2 == 1 || GameState.mode2 == 3 || GameState.mode2 == 4) {
            ActionControl.setAction(30, true);
        }
        ActionControl.clearLayers();
        loadLayer(9);
        setupFrameSequence(2, 9, 1, 7, 0, 2);
        GameState.menuOffsetX = (320 - GameState.itemCount * 40) >> 1;
        GameState.exitPending = false;
        setSoftkeys(4, -1);
        GameState.selected = GameState.savedSelection[2] > -1 ? GameState.savedSelection[2] : 0;
    }

    public static void routeAfterSelect() {
        // Selection bytes start at 578. There are five per category, or a fixed block at +36 when
        // the game mode is 2. A value of 2 shows the select soft key (4).
        int base = GameState.gameMode == 2 ? 36 : GameState.slotIndex * 5;
        if (GameState.saveData[base + 578 + GameState.selected] == 2) {
            setSoftkeys(4, 0);
            return;
        }
        setSoftkeys(-1, 0);
    }

    /**
     * Frames longer than timerLimit do not count against the time left; timerOver puts 50000 back.
     */
    public static void updateTimer() {
        if (GameState.frameTime < GameState.timerLimit) {
            GameState.timeLeft -= GameState.frameTime;
        }
        if (GameState.timerOver) {
            GameState.timeLeft = 50000L;
        }
    }

    /**
     * Paint of the settings list: each item's text and " : ", then for sound (917) and music (201)
     * text 206 when enabled or 207 when not, rows 45 px apart.
     */
    public static void drawSettingsList() {
        clearScreen(0);
        drawFrames(22);
        showStatusText(true, 202);
        for (int i = 0; i < GameState.itemCount; i++) {
            String s = GameState.getText(GameState.items[i]);
            if (s == null) {
                s = "null";
            }
            s += " : ";
            if (GameState.items[i] == 917) {
                String soundState = GameState.getText(GameState.soundEnabled ? 206 : 207);
                if (soundState == null) {
                    soundState = "null";
                }
                s += soundState;
            }
            if (GameState.items[i] == 201) {
                String musicState = GameState.getText(GameState.musicEnabled ? 206 : 207);
                if (musicState == null) {
                    musicState = "null";
                }
                s += musicState;
            }
            drawText(s, 180, 80 + i * 45 + 8, 16);
        }

    }

    /**
     * Builds the map of a state-24 round: it picks a map, reads its rows, centres them vertically
     * and sorts the type-2 rows by x.
     */
    public static void buildLevelMap() {
        GameState.startRow = 0;
        // Fifteen maps per ten levels, never the same map twice running: level 23 picks from 30 to
        // 44. With timerOver the maps go in sequence from mapSeed instead.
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
        GameState.mapData = extractChunk(GameState.stageValues, GameState.source, map);
        // Each row takes 14 bytes, seven shorts: an id, x, y, a start flag, a type and two more
        // values.
        GameState.mapRows = new int[GameState.mapData.length / 14][10];
        int pos = 0;
        Vector vector = new Vector();
        GameState.countA = 0;
        GameState.countB = 0;
        GameState.countC = 0;
        GameState.countD = 0;
        GameState.mapRight = 320;
        int roll = GameState.randomInt(0, 100);
        for (int row = 0; row < GameState.mapRows.length; row++) {
            GameState.mapRows[row][9] = GameLogic.readShort(GameState.mapData, pos);
            pos += 2;
            // x is the stored value * 5 / 4 - 27, so 100 gives 98.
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
            // Type-2 rows get variant 4 and set mapBottom 35 px above them. Other rows get a
            // random variant, from the low range for about half the maps and the high range for
            // the rest; both ranges move with level / 33.
            if (GameState.mapRows[row][5] == 2) {
                GameState.mapRows[row][1] = 4;
                GameState.mapBottom = GameState.mapRows[row][3] - 35;
            } else {
                if (roll < 50) {
                    GameState.mapRows[row][1] = GameState.randomInt(0, 4 - GameState.level / 33);
                } else {
                    GameState.mapRows[row][1] = GameState.randomInt(GameState.level / 33, 4);
                }
                // This compares against the already lowered mapRight, so it ends as some column-3
                // value minus 50, not strictly the minimum. It is lowered by 50 again after the loop, so
                // with no type-1 rows it ends at 270.
                if (GameState.mapRows[row][5] == 1 && GameState.mapRows[row][3] < GameState.mapRight) {
                    GameState.mapRight = GameState.mapRows[row][3] - 50;
                }
            }
            pos += 2;
            if (GameState.mapRows[row][5] == 2) {
                // keep rows of type 2 sorted by column 2
                int at;
                // Insertion keeps the list ordered by x; a row whose x equals one already listed
                // goes after it.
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

        // The rows are moved by half of the space left in 320 px between mapMax + 20 and mapMin -
        // 124.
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
        // countC grades the number of type-2 rows: 2 gives 0, 3 or 4 give 1, 5 or 6 give 2, 7 or 8
        // give 3, 9 gives 4, 10 gives 2, and any other count 0.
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

    /**
     * Paint of the game header. Outside mode 5: a frame in palette animFrame (at most 6), the
     * focused game's icon centred in it, and the option's title at (65, 23). In mode 5: a backdrop
     * and text 798 at x 120. The soft keys follow.
     */
    public static void drawHeader() {
        int frame;
        if ((frame = GameState.animFrame) > 6) {
            frame = 6;
        }
        String s;
        int x;
        int y;
        int anchor;
        if (GameState.mode != 5) {
            drawWithColor(36, 0, 3, 3, frame);
            int dx = (GameState.sprites[36].width(0) - GameState.sprites[42].width(GameState.focus)) >> 1;
            int dy = (GameState.sprites[36].height(0) - GameState.sprites[42].height(GameState.focus)) >> 1;
            GameState.drawSprite(42, GameState.focus, dx + 3, dy + 3);
            String title = GameState.getText(Assets.titleIds[GameState.option]);
            s = title == null ? "null" : title;
            x = 65;
            y = 23;
            anchor = 8192;
        } else {
            GameLogic.drawBackdrop(15, 34);
            String title = GameState.getText(GameState.mode != 5 ? Assets.titleIds[GameState.option] : 798);
            s = title == null ? "null" : title;
            x = GameState.mode != 5 ? 65 : 120;
            y = 23;
            anchor = GameState.mode != 5 ? 4097 : 4112;
        }
        drawText(s, x, y, anchor);
        GameLogic.drawSoftKeys();
        if (GameState.mode == 5) {
            return;
        }
    }

    private static void leaveHelp() {
        GameState.exitPending = false;
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
    }

    public static void leaveScores() {
        if (GameState.pendingLeave) {
            releaseSprite(0, 45);
        }
        setSoftkeys(25, -1);
        GameState.exitPending = false;
    }

    static void setSpriteValue(int layer, int idx, int pos, int v) {
        GameState.spriteFrames[layer][idx][pos] = (short) v;
    }

    /**
     * Lays out the memory grid for level i. Tiers of 33 levels pick the box and label frames of
     * sheet 60, the grid size (9, 16 or 25 cells) and the preview time (1000 ms, 1500 ms, then
     * 3000 ms from level 66). Example: i = 40 is tier 1, with 16 cells and 1500 ms.
     */
    public static void layoutLevel(int i) {
        GameState.boxX = (240 - GameState.sprites[60].width(0 + i / 33)) >> 1;
        GameState.boxY = 35 + ((325 - GameState.sprites[60].height(0 + i / 33)) >> 1);
        GameState.labelX = GameState.boxX + ((37 - GameState.sprites[60].width(3 + (i / 33) * 11)) >> 1);
        if (i >= 33 && i < 66) {
            GameState.labelY = GameState.boxY + 11 - GameState.sprites[60].height(3 + (i / 33) * 11);
        } else {
            GameState.boxY = GameState.boxY;
            GameState.labelY = GameState.boxY + 14 - GameState.sprites[60].height(3 + (i / 33) * 11);
        }
        GameState.markedCount = 0;
        if (i < 33) {
            GameState.gridSize = 9;
        } else if (i < 66) {
            GameState.gridSize = 16;
        } else {
            GameState.gridSize = 25;
        }
        GameState.gridCursor = 0;
        GameState.pattern = new int[GameState.gridSize];
        GameState.marked = new int[GameState.gridSize];
        if (i >= 66) {
            GameState.previewTime = 3000;
            for (int j = 0; j < GameState.gridSize; j++) {
                GameState.marked[j] = 0;
                GameState.pattern[j] = 0;
            }

            GameLogic.pickObstacles();
        } else {
            GameState.previewTime = 1000 + 500 * (i / 33);
            for (int k = 0; k < GameState.gridSize; k++) {
                GameState.marked[k] = 0;
                GameState.pattern[k] = 0;
            }

            GameLogic.pickObstacles();
        }
        GameState.phase = 0;
        GameState.curFlag = 0;
        GameLogic.stopPlay();
    }

   /**
    * Moves the test series on. While levelIndex is below 5, the next level from levelOrder becomes
    * current, its group is found and its intro (67) is queued. After that the series results (70)
    * are queued.
    */
   public static void selectLevel() {
      if (GameState.levelIndex < 5) {
         ++GameState.levelIndex;
         if (GameState.levelIndex > 0) {
            GameState.levelAdvanced = true;
         }

         GameState.currentLevel = GameState.levelOrder[GameState.levelIndex];
         int levelKey = GameState.levelPairs[GameState.currentLevel << 1];

         groupSearch:
         for(int group = 0; group < 7; ++group) {
            for(int entry = 0; entry < GameState.slotInfo[group].length / 2; ++entry) {
               if (levelKey == GameState.slotInfo[group][entry << 1]) {
                  GameState.groupIndex = group;
                  break groupSearch;
               }
            }
         }

         GameState.levelFinished = false;
         GameState.levelMode = 1;
         queueAction(67);
      } else {
         queueAction(70);
      }
   }

   public static void updateAnswerGrid() {
      if (GameState.exitPending) {
         leaveScores();
      }

      if (GameState.needsReset) {
         GameLogic.updateLevelProgress();
         ActionControl.initBoard();
         GameState.needsReset = false;
      }

      ActionControl.update();
      if (GameState.phase == 1) {
         GameLogic.accumulateTime();
         if (GameState.result != 0) {
            requestScreen(9);
         } else {
            int canMove;
            if (GameState.isKeyPressed(3)) {
               canMove = 0;
               if (GameState.cursor % 2 != 0 && GameState.optionCount < 7) {
                  canMove = 1;
               }

               if (GameState.cursor % 3 != 0 && GameState.optionCount == 7 && GameState.cursor != 6) {
                  canMove = 1;
               }

               if (canMove != 0) {
                  playSoundEvent(13);
                  --GameState.cursor;
               }
            }

            if (GameState.isKeyPressed(4)) {
               canMove = 0;
               if (GameState.cursor % 2 == 0 && GameState.optionCount < 7) {
                  canMove = 1;
               }

               if (GameState.cursor % 3 != 2 && GameState.optionCount == 7 && GameState.cursor != 6) {
                  canMove = 1;
               }

               if (canMove != 0) {
                  playSoundEvent(13);
                  ++GameState.cursor;
               }
            }

            if (GameState.isKeyPressed(1)) {
               if (GameState.cursor != 0 && GameState.cursor != 1 && GameState.optionCount < 7) {
                  playSoundEvent(13);
                  GameState.cursor -= 2;
               }

               if (GameState.cursor != 0 && GameState.cursor != 1 && GameState.cursor != 2 && GameState.optionCount == 7) {
                  playSoundEvent(13);
                  if (GameState.cursor != 6) {
                     GameState.cursor -= 3;
                  } else {
                     GameState.cursor -= 2;
                  }
               }
            }

            if (GameState.isKeyPressed(2)) {
               if (GameState.cursor != 2 && GameState.cursor != 3 && GameState.optionCount == 4) {
                  playSoundEvent(13);
                  GameState.cursor += 2;
               }

               if (GameState.cursor != 4 && GameState.cursor != 5 && GameState.optionCount == 6) {
                  playSoundEvent(13);
                  GameState.cursor += 2;
               }

               if (GameState.cursor != 3 && GameState.cursor != 5 && GameState.cursor != 6 && GameState.optionCount == 7) {
                  playSoundEvent(13);
                  if (GameState.cursor != 4) {
                     GameState.cursor += 3;
                  } else {
                     GameState.cursor += 2;
                  }
               }
            }

            if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11)) {
               if (GameState.cursor == GameState.answer) {
                  GameState.result = 1;
               } else {
                  GameState.result = -1;
               }
            }
         }
      }

      if (ActionControl.hasTimedOut()) {
         requestScreen(10);
      }

   }

   public static void updateFade() {
      if (GameState.fadeState == 0) {
         GameState.fadeLevel -= 32;
         if (GameState.fadeLevel <= 0) {
            GameState.drawRegion(GameState.fadeImage, 0, 0, GameState.fadeX, GameState.fadeY, GameState.fadeWidth, GameState.fadeHeight, 0, 5);
            GameState.fadeLevel = 0;
            GameState.fadeState = 1;
         }
      } else {
         if (GameState.fadeState == 2) {
            GameState.fadeLevel += 32;
            if (GameState.fadeLevel >= 100) {
               GameState.fadeLevel = 100;
               GameState.fadeImage = null;
               if (98 == GameState.nextAction && canContinue()) {
                  GameState.selectedEntry = GameLogic.getPendingSlot();
                  resetLevel();
                  selectLevel();
                  return;
               }

               if (967 == GameState.nextAction) {
                  setScreen(60);
                  return;
               }

               if (361 == GameState.nextAction || GameState.nextAction >= 700 && GameState.nextAction <= 797) {
                  setPendingMode();
                  return;
               }

               if (994 == GameState.nextAction) {
                  resetGameData();
                  GameLogic.resetGameState();
                  GameState.stage = 0;
                  GameLogic.showMessage(97, false);
                  syncStats(true);
                  return;
               }

               if (-1 == GameState.nextAction) {
                  if (GameState.queuedCount > 0) {
                     GameLogic.showMessage(GameState.queuedEntry, false);
                     --GameState.queuedCount;
                     return;
                  }

                  setScreen(2);
                  return;
               }

               if (GameState.nextAction == 988) {
                  GameState.fromFade = true;
                  requestScreen(75);
                  return;
               }

               setScreen(2);
               return;
            }
         } else {
            if (GameState.valuePending) {
               peekBelowTop();
            }

            if (System.currentTimeMillis() - GameState.lastFrameTime > GameState.frameDelay / 2L) {
               if (GameState.frameIndex < GameState.frameCount - 1) {
                  ++GameState.frameIndex;
                  if (GameState.frameIndex >= GameState.frameCount) {
                     GameState.frameIndex = GameState.frameCount - 1;
                  }

                  GameState.lastFrameTime = System.currentTimeMillis();
               }
            }

            boolean backPressed = false;
            if ((GameState.keyState & 1) != 0) {
               backPressed = true;
            }

            if (backPressed) {
               --GameState.frameIndex;
               if (GameState.frameIndex <= 0) {
                  GameState.frameIndex = 0;
               }
            }

            if (GameState.isKeyPressed(5)) {
               playSoundEvent(23);
               GameState.fadeState = 2;
               GameState.lastFrameTime = System.currentTimeMillis();
            }

         }
      }
   }

   public static int countEntriesBefore(int value) {
      int count = 0;
      boolean found = false;
      boolean lastGroupOnly = GameState.levelMode == 2;

      for(int group = 0; group < GameState.slotInfo.length; ++group) {
         for(int entry = 0; entry < GameState.slotInfo[group].length; entry += 2) {
            ++count;
            if (GameState.slotInfo[group][entry + 1] == value && (!lastGroupOnly || group == GameState.slotInfo.length - 1)) {
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      return count - 1;
   }

   public static boolean recordDailyStats() {
      GameState.rating = 0;
      int[] evaluation;
      if ((evaluation = GameState.computeRating())[0] > 1) {
         return false;
      } else {
         GameState.rating = evaluation[1];
         byte playCount = GameState.readByte(GameState.saveData, 1404);
         GameState.writeByte(GameState.saveData, 1404, (byte)(playCount + 1));
         storeDateTime(1);

         Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
         // MONTH is zero-based, hence the +1.
         short year = (short)calendar.get(Calendar.YEAR);
         int month = calendar.get(Calendar.MONTH) + 1;
         int day = calendar.get(Calendar.DATE);

         // shift the stored history one slot back to make room for today
         for(int slot = 7; slot > 0; --slot) {
            GameState.writeShort(GameState.saveData, 1632 + (slot << 1), GameState.readShort(GameState.saveData, 1632 + (slot - 1 << 1)));
            GameState.saveData[slot + 1648] = GameState.saveData[slot + 1648 - 1];
            GameState.saveData[slot + 1656] = GameState.saveData[slot + 1656 - 1];
            GameState.saveData[slot + 1664] = GameState.saveData[slot + 1664 - 1];
         }

         GameState.writeShort(GameState.saveData, 1632, year);
         GameState.saveData[1648] = (byte)month;
         GameState.saveData[1656] = (byte)day;
         GameState.saveData[1664] = (byte)GameState.rating;

         if (GameState.saveData[1684] >= 8) {
            GameState.saveData[1684] = 0;
         }

         int entryCount = ++GameState.saveData[1684];
         if (entryCount >= 8) {
            int[][] tally = new int[5][2];

            for(int k = 0; k < 5; ++k) {
               tally[k][0] = 0;
            }

            for(int entry = 0; entry < 8; ++entry) {
               for(int value = 0; value < 5; ++value) {
                  if (GameState.saveData[entry + 1664] == value) {
                     ++tally[value][0];
                     tally[value][1] = value;
                  }
               }
            }

            // sort by frequency, most frequent first
            for(int end = 4; end >= 0; --end) {
               for(int k = 0; k < end; ++k) {
                  if (tally[k][0] < tally[k + 1][0]) {
                     int swap = tally[k][0];
                     tally[k][0] = tally[k + 1][0];
                     tally[k + 1][0] = swap;
                     swap = tally[k][1];
                     tally[k][1] = tally[k + 1][1];
                     tally[k + 1][1] = swap;
                  }
               }
            }

            int summary;
            if (tally[1][0] != 0) {
               int first = tally[0][1];
               int second = tally[1][1];
               int pairIndex = 0;

               while(true) {
                  if (pairIndex < GameState.ratingPairs.length) {
                     if ((GameState.ratingPairs[pairIndex][0] != first || GameState.ratingPairs[pairIndex][1] != second) && (GameState.ratingPairs[pairIndex][0] != second || GameState.ratingPairs[pairIndex][1] != first)) {
                        ++pairIndex;
                        continue;
                     }

                     break;
                  }

                  pairIndex = -1;
                  break;
               }

               summary = pairIndex + 5;
            } else {
               summary = tally[0][1];
            }

            Calendar summaryCalendar = Calendar.getInstance(TimeZone.getDefault());
            short summaryYear = (short)summaryCalendar.get(Calendar.YEAR);
            int summaryMonth = summaryCalendar.get(Calendar.MONTH) + 1;
            int summaryDay = summaryCalendar.get(Calendar.DATE);
            GameState.writeShort(GameState.saveData, 1686, summaryYear);
            GameState.saveData[1688] = (byte)summaryMonth;
            GameState.saveData[1689] = (byte)summaryDay;
            GameState.saveData[1685] = (byte)(summary + 10);
         }

         syncStats(true);
         return true;
      }
   }

   public static void showStatusText(boolean showInput, int textId) {
      if (GameState.state != 85 && GameState.state != 11 && (GameState.state != 58 || GameState.stateStack[GameState.stateStackTop - 1] != 11)) {
         if (GameState.state != 5 && GameState.state != 2 && GameState.state != 4 && GameState.state != 6 && GameState.state != 84 && GameState.state != 84) {
            if (textId != -1) {
               GameState.drawSprite(12, 0, 0, 0);
            }

            GameState.drawSprite(12, 1, 0, 0);
         }
      } else {
         GameState.sprites[9].setPalette(0);
         if (textId != -1) {
            GameState.drawSprite(9, 21, 0, 0);
            GameState.drawSprite(9, 22, 0, 0);
         }
      }

      String text;
      if (showInput) {
         drawScrollingText(GameState.enteredText, 200, 6, 74, 21, 16);
      }

      if (textId != -1) {
         if ((text = GameState.getText(textId)) == null) {
            text = "null";
         }

         if (textId == 31) {
            Calendar calendar;
            String year = String.valueOf((calendar = Calendar.getInstance(TimeZone.getDefault())).get(Calendar.YEAR));
            String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String day = String.valueOf(calendar.get(Calendar.DATE));
            if (month.length() < 2) {
               month = "0" + month;
            }

            if (day.length() < 2) {
               day = "0" + day;
            }

            if ((text = GameState.getText(602)) == null) {
               text = "null";
            }

            text = replaceFirst(text, "[D]", day);
            text = replaceFirst(text, "[M]", month);
            text = replaceFirst(text, "[Y]", year);
         }

         drawScrollingText(text, 5, 6, 74, 21, 0);
      }

   }

   static void redrawScrollingMap() {
      if (GameState.verticalLayout) {
         if (GameState.styleIndex < 0) {
            int[] flags = GameState.cellFlags;
            int layer = GameState.mapLayer;
            int selected = GameState.selectedRow;
            int count = GameState.rowCount;

            for(int row = 0; row < count; ++row) {
               int rowIndex = row << 1;
               if (GameState.listRows[rowIndex] != null) {
                  short highlight = -1;
                  int styleSlot = (row << 1) + 1;
                  if (selected == row) {
                     highlight = GameState.rowStyles[layer][styleSlot][10];
                  } else if ((flags[row] & -2147483648) == -2147483648) {
                     highlight = GameState.rowStyles[layer][styleSlot][11];
                  }

                  short[] rowCopy = new short[GameState.listRows[rowIndex].length];

                  for(int k = 0; k < GameState.listRows[rowIndex].length; ++k) {
                     rowCopy[k] = GameState.listRows[rowIndex][k];
                  }

                  if (highlight > -1) {
                     rowCopy[8] = highlight;
                  }

                  GameState.drawRow(layer, rowCopy, 0, 0, true);
               }
            }

            return;
         }
      } else {
         int layer = GameState.mapLayer;
         int styleSlot = GameState.styleIndex;
         int count = GameState.rowCount;
         int offset = GameState.listScroll;
         int visible = GameState.visibleRows;
         short rowHeight = GameState.rowStyles[layer][styleSlot][9];
         short rowGap = GameState.rowStyles[layer][styleSlot][10];

         for(int k = 0; k < Math.min(count, visible); ++k) {
            int row = (offset + k) % count;
            GameState.drawRow(layer, GameState.listRows[row], 0, -(offset * (rowHeight + rowGap)));
         }

         // listRows[count] and listRows[count + 1] are the scroll markers. The first is drawn unless
         // at the top, and the second unless at the last offset, rowCount - visibleRows.
         if (count > visible) {
            if (GameState.listScroll != 0) {
               GameState.drawRow(layer, GameState.listRows[count], 0, 0);
            }

            if (GameState.listScroll != GameState.rowCount - GameState.visibleRows) {
               GameState.drawRow(layer, GameState.listRows[count + 1], 0, 0);
            }
         }
      }

   }

   public static int measureTextWidth(String text, int width, int anchor) {
      // Layout runs with drawing off purely to measure the text. textEnabled must be restored
      // before returning.
      GameState.textEnabled = false;
      GameState.drawText(text, 0, 0, anchor, width);
      GameState.textEnabled = true;
      return GameState.lastTextWidth;
   }

   public static void drawIconFrame(int icon) {
      GameState.drawRegion(GameState.graphics, 0, 0, 240, 320, 32, GameState.iconOffsets[icon << 1], GameState.iconOffsets[(icon << 1) + 1], 0);
   }

   public static void drawNameEntry() {
      if (GameState.keyboardState > 1 || GameState.redrawAll != 0) {
         clearScreen();
         clearScreen(106);
         GameState.sprites[9].setPalette(0);
         GameState.sprites[9].drawFrame(GameState.graphics, 6, 120, 30, 0, 0, 0);

         for(int k = 0; k < GameState.enteredText.length(); ++k) {
            drawText("" + GameState.enteredText.charAt(k), 60 + k * 20 + 10, 40, 4112);
         }

         int length;
         if ((length = GameState.enteredText.length()) >= 6) {
            length = GameState.enteredText.length() - 1;
         }

         GameLogic.drawAnimation(4, 4, GameState.screenValues[GameState.stateStackTop], 60 + length * 20 + 10 + 2, 55);
      }

      if (GameState.keyboardState > 0 || GameState.redrawAll != 0) {
         for(int row = 0; row < GameState.keyRows; ++row) {
            int rowLength = GameState.keyLayout[row].length;

            for(int column = 0; column < rowLength; ++column) {
               char key = GameState.keyLayout[row][column];
               int x = GameState.keyStartX + column * (GameState.keyWidth + 3);
               int y = 70 + row * (GameState.keyHeight + 1);
               if (GameState.keyboardState > 1 || GameState.redrawAll != 0 || GameState.keyboardState == 1 && (row == GameState.keyRow && column == GameState.keyColumn || row == GameState.lastKeyRow && column == GameState.lastKeyColumn)) {
                  if (row == GameState.keyRow && column == GameState.keyColumn) {
                     GameState.sprites[31].drawFrame(GameState.graphics, 1, x, y, 0, 0, 0);
                  } else {
                     GameState.sprites[31].drawFrame(GameState.graphics, 4, x, y, 0, 0, 0);
                  }
               }

               if (GameState.keyboardState > 1 || GameState.redrawAll != 0 || GameState.keyboardState == 1 && (row == GameState.keyRow && column == GameState.keyColumn || row == GameState.lastKeyRow && column == GameState.lastKeyColumn)) {
                  drawText("" + key, x + (GameState.keyWidth >> 1), y + 7, 4113);
               }

               if (row == GameState.keyRows - 1 && column == rowLength - 1) {
                  if (row == GameState.keyRow && GameState.keyColumn == rowLength) {
                     GameState.sprites[31].drawFrame(GameState.graphics, 3, GameState.doneKeyX, y, 0, 0, 0);
                     GameState.sprites[31].drawFrame(GameState.graphics, 9, GameState.doneKeyX + GameState.doneLabelOffsetX, y + GameState.doneLabelOffsetY, 0, 0, 0);
                  } else {
                     GameState.sprites[31].drawFrame(GameState.graphics, 6, GameState.doneKeyX, y, 0, 0, 0);
                     GameState.sprites[31].drawFrame(GameState.graphics, 8, GameState.doneKeyX + GameState.doneLabelOffsetX, y + GameState.doneLabelOffsetY, 0, 0, 0);
                  }
               }
            }
         }
      }

      GameLogic.runFrame();
   }

   public static void finishTurn() {
      if (GameState.spriteLoaded) {
         releaseSprite(0, 45);
      }

      setSoftkeys(25, -1);
      GameState.exitPending = false;
   }

   public static int[] shuffledIndices(int unused, int range, int count) {
      int[] picked = new int[count];
      int[] pool = new int[range];

      for(int k = 0; k < range; ++k) {
         pool[k] = k;
      }

      for(int k = 0; k < count; ++k) {
         int index;
         do {
            index = GameState.randomInt(0, range);
         } while(pool[index] == -1);

         picked[k] = pool[index];
         pool[index] = -1;
      }

      return picked;
   }

   public static void updateMoveMode() {
      if (GameState.exitPending) {
         leaveLevel();
      }

      if (GameState.needsReset) {
         GameLogic.updateLevelProgress();
         GameLogic.initLevelSettings();
         leaveLevel();
         GameState.needsReset = false;
      }

      ActionControl.update();
      if (GameState.phase == 0 && isExpired(1)) {
         GameState.phase = 1;
         GameState.timer = 0L;
      }

      if (GameState.phase == 1) {
         if (GameState.isKeyPressed(3) && GameState.cursor % 3 != 0 && GameState.cellValues[GameState.cursor - 1] != -1) {
            --GameState.cursor;
            GameState.moved = true;
         } else if (GameState.isKeyPressed(4) && GameState.cursor % 3 != 2 && GameState.cellValues[GameState.cursor + 1] != -1) {
            ++GameState.cursor;
            GameState.moved = true;
         } else if (GameState.isKeyPressed(2) && (GameState.cursor != 6 && GameState.cursor != 7 && GameState.stage < 2 || GameState.cursor != 9 && GameState.cursor != 10 && GameState.stage >= 2)) {
            GameState.cursor += 3;
            GameState.moved = true;
         }

         GameLogic.accumulateTime();
         if (GameState.moved) {
            GameState.moved = false;
            GameState.target = GameState.cursor;
            if ((GameState.target / GameState.gridColumns == GameState.nextCell / GameState.gridColumns && Math.abs(GameState.target - GameState.nextCell) == 1 || GameState.target - GameState.nextCell == GameState.gridColumns) && GameState.cellValues[GameState.target] > 0) {
               if (GameState.nextCell - GameState.target == 1) {
                  GameState.facing = 3;
               } else if (GameState.nextCell - GameState.target == -1) {
                  GameState.facing = 1;
               } else if (GameState.nextCell - GameState.target == GameState.gridColumns) {
                  GameState.facing = 0;
               } else {
                  GameState.facing = 2;
               }

               GameState.nextCell = GameState.target;
               if (GameState.target != GameState.cellValues.length - 1) {
                  GameState.total = GameLogic.applyOperation(GameState.total, GameState.cellOperations[GameState.target], GameState.cellValues[GameState.target]);
                  GameState.cellValues[GameState.target] = -1;
               }

               GameState.playerSprite.setAnimation(5 + GameState.facing, 1);
            }
         }

         if (GameState.currentCell == GameState.cellOperations.length - 1) {
            if (GameState.total == GameState.cellValues[GameState.cellOperations.length - 1]) {
               GameState.result = 1;
               requestScreen(9);
            } else {
               GameState.result = -1;
               requestScreen(9);
            }
         }

         if (GameState.stage <= 1 && GameState.currentCell == 6 && GameState.cellValues[7] < 0 && GameState.cursor != 7 || GameState.stage == 2 && GameState.currentCell == 9 && GameState.cellValues[10] < 0 && GameState.cursor != 10) {
            GameState.result = -1;
            requestScreen(9);
         }

         if (ActionControl.hasTimedOut()) {
            requestScreen(10);
         }
      }

      GameState.boardSprite.update(GameState.frameTime);
      GameState.playerSprite.update(GameState.frameTime);
   }

   public static void drawFullScreen(int style) {
      fillRect(GameState.graphics, 0, 0, 240, 320, style);
   }

   public static int indexOfValue(int group, int value) {
      for(int entry = 0; entry < GameState.levelGroups[group].length / 2; ++entry) {
         if (GameState.levelGroups[group][(entry << 1) + 1] == value) {
            return entry;
         }
      }

      return -1;
   }

   public static void updateSelection() {
      if (GameState.exitPending) {
         leaveHelp();
      }

      if (ActionControl.hasTimedOut()) {
         requestScreen(10);
      }

      GameLogic.accumulateTime();
      if (GameState.needsReset) {
         GameLogic.updateLevelProgress();
         GameLogic.setupNodes();
         GameState.needsReset = false;
      }

      if (GameState.getKeyCode() != -1 && GameLogic.mapKeyToIndex() >= 0 && GameLogic.mapKeyToIndex() < GameState.nodes.length) {
         int chosen = GameLogic.mapKeyToIndex();
         if (GameState.selectedNode == -1 || GameLogic.isLinked(chosen)) {
            int previous;
            if ((previous = GameState.selectedNode) == -1) {
               GameState.nodes[chosen][3] = 1;
            } else {
               GameState.nodes[chosen][3] = 1;

               // mark the link between the previous and the chosen node as used
               for(int link = 0; link < 5; ++link) {
                  if (ActionControl.nodeIndexOf(GameState.nodes[previous][link + 4]) == chosen) {
                     GameState.nodes[previous][link + 9] = 1;
                  }

                  if (ActionControl.nodeIndexOf(GameState.nodes[chosen][link + 4]) == previous) {
                     GameState.nodes[chosen][link + 9] = 1;
                  }
               }
            }

            GameState.selectedNode = chosen;
            GameState.pulseSize = 80;
            GameState.pulseGrowing = true;
            GameState.pulseShrinking = false;
         }
      }

      if (GameState.pulseSize >= 120) {
         GameState.pulseGrowing = false;
         GameState.pulseShrinking = true;
      } else if (GameState.pulseSize <= 80) {
         GameState.pulseGrowing = true;
         GameState.pulseShrinking = false;
      }

      if (GameState.pulseGrowing) {
         GameState.pulseSize += 5;
      } else if (GameState.pulseShrinking) {
         GameState.pulseSize -= 5;
      }

      boolean noMovesLeft = false;
      if (GameState.selectedNode != -1) {
         noMovesLeft = true;

         for(int link = 0; link < 5; ++link) {
            int neighbour;
            if ((neighbour = ActionControl.nodeIndexOf(GameState.nodes[GameState.selectedNode][link + 4])) != -1 && GameLogic.isLinked(neighbour)) {
               noMovesLeft = false;
               break;
            }
         }
      }

      int allLinksUsed = 0;
      if (noMovesLeft) {
         allLinksUsed = 1;

         linkCheck:
         for(int node = 0; node < GameState.nodes.length; ++node) {
            for(int link = 0; link < 5; ++link) {
               if (GameState.nodes[node][link + 4] != -1 && GameState.nodes[node][link + 9] != 1) {
                  allLinksUsed = 0;
                  break linkCheck;
               }
            }
         }

         if (allLinksUsed != 0) {
            GameState.result = 1;
         } else {
            GameState.result = -1;
         }
      }

      if (GameState.result == 1 || GameState.result == -1) {
         requestScreen(9);
         int frame;
         if (GameState.result == 1) {
            frame = 2;
         } else {
            frame = 3;
         }

         GameState.outcomeFrame = frame;
         GameState.phase = 3;
         GameState.resultTimer = 0;
      }

   }

   public static void requestScreen(int screen) {
      GameState.transitionState = 2;
      GameState.nextScreen = screen;
      if (10 == GameState.nextScreen) {
         if (GameState.state != 10) {
            GameState.pauseAllowed = false;
         }

         if (GameState.state != 10) {
            if (GameState.state != 12 && GameState.state != 25 && GameState.state != 33) {
               GameState.pauseAllowed = false;
            } else {
               GameState.pauseAllowed = true;
            }
         }
      }

      GameState.exitPending = true;
   }

   public static void drawItemList(boolean placeholders, int offsetY) {
      int y = 0;

      for(int item = 0; item < GameState.itemCount; ++item) {
         int x = GameState.itemStartX + (GameState.itemWidth + GameState.itemSpacing) * item;
         y = offsetY + 85;
         if (placeholders && (!GameState.highlightEnabled || item != GameState.highlightedItem)) {
            GameState.sprites[70].drawFrame(GameState.graphics, 8, x, y, 0, 0, 0);
         } else {
            drawLabel(GameState.itemLabels[item], x, y, false);
         }
      }

   }

    public static void enterState() {
        GameState.pendingCount = 0;
        if (GameState.hudSprite != null) {
            GameState.hudSprite.setAnimation(-1, 1);
        }
        // pending data survives only when state 11 is entered from state 69
        if ((GameState.state == 11 && GameState.stateStack[GameState.stateStackTop - 1] != 69) || GameState.state != 11) {
            // The stack entry at stateStackTop - 1 is read only when state is 11, so stateStackTop must
            // be at least 1 then. Every other state clears both pending fields.
            GameState.pendingRecord = null;
            GameState.pendingData = null;
        }
        switch (GameState.state) {
            case 0:
                stopAllSounds();
                GameState.flagA = false;
                setSoftkeys(-1, -1);
                GameState.frameCounter = 0;
                if (GameState.mode == 1) {
                    GameState.loadList = GameState.bootLoadList;
                    GameState.afterLoadList = null;
                } else if (GameState.mode == 6) {
                    GameState.screenType = 2;
                    Sprite.clearCache(0);
                    ActionControl.clearLayers();
                    loadLayer(1);
                    GameState.loadList = GameState.titleLayerSets;
                    GameState.afterLoadList = null;
                } else if (GameState.mode == 3) {
                    // A mini-game is entered: its session starts anew, and hiding the game pauses
                    // it (GameLogic.updateMenuState).
                    GameState.screenType = 1;
                    ActionControl.resetLevelState();
                    GameLogic.requestRedraw();
                    if (GameState.difficulty == 1) {
                        releaseSprite(0, 39);
                        releaseSprite(0, 40);
                        try {
                            if (GameState.sprites[GameState.slotTable[GameState.slotIndex]] == null) {
                                ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                            }
                            if (GameState.sprites[36] == null) {
                                ActionControl.loadSheet(0, 36);
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            if (GameState.sprites[GameState.slotTable[GameState.slotIndex]] == null) {
                                ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                            }
                            if (GameState.sprites[36] == null) {
                                ActionControl.loadSheet(0, 36);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    GameState.releaseList = GameState.menuOnlySheets;
                    GameState.loadList = GameState.gameSheets[GameState.levelIndex];
                    GameState.afterLoadList = GameState.sharedGameSheets;
                    GameState.flagB = false;
                    GameState.scrollPos = 0;
                    GameState.setLevelFromSkill(ActionControl.currentCharacter());
                } else if (GameState.mode == 2) {
                    GameState.screenType = 2;
                    if (GameState.difficulty == 3) {
                        // The input step may set challengeOver, which schedules state 27 next.
                        GameState.advanceChallenge(1);
                        if (GameState.challengeOver) {
                            GameState.nextState = 27;
                        }
                        GameState.releaseList = GameState.testSeriesSheets;
                    } else {
                        if (GameState.difficulty != 1) {
                            if (GameState.difficulty == 0 && GameState.trainingResultShown) {
                                // Remembered only on difficulty 0 after a result set trainingResultShown; state
                                // 87 compares against it.
                                GameState.lastSlot = GameState.slotIndex;
                            }
                        }
                        releaseSprite(0, 40);
                        releaseSprite(0, 39);
                        releaseSprite(0, 11);
                        GameState.releaseList = GameState.sharedGameSheets;
                        if (GameState.flagF) {
                            GameState.gameReleaseList = GameState.gameSheets[GameState.levelIndex];
                        } else {
                            GameState.gameReleaseList = null;
                        }
                    }
                    GameState.loadList = GameState.menuSheets;
                    GameState.afterLoadList = null;
                    GameState.lastResult = -1;
                    GameState.newStarEarned = false;
                } else if (GameState.mode == 5) {
                    GameState.releaseList = GameState.menuOnlySheets;
                    GameState.loadList = GameState.testSeriesSheets;
                    GameState.afterLoadList = null;
                    GameState.scrollPos = 0;
                    GameState.levelIndex = 0;
                }
                // The size stays 0 when loadList is null; afterLoadList counts only alongside
                // loadList. Example: lengths 5 and 3 give 8.
                GameState.transitionEnd = 0;
                if (GameState.loadList != null && GameState.afterLoadList == null) {
                    GameState.transitionEnd = GameState.loadList.length;
                } else if (GameState.loadList != null && GameState.afterLoadList != null) {
                    GameState.transitionEnd = GameState.loadList.length + GameState.afterLoadList.length;
                }
                GameState.transitionCount = -2;
                GameLogic.requestRedraw();
                if (GameState.mode != 1) {
                    ActionControl.clearLayers();
                    loadLayer(8);
                }
                break;
            case 1:
                break;
            case 2:
                GameLogic.resetGameState();
                // Without a profile (save byte 1406, set when its birth date is confirmed) message
                // 967 asks for one before the menus; closed, it opens the name entry (updateFade).
                if (GameState.readByte(GameState.saveData, 1406) != 1) {
                    GameLogic.showMessage(967, false);
                }
                break;
            case 3:
                GameState.startTime = System.currentTimeMillis();
                Sprite.clearCache(0);
                setSoftkeys(-1, -1);
                ActionControl.clearLayers();
                loadLayer(1);
                ActionControl.playMusic(9, 1);
                break;
            case 4:
                try {
                    if (GameState.sprites[GameState.slotTable[GameState.slotIndex]] == null) {
                        ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                    }
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                }
                ActionControl.resetLevelState();
                GameState.levelIndex = 0;
                GameState.levelCount = GameState.levelData[GameState.slotIndex].length;
                GameState.showDialog(416 + GameState.slotInfo[GameState.slotIndex][1], 25, 80, 227, 90, 66, 0, 7);
                ActionControl.clearLayers();
                loadLayer(3);
                GameState.selected = 0;
                GameLogic.returnToMenu();
                break;
            case 5:
                releaseSprite(0, 40);
                releaseSprite(0, 39);
                GameState.difficulty = 0;
                ActionControl.clearLayers();
                loadLayer(3);
                if (GameState.flagJ && GameState.medalIndex == 7) {
                    GameState.flagJ = false;
                }
                if (GameState.flagJ) {
                    if (GameState.menuSprite == null) {
                        GameState.menuSprite = new Sprite(GameState.sprites[23], 0, 0);
                        GameState.menuSprite.setAnimation(1, 1);
                        int xIndex = GameState.medalIndex > 5 ? 2 - GameState.medalIndex % 3 : GameState.medalIndex % 3;
                        GameState.menuSprite.x = 36 + 75 * xIndex;
                        GameState.menuSprite.y = 20 + 82 * (GameState.medalIndex / 3) + 82;
                    } else if (GameState.menuSprite != null) {
                        GameState.menuSprite.setAnimation(1, 1);
                        int xIndex = GameState.medalIndex > 5 ? 2 - GameState.medalIndex % 3 : GameState.medalIndex % 3;
                        GameState.menuSprite.x = 36 + 75 * xIndex;
                        GameState.menuSprite.y = 20 + 82 * (GameState.medalIndex / 3) + 82;
                    }
                }
                GameState.selected = 0;
                GameLogic.setCategorySoftkeys();
                GameState.touchedItem = -1;
                GameState.pressedItem = -1;
                GameState.pressTime = 0;
                break;
            case 6:
                GameState.menuIndex = 0;
                clearHud();
                ActionControl.clearLayers();
                loadLayer(3);
                GameState.showDialog(162, 0, 80, 227, 90, 66, 0, 7);
                setSoftkeys(4, 0);
                GameState.rewardShown = false;
                GameState.selected = 0;
                break;
            case 8:
                releaseSprite(0, 36);
                GameLogic.requestRedraw();
                GameState.workboxState = -1;
                GameState.workboxActive = true;
                GameState.workboxState = 1;
                ActionControl.initWorkbox();
                GameState.workboxDone = false;
                break;
            case 9:
                GameState.inputLocked = false;
                GameState.lastAnswer = GameState.result;
                // target window interpolated by level progress (percent)
                int leftLimit = GameState.frameTable[GameState.levelIndex][0] + (GameState.frameTable[GameState.levelIndex][2] - GameState.frameTable[GameState.levelIndex][0]) * GameState.levelProgress / 100;
                int rightLimit = GameState.frameTable[GameState.levelIndex][1] + (GameState.frameTable[GameState.levelIndex][3] - GameState.frameTable[GameState.levelIndex][1]) * GameState.levelProgress / 100;
                if (GameState.difficulty != 2) {
                    if (GameState.difficulty == 1) {
                    }
                } else {
                    leftLimit = GameState.frameTable[GameState.levelIndex][4] + (GameState.frameTable[GameState.levelIndex][6] - GameState.frameTable[GameState.levelIndex][4]) * GameState.levelProgress / 100;
                    rightLimit = GameState.frameTable[GameState.levelIndex][5] + (GameState.frameTable[GameState.levelIndex][7] - GameState.frameTable[GameState.levelIndex][5]) * GameState.levelProgress / 100;
                }

                int answerTotal = GameState.readInt(GameState.saveData, 1181);
                int correctTotal = GameState.readInt(GameState.saveData, 1185);
                int totalTime = GameState.readInt(GameState.saveData, 1177);
                GameState.writeInt(GameState.saveData, 1177, (int) (totalTime + GameState.elapsed));
                if (GameState.result == 1) {
                    GameState.writeInt(GameState.saveData, 1185, correctTotal + 1);
                }
                GameState.writeInt(GameState.saveData, 1181, answerTotal + 1);
                GameState.trend = 0;
                if (GameState.elapsed < leftLimit) {
                    GameState.trend = 1;
                }
                if (GameState.elapsed > rightLimit) {
                    GameState.trend = -1;
                }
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
                if (GameState.result == 1) {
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
                    int reinforceMult = 100;
                    if (GameState.combo >= 15) {
                        reinforceMult = 130;
                    } else if (GameState.combo >= 10) {
                        reinforceMult = 115;
                    } else if (GameState.combo >= 5) {
                        reinforceMult = 105;
                    }
                    GameState.rawScore += lookupTierValue() * multiplier * reinforceMult / 100 / 100;
                    GameState.score = GameState.rawScore / 10;
                    if (GameState.levelIndex == 15 && GameState.score > 1) {
                        GameState.score += GameState.randomInt(-1, 3);
                    }
                    GameState.correctCount++;

                    int scoreBase;
                    if (GameState.difficulty != 2) {
                        if (GameState.difficulty == 1) {
                        }
                        scoreBase = GameState.scoreTable[GameState.levelIndex][0] + (GameState.scoreTable[GameState.levelIndex][1] - GameState.scoreTable[GameState.levelIndex][0]) * GameState.levelProgress / 100;
                    } else {
                        scoreBase = GameState.scoreTable[GameState.levelIndex][2] + (GameState.scoreTable[GameState.levelIndex][3] - GameState.scoreTable[GameState.levelIndex][2]) * GameState.levelProgress / 100;
                    }
                    if (GameState.trend == 1) {
                        scoreBase = scoreBase * ((GameState.levelIndex != 18 && GameState.levelIndex != 10 && GameState.levelIndex != 34) ? 115 : 100) / 100;
                    }
                    if (GameState.trend == -1) {
                        scoreBase = scoreBase * ((GameState.levelIndex != 18 && GameState.levelIndex != 10 && GameState.levelIndex != 34) ? 85 : 100) / 100;
                    }
                    GameState.levelScore += scoreBase;
                } else if (GameState.result == -1) {
                    if (GameState.combo > GameState.maxCombo) {
                        GameState.maxCombo = GameState.combo;
                    }
                    GameState.combo = 0;
                    GameState.rawScore -= lookupTierValue();
                    GameState.score = GameState.rawScore / 10;
                    GameState.wrongCount++;
                    GameState.trend = 0;
                }

                setSoftkeys(25, -1);
                break;
            case 10: {
                setSoftkeys(-1, -1);
                GameState.resultShown = false;
                GameState.resultSaved = false;
                try {
                    releaseSprite(0, 45);
                    ActionControl.loadSheet(0, 30);
                    ActionControl.loadSheet(0, 15);
                    ActionControl.loadSheet(0, GameState.slotTable[GameState.slotIndex]);
                    if (GameState.difficulty == 1 && !isFirstRun()) {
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
                    GameState.accuracy = GameState.correctCount * 100 / (GameState.correctCount + GameState.wrongCount);
                }
                if (GameState.combo > GameState.maxCombo) {
                    GameState.maxCombo = GameState.combo;
                }
                GameLogic.updateAffinityLevels();
                GameLogic.evaluateResult();
                if (GameState.difficulty == 1) {
                    recordDailyStats();
                }
                if (GameState.rankHistory == null) {
                    GameState.rankHistory = new byte[6];
                }
                GameState.rankHistory[GameState.recordIndex] = (byte) GameState.resultRank;
                int levelScore = GameState.levelScore;
                GameState.grade = 13;
                if (levelScore <= 100) {
                    GameState.grade = 3;
                } else if (levelScore <= 200) {
                    GameState.grade = 5;
                } else if (levelScore <= 400) {
                    GameState.grade = 7;
                } else if (levelScore <= 600) {
                    GameState.grade = 9;
                } else if (levelScore <= 800) {
                    GameState.grade = 1;
                } else if (levelScore <= 1000) {
                    GameState.grade = 13;
                }
                if (GameState.difficulty == 1) {
                    if (isFirstRun()) {
                        GameState.skillLevels[GameState.slotIndex] += GameState.levelProgress * 10 / 3;
                    } else {
                        if (levelScore > 1000) {
                            GameState.skillLevels[GameState.slotIndex] += 60;
                        } else {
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
                        if (GameState.skillLevels[GameState.slotIndex] > 1000) {
                            GameState.skillLevels[GameState.slotIndex] = 1000;
                        }
                        if (GameState.skillLevels[GameState.slotIndex] < 0) {
                            GameState.skillLevels[GameState.slotIndex] = 0;
                        }
                    }
                }
                GameState.setLevelFromSkill(ActionControl.currentCharacter());
                if (GameState.difficulty == 1) {
                    GameState.rankRecords[GameState.recordIndex] = GameState.resultRank;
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
                // Low-power mode is refreshed unless returning to state 85 or event 23 is still active.
                if (GameState.previousState != 85) {
                    if (!isSlotActive(23)) {
                        stopAllSounds();
                    }
                }
                startLevel();
                break;
            case 12:
                GameState.stageStarted = false;
                GameState.turnCount = 0;
                ActionControl.resetTurn();
                finishTurn();
                break;
            case 13:
                if (GameState.difficulty == 2) {
                    loadPreviewSheet();
                }
                GameState.blockSize = GameState.sprites[55].width(0);
                GameState.neckOffset = (GameState.blockSize >> 1) - (((GameState.blockSize * 3) + 10) >> 1);
                GameState.headOffset = (GameState.blockSize >> 1) - (((GameState.blockSize * 5) + 20) >> 1);
                GameState.stageStarted = false;
                ActionControl.initNeckBlocks();
                GameState.elapsed = 0L;
                ActionControl.startNeckStage();
                break;
            case 15:
                if (GameState.difficulty == 2) {
                    loadPreviewSheet();
                }
                GameState.stageStarted = false;
                GameLogic.loadLevelTable();
                GameLogic.setupBoard();
                GameState.elapsed = 0L;
                break;
            case 17:
                GameState.stageStarted = false;
                ActionControl.setupPuzzleStage();
                break;
            case 22:
                GameState.stageStarted = false;
                GameState.actions = new ActionControl(1, 8);
                GameState.cells = new Cell[6];
                for (int i = 0; i < 6; ++i) {
                    Cell cell = GameState.actions.allocate(1, 0, 0, 0);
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
                GameLogic.handleCommand("/5");
                GameState.stageData = GameState.openLevelData(1);
                GameState.finishLoading();
                GameState.loadingStep = -1;
                GameState.stageStarted = false;
                loadLevel(GameState.stageData);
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
                GameState.actions = new ActionControl(24, 3);
                GameLogic.enterPlayScreen();
                initLevelSettings();
                break;
            case 27:
                GameState.stageStarted = false;
                GameState.stepIndex = 0;
                GameLogic.resetScreen();
                GameState.elapsed = 0L;
                GameLogic.chooseBlockShape();
                break;
            case 29:
                GameState.stageStarted = false;
                initCursor(GameState.answerOptions.length);
                GameState.attemptCount = 0;
                GameLogic.setupRound(GameState.levelProgress);
                if (GameState.difficulty == 2) {
                    loadPreviewSheet();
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
                GameLogic.resetScreen();
                ActionControl.setupPuzzleStage();
                break;
            case 39:
                GameState.stageStarted = false;
                GameLogic.setupBoard(GameState.levelProgress);
                break;
            case 40:
                GameLogic.handleCommand("/5");
                GameState.tutorialData = GameState.openLevelData(2);
                GameState.finishLoading();
                GameState.loadingStep = -1;
                GameState.stageStarted = false;
                loadLevel(GameState.tutorialData);
                GameState.tutorialValues = new int[readUnsignedShort()];
                for (int i = 0; i < GameState.tutorialValues.length; ++i) {
                    GameState.tutorialValues[i] = readUnsignedShort();
                }
                leaveHelp();
                GameLogic.setupNodes();
                GameState.elapsed = 0L;
                break;
            case 45:
                GameState.stageStarted = false;
                GameState.leftSprite = new Sprite(GameState.sprites[63], 0, 0);
                GameState.rightSprite = new Sprite(GameState.sprites[63], 0, 0);
                GameLogic.setupPairSprites();
                leaveLevel();
                break;
            case 46:
                GameState.stageStarted = false;
                GameState.cellWidth = GameState.sprites[60].width(38);
                GameState.innerWidth = GameState.cellWidth - 6;
                GameState.gridLeft = (240 - 6 * GameState.cellWidth + 1) >> 1;
                leaveOptions();
                GameLogic.generateLevelMap();
                break;
            case 47:
                GameState.stageStarted = false;
                ActionControl.setupPuzzleStage();
                GameLogic.resetScreen();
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
                GameState.tileWidth = GameState.sprites[60].width(40);
                GameState.boardWidth = GameState.tileWidth * 3 + 6;
                GameState.boardLeft = (GameState.sprites[60].width(41) - GameState.boardWidth) >> 1;
                GameState.tileHeight = GameState.sprites[60].width(39);
                GameState.boardHeight = GameState.tileHeight * 3 + 10;
                initBoard();
                resetCounters();
                break;
            case 52:
                GameState.stageStarted = false;
                GameLogic.spawnEnemies(GameState.levelProgress);
                break;
            case 58:
                GameState.screenType = 2;
                if (GameState.stateStack[GameState.stateStackTop - 1] != 92) {
                    GameState.returnLevel = GameState.levelIndex;
                    GameState.selectedCategory = -1;
                    // Each slotInfo row holds pairs whose second value is a level index;
                    // selectedItemIndex is the pair number. Example: a match at i = 4 gives item 2.
                    // Without a match, category 0 is used and selectedItemIndex is left unchanged.
                    for (int i = 0; i < GameState.slotInfo[GameState.slotIndex].length; i += 2) {
                        if (GameState.slotInfo[GameState.slotIndex][i + 1] == GameState.levelIndex) {
                            GameState.selectedCategory = GameState.slotIndex;
                            GameState.selectedItemIndex = i >> 1;
                            break;
                        }
                    }
                    if (GameState.selectedCategory == -1) {
                        GameState.selectedCategory = 0;
                    }
                    GameState.selectMode = 1;
                    if (GameState.difficulty == 3) {
                        GameState.selectedCategory = GameState.slotInfo.length + 1;
                    }
                } else {
                    GameState.selectedCategory = 0;
                    GameState.selectedItemIndex = 0;
                    GameState.selectMode = 0;
                }
                GameState.scrollRow = 0;
                GameLogic.setItems(8, GameState.trainingMenu, 5);
                ActionControl.clearLayers();
                loadLayer(21);
                setupFrameSequence(8, 21, 0, 0, 0, 0);
                setSoftkeys(-1, 0);
                break;
            case 59:
                GameState.startTime = System.currentTimeMillis();
                if (GameState.pendingCommand == 988) {
                    storeDateTime(0);
                }
                setSoftkeys(-1, -1);
                break;
            case 60:
                GameState.screenType = 3;
                GameState.enteredText = "";
                GameState.keyRow = -1;
                GameState.keyColumn = -1;
                GameState.resetInput();
                GameState.showPrompt(107);
                try {
                    int savedVariant = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    ActionControl.loadSheet(0, 9);
                    GameState.sheetVariant = savedVariant;
                    ActionControl.loadSheet(0, 31);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameState.keyRows = GameState.keyLayout.length;
                GameState.keyColumns = GameState.keyLayout[0].length;
                GameState.keyWidth = GameState.sprites[31].width(4);
                GameState.keyHeight = GameState.sprites[31].height(4);
                GameState.keyStartX = (240 - (GameState.keyColumns * GameState.keyWidth + (GameState.keyColumns - 1) * 3)) >> 1;
                GameState.wideKeyWidth = GameState.sprites[31].width(6);
                GameState.doneKeyX = GameState.keyStartX + GameState.keyLayout[GameState.keyRows - 1].length * (GameState.keyWidth + 3) + 3;
                int sw = GameState.sprites[31].width(8);
                int sh = GameState.sprites[31].height(8);
                GameState.doneLabelOffsetX = ((GameState.wideKeyWidth - sw) >> 1) - 14;
                GameState.doneLabelOffsetY = ((GameState.keyHeight - sh) >> 1) - 14;
                if (GameState.readByte(GameState.saveData, 1406) == 1) {
                    setSoftkeys(4, 0);
                } else {
                    setSoftkeys(4, -1);
                }
                GameState.keyRow = 0;
                GameState.keyColumn = 0;
                GameState.submitted = false;
                break;
            case 61:
                releaseSprite(0, 31);
                GameState.selectedMode = -1;
                if ((GameState.saveData[1041] & 0x2) == 0x2) {
                    GameState.selectedMode = GameState.saveData[1029] == 0 ? 0 : 1;
                }
                GameState.showPrompt(112);
                setSoftkeys(4, 0);
                GameState.selectedMode = 0;
                break;
            case 62:
                setSoftkeys(4, 0);
                GameState.showPrompt(113);
                if (GameState.readByte(GameState.saveData, 1406) == 0) {
                    GameState.dateDigits = null;
                }
                if (GameState.dateDigits == null) {
                    GameState.dateDigits = new int[]{0, 1, 46, 0, 1, 46, 1, 9, 8, 0};
                }
                if ((GameState.saveData[1041] & 0x4) == 0x4) {
                    for (int i = 0; i < 10; ++i) {
                        GameState.dateDigits[i] = (char) GameState.saveData[i + 1030];
                    }
                }
                GameState.dateValues[0] = GameState.dateDigits[3] * 10 + GameState.dateDigits[4];
                GameState.dateValues[1] = GameState.dateDigits[0] * 10 + GameState.dateDigits[1];
                GameState.dateValues[2] = GameState.dateDigits[6] * 1000 + GameState.dateDigits[7] * 100 + GameState.dateDigits[8] * 10 + GameState.dateDigits[9];
                GameState.dateField = 0;
                break;
            case 63:
                try {
                    int savedVariant = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    if (GameState.sprites[9] == null) {
                        ActionControl.loadSheet(0, 9);
                        GameState.finishLoading();
                        GameState.loadingStep = -1;
                    }
                    GameState.sheetVariant = savedVariant;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameState.stage = 0;
                GameState.answeredCount = 0;
                GameState.quizScore = 0;
                GameState.questionId = 117 + (GameState.randomInt(0, 20) << 1);
                while (GameState.lastQuestionId == GameState.questionId) {
                    GameState.questionId = 117 + (GameState.randomInt(0, 20) << 1);
                }
                GameState.lastQuestionId = GameState.questionId;
                GameState.defaultChoice = 0;
                GameLogic.setItems(-1, GameState.resultMenu, 2);
                GameState.selected = GameState.defaultChoice;
                GameState.showDialog(114, 0, 80, 115, 145, 90, 0, 7);
                setSoftkeys(-1, -1);
                break;
            case 64:
                GameState.chooseDone = false;
                GameState.answeredCount = 0;
                GameState.showDialog(116, 0, 80, 115, 145, 90, 0, 7);
                setSoftkeys(-1, -1);
                break;
            case 65:
                GameState.stateTimer = 0L;
                try {
                    ActionControl.loadSheet(0, GameState.slotTable[GameState.pendingRows[0]]);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                }
                GameState.showDialog(103, 0, 80, 227, 90, 66, 0, 7);
                GameState.introStep = 1;
                setSoftkeys(-1, -1);
                break;
            case 66:
                GameLogic.requestRedraw();
                GameState.screenStartTime = System.currentTimeMillis();
                clearHud();
                setSoftkeys(-1, -1);
                boolean backGroundAni = false;
                if (GameState.difficulty != 2) {
                    if (GameState.difficulty == 1) {
                    }
                } else {
                    backGroundAni = true;
                }
                if (backGroundAni) {
                    GameState.showDialog(GameState.mode != 5 ? 264 + GameState.levelIndex : 639, 0, 80, 105, 145, 100, 1, 5);
                } else {
                    GameState.showDialog(GameState.mode != 5 ? 264 + GameState.levelIndex : 639, 0, 80, 105, 145, 100, 1, 5);
                }
                int character = ActionControl.currentCharacter();
                ActionControl.playMusic(character, character == 1 ? 0 : 1);
                break;
            case 67:
                try {
                    releaseSprite(0, 39);
                    releaseSprite(0, 45);
                    releaseSprite(0, 40);
                    releaseSprite(0, 15);
                    releaseSprite(0, 9);
                    int savedVariant = GameState.sheetVariant;
                    GameState.sheetVariant = GameState.slotIndex;
                    ActionControl.loadSheet(0, 9);
                    GameState.sheetVariant = savedVariant;
                    if (GameState.sprites[36] == null) {
                        ActionControl.loadSheet(0, 36);
                    }
                    if (GameState.sprites[32] == null) {
                        ActionControl.loadSheet(0, 32);
                    }
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                    GameState.introOffset = -60;
                    if (GameState.slotIndex != 0) {
                        GameState.introOffset = 0;
                    }
                    GameState.introFrame = 0;
                    GameState.introTimer = 0L;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameState.startIntro();
                setSoftkeys(-1, -1);
                break;
            case 68:
                GameState.defaultChoice = GameState.selectedCommand == 52 ? 0 : 1;
                GameLogic.requestRedraw();
                try {
                    int savedVariant = GameState.sheetVariant;
                    GameState.sheetVariant = -1;
                    if (GameState.sprites[9] == null) {
                        ActionControl.loadSheet(0, 9);
                    }
                    GameState.sheetVariant = savedVariant;
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GameLogic.setItems(4, GameState.resultMenu, 2);
                ActionControl.clearLayers();
                int layer = 12;
                if (!GameState.flagA) {
                    layer = 12;
                } else {
                    layer = 13;
                }
                loadLayer(layer);
                setupFrameSequence(4, layer, 1, 17, 0, 2);
                setSoftkeys((GameState.selectedCommand != 989 && GameState.selectedCommand != 992) ? ((GameState.answeredCount == GameState.questionCount) || (GameState.selectedCommand == 52) ? -1 : 4) : -1, -1);
                GameState.selected = GameState.defaultChoice;
                break;
            case 69:
                GameState.challengeActive = true;
                GameState.stageStarted = false;
                GameState.challengeOver = false;
                GameState.challengeStep = 0;
                GameState.stateTimer = 0L;
                GameState.lifeCount = 10;
                GameLogic.resetChallenge();
                GameState.roundsLeft = 5;
                GameState.targetScore = 10 * ActionControl.playerLevel();
                GameState.questionOrder = new int[9];
                GameState.questionOrder = shuffledIndices(0, 50, 9);
                GameState.roundIndex = 0;
                GameState.questionIndex = 0;
                GameState.hintVisible = true;
                if (GameState.tutorialMode) {
                    GameState.textSet = 0;
                } else {
                    GameState.textSet = GameState.questionOrder[GameState.questionIndex];
                }
                GameState.roundStarting = true;
                GameState.optionOrder = shuffledIndices(0, 5, 5);
                GameState.touchedItem = -1;
                break;
            case 70:
                try {
                    for (int i = 0; i < GameState.gameSheets[GameState.levelIndex].length; ++i) {
                        releaseSprite(GameState.gameSheets[GameState.levelIndex][i][0], GameState.gameSheets[GameState.levelIndex][i][1]);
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
                GameState.scrollOffset = -240;
                GameState.challengeStep = 0;
                GameState.stateTimer = 0L;
                GameState.lifeCount = 1;
                GameState.targetScore = 10 * GameState.baseLevel;
                GameState.screenStartTime = System.currentTimeMillis();
                GameState.slotIndex = 0;
                GameState.gradeShown = false;
                GameState.gradeSaved = false;
                GameState.showDialog(223 + ActionControl.playerLevel() / 20, 78, 80, 115, 145, 90, 0, 7);
                int level = ActionControl.playerLevel();
                if (level - GameState.baseLevel <= -3) {
                    GameState.grade = 3;
                } else if (level - GameState.baseLevel <= -1) {
                    GameState.grade = 5;
                } else if (level - GameState.baseLevel <= 1) {
                    GameState.grade = 7;
                } else if (level - GameState.baseLevel <= 3) {
                    GameState.grade = 9;
                } else if (level - GameState.baseLevel <= 5) {
                    GameState.grade = 11;
                } else {
                    GameState.grade = 13;
                }

                Sprite.clearCache(0);
                GameState.saveData[1047] = (byte) GameState.lowestSlot;
                updateFaceIndex();
                if (GameState.saveData[1050] < ActionControl.playerLevel() / 6) {
                    GameState.saveData[1050] = (byte) (ActionControl.playerLevel() / 6);
                }
                GameState.saveData[1042] = (byte) GameState.lastCategory;
                if (!isFirstRun()) {
                    syncStats(true);
                }
                break;
            case 73:
                int savedVariant = GameState.sheetVariant;
                GameState.sheetVariant = -1;
                try {
                    ActionControl.loadSheet(0, 9);
                    GameState.finishLoading();
                    GameState.loadingStep = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameState.sheetVariant = savedVariant;
                GameState.showDialog(1007, 0, 80, 227, 90, 66, 0, 7);
                GameState.sheetVariant = 0;
                ActionControl.resetActions();
                setSoftkeys(4, -1);
                GameState.optionsDirty = false;
                GameState.optionsOpen = false;
                break;
            case 74:
                GameState.lifeCount = 0;
                updateFaceIndex();
                GameState.showDialog(GameState.messageId, 0, 80, 115, 145, 90, 0, 7);
                GameState.startIntro();
                setSoftkeys(-1, -1);
                break;
            case 75:
                GameState.pendingRecord = null;
                String loadText = GameState.getText(842);
                if (loadText == null) {
                    loadText = "null";
                }
                String v = GameState.midlet.getAppProperty("MIDlet-Version");
                GameState.versionText = GameState.format(loadText, new String[]{v});
                GameState.versionLines = GameState.sprites[0].layoutText(GameState.versionText, 215, false);
                GameState.pageIndex = 0;
                GameState.pageCount = GameState.versionLines[0] / 10 + (GameState.versionLines[0] % 10 == 0 ? 0 : 1);
                if (GameState.helpOpen) {
                    setSoftkeys(4, -1);
                } else if (GameState.optionsOpen) {
                    setSoftkeys(4, -1);
                } else {
                    setSoftkeys(-1, 0);
                }
                ActionControl.playMusic(9, 1);
                break;
            case 76:
                GameState.clearRecords();
                setSoftkeys(-1, -1);
                break;
            case 78:
                resetGameData();
                Effects.resetEffects();
                clearHud();
                break;
            case 84:
                GameLogic.openMenu();
                break;
            case 85:
                GameLogic.setItems(3, GameState.pauseSoundItems, 7);
                ActionControl.setAction(927, true);
                ActionControl.clearLayers();
                loadLayer(11);
                setupFrameSequence(3, 11, 1, 7, 0, 2);
                setSoftkeys(4, 0);
                break;
            case 86:
                enterCollection();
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
                GameLogic.updateAffinityLevels();
                GameLogic.evaluateResult();
                recordDailyStats();
                if (GameState.newStarEarned) {
                    if (GameState.menuSprite == null) {
                        GameState.menuSprite = new Sprite(GameState.sprites[23], 0, 0);
                        GameState.menuSprite.setAnimation(0, 1);
                        GameState.menuSprite.x = 82 + GameState.menuIndex * 28;
                        GameState.menuSprite.y = 140;
                    } else if (GameState.menuSprite != null) {
                        GameState.menuSprite.setAnimation(0, 1);
                        GameState.menuSprite.x = 82 + GameState.menuIndex * 28;
                        GameState.menuSprite.y = 140;
                    }
                }
                if (GameState.resultRank == 0) {
                    GameState.showDialog(229, 0, 80, 227, 130, 66, 0, 7);
                } else {
                    GameState.showDialog(230 + (GameState.resultRank - 1) * 3 + GameState.randomInt(0, 3), 0, 80, 227, 130, 66, 0, 7);
                }
                // On difficulty 0, sameSlotStreak counts consecutive results on the same slot and restarts at
                // 1 on a new slot; lastSlot is set in state 0.
                if (GameState.difficulty == 0) {
                    GameState.trainingResultShown = true;
                    if (GameState.lastSlot == GameState.slotIndex) {
                        ++GameState.sameSlotStreak;
                    } else {
                        GameState.sameSlotStreak = 1;
                    }
                }
                GameLogic.requestRedraw();
                GameState.stateTimer = 0L;
                break;
            case 88:
                enterStatistics();
                break;
            case 89:
                GameLogic.setItems(9, GameState.soundSettingsItems, 7);
                ActionControl.setAction(927, true);
                ActionControl.clearLayers();
                loadLayer(22);
                setupFrameSequence(9, 22, 1, 16, 0, 2);
                setSoftkeys(4, 0);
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

    // A dialogChoice of 0 is the confirming option, 1 the declining one.
    public static void handleDialogChoice()
    {
        // On key 5, dialogs 989 and 992 skip the dialog display and only send event 23 and queue
        // an action.
        if(GameState.isKeyPressed(5))
        {
            if(GameState.dialogId == 989)
            {
                playSoundEvent(23);
                queueAction(76);
                return;
            }
            if(GameState.dialogId == 992)
            {
                playSoundEvent(23);
                queueAction(2);
                return;
            }
        }
        if(GameState.dialogId != 989 && GameState.dialogId != 992)
        {
            readDialogChoice();
            if(!GameState.useAltLayout)
            {
                GameState.updateMenuLayout(true, 12);
                updateMenu(12, GameState.dialogFrameTime);
            } else
            {
                GameState.updateMenuLayout(true, 13);
                updateMenu(13, GameState.dialogFrameTime);
            }
            if(GameState.isKeyPressed(5) || GameState.isKeyPressed(18))
            {
                if(GameState.dialogChoice == 0 && GameState.dialogId != 49 && GameState.dialogId != 55)
                    playSoundEvent(23);
                if(GameState.dialogId == 49)
                {
                    if(GameState.dialogChoice == 0)
                    {
                        finishOverlay();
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
                        GameState.mode = 2;
                        queueAction(0);
                    }
                    // A declining choice drops through to setPendingMode (back).
                    if(GameState.dialogChoice != 1)
                        return;
                } else
                {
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
                        GameState.mode = 6;
                        queueAction(0);
                        clearHud();
                        return;
                    }
                    if(GameState.dialogId == 55)
                    {
                        if(GameState.dialogChoice == 0)
                        {
                            if(GameState.gameMode == 3)
                                queueAction(69);
                            else
                                queueAction(GameState.levelStages[GameState.levelIndex]);
                            GameState.inGame = true;
                            GameState.gamePhase = 2;
                            resetLevel();
                            GameState.redrawAll = 1;
                            GameState.repaintRequested = true;
                            if(GameState.soundEnabled && !GameState.musicEnabled)
                                GameState.playTrack(-1);
                        }
                        if(GameState.dialogChoice == 1)
                        {
                            setPendingMode();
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
                            GameState.mode = 2;
                            queueAction(0);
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
                                GameLogic.showMessage(994, false);
                                return;
                            }
                            setPendingMode();
                            return;
                        }
                        if(GameState.dialogId != 415)
                            return;
                        if(GameState.dialogChoice == 0)
                        {
                            queueAction(60);
                            return;
                        }
                    }
                }
                setPendingMode();
            }
            return;
        }
    }

    public static void drawSpriteGrid(int[] cell, int x, int y, boolean highlighted)
    {
        int frameX = x - GameState.boardLeft;
        int frameY = y - GameState.boardLeft;
        if(highlighted)
            GameState.sprites[60].drawFrame(GameState.graphics, 42, frameX, frameY, 0, 0, 0);
        else
            GameState.sprites[60].drawFrame(GameState.graphics, 41, frameX, frameY, 0, 0, 0);
        // cell[1] selects the grid and cell[0] is the value to mark. Cells sit in 3 columns
        // stepped tileWidth + 2 apart, so with tileWidth 20, n 4 is at (x+22, y+22).
        int[] grid = GameState.patterns[cell[1]];
        int count = grid.length;
        for(int n = 0; n < count; n++)
        {
            int cellX = x + n % 3 * (GameState.tileWidth + 3 - 1);
            int cellY = y + n / 3 * (GameState.tileWidth + 3 - 1);
            if(grid[n] == cell[0])
                drawMarker(cellX, cellY, false);
        }

    }

    public static void drawItemList()
    {
        for(int n = 0; n < GameState.itemCount; n++)
        {
            if((GameState.items[n] & 0x80000000) == 0x80000000)
                if(GameState.selectedItem == n)
                    GameState.drawSprite(12, 33, 242, 80 + n * 45);
                else
                    GameState.drawSprite(12, 32, 242, 80 + n * 45);
            String text;
            if((text = GameState.getText(GameState.items[n] & 0xfffffff)) == null)
                text = "null";
            drawText(text, 181, 70 + n * 45 + 16, 16);
        }

    }

    public static void clearSegments()
    {
        GameState.segLength = null;
        GameState.segTotal = null;
        GameState.segCount = 0;
    }

    private static void loadPreviewSheet()
    {
        try
        {
            ActionControl.loadSheet(14, 20);
            GameState.finishLoading();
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

    public static byte[] extractChunk(int[] offsets, byte[] data, int index)
    {
        int start = 2 + (offsets.length << 1);
        int length = offsets[index];
        if(index > 0)
        {
            start = 2 + (offsets.length << 1) + offsets[index - 1];
            length = offsets[index] - offsets[index - 1];
        }
        byte[] chunk = new byte[length];
        System.arraycopy(data, start, chunk, 0, length);
        return chunk;
    }

    public static void drawCenterFrame(int sheet, int frame, int reserved)
    {
        if(GameState.sprites[sheet] != null)
            GameState.sprites[sheet].drawFrame(GameState.graphics, frame, 120, 105, 0, 0, 0);
    }

    static void updateSlotSprite(int slot, short[] data, int time)
    {
        if(GameState.slotSprites[slot] == null || GameState.slotSprites[slot].sheet != getSprite(data[5]))
            GameState.slotSprites[slot] = new Sprite(getSprite(data[5]), 0, 0);
        GameState.slotSprites[slot].setAnimation(data[6], time);
    }

    private static int lookupTierValue()
    {
        int tier;
        if((tier = GameState.tierProgress / 33) >= 3)
            tier = 2;
        if(GameState.gameMode == 2)
            tier += 3;
        return GameState.tierValues[GameState.levelIndex][tier];
    }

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
            for(int index = 1189; index < 1357; index += 4)
            {
                int value = GameState.readInt(GameState.saveData, index);
                if(value >= threshold)
                    return true;
            }

            break;

        case 2:
            int filled = 0;
            for(int index = 1189; index < 1357; index += 4)
            {
                int value = GameState.readInt(GameState.saveData, index);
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
            long hours = GameState.getPlayTime(GameState.saveData) / 1000L / 3600L;
            if(hours >= threshold)
                return true;
            break;

        case 6:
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
            boolean countFirst = extra == 0 || extra == 1;
            boolean countSecond = extra == 0 || extra == 2;
            boolean countThird = extra == 0 || extra == 3;
            int total = 0;
            for(int index = 421; index < 547; index += 3)
            {
                if(countFirst)
                    total += GameState.readByte(GameState.saveData, index);
                if(countSecond)
                    total += GameState.readByte(GameState.saveData, index + 1);
                if(countThird)
                    total += GameState.readByte(GameState.saveData, index + 2);
            }

            if(total >= threshold)
                return true;
            break;

        case 11:
            int bonusCount = GameState.readByte(GameState.saveData, 1404);
            if(bonusCount >= threshold)
                return true;
            break;

        case 13:
            int flagValue = GameState.readByte(GameState.saveData, 1406);
            if(flagValue > 0)
                return true;
            break;

        case 14:
            int complete = 0;
            for(int index = 421; index < 547; index += 3)
            {
                if(GameState.readByte(GameState.saveData, index) > 0 && GameState.readByte(GameState.saveData, index + 1) > 0 && GameState.readByte(GameState.saveData, index + 2) > 0)
                    complete++;
            }

            if(complete >= threshold)
                return true;
            break;

        case 16:
            int unlocked = GameState.readByte(GameState.saveData, 547 + threshold);
            if(unlocked > 0)
                return true;
            break;

        case 17:
            if(GameState.saveData[1682] == GameState.conditions[offset + 1])
                return true;
            break;

        case 12:
            if((GameState.state == 74 || GameState.state == 64) && GameState.saveData[418] >= threshold)
                return true;
            break;

        case 15:
            int hour = Calendar.getInstance(TimeZone.getDefault()).get(11);
            if(hour >= threshold && hour <= extra)
                return true;
            break;

        default:
            break;

        case 21:
            int base = 421 + GameState.conditions[offset + 1] * 3;
            if(GameState.readByte(GameState.saveData, base) > 0 && GameState.readByte(GameState.saveData, base + 1) > 0 && GameState.readByte(GameState.saveData, base + 2) > 0)
                return true;
            break;
        }
        return false;
    }

    /**
     * Each table is a list of (value, weight) pairs. The operator, offset mode and answer mode are
     * picked in turn, and clearSegments runs after each pick so one table's segments never mix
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
        clearSegments();
        int offsetCount;
        allocBuffers(offsetCount = offsetTable.length / 2);
        for(int n = 0; n < offsetCount; n++)
            GameLogic.addSegment(offsetTable[n << 1], offsetTable[(n << 1) + 1]);

        int offsetMode = ActionControl.pickWeighted();
        clearSegments();
        int modeCount;
        allocBuffers(modeCount = modeTable.length / 2);
        for(int n = 0; n < modeCount; n++)
            GameLogic.addSegment(modeTable[n << 1], modeTable[(n << 1) + 1]);

        int answerMode = ActionControl.pickWeighted();
        clearSegments();
        for(boolean done = false; !done;)
        {
            factor = 0;
            answer = 0;
            left = GameState.randomInt(1, 10);
            right = GameState.randomInt(1, 10);
            if(operator == 3)
                left *= right;
            int result = GameLogic.applyOperation(left, operator, right);
            allocBuffers(3);
            if(offsetMode == 0)
            {
                GameLogic.addSegment(GameState.randomInt(-10, 0), 25);
                GameLogic.addSegment(0, 50);
                GameLogic.addSegment(GameState.randomInt(1, 11), 25);
            } else
            if(offsetMode == 1)
            {
                GameLogic.addSegment(GameState.randomInt(-10, 0), 50);
                GameLogic.addSegment(0, 25);
                GameLogic.addSegment(GameState.randomInt(1, 11), 25);
            } else
            if(offsetMode == 2)
            {
                GameLogic.addSegment(GameState.randomInt(-10, 0), 25);
                GameLogic.addSegment(0, 25);
                GameLogic.addSegment(GameState.randomInt(1, 11), 50);
            } else
            if(offsetMode == 3)
            {
                GameLogic.addSegment(GameState.randomInt(-10, 0), 25);
                GameLogic.addSegment(0, 50);
                GameLogic.addSegment(GameState.randomInt(1, 11), 25);
            }
            result += ActionControl.pickWeighted();
            clearSegments();
            switch(answerMode)
            {
            default:
                break;

            case 0:
                factor = GameState.randomInt(1, 11);
                answer = result - factor;
                break;

            case 1:
                factor = GameState.randomInt(1, 11);
                // fall through

            case 4:
                answer = result;
                break;

            case 2:
                int sign = result <= 0 ? -1 : 1;
                int magnitude;
                int half;
                int[] divisors = new int[half = (magnitude = Math.abs(result)) / 2];
                int divisorCount = 0;
                for(int candidate = 2; candidate < half; candidate++)
                    if(magnitude % candidate == 0)
                        divisors[divisorCount++] = candidate;

                int[] found = null;
                if(divisorCount != 0 && divisorCount != 1)
                {
                    found = new int[divisorCount];
                    for(int n = 0; n < divisorCount; n++)
                        found[n] = divisors[n];

                }
                if(found != null)
                {
                    int divisor = found[GameState.randomInt(0, found.length)];
                    factor = result / divisor;
                    answer = sign * divisor;
                } else
                {
                    continue;
                }
                break;

            case 3:
                factor = GameState.randomInt(1, 11);
                answer = result * factor;
                break;
            }
            if(factor >= 0 && left != right && answer != factor && answer > 0 && answer <= 99)
                done = true;
        }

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
            releaseSprite(0, 45);
        setSoftkeys(25, -1);
    }

    private static void updateFaceIndex()
    {
        int roll = GameState.randomInt(0, 100);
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
        clearScreen();
        GameLogic.drawStats(false, 0);
        if(System.currentTimeMillis() - GameState.splashStartTime >= 3200L && (GameState.gameMode == 0 || GameState.gameMode == 2))
        {
            int spacing = GameState.sprites[23].width(0) << 1;
            int stage;
            if(GameState.gameMode == 2)
                stage = 36 + GameState.selected;
            else
                stage = GameState.slotInfo[GameState.slotIndex][(GameState.selected << 1) + 1];
            for(int slot = 0; slot < 3; slot++)
                if(slot != GameState.activeSlot || !GameState.slotBlinking)
                    GameState.drawSprite(23, GameState.earnedStars[stage][slot] != 0 ? 1 : 0, 82 + spacing * slot, 140);

            if(GameState.slotBlinking && GameState.blinkAnimation != null && !GameState.blinkAnimation.isActive())
                GameState.blinkAnimation.start();
        }
        if(System.currentTimeMillis() - GameState.splashStartTime >= 2800L)
        {
            if(!GameState.scoreShown)
            {
                GameState.scoreShown = true;
                scoreJustShown = true;
            }
            GameState.sprites[40].drawFrame(GameState.graphics, GameState.rank, 77, 160, 0, 0, 0);
        }
        int resultFrame = GameState.resultIndex - 1;
        if(System.currentTimeMillis() - GameState.splashStartTime >= 3800L)
        {
            GameLogic.drawAnimation(1, resultFrame, Math.min(GameState.tickCount, GameState.sprites[1].frameCount(GameState.resultIndex) - 1), GameState.effectColor, 320);
            GameState.tickCount++;
        } else
        {
            GameLogic.drawAnimation(1, resultFrame, 0L, GameState.effectColor, 320);
        }
        if(System.currentTimeMillis() - GameState.splashStartTime >= 4200L)
        {
            drawHeader();
            GameState.drawBlinkingPrompt(355);
        }
        if(GameState.scoreShown && !GameState.resultAnnounced && !scoreJustShown)
        {
            GameState.resultAnnounced = true;
            if(GameState.rank <= 1)
                playSoundEvent(22);
            GameState.tickCount = 3L;
            GameState.resultReady = true;
        }
    }

    public static String getStatusText()
    {
        if(GameState.selectionIndex == GameState.stageTable.length + 5)
        {
            String text;
            if((text = GameState.getText(1014)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 4)
        {
            String text;
            if((text = GameState.getText(1015)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 3)
        {
            String text;
            if((text = GameState.getText(996)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 2)
        {
            String text;
            if((text = GameState.getText(1002)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length + 1)
        {
            String text;
            if((text = GameState.getText(305)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length)
        {
            String text;
            if((text = GameState.getText(995)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
        if(GameState.selectionIndex == GameState.stageTable.length - 1)
        {
            String text;
            if((text = GameState.getText(GameState.bonusTitle + 300)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        } else
        {
            String text;
            if((text = GameState.getText(GameState.stageTitle + 264)) == null)
            {
                return "null";
            } else
            {
                return text;
            }
        }
    }

    public static void queueAction(int action)
    {
        GameState.resetInput();
        GameState.pendingActionType = 1;
        GameState.pendingActionArg = action;
        GameState.repaintRequested = true;
    }

    // Text wider than the box scrolls horizontally inside a clip.
    public static void drawScrollingText(String text, int x, int y, int width, int height, int anchor)
    {
        GameState.sprites[0].measure(text, null);
        int textWidth = SpriteSheet.lastWidth;
        int alignment = anchor & 0xf0;
        // This first draw runs with textEnabled cleared, and the flag is set again straight after.
        GameState.textEnabled = false;
        drawText(text, x, y, anchor);
        GameState.textEnabled = true;
        int scrollStart = x - textWidth;
        int scrollEnd = x + width;
        if(textWidth <= width)
        {
            drawText(text, x, y, anchor);
            return;
        }
        int scrollX = scrollEnd - GameState.frameCounter % (scrollEnd - scrollStart);
        GameState.clipX = GameState.graphics.getClipX();
        GameState.clipY = GameState.graphics.getClipY();
        GameState.clipWidth = GameState.graphics.getClipWidth();
        GameState.clipHeight = GameState.graphics.getClipHeight();
        int clipLeft = alignment != 16 ? x : x - width / 2;
        GameState.graphics.setClip(clipLeft, y - 5, width, 26);
        drawText(text, scrollX, y, anchor);
        GameState.graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
    }

    public static boolean isSpecialState(int state)
    {
        if(state == 9 && GameState.state == 3)
            return true;
        return false;
    }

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

    // First step of every full-screen paint: the whole screen is filled with the plain
    // background. background names the backdrop (0 the plain one, 1 + level in the round
    // screen); no backdrop art exists, so each one is the plain fill.
    static void clearScreen(int background) {
        fillRect(GameState.graphics, 0, 0, 240, 320, 0);
    }

    static void clearScreen() {
        clearScreen(0);
    }

    // A talent whose slot 10 asks for a number of unlocked levels can be activated once that
    // many levels are unlocked (its slot 11 text tells the player so while it is locked).
    static boolean canActivate(int offset) {
        return GameState.talents[offset + 10] <= countUnlocked();
    }

    // One cell of the small 3x3 grids: an outline for an empty cell, filled for a marked one.
    static void drawMarker(int x, int y, boolean empty) {
        GameState.graphics.setColor(16777215);
        if (empty) {
            GameState.graphics.drawRect(x, y, GameState.tileWidth - 1, GameState.tileWidth - 1);
        } else {
            GameState.graphics.fillRect(x, y, GameState.tileWidth, GameState.tileWidth);
        }
    }

    // State 48: the bars (rows of initRound) stand in the band from y 85, viewY high and viewX
    // wide (sheet 70), one column per bar as in the paint. Unfilled draws their frames; filled
    // draws the bars moved down by offset, which the phase-3 slide runs from -viewY to 0.
    static void drawBars(boolean filled, int offset) {
        GameState.graphics.setColor(16777215);
        for (int bar = 0; bar < GameState.rowCount; bar++) {
            int left = GameState.startX + (GameState.viewX + GameState.spacingY) * bar;
            if (filled) {
                GameState.graphics.fillRect(left, 85 + offset, GameState.viewX, GameState.viewY);
            } else {
                GameState.graphics.drawRect(left, 85, GameState.viewX - 1, GameState.viewY - 1);
            }
        }
    }

    // The bar numbers (sheet 65 frame bar + 1, as under the bars) in the band from y 208, in
    // the given palette.
    static void drawBarLabels(int offset, int palette) {
        GameState.sprites[65].setPalette(palette);
        for (int bar = 0; bar < GameState.rowCount; bar++) {
            int left = GameState.startX + (GameState.viewX + GameState.spacingY) * bar;
            int offsetX = GameState.viewX - GameState.sprites[65].width(bar + 1) >> 1;
            GameState.sprites[65].drawFrame(GameState.graphics, bar + 1, left + offsetX, 208 + offset, 0, 0, 0);
        }
        GameState.sprites[65].setPalette(0);
    }

    // The vendor line of the about page, from the application descriptor (null when absent).
    static String getVendorText() {
        return GameState.midlet.getAppProperty("MIDlet-Vendor");
    }

    // The player beat the best score on record.
    static boolean isLeading() {
        return ActionControl.getScore() > GameState.bestScore;
    }

    // Command 98 goes on to the next level only while the test series (difficulty 1, started from
    // its row of the main menu) is running. Stand-in: the sources call canContinue but do not hold it.
    static boolean canContinue() {
        return GameState.difficulty == 1;
    }

    // Plays sound event id on the given channel; playSoundEvent calls it only while sound is on.
    static void playEvent(int id, int channel) {
        Effects.playSound(id, channel);
    }

    // Stops the sound and music that are playing (music turned off, sound turned on, the loader
    // and the pause menu).
    static void stopAllSounds() {
        Effects.stopSounds();
    }

    // Starts timer index with time ms; isExpired(index) is true once it has run out.
    static void setTimer(int index, int time) {
        GameState.timers[index] = time;
    }

    /**
     * Per-frame step of the menu on layer: its texts that follow the selection (the selected
     * item's label, "k/n", the status line) are built again, and when the list of
     * setupFrameSequence is on this layer the up and down keys move its cursor (selected), its
     * window follows the cursor and its row and arrow
     * sprites play on by time ms.
     */
    static void updateMenu(int layer, int time) {
        drawSpriteEntries(layer);
        if (GameState.setIndex != layer || GameState.entries == null) {
            return;
        }
        moveSelection();
        if (GameState.selected < GameState.scroll) {
            GameState.scroll = GameState.selected;
        } else if (GameState.selected > GameState.scroll + GameState.window - 1) {
            GameState.scroll = GameState.selected - (GameState.window - 1);
        }
        for (int i = 0; i < GameState.entries.length; i++) {
            if (GameState.entries[i] != null) {
                GameState.entries[i].update(time);
            }
        }
    }

    /**
     * Builds the entry of list row row at x, y: variant 0 is a plain row, 1 a toggle row (types
     * 36 and 621), 2 and 3 the up and down arrows. It is a copy of the list's row template (the
     * second template for a toggle row when the list has two). A text row (type 204) shows its
     * item's text; an arrow shows no text and the frame given by the last two fields of the list
     * record (up, then down).
     */
    static short[] setupFrame(int row, int variant, int x, int y) {
        short[] template = GameState.subFrames[(variant == 1 && GameState.subFrames.length > 1) ? 1 : 0];
        short[] frame = GameState.copyRowTemplate(GameState.setIndex, (short) x, y, null, template);
        if (frame[0] == 204) {
            if (variant < 2) {
                frame[8] = (short) GameState.items[row];
            } else {
                frame[17] = 2;
                frame[10] = GameState.spriteFrames[GameState.setIndex][GameState.seqIndex][variant == 2 ? 13 : 14];
            }
        }
        return frame;
    }

    // Reads this frame's answer to the open dialog: the row under the cursor (0 confirms, 1
    // declines) when a select key is pressed, else -1.
    static void readDialogChoice() {
        GameState.dialogChoice = -1;
        if (GameState.isKeyPressed(5) || GameState.isKeyPressed(11) || GameState.isKeyPressed(18)) {
            GameState.dialogChoice = GameState.selected;
        }
    }

    /**
     * Restarts the level after a game over (dialog 50): its play state is set up again, the
     * dialog is left for the level below it, and with rebuild the level builds its round anew.
     */
    static void restartLevel(boolean rebuild) {
        initLevelState();
        GameState.needsReset = rebuild;
        returnToPrevious();
    }

    // The pause menu (state 11) is pushed over the running game; processPendingAction runs it as
    // type 2.
    static void openPauseMenu() {
        GameState.resetInput();
        GameState.pendingActionType = 2;
        GameState.pendingActionArg = 11;
        GameState.repaintRequested = true;
    }

    /**
     * The full-version offer for the chosen game, from its results when the game is not unlocked.
     * The store is asked; while it answers unpaid the results are left as after the other results:
     * message 988 the first time, the closing message (73) after that.
     */
    static void openUnlockMenu() {
        if (ActionControl.requestPurchase(GameState.productId)) {
            // Bought: the next press on the results finds the game unlocked.
            return;
        }
        GameState.menuArmed = true;
        if (GameState.onKeyCFirstTime) {
            GameLogic.showMessage(988, false);
        } else {
            queueAction(73);
        }
    }

    // Paint of state 73, the closing message: the mascot's message box over a cleared screen, as
    // on the other message screens (63, 64, 74).
    public static void paintSummary() {
        clearScreen();
        showStatusText(true, 32);
        GameState.drawSpeaker(false, 0, 0);
        GameLogic.runFrame();
    }

    // The weights of generateCombination for state 25 ({value, weight} pairs): the operator of the
    // left side (GameLogic.applyOperation 0-3), the relation (0 ==, 1 >, 2 <, 3 !=) and the form of
    // the right side (0-3 an operation on the answer, 4 the answer alone), each equally likely.
    private static final int[] EQUATION_OPERATORS = {0, 25, 1, 25, 2, 25, 3, 25};
    private static final int[] EQUATION_RELATIONS = {0, 25, 1, 25, 2, 25, 3, 25};
    private static final int[] EQUATION_FORMS = {0, 20, 1, 20, 2, 20, 3, 20, 4, 20};

    // State 25 ("true or false", GameLogic.updateTrueOrFalse), a round: the cursor on the left answer
    // and a new equation in puzzle[0..6]. The particle sprite that paint 25 draws starts idle.
    static void initLevelSettings() {
        GameState.choice = 0;
        generateCombination(EQUATION_OPERATORS, EQUATION_RELATIONS, EQUATION_FORMS);
        GameState.particleEffect = new Sprite(GameState.sprites[54], 0, 0);
    }
}
