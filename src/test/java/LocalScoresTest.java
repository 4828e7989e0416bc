/*
 * Checks the local high score table: the rank that submitScore returns, the five rows in memory,
 * their copy in the "ml" record, and the High scores screen. freshTableTakesAScore runs as a child
 * run on an empty store and submits 300. The tests run in name order afterwards, so they start on
 * a table that already holds that score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the local high score table (online play off). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalScoresTest {
    /**
     * Returns the rank from 1 to 5 at which the score entered, or 6 when it falls below the fifth
     * row.
     */
    static int submit(int score) {
        synchronized (GameMIDlet.getInstance()) { // as Donald does inside its frame
            return GameMIDlet.getInstance().scores.submitScore(0, new int[] {score}, null);
        }
    }

    static int[] table() {
        int[] rows = new int[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = GameMIDlet.getInstance().scores.getScoreRow(0, i)[0];
        }
        return rows;
    }

    /**
     * The record holds one UTF string, then five pairs of a UTF name and an int score.
     */
    static int[] stored() throws Exception {
        DataInputStream in = GameState.openInput("ml");
        in.readUTF();
        int[] rows = new int[5];
        for (int i = 0; i < 5; i++) {
            in.readUTF();
            rows[i] = in.readInt();
        }
        return rows;
    }

    public static void freshTableTakesAScore() throws Exception {
        Phone.start();
        assertEquals("NOVA", GameState.openInput("ml").readUTF());
        assertArrayEquals(new int[5], stored());
        assertArrayEquals(new int[5], table());
        assertEquals(1, submit(300));
    }

    static void openHighScores() {
        Phone.choose(1);
        // Slot 18 of the controller's state holds the screen shown, and 42 is the screen that
        // lists the table.
        Phone.await(() -> GameState.getState() == 2 && ((int[]) Phone.field(LeaderboardController.class, "state"))[18] == 42);
    }

    @Test
    public void a_aFreshStoreHasFiveZeroRowsAndTheTableSurvivesARestart() throws Exception {
        Phone.inChild(LocalScoresTest.class, "freshTableTakesAScore");
        Phone.start();
        // The score submitted in the child run is still in the table after the restart.
        assertArrayEquals(new int[] {300, 0, 0, 0, 0}, table());
    }

    @Test
    public void b_aFinishedGamesScoreShowsAtItsRankInHighScores() {
        assertEquals(2, submit(200));
        openHighScores();
        assertEquals("1.  300\\n2.  200\\n3.  0\\n4.  0\\n5.  0", Phone.field(ScreenRenderer.class, "text"));
    }

    @Test
    public void c_highScoresShowsAllFiveRanksAtOnceAndBackReturnsToTheMainMenu() throws Exception {
        assertEquals(5, ((String[]) Phone.field(ScreenRenderer.class, "lines")).length);
        assertTrue(ScreenRenderer.isScrolledToEnd());
        Phone.command("Back");
        Phone.awaitMenu();
    }

    @Test
    public void d_scoresRankBelowEqualOnesAndNoneBelowTheFifthEnters() throws Exception {
        // A score equal to one already in the table ranks below it, so the second 300 enters at 3.
        // Once the table is full, a 100 that ties the fifth row is turned away with 6.
        assertEquals(1, submit(400));
        assertEquals(3, submit(300)); // after the 300 already there
        assertEquals(5, submit(100));
        assertArrayEquals(new int[] {400, 300, 300, 200, 100}, table());
        assertEquals(6, submit(100));
        assertEquals(6, submit(50));
        assertArrayEquals(new int[] {400, 300, 300, 200, 100}, table());
        assertEquals(1, submit(1000));
        assertArrayEquals(new int[] {1000, 400, 300, 300, 200}, table());
        assertArrayEquals(table(), stored());
    }
}
