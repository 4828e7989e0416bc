/*
 * Keeps a high-score board in one of two modes, fixed by GameState.onlineEnabled. The first mode
 * stores five ranked rows per table, each with a name, in record store "ml". The second mode also
 * counts games and points, calls an HTTP service on a background thread and shows rankings sent
 * back by the server. The host calls init first, then drives the object through update,
 * applyPending, paint, handleCommand and keyPressed. Input handlers only raise flags or put the
 * next screen id in state[19]; update then builds that screen and runs any pending selection. The
 * worker thread shares the state and texts arrays with the UI thread, so its results are applied
 * inside synchronized blocks and only while it is still the current worker.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Each public method first branches on offlineMode. The first branch keeps names with its rows and
 * makes no network calls; the other branch sends requests through run.
 */
public final class LeaderboardController implements GameScreen, Runnable {

    /**
     * Set once at construction from GameState.onlineEnabled. load and save choose their record
     * layout from it, so one run must keep to a single mode's layout.
     */
    private boolean offlineMode = !GameState.onlineEnabled;
    private static ScriptScreen display;
    private static BusyIndicator manager;
    private static GameMIDlet midlet;
    /**
     * Soft keys now on screen. Each screen builder removes this set from the manager before it
     * makes a new one.
     */
    private static Command[] commands;
    /**
     * Set by key and command handlers and cleared by update on its next tick, so a selection runs
     * on the update path and not inside the input callback.
     */
    private static boolean selectPending;
    /**
     * Key map from the MIDlet, one row per score table. Element 0 is the string id of the table
     * title; elements 1 and up are string ids of its column headings.
     */
    private static int[][]  table;
    /**
     * Indexed [table][rank][column]. There are six rank rows so that the row pushed out of the top
     * five has somewhere to go.
     */
    private static int[][][]  scores;
    // Slot-indexed state: [9] pending request, [13] selected table, [17] back target, [18] current screen, [19] next screen
    private static int[]  state;
    // Slot-indexed strings: [1] player name, [11] message shown on the next screen
    private static String[] texts;
    /**
     * The only thread allowed to apply a network result. Replacing or clearing it makes an older
     * thread drop its response and leave its loop.
     */
    private static Thread worker;
    /**
     * Service action names, indexed by the request code held in state[9]. Index 0 is empty and
     * means no request is pending.
     */
    private static final String[] actions;
    /**
     * When true, confirmation screen 8 offers only its OK command and no back command.
     */
    private static boolean retryAllowed;
    /**
     * True while local scores are shown. A successful leaderboard download clears it, and the
     * table list then gains two entries: the combined page at index state[0] and the profile page
     * at state[0]+1.
     */
    private static boolean simpleMode = true;
    /**
     * In the second mode, update rebuilds the screen only while this is set. updateScreen clears
     * it; input handlers and the worker set it again.
     */
    private static boolean needsRedraw = true;
    /**
     * Downloaded rows, indexed [table][row][column]. Column 0 is shown as the rank, column 1 as
     * the name, and columns 2 and up as values.
     */
    private static String[][][] remoteRows;
    /**
     * One entry per downloaded table: [0] row count, [1] column count, [2] and [3] the two numbers
     * passed to the summary line built from string 108.
     */
    private static int[][] remoteMeta;
    /**
     * Used only by the first mode: the name stored for each [table][rank] row.
     */
    private static String[][] names = null;
    /**
     * First-mode buffer for a submitted row. It has one element per column, with at least one.
     */
    private static int[] input;
    /**
     * Starts at 6, meaning off the board. insertScore lowers it by one for each stored row the new
     * score beats.
     */
    private static int lastRank;
    /**
     * Makes buildSummary add a rank line once; buildSummary then clears it.
     */
    private static boolean submitted;
    private static final String baseUrl;

    static  {
        actions = new String[]{
            "",
            "createAccount",
            "login",
            "reportStats",
            "getLeaderBoard",
            "createValidatedAccount",
            "findAccountByPhoneNumber"
        };
        // Built once when the class loads, so a later change to GameState.serverUrl does not
        // change the request address.
        baseUrl = GameState.serverUrl + "services/hybrid/";
    }

    /**
     * Must run before any other method, since it allocates state and texts. state[16] is the
     * target passed to display.setAction on exit, and state[20] holds a pending exit choice, where
     * zero means none.
     */
    public final void init(final GameMIDlet midlet, final ScriptScreen display, final BusyIndicator manager) {
        LeaderboardController.midlet = midlet;
        LeaderboardController.display = display;
        LeaderboardController.manager = manager;
        state = new int[23];
        texts = new String[15];
        state[16] = 5;
        state[20] = 0;
        // The first mode builds its arrays and seeds the store if it is missing. The second mode
        // fills its request fields and sizes its arrays from the key map before loading.
        if (offlineMode) {
            restore();
        } else {
            initData();
        }
    }

