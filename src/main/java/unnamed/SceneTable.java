package unnamed;

/**
 * What a scene shows, from the stage table: {map id, sprite id}, the map being the N of
 * /m_image/m<N>_*.png and the sprite the actor type of the scene's first wave (0, the player,
 * when it has none).
 */
public final class SceneTable {

    public static int[] lookup(int sceneId) {
        int[] info = GameStateReset.getStageInfo(sceneId);
        return new int[]{info[0] / 100, info.length > 7 ? info[7] : 0};
    }
}
