/**
 * Constant tables. Sizes follow the code that reads them; text ids are 0 (no text resource
 * exists, so every lookup answers null anyway).
 */
final class Assets {

    /** Name of each of the 25 items of the collection. */
    static final int[] itemNameIds = new int[25];
    /** Name of each mini-game slot. */
    static final int[] slotIds = new int[32];
    /** Label of each level table value. */
    static final int[] labelIndex = new int[32];
    /** Title of each option. */
    static final int[] titleIds = new int[32];
    /** Name of each character. */
    static final int[] characterNameIds = new int[32];
    /** Title of each level. */
    static final int[] titles = new int[32];

    /** Levels that are always unlocked. */
    static final int[] defaultLevels = {};
    /** Per level: { id, sheet, unlocked (1) }. */
    static final int[][] levelInfo = {};
    /** Sound ids kept loaded; higher ids are released. */
    static final int[] soundIds = {};
    /** Sheet codes kept loaded; higher codes are freed. */
    static final int[] keptSheetCodes = {};

    /** X of the 8 history points, 22 px apart, centred in 240. */
    static final int[] columnPos = { 43, 65, 87, 109, 131, 153, 175, 197 };
    /** X, y offset of the frame drawn for each of the 8 frame states. */
    static final int[] offsets = new int[16];
    /** Offset of the selection marks of each of the 4 groups. */
    static final int[] markOffsetX = new int[4];
    static final int[] markOffsetY = new int[4];
    /** Lane frames: 3 A frames, then the 3 matching B frames. */
    static final int[] laneKinds = { 0, 1, 2, 3, 4, 5 };
    /** Y of the first lane for 1 to 4 lanes 50 px apart, centred on 160. */
    static final int[] laneBases = { 160, 135, 110, 85 };
    /** The 3 step sizes of the label pairs. */
    static final int[] steps = { 1, 2, 3 };
    /** Entry size of each layer entry type (the sizes of BoardSetup.paramCount). */
    static final int[] sizeTable = new int[214];
    /**
     * 30 shape sets (10 per progress band): the shapes as x, y point lists, then a last row
     * holding the column count. Each set is two squares side by side, sharing an edge (neighbours).
     */
    static final int[][][] shapeTable = new int[30][][];

    /** The 16 text palettes (the low nibble of a text style). */
    static final int[] colors = {
        0xFFFFFF, 0x000000, 0xFFFF00, 0xFF0000, 0x00FF00, 0x0000FF, 0x00FFFF, 0xFF00FF,
        0x808080, 0xC0C0C0, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080
    };

    /**
     * State 46: hex boards, 7 rows of 6 read row by row (odd rows use 5 cells), 0 empty, 1 a tile
     * of the round's base value. A tile jumps a neighbour into an empty cell; one tile left wins.
     */
    static final int[][] hexBoards = {
        { 0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 1, 1, 0, 0, 0,  0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 1, 1, 0, 1, 0,  0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 1, 1, 0, 0, 0,  0, 0, 1, 0, 0, 0,
          0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0 }
    };

    static {
        for (int t = 0; t < sizeTable.length; t++)
            sizeTable[t] = BoardSetup.paramCount(t);
        for (int i = 0; i < shapeTable.length; i++)
            shapeTable[i] = new int[][] {
                { 0, 0, 60, 0, 60, 60, 0, 60 },
                { 60, 0, 120, 0, 120, 60, 60, 60 },
                { 2 } };
    }
}
