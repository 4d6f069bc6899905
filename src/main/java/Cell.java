/** One element of an ActionControl pool: a typed object on the board with a position and a frame. */
final class Cell {

    int type;
    int x;
    int y;
    int kind;
    int count;
    int frameA;
    int frameB;
    int startX;
    int startY;
    int sheet;
    int frame;
    int phase;

    Cell() {
    }

    /** Sets the type and the four values in the order the pool hands them out (see ActionControl.allocate). */
    void set(int type, int x, int y, int kind, int count) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.count = count;
        startX = x;
        startY = y;
    }

    void setPhase(int phase) {
        this.phase = phase;
    }

    /** The frame of sheet sheet that shows this cell. */
    void setFrame(int sheet, int frame) {
        this.sheet = sheet;
        this.frame = frame;
    }
}
