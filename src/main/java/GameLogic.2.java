import java.util.Calendar;
import java.util.TimeZone;

public final class GameLogic {

    public static void setupRound(int configIndex) {
        int[] config = GameCore.roundConfigs[configIndex];
        GameCore.pieceCount = config[0];
        GameCore.pattern = GameCore.randomInt(1, 1);
        GameCore.phase = -1;
        GameCore.actions = new ActionControl(21, 4);
        GameCore.cells = new Cell[GameCore.pieceCount];
        GameCore.paths = new int[GameCore.pieceCount][];
        GameCore.lengths = new int[GameCore.pieceCount];
        GameCore.cellIndex = 0;
        int startIndex = GameCore.randomInt(0, 4);

        for (int index = 0; index < GameCore.pieceCount; ++index) {
            GameCore.lengths[index] = config[1 + index];
            (GameCore.cells[index] = GameCore.actions.allocate(21, 0, 0, 0)).type = 0;
            GameCore.cells[index].x = 0;
            GameCore.cells[index].y = 0;
        }

        int winnerIndex;
        // Pattern 0 awards the strictly longest piece and pattern 1 the strictly shortest. Any tie
        // for the top spot, or a count outside 2 to 4, leaves winnerIndex at -1.
        switch (GameCore.pattern) {
            case 0:
                if (GameCore.pieceCount == 2) {
                    if (GameCore.lengths[0] > GameCore.lengths[1]) {
                        winnerIndex = 0;
                    } else if (GameCore.lengths[0] < GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameCore.pieceCount == 3) {
                    if (GameCore.lengths[0] > GameCore.lengths[1] && GameCore.lengths[0] > GameCore.lengths[2]) {
                        winnerIndex = 0;
                    } else if (GameCore.lengths[0] < GameCore.lengths[1] && GameCore.lengths[2] < GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameCore.lengths[0] < GameCore.lengths[2] && GameCore.lengths[1] < GameCore.lengths[2]) {
                        winnerIndex = 2;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameCore.pieceCount == 4) {
                    if (GameCore.lengths[0] > GameCore.lengths[1] && GameCore.lengths[0] > GameCore.lengths[2] && GameCore.lengths[0] > GameCore.lengths[3]) {
                        winnerIndex = 0;
                    } else if (GameCore.lengths[0] < GameCore.lengths[1] && GameCore.lengths[2] < GameCore.lengths[1] && GameCore.lengths[3] < GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameCore.lengths[0] < GameCore.lengths[2] && GameCore.lengths[1] < GameCore.lengths[2] && GameCore.lengths[3] < GameCore.lengths[2]) {
                        winnerIndex = 2;
                    } else if (GameCore.lengths[0] < GameCore.lengths[3] && GameCore.lengths[1] < GameCore.lengths[3] && GameCore.lengths[2] < GameCore.lengths[3]) {
                        winnerIndex = 3;
                    } else {
                        winnerIndex = -1;
                    }
                } else {
                    winnerIndex = -1;
                }
                break;
            case 1:
                if (GameCore.pieceCount == 2) {
                    if (GameCore.lengths[0] > GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameCore.lengths[0] < GameCore.lengths[1]) {
                        winnerIndex = 0;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameCore.pieceCount == 3) {
                    if (GameCore.lengths[0] < GameCore.lengths[1] && GameCore.lengths[0] < GameCore.lengths[2]) {
                        winnerIndex = 0;
                    } else if (GameCore.lengths[0] > GameCore.lengths[1] && GameCore.lengths[2] > GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameCore.lengths[0] > GameCore.lengths[2] && GameCore.lengths[1] > GameCore.lengths[2]) {
                        winnerIndex = 2;
                    } else {
                        winnerIndex = -1;
                    }
                } else if (GameCore.pieceCount == 4) {
                    if (GameCore.lengths[0] < GameCore.lengths[1] && GameCore.lengths[0] < GameCore.lengths[2] && GameCore.lengths[0] < GameCore.lengths[3]) {
                        winnerIndex = 0;
                    } else if (GameCore.lengths[0] > GameCore.lengths[1] && GameCore.lengths[2] > GameCore.lengths[1] && GameCore.lengths[3] > GameCore.lengths[1]) {
                        winnerIndex = 1;
                    } else if (GameCore.lengths[0] > GameCore.lengths[2] && GameCore.lengths[1] > GameCore.lengths[2] && GameCore.lengths[3] > GameCore.lengths[2]) {
                        winnerIndex = 2;
                    } else if (GameCore.lengths[0] > GameCore.lengths[3] && GameCore.lengths[1] > GameCore.lengths[3] && GameCore.lengths[2] > GameCore.lengths[3]) {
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

        GameCore.winner = winnerIndex;
        GameCore.cells[0].x = 15 + GameCore.dx[startIndex] * 15;
        GameCore.cells[0].y = 65 + GameCore.dy[startIndex] * 15;
        // Cell 0 sits on a 7-by-7 grid of 15-pixel steps whose origin is (15, 65); the type comes
        // from its grid coordinates, recovered by undoing that mapping.
        GameCore.cells[0].type = resolveMove((GameCore.cells[0].x - 15) / 15, (GameCore.cells[0].y - 65) / 15);
        // Cell 1 mirrors cell 0 through the grid centre (6 - d). With dx = 1 and dy = 2, cell 0 is
        // at (30, 95) and cell 1 at (90, 125). pieceCount must be at least 2 or this index fails.
        GameCore.cells[1].x = 15 + (6 - GameCore.dx[startIndex]) * 15;
        GameCore.cells[1].y = 65 + (6 - GameCore.dy[startIndex]) * 15;
        GameCore.cells[1].type = resolveMove((GameCore.cells[1].x - 15) / 15, (GameCore.cells[1].y - 65) / 15);
        if (GameCore.pieceCount == 3) {
            // A third piece takes the corner mirrored on x only, and a fourth (line 120) takes the
            // corner mirrored on y only.
            GameCore.cells[2].x = 15 + (6 - GameCore.dx[startIndex]) * 15;
            GameCore.cells[2].y = 65 + GameCore.dy[startIndex] * 15;
            GameCore.cells[2].type = resolveMove((GameCore.cells[2].x - 15) / 15, (GameCore.cells[2].y - 65) / 15);
            GameCore.scoreLow = 50;
            GameCore.scoreHigh = 70;
        } else if (GameCore.pieceCount == 4) {
            GameCore.cells[2].x = 15 + (6 - GameCore.dx[startIndex]) * 15;
            GameCore.cells[2].y = 65 + GameCore.dy[startIndex] * 15;
            GameCore.cells[2].type = resolveMove((GameCore.cells[2].x - 15) / 15, (GameCore.cells[2].y - 65) / 15);
            GameCore.cells[3].x = 15 + GameCore.dx[startIndex] * 15;
            GameCore.cells[3].y = 65 + (6 - GameCore.dy[startIndex]) * 15;
            GameCore.cells[3].type = resolveMove((GameCore.cells[3].x - 15) / 15, (GameCore.cells[3].y - 65) / 15);
            GameCore.scoreLow = 30;
            GameCore.scoreHigh = 60;
        } else {
            GameCore.scoreLow = 75;
            GameCore.scoreHigh = 90;
        }

        for (int index = 0; index < GameCore.pieceCount; ++index) {
            GameCore.cells[index].startX = GameCore.cells[index].x;
            GameCore.cells[index].startY = GameCore.cells[index].y;
            int originX = GameCore.cells[index].x;
            int originY = GameCore.cells[index].y;
            // phase moves from -1 to 0 once the paths start being built.
            GameCore.phase = 0;
            // The fourth int of each entry is never written here, so it stays 0.
            GameCore.paths[index] = new int[GameCore.lengths[index] << 2];
            // each entry takes four ints: x, y and direction, laid out 15 pixels apart from the start cell
            switch (GameCore.cells[index].type) {
                case 0:
                    for (int segment = 0; segment < GameCore.lengths[index]; segment++) {
                        GameCore.paths[index][segment << 2] = originX;
                        GameCore.paths[index][(segment << 2) + 1] = originY + segment * 15;
                        GameCore.paths[index][(segment << 2) + 2] = 0;
                    }
                    break;
                case 1:
                    for (int segment = 0; segment < GameCore.lengths[index]; segment++) {
                        GameCore.paths[index][segment << 2] = originX;
                        GameCore.paths[index][(segment << 2) + 1] = originY - segment * 15;
                        GameCore.paths[index][(segment << 2) + 2] = 1;
                    }
                    break;
                case 2:
                    for (int segment = 0; segment < GameCore.lengths[index]; segment++) {
                        GameCore.paths[index][segment << 2] = originX + segment * 15;
                        GameCore.paths[index][(segment << 2) + 1] = originY;
                        GameCore.paths[index][(segment << 2) + 2] = 2;
                    }
                    break;
                case 3:
                    for (int segment = 0; segment < GameCore.lengths[index]; segment++) {
                        GameCore.paths[index][segment << 2] = originX - segment * 15;
                        GameCore.paths[index][(segment << 2) + 1] = originY;
                        GameCore.paths[index][(segment << 2) + 2] = 3;
                    }
                    break;
                default:
                    break;
            }
        }

        GameCore.stage = 1;
        GameCore.elapsed = 0L;
        ActionControl.reset();
        if (GameCore.level == 2) {
            // Level data loads only after stage and elapsed are reset.
            initLevelData();
        }
    }

    public static String formatDate(int yearIndex, int monthIndex, int dayIndex) {
        Calendar.getInstance(TimeZone.getDefault());
        String year = String.valueOf(GameCore.yearFor(GameCore.monthLengths, yearIndex));
        // The stored month is zero-based, so 1 is added before display. Month and day are padded
        // to two digits.
        String month = String.valueOf(GameCore.monthLengths[monthIndex] + 1);
        String day = String.valueOf(GameCore.monthLengths[dayIndex]);
        if (month.length() < 2) {
            month = "0" + month;
        }

        if (day.length() < 2) {
            day = "0" + day;
        }

        String pattern = GameCore.text(602);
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
        if (GameCore.roll < 33) {
            for (slot = GameCore.randomInt(0, 12); slot == GameCore.lastSlot; slot = GameCore.randomInt(0, 12)) {
            }
        } else if (GameCore.roll < 66) {
            for (slot = 12 + GameCore.randomInt(0, 11); slot == GameCore.lastSlot; slot = 12 + GameCore.randomInt(0, 11)) {
            }
        } else {
            for (slot = 12 + 11 + GameCore.randomInt(0, 10); slot == GameCore.lastSlot; slot = 12 + 11 + GameCore.randomInt(0, 10)) {
            }
        }

        GameCore.lastSlot = slot;
        GameCore.bonusIndex = -1;
        GameCore.records = BoardSetup.readRecord(GameCore.recordData, GameCore.recordOffset, GameCore.lastSlot);
        // each record is 18 bytes: nine 2-byte values
        GameCore.table = new int[GameCore.records.length / 18][14];

        for (int row = 0; row < GameCore.table.length; ++row) {
            GameCore.table[row][0] = readShort(GameCore.records, offset);
            offset += 2;
            // Stored coordinates are halved, and y is shifted up 30. A raw 200 becomes column 1 =
            // 100 or column 2 = 70.
            GameCore.table[row][1] = readShort(GameCore.records, offset) / 2;
            offset += 2;
            GameCore.table[row][2] = readShort(GameCore.records, offset) / 2 - 30;
            offset += 2;
            // Column 3 marks the bonus row. Columns 4-8 take the five record values and columns
            // 9-13 start at 0.
            GameCore.table[row][3] = 0;

            for (int column = 0; column < 5; ++column) {
                GameCore.table[row][column + 4] = readShort(GameCore.records, offset);
                offset += 2;
                GameCore.table[row][column + 9] = 0;
            }

            int bonusFlag = readShort(GameCore.records, offset);
            offset += 2;
            // If several records carry the flag, the last one becomes bonusIndex. If none do,
            // bonusIndex stays -1.
            if (bonusFlag == 1) {
                GameCore.bonusIndex = row;
                GameCore.table[GameCore.bonusIndex][3] = 1;
            }
        }

        GameCore.elapsed = 0L;
    }

    public static void resetRound() {
        GameCore.round = 0;
        GameCore.busy = false;
        // The sprite is released only while the game is active. The pending screen is set either
        // way.
        if (GameCore.active) {
            BoardSetup.releaseSprite(0, 45);
        }
        BoardSetup.setPendingScreen(25, -1);
    }

    public static void accumulateTime() {
        // Time counts only while the game is active.
        if (!GameCore.active) {
            return;
        }
        GameCore.elapsed += (long) GameCore.tickStep;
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
}
