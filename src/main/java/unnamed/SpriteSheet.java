package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet containing multiple animation frames. Loads frame metadata (positions, sizes)
 * followed by the sprite sheet image itself from one data stream.
 */
public final class SpriteSheet {
    // ---- Fields ----
    public String name = null;// Name of the sprite sheet

    private Image image = null;// The loaded sprite sheet image

    private byte[] frameIds = null;// IDs of each frame
    private byte[] srcX = null;// Source X coordinates in the sprite sheet
    private byte[] srcY = null;// Source Y coordinates in the sprite sheet
    private byte[] srcWidth = null;// Width of each frame
    private byte[] srcHeight = null;// Height of each frame

    public SpriteSheet(String name) {
        this.name = name;
    }

    // ---- Rendering Methods ----
    /**
     * Draws a specific animation frame.
     *
     * @param g        Graphics context
     * @param frameId  The frame ID to draw
     * @param destX    Destination X position
     * @param destY    Destination Y position
     * @param flip     Whether to flip the frame horizontally
     * @param rotation Rotation transform index
     */
    public final void drawFrame(Graphics g, byte frameId, int destX, int destY, boolean flip, byte rotation) {
        int index = indexOf(frameId);
        if (index < 0) return;// Frame not found

        // Read frame coordinates from the packed byte arrays
        int x = GraphicsUtil.toUnsigned(srcX[index]);
        int y = GraphicsUtil.toUnsigned(srcY[index]);
        int width = GraphicsUtil.toUnsigned(srcWidth[index]);
        int height = GraphicsUtil.toUnsigned(srcHeight[index]);

        if (flip) {// Draw with horizontal flip and rotation
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so destX and destY are the frame's
            // top-left corner.
            GraphicsUtil.drawRegion(g, image, x, y, width, height, GraphicsUtil.mirrorTransform(rotation), destX, destY, 20);
        } else {// Draw with just rotation, no flip
            GraphicsUtil.drawRegion(g, image, x, y, width, height, rotation, destX, destY, 20);
        }
    }

    /**
     * Finds the index of a frame ID in the frameIds array.
     *
     * @param frameId The frame ID to search for
     * @return The index of the frame, or -1 if not found
     */
    public final int indexOf(byte frameId) {
        // Null before load or when the sheet declared no frames; drawFrame then draws nothing.
        if (this.frameIds == null) return -1;
        for (int i = 0; i < this.frameIds.length; i++) {
            // With duplicate IDs, the first matching entry wins.
            if (this.frameIds[i] == frameId) return i;
        }
        return -1;
    }

    // ---- Loading Methods ----
    /**
     * Loads frame metadata and the sprite sheet image.
     * First reads the frame data table, then the image from the same stream.
     *
     * @param stream DataInputStream containing frame metadata followed by the image
     */
    public final void load(DataInputStream stream) {

        try {
            DataInputStream in = stream;

            short frameCount;
            // Check if we have any frames to load
            if ((frameCount = GraphicsUtil.toUnsigned(in.readByte())) > 0) {
                // Allocate arrays for frame data
                this.frameIds = new byte[frameCount];
                this.srcX = new byte[frameCount];
                this.srcY = new byte[frameCount];
                this.srcWidth = new byte[frameCount];
                this.srcHeight = new byte[frameCount];

                // Read each frame's metadata
                for (int i = 0; i < frameCount; i++) {
                    // Five bytes per frame in this order; the whole table must be consumed before
                    // the image starts in the stream.
                    this.frameIds[i] = in.readByte();// Frame ID
                    this.srcX[i] = in.readByte();// Source X
                    this.srcY[i] = in.readByte();// Source Y
                    this.srcWidth[i] = in.readByte();// Width
                    this.srcHeight[i] = in.readByte();// Height
                }
            }

            // Load the sprite sheet image from the provided stream
            this.image = Image.createImage(stream);
        } catch (IOException e) {
            // On failure, the arrays filled so far are kept and image keeps its earlier value.
            e.printStackTrace();
        }
    }

    /**
     * Returns the height of the frame at the given index for values 5 and 6,
     * otherwise its width.
     *
     * @param frameId Frame index
     * @param value   Selector value
     * @return The frame size, or 0 if the index is out of range
     */
    public final int getValue(int frameId, int value) {
        if (srcWidth == null) return 0;
        // frameId here is an array index, not a value matched against frameIds.
        if (frameId < 0 || frameId >= srcWidth.length) return 0;
        switch (value) {
            case 5:
            case 6:
                return (GraphicsUtil.toUnsigned(srcHeight[frameId]));
        }
        return (GraphicsUtil.toUnsigned(srcWidth[frameId]));
    }
    public final byte[] getFrameValues() {
        // Returns the internal array itself, or null if no frames were loaded; writes to it change
        // the sheet.
        return srcWidth;
    }
}
