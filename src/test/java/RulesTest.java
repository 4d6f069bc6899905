/*
 * Calls the game's helpers directly instead of driving screens: the little-endian save buffer,
 * splitting a data pack by its offset table, layer record sizes, month lengths and the
 * 12-to-24-hour conversion, ranged and weighted draws, text lookup and replacement, the state
 * stack and the 25-play unlock. The state stack and unlock tests share a one-time setup that
 * reaches the main menu and stops the canvas, so from then on the test thread calls frame()
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The rules the jobs rest on, called directly: save buffer, data packs, layer records, dates, draws, texts, state stack, unlock. */
public class RulesTest extends GameTestBase {

    @Test
    public void theSaveBufferIsLittleEndianAsTheFirstCommitReadsIt() {
        // Bytes 0 to 3 take the two shorts and bytes 4 to 7 the int, so one 16-byte buffer is
        // enough.
        byte[] data = new byte[16];
        // -256 is 0xff00: little-endian puts its low byte 0x00 first and its high byte 0xff
        // second.
        GameState.writeShort(data, 0, (short) -256);
        assertEquals(0x00, data[0]);
        assertEquals((byte) 0xff, data[1]);
        // The byte pair is read back sign-extended, so 0xff00 returns as -256 and not as 65280.
        assertEquals(-256, GameLogic.readShort(data, 0));
        GameState.writeShort(data, 2, (short) 0x1234);
        assertEquals(0x34, data[2]);
        assertEquals(0x1234, GameLogic.readShort(data, 2));
        // Each value tests a different sign bit: a positive value with high bits set, a negative,
        // the sign bit of the low half, and the smallest int.
        int[] ints = {0x1234abcd, -2, 0x8000, Integer.MIN_VALUE};
        for (int i = 0; i < ints.length; i++) {
            GameState.writeInt(data, 4, ints[i]);
            assertEquals(ints[i], GameState.readInt(data, 4));
        }
        // 0x00018000 is stored as the bytes 00 80 01 00, so the short at 4 is 0x8000 (-32768) and
        // the short at 6 is 1.
        GameState.writeInt(data, 4, 0x00018000);
        assertEquals((short) 0x8000, GameState.readShort(data, 4));
        assertEquals(1, GameLogic.readShort(data, 6));
    }

    @Test
    public void theShippedPacksSplitIntoTheirChunksAndAMissingFileGivesNone() {
        // Each byte holds its own index, so a chunk's first byte shows where it starts; the 6-byte
        // head is 2 + 2 * 2 for two offsets.
        byte[] data = new byte[6 + 25];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // With offsets 10 and 25, chunk 1 runs from 6 + 10 to 6 + 25: 15 bytes whose first byte is
        // 16.
        byte[] chunk = BoardSetup.extractChunk(new int[] {10, 25}, data, 1);
        assertEquals(15, chunk.length);
        assertEquals(16, chunk[0]);
        assertEquals(6, BoardSetup.extractChunk(new int[] {10, 25}, data, 0)[0]);
        // For each shipped pack, the count, the 2-byte offsets and the chunks add up to the file's
        // length, so the chunks tile it with no gap; an index one past the last gives an empty
        // array.
        int[] files = {2, 3, 5};
        for (int f = 0; f < files.length; f++) {
            GameState.loadDataFile(files[f]);
            int count = GameState.dataOffsets.length;
            int total = 2 + 2 * count;
            for (int i = 0; i < count; i++) {
                total += GameState.readResource(i).length;
            }
            assertEquals("file " + files[f], GameState.dataFile.length, total);
            assertEquals(0, GameState.readResource(count).length);
        }
        // A path that does not load leaves no chunks, and reading one then gives an empty array.
        GameState.loadDataFile("/missing");
        assertEquals(0, GameState.readResource(0).length);
    }

