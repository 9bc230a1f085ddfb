package main;

/**
 * An actor of the intro and the attribute preview, with two game-wide flags: cleared is the
 * one-shot of the revive offer (ChapterState), resetRequested is raised by a game reset.
 */
public class Stage extends BossState {
    public static boolean cleared;
    public static boolean resetRequested;
}
