/*
 * Runs an 8x8 colour-matching board held entirely in static state. selectCell flood-fills the
 * tapped cell's group and marks the cells it encloses, and nextTurn removes every marked cell and
 * scores the move. Repeated fallPiece calls then drop pieces and refill from a shared piece pool
 * until one returns null. Removed pieces are pushed back onto pieceQueue and each refill takes one
 * off, so after a full refill queueLength equals visibleCount again. initialize must run first
 * because it allocates the arrays the other methods share; save, load and the hint methods persist
 * progress and seen hints through GameState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public final class PuzzleBoard
{
    /**
     * Number of colours for new pieces; starts at 4, rises at turns 10 and 48, and cycles from 4
     * to 6 through onBonus.
     */
    private static int colorCount = 0;
    /**
     * Indexed [row][col]. -1 is an empty cell, 7 joins any group, 6 is taken with a group without
     * extending it, and other values are colours drawn below colorCount.
     */
    private static int[][] board = null;
    // 0 = untouched, 1 = in group, 2 = enclosed, 3 = edge link, 4 = blocker in group, 5 = enclosed blocker, 6 = danger
    private static int[][] cellState = null;
    /**
     * Breadth-first queue of {x, y} pairs, used only inside markGroup.
     */
    private static int[][] queue = null;
    private static Random random = null;
    /**
     * Cells counted in the last group. The tapped cell is always counted, so this is at least 1
     * after selectCell and computeScore's index never goes negative.
     */
    private static int groupSize = 0;
    /**
     * Interior cells enclosed by the last group, including enclosed 6-pieces.
     */
    private static int freeCells = 0;
    /**
     * Enclosed 6-pieces from the last selection; each adds 1000 to the score and 4 to the turn
     * reward.
     */
    private static int bonusCount = 0;
    /**
     * Row that fallPiece resumes scanning from; nextTurn sets it to 7 so falling starts at the
     * bottom.
     */
    private static int scanRow = 0;
    /**
     * Holds {column, filled row, source row or -1 for a new piece} from the last fallPiece step;
     * the same array is returned each time.
     */
    private static int[] lastMove = null;
    /**
     * Piece pool. Entries below queueLength can be drawn; entries from visibleCount up to
     * queueLength are the pieces pushed back by the last collection.
     */
    private static int[] pieceQueue = null;
    private static Donald host = null;
    /**
     * Border-reach marks for computeRegions: 0 unreached, 1 waiting to spread, 2 done.
     */
    private static int[][] reach;
    /**
     * Credit released through addCredit, never raised past totalEarned; load sets it equal to
     * totalEarned.
     */
    private static int pendingCredit;
    /**
     * Running sum of move scores from computeScore, persisted by save.
     */
    private static int totalEarned;
    private static boolean topBottomLink;
    private static boolean leftRightLink;
    private static boolean hasWildcard;
    private static boolean hasSpecial;
    /**
     * True only for the turn in which the target cell was enclosed; worth 5000 in computeScore.
     */
    private static boolean targetHit;
    private static boolean blockerPending;
    /**
     * Countdown value at which fallPiece turns a drawn piece into a 6 (wildPos does the same with
     * 7); -1 means none is scheduled.
     */
    private static int blockerPos = -1;
    private static int wildPos = -1;
    /**
     * Target cell as {x, y, active}, where active is 1 while a target is on the board.
     */
    private static int[] cursor = new int[3];
    private static int visibleCount = 30;
    private static int queueLength = visibleCount;
    private static int points;
    private static int turn;
    /**
     * One flag per hint; a hint is shown only while its flag is 0.
     */
    private static byte[] hintsShown = new byte[9];
    private static int bestRegion;
    private static int bestScore;
    /**
     * getElapsed measures from startTime and adds elapsedBase, the time carried over by save and
     * load.
     */
    static long startTime = 0L;
    private static long elapsedBase = 0L;
    
    /**
     * Starts a new game. The arrays and host are created only on the first call, so later calls
     * reuse them and keep the first host; counters, colours, the 450-slot pool with 30 random
     * pieces, and the board are reset every time.
     */
    public static final void initialize(final Donald host) {
        PuzzleBoard.startTime = System.currentTimeMillis();
        PuzzleBoard.elapsedBase = 0L;
        if (PuzzleBoard.board == null) {
            PuzzleBoard.board = new int[8][8];
            PuzzleBoard.cellState = new int[8][8];
            // 65 entries is enough for the flood fill because each board cell is enqueued at most
            // once, guarded by cellState becoming nonzero, and the tapped cell once more at the
            // start.
            PuzzleBoard.queue = new int[65][2];
            PuzzleBoard.random = new Random(System.currentTimeMillis());
            PuzzleBoard.lastMove = new int[3];
            PuzzleBoard.reach = new int[8][8];
            PuzzleBoard.host = host;
        }
        PuzzleBoard.pendingCredit = 0;
        // Both credit counters start at 0, so addCredit has nothing to release until a move is
        // scored.
        PuzzleBoard.totalEarned = PuzzleBoard.pendingCredit;
        PuzzleBoard.points = 10;
        PuzzleBoard.turn = 0;
        PuzzleBoard.colorCount = 4;
        PuzzleBoard.hasSpecial = false;
        PuzzleBoard.visibleCount = 30;
        PuzzleBoard.pieceQueue = new int[450];
        for (int i = 0; i < PuzzleBoard.visibleCount; ++i) {
            PuzzleBoard.pieceQueue[i] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
        }
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                PuzzleBoard.board[row][col] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            }
        }
        PuzzleBoard.cursor = new int[] { 0, 0, 0 };
        PuzzleBoard.bestRegion = 0;
        PuzzleBoard.bestScore = PuzzleBoard.bestRegion;
    }
    
    /**
     * Selects the group containing board cell (x, y), marks enclosed cells, shows at most one
     * unseen hint, and returns the live cellState grid. cellState must start all zero because
     * markGroup treats any nonzero cell as already visited.
     */
    public static final int[][] selectCell(final int x, final int y) {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                PuzzleBoard.cellState[row][col] = 0;
            }
        }
        markGroup(x, y);
        computeRegions(x, y);
        // Show at most one hint that has not been shown before
        if (PuzzleBoard.hintsShown[0] == 0) {
            PuzzleBoard.host.showMessage(Strings.get(59), null, null, 0);
            PuzzleBoard.hintsShown[0] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[1] == 0) {
            PuzzleBoard.host.showMessage(Strings.get(60), null, null, 0);
            PuzzleBoard.hintsShown[1] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[2] == 0 && PuzzleBoard.groupSize > 0) {
            PuzzleBoard.host.showMessage(Strings.get(61), null, null, 0);
            PuzzleBoard.hintsShown[2] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[3] == 0 && PuzzleBoard.freeCells > 0) {
            PuzzleBoard.host.showMessage(Strings.get(62), null, null, 0);
            PuzzleBoard.hintsShown[3] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[4] == 0 && PuzzleBoard.hasWildcard) {
            PuzzleBoard.host.showMessage(Strings.get(63), null, null, 0);
            PuzzleBoard.hintsShown[4] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[6] == 0 && PuzzleBoard.blockerPending) {
            PuzzleBoard.host.showMessage(Strings.get(65), null, null, 0);
            PuzzleBoard.hintsShown[6] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[7] == 0 && (PuzzleBoard.leftRightLink || PuzzleBoard.topBottomLink)) {
            PuzzleBoard.host.showMessage(Strings.get(66), null, null, 0);
            PuzzleBoard.hintsShown[7] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[5] == 0 && PuzzleBoard.cursor[2] == 1 && (PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 2 || PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 1 || (x == PuzzleBoard.cursor[0] && y == PuzzleBoard.cursor[1]))) {
            PuzzleBoard.host.showMessage(Strings.get(64), null, null, 0);
            PuzzleBoard.hintsShown[5] = 1;
            saveHints();
        }
        else if (PuzzleBoard.hintsShown[8] == 0 && PuzzleBoard.hasSpecial) {
            PuzzleBoard.host.showMessage(Strings.get(67), null, null, 0);
            PuzzleBoard.hintsShown[8] = 1;
            saveHints();
        }
        return PuzzleBoard.cellState;
    }
    
    public static final int[] getCursor() {
        return PuzzleBoard.cursor;
    }
    
    public static final int getFreeCells() {
        return PuzzleBoard.freeCells;
    }
    
    public static final int getPending() {
        // Clamped so callers never see a negative balance.
        return Math.max(PuzzleBoard.pendingCredit, 0);
    }
    
    public static final int getTurn() {
        return PuzzleBoard.turn;
    }
    
    public static final boolean isLinked() {
        return PuzzleBoard.leftRightLink || PuzzleBoard.topBottomLink;
    }
    
    public static final long getElapsed() {
        // Clamped at zero so a clock set backwards yields 0 instead of a negative time.
        return Math.max(System.currentTimeMillis() - PuzzleBoard.startTime + PuzzleBoard.elapsedBase, 0L);
    }
    
    public static final int getPoints() {
        // Negative points are stored back as 0, so this getter also repairs the field.
        PuzzleBoard.points = Math.max(PuzzleBoard.points, 0);
        return PuzzleBoard.points;
    }
    
    /**
     * Picks a random interior cell (columns and rows 1 to 6) for the target, retrying while it
     * lands on a 6-piece.
     */
    private static void placeCursor() {
        do {
            PuzzleBoard.cursor[0] = 1 + Math.abs(PuzzleBoard.random.nextInt()) % 6;
            PuzzleBoard.cursor[1] = 1 + Math.abs(PuzzleBoard.random.nextInt()) % 6;
            PuzzleBoard.cursor[2] = 1;
        } while (PuzzleBoard.board[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 6);
    }
    
    /**
     * Scores the selection made by selectCell and removes its marked cells, leaving the board
     * ready for fallPiece. Call it after selectCell (and markDanger, if used), because it collects
     * every cell whose cellState is nonzero.
     */
    public static final void nextTurn() {
        PuzzleBoard.turn++;
        int reward = 0;
        int extraReward = 0;
        PuzzleBoard.targetHit = false;
        // At turns 10 and 48 a colour is added and the pool is regenerated as 30 pieces of the new
        // range.
        if (PuzzleBoard.turn == 10 || PuzzleBoard.turn == 48) {
            ++PuzzleBoard.colorCount;
            PuzzleBoard.queueLength = 30;
            PuzzleBoard.visibleCount = PuzzleBoard.queueLength;
            for (int i = 0; i < PuzzleBoard.visibleCount; ++i) {
                PuzzleBoard.pieceQueue[i] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            }
        }
        else if (PuzzleBoard.visibleCount < 375 && PuzzleBoard.turn % 3 == 0) {
            for (int i = 0; i < 10; ++i) {
                PuzzleBoard.pieceQueue[PuzzleBoard.queueLength++] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            }
            PuzzleBoard.visibleCount += 10;
        }
        // From here, queueLength minus visibleCount counts the pieces collectAt pushes back, which
        // is also how many refills fallPiece will draw.
        PuzzleBoard.queueLength = PuzzleBoard.visibleCount;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (PuzzleBoard.cellState[row][col] != 0) {
                    collectAt(row, col);
                }
            }
        }
        if (PuzzleBoard.leftRightLink && PuzzleBoard.topBottomLink) {
            reward += 0;
        }
        // An inactive target is placed only once the group encloses something.
        if (PuzzleBoard.cursor[2] == 0 && PuzzleBoard.freeCells > 0) {
            placeCursor();
        }
        else if (PuzzleBoard.cursor[2] == 1) {
            // Enclosing the target cell, whether it holds a piece or a 6-piece, earns 7 reward
            // points and clears the target.
            if (PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 2 || PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 5) {
                reward += 7;
                PuzzleBoard.cursor[0] = 0;
                PuzzleBoard.cursor[1] = 0;
                PuzzleBoard.cursor[2] = 0;
                PuzzleBoard.host.showMessage(Strings.get(55), null, null, 1);
                PuzzleBoard.targetHit = true;
            }
            else if (PuzzleBoard.freeCells > 0 && PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 1) {
                placeCursor();
            }
            else if (PuzzleBoard.cellState[PuzzleBoard.cursor[1]][PuzzleBoard.cursor[0]] == 1) {
                placeCursor();
            }
        }
        if (PuzzleBoard.freeCells > 0) {
            // regionPoints is indexed by enclosed cells minus 1 and capped at its last entry; for
            // example, 3 enclosed cells read regionPoints[2].
            reward += ScoreTables.regionPoints[Math.min(PuzzleBoard.freeCells, ScoreTables.regionPoints.length) - 1];
        }
        if (PuzzleBoard.leftRightLink || PuzzleBoard.topBottomLink) {
            reward += 0;
        }
        // Chance of a wildcard is 58 percent plus 1 per 100 turns. wildPos is then a countdown
        // value in [0, collected), so exactly one refill this turn matches it.
        if (Math.abs(PuzzleBoard.random.nextInt()) % 100 < 58 + PuzzleBoard.turn / 100) {
            PuzzleBoard.wildPos = Math.abs(PuzzleBoard.random.nextInt()) % (PuzzleBoard.queueLength - PuzzleBoard.visibleCount);
        }
        // Chance of a 6-piece is 15 percent plus turn/2, only for groups larger than one; at turn
        // 40 that is 35 percent.
        if (Math.abs(PuzzleBoard.random.nextInt()) % 100 < 15 + PuzzleBoard.turn / 2 && PuzzleBoard.groupSize > 1) {
            PuzzleBoard.blockerPos = Math.abs(PuzzleBoard.random.nextInt()) % (PuzzleBoard.queueLength - PuzzleBoard.visibleCount);
            PuzzleBoard.blockerPending = true;
        }
        if (PuzzleBoard.bonusCount > 0) {
            reward += PuzzleBoard.bonusCount * 4;
        }
        final int score = computeScore();
        PuzzleBoard.totalEarned += score;
        if (score >= 5000 && score > PuzzleBoard.bestScore) {
            PuzzleBoard.host.showMessage(Strings.format(58, new String[] { String.valueOf(score) }), null, null, 1);
            PuzzleBoard.bestScore = score;
        }
        // The region message fires only when at least 4 cells are enclosed and this beats the best
        // so far.
        if (PuzzleBoard.freeCells >= 4 && PuzzleBoard.freeCells > PuzzleBoard.bestRegion) {
            PuzzleBoard.host.showMessage(Strings.format(56, new String[] { String.valueOf(PuzzleBoard.freeCells) }), null, null, 2);
            PuzzleBoard.bestRegion = PuzzleBoard.freeCells;
        }
        PuzzleBoard.scanRow = 7;
        // A turn with no reward costs a point unless the group linked opposite edges.
        if (reward > 0) {
            PuzzleBoard.points += reward;
        }
        else if (!PuzzleBoard.leftRightLink && !PuzzleBoard.topBottomLink) {
            --PuzzleBoard.points;
        }
    }
    
    /**
     * Empties one cell and pushes a piece back onto the pool: wildcards and 6-pieces are replaced
     * by a random colour, and ordinary pieces go back as their own colour. Out-of-range or already
     * empty cells are ignored, which stops the recursive clearing and keeps any cell from being
     * pushed twice.
     */
    private static boolean collectAt(final int row, final int col) {
        if (col < 0 || col >= 8 || row < 0 || row >= 8 || PuzzleBoard.board[row][col] == -1) {
            return false;
        }
        if (PuzzleBoard.board[row][col] == 7) {
            PuzzleBoard.pieceQueue[PuzzleBoard.queueLength++] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            PuzzleBoard.board[row][col] = -1;
        }
        else if (PuzzleBoard.board[row][col] == 6) {
            PuzzleBoard.pieceQueue[PuzzleBoard.queueLength++] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            PuzzleBoard.board[row][col] = -1;
            // A blocker taken with the group clears its neighbours too
            if (PuzzleBoard.cellState[row][col] == 4) {
                for (int i = row - 1; i <= row + 1; ++i) {
                    for (int j = col - 1; j <= col + 1; ++j) {
                        collectAt(i, j);
                    }
                }
            }
            return true;
        }
        else {
            PuzzleBoard.pieceQueue[PuzzleBoard.queueLength++] = PuzzleBoard.board[row][col];
            PuzzleBoard.board[row][col] = -1;
        }
        return false;
    }
    
    /**
     * Score for the move: 100 times groupBonus[groupSize-1], 1000 per enclosed 6-piece, 5000 for
     * the target, 200 times regionBonus[freeCells-1], and 300 per edge link, with both table
     * indexes capped at the last entry.
     */
    private static int computeScore() {
        final int groupScore = 100 * ScoreTables.groupBonus[Math.min(ScoreTables.groupBonus.length - 1, PuzzleBoard.groupSize - 1)];
        int score = groupScore + PuzzleBoard.bonusCount * 1000;
        if (PuzzleBoard.targetHit) {
            score += 5000;
        }
        if (PuzzleBoard.freeCells > 0) {
            score += 200 * ScoreTables.regionBonus[Math.min(ScoreTables.regionBonus.length - 1, PuzzleBoard.freeCells - 1)];
        }
        if (PuzzleBoard.leftRightLink) {
            score += 300;
        }
        if (PuzzleBoard.topBottomLink) {
            score += 300;
        }
        return score;
    }
    
    /**
     * Performs one fall step per call and returns lastMove, or null once no empty cell remains.
     * The scan does not advance past a row until the row is full, so the caller repeats the call
     * until it gets null.
     */
    public static final int[] fallPiece() {
        while (PuzzleBoard.scanRow >= 0) {
            for (int col = 0; col < 8; ++col) {
                if (PuzzleBoard.board[PuzzleBoard.scanRow][col] == -1) {
                    PuzzleBoard.lastMove[0] = col;
                    PuzzleBoard.lastMove[1] = PuzzleBoard.scanRow;
                    // The nearest piece above drops into the gap, leaving an empty cell higher up
                    // that a later call fills.
                    for (int i = PuzzleBoard.scanRow - 1; i >= 0; --i) {
                        if (PuzzleBoard.board[i][col] != -1) {
                            if (i == PuzzleBoard.cursor[1] && col == PuzzleBoard.cursor[0]) {
                                // Keeps the cursor on its piece as it falls.
                                PuzzleBoard.cursor[1] = PuzzleBoard.scanRow;
                            }
                            PuzzleBoard.lastMove[2] = i;
                            PuzzleBoard.board[PuzzleBoard.scanRow][col] = PuzzleBoard.board[i][col];
                            PuzzleBoard.board[i][col] = -1;
                            break;
                        }
                    }
                    // Nothing above: draw a new piece from the queue
                    if (PuzzleBoard.board[PuzzleBoard.scanRow][col] == -1) {
                        PuzzleBoard.lastMove[2] = -1;
                        // The drawn index is random over the drawable range; the last entry is
                        // moved into its slot so the range stays packed.
                        final int pick = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.queueLength;
                        // The left side counts down through the pending refills, from collected-1
                        // to 0. If the wildcard and the 6-piece match on the same draw, the
                        // wildcard wins.
                        if (PuzzleBoard.wildPos == PuzzleBoard.queueLength - PuzzleBoard.visibleCount - 1) {
                            PuzzleBoard.pieceQueue[pick] = 7;
                            PuzzleBoard.wildPos = -1;
                        }
                        else if (PuzzleBoard.blockerPos == PuzzleBoard.queueLength - PuzzleBoard.visibleCount - 1) {
                            PuzzleBoard.pieceQueue[pick] = 6;
                            PuzzleBoard.blockerPos = -1;
                        }
                        PuzzleBoard.board[PuzzleBoard.scanRow][col] = PuzzleBoard.pieceQueue[pick];
                        if (PuzzleBoard.board[PuzzleBoard.scanRow][col] == 4) {
                            PuzzleBoard.hasSpecial = true;
                        }
                        PuzzleBoard.pieceQueue[pick] = PuzzleBoard.pieceQueue[PuzzleBoard.queueLength - 1];
                        --PuzzleBoard.queueLength;
                    }
                    return PuzzleBoard.lastMove;
                }
            }
            --PuzzleBoard.scanRow;
        }
        return null;
    }
    
    public static final int[][] getBoard() {
        return PuzzleBoard.board;
    }
    
    /**
     * Breadth-first fill from (x, y) over all eight neighbours, taking cells of the same colour as
     * well as 7s and 6s. A 6-piece becomes state 4 and is neither counted nor expanded, so groups
     * do not grow through it. The tapped cell reaches itself as its own neighbour, so it is queued
     * twice.
     */
    private static void markGroup(final int x, final int y) {
        PuzzleBoard.groupSize = 0;
        boolean touchesTop = false;
        boolean touchesBottom = false;
        boolean touchesLeft = false;
        boolean touchesRight = false;
        int head = 0;
        int tail = 0;
        PuzzleBoard.hasWildcard = false;
        PuzzleBoard.leftRightLink = false;
        PuzzleBoard.topBottomLink = false;
        final int color = PuzzleBoard.board[y][x];
        PuzzleBoard.queue[0][0] = x;
        PuzzleBoard.queue[0][1] = y;
        ++tail;
        // A tapped 6-piece is counted directly because it is never expanded as a neighbour.
        if (PuzzleBoard.board[y][x] == 6) {
            PuzzleBoard.cellState[y][x] = 1;
            ++PuzzleBoard.groupSize;
        }
        // Flood fill over all eight neighbours
        while (head != tail) {
            final int cx = PuzzleBoard.queue[head][0];
            final int cy = PuzzleBoard.queue[head][1];
            for (int i = cy - 1; i <= cy + 1; ++i) {
                for (int j = cx - 1; j <= cx + 1; ++j) {
                    if (i >= 0 && i < 8 && j >= 0 && j < 8 && PuzzleBoard.cellState[i][j] == 0 && (PuzzleBoard.board[i][j] == color || PuzzleBoard.board[i][j] == 7 || PuzzleBoard.board[i][j] == 6)) {
                        if (PuzzleBoard.board[i][j] == 7) {
                            PuzzleBoard.hasWildcard = true;
                        }
                        // Edge contact counts only real group cells, not 6-pieces.
                        if (PuzzleBoard.board[i][j] != 6) {
                            if (i == 0) {
                                touchesTop = true;
                            }
                            if (i == 7) {
                                touchesBottom = true;
                            }
                            if (j == 0) {
                                touchesLeft = true;
                            }
                            if (j == 7) {
                                touchesRight = true;
                            }
                        }
                        if (PuzzleBoard.board[i][j] == 6) {
                            PuzzleBoard.cellState[i][j] = 4;
                        }
                        else {
                            PuzzleBoard.cellState[i][j] = 1;
                            ++PuzzleBoard.groupSize;
                            PuzzleBoard.queue[tail][0] = j;
                            PuzzleBoard.queue[tail][1] = i;
                            ++tail;
                        }
                    }
                }
            }
            ++head;
        }
        if (touchesLeft && touchesRight) {
            PuzzleBoard.leftRightLink = true;
            // k takes only the values 0 and 7: the first group cell found in each of the two side
            // columns becomes an edge link (state 3).
            for (int k = 0; k < 8; k += 7) {
                for (int l = 0; l < 8; ++l) {
                    if (PuzzleBoard.cellState[l][k] == 1) {
                        PuzzleBoard.cellState[l][k] = 3;
                        break;
                    }
                }
            }
        }
        if (touchesTop && touchesBottom) {
            // Same for the top and bottom rows: the first group cell in row 0 and in row 7 becomes
            // state 3.
            for (int row = 0; row < 8; row += 7) {
                for (int col = 0; col < 8; ++col) {
                    if (PuzzleBoard.cellState[row][col] == 1) {
                        PuzzleBoard.cellState[row][col] = 3;
                        break;
                    }
                }
            }
            PuzzleBoard.topBottomLink = true;
        }
    }
    
    /**
     * Repeats full passes until nothing changes. Border cells and cells marked 1 become 2 and mark
     * their four open neighbours; group cells act as walls. Any interior cell still at 0
     * afterwards is cut off from the border by the group. The parameters are unused.
     */
    private static void computeRegions(final int x, final int y) {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                PuzzleBoard.reach[j][i] = 0;
            }
        }
        // Spread from the border; cells never reached are enclosed by the group
        boolean changed;
        do {
            changed = false;
            for (int k = 0; k < 8; ++k) {
                for (int l = 0; l < 8; ++l) {
                    // Group cells are set to 2 so they are never counted as enclosed.
                    if (PuzzleBoard.cellState[l][k] == 1 || PuzzleBoard.cellState[l][k] == 3) {
                        PuzzleBoard.reach[l][k] = 2;
                    }
                    else if (PuzzleBoard.reach[l][k] == 1 || l == 0 || l == 7 || k == 0 || k == 7) {
                        PuzzleBoard.reach[l][k] = 2;
                        changed = (spread(k, l - 1, changed) || changed);
                        changed = (spread(k, l + 1, changed) || changed);
                        changed = (spread(k - 1, l, changed) || changed);
                        changed = (spread(k + 1, l, changed) || changed);
                    }
                }
            }
        } while (changed);
        PuzzleBoard.freeCells = 0;
        PuzzleBoard.bonusCount = 0;
        // Only rows and columns 1 to 6 are checked, since border cells can never be enclosed.
        for (int col = 1; col < 7; ++col) {
            for (int row = 1; row < 7; ++row) {
                if (PuzzleBoard.reach[row][col] == 0) {
                    if (PuzzleBoard.board[row][col] == 6) {
                        PuzzleBoard.cellState[row][col] = 5;
                        ++PuzzleBoard.bonusCount;
                    }
                    else {
                        PuzzleBoard.cellState[row][col] = 2;
                    }
                    ++PuzzleBoard.freeCells;
                }
            }
        }
    }
    
    /**
     * Marks (x, y) for spreading when it is on the board, not a plain group cell, and still
     * unreached. It returns true when it marks, otherwise it passes back the incoming flag.
     */
    private static boolean spread(final int x, final int y, final boolean changed) {
        if (y >= 0 && y < 8 && x >= 0 && x < 8 && PuzzleBoard.cellState[y][x] != 1 && PuzzleBoard.reach[y][x] == 0) {
            PuzzleBoard.reach[y][x] = 1;
            return true;
        }
        return changed;
    }
    
    /**
     * Releases up to amount of credit, but pendingCredit never exceeds totalEarned. For example,
     * with 40 released and 100 earned, adding 80 gives 100.
     */
    public static final void addCredit(final int amount) {
        if (PuzzleBoard.pendingCredit < PuzzleBoard.totalEarned) {
            PuzzleBoard.pendingCredit = Math.min(PuzzleBoard.totalEarned, PuzzleBoard.pendingCredit + amount);
        }
    }
    
    /**
     * Writes points, the 64 board cells as bytes, pool sizes, colour count, cursor, earnings,
     * turn, and elapsed time. Nothing is written in demo mode, and the pool contents themselves
     * are not stored.
     */
    public static final void save() {
        if (Donald.demoMode) {
            return;
        }
        try {
            final DataOutputStream out = GameState.openOutput("donald");
            out.writeInt(getPoints());
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    // Board values stay in -1..7, so a byte holds them, and readByte's sign
                    // extension restores -1.
                    out.writeByte(PuzzleBoard.board[i][j]);
                }
            }
            out.writeInt(PuzzleBoard.visibleCount);
            out.writeInt(PuzzleBoard.colorCount);
            out.writeInt(PuzzleBoard.queueLength);
            for (int k = 0; k < PuzzleBoard.cursor.length; ++k) {
                out.writeInt(PuzzleBoard.cursor[k]);
            }
            out.writeInt(PuzzleBoard.totalEarned);
            out.writeInt(getTurn());
            // Elapsed time is folded into elapsedBase and the clock restarts from now, so
            // getElapsed keeps counting without adding the same time twice.
            PuzzleBoard.elapsedBase = getElapsed();
            out.writeLong(PuzzleBoard.elapsedBase);
            PuzzleBoard.startTime = System.currentTimeMillis();
            GameState.closeStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads back in save's order. It fills arrays allocated by initialize, so initialize must run
     * first. Any read error is swallowed, which can leave fields before the failing read already
     * updated.
     */
    public static final void load() {
        try {
            final DataInputStream in = GameState.openInput("donald");
            PuzzleBoard.points = in.readInt();
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    PuzzleBoard.board[i][j] = in.readByte();
                }
            }
            PuzzleBoard.visibleCount = in.readInt();
            PuzzleBoard.colorCount = in.readInt();
            PuzzleBoard.queueLength = in.readInt();
            // The pool is not stored, so its drawable part is regenerated with random colours of
            // the loaded range.
            for (int k = 0; k < PuzzleBoard.visibleCount; ++k) {
                PuzzleBoard.pieceQueue[k] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
            }
            for (int l = 0; l < PuzzleBoard.cursor.length; ++l) {
                PuzzleBoard.cursor[l] = in.readInt();
            }
            PuzzleBoard.totalEarned = (PuzzleBoard.pendingCredit = in.readInt());
            PuzzleBoard.turn = in.readInt();
            PuzzleBoard.elapsedBase = in.readLong();
            PuzzleBoard.startTime = System.currentTimeMillis();
            GameState.closeStore();
        }
        catch (Exception ex) {}
    }
    
    public static final void saveHints() {
        if (Donald.demoMode) {
            return;
        }
        try {
            final DataOutputStream out = GameState.openOutput("dhints");
            for (int i = 0; i < PuzzleBoard.hintsShown.length; ++i) {
                out.writeByte(PuzzleBoard.hintsShown[i]);
            }
            GameState.closeStore();
        }
        catch (Exception ex) {}
    }
    
    public static final void resetHints() {
        PuzzleBoard.hintsShown = new byte[9];
        saveHints();
    }
    
    public static final void loadHints() {
        try {
            final DataInputStream in = GameState.openInput("dhints");
            for (int i = 0; i < PuzzleBoard.hintsShown.length; ++i) {
                PuzzleBoard.hintsShown[i] = in.readByte();
            }
            GameState.closeStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Applies a bonus by id: 48 adds 10 points, and 55 cycles the colour count 4, 5, 6, back to 4
     * and rebuilds a 30-piece pool. Other ids do nothing.
     */
    public static final void onBonus(final int id) {
        switch (id) {
            case 48: {
                PuzzleBoard.points += 10;
                break;
            }
            case 55: {
                ++PuzzleBoard.colorCount;
                if (PuzzleBoard.colorCount > 6) {
                    PuzzleBoard.colorCount = 4;
                }
                PuzzleBoard.queueLength = 30;
                PuzzleBoard.visibleCount = PuzzleBoard.queueLength;
                for (int i = 0; i < PuzzleBoard.visibleCount; ++i) {
                    PuzzleBoard.pieceQueue[i] = Math.abs(PuzzleBoard.random.nextInt()) % PuzzleBoard.colorCount;
                }
                break;
            }
        }
    }
    
    /**
     * Widens the current selection around each group 6-piece (state 4): its eight neighbours
     * become state 6, so nextTurn also collects them. Other state-4 cells are kept, and so is an
     * enclosed target cell. An active target caught in the area without being enclosed is moved
     * elsewhere with placeCursor.
     */
    public static final void markDanger() {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (PuzzleBoard.cellState[row][col] == 4) {
                    for (int i = row - 1; i <= row + 1; ++i) {
                        for (int j = col - 1; j <= col + 1; ++j) {
                            if (j >= 0 && j < 8 && i >= 0 && i < 8) {
                                if ((j != col || i != row) && PuzzleBoard.cellState[i][j] != 4 && (j != PuzzleBoard.cursor[0] || i != PuzzleBoard.cursor[1] || (PuzzleBoard.cellState[i][j] != 2 && PuzzleBoard.cellState[i][j] != 5))) {
                                    PuzzleBoard.cellState[i][j] = 6;
                                }
                                if (PuzzleBoard.cursor[2] == 1 && j == PuzzleBoard.cursor[0] && i == PuzzleBoard.cursor[1] && PuzzleBoard.cellState[i][j] != 2 && PuzzleBoard.cellState[i][j] != 5) {
                                    placeCursor();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
