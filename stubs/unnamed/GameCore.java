package unnamed;

/**
 * Stand-in for a reply packet of the QQ score community (see CommunityClient). status 0 means
 * OK. A ranking reply carries its rows in data as "score|nick|#|score|nick|#|". The reply to
 * request 1001 is the player's record and carries the best score in score. CommunityClient
 * also holds each kept score as one of these, with the nick in data.
 */
public final class GameCore {
    private final int status;
    private final String data;
    public int score;

    GameCore(int status, String data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
