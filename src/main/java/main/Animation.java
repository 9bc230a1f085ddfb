package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageLoader;

/**
 * One animation set: numbered sequences (actions) of timed frames, and the frames as regions of
 * one sheet image. File layout (.anim, big-endian as DataInputStream reads it):
 * short S; S times {short F; int vx, vy, v2, v3; F times {short frameId; byte duration}};
 * short D; D times {short sx, sy, w, h, dx, dy}.
 * A frame is the region (sx, sy, w, h) of the sheet, drawn with its top-left corner at (dx, dy)
 * from the anchor point and mirrored around the anchor when flipped.
 */
public class Animation {
    /** Slot in GameState.animations; load() reads /anim/<index>.anim and /anim/<index>.png. */
    public int index;
    public boolean loaded;
    /**
     * The sheet the frames are cut from. Portraits (/h_image) get it from SpriteAnimator, shared
     * animations from load().
     */
    public Image sheetImage;
    public int[] frameCounts;
    /** Four values per sequence: x and y movement per tick in pixels, then two unused. */
    public int[] sequenceVelocities;
    private short[][] frameIds;
    private byte[][] durations;
    private short[] parts;

    public void read(DataInputStream in, int id) throws IOException {
        int sequences = in.readShort();
        frameCounts = new int[sequences];
        sequenceVelocities = new int[sequences * 4];
        frameIds = new short[sequences][];
        durations = new byte[sequences][];
        for (int s = 0; s < sequences; s++) {
            int count = in.readShort();
            frameCounts[s] = count;
            for (int v = 0; v < 4; v++) {
                sequenceVelocities[s * 4 + v] = in.readInt();
            }
            frameIds[s] = new short[count];
            durations[s] = new byte[count];
            for (int f = 0; f < count; f++) {
                frameIds[s][f] = in.readShort();
                durations[s][f] = in.readByte();
            }
        }
        parts = new short[in.readShort() * 6];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = in.readShort();
        }
        loaded = true;
    }

    public void load() {
        String name = "/anim/".concat(String.valueOf(index));
        try {
            InputStream stream = getClass().getResourceAsStream(name.concat(".anim"));
            DataInputStream dis = new DataInputStream(stream);
            read(dis, index);
            dis.close();
        } catch (Exception ex) {
            System.out.println("LoadAnim:err-ID=".concat(String.valueOf(index)));
        }
        sheetImage = ImageLoader.loadImage(name.concat(".png"));
    }

    /**
     * Drops the sheet and the sequence data; the next load() reads them again.
     */
    public void unload() {
        loaded = false;
        sheetImage = null;
        frameCounts = null;
        sequenceVelocities = null;
        frameIds = null;
        durations = null;
        parts = null;
    }

    public int frameId(int seq, int i) {
        return frameIds[seq][i];
    }

    public int frameDuration(int seq, int i) {
        return durations[seq][i];
    }

    /**
     * Draws frame through GameState.graphics with (x, y) as the anchor. A frame the data does not
     * hold, such as -1, draws nothing.
     */
    public void draw(int x, int y, boolean flipX, boolean flipY, int frame) {
        if (sheetImage == null || parts == null || frame < 0 || frame * 6 >= parts.length) {
            return;
        }
        int p = frame * 6;
        int w = parts[p + 2];
        int h = parts[p + 3];
        int drawX = flipX ? x - parts[p + 4] - w : x + parts[p + 4];
        int drawY = flipY ? y - parts[p + 5] - h : y + parts[p + 5];
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipY) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        GameState.graphics.drawRegion(sheetImage, parts[p], parts[p + 1], w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
}