    /**
     * Stores a finished game's row and returns its rank: 1 to 5, or 6 when the row misses the
     * board.
     */
    public final int submitScore(final int tableIndex, final int[] values, final String name) {
        if (offlineMode) {
            submitted = true;
            // lastRank is reset before ranking because insertScore counts down from it.
            lastRank = 6;
            for (int i = 0; i < values.length; ++i) {
                input[i] = values[i];
            }
            // Must be set before insertScore, which indexes the table by state[13].
            state[13] = tableIndex;
            // Only a row that beats the fifth entry's first column is inserted, under the default
            // name. Both branches queue summary screen 44.
            if (input[0] > scores[tableIndex][4][0]) {
                insertScore(input, "NOVA");
                state[19] = 44;
            } else {
                state[19] = 44;
            }
            return lastRank;
        } else {
            // Table index -1 adds values[0] to the point total in state[8] and counts one more
            // game in state[7]. Nothing is ranked.
            if (tableIndex == -1) {
                state[8] += values[0];
                ++state[7];
                save();
                return 1;
            }
            // Finds the first rank whose first column the new value strictly beats, so a tie stays
            // below the existing row. Example: column 0 holds 900, 700, 500, 300, 100 and the new
            // value is 600. The loop stops at i = 2, rows 2 to 4 move to 3 to 5, and the method
            // returns 3.
            for (int i = 0; i < 5; ++i) {
                if (values[0] > scores[tableIndex][i][0]) {
                    // For each column, moves rows i and below down by one, so the old fifth row
                    // lands in row 5, then writes the new value into row i.
                    for (int j = 0; j < state[1]; ++j) {
                        int shift = 5;
                        while (shift > i) {
                            scores[tableIndex][shift][j] = scores[tableIndex][shift - 1][j];
                            --shift;
                        }
                        scores[tableIndex][i][j] = values[j];
                    }
                    save();
                    state[13] = tableIndex;
                    return i + 1;
                }
            }
            // No rank is beaten, so nothing is stored or saved.
            return 6;
        }
    }

    /**
     * Runs once per tick. It first builds the screen queued in state[19] and clears that slot,
     * then runs any pending selection and returns without passing the tick on; otherwise it
     * forwards the tick to the display.
     */
    public final void update(final int elapsed, final int now) {
        if (offlineMode) {
            if (state[19] != 0) {
                advanceState();
                state[19] = 0;
            }
            if (selectPending) {
                handleSelection();
                selectPending = false;
                return;
            }
            display.update(elapsed, now);
        } else {
            // The synchronized block stops the worker's synchronized result handling from changing
            // state[19] or texts[11] between building the screen and clearing the slot.
            if (state[19] != 0 && needsRedraw) {
                synchronized (this) {
                    updateScreen();
                    state[19] = 0;
                }
            }
            if (selectPending) {
                handleAnswer();
                selectPending = false;
                return;
            }
            display.update(elapsed, now);
        }
    }

