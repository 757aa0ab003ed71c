/**
 * Grid cell with a byte row and column, a short position and cost, and a parent link that starts
 * as the cell itself.
 */
public final class Cell2 {
    public byte row = 0;
    public byte col = 0;
    public short x = 0;
    public short y = 0;
    public short cost = 0;
    public Cell2 parent = null;

    public Cell2(byte row, byte col) {
        this.row = row;
        this.col = col;
        this.parent = this;
    }
}
