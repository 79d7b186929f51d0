/*
 * Describes one sprite sheet. readFrom parses its file name, frame count, cell size, flag byte and
 * a small color table from a stream, and turns the flag nibbles into a transform mode 0..7.
 * loadImage then fetches the image through the Level loader and derives the grid's columns and
 * rows, so readFrom must run before it, and loadImage before paintFrame can draw. paintFrame maps
 * a logical frame through mapIndex to an atlas cell and passes that region to
 * GraphicsUtil.drawRegion. drawOutlinedText is a separate text helper, and lookupAlpha searches
 * the color table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Supplies the image in loadImage. Only the Level constructor sets it.
     */
    public Level loader;
    public String fileName;
    public Image image;
    public int reserved;
    public int frameCount;
    public int cellWidth;
    public int cellHeight;
    public int transform;          // transform index 0..7
    public int flags;              // raw byte: bits 0..3 flip, bits 4..7 rotation
    public String maskName;
    public byte[] colorMap;        // 3 bytes per entry
    /**
     * Set by loadImage, and used by mapIndex and paintFrame as the grid width in cells.
     */
    public int columns;
    public int rows;

    public Sprite() {
    }

    // Draws the text with a one-pixel outline in outlineColor around it.
    public static void drawOutlinedText(Graphics g, int outlineColor, int textColor, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // The four offset copies go first so that the final pass in textColor covers the middle.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Resets every field, leaving maskName as an empty string, then stores the Level used for
     * image loading.
     */
    public Sprite(Level outer) {
        loader = null;
        fileName = null;
        image = null;
        reserved = 0;
        frameCount = 0;
        cellWidth = 0;
        cellHeight = 0;
        transform = 0;
        flags = 0;
        maskName = "";
        colorMap = null;
        columns = 0;
        rows = 0;
        loader = outer;
    }

    // Maps the logical frame index to an atlas cell and draws it with the sprite's transform.
    public void paintFrame(Graphics g, int index, int alpha, int offsetX, int offsetY)
    {
        if(image == null)
        {
            return;
        }
        int frame;
        // A converted value of 255, or one at or past frameCount, draws nothing.
        if((frame = GraphicsUtil.toUnsigned(index)) == 255 || frame >= frameCount)
        {
            return;
        }
        int j = columns;
        int cell = mapIndex(frame, transform);
        // For transforms 4..7, mapIndex lays cells out with rows entries per line, so the cell is
        // split by rows instead of columns.
        if(transform == 5 || transform == 6 || transform == 7 || transform == 4)
        {
            j = rows;
        }
        // Column x is the cell column times 16, the same fixed width loadImage divides by. For
        // example, cell = 5 with j = 4 gives column 1, so x = 16.
        int srcX = cell % j << 4;
        int srcY = cell / j * cellHeight;
        try
        {
            GraphicsUtil.drawRegion(g, image, srcX, srcY, cellWidth, cellHeight, transform, offsetX, offsetY, 36);
        }
        catch(Exception exception)
        {
            // Prints the transform, mapped cell, original index, rows and divisor, then skips the
            // frame.
            System.out.println(new StringBuffer().append("transofrm == ").append(transform).append(", index == ").append(cell).append(", oldIndex == ").append(index).append(", row:").append(rows).append(", column:").append(j).toString());
        }
    }

    /**
     * Turns frame i, counted row by row in a grid columns wide, into a cell index for transform j.
     * Case 1 reverses the row order, 2 reverses within a row, 3 does both, 4 and 5 transpose, and
     * 6 and 7 transpose with reversals. Any other j returns i unchanged. Example: columns 4, rows
     * 3, case 3, i = 1 gives (3-0-1)*4 + (4-1-1) = 10.
     */
    public int mapIndex(int i, int j)
    {
        switch(j)
        {
            default:
                break;

            case 0:
                return i;

            case 4:
            case 5:
                return i % columns * rows + i / columns;

            case 1:
                return (rows - 1 - i / columns) * columns + i % columns;

            case 6:
                return i % columns * rows + (rows - 1 - i / columns);

            case 2:
                return (i / columns) * columns + (columns - 1 - i % columns);

            case 3:
                return (rows - i / columns - 1) * columns + (columns - 1 - i % columns);

            case 7:
                return rows * (columns - 1 - i % columns) + (rows - 1 - i / columns);
        }
        return i;
    }

    // Reads file name, frame count, cell size, flags byte (low nibble: flip, high nibble: rotation),
    // mask file name, then a count of two-byte color entries.
    public void readFrom(DataInputStream stream)
            throws IOException
        {
            int mode;
            fileName = stream.readUTF();
            // The count is read as an unsigned byte, so it stays within 0..255.
            frameCount = GraphicsUtil.toUnsigned(stream.readByte());
            cellWidth = stream.readShort();
            cellHeight = stream.readShort();
            flags = stream.readByte();
            int flip = flags & 0x0F;
            int rotation = (flags >> 4) & 0x0F;
            // The flip sets a base mode, and a rotation of 1, 2 or 4 replaces it. Any other
            // rotation keeps the base. Example: flags 0x12 has flip 2 and rotation 1, which gives
            // mode 7.
            switch (flip) {
                case 1:
                    mode = 1;
                    switch (rotation) {
                        case 1:
                            mode = 4;
                            break;
                        case 2:
                            mode = 2;
                            break;
                        case 4:
                            mode = 7;
                            break;
                    }
                    break;
                case 2:
                    mode = 2;
                    switch (rotation) {
                        case 1:
                            mode = 7;
                            break;
                        case 2:
                            mode = 1;
                            break;
                        case 4:
                            mode = 4;
                            break;
                    }
                    break;
                default:
                    mode = 0;
                    switch (rotation) {
                        case 1:
                            mode = 5;
                            break;
                        case 2:
                            mode = 3;
                            break;
                        case 4:
                            mode = 6;
                            break;
                    }
            }
            this.transform = mode;
            maskName = stream.readUTF();
            int colorEntries = GraphicsUtil.toUnsigned(stream.readByte());
            if (colorEntries > 0) {
                // Each entry takes two stream bytes plus a zeroed third byte. With a count of 0,
                // colorMap keeps its previous value.
                colorMap = new byte[colorEntries * 3];
                for (int i = 0; i < colorEntries; i++) {
                    colorMap[i * 3 + 0] = stream.readByte();
                    colorMap[i * 3 + 1] = stream.readByte();
                    colorMap[i * 3 + 2] = 0;
                }
            }
        }

    // Loads the image and derives the atlas grid; rotated sheets swap width and height.
    public void loadImage(ResourceArchive pak) {
        image = loader.loadImage(fileName, maskName, pak);
        if (image != null) {
            int rotation = (flags >> 4) & 0x0F;
            // Example: a 64x48 image with cellHeight 16 and no rotation gives 4 columns and 3
            // rows. With rotation 1 or 4 it gives 3 columns and 4 rows.
            if (rotation == 1 || rotation == 4) {
                columns = image.getHeight() / 16;
                rows = image.getWidth() / cellHeight;
                return;
            }
            columns = image.getWidth() / 16;
            rows = image.getHeight() / cellHeight;
        }
    }

    public void releaseImage() {
        // paintFrame then returns at once until loadImage runs again.
        image = null;
    }

    /**
     * Scans the table in steps of three and compares the first byte of each entry, as a signed
     * value, with colorIndex. It returns that entry's second byte, or 0 when there is no table or
     * no match.
     */
    public byte lookupAlpha(int colorIndex) {
        if (colorMap == null || colorMap.length < 3) return 0;
        for (int i = 0; i < colorMap.length; i += 3) {
            if ((int) colorMap[i] == colorIndex) {
                return colorMap[i + 1];
            }
        }
        return 0;
    }

}
