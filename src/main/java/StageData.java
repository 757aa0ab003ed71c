/*
 * Holds one stage or animation's data: up to four short grids as layers, a layer count, tile size,
 * a flags array, image names with their Image objects and a start cell. The constructor keeps the
 * given names and leaves everything else null or zero for a loader to fill.
 */
import javax.microedition.lcdui.Image;

public final class StageData {

    public short[] flags;

    public short[][] layer0;

    public short[][] layer1;

    public short[][] layer2;

    public short[][] layer3;

    public byte layerCount;

    public byte tileSize;

    public String[] imageNames;

    public Image[] images;

    public byte startX;

    public byte startY;

    public StageData(String[] imageNames) {
        this.flags = null;
        this.layer0 = null;
        this.layer1 = null;
        this.layer2 = null;
        this.layer3 = null;
        this.layerCount = 0;
        this.tileSize = 0;
        this.imageNames = imageNames;
        this.images = null;
        this.startX = 0;
        this.startY = 0;
    }
}
