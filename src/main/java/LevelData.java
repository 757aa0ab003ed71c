/*
 * Loads one level description from a resource and serves it through getters. The constructor
 * reads, in fixed order, a chain of length-prefixed encoded strings plus four flag bytes. It
 * parses some of those strings as integers, then splits the last data string at '|' into segments
 * that it records as start and end offsets. Caption, subtitle and options are cut into lines by
 * the static wrapText, which breaks at a separator character or when the text grows wider than a
 * pixel limit in a given Font. An IOException ends reading silently, leaving the fields not yet
 * read at their defaults.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Only the constructor assigns the fields and no setters exist, so an instance does not change
 * after loading.
 */
public final class LevelData {
    private String title;
    private String description;
    private String options;
    private boolean visible;
    private boolean locked;
    private boolean looping;
    private boolean hidden;
    private int maxCount;
    private int minCount;
    private int delay;
    private int count;
    private String footer;
    private byte segmentCount;
    private String rawData;     // segments indexed by parallel start/end offset arrays
    /**
     * For segment k, startIndices[k] and endIndices[k] are inclusive char offsets into rawData; an
     * empty segment has its end one less than its start.
     */
    private short[] startIndices;
    private short[] endIndices;

    public LevelData(String path) {
        try {
            // path.getClass() is String's class, so the lookup goes through it; a path beginning
            // with '/' is resolved from the resource root.
            InputStream rawStream = path.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(rawStream);
            // Each string's length is a big-endian 16-bit count of bytes, not chars: the bytes
            // 0x00, 0x0A give 10 bytes, which decode to 5 chars, so the count must be even.
            int titleLength = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            // Each char is stored as two bytes: high byte shifted by +7,
            // low byte shifted by -9.
            byte[] titleBytes = new byte[titleLength];
            stream.readFully(titleBytes);
            StringBuffer titleBuf = new StringBuffer();
            for (int i = 0; i < titleLength; i += 2) {
                // Shift binds looser than the arithmetic, so the char is ((b0 - 7) << 8) + ((b1 +
                // 9) & 0xff); for example the bytes 7 and 56 give high 0 and low 65, which is 'A'.
                titleBuf.append((char) ((titleBytes[i] - 7 << 8) + (titleBytes[i + 1] + 9 & 0xff)));
            }
            title = new String(titleBuf);
            int descLength = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] descBytes = new byte[descLength];
            stream.readFully(descBytes);
            StringBuffer descBuf = new StringBuffer();
            for (int i = 0; i < descLength; i += 2) {
                descBuf.append((char) ((descBytes[i] - 7 << 8) + (descBytes[i + 1] + 9 & 0xff)));
            }
            description = new String(descBuf);

            // options is not read yet at this point, so this never runs.
            if (options != null) {
                getOption(0).compareTo("1");
            }

            // Only a byte equal to 1 reads as true; 0, 2 or any other value gives false.
            visible = stream.readUnsignedByte() == 1;
            locked = stream.readUnsignedByte() == 1;
            looping = stream.readUnsignedByte() == 1;
            hidden = stream.readUnsignedByte() == 1;

            int maxStrLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] maxBytes = new byte[maxStrLen];
            stream.readFully(maxBytes);
            StringBuffer maxBuf = new StringBuffer();
            for (int i = 0; i < maxStrLen; i += 2) {
                maxBuf.append((char) ((maxBytes[i] - 7 << 8) + (maxBytes[i + 1] + 9 & 0xff)));
            }
            String maxStr = new String(maxBuf);
            // An empty string leaves maxCount at 0; otherwise the text must be a decimal integer
            // for parseInt.
            if (!maxStr.equals("")) {
                maxCount = Integer.parseInt(maxStr);
            }

