/**
 * The user (players[0] of a session) or a rival.
 */
public final class Player {

    public int score() {
        return this.points;
    }

    public int itemCount1;
    public int itemCount2;
    public int itemCount3;
    public int stat1;
    public int stat2;
    public int stat3;
    public int stat4;
    public int stat5;
    public boolean specialDone;
    int cell;
    int points;
}
