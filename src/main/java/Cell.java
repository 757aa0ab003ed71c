/**
 * Holds a cell's origin and size, both starting at -1, a frame index and count, an active flag and
 * a short grid; the three-argument constructor sets only the origin.
 */
public final class Cell {

   public  short originX = -1;   
   
   public  short originY = -1;

    public  short sizeX = -1;
    
    /** Kích thước Ô theo toạ độ Y */
    public  short sizeY = -1;

    public  byte frameIndex = 0;

    public  byte frameCount = 0;

    public  boolean active = false;

    public  short[][] grid = null;

    public Cell(short sizeX, short sizeY) {
    }

    public Cell(short size, short x, short y) {
        this.originX = x;
        this.originY = y;
    }
}