            int minStrLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] minBytes = new byte[minStrLen];
            stream.readFully(minBytes);
            StringBuffer minBuf = new StringBuffer();
            for (int i = 0; i < minStrLen; i += 2) {
                minBuf.append((char) ((minBytes[i] - 7 << 8) + (minBytes[i + 1] + 9 & 0xff)));
            }
            String minStr = new String(minBuf);
            if (!minStr.equals("")) {
                minCount = Integer.parseInt(minStr);
            }

            int captionLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] captionBytes = new byte[captionLen];
            stream.readFully(captionBytes);
            StringBuffer captionBuf = new StringBuffer();
            for (int i = 0; i < captionLen; i += 2) {
                captionBuf.append((char) ((captionBytes[i] - 7 << 8) + (captionBytes[i + 1] + 9 & 0xff)));
            }
            caption = new String(captionBuf);
            // captionLine keeps only the first line from wrapText, which is the caption up to its
            // first '\n' unless the small font passes 1000 pixels first.
            if (!caption.equals("") && caption != null) {
                captionLine = wrapText(caption, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
            }

            int subLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] subBytes = new byte[subLen];
            stream.readFully(subBytes);
            StringBuffer subBuf = new StringBuffer();
            for (int i = 0; i < subLen; i += 2) {
                subBuf.append((char) ((subBytes[i] - 7 << 8) + (subBytes[i + 1] + 9 & 0xff)));
            }
            subtitle = new String(subBuf);
            if (!subtitle.equals("") && subtitle != null) {
                subtitleLine = wrapText(subtitle, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
            }

            int optionLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] optBytes = new byte[optionLen];
            stream.readFully(optBytes);
            StringBuffer optBuf = new StringBuffer();
            for (int i = 0; i < optionLen; i += 2) {
                optBuf.append((char) ((optBytes[i] - 7 << 8) + (optBytes[i + 1] + 9 & 0xff)));
            }
            // options is stored whole, and getOption splits it again on every call.
            options = new String(optBuf);

            int delayLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] delayBytes = new byte[delayLen];
            stream.readFully(delayBytes);
            StringBuffer delayBuf = new StringBuffer();
            for (int i = 0; i < delayLen; i += 2) {
                delayBuf.append((char) ((delayBytes[i] - 7 << 8) + (delayBytes[i + 1] + 9 & 0xff)));
            }
            String delayStr = new String(delayBuf);
            if (!delayStr.equals("")) {
                delay = Integer.parseInt(delayStr);
            }

            int countLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] countBytes = new byte[countLen];
            stream.readFully(countBytes);
            StringBuffer countBuf = new StringBuffer();
            for (int i = 0; i < countLen; i += 2) {
                countBuf.append((char) ((countBytes[i] - 7 << 8) + (countBytes[i + 1] + 9 & 0xff)));
            }
            String countStr = new String(countBuf);
            if (!countStr.equals("")) {
                count = Integer.parseInt(countStr);
            }

            int footerLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            byte[] footerBytes = new byte[footerLen];
            stream.readFully(footerBytes);
            StringBuffer footerBuf = new StringBuffer();
            for (int i = 0; i < footerLen; i += 2) {
                footerBuf.append((char) ((footerBytes[i] - 7 << 8) + (footerBytes[i + 1] + 9 & 0xff)));
            }
            footer = new String(footerBuf);

            // segmentCount is read as a signed byte, so it holds at most 127.
            segmentCount = stream.readByte();
            // The data length is read before the offset arrays are sized, and the data bytes come
            // after both.
            int dataLen = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            // Indexing invariant: segmentCount+1 slots per pair array.
            startIndices = new short[segmentCount + 1];
            endIndices = new short[segmentCount + 1];
            byte[] dataBytes = new byte[dataLen];
            stream.readFully(dataBytes);
            StringBuffer dataBuf = new StringBuffer();
            for (int i = 0; i < dataLen; i += 2) {
                dataBuf.append((char) ((dataBytes[i] - 7 << 8) + (dataBytes[i + 1] + 9 & 0xff)));
            }
            rawData = new String(dataBuf);

            byte segmentIdx = 0;
            short lastBar = -1;
            // Two bytes make one char, so a data length of 8 bytes gives 4 chars to scan.
            int totalChars = dataLen >> 1;
            for (short i = 0; i < totalChars; i++) {
                // Each '|' closes the segment that began after the previous bar: for "ab|c" the
                // bar at 2 gives segment 0 the range 0..1.
                if (dataBuf.charAt(i) == '|') {
                    startIndices[segmentIdx] = (short) (lastBar + 1);
                    endIndices[segmentIdx] = (short) (i - 1);
                    segmentIdx++;
                    lastBar = i;
                }
            }
            // The text after the last bar becomes the final segment: "c" at 3..3 in the example,
            // or the whole string when there is no bar. This means the data may hold at most
            // segmentCount bars.
            startIndices[segmentIdx] = (short) (lastBar + 1);
            endIndices[segmentIdx] = (short) ((dataLen >> 1) - 1);
            stream.close();
        } catch (IOException e) {
        }
    }

    public final int getCount() {
        return count;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * This splits the caption again and returns its second line, so the caption must break into at
     * least two lines.
     */
    public final String getSecondLine(int index) {
        String[] wrapped = wrapText(caption, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return wrapped[1];
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final int getMinCount() {
        return minCount;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final int getDelay() {
        return delay;
    }

    public final String getTitle() {
        return title;
    }

    public final String getCaptionLine() {
        return captionLine;
    }

    public final String getSubtitleLine() {
        return subtitleLine;
    }

    /**
     * end is inclusive, hence the +1: the range 0..1 in "ab|c" yields "ab".
     */
    public final String getSegment(int i) {
        return rawData.substring(startIndices[i], endIndices[i] + 1);
    }

    /**
     * Returns the i-th '\n'-separated line of options; the options text needs at least i+1 lines.
     */
    public final String getOption(int i) {
        String[] parts = wrapText(options, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return parts[i];
    }

    /**
     * Builds the lines one at a time. From start, it extends a candidate line until it meets the
     * separator or the text would get too wide, adds that line, and moves start past it. "ab\ncd"
     * with '\n' yields ["ab", "cd"], and empty text yields an empty array.
     */
    public static String[] wrapText(String text, int width, Font font, char separator) {
        Vector wrapped = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            // A separator at a line start adds an empty line, so "a\n\nb" yields "a", "", "b".
            if (text.charAt(start) == separator) {
                wrapped.addElement("");
                start++;
                continue;
            }

            boolean filled = false;
            int offset = 1;
            // offset begins at 1, so the first char is always taken even if it alone is wider than
            // width, and each pass makes progress.
            for (; start + offset < length; offset++) {
                if (text.charAt(start + offset) == separator) {
                    wrapped.addElement(text.substring(start, start + offset));
                    start = start + offset + 1;
                    filled = true;
                    break;
                }
                // This measures offset+1 chars starting at start; if they are too wide, the first
                // offset chars form the line and the overflowing char begins the next one.
                if (font.charsWidth(text.toCharArray(), start, offset + 1) > width) {
                    wrapped.addElement(text.substring(start, start + offset));
                    start = start + offset;
                    filled = true;
                    break;
                }
            }
            // With no separator or overflow left, the rest is the last line; a trailing separator
            // therefore adds no empty line at the end.
            if (!filled) {
                wrapped.addElement(text.substring(start));
                break;
            }
        }
        // Copy the lines into an array.
        String[] result = new String[wrapped.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) wrapped.elementAt(i);
        }
        return result;
    }

    /**
     * captionLine and subtitleLine hold the first wrapped lines that the constructor computes
     * once.
     */
    private String caption;
    private String subtitle;
    private String captionLine;
    private String subtitleLine;
}
