/**
 * Score tables read by PuzzleBoard; each is indexed by a size less one and clamped to its last
 * entry.
 */
public final class ScoreTables {
    /** Multiplier of 100 points by the size of the removed group. */
    public static final int[] groupBonus = {1, 2, 3, 5, 8, 12, 17, 23, 30, 40, 50, 65};

    /** Multiplier of 200 points by the number of enclosed cells. */
    public static final int[] regionBonus = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 70, 90};

    /** Moves won back by the number of enclosed cells. */
    public static final int[] regionPoints = {1, 1, 2, 2, 3, 3, 4, 4, 5, 6, 7, 8};
}
