/*
 * Runs one level. start copies the level's goals from DataTables, lays out Board and the players
 * from Maps, and may restore a checkpoint. Each update call either shows the level's hint once, or
 * counts time down, moves the user in the held direction and the rivals every second frame, and
 * calls end when time runs out or an exit entity is collected. Collecting a checkpoint entity
 * snapshots time, grid and every player's counters into the static checkpoint, which save and load
 * carry in record 2 and continueGame restores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played (level GameCanvas.slotLevel). Phase 0: the hint is still to be shown,
 * 1: the hint screen is up, 2: play.
 */
public final class GameSession {

    public static void init() {
        // Each update takes 50 * frameTicks = 150 ms off timeLeft.
        frameTicks = 3;
    }

    public GameSession(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The session then waits paused until resumeRequested is set, unless it resumes at once.
     */
    public void start(boolean fromCheckpoint, boolean resume) {
        this.level = GameCanvas.slotLevel;
        this.itemGoal1 = DataTables.itemGoals[this.level][0];
        this.itemGoal2 = DataTables.itemGoals[this.level][1];
        this.itemGoal3 = DataTables.itemGoals[this.level][2];
        this.statGoal1 = DataTables.statGoals[this.level][0];
        this.statGoal2 = DataTables.statGoals[this.level][1];
        this.statGoal3 = DataTables.statGoals[this.level][2];
        this.statGoal4 = DataTables.statGoals[this.level][3];
        this.statGoal5 = DataTables.statGoals[this.level][4];
        this.scoreGoal = DataTables.scoreGoal[this.level];
        this.specialGoal = DataTables.specialGoal[this.level];
        this.noRetry = DataTables.noRetry[this.level];
        // beginLevel clears paused, so pausing has to come after it.
        this.beginLevel(fromCheckpoint);
        this.paused = true;
        if (resume) {
            this.continueGame();
        }

    }

    /**
     * Lays the level out anew; unless fromCheckpoint, a hint not yet shown in this run comes first.
     */
    public void beginLevel(boolean fromCheckpoint) {
        // Board.cells must already be a 72-byte array; Board.init provides one.
        System.arraycopy(Maps.grids[this.level], 0, Board.cells, 0, 72);
        this.players = new Player[Maps.starts[this.level].length];

        for (int n = 0; n < this.players.length; ++n) {
            this.players[n] = new Player();
            this.players[n].cell = Maps.starts[this.level][n];
        }

        // Seconds to milliseconds: a limit of 60 gives 60000.
        this.timeLeft = DataTables.timeLimit[this.level] * 1000;
        this.finished = false;
        this.paused = false;
        this.direction = 0;
        this.frame = 0;
        // Example: a level with an empty hint text, or one whose hint was already shown, goes
        // straight to phase 2.
        this.phase = !fromCheckpoint && GameCanvas.lookupText(this.level, 0).length() > 0 && !Progress.hintShown[this.level] ? 0 : 2;
    }

    /**
     * Restores the checkpoint when it belongs to this level, and plays at once.
     */
    public void continueGame() {
        // Byte 0 of a snapshot is its level, so a checkpoint from another level is ignored and
        // play starts fresh.
        if (checkpoint != null && checkpoint[0] == this.level) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(checkpoint));

            try {
                // Skips the level byte already checked above.
                in.readByte();
                this.timeLeft = in.readInt();
                in.readFully(Board.cells);

                // Reads back in snapshot's order. The player count comes from this level's starts,
                // so it matches the count that was saved. A failed read keeps whatever fields were
                // restored before it.
                for (int n = 0; n < this.players.length; ++n) {
                    Player player = this.players[n];
                    player.cell = in.readByte();
                    player.points = in.readInt();
                    player.itemCount1 = in.readByte();
                    player.itemCount2 = in.readByte();
                    player.itemCount3 = in.readByte();
                    player.stat1 = in.readByte();
                    player.stat2 = in.readByte();
                    player.stat3 = in.readByte();
                    player.stat4 = in.readByte();
                    player.stat5 = in.readByte();
                }
            } catch (Exception ignored) {
            }
        }

