import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public final class BoardSetup {

	public static void clearFlags() {
		for (int i = 0; i < GameState.flagTimes.length; i++) {
			GameState.flagTimes[i] = 0L;
			GameState.flagStates[i] = false;
		}
	}

	public static void handleInput() {
		if (GameState.getKeyCode() != -1)
			GameState.inputMode = 2;

		if (GameState.isKeyPressed(19)) {
			BoardSetup.closeScreen();
			GameState.screenOffset = -280;
			return;
		}

		if (GameState.selectMode != 1) {
			if (GameState.isKeyDown(10) || GameState.isKeyDown(3) || GameState.isKeyDown(12) || GameState.isKeyDown(4)) {
				// Any navigation key returns the cursor to the first entry.
				GameState.cursorIndex = 0;
			}

			if (GameState.isKeyDown(10) || GameState.isKeyDown(3) || GameState.isKeyDown(12) || GameState.isKeyDown(4)) {

				if (GameState.isKeyDown(10) || GameState.isKeyDown(3)) {
					if (GameState.selectedItemIndex > 0) {
						GameState.selectedItemIndex--;
					} else {
						int lwlv = GameState.itemCategories.length;
						if (GameState.selectedCategory == 0) {
							// Categories run from 0 to length+5: the item categories first, then
							// six extra entries. Going up from category 0 wraps to the last extra
							// entry.
							GameState.selectedCategory = lwlv + 5;
						} else {
							GameState.selectedCategory--;
						}

						if (GameState.selectedCategory < GameState.itemCategories.length) {
							int itemCount = GameState.itemCategories[GameState.selectedCategory].length / 2;
							// wraps to the last entry of the previous category
							GameState.selectedItemIndex = (GameState.selectedItemIndex + itemCount - 1) % itemCount;
						}
					}
					BoardSetup.sendEvent(13);
					GameState.scrollRow = 0;
				} else if (GameState.isKeyDown(12) || GameState.isKeyDown(4)) {
					if (GameState.selectedCategory == GameState.itemCategories.length + 5) {
						GameState.selectedCategory = 0;
					} else {
						if (GameState.selectedCategory >= GameState.itemCategories.length) {
							GameState.selectedItemIndex = 0;
							GameState.selectedCategory++;
						} else {
							int rowSubCount = (GameState.itemCategories[GameState.selectedCategory].length / 2 - 1);
							if (GameState.selectedItemIndex < rowSubCount) {
								GameState.selectedItemIndex++;
							} else {
								int lwlv = GameState.itemCategories.length;
								GameState.selectedItemIndex = 0;
								// Past the last item of the last item category the selection moves
								// to the first extra entry, index length, rather than wrapping to
								// 0.
								if ((GameState.selectedCategory + 1) % lwlv == 0) {
									GameState.selectedCategory = lwlv;
								} else {
									GameState.selectedCategory = (GameState.selectedCategory + 1) % lwlv;
								}
							}
						}
					}

					BoardSetup.sendEvent(13);
					GameState.scrollRow = 0;
				}
			}
		}

		if (GameState.isKeyDown(14) || GameState.isKeyDown(2)) {
			// The eight visible rows plus three more are never scrolled past; with rowCount 15,
			// scrollRow stays between 0 and 4.
			int maxScroll = (GameState.rowCount - 8 - 3);
			if (maxScroll - GameState.scrollRow > 0) {
				BoardSetup.sendEvent(13);
				GameState.scrollRow++;
			}
		}
		if (GameState.isKeyDown(8) || GameState.isKeyDown(1)) {
			if (GameState.scrollRow > 0) {
				BoardSetup.sendEvent(13);
				GameState.scrollRow--;
			}
		}

		if (GameState.selectedCategory < GameState.itemCategories.length) {
			// Each category is a flat array of pairs and the odd slot holds the item id, so entry
			// 2 reads index 5.
			GameState.selectedItemId = GameState.itemCategories[GameState.selectedCategory][((GameState.selectedItemIndex) << 1) + 1];
		}

		GameState.updateMenuLayout(true, 21);
		BoardSetup.updateMenu(21, GameState.menuFrame);
	}

	private static void copyFrames(int index) {
		for (int i = GameState.frameTemplates[index].length-1; i >= 0; --i) {
			// A row holds five fixed shorts followed by a parameter count taken from the opcode in
			// slot 0; only those 5 + len values are copied, so any longer template tail is
			// dropped.
			int len = BoardSetup.getParamCount(GameState.frameTemplates[index][i][0]);
			GameState.frameData[index][i] = new short[5 + len];
			for (int j = 5 + len - 1; j >= 0; --j) {
				GameState.frameData[index][i][j] = GameState.frameTemplates[index][i][j];
			}
		}
	}

	private static void resetLevel() {
		GameState.score = 0;
		GameState.timeLimit = 100000;
		GameState.lastCheckpoint = -1;
		GameState.multiplier = 1;
		GameState.startTime = ActionControl.getTime();
		GameState.levelStats = new int[6];
		GameState.lastTime = ActionControl.getTime();
		GameState.equippedItems = new int[6];

		// record[418]: 0 = default items, 1 = preset, 2+ = random
		if (GameState.record[418] < 2) {
			if (GameState.record[418] <= 0) {
				for (int i = 0; i < 6; i++) {
					GameState.equippedItems[i] = GameState.defaultItems[i];
					// Equipped ids are also saved as single bytes at record 400 to 405, so an id
					// must fit in a byte to survive saving.
					GameState.record[400+i] = (byte) GameState.equippedItems[i];
				}
			} else {
				for (int i = 0; i < 6; i++) {
					GameState.equippedItems[i] = GameState.itemPresets[i][GameState.record[418]];
					GameState.record[400+i] = (byte) GameState.equippedItems[i];
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				// The modulo keeps the random pick inside the category; with 4 entries, a roll of
				// 5 selects entry 1, whose item id is at index 3.
				GameState.equippedItems[i] = GameState.itemCategories[i][((GameState.random(0, 6) % (GameState.itemCategories[i].length / 2)) << 1) + 1];
				GameState.record[400+i] = (byte) GameState.equippedItems[i];
			}
		}

		// The flag at 1403 is set and saved only the first time this runs.
		if (GameState.readByte(GameState.record, 1403) == 0) {
			GameState.writeByte(GameState.record, 1403, (byte) 1);
			BoardSetup.saveRecord(true);
		}
		GameState.checkpoint = 0;
	}

	public static int countFilledSlots() {
		int count = 0;
		// Scans 200 shorts from offset 622; any nonzero value below 1000, negative ones included,
		// counts as filled.
		for (int x = 622; x < 1022; x += 2) {
			short t;
			if ((t = GameState.readShort(GameState.record, x)) != 0 && t < 1000) {
				count++;
			}
		}
		return count;
	}

	private static void setupSpecialScreen() {
		setPendingScreen(4, 0);
		GameState.needsRefresh = false;
		GameState.cursorIndex = 0;

		if (GameState.currentState == 91) {
			GameState.showPopup(660, 0,
					62, 224, 150, 41, 0,
					2);
		}

		if (GameState.currentState == 90) {
			GameState.showPopup(833, 0,
					62, 224, 150, 41, 0,
					2);
		}
	}

	public static void loadLevel(int level) {
		if (!Sprite.isLoaded(level)) {
			try {
				// A failed load is ignored, so the sprite stays unloaded and the next call tries
				// again.
				Sprite.load("/1", level, false);
			} catch (Exception e) {
			}
		}
	}

	private static void drawWithColor(int index, int sx, int sy, int f, int c) {
		if (GameState.sprites[index] != null) {
			int backC = GameState.sprites[index].getPalette();

			// The previous palette is put back so later draws of this shared sprite keep their
			// colour.
			GameState.sprites[index].setPalette(c);
			GameState.drawSprite(index, sx, sy, f);
			GameState.sprites[index].setPalette(backC);
		}
	}

	public static void exitToMenu() {
		GameState.needsRefresh = false;
		if (GameState.effectActive) {
			BoardSetup.setEffect(0, 45);
		}
		BoardSetup.setPendingScreen(25, -1);
	}

	public static String getMenuLabel() {
		String s;
		if (GameState.selectedCategory == GameState.itemCategories.length + 5) {
			s = GameState.getText(1018);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.itemCategories.length + 4) {
			s = GameState.getText(1019);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.itemCategories.length + 3) {
			s = GameState.getText(68);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.itemCategories.length + 2) {
			s = GameState.getText(72);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.itemCategories.length + 1) {
			s = GameState.getText(831);
			return (s == null ? "null" : s);
		} else if (GameState.selectedCategory == GameState.itemCategories.length) {
			s = GameState.getText(33);
			return (s == null ? "null" : s);
		}

		s = GameState.getText(Assets.itemNameIds[GameState.selectedItemId]);
		return (s == null ? "null" : s);
	}

	private static int readUnsignedShort() {
		// The first byte read becomes the high byte, because Java evaluates the left operand
		// first.
		return ((ActionControl.nextByte() << 8) + ActionControl.nextByte());
	}

	public static void drawSelector(Graphics g, int color) {
		g.setColor(color);
		g.drawRect(78, 298, 83, 8);
	}

	public static String getProgressText() {
		if (GameState.currentState == 86) {
			if (GameState.pageCount > 0) {
				return GameState.pageIndex + "/" + GameState.pageCount;
			}
		} else if (GameState.currentState == 58) {
			if (GameState.selectedCategory >= GameState.itemCategories.length) {
				// Extra entries are numbered after 25 items out of 31: the first extra entry shows
				// 26/31, the last 31/31.
				int r = 25 + (GameState.selectedCategory - GameState.itemCategories.length + 1);
				return r + "/" + 31;
			}

			int count = 0;
			for (int i = GameState.selectedCategory - 1; i >= 0; i--) {
				count += GameState.itemCategories[i].length / 2;
			}

			// Position is the entry count of all earlier categories plus this 1-based index;
			// earlier categories of 3 and 4 entries with index 1 show 9/31.
			int r = count + (GameState.selectedItemIndex + 1);
			return (r) + "/" + 31;
		}
		return null;
	}

	static void drawFrames(int i) {
		for (int j = 0; j < GameState.frameData[i].length; j++) {
			if (GameState.frameData[i][j] == null) {
				continue;
			}

			GameState.drawFrame(i, GameState.frameData[i][j]);
		}
	}

	public static void drawMenuItem(int h, int bps, boolean isEnd) {
		int f = 40;
		if (isEnd) {
			f = 39;
		}

		GameState.sprites[60].paintFrame(GameState.graphics, f, h, bps, 0, 0, 0);
	}

	static int checkTrialDate() {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// approximate day counts, compared against the stored date
		int curD = c.get(Calendar.YEAR) * 365 + c.get(Calendar.MONTH) * 30 + c.get(Calendar.DATE);
		// The stored month must follow the same zero-based convention as Calendar.MONTH. With
		// 30-day months, day 31 of month m and day 1 of month m+1 both give m*30+31, so they
		// compare as the same day.
		int signedD = GameState.readShort(GameState.record, 563) * 365 + GameState.record[565] * 30 + GameState.record[566];

		// An earlier current day stores and returns 0, a later one 2; only on the same day does
		// the stored byte decide the result.
		if (curD < signedD)
		{
			GameState.record[621] = 0;
			return 0;
		}
		else if (curD > signedD)
		{
			GameState.record[621] = 2;
			return 2;
		}

		return GameState.record[621];
	}

	private static void drawLabel(int frame, int x, int y, boolean isOpposite) {
		if (isOpposite)
			GameState.sprites[70].paintFrame(GameState.graphics, frame + 4, x, y, 0, 0, 0);
		else
			GameState.sprites[70].paintFrame(GameState.graphics, frame, x, y, 0, 0, 0);
	}

	static Sprite2 getSprite(int itemId) {
		switch (itemId) {
		// -1 and unlisted ids give null; some ids share one sprite.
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

	public static void resetSprites(boolean value) {
		int res = (value ? 1 : 0);

		// Frames 3 to 16 of sprite 20 all get the same flag.
		for (int j = 3; j <= 9; j++) {
			BoardSetup.setSpriteFlag(20, j, 10, res);
		}

		for (int j = 10; j <= 16; j++) {
			BoardSetup.setSpriteFlag(20, j, 10, res);
		}
	}

	public static void sendEvent(int actionId) {
		if (!GameState.soundEnabled) {
			return;
		}

		playEvent(actionId, 1);
	}

	public static boolean activateItem(int itemType) {
		// talent table: 12 entries per talent
		for (int i = 0; i < GameState.talents.length; i += 12) {
			// Slot 2 of a talent is its item type and slot 0 its id; only the first locked talent
			// of that type that can be activated is used.
			if (GameState.talents[i + 2] == itemType && !BoardSetup.isUnlocked(GameState.talents[i])
					&& BoardSetup.canActivate(i)) {
				BoardSetup.activate(GameState.talents[i]);
				return true;
			}
		}
		return false;
	}

	public static int popScreen() {
		int state = 0;
		GameState.stateStackTop--;
		// The state below the top is made current only while prepareScreen runs, then the top
		// state is restored; the stack top ends where it started and the lower state is returned.
		state = GameState.currentState = GameState.stateStack[GameState.stateStackTop];
		GameLogic.prepareScreen();
		GameState.stateStackTop++;
		GameState.currentState = GameState.stateStack[GameState.stateStackTop];

		return state;
	}

	public static void loadStats() {
		GameState.heroStats = new int[6];

		for (int i = 0; i < 6; i++) {
			if (GameState.record[99] == 0) {
				// Hero values 0 and 1 both read the first 12-byte block of six shorts at offset 3;
				// value 2 reads from offset 15.
				GameState.heroStats[i] = GameState.readShort(GameState.record, 3 + GameState.record[99] * 12 + (i<<1));
			} else {
				GameState.heroStats[i] = GameState.readShort(GameState.record, 3 + (GameState.record[99]-1)*12 + (i<<1));
			}
		}
	}

	public static void enterGameScreen() {
		try {
			GameLogic.loadResources("/2");
			for (int i = 0; i < GameState.requiredSprites.length; i++) {
				if (GameState.sprites[GameState.requiredSprites[i]] == null) {
					GameState.sprites[GameState.requiredSprites[i]] = GameState.createSprite(GameState.requiredSprites[i], -1, true, true);
				}
			}

			ActionControl.setup(0, 26);
			GameState.initSession();
			GameState.focusIndex = -1;

		} catch (Exception e) {
			// A loading failure is printed and the screen setup still continues.
			e.printStackTrace();
		}

		GameLogic.setupMenu(6, GameState.menuItems, 5);

		ActionControl.reset();
		loadScreenResources(18);

		setTransition(6, 18, 0, 0, 0, 0);
		GameState.needsRefresh = false;

		GameState.pageIndex = 1;
		// Rounds up to whole pages of five: 11 items give 3 pages.
		GameState.pageCount = (GameState.itemCount / 5) + (GameState.itemCount % 5 == 0 ? 0 : 1);

		if (GameState.helpMode == 1) {
			GameState.helpPage = 4;
			GameLogic.resetScroll(true);
			GameState.pageCount = 0;
		}

		if (GameState.helpMode == 2) {
			GameState.pageCount = 7;
		}

		GameState.textLines = null;
		if (GameState.helpMode == 0) {
			GameState.helpPage = 0;
			int textId;
			if (GameState.talents[10] > 0
					&& !BoardSetup.isUnlocked(GameState.talents[0])) {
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
			int max = 0;
			// Finds the highest unlocked id from 2005 down to 2001; only when it is 5 does the
			// base switch from 788 to 793, so page 4 shows text 792 or 797.
			for (int i = 5; i >= 1; i--) {
				if (isUnlocked(2000 + i)) {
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
			String text = GameState.getText(738 + GameState.helpPage);
			GameLogic.setText((text == null ? "null" : text));
		}

		setPendingScreen(-1, 0);

		GameState.hoverIndex = -1;
		GameState.hoverTime = 0;
	}

	private static int readRecord(byte[] src, int pos, short[] mapInfo) {
		// A record is 8 bytes: an unsigned byte, three shorts, an unsigned byte. The next
		// position, pos + 8, is returned; mapInfo needs at least five slots.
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
		int color = a & 0x0f;
		int mask = (a & 0xf0);
		int dest;

		// The results equal the Graphics anchor values RIGHT (8), HCENTER (1), HCENTER|VCENTER (3)
		// and LEFT (4).
		if (mask == 32) {
			dest = 8;
		} else if (mask == 16) {
			dest = 1;
		} else if (mask == 48) {
			dest = 3;
		} else {
			dest = 4;
		}

		// The anchor is worked out first, but nothing is drawn while text is disabled.
		if (!GameState.textEnabled) {
			return;
		}

		GameState.sprites[0].setPalette(color);
		GameState.sprites[0].drawString(GameState.graphics, text, x, y, dest);
	}

	public static String getAchievementText() {
		int count = 0;
		// Counts unlock ids 1000 to 1041 while the total shown stays 22.
		for (int i = 0; i < 42; i++) {
			if (isUnlocked(1000+i)) {
				count++;
			}
		}

		return count + "/22";
	}

	static void storeSlot(int slot, int value) {
		// Slot values are shorts from offset 406, two bytes apart; slot 3 is at 412.
		GameState.writeShort(GameState.record, 406 + (slot << 1), (short)(value));
	}

	public static int countUnlocked() {
		// Default levels always count; others only when their info entry has 1 in slot 2.
		int unlock = (0 + Assets.defaultLevels.length);
		for (int i = 0; i < Assets.levelInfo.length; i++) {
			if (Assets.levelInfo[i][2] == 1) {
				unlock++;
			}
		}
		return unlock;
	}

	private static void initLevelState() {
		GameState.heldItem = -1;

		GameLogic.clearLevel();
		GameState.result = 0;

		if (GameState.gameMode == 1) {
			// The start line is the stat scaled by 8/100: a stat of 500 gives line 40, then it is
			// clamped to 0 to 98.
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
			GameState.currentLine = GameState.baseLine = GameState.levelConfig[GameState.checkpoint];
		}

		if (GameState.levelType == 15) {
			GameState.currentLine = GameState.baseLine = GameState.levelConfig[GameState.checkpoint] + GameState.random(0, 3);
		}

		// In mode 1 a fresh start begins at line 0 while baseLine keeps the computed value.
		if (isFreshStart()
				&& GameState.gameMode == 1) {
			GameState.currentLine = 0;
		}

		GameState.firstLine = GameState.currentLine;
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
		// Runs last because, with the cursor enabled outside state 24, it resets currentLine to 0.
		initCursor(GameState.levelConfig[3]);
	}

	public static void clearHud() {
		GameState.hudTimer = 0;
		for (int i = 0; i < 19; i++) {
			GameState.hudValues[i] = GameState.hudFlags[i] = 0;
		}
	}

	private static short[] getFrame(int pos, int id, int actionId, int context) {
		return GameState.findFrame(GameState.animData, pos, actionId, context, GameState.animSets[id]);
	}

	public static void updateInGame() {
		if (GameState.needsRefresh) {
			ActionControl.update();
		}

		GameState.updateMenuLayout(true, 19);
		BoardSetup.updateMenu(19, GameState.menuFrame);

		if (GameState.isKeyPressed(1) || GameState.isKeyPressed(2)) {
			GameLogic.handleSoftKey();
		}

		// command ids are kept in the low 28 bits
		if (GameState.isKeyPressed(5) || GameState.isKeyPressed(18)) {
			if ((GameState.commands[GameState.cursorIndex] & 0xfffffff) == 96) {
				BoardSetup.changeState(90);
				BoardSetup.sendEvent(23);
			} else if ((GameState.commands[GameState.cursorIndex] & 0xfffffff) == 31) {
				GameState.pauseRequested = true;
				BoardSetup.setScreen(2);
				GameState.screenOffset = -280;
				BoardSetup.sendEvent(23);
			} else if ((GameState.commands[GameState.cursorIndex] & 0xfffffff) == 640 && GameState.onlineEnabled) {
				GameState.gameMode = 3;
				GameState.targetItem = -1;
				GameState.dialogTimer = 5;
				BoardSetup.startLevel(0);
				BoardSetup.sendEvent(23);
			}
		}

		// With online play off, command 640 leaves the pending state at -1 and returns before
		// screen 4 is requested.
		if ((GameState.commands[GameState.cursorIndex] & 0xfffffff) == 640 && !GameState.onlineEnabled) {
			BoardSetup.setPendingScreen(-1, -1);
			return;
		}

		BoardSetup.setPendingScreen(4, -1);
	}

	public static void drawHeader(int inc, int ss) {
		int text = 646 + GameState.difficulty;
		String title = GameState.getText(653);
		String name = GameState.getText(text);
		GameState.drawWrappedText((title == null ? "null" : title)
				+ "" + (name == null ? "null" : name), 120,
				inc + 230 - 22, 4113, 210);
	}

	public static void setPendingScreen(int state, int option) {
		GameState.pendingState = state;
		GameState.pendingOption = option;
	}

	public static void returnToPrevious() {
		GameState.previousState = GameState.currentState;
		GameState.stateStackTop--;
		// Pops one level; previousState keeps the screen being left.
		GameState.currentState = GameState.stateStack[GameState.stateStackTop];

		GameState.needsRefresh = true;
	}

	private static void initCursor(int length) {
		if (!GameState.cursorEnabled) {
			return;
		}

		GameState.cursorPos = -1;
		GameState.cursorLimit = length;
		if (GameState.currentState != 24) {
			// The pre-increment makes both cursorPos and currentLine 0.
			GameState.currentLine = ++GameState.cursorPos;
		}
	}

	public static void setScreen(int id) {
		GameState.transitionType = 4;
		GameState.nextState = id;
	}

	public static void updateState() {
		if (GameState.needsRefresh) {
			refreshScreen();
		}

		if (GameState.needsReset) {
			GameLogic.resetBoard();
			GameLogic.layoutBoard();
			refreshScreen();
			GameState.needsReset = false;
		}

		GameLogic.updateAnimations();

		int slot = GameState.pollSlotKey();
		switch (GameState.cardState)
		{
		case 0:
			for (int i = 0; i < GameState.cardValues.length; i++) {
				GameState.cardOffsetY[i] += 21;
				// Offsets grow 21 per frame until they pass 5, then settle at 5 and the shuffle
				// starts.
				if (GameState.cardOffsetY[i] + 140 > 145) {
					GameState.cardOffsetY[i] = 5;
					GameState.cardState = 2;
				}
			}
			break;
		case 1:
			// Fewer cards swap faster; a swap ends once progress passes 255, which takes 5 frames
			// at 60 with two cards.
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
				int temp = GameState.cardValues[GameState.swapPair[0]];
				GameState.cardValues[GameState.swapPair[0]] = GameState.cardValues[GameState.swapPair[1]];
				GameState.cardValues[GameState.swapPair[1]] = temp;
				// Values are exchanged only when the animation ends; once swapsLeft drops below 0
				// the game waits for a pick.
				if (--GameState.swapsLeft < 0) {
					GameState.cardState = 3;
				}
			}
			break;
		case 2:
			GameState.swapPair = shuffledIndices(0, GameState.cardCount, GameState.swapPair.length);

			// two curved paths between the swapped cards
			GameState.swapPaths[0][0] = GameState.cardStartX + GameState.swapPair[0]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[0]];
			GameState.swapPaths[0][1] = 140 + GameState.cardOffsetY[GameState.swapPair[0]];

			GameState.swapPaths[0][4] = GameState.cardStartX + GameState.swapPair[1]*GameState.cardSpacing + GameState.cardOffsetX[GameState.swapPair[1]];
			GameState.swapPaths[0][5] = 140 + GameState.cardOffsetY[GameState.swapPair[1]];
			GameState.swapPaths[0][2] = (GameState.swapPaths[0][4] + GameState.swapPaths[0][0]) / 2;
			// Both paths share the midpoint x of the two cards; path 0 bends 130 px above the
			// first card, path 1 130 px below it.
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
			if (slot != -1) {
				int bomb = GameLogic.getSelectedSlot();
				// The selected slot is 1-based; 0 or anything above cardCount is ignored.
				if (bomb > 0 && bomb <= GameState.cardCount) {
					GameState.chosenCard = bomb - 1;

					GameState.cardState = 5;
				}
			}
			break;
		case 4:
			if (--GameState.swapProgress <= 0) {
				GameState.cardState = 0;
			}
			break;
		case 5:
			for (int i = 0; i < GameState.cardValues.length; i++) {
				if (GameState.chosenCard == i || GameState.winningCard == GameState.cardValues[i]) {
					GameState.cardOffsetY[i] -= 6;
					// The chosen and winning cards rise 6 px per frame; the result is decided once
					// an offset drops below -50.
					if (GameState.cardOffsetY[i] + 140 < 90) {
						if (GameState.cardValues[GameState.chosenCard] == GameState.winningCard) {
							GameState.result = 1;
							changeState(9);
						} else {
							GameState.result = -1;
							changeState(9);
						}
					}
				}
			}
			break;
		default:
			break;
		}

		if (ActionControl.isExitRequested()) {
			changeState(10);
		}
	}
}