    @Test
    public void everyLayerRecordOfDataFile3IsReadWhereTheSizingPassCountedIt() {
        GameState.loadDataFile(3);
        assertEquals(GameState.spriteData.length, GameState.dataOffsets.length);
        for (int set = 0; set < GameState.dataOffsets.length; set++) {
            BoardSetup.loadSprites(set, false);
            for (int f = 0; f < GameState.spriteData[set].length; f++) {
                short[] record = GameState.spriteData[set][f];
                // paramCount gives the field count of a record type; a record is that many fields
                // plus 5.
                int weight = BoardSetup.paramCount(record[0]);
                assertTrue("set " + set + " record " + f + " type " + record[0], weight > 0);
                assertEquals(5 + weight, record.length);
                assertEquals(5 + weight, GameState.spriteFrames[set][f].length);
            }
        }
        // A record whose fields are not read (0xc9: 9 bytes after its 8-byte header) is passed
        // over whole, so the record after it (0xd0, one byte) is read where it starts.
        short[][] data0 = GameState.spriteData[0];
        // Set 0's arrays are kept here and restored after the hand-built pack has been read.
        short[][] frames0 = GameState.spriteFrames[0];
        // The pack holds a count of 1 and an offset of 26, then a 0xc9 record of 17 bytes and a
        // 0xd0 record of 9 bytes whose byte 8 becomes field 5.
        byte[] pack = new byte[4 + 17 + 9];
        pack[0] = 1;
        pack[2] = 26;
        pack[4] = (byte) 0xc9;
        pack[4 + 17] = (byte) 0xd0;
        pack[4 + 17 + 8] = 7;
        GameState.loadDataFile("/missing");
        GameState.dataFile = pack;
        GameState.dataOffsets = new int[] {26};
        GameState.spriteFrames[0] = null;
        BoardSetup.loadSprites(0, false);
        assertEquals(0xd0, GameState.spriteData[0][1][0]);
        assertEquals(7, GameState.spriteData[0][1][5]);
        // Set 0 and pack 3 are restored so that later tests see the shipped data.
        GameState.spriteData[0] = data0;
        GameState.spriteFrames[0] = frames0;
        GameState.loadDataFile(3);
    }

    @Test
    public void monthLengthsFollowTheCalendarAndLeapYears() {
        // 2023 is not a leap year, so February has 28 days.
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        for (int m = 1; m <= 12; m++) {
            assertEquals("month " + m, days[m - 1], BoardSetup.daysInMonth(2023, m));
        }
        // Years divisible by 4 are leap years, and so are those divisible by 400, but 1900
        // (divisible by 100 only) is not.
        assertEquals(29, BoardSetup.daysInMonth(2024, 2));
        assertEquals(29, BoardSetup.daysInMonth(2000, 2));
        assertEquals(28, BoardSetup.daysInMonth(1900, 2));
        // An hour of 0 to 11 with its AM or PM gives 0 to 23: 0 AM is 0, 0 PM is 12, 11 PM is 23.
        assertEquals(0, ActionControl.combineHour(0, Calendar.AM));
        assertEquals(12, ActionControl.combineHour(0, Calendar.PM));
        assertEquals(23, ActionControl.combineHour(11, Calendar.PM));
    }

    @Test
    public void drawsStayInTheirRangeAndFollowTheWeights() {
        boolean[] seen = new boolean[10];
        for (int i = 0; i < 400; i++) {
            // The upper bound is excluded, so only 3, 4 and 5 come out; 400 draws make both ends
            // near certain.
            int r = GameState.randomInt(3, 6);
            assertTrue(r >= 3 && r < 6);
            seen[r] = true;
        }
        assertTrue(seen[3] && seen[5]);
        BoardSetup.allocBuffers(3);
        // Id 1 gets weight 0 and ids 2 and 9 weight 10 each, so only 2 and 9 may be drawn.
        GameLogic.addSegment(1, 0);
        GameLogic.addSegment(2, 10);
        GameLogic.addSegment(9, 10);
        seen = new boolean[10];
        for (int i = 0; i < 400; i++) {
            seen[ActionControl.pickWeighted()] = true;
        }
        assertFalse(seen[1]);
        assertTrue(seen[2] && seen[9]);
        // Cleared so that no later draw sees these segments.
        BoardSetup.clearSegments();
        // 39's boards of levels 33 to 65 (mode 2) each draw their special group.
        ActionControl.loadSheet(0, 68);
        seen = new boolean[10];
        for (int i = 0; i < 30; i++) {
            GameLogic.setupBoard(40);
            seen[GameState.specialGroup] = true;
        }
        assertTrue(seen[1] || seen[2]);
    }

