/*
 * Plays an Animation's frame sequences. setupAnimation uses a shared Animation from
 * GameState.animations and loads it on first use, while setup reads a private Animation from a
 * resource stream together with its sheet image. Each draw call renders the current frame and then
 * advances it, so frame durations count draw calls. setSequence restarts a sequence at its first
 * frame and can reload its velocities, mirrored by the flip flags; looped becomes true when a
 * sequence wraps and is cleared only by setSequence or reset.
 */
package main;

import java.io.DataInputStream;

import unnamed.ImageLoader;

public final class SpriteAnimator {
    private Animation anim;
    private boolean[] flipFlags = new boolean[8];
    
    private int originX, originY;
    private int currentFrame;
    private byte frameTick;
    public int sequence;
    private int frameIndex;
    private int animId;
    private int velX, velY;
    private boolean ended;
    boolean looped;

    /**
     * Clears all playback state; sequence -1 means that no sequence has been chosen yet.
     */
    private void reset() {
        anim = null;
        originY = originX = 0;
        velY = velX = 0;
        for (int i = 0; i < flipFlags.length; i++) {
            flipFlags[i] = false;
        }
        currentFrame = 0;
        frameTick = 0;
        sequence = -1;
        animId = frameIndex = 0;
        ended = false;
        looped = false;
    }

    final void setupAnimation(int animIndex, int startSeq) {
        this.reset();
        animId = animIndex;
        if (!GameState.animations[animId].loaded) {
            GameState.animations[animId].load();
        }
        anim = GameState.animations[animId];
        sequence = startSeq;
        flipFlags[0] = false;
        // The origin's y is the screen bottom, and drawAtOffset subtracts y from it, so a positive
        // offset moves the sprite up.
        originY = GameCanvas.screenHeight;
        this.setSequence(sequence, true);
    }

    final void setup(int resId, int seq, boolean flip) {
        this.reset();
        
        anim = new Animation();
        try {
            // On a read error only a message is printed, and setup still loads the sheet image and
            // selects the sequence.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/h_image/".concat(String.valueOf(resId)).concat(".anim")));
            anim.read(dis, resId);
            dis.close();
        } catch (Exception ex) {
            System.out.println("LoadAnim:err-ID=".concat(String.valueOf(resId)));
        }
        anim.sheetImage = ImageLoader.loadImage("/h_image/head".concat(String.valueOf(resId)).concat(".png"));
        
        animId = resId;
        sequence = seq;
        flipFlags[0] = flip;
        
        // A flipped sprite is anchored at the right screen edge, otherwise at the left edge.
        originX = flip ? GameCanvas.screenWidth : 0;
        originY = GameCanvas.screenHeight;
        
        this.setSequence(sequence, true);
    }

    final void drawAtOffset(int x, int y) {
        anim.draw(originX + x, originY - y, flipFlags[0], flipFlags[1], currentFrame);
        this.advanceFrame(false);
    }

    final void drawAt(int x, int y) {
        anim.draw(x, y, flipFlags[0], flipFlags[1], currentFrame);
        this.advanceFrame(false);
    }

    /**
     * Returns the frame to draw, stepping to the next frame once frameTick reaches that frame's
     * duration. With a duration of 3, ticks 1 and 2 keep the frame, and tick 3 moves on and resets
     * the count to 0. A currentFrame of -1 or a negative frameTick stops advancing.
     */
    private int advanceFrame(boolean ignored) {
        if (currentFrame == -1) {
            return -1;
        }
        if (frameTick < 0) {
            return -1;
        }
        frameTick++;
        
        // Check if current frame duration has elapsed
        if (frameTick < anim.frameDuration(sequence, frameIndex)) {
            return currentFrame;
        }
        
        frameIndex++;
        
        // Check if looping
        if (frameIndex >= anim.frameCounts[sequence]) {
            frameIndex = 0;
            looped = true;
        }
        
        currentFrame = anim.frameId(sequence, frameIndex);
        frameTick = 0;
        
        return currentFrame;
    }

    final boolean hasLooped() {
        return looped;
    }

    final void setSequence(int newSeq, boolean resetVelocity) {
        looped = false;
        sequence = newSeq;
        frameTick = 0;
        frameIndex = 0;
        
        currentFrame = anim.frameId(sequence, frameIndex);
        ended = false;
        
        if (resetVelocity) {
            // sequenceVelocities holds four values per sequence, and entries 0 and 1 are the x and
            // y velocities; each is negated when its flip flag is set.
            velX = anim.sequenceVelocities[(sequence << 2) + 0];
            if (flipFlags[0]) {
                velX = -velX;
            }
            velY = anim.sequenceVelocities[(sequence << 2) + 1];
            if (flipFlags[1]) {
                velY = -velY;
            }
        }
    }
}
