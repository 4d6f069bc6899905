import javax.microedition.lcdui.Graphics;

public final class BoardSetup {

	public static void initBoard() {
		// 進行度に応じて盤の大きさと間隔を決める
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
		// Rounds up for odd boards: 2x2 gives 2, 2x3 gives 3, 3x3 gives 5.
		GameState.pairCount = (cellCount + 1) / 2;

		int width = 240;
		// rows are laid out across and cols down. For example, with 2 rows and rowGap 40, originX
		// = (240 - 2*cellSize - 40) / 2.
		width = width - GameState.cellSize * GameState.rows;
		width = width - GameState.rowGap * (GameState.rows - 1);
		GameState.originX = width >> 1;
		int height = 320;
		height = height - GameState.headerHeight;
		height = height - GameState.colGap;
		height = height - GameState.cols * GameState.cellSize;
		height = height - (GameState.cols - 1) * GameState.colGap;
		// colGap is taken once more than the gaps between columns, then 25 is added below the
		// header.
		GameState.originY = (height >> 1) + 25;

		GameState.patterns = new int[GameState.pairCount][9];
		GameState.codes = new int[GameState.pairCount][4];
		for (int p = 0; p < GameState.pairCount; p++) {

			// Only the first two pairs draw fresh codes. Later patterns are generated from
			// whatever codes[p] already holds.
			if (p < 2)
			GameState.codes[p] = randomCodes();
			GameState.patterns[p] = GameLogic.generateBoard(GameState.codes[p], p);

			GameState.retries = 0;
			// Regenerate pattern p until it differs from every earlier pattern under both checks
			// below. Pattern 0 never enters this loop.
			while (p > 0) {
				int last = p;
				boolean clash = false;
				for (int j = 0; j < last; j++) {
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
								// Reaching k == 8 means every cell holding 0 in pattern j also
								// holds 0 in the new pattern. With equal 0 counts, the two
								// patterns have the same 0-cells.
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

							// The cross checks catch the same shape with the roles of 0 and 1
							// swapped, e.g. j's 0-cells equal the new pattern's 1-cells.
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

				// A pattern with no clash is still rejected if hasPair reports any pair among
				// patterns 0..last for any of the four 0/1 combinations.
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

				// After more than 10 regenerations, p = 0 ends this loop and the for-step resumes
				// at p = 1. Pattern 0 is kept and all later ones are rebuilt, each with retries
				// reset.
				if (++GameState.retries > 10) {
					p = 0;
					continue;
				}

				if (p < 2)
				GameState.codes[p] = randomCodes();
				GameState.patterns[p] = GameLogic.generateBoard(GameState.codes[p], p);

			}
		}

		GameState.positions = new int[cellCount][2];
		for (int c = 0; c < cellCount; c++) {
			GameState.positions[c][0] = c % 2;
			GameState.positions[c][1] = c / 2;
		}

		// 配置をシャッフルする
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
		// -1 means no cell is selected yet.
		GameState.selected = -1;
	}

	static void loadSprites(int spriteIndex, boolean shouldReload) {

		// Once a set is parsed, later calls only copy frames. The resource is read once per set.
		if (GameState.spriteFrames[spriteIndex] != null) {
			copyFrames(spriteIndex);
			return;
		}

		final int set = spriteIndex;

		byte[] data = GameState.readResource(spriteIndex);
		int count = 0;

		// 最初にレコード数を数える
		int pos = 0;
		// This pass only sizes the arrays. Each record is 8 header bytes plus a type-specific
		// payload, and unknown types advance just the header. The payload sizes must equal what
		// the second pass reads after readRecord.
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
			// The array holds 5 leading fields plus extraFieldCount(type). The highest index each
			// case writes sets the minimum, e.g. 20 for 0xcc and 0xcf, and 17 for 0xcd.
			int len = 5 + extraFieldCount(type);
			GameState.spriteData[set][f] = new short[len];

			switch (type) {
				case 0xcc: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					// Payload is 2+2+1+2+1+1+1+1+1+2+2+2+1+1 = 20 bytes, matching 0x14 above.
					// ss[10] and ss[20] are read signed, and ss[18] is left 0.
					int pos2 = readRecord(data, pos, ss);
					ss[5] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = (short) (GameState.readByte(bytes, pos2) & 0xFF);
					pos2++;
					ss[8] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[9] = (short) (GameState.readByte(bytes, pos2) & 0xFF);
					pos2++;
					ss[10] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[11] = (short) (GameState.readByte(bytes, pos2) & 0xFF);
					pos2++;
					ss[12] = (short) (GameState.readByte(bytes, pos2) & 0xFF);
					pos2++;
					ss[13] = (short) (GameState.readByte(bytes, pos2) & 0xFF);
					pos2++;
					ss[14] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[15] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[17] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[19] = 1;
					ss[20] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					// ss[9] is read as an unsigned byte, then replaced by its palette entry, so it
					// must be a valid index into Palette.colors. The colour is cut to 16 bits.
					ss[9] = (short) Palette.colors[ss[9]];
					pos = pos2;
					break;
				}
				case 0xcd: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[13] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[14] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[15] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					// The last two payload bytes are skipped rather than stored, which keeps the
					// 20-byte length.
					ss[17] = -1;
					pos2 = pos2 + 2;
					pos = pos2;
					// ss[5] is unsigned here (0..255), so flagged must cover that range.
					GameState.flagged[GameState.spriteData[set][f][5]] = true;
					break;
				}
				case 0xce: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[13] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[14] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xcf: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					// All fields in this record are read signed. ss[5] must be below 0x80 to index
					// flagged.
					ss[5] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[6] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[7] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[8] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[9] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[10] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[11] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[12] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[13] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[14] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[15] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[16] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[17] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[18] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[19] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					ss[20] = (short) GameState.readByte(bytes, pos2);
					pos2++;
					pos = pos2;
					GameState.flagged[GameState.spriteData[set][f][5]] = true;
					break;
				}
				case 0xd0: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd1: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[8] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[9] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[10] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[11] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[12] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[13] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[14] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[15] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[16] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[17] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd2: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					pos = pos2;
					break;
				}
				case 0xd3: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd4: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = (short) (GameState.readByte(bytes, pos2) & 0xff);
					pos2++;
					pos = pos2;
					break;
				}
				case 0xd5: {
					short[] ss = GameState.spriteData[set][f];
					byte[] bytes = data;
					int pos2 = readRecord(data, pos, ss);
					ss[5] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[6] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[7] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[8] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[9] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[10] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[11] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[12] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					ss[13] = GameState.readWord(bytes, pos2);
					pos2 = pos2 + 2;
					pos = pos2;
					break;
				}
				default:
					break;
			}

		}

		copyFrames(set);
	}

	public static void handleMenuPrompt() {
		// Does nothing unless code 11 or 5 is present.
		if (!GameState.containsCode(11) && !GameState.containsCode(5)) {
			return;
		}
		sendEvent(23);
		if (GameState.menuState == 0) {
			// The prompt is chosen only on the first call while menuState is 0. Later calls queue
			// action 64 instead.
			GameState.menuState = GameState.randomInt(0, 100) > 50 ? 1 : 2;
			int promptId = GameState.firstPromptId;
			if (GameState.menuState == 2) {
				promptId = GameState.secondPromptId;
			}
			GameState.showOptionBox(promptId, 0, 80, 115, 145, 90, 0, 5);
			return;
		}
		queueAction(64);
	}

	public static String getVersionText() {
		String text = GameState.getString(625);
		// Matches what string concatenation would print for a missing string.
		if (text == null) {
			text = "null";
		}
		return replaceToken(text, "[V]", "" + ActionControl.getVersionNumber());
	}

	public static void checkExpiry() {
		try {
			// Any exception from the expiry check is ignored and the state is left as is.
			if (Sprite.isExpired() <= 9) {
				Sprite.resetState(0);
			}
		} catch (Exception e1) {
		}
	}

	public static void nextScreen() {
		// Screen 5 wraps back to 1, and any other screen advances by index.
		if (GameState.screen == 5) {
			GameState.gotoScreen(1);
		} else {
			GameState.gotoScreen(GameState.screenIndex + 1);
		}
	}

	public static void closeOverlay() {
		if (GameState.hasOverlay) {
			releaseSprite(0, 45);
		}
		setPendingScreen(25, -1);
		GameState.overlayShown = false;
	}

	public static void drawItemScreen() {
		// Drawing this screen also advances the screen index.
		nextScreen();
		GameLogic.drawTitleBar();
		if (GameState.hasOverlay) {
			String title = GameState.getString(524);
			if (title == null) {
				title = "null";
			}
			drawText(title, 120, 265, 4112);
		}
		if (GameState.hasOverlay) {
			String label = GameState.getString(461);
			if (label == null) {
				label = "null";
			}
			GameState.showLabel(label, 45, false);

			if (GameState.mode == 0
			|| GameState.mode == 4
			|| GameState.mode == 5) {
				for (int item = 0; item < GameState.itemCount; item++) {
					// In mode 5 the backing frame is drawn only for the cursor item and the
					// current item.
					if (GameState.mode == 5
					&& GameState.cursorIndex != item
					&& GameState.currentItem != GameState.itemIds[item]) continue;
					GameState.sprites[69].drawFrame(GameState.canvas, 5, GameState.itemBase + item * GameState.itemStep, 145, 0, 0, 0);
				}
			}

			if (GameState.mode != 1) {
				for (int item = 0; item < GameState.itemCount; item++) {
					if (GameState.currentItem == GameState.itemIds[item]) {
						GameState.sprites[69].drawFrame(GameState.canvas, 1, GameState.itemBase + item * GameState.itemStep, 145, 0, 0, 0);
					} else {
						GameState.sprites[69].drawFrame(GameState.canvas, 0, GameState.itemBase + item * GameState.itemStep, 145, 0, 0, 0);
					}
				}
			}

			if (GameState.mode == 1) {

				GameState.placeSprite(GameState.viewport[0][0], GameState.viewport[0][1], GameState.viewport[0][2], GameState.viewport[0][3], GameState.viewport[0][4], GameState.viewport[0][5], GameState.scale);
				// itemX and itemY are read after placeSprite for each viewport, so the two calls
				// must stay in this order.
				int itemX = GameState.itemX;
				int itemY = GameState.itemY;
				GameState.sprites[69].drawFrame(GameState.canvas, 2, itemX, itemY, 0, 0, 0);

				GameState.placeSprite(GameState.viewport[1][0], GameState.viewport[1][1], GameState.viewport[1][2], GameState.viewport[1][3], GameState.viewport[1][4], GameState.viewport[1][5], GameState.scale);
				itemX = GameState.itemX;
				itemY = GameState.itemY;
				GameState.sprites[69].drawFrame(GameState.canvas, 2, itemX, itemY, 0, 0, 0);
			}

			if (GameState.mode == 3
			|| GameState.mode == 5) {
				for (int item = 0; item < GameState.itemCount; item++) {
					GameState.drawIcon(50, 21, (GameState.itemBase + item * GameState.itemStep) - 27, 0xd4);
					GameState.drawIcon(50, item + 12, (GameState.itemBase + item * GameState.itemStep) - 120, 0xd5);
				}
			}
			for (int item = 0; item < GameState.itemCount; item++) {
				// In mode 1 the two selected items are drawn at the viewports above, so their list
				// slots are skipped.
				if (GameState.mode == 1
				&& (GameState.selectedIds[0] == item
				|| GameState.selectedIds[1] == item)) continue;
				int highlight = 0;
				if ((GameState.mode == 3
				|| GameState.mode == 5)
				&& GameState.cursorIndex == item) {
					highlight = 1;
				}
				SpriteSheet sheet = GameState.sprites[69];
				Graphics g = GameState.canvas;
				sheet.drawFrame(g, highlight + 2, (GameState.itemBase + item * GameState.itemStep) + GameState.offsetX[item], 140 + GameState.offsetY[item], 0, 0, 0);
			}
		}

		GameLogic.drawTimer(-1);
	}

	static void setupFrameSequence(int selection, int set, int seq, int frameStart, int extra, int frameCount) {

		// Type 206 (0xce) records build a scrolling list. Any other type is handed to the level
		// loader.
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
				// frameStart is used as the set index into spriteFrames, and frameOffset is reset
				// to 0 just above.
				GameState.subFrames[f] = GameState.spriteFrames[GameState.frameStart][GameState.frameOffset + f];
			}

			GameState.window = ss[8];

			int[] tiles = GameState.tileTable;
			int length0 = tiles.length;
			int tileCount = tiles.length;
			if (GameState.window < tiles.length) {
				length0 = length0 + 2;
			}

			// layers holds one frame per row, then two arrow slots when the list scrolls, then one
			// sprite per row from splitPoint. For example, 5 rows with a window of 3 use 0..4,
			// arrows at 5 and 6, and sprites at 7..11.
			int layerCount = length0 + tileCount;
			GameState.entries = new Sprite[length0];
			GameState.layers = new short[layerCount][];

			GameState.window = ss[8];

			GameState.scroll = 0;
			if (selection < 0) {
				GameState.cursor = 0;
			} else {
				GameState.cursor = GameState.selections[selection];
			}
			if (GameState.cursor > GameState.visibleCount) {
				GameState.cursor = 0;
			}
			// Scroll so the cursor sits in the last visible row, e.g. window 4 and cursor 6 give
			// scroll 3.
			if (GameState.cursor > GameState.window - 1) {
				GameState.scroll = GameState.cursor - (GameState.window - 1);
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
			for (int r = 0; r < GameState.visibleCount; r++) {
				rowCount++;
				total = total + rowHeight + rowGap;
			}
			// For example, 3 rows of height 20 with gap 4 give 72 - 4 = 68. With no rows it is
			// -rowGap.
			int listHeight = total - rowGap;

			// 0, 1 and 2 align to the left edge, centre and right edge of the box. Other values
			// leave 0.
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
			if (GameState.window < rowCount) {
				GameState.splitPoint = GameState.visibleCount + 2;
			} else {
				GameState.splitPoint = GameState.visibleCount;
			}
			for (int r = 0; r < GameState.visibleCount; r++) {
				boolean special;
				// Rows of type 36 or 0x26d use frame variant 1, and arrows use 2 and 3.
				if (GameState.types[r] == 36
				|| GameState.types[r] == 0x26d) {
					special = true;
				} else {
					special = false;
				}
				short[] frame = setupFrame(r, special ? 1 : 0, left, top + (rowHeight + rowGap) * r);
				GameState.layers[r] = frame;
				GameState.storeFrame(r, frame);

				short[] sprite = GameState.makeSprite(GameState.setIndex, boxX, top + (rowHeight + rowGap) * r, GameState.spriteFrames[GameState.setIndex][GameState.seqIndex], GameState.subFrames[0]);
				GameState.layers[GameState.splitPoint + r] = sprite;
			}
			// 行が収まらない場合は上下のスクロール矢印を追加する
			if (GameState.window < rowCount) {
				int arrow = GameState.visibleCount;
				// The up arrow is centred in the row slot above the first row, and the down arrow
				// in the slot after the last windowed row.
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
		GameLogic.initLevelData(selection, GameState.types, set);
	}

}