    @Test
    public void textsAbsentPrintAsNullAndOnlyTheFirstMarkIsReplaced() {
        // With no text resource, a lookup gives null, and the formatted counter prints as the
        // literal "null".
        assertEquals(null, GameState.getText(616));
        assertEquals("null", GameLogic.formatCounter(12050));
        // Only the first mark is replaced; a string with no mark comes back unchanged, and a mark
        // at the very end is still found.
        assertEquals("a1b[I]", BoardSetup.replaceFirst("a[I]b[I]", "[I]", "1"));
        assertEquals("ab", BoardSetup.replaceFirst("ab", "[I]", "1"));
        assertEquals("a1", BoardSetup.replaceFirst("a[I]", "[I]", "1"));
    }

    @Test
    public void pushedScreensComeBackOffTheStateStack() throws Exception {
        atMenuWithFramesRunByTheTest();
        int top = GameState.stateStackTop;
        // One frame handles the event: it clears the pending action and pushes the main menu (2)
        // under message state 68.
        ActionControl.postEvent(994, 0);
        GameState.frame();
        assertEquals(0, GameState.pendingActionType);
        assertEquals(68, GameState.state);
        assertEquals(top + 1, GameState.stateStackTop);
        assertEquals(2, GameState.stateStack[top]);
        assertEquals(2, GameState.previousState);
        // Returns the state under the top without popping it, as the unchanged state and depth
        // show.
        assertEquals(2, BoardSetup.paintScreenBelow());
        assertEquals(68, GameState.state);
        assertEquals(top + 1, GameState.stateStackTop);
        // The next frame pops back to 2 and records 68 as the previous state.
        BoardSetup.setPendingMode();
        GameState.frame();
        assertEquals(2, GameState.state);
        assertEquals(top, GameState.stateStackTop);
        assertEquals(68, GameState.previousState);
        ActionControl.postEvent(994, 0);
        GameState.frame();
        // Moving to state 2 this way leaves the pushed entry on the stack, so the depth stays one
        // higher.
        BoardSetup.queueAction(2);
        GameState.frame();
        assertEquals(2, GameState.state);
        assertEquals(top + 1, GameState.stateStackTop);
        assertEquals(2, GameState.stateStack[top + 1]);
    }

    @Test
    public void unpaidAGameIsUnlockedOnceAt25Plays() throws Exception {
        atMenuWithFramesRunByTheTest();
        // The play count of entry 3 (evaluateResult counts them at 1189).
        GameState.writeInt(GameState.saveData, 1189 + 12, 24);
        // Entry 3's play count is an int at 1189 + 3 * 4; at 24 plays the unlock is refused and
        // code 1003 is not stored.
        assertFalse(GameLogic.tryUnlockAchievement(3));
        assertFalse(BoardSetup.containsCode(1003));
        GameState.writeInt(GameState.saveData, 1189 + 12, 25);
        assertTrue(GameLogic.tryUnlockAchievement(3));
        assertTrue(BoardSetup.containsCode(1003));
        // A second call at 25 plays returns false, so the unlock happens only once.
        assertFalse(GameLogic.tryUnlockAchievement(3));
    }

    /**
     * Static, so the first test that needs the stopped game reaches the main menu and stops the
     * canvas, and any later test in this class reuses that state.
     */
    private static boolean stopped;

    private static void atMenuWithFramesRunByTheTest() throws Exception {
        if (!stopped) {
            stopped = true;
            toMainMenu();
            // The test thread runs the frames from here on.
            ((GameState) Platform.canvas).stop();
            // Waits five frame periods after the stop, so that no canvas frame overlaps the test's
            // own frame() calls.
            Thread.sleep(5 * GameState.FRAME_MS);
        }
    }
}
