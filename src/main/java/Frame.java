/*
 * Holds one kind's animation data as read from frames.bin and draws its frames from a sheet image.
 * The constructor reads the kind's sequences, then its velocity entries, then its frames, in the
 * order the data writer emits them. draw places a frame's rectangle around an origin and mirrors
 * it when flipped.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One kind's animation set: its sequences, velocities, frame boxes and how each frame is cut from the kind's sheet.
 */
public final class Frame {
    /**
     * 8 shorts a frame: box 0 (the body) then box 1 (the mouth), each left, top, right, bottom around the origin.
     */
    short[] boxes;
    /**
     * A sequence's entry in velocities.
     */
    byte[] dirs;
    /**
     * 4 values an entry: x, y, alternate and unused, in fixed point.
     */
    int[] velocities;
    /**
     * Steps in each sequence.
     */
    int[] stepCounts;
    /**
     * Per sequence, 2 bytes a step: frame << 5 | duration.
     */
    byte[][] frameData;
    /**
     * draw's image argument indexes this array.
     */
    Image[] cache;
    /**
     * 6 shorts a frame: source x, y, width and height in the sheet, then the drawn rectangle's top-left relative to
     * the origin, with the art facing left.
     */
    private short[] rects;

    /**
     * The stream must be at this kind's first byte, and afterwards it is at the next kind's first
     * byte, so kinds must be read in order.
     */
    Frame(DataInputStream in) throws IOException {
        int seqCount = in.readUnsignedByte();
        dirs = new byte[seqCount];
        stepCounts = new int[seqCount];
        frameData = new byte[seqCount][];
        for (int i = 0; i < seqCount; i++) {
            dirs[i] = in.readByte();
            stepCounts[i] = in.readUnsignedByte();
            // Two bytes per step.
            frameData[i] = new byte[stepCounts[i] << 1];
            in.readFully(frameData[i]);
        }
        // Each entry is four shorts, so the count is shifted left by 2.
        velocities = new int[in.readUnsignedByte() << 2];
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = in.readShort();
        }
        int frameCount = in.readUnsignedByte();
        boxes = new short[frameCount << 3];
        rects = new short[frameCount * 6];
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 8; j++) {
                boxes[(i << 3) + j] = in.readShort();
            }
            for (int j = 0; j < 6; j++) {
                rects[i * 6 + j] = in.readShort();
            }
        }
    }

    /**
     * Draws the frame with its origin at x, y of the view. hFlip mirrors around the origin, as Sprite mirrors the
     * boxes.
     */
    void draw(int image, int frame, int x, int y, boolean hFlip, boolean vFlip) {
        int base = frame * 6;
        int width = rects[base + 2];
        int height = rects[base + 3];
        // Mirroring moves the rectangle to the other side of the origin. Left -6 with width 12 at
        // x 100 draws from 94 either way, but left -12 with width 4 draws from 88 unflipped and
        // from 108 flipped.
        int left = hFlip ? x - rects[base + 4] - width : x + rects[base + 4];
        int top = vFlip ? y - rects[base + 5] - height : y + rects[base + 5];
        int transform;
        if (hFlip) {
            // Flipping both ways is a 180 degree turn; a vertical flip alone is a mirror turned by
            // 180 degrees.
            transform = vFlip ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else {
            transform = vFlip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        Game.screenGraphics.drawRegion(cache[image], rects[base], rects[base + 1], width, height, transform, left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