    /**
     * Acts when a screen has set state[20] to 1 or 2. It passes the exit to the display, first
     * setAction with the target in state[16], then onMenuChoice with the choice, and clears the
     * slot.
     */
    public final void applyPending() {
        if (offlineMode) {
            if (state[20] != 0) {
                display.setAction(2, state[16]);
                display.onMenuChoice(state[20]);
                state[20]= 0;
            }
        } else if (state[20] != 0) {
            // Before leaving, the second mode drops downloaded rows and both server messages and
            // removes its soft keys. It then asks for garbage collection.
            remoteRows = null;
            texts[10] = null;
            texts[0] = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; ++i) {
                    manager.removeCommand(commands[i]);
                }
            }
            commands = null;
            display.setAction(2, state[16]);
            display.onMenuChoice(state[20]);
            state[20] = 0;
            System.gc();
        }
    }

    /**
     * All drawing is done by ScreenRenderer from whatever the last screen builder set up.
     */
    public final void paint(final Graphics graphics, final boolean b) {
        ScreenRenderer.paint(graphics);
    }

    /**
     * Command types follow the MIDP constants: 4 is OK, 2 is BACK and 3 is CANCEL. In the first
     * mode, OK marks a pending selection, and back or cancel go to the back target in state[17].
     * On name-entry screen 46, the display handles back and cancel itself.
     */
    public final void handleCommand(final Command command) {
        if (offlineMode) {
            switch (command.getCommandType()) {
                case 4: {
                    selectPending = true;
                    break;
                }
                case 2:
                case 3: {
                    if (state[18] == 46) {
                        display.handleCommand(command);
                        return;
                    }
                    state[19] = state[17];
                    break;
                }
            }
        } else {
            switch (command.getCommandType()) {
                case 3: {
                    // On text-entry screens -4 and -5, the display handles cancel itself.
                    if (state[18] == -4 || state[18] == -5) {
                        display.handleCommand(command);
                        break;
                    }
                    // A cancelled request's thread is no longer the worker and changes nothing.
                    worker = null;
                    // Returns to the screen that state[17] holds for the current page.
                    state[19] = state[17];
                    break;
                }
                case 4: {
                    selectPending = true;
                    break;
                }
                case 2: {
                    // Back resets the selected table to the first one before leaving the page.
                    state[13] = 0;
                    state[19] = state[17];
                    break;
                }
            }
            // Any command forces a rebuild on the next tick, even one that queued no new screen.
            needsRedraw = true;
        }
    }

    /**
     * Runs when the board is shown. GameState variable 12 set to 1 is a one-shot request to open
     * the menu: table chooser 45 in the first mode, main menu -1 in the second. It is cleared
     * after use.
     */
    public final void activate() {
        if (offlineMode) {
            if (GameState.getVariable(12) == 1) {
                submitted =false;
                state[19] = 45;
                GameState.setVariable(12, 0);
            }
        } else {
            if (GameState.getVariable(12) == 1) {
                state[16] = 5;
                state[19] = -1;
                GameState.setVariable(12, 0);
            } else if (texts[3].equals("")) {
                retryAllowed = false;
                texts[11] = Strings.get(101);
                state[19] = 8;
                state[15] = -2;
            } else {
                state[9] = 3;
                startWorker();
            }
            needsRedraw = true;
        }
    }

    /**
     * Each call makes a new thread the current worker. A thread still running from an earlier call
     * stops applying results once it has been replaced.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Key code 53 is the '5' key and game action 8 is FIRE; both act as select, and other keys go
     * to the display. In the first mode, select counts only on list screen 45, and screen 46
     * passes every key to the display. In the second mode, screens -4 and -5 pass every key to the
     * display.
     */
    public final void keyPressed(final int key, final int type) {
        if (offlineMode) {
            if ((key != 53 && type != 8) || state[18] == 46) {
                display.keyPressed(key, type);
                return;
            }
            if (state[18] == 45) {
                selectPending = true;
            }
        } else if ((key != 53 && type != 8) || state[18] == -4 || state[18] == -5) {
            display.keyPressed(key, type);
        } else {
            selectPending = true;
        }
    }

    public final void keyReleased(final int key, final int type) {
    }

    /**
     * Table -1 returns the point total as a one-element row. Any other table returns the live row
     * array, so a caller's changes reach scores.
     */
    public final int[] getScoreRow(final int tableIndex, final int rank) {
        if (tableIndex == -1) {
            return new int[]{state[8]};
        }
        return scores[tableIndex][rank];
    }

    /**
     * Sets the target that applyPending passes to display.setAction on exit.
     */
    public final void setScreenId(final int screenId) {
        state[16] = screenId;
    }

    /**
     * Builds the report payload. There is one object per table, keyed "T-i" with order "d", whose
     * "table" array holds one object "T-i-C-j" per column, each containing only the top row's
     * value. Example: two one-column tables with top scores 50 and 70 give
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[50]}]},"T-1":{…[{"T-1-C-0":[70]}]}}.
     */
    private String toJson() {
        final StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < state[0]; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-0\"," + "\"order\":\"d\",\"table\":[" );

            for (int j = 0; j < state[1]; ++j) {
                if (j > 0) {
                    sb.append(",");
                }
                sb.append("{\"T-" + i + "-C-" + j + "\":[" + scores[i][0][j] + "]}");
            }
            sb.append("]}");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Runs the request named by state[9], and each success may set the next one. Login or an
     * account lookup leads to a report, and a report leads to a leaderboard download, so one start
     * makes up to three calls. Busy screen 3 is queued and the manager is disabled while the loop
     * runs.
     */
    public final void run() {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Clears any old server message so a later error screen does not show it.
        texts[10] = null;
        state[19] = 3;
        manager.setActive(false);
        while (state[9] != 0 && worker == Thread.currentThread()) {
            try {
                // The address is baseUrl plus the action name; request 4, for example, posts to
                // the getLeaderBoard action.
                httpConnection = (HttpConnection)Connector.open(baseUrl + actions[state[9]]);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                httpConnection.setRequestProperty("Accept-Language", Strings.get(122));
                byteArrayOutputStream = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeUTF(texts[12]);
                dataOutputStream.writeUTF(texts[6]);
                dataOutputStream.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch (state[9]) {
                    // Account creation, requests 1 and 5, sends the name, texts[2], the language
                    // string, the joined string in texts[7], the player id and texts[13].
                    case 1:
                    case 5: {
                        dataOutputStream.writeUTF(texts[1]);
                        dataOutputStream.writeUTF(texts[2]);
                        dataOutputStream.writeUTF(Strings.get(122));
                        dataOutputStream.writeUTF(texts[7]);
                        dataOutputStream.writeUTF(texts[5]);
                        dataOutputStream.writeUTF(texts[13]);
                        break;
                    }
                    // Login sends the name, texts[4] and the player id.
                    case 2: {
                        dataOutputStream.writeUTF(texts[1]);
                        dataOutputStream.writeUTF(texts[4]);
                        dataOutputStream.writeUTF(texts[5]);
                        break;
                    }
                    // A report sends the account value, report counter state[6], game count
                    // state[7], point total state[8] and the JSON built from each table's top row.
                    case 3: {
                        dataOutputStream.writeUTF(texts[3]);
                        dataOutputStream.writeInt(state[6]);
                        dataOutputStream.writeInt(state[7]);
                        dataOutputStream.writeInt(state[8]);
                        dataOutputStream.writeUTF(toJson());
                        break;
                    }
                    // A leaderboard request sends the account value, the constants 5 and 1, then
                    // the first and last table index from state[21] and state[22].
                    case 4: {
                        dataOutputStream.writeUTF(texts[3]);
                        dataOutputStream.writeInt(5);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(state[21]);
                        dataOutputStream.writeInt(state[22]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                try {
                    dataOutputStream.close();
                } catch (IOException e) {}
                // The body is built in memory first so that its size is known for the
                // Content-Length header.
                httpConnection.setRequestProperty("Content-Length", "" + byteArrayOutputStream.toByteArray().length);
                final DataOutputStream openDataOutputStream;
                (openDataOutputStream = httpConnection.openDataOutputStream()).write(byteArrayOutputStream.toByteArray());
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {}
                try {
                    openDataOutputStream.close();
                } catch (IOException e) {}
                dataInputStream = httpConnection.openDataInputStream();
                // The reply is read and applied only by the current worker. A replaced thread
                // reads nothing more and leaves the loop.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        // The status is kept in state[12]. Zero means success; any other value is
                        // followed by a message string. The catch block also checks it.
                        state[12] = dataInputStream.readInt();
                        if (state[12] == 0) {
                            switch (state[9]) {
                                // Any request code not listed below ends the loop.
                                default: {
                                    state[9] = 0;
                                    break;
                                }
                                // Requests 2, 5 and 6 return the account value. The report counter
                                // is set to 1 and saved, and a report request follows.
                                case 2:
                                case 5:
                                case 6: {
                                    state[6] = 1;
                                    texts[3] = dataInputStream.readUTF();
                                    save();
                                    state[9] = 3;
                                    break;
                                }
                                // When the server accepts a report, the game and point counts are
                                // zeroed and the report counter goes up. These are saved before
                                // the leaderboard is fetched.
                                case 3: {
                                    state[7] = (state[8] = 0);
                                    ++state[6];
                                    save();
                                    state[9] = 4;
                                    break;
                                }
                                // A leaderboard reply holds a message, four ints stored in
                                // state[5], state[4], state[2] and state[3], then a list of
                                // tables. Each table is preceded by true, and the list ends with
                                // false.
                                case 4: {
                                    texts[0] = dataInputStream.readUTF();
                                    state[5] = dataInputStream.readInt();
                                    state[4] = dataInputStream.readInt();
                                    state[2] = dataInputStream.readInt();
                                    state[3] = dataInputStream.readInt();
                                    int i = 0;
                                    // Sized for every table plus one extra page, six rows, and the
                                    // column count plus two for the rank and name columns.
                                    remoteRows = new String[state[0] + 1][6][state[1] + 2];
                                    while (dataInputStream.readBoolean()) {
                                        // Limits are checked before any write, so an oversized
                                        // reply takes the error path. Example: with 3 tables of 2
                                        // columns the arrays are 4 tables × 6 rows × 4 columns, so
                                        // a fifth table, more than six rows or five columns raises
                                        // an IOException.
                                        if (i >= remoteMeta.length || i >= remoteRows.length) {
                                            throw new IOException();
                                        }
                                        final int rowCount = dataInputStream.readInt();
                                        final int colCount = dataInputStream.readInt();
                                        final int playerCount = dataInputStream.readInt();
                                        final int rank = dataInputStream.readInt();
                                        if (rowCount > remoteRows[i].length || colCount > remoteRows[i][0].length) {
                                            throw new IOException();
                                        }
                                        remoteMeta[i][0] = rowCount;
                                        remoteMeta[i][1] = colCount;
                                        remoteMeta[i][3] = playerCount;
                                        remoteMeta[i][2] = rank;
                                        for (int j = 0; j < remoteMeta[i][0]; ++j) {
                                            for (int k = 0; k < remoteMeta[i][1]; ++k) {
                                                remoteRows[i][j][k] = dataInputStream.readUTF();
                                            }
                                        }
                                        ++i;
                                    }
                                    save();
                                    // Switches the pages to downloaded data and opens the table
                                    // list.
                                    simpleMode = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                }
                                // After an account is created, the data is saved and confirmation
                                // screen 8 names the player. Its OK leads to main menu -1 through
                                // state[15].
                                case 1: {
                                    save();
                                    retryAllowed = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = Strings.format(99, new String[]{
                                        texts[1]
                                    });
                                    state[9] = 0;
                                    break;
                                }
                            }
                        } else {
                            // A non-zero status shows the server's message on error screen 7.
                            texts[10] = dataInputStream.readUTF();
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop with screen 7, whose body adds texts[10] when it is
                // set. If the last status read was 100 or 200, the stored account value and
                // texts[4] are cleared and saved.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        if (state[12] == 100 || state[12] == 200) {
                            texts[3] = "";
                            texts[4] = "";
                            save();
                        }
                        state[19] = 7;
                        texts[11] = texts[10];
                        state[9] = 0;
                    }
                }
            }
             // Closing is attempted even when the stream or connection was never opened; any
             // exception from the attempt is ignored.
             try {
                dataInputStream.close();
            } catch (Exception e) {
            }
            dataInputStream = null;
            try {
                httpConnection.close();
            } catch (Exception e) {
            }
            httpConnection = null;

        }
        // The manager is enabled again and a redraw forced even for a replaced thread, but only
        // the current worker clears the worker field.
        manager.setActive(true);
        needsRedraw = true;
        ScreenRenderer.scroll(0);
        if (worker == Thread.currentThread()) {
            worker = null;
        }
        System.gc();
    }

    /**
     * Sets the second mode's request fields and sizes its arrays. Example: a key map of 3 rows,
     * each {title, col1, col2}, gives state[0] = 3 and state[1] = 2, scores of 3×6×2 and
     * remoteMeta of 4×4. Leaderboard requests then cover tables 0 to 2.
     */
    private void initData() {
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        texts[12] = "82";
        texts[13] = "yes";
        texts[5] = new StringBuffer().append("").append(GameState.playerId).toString();
        texts[6] = new StringBuffer().append("").append(GameState.clientId).toString();
        // Strings 122 and 123 joined by a hyphen, sent with account creation.
        texts[7] = new StringBuffer().append(Strings.get(122)).append("-").append(Strings.get(123)).toString();
        table = midlet.getKeyMap();
        state[0] = table.length;
        state[1] = table[0].length - 1;
        scores = new int[state[0]][6][state[1]];
        remoteMeta = new int[state[0] + 1][4];
        state[21] = 0;
        state[22] = state[0] - 1;
        // load replaces these defaults when the store exists. If reading fails, they stay.
        load();
    }

    /**
     * Builds the second mode's screen named by state[19] and sets back target state[17].
     * Non-negative ids are message pages: each case picks a title id, a body in texts[11] and
     * commands, and the shared code below opens the page. Negative ids build their own list or
     * text entry. Ids 1 and 2 only set the exit choice.
     */
    private void updateScreen() {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                manager.removeCommand(commands[i]);
            }
        }
        commands = null;
        int textId = 0;
        int n = 0;
        switch (state[19]) {
            // Error page: generic text 94, followed by the server message when one exists. Back
            // returns to the main menu.
            case 7: {
                textId = 93;
                if (texts[11] == null) {
                    texts[11] = "";
                }
                if (texts[11].equals("")) {
                    texts[11] = Strings.get(94);
                } else {
                    texts[11] = Strings.get(94) + "\\n\\n" + texts[11];
                }
                state[17] = -1;
                commands = new Command[] {
                    new Command(Strings.get(14), 2, 1)
                };
                break;
            }
            case 6: {
                textId = 88;
                texts[11] = Strings.format(89, new String[] {
                    Strings.get(0)
                });
                commands = new Command[] {
                    new Command(Strings.get(14), 2, 1)
                };
                state[17] = -1;
                break;
            }
            // Confirmation page. OK goes to the follow-up screen in state[15] through
            // handleAnswer, and back goes to exit screen 2.
            case 8: {
                textId = 100;
                state[17] = 2;
                if (retryAllowed) {
                    commands = new Command[] {
                        new Command(Strings.get(12), 4, 1)
                    };
                    break;
                }
                commands = new Command[] {
                    new Command(Strings.get(12), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                break;
            }
            case 5: {
                textId = 109;
                state[17] = -1;
                texts[11] = Strings.get(110);
                commands = new Command[] {
                    new Command(Strings.get(12), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                break;
            }
            // Score page for table state[13]. A next command appears only when there is more than
            // one page to cycle through; back then returns to table list -3.
            case 4: {
                textId = currentTableId();
                texts[11] = buildDisplayText();
                if (state[0] > 1 || !simpleMode) {
                    commands = new Command[] {
                        new Command(Strings.get(113), 4, 1),
                        new Command(Strings.get(14), 2, 1)
                    };
                    state[17] = -3;
                } else {
                    commands = new Command[] {
                        new Command(Strings.get(14), 2, 1)
                    };
                    state[17] = -1;
                }
                break;
            }
            // Busy page. Its cancel command, type 3, makes handleCommand drop the worker.
            case 3: {
                textId = 91;
                texts[11] = Strings.get(92);
                state[17] = -1;
                commands = new Command[] {
                    new Command(Strings.get(15), 3, 1)
                };
                break;
            }
            case 1: {
                state[20] = 1;
                break;
            }
            case 2: {
                state[20] = 2;
                break;
            }
            // Main menu with three entries, or four when an account value exists. The last entry
            // is always string 88, so with three entries it overwrites item 2. Example: with no
            // account, item 2 is first set to the named label and then replaced by 88.
            case -1: {
                final int itemCount = ( !texts[3].equals("") ) ? 4 : 3;
                commands = new Command[] {
                    new Command(Strings.get(11), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                ScreenRenderer.setupList(itemCount, null, Strings.get(84), 0, 0, 0, -1, -1, GameState.headerStyle);
                ScreenRenderer.setItem(0, null, Strings.get(85), 0);
                ScreenRenderer.setItem(1, null, Strings.get(87), 0);
                ScreenRenderer.setItem(2, null, Strings.get(90) + " (" + texts[1] + ")", 0);
                ScreenRenderer.setItem(itemCount - 1, null, Strings.get(88), 0);
                display.open(0, itemCount, commands);
                GameState.selection = 0;
                state[17] = 2;
                break;
            }
            // Account choice list. Index 0 leads to account creation and index 1 to login; both go
            // through a confirmation and a name prompt first.
            case -2: {
                commands = new Command[] {
                    new Command(Strings.get(11), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                ScreenRenderer.setupList(2, null, Strings.get(84), 0, 0, 0, -1, -1, null);
                ScreenRenderer.setItem(0, null, Strings.get(102), 0);
                ScreenRenderer.setItem(1, null, Strings.get(103), 0);
                display.open(0, 2, commands);
                GameState.selection = 0;
                state[17] = -1;
                break;
            }
            // Table list of the local tables. After a download it also has the combined page (111)
            // and profile page (112), and the cursor starts on state[13].
            case -3: {
                n = ( simpleMode ? state[0] : (state[0] + 2) );
                commands = new Command[] {
                    new Command(Strings.get(11), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                ScreenRenderer.setupList(n, null, Strings.get(84), 0, 0, 0, -1, -1, GameState.headerStyle);
                for (int i = 0; i < state[0]; ++i) {
                    ScreenRenderer.setItem(i, null, Strings.get(table[i][0]), 0);
                }
                if (!simpleMode) {
                    ScreenRenderer.setItem(state[0], null, Strings.get(111), 0);
                    ScreenRenderer.setItem(state[0] + 1, null, Strings.get(112), 0);
                }
                display.open(0, n, commands);
                GameState.selection = state[13];
                state[17] = -1;
                break;
            }
            // Text entry whose prompt is string state[14]. Prompts 95 and 96 are prefilled with
            // the player name; 118 is prefilled with string 117 plus the last error.
            case -4: {
                ScreenRenderer.setupText(null, Strings.get(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[] {
                    new Command(Strings.get(12), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                if (state[14] == 95 || state[14] == 96) {
                    GameState.setText(0, texts[1]);
                    display.open(3, 0, commands);
                } else if (state[14] == 118) {
                    GameState.setText(0, new StringBuffer().append(Strings.get(117)).append(GameState.lastError == null ? "" : GameState.lastError).toString());
                    display.open(3, 1, commands);
                } else {
                    GameState.setText(0, "");
                    display.open(3, 1, commands);
                }
                state[17] = -1;
                break;
            }
        }
        // List and entry screens are only scrolled to the top here. Every other id except 2
        // becomes a text page from textId and texts[11].
        if (state[19] < 0) {
            ScreenRenderer.scroll(0);
        } else if (state[19] != 2) {
            display.open(1, 1, commands);
            ScreenRenderer.setupText(null, Strings.get(textId), 0, 0, 0, -1, -1, null);
            ScreenRenderer.setText(texts[11]);
        }
        // The message is cleared so it shows only once, and state[18] records the shown screen for
        // the input handlers.
        texts[11] = "";
        state[18] = state[19];
        needsRedraw = false;
    }

    /**
     * Handles a selection in the second mode by the current screen in state[18]. It queues the
     * next screen or starts a request.
     */
    private void handleAnswer() {
        int selectedIndex = GameState.selection;
        switch (state[18]) {
            case 8: {
                state[19] = state[15];
                break;
            }
            // Index 1 goes to login name prompt 95. Otherwise the stored account, report counter
            // and both credential fields are cleared and saved, and creation name prompt 96
            // follows. Both paths show a confirmation message first.
            case -2: {
                if (selectedIndex == 1) {
                    state[19] = 8;
                    texts[11] = Strings.get(107);
                    state[15] = -4;
                    state[14] = 95;
                    break;
                }
                state[6] = 0;
                texts[4] = (texts[3] = "");
                texts[2] = "";
                save();
                state[19] = 8;
                texts[11] = Strings.get(119);
                state[15] = -4;
                state[14] = 96;
                break;
            }
            // Next page, wrapping at state[0] in simple mode or at state[0]+2 after a download.
            // Example: with 3 downloaded tables, page 4 goes to 5, which is at least 5 and wraps
            // to 0.
            case 4: {
                ++state[13];
                if ((state[13] >= state[0] && simpleMode) || state[13] >= state[0] + 2) {
                    state[13] = 0;
                }
                state[19] = 4;
                break;
            }
            case -3: {
                state[19] = 4;
                state[13] = selectedIndex;
                break;
            }
            // Index 0 shows local scores: the table list, or the page itself when there is one
            // table. Index 1 uploads, or asks for an account when none is stored. Index 2 with an
            // account opens screen 5, whose OK clears the account; any other index opens screen 6.
            case -1: {
                if (selectedIndex == 0) {
                    simpleMode = true;
                    if (state[0] > 1) {
                        state[19] = -3;
                        break;
                    }
                    state[19] = 4;
                    break;
                } else if (selectedIndex == 1) {
                    if (texts[3].equals("")) {
                        retryAllowed = false;
                        texts[11] = Strings.get(101);
                        state[19] = 8;
                        state[15] = -2;
                        break;
                    }
                    state[9] = 3;
                    startWorker();
                    break;
                } else {
                    if (selectedIndex == 2 && !texts[3].equals("")) {
                        state[19] = 5;
                        break;
                    }
                    state[19] = 6;
                    break;
                }
            }
            // Clears the account value, texts[4] and the report counter, saves, and returns to the
            // menu.
            case 5: {
                state[6] = 0;
                texts[4] = (texts[3] = "");
                save();
                state[19] = -1;
                break;
            }
            // Two-step forms. Prompts 95 and 96 store the entered name, then ask for the second
            // value on 97 or 118. That second step stores texts[4] or texts[2] and starts request
            // 2 (login) or 1 (creation).
            case -4: {
                switch (state[14]) {
                    case 97: {
                        texts[4] = GameState.getText(0);
                        state[9] = 2;
                        startWorker();
                        break;
                    }
                    case 118: {
                        texts[2] = GameState.getText(0);
                        state[9] = 1;
                        startWorker();
                        break;
                    }
                    case 95: {
                        texts[1] = GameState.getText(0);
                        state[19] = -4;
                        state[14] = 97;
                        break;
                    }
                    case 96: {
                        texts[1] = GameState.getText(0);
                        state[19] = -4;
                        state[14] = 118;
                        break;
                    }
                }
                break;
            }
        }
        needsRedraw = true;
    }

    /**
     * Title for page state[13]: a local table's title id, 111 for the combined page and 112 for
     * the profile page, matching the labels in the -3 list.
     */
    private int currentTableId() {
        if (state[13] < state[0]) {
            return table[state[13]][0];
        }
        if (state[13] == state[0]) {
            return 111;
        }
        return 112;
    }

    /**
     * Builds the body of the score page in one of four layouts. Simple mode gives the local top
     * five and the point total. After a download, pages below state[0] show one server table, page
     * state[0] the combined table and the last page the player profile.
     */
    private String buildDisplayText() {
        final StringBuffer sb = new StringBuffer("");
        if (simpleMode) {
            // Each row is its rank, then every column formatted by the MIDlet for this table.
            // Headings are added only when there is more than one column.
            for (int i = 0; i < 5; ++i) {
                sb.append(i + 1);
                sb.append(". ");
                for (int j = 0; j < state[1]; ++j) {
                    sb.append(" ");
                    sb.append(midlet.formatValue(state[13], j, scores[state[13]][i][j]));
                    sb.append(" ");
                }
                sb.append("\\n");
            }
            if (state[1] > 1) {
                sb.append("\\n");
                sb.append(Strings.get(114));
                sb.append("\\n");
                for (int k = 1; k <= state[1]; ++k) {
                    sb.append("  ");
                    sb.append(Strings.get(table[state[13]][k]));
                }
            }
            sb.append("\\n\\n");
            sb.append(Strings.get(104));
            sb.append(": ");
            sb.append(state[8]);
        } else if (state[13] < state[0]) {
            // Values from column 2 on are parsed as ints and formatted. A value that does not
            // parse is shown as received.
            for (int row = 0; row < remoteMeta[state[13]][0]; ++row) {
                sb.append(remoteRows[state[13]][row][0]);
                sb.append(". ");
                sb.append(remoteRows[state[13]][row][1]);
                sb.append(": ");
                for (int col = 2; col < remoteMeta[state[13]][1]; ++col) {
                    try {
                        sb.append(midlet.formatValue(state[13], col - 2, Integer.parseInt(remoteRows[state[13]][row][col])));
                    } catch (NumberFormatException e) {
                        sb.append(remoteRows[state[13]][row][col]);
                    }
                }
                sb.append("\\n");
            }
            if (state[1] > 1) {
                sb.append(Strings.get(114));
                sb.append("\\n");
                for (int k = 1; k <= state[1]; ++k) {
                    sb.append("  ");
                    sb.append(Strings.get(table[state[13]][k]));
                }
            }
            sb.append("\\n\\n");
            sb.append(Strings.format(108, new String[] {
                "" + remoteMeta[state[13]][2],
                "" + remoteMeta[state[13]][3]
            }));
            sb.append("\\n\\n");
            sb.append(texts[0]);
        } else if (state[13] == state[0]) {
            for (int row = 0; row < remoteMeta[state[13]][0]; ++row) {
                sb.append(remoteRows[state[13]][row][0]);
                sb.append(". ");
                sb.append(remoteRows[state[13]][row][1]);
                sb.append(": ");
                for (int col = 2; col < remoteMeta[state[13]][1]; ++col) {
                    try {
                        // The combined page is formatted with table index -1.
                        sb.append(midlet.formatValue(-1, col - 2, Integer.parseInt(remoteRows[state[13]][row][col])));
                    } catch (NumberFormatException e) {
                        sb.append(remoteRows[state[13]][row][col]);
                    }
                }
                sb.append("\\n");
            }
            sb.append("\\n");
            sb.append(Strings.format(108, new String[] {
                "" + remoteMeta[state[0]][2],
                "" + remoteMeta[state[0]][3]
            }));
            sb.append("\\n\\n");
            sb.append(texts[0]);
        } else {
            sb.append(Strings.get(115));
            sb.append(": ");
            sb.append(texts[1]);
            sb.append("\\n\\n");
            sb.append(Strings.get(0));
            sb.append(" ");
            sb.append(Strings.get(105));
            sb.append(": ");
            sb.append(state[5]);
            sb.append("\\n");
            sb.append(Strings.get(106));
            sb.append(": ");
            sb.append(state[4]);
            sb.append("\\n\\n");
            sb.append(texts[0]);
        }
        return sb.toString();
    }

    /**
     * Sets up the first mode. Each table gets six name and score rows, and the column count is at
     * least one even when key-map rows hold only a title. If store "ml" opens, the probe stream is
     * closed and the data loaded. Otherwise every row is seeded with name "NOVA" and zeros, then
     * saved to create the store. Exceptions are ignored.
     */
    private void restore() {
        table = midlet.getKeyMap();
        names = new String[table.length][6];
        int n = table[0].length - 1;
        if (n == 0) {
            n = 1;
        }
        input = new int[n];
        scores = new int[table.length][6][n];
        try {
            final DataInputStream stream = GameState.openInput("ml");
            if (stream != null) {
                stream.close();
                GameState.closeStore();
                load();
            } else {
                GameState.closeStore();
                texts[1] = "NOVA";
                for (int i = 0; i < scores.length; ++i) {
                    for (int j = 0; j < scores[i].length; ++j) {
                        names[i][j] = "NOVA";
                        for (int k = 0; k < scores[i][j].length; ++k) {
                            scores[i][j][k] = 0;
                        }
                    }
                }
                save();
            }
        } catch (Exception e) {}
    }

    /**
     * Summary text for the first mode. A submission on the board gets string 132 with its rank,
     * and one off the board gets 133 with "5". Headings follow when the table has more than one
     * column, then the five rows. Example: lastRank 3 fills 132 with "3".
     */
    private String buildSummary() {
        final StringBuffer sb = new StringBuffer();
        if (lastRank <= 5 && submitted) {
            sb.append(Strings.format(132, new String[] {
                new StringBuffer().append("").append(lastRank).toString()
            }) + "\\n");
        } else if (submitted) {
            sb.append(Strings.format(133, new String[] {
                "5"
            }) + "\\n");
        }
        if (table[state[13]].length > 2) {
            sb.append("  ");
            for (int i = 1; i < table[state[13]].length; ++i) {
                sb.append(new StringBuffer().append(Strings.get(table[state[13]][i])).append("  ").toString());
            }
            sb.append("\\n");
        }
        for (int j = 0; j < 5; ++j) {
            sb.append(new StringBuffer().append(j + 1).append(".").toString());
            for (int k = 0; k < scores[state[13]][j].length; ++k) {
                sb.append(new StringBuffer().append("  ").append(midlet.formatValue(state[13], k, scores[state[13]][j][k])).toString());
            }
            if (j < 4) {
                sb.append("\\n");
            }
        }
        // Cleared so the rank line appears only on the first summary after a submission.
        submitted = false;
        return sb.toString();
    }

    /**
     * OK in the first mode. On 46 the entered name is stored and the buffered row inserted, then
     * summary 44 follows. On 45 the chosen table's summary, 42, opens.
     */
    private void handleSelection() {
        final int selectedIndex = GameState.selection;
        switch (state[18]) {
            case 46: {
                state[19] = 44;
                texts[1] = GameState.getText(0);
                insertScore(input, texts[1]);
                break;
            }
            case 45: {
                state[13] = selectedIndex;
                state[19] = 42;
                break;
            }
        }
    }

    /**
     * Builds the first mode's screen from state[19]. Screen 45 is the table chooser, 46 name
     * entry, and 42 and 44 summary pages.
     */
    private void advanceState() {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                manager.removeCommand(commands[i]);
            }
            commands = null;
        }
        if (state[19] == 45) {
            if (table.length != 1) {
                int length = table.length;
                ScreenRenderer.setupList(length, null, Strings.get(137), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < length; ++i) {
                    ScreenRenderer.setItem(i, null, Strings.get(table[i][0]), 0);
                }
                state[17] = 2;
                commands = new Command[] {
                    new Command(Strings.get(11), 4, 1),
                    new Command(Strings.get(14), 2, 1)
                };
                display.open(0, length, commands);
            } else {
                // With a single table the chooser is skipped: table 0 is selected and page 42 is
                // built by a recursive call.
                state[13] = 0;
                state[19] = 42;
                advanceState();
            }
        } else if (state[19] == 46) {
            ScreenRenderer.setupText(null, Strings.get(139), 0, 0, 0, -1, -1, null);
            GameState.setText(0, texts[1]);
            commands = new Command[] {
                new Command(Strings.get(12), 4, 1)
            };
            display.open(3, 0, commands);
        } else if (state[19] == 42) {
            state[17] = 2;
            ScreenRenderer.setupText(null, Strings.get(table[state[13]][0]), 0, 0, 0, -1, -1, "");
            ScreenRenderer.setText(buildSummary());
            commands = new Command[] {
                new Command(Strings.get(14), 2, 1)
            };
            display.open(1, 1, commands);
        } else if(state[19] == 44){
            state[17] = 2;
            ScreenRenderer.setupText(null, Strings.get(table[state[13]][0]), 0, 0, 0, -1, -1, "");
            ScreenRenderer.setText(buildSummary());
            commands = new Command[] {
                new Command(Strings.get(14), 2, 1)
            };
            display.open(1, 1, commands);
        }
        // Back from page 42 goes to the chooser when there are several tables, and otherwise exits
        // through screen 2.
        if (state[19] == 42) {
            if (table.length != 1) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }
        if (state[19] == 2) {
            state[20] = 2;
        }
        if (state[19] == 1) {
            state[20] = 1;
        }
        state[18] = state[19];
    }

    // Shifts lower entries of the selected table down and puts the new row at its rank.
    private void insertScore(final int[] values, final String name) {
        // The row is copied because input is reused by the next submission; a stored reference
        // would change with it.
        final int[] copy = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            copy[i] = values[i];
        }
        boolean inserted = false;
        // Walks from rank 4 up to 0, moving each beaten row down one place, and writes the copy
        // below the first row not beaten, or at rank 0. Example: 900, 700, 500, 300, 100 with a
        // new 600 moves ranks 4, 3 and 2 down and lowers lastRank from 6 to 3. The copy then goes
        // into row 2, shown as rank 3.
        for (int rank = 4; rank >= 0; --rank) {
            if (values[0] > scores[state[13]][rank][0] && !inserted) {
                scores[state[13]][rank + 1] = scores[state[13]][rank];
                names[state[13]][rank + 1] = names[state[13]][rank];
                --lastRank;
                if (rank == 0) {
                    scores[state[13]][rank] = copy;
                    names[state[13]][rank] = name;
                    inserted = true;
                }
            }
            if (values[0] <= scores[state[13]][rank][0] && !inserted) {
                scores[state[13]][rank + 1] = copy;
                names[state[13]][rank + 1] = name;
                inserted = true;
            }
        }
        // Saved immediately, so the store always has the latest ranking.
        save();
    }

    /**
     * Reads the layout that save writes for the current mode. The first mode reads the player
     * name, then per table five rows of name and columns; the sixth row is not stored. The second
     * mode reads the report counter, game count, point total, name and account value, then all six
     * rows per table. Failures are ignored and the values in memory stay.
     */
    private void load() {
        try {
            final DataInputStream stream = GameState.openInput("ml");
            if (offlineMode) {
                texts[1] = stream.readUTF();
                for (int i = 0; i < table.length; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        names[i][j] = stream.readUTF();
                        for (int k = 0; k < scores[i][j].length; ++k) {
                            scores[i][j][k] = stream.readInt();
                        }
                    }
                }
            } else {
                state[6] = stream.readInt();
                state[7] = stream.readInt();
                state[8] = stream.readInt();
                texts[1] = stream.readUTF();
                texts[3] = stream.readUTF();
                for (int i = 0; i < state[0]; ++i) {
                    for (int j = 0; j < scores[0].length; ++j) {
                        for (int k = 0; k < state[1]; ++k) {
                            scores[i][j][k] = stream.readInt();
                        }
                    }
                }
            }
            stream.close();
            GameState.closeStore();
        } catch (Exception e) {}
    }

    /**
     * Writes the same layout load reads, field by field, so any change must be made in both.
     */
    private void save() {
        try {
            final DataOutputStream stream = GameState.openOutput("ml");
            if (offlineMode) {
                stream.writeUTF(texts[1]);
                for (int i = 0; i < table.length; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        stream.writeUTF(names[i][j]);
                        for (int k = 0; k < scores[i][j].length; ++k) {
                            stream.writeInt(scores[i][j][k]);
                        }
                    }
                }
            } else {
                stream.writeInt(state[6]);
                stream.writeInt(state[7]);
                stream.writeInt(state[8]);
                stream.writeUTF(texts[1]);
                stream.writeUTF(texts[3]);
                for (int i = 0; i < state[0]; ++i) {
                    for (int j = 0; j < scores[0].length; ++j) {
                        for (int k = 0; k < state[1]; ++k) {
                            stream.writeInt(scores[i][j][k]);
                        }
                    }
                }
            }
            stream.close();
            GameState.closeStore();
        } catch (Exception e) {}
    }
}
