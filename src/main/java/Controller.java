/**
 * Grid path finder for an actor on GameCanvas.tileMap. findPath searches the four-neighbour grid
 * breadth first and fills path with Cell2 nodes from the goal back to the start, both included,
 * so the next step is at size() - 2. A cell is free when the map does not block it for the mover
 * and findSpriteAt finds no actor on it.
 */
public final class Controller {

    public ObjectList path = new ObjectList();

    public byte targetRow;

    public byte targetCol;

    private Actor mover;

    private byte startRow;

    private byte startCol;

    public Controller(Actor mover, int startRow, int startCol, int goalRow, int goalCol) {
        this.mover = mover;
        this.startRow = (byte) startRow;
        this.startCol = (byte) startCol;
        this.targetRow = (byte) goalRow;
        this.targetCol = (byte) goalCol;
    }

    /**
     * Returns whether a route exists. directional is handed to findSpriteAt, so with false the
     * player's own cell does not block.
     */
    public final boolean findPath(boolean directional) {
        TileMap map = GameCanvas.tileMap;
        int rows = map.mapRows;
        int cols = map.mapCols;
        path.clear();
        Cell2[][] seen = new Cell2[rows][cols];
        ObjectList open = new ObjectList();
        Cell2 start = new Cell2(startRow, startCol);
        seen[startRow][startCol] = start;
        open.add(start);
        int[] dr = {-1, 1, 0, 0};
        int[] dc = {0, 0, -1, 1};
        for (int n = 0; n < open.size(); n++) {
            Cell2 cell = (Cell2) open.get(n);
            if (cell.row == targetRow && cell.col == targetCol) {
                while (cell.parent != cell) {
                    path.add(cell);
                    cell = cell.parent;
                }
                path.add(cell);
                return true;
            }
            for (int d = 0; d < 4; d++) {
                int r = cell.row + dr[d];
                int c = cell.col + dc[d];
                if (r < 0 || c < 0 || r >= rows || c >= cols || seen[r][c] != null) {
                    continue;
                }
                if (map.getCollision(mover, 0, r, c) == 1
                        || GameCanvas.instance.findSpriteAt(mover, r, c, directional) != null) {
                    continue;
                }
                Cell2 next = new Cell2((byte) r, (byte) c);
                next.parent = cell;
                next.cost = (short) (cell.cost + 1);
                seen[r][c] = next;
                open.add(next);
            }
        }
        return false;
    }
}
