/*
 * Loads a layered tile map from a resource, keeps its tilesets in GameCanvas's shared image cache
 * with reference counts, and draws it through an off-screen buffer that wraps around at its edges.
 * load reads the header, image list and run-length encoded layers, then sizes the buffer at least
 * one tile larger than the screen. draw eases the camera toward GameCanvas.cameraX and cameraY,
 * writes the result back, repaints only the tile rows and columns that came into view, and copies
 * the buffer to the screen in up to four pieces. unload releases the layers and lowers the image
 * counts, and getCollision reads a blocking bit from layer 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public  byte tileW = 0;

    
    public  byte tileH = 0;

    /**
     * Map size in tiles; tiles arrays are indexed [layer][row][column], rows first.
     */
    public  short mapCols = 0;

    /** Hang trong Bản Đồ Table*/
    public  short mapRows = 0;

    public  byte layerCount = 0;

    /**
     * Holds the off-screen ring buffer, viewW by viewH, that tiles are painted into; the tilesets
     * themselves are in images.
     */
    public  Image tileset = null;

    /**
     * Buffer size: the smallest multiple of the tile size that is at least one tile larger than
     * the screen.
     */
    public  short viewW = 0;

    public  short viewH = 0;

    public  Graphics graphics = null;

    /**
     * Each code holds the tile number in bits 3-10, two flip bits in bits 0 and 1 and the blocking
     * bit in bit 2; -1 is an empty cell.
     */
    public  short[][][] tiles = null;

    /** Ảnh lưới Trong Bản Đó */
    public  String[] imageNames = null;

    /** Tên bản đồ */
    public  String mapName = "";

    /** Các Cột Và hàng Mảng Ảnh*/
    public  short[] tileCounts = null;

    /** Quản Lí Mảng Ảnh */
    public  Image[] images = null;
    /**
     * Set when the whole visible tile range must be repainted; load and map edges set it, and draw
     * clears it after repainting.
     */
    boolean dirty;
           /* Bắt đầu Cắt vẽ Ảnh Theo x ,Y */
    int drawX1;
    /**
     * drawX1, drawY1, drawX2 and drawY2 hold the tile range last painted into the buffer, which
     * draw compares with the new range.
     */
    int drawY1;
     /* Kết Thúc Cắt vẽ Ảnh Theo x ,Y  */
    int drawX2;
    int drawY2;

    /* Camera onto the tileDraw surface */
    int camX;

    /**
     * camX and camY are the eased camera in map pixels; draw writes their negation back to
     * GameCanvas.cameraX and cameraY.
     */
    int camY;

    /* Target scroll position - set this to scroll/jump the map */
    private int targetX;

    /**
     * Recomputed on every draw from GameCanvas.cameraX and cameraY, so a value set here directly
     * does not last.
     */
    private int targetY;

    /**
     * Pixels the camera moves toward the target per draw call.
     */
    private int scrollSpeed = 8;

    private int minCamX;

    /**
     * Holds the map width in pixels; draw subtracts the screen width and one to get the right-hand
     * camera bound.
     */
    private int maxCamX;

    private int mapPixelH;

    /**
     * Lowest camera y that still shows the bottom row: map height minus screen height minus one,
     * raised to 0 for short maps.
     */
    private int maxCamY;

    /**
     * Makes the next draw jump straight to the target instead of scrolling.
     */
    boolean firstFrame = true;

    public TileMap() {
    }

    /**
     * Returns true once the whole map is read and the buffer built; an IOException prints a
     * message and returns false. The stream holds tile width and height as bytes, columns and rows
     * as shorts, a UTF name, an image count byte with that many UTF names, a layer count byte,
     * then each layer's run data.
     */
    public final boolean load(String mapPath) {
        try {
            InputStream stream = "".getClass().getResourceAsStream(mapPath);
            DataInputStream dataStream = new DataInputStream(stream);
            this.tileW = dataStream.readByte();
            this.tileH = dataStream.readByte();
            this.mapCols = dataStream.readShort();
            this.mapRows = dataStream.readShort();
            this.mapName = dataStream.readUTF();

            this.imageNames = new String[dataStream.readByte()];
            for (int n = 0; n < this.imageNames.length; n++) {
                this.imageNames[n] = dataStream.readUTF();
            }
            this.tileCounts = new short[this.imageNames.length];
            this.images = new Image[this.imageNames.length];
            for (int n = 0; n < this.imageNames.length; n++) {

                // Images are shared through GameCanvas.instance.cache by name, with a Byte count
                // in refCounts; a newly loaded image starts at 1 and each later map using it adds
                // 1, which unload takes back.
                if (!GameCanvas.instance.cache.containsKey(this.imageNames[n])) {
                    Image img = GameCanvas.loadImage("/" + this.imageNames[n]);
                    GameCanvas.instance.cache.put(this.imageNames[n], img);
                    this.images[n] = img;
                    // Tiles per image row: a 256-pixel-wide tileset with 16-pixel tiles gives 16,
                    // which redrawRegion uses to find a tile's source position.
                    this.tileCounts[n] = (short)(img.getWidth() / this.tileW);
                    Byte re = new Byte((byte) 1);
                    GameCanvas.instance.refCounts.put(this.imageNames[n], re);
                } else {
                    Image img = (Image) GameCanvas.instance.cache.get(this.imageNames[n]);
                    this.images[n] = img;
                    this.tileCounts[n] = (short)(img.getWidth() / this.tileW);
                    byte count = ((Byte) GameCanvas.instance.refCounts.get(this.imageNames[n])).byteValue();
                    count++;
                    Byte r = new Byte(count);
                    GameCanvas.instance.refCounts.put(this.imageNames[n], r);
                }

            }
            this.layerCount = dataStream.readByte();
            // Layer i is drawn from images[i], so the image list and the layers line up by index.
            this.tiles = new short[(int)this.layerCount][][];
            for (int i = 0; i < this.layerCount; i++) {
                this.tiles[i] = new short[(int)this.mapRows][(int)this.mapCols];
                this.readLayer(i, dataStream);
            }
            dataStream.close();
            // Rounds the screen down to whole tiles and adds one tile: a 170-pixel screen with
            // 16-pixel tiles gives 160+16 = 176, still under 186, so the check below raises it to
            // 192.
            this.viewW = (short)(GameCanvas.screenWidth / this.tileW * this.tileW + this.tileW);
            this.viewH = (short)(GameCanvas.screenHeight / this.tileH * this.tileH + this.tileH);
            if (this.viewW < GameCanvas.screenWidth + this.tileW) {
                this.viewW += this.tileW;
            }
            if (this.viewH < GameCanvas.screenHeight + this.tileH) {
                this.viewH += this.tileH;
            }
            System.out.println(this.viewW + "," + this.viewH);
            this.tileset = Image.createImage(this.viewW, this.viewH);
            this.graphics = this.tileset.getGraphics();
            // dirty and firstFrame make the first draw paint the whole visible range and snap the
            // camera to its target.
            this.dirty = true;
            this.firstFrame = true;
            this.minCamX = 0;
            this.maxCamX = this.mapCols * this.tileW;
            this.maxCamY = 0;
            this.mapPixelH = this.mapRows * this.tileH;
            // Example: 40 rows of 16 pixels on a 320-pixel screen give 640-320-1 = 319.
            this.maxCamY = this.mapPixelH - GameCanvas.screenHeight - 1;
            this.maxCamY = Math.max(0, this.maxCamY);
            return true;
        }
        catch (IOException e) {
            System.out.println("Load Map:" + mapPath + "  Err");
            /** Nạp Bản Đồ lỗi */
        }
       return false;
    }

    /**
     * Must follow a successful load, since tiles, imageNames, images and tileCounts are used
     * without null checks.
     */
    public final void unload() {
       this.tileset = null;
        for (int i = 0; i < this.tiles.length; i++) {
            this.tiles[i] = null;
        }
       this.tiles = null;
        for (int j = 0; j < this.imageNames.length; j++) {
            byte count = 0;
            if (GameCanvas.instance.refCounts.containsKey(this.imageNames[j])) {
                count = (byte) (((Byte) GameCanvas.instance.refCounts.get(this.imageNames[j])).byteValue() - 1);
            }
            // At zero or below, or with no count recorded, the image leaves the cache: two maps
            // sharing a tileset take its count from 2 to 1, then from 1 to 0, and the second
            // unload removes it.
            if (count <= 0) {
               /** Bộ Nhớ Cache Tiles map */
                GameCanvas.instance.cache.remove(this.imageNames[j]);
                GameCanvas.instance.refCounts.remove(this.imageNames[j]);
            } else {
                Byte temp = new Byte(count);
                GameCanvas.instance.refCounts.put(this.imageNames[j], temp);
            }
           this.images[j] = null;
           /** Mang Chưũa Số Cột Hàng Trong Bản Đó */
           this.tileCounts[j] = 0;
        }
       this.images = null;
       this.tileCounts = null;
    }

    /**
     * Eases the camera, repaints what came into view in the buffer, then copies a screen-sized
     * window from the buffer to g. It also rewrites GameCanvas.cameraX and cameraY, so drawing
     * done after it sees the eased camera.
     */
    public final void draw(Graphics g) {
        // cameraX holds the negated camera position, so negating it gives map pixels.
        this.targetX = -GameCanvas.cameraX;
        this.targetY = -GameCanvas.cameraY;
        this.targetX = GameCanvas.clamp(this.targetX, 0, this.maxCamX - GameCanvas.screenWidth - 1);
        this.targetY = GameCanvas.clamp(this.targetY, 0, this.maxCamY);
        // Moves at most scrollSpeed pixels per call and stops on the target: from 0 toward 20 it
        // goes 8, 16, 20.
        if (this.camX < this.targetX) {

            this.camX += this.scrollSpeed;
            if (this.camX > this.targetX) {
                this.camX = this.targetX;
           
            }
        }
        if (this.camX > this.targetX) {
            this.camX -= this.scrollSpeed;
            if (this.camX < this.targetX) {
                this.camX = this.targetX;
            }
        }
        if (this.camY < this.targetY) {
            this.camY += this.scrollSpeed;
            if (this.camY > this.targetY) {
                this.camY = this.targetY;
            }
        }
        if (this.camY > this.targetY) {
            this.camY -= this.scrollSpeed;
            if (this.camY < this.targetY) {
                this.camY = this.targetY;
            }
        }
        // Comes after the easing so the first frame after load shows the target position directly.
        if (this.firstFrame) {
            this.camX = this.targetX;
            this.camY = this.targetY;
            this.firstFrame = false;
        }
        /** Toa Do Tọa Độ Theo X,Y */
        GameCanvas.cameraX = (short)(-this.camX);

        GameCanvas.cameraY = (short)(-this.camY);

        // Tính Toán Tọa Độ Ô
        int x1 = this.camX >> 4;

        int y1 = this.camY >> 4;

        int x2 = this.camX + GameCanvas.screenWidth >> 4;

        int y2 = this.camY + GameCanvas.screenHeight >> 4;

        // Clamping at a map edge marks the buffer dirty, so that frame repaints the whole visible
        // range.
        if (x2 >= this.mapCols) {
            x2 = this.mapCols - 1;
            this.dirty = true;
        }
        if (y2 >= this.mapRows) {
            y2 = this.mapRows - 1;
            this.dirty = true;
        }
        if (x1 < 0) {
            x1 = 0;
            this.dirty = true;
        }
        if (y1 < 0) {
            y1 = 0;
            this.dirty = true;
        }
        if (this.dirty) {
            this.dirty = false;
           /** Vẽ Tile Game */
            this.redrawRegion(x1, y1, x2, y2);
            this.drawX1 = x1;
            this.drawY1 = y1;
            this.drawX2 = x2;
            this.drawY2 = y2;
        } else {
            // Only columns that came into view are painted: range 2..17 moving to 3..18 repaints
            // column 18, and 3..18 moving back to 2..17 repaints column 2.
            if (this.drawX1 != x1 || this.drawX2 != x2) {
                int xmin;
                int xmax;

                if (this.drawX1 < x1 || this.drawX2 < x2) {
                    xmin = this.drawX2 + 1;

                    xmax = x2;
                } else {
                    xmin = x1;

                    xmax = this.drawX1 - 1;
                }
                this.redrawRegion(xmin, y1, xmax, y2);
                this.drawX1 = x1;
                this.drawX2 = x2;
            }
           /** vôi tô theo Tọa Độ Ở Y */
            if (this.drawY1 != y1 || this.drawY2 != y2) {
                int ymin;
                int ymax;

                // Rows are handled the same way, over the new full column range x1..x2, after the
                // columns are updated.
                if (this.drawY1 < y1 || this.drawY2 < y2) {
                    ymin = this.drawY2 + 1;

                    ymax = y2;
                } else {
                    ymin = y1;

                    ymax = this.drawY1 - 1;
                }
               /** Vẽ Tile Game */
                this.redrawRegion(x1, ymin, x2, ymax);
                this.drawY1 = y1;
                this.drawY2 = y2;
            }
        }
        // The buffer wraps, so the screen window starts at the camera position modulo the buffer
        // size.
        int dx = this.camX % this.viewW;
        int dy = this.camY % this.viewH;

        int dx2 = (this.camX + GameCanvas.screenWidth) % this.viewW;
        int dy2 = (this.camY + GameCanvas.screenHeight) % this.viewH;
        int ScreenWidth = GameCanvas.screenWidth;

        // When the right edge modulo viewW lies past the left edge the window does not wrap across
        // x; otherwise it is split. Example: viewW 256, a 240-pixel screen and camX 100 give dx
        // 100 and dx2 84, so buffer columns 100..255 go to screen x 0 and 0..83 go to screen x
        // 156.
        if (dx2 > dx) {
            if (dy2 > dy) {
               /** vẽ Ảnh Map */
               this.drawImagePart(g, dx, dy, ScreenWidth, GameCanvas.screenHeight, 0, 0);
            } else {
               /** Vẽ Ảnh Map */
               this.drawImagePart(g, dx, dy, ScreenWidth, GameCanvas.screenHeight - dy2, 0, 0);
               this.drawImagePart(g, dx, 0, ScreenWidth, dy2, 0, 0 + GameCanvas.screenHeight - dy2);
            }
        } else if (dy2 > dy) {
           // Wrap across x only: two pieces side by side.
           this.drawImagePart(g, dx, dy, ScreenWidth - dx2, GameCanvas.screenHeight, 0, 0);
           this.drawImagePart(g, 0, dy, dx2, GameCanvas.screenHeight, ScreenWidth - dx2, 0);
        } else {
           // Wrap on both axes: four pieces, one from each buffer corner.
           this.drawImagePart(g, dx, dy, ScreenWidth - dx2, GameCanvas.screenHeight - dy2, 0, 0);
           this.drawImagePart(g, dx, 0, ScreenWidth - dx2, dy2, 0, 0 + GameCanvas.screenHeight - dy2);
           this.drawImagePart(g, 0, dy, dx2, GameCanvas.screenHeight - dy2, ScreenWidth - dx2, 0);
           /**  Vẽ Ảnh Map  */
           this.drawImagePart(g, 0, 0, dx2, dy2, ScreenWidth - dx2, 0 + GameCanvas.screenHeight - dy2);
        }
    }

    /**
     * Reads a short count of runs, then that many shorts, each with a run length in bits 11-15, a
     * tile number in bits 3-10 and flag bits 0-2. Cells fill row by row from the top left; an
     * IOException is printed and the rest of the layer stays as read.
     */
    private void readLayer(int idx, DataInputStream f) {
        try {
                short n = f.readShort();
                int xx = 0;
                int yy = 0;
                for (int i = 0; i < n; i++) {
                short tempd = f.readShort();
                // Example: code 0x0829 gives run 1, tile number 5 and flags 001, so the stored
                // value is 5<<3|1 = 41.
                short t = (short)(tempd >> 3 & '\u00ff');
                byte ff0 = (short)(tempd << 15) < 0? 1:(byte)0;
                byte ff1 = (short)(tempd << 14) < 0? 1:(byte)0;
                byte ff2 = (short)(tempd <<13) < 0? 1:(byte)0;
                // Arithmetic shift: a code with bit 15 set gives a negative run, and the loop
                // below writes nothing for it.
                short run = (short)(tempd >> 11);
                short tile = (short)(t << 3 | ff2 << 2 | ff1 << 1 | ff0);
                // Tile number 255 marks an empty cell, stored as -1 whatever the flag bits.
                if (t == 255) {
                    tile = -1;
                }
                while (run > 0) {
                    // Reaching column mapCols starts the next row at column 0.
                    if (xx < this.mapCols) {
                        this.tiles[idx][yy][xx] = tile;
                        xx++ ;
                    } else if (xx == this.mapCols) {
                        xx = 0;
                        yy++ ;
                        this.tiles[idx][yy][xx] = tile;
                        xx++ ;
                    }
                    run--;
                }
                // The last run also writes its tile into the bottom-right cell.
                if (i == (n - 1)) {
                    this.tiles[idx][this.mapRows - 1][this.mapCols - 1] = tile;
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 for blocked and 0 for free. tx picks the row and ty the column in layer 0; an
     * index outside the map or any other exception counts as blocked, and kind 7 is never blocked.
     */
    public final short getCollision(Actor sprite, int d, int tx, int ty) {        
       if (sprite.kind == 7) {
           return 0;
       }
        try {

            // An empty cell blocks when soundOn is set, except for GameCanvas.player at difficulty
            // 0; with soundOn clear it falls through to the final return and blocks as well.
            if ((this.tiles[0][tx][ty] == -1)) {
                if (GameCanvas.soundOn) {
                    if (sprite == GameCanvas.player && GameCanvas.difficulty == 0) {
                        return 0;
                    }
                    return (short) 1;
                }
            } else {

                // Shifting left by 13 moves bit 2 into the short's sign bit: tile 44 has bit 2
                // set, gives -32768 and blocks, while tile 41 gives 8192 and is free.
                short ff0 = (short) (this.tiles[0][tx][ty] << 13);
                    if (GameCanvas.soundOn) {
                        // With soundOn set, GameCanvas.player at difficulty 0 passes every tile
                        // inside the map.
                        if (sprite == GameCanvas.player && GameCanvas.difficulty == 0) {
                           return 0;
                        }
                }
                return (ff0 >= 0) ? (short) 0 : (short) 1;
            }
        } catch (Exception e) {
        }
        return (short) 1;
    }
    
    /**
     * Paints tiles x1..x2 by y1..y2 of each layer into the buffer in layer order, so later layers
     * cover earlier ones; each tile lands at its map pixel position modulo the buffer size, where
     * draw expects it. Empty cells are skipped, leaving whatever the buffer held there.
     */
    private void redrawRegion(int x1, int y1, int x2, int y2) {
        // Buffer x of the first column; it wraps to 0 when it reaches viewW as columns advance.
        int dx = (x1 << 4) % this.viewW;
        int dx0 = dx;
        int dy = 0;
        for (int idx = 0; idx < this.layerCount; idx++) {
            for (int y = y1; y <= y2; y++) {
                // Rows past the map bottom are skipped; columns are not checked here, so x2 must
                // stay below mapCols.
                if (y < this.mapRows) {
                    dx = dx0;
                    dy = (y << 4) % this.viewH;
                    if (dy >= this.viewH) {
                        dy -= this.viewH;
                    }
                    for (int x = x1; x <= x2; x++) {
                        byte ff0;
                        byte ff1;
                        short index = this.tiles[idx][y][x];
                        if (index == (short) -1) {
                        } else {
                            short t = (short) (index >> 3);

                            ff1 = (short) (index << 14) < 0 ? 1 : (byte) 0;
                            ff0 = (short) (index << 15) < 0 ? 1 : (byte) 0;

                            // Tile numbers run left to right, then top to bottom in the layer's
                            // image: with 16 tiles per row, t 37 is row 2, column 5, at source
                            // pixels 80,32 for 16-pixel tiles.
                            int ty = t / this.tileCounts[idx];
                            int tx = t % this.tileCounts[idx];
                            int sx = tx * this.tileW;
                            int sy = ty * this.tileH;
                            try {
                                // The flip bits pick the Sprite transform: none gives 0, bit 1
                                // alone TRANS_MIRROR 2, bit 0 alone TRANS_MIRROR_ROT180 1, a
                                // vertical flip, and both TRANS_ROT180 3; anchor 0 means top left.
                                if ((ff1 == 0) && (ff0 == 0)) {
                                    drawRegion(this.graphics, this.images[idx], sx, sy, this.tileW, this.tileH, 0, dx, dy, 0);
                                } else if ((ff1 == 1) && (ff0 == 0)) {
                                    drawRegion(this.graphics, this.images[idx], sx, sy, this.tileW, this.tileH, 2, dx, dy, 0);
                                } else {
                                    if ((ff1 == 0) && (ff0 == 1)) {
                                        drawRegion(this.graphics, this.images[idx], sx, sy, this.tileW, this.tileH, 1, dx, dy, 0);
                                    } else if ((ff1 == 1) && (ff0 == 1)) {
                                        drawRegion(this.graphics, this.images[idx], sx, sy, this.tileW, this.tileH, 3, dx, dy, 0);
                                    }
                                }
                            } catch (Exception ns) {
                                // A failed tile draw prints the layer, tile number and code, then
                                // carries on with the next tile.
                                System.out.println(idx + "," + t + "," + index);
                            }
                        }
                        dx += this.tileW;
                        if (dx >= this.viewW) {
                            dx -= this.viewW;
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Passes straight to Graphics.drawRegion: r1 to r4 are the source rectangle, r5 the transform
     * and an the anchor.
     */
    public static void drawRegion(Graphics g, Image src, int r1, int r2, int r3, int r4, int r5, int dx, int dy, int an) {        
             g.drawRegion(src, r1, r2, r3, r4, r5, dx, dy, an);  
    }
    
      /*  Vẽ Theo Regint Ảnh */ 
    private void drawImagePart(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        // Copies a rectangle of the ring buffer to screen position dx,dy through
        // GameCanvas.drawImageRegion, with transform 0 and anchor 0.
        GameCanvas.drawImageRegion(g, this.tileset, sx, sy, w, h, 0, dx, dy, 0);
    }
}