        this.phase = 2;
        this.paused = false;
    }

    private byte[] snapshot() {
        // 200 is only the initial capacity; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(200);
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte(this.level);
            out.writeInt(this.timeLeft);
            out.write(Board.cells);

            for (int n = 0; n < this.players.length; ++n) {
                Player player = this.players[n];
                out.writeByte(player.cell);
                out.writeInt(player.points);
                out.writeByte(player.itemCount1);
                out.writeByte(player.itemCount2);
                out.writeByte(player.itemCount3);
                out.writeByte(player.stat1);
                out.writeByte(player.stat2);
                out.writeByte(player.stat3);
                out.writeByte(player.stat4);
                out.writeByte(player.stat5);
            }
        } catch (Exception ignored) {
        }

        return bytes.toByteArray();
    }

    public void update() {
        // The request is consumed once and clears the pause.
        if (this.resumeRequested) {
            this.resumeRequested = false;
            this.paused = false;
        }

        if (this.paused || this.finished) {
            return;
        }

        if (this.phase == 0) {
            // Marked before the screen is built, so the hint appears at most once per level in a
            // run.
            Progress.hintShown[this.level] = true;
            this.hint = new Screen(4, 28, 120, 104, 2105440);
            this.hint.addLines((byte) 2, FontRenderer.wrap(GameCanvas.lookupText(this.level, 0), 100, 0));
            this.hint.leftSoftKey = new MenuItem((byte) 3, GameCanvas.images[12]);
            // Command 7 is the one GameCanvas handles to close the hint.
            this.hint.leftSoftKey.command = 7;
            this.hint.id = -1;
            this.hint.listener = this.canvas;
            this.hint.layout();
            this.canvas.screen = this.hint;
            this.phase = 1;
            return;
        }

        // GameCanvas's command 7 closes the hint; the pause screen may have dropped it instead
        if (this.phase == 1 && this.canvas.screen == this.hint) {
            return;
        }

        this.phase = 2;
        // The time limit shrinks even on frames where nothing moves.
        this.timeLeft -= 50 * frameTicks;
        if (this.direction != 0) {
            // Action 0 means no key is held, so the user does not step.
            this.step(this.players[0], this.direction);
        }

        // rivals step every second frame toward the nearest item
        if (!this.finished && ++this.frame % 2 == 0) {
            for (int n = 1; n < this.players.length; ++n) {
                this.step(this.players[n], this.towardNearestItem(this.players[n]));
            }
        }

        // A step above may already have ended the level through an exit, so end must not run
        // twice.
        if (!this.finished && this.timeLeft <= 0) {
            this.timeLeft = 0;
            this.end();
        }

    }

    // the user takes whatever it steps on, a rival only items
    private void step(Player player, int action) {
        // Actions 4 up, 5 down, 6 left, 7 right. Example: cell 15 (column 7, row 1) with action 7
        // gives column 8, so the player does not move.
        int col = player.cell % 8 + (action == 6 ? -1 : (action == 7 ? 1 : 0));
        int row = player.cell / 8 + (action == 4 ? -1 : (action == 5 ? 1 : 0));
        if (col < 0 || col > 7 || row < 0 || row > 8) {
            return;
        }

        player.cell = row * 8 + col;
        int type = Board.cells[player.cell];
        // The user takes any entity, a rival only items. Board.take clears the cell before collect
        // runs.
        if (type != 0 && (player == this.players[0] || isItem(type))) {
            this.collect(player, Board.take(player.cell));
        }

    }

    // items (counters 1 to 3) are what rivals go for; type 0 has counter 0
    private static boolean isItem(int type) {
        // Counters default to 0, so type 0 and types with other counters are not items.
        return Entities.counter[type] >= 1 && Entities.counter[type] <= 3;
    }

    private int towardNearestItem(Player rival) {
        int nearest = -1;
        // 99 exceeds the largest grid distance, 7 + 8 = 15, so any item on the board is found. The
        // strict < keeps the lowest cell index on ties.
        int distance = 99;

        for (int cell = 0; cell < 72; ++cell) {
            int type = Board.cells[cell];
            int d = Math.abs(cell % 8 - rival.cell % 8) + Math.abs(cell / 8 - rival.cell / 8);
            if (isItem(type) && d < distance) {
                nearest = cell;
                distance = d;
            }
        }

        if (nearest < 0) {
            return 0;
        } else if (nearest % 8 != rival.cell % 8) {
            return nearest % 8 < rival.cell % 8 ? 6 : 7;
        }

        return nearest / 8 < rival.cell / 8 ? 4 : 5;
    }

    private void collect(Player player, int type) {
        // Counters 1 to 3 raise item counts, 4 to 8 raise stats, and any other counter adds only
        // points.
        switch (Entities.counter[type]) {
            case 1:
                ++player.itemCount1;
                break;
            case 2:
                ++player.itemCount2;
                break;
            case 3:
                ++player.itemCount3;
                break;
            case 4:
                ++player.stat1;
                break;
            case 5:
                ++player.stat2;
                break;
            case 6:
                ++player.stat3;
                break;
            case 7:
                ++player.stat4;
                break;
            case 8:
                ++player.stat5;
        }

        player.points += Entities.points[type];
        if (Entities.effect[type] == Entities.CHECKPOINT) {
            // Taken after the counts, points and cleared cell are updated, so restoring it does
            // not offer the entity again.
            checkpoint = this.snapshot();
        } else if (Entities.effect[type] == Entities.EXIT) {
            player.specialDone = true;
            this.end();
        }

    }

    /**
     * A slot level whose goals are met flags, scores and saves its slot before the stats show.
     */
    private void end() {
        this.finished = true;
        this.direction = 0;
        int slot = this.canvas.selectedSlot;
        // Level 0 is the training level and never records a result.
        if (this.level > 0 && this.canvas.meetsRequirements()) {
            GameCanvas.slotFlags[slot] = 1;
            GameCanvas.slotStates[slot] = 1;
            // Best score and best first-item count are kept across runs.
            GameCanvas.slotScores[slot] = Math.max(GameCanvas.slotScores[slot], this.players[0].score());
            GameCanvas.slotCoins[slot] = Math.max(GameCanvas.slotCoins[slot], this.players[0].itemCount1);
            // Recomputed from scratch: it stays true only when every slot flag is 1.
            GameCanvas.allCleared = true;

            for (int n = 0; n < GameCanvas.slotFlags.length; ++n) {
                if (GameCanvas.slotFlags[n] != 1) {
                    GameCanvas.allCleared = false;
                }
            }

            this.canvas.saveRecord(1);
        }

        this.canvas.openStatsScreen();
    }

    /**
     * Actions 4 to 7 hold a direction; a soft key pauses and opens the game menu.
     */
    public void keyPressed(int key, int action) {
        // Keys 1 and 2 are the soft keys.
        if (key == 1 || key == 2) {
            this.pause();
            this.canvas.openGameMenu();
        } else if (action >= 4 && action <= 7) {
            this.direction = action;
        }

    }

    public void keyReleased(int key, int action) {
        // Releasing a key only clears the direction it set. Press left, then right, then release
        // left, and right is still held.
        if (action == this.direction) {
            this.direction = 0;
        }

    }

    public void paint(Graphics g) {
        Player user = this.players[0];
        g.setColor(0);
        g.fillRect(0, 0, 128, 16);
        FontRenderer.setStyle(0, 16777215);
        // (timeLeft + 999) / 1000 rounds up: 1500 ms shows 2 s, and 0 shows 0 s.
        FontRenderer.drawString(new StringBuffer().append((this.timeLeft + 999) / 1000).append("s  ").append(user.score()).append("  ").append(user.itemCount1).append('/').append(user.itemCount2).append('/').append(user.itemCount3).toString(), 2, 2);
        Board.paint(g);

        // Drawn in reverse so the user, image 31, lands on top of any rival, image 32, on the same
        // cell. y = 24 + row * 16 is the cell centre below the 16 px status row.
        for (int n = this.players.length - 1; n >= 0; --n) {
            g.drawImage(GameCanvas.images[n == 0 ? 31 : 32], this.players[n].cell % 8 * 16 + 8, 24 + this.players[n].cell / 8 * 16, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Drawn here only while the hint is the canvas's current screen.
        if (this.phase == 1 && this.canvas.screen == this.hint) {
            this.hint.paint(g);
        }

    }

    /**
     * Play stops, and the held direction is dropped, until resumeRequested.
     */
    public void pause() {
        this.paused = true;
        this.direction = 0;
    }

    public void forceWin() {
        // end runs at most once per level.
        if (!this.finished) {
            this.end();
        }

    }

    public void reset() {
        // Clearing first means record 2 is then saved with a length of 0.
        checkpoint = null;
        this.canvas.saveRecord(2);
    }

    public void stop() {
        this.canvas.saveRecord(2);
    }

    public void dispose(boolean keepCheckpoint) {
        // A fresh zeroed grid; beginLevel copies into it again on the next start.
        Board.init();
        this.players = null;
        if (!keepCheckpoint) {
            checkpoint = null;
        }

    }

    public boolean slotCompleted() {
        return GameCanvas.slotFlags[this.canvas.selectedSlot] == 1;
    }

    /**
     * Record 2: the checkpoint's length, then the checkpoint.
     */
    public void save(DataOutputStream out) throws IOException {
        // No checkpoint is stored as length 0 with no bytes.
        byte[] data = checkpoint == null ? new byte[0] : checkpoint;
        out.writeShort(data.length);
        out.write(data);
    }

    /**
     * Keeps the stored checkpoint only when it is of the level about to be played.
     */
    public void load(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        // An empty record, or one whose level byte is not GameCanvas.slotLevel, drops any held
        // checkpoint.
        checkpoint = data.length > 0 && data[0] == GameCanvas.slotLevel ? data : null;
    }

    /**
     * Static, so it outlives the session and survives dispose(true).
     */
    public static byte[] checkpoint;
    public static int frameTicks;
    public boolean finished;
    public int itemGoal1;
    public int itemGoal2;
    public int itemGoal3;
    public int statGoal1;
    public int statGoal2;
    public int statGoal3;
    public int statGoal4;
    public int statGoal5;
    public int scoreGoal;
    public boolean specialGoal;
    public boolean noRetry;
    public Player[] players;
    public boolean resumeRequested;
    public int phase;
    private GameCanvas canvas;
    private int level;
    private int timeLeft;
    private boolean paused;
    private int direction;
    private int frame;
    private Screen hint;
}
