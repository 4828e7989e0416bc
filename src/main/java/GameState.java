import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * State shared by all screens: the settings read at start, the menu variables, the active screen
 * and the record store access.
 */
public final class GameState {
    /** This build is a trial: games started are counted and capped. */
    public static final boolean trialVersion = true;

    public static String serverUrl;
    public static boolean onlineEnabled;
    public static String linkUrl;
    public static boolean linkEnabled;
    public static String carrier;
    public static String playerId;
    public static String clientId;
    public static String headerStyle;
    public static String lastError;

    /** Set while the new state's screen has been activated. */
    public static boolean stateApplied;
    public static boolean repaintRequested;
    /** The list position of the current screen. */
    public static int selection;
    public static int[] sceneSelections;

    private static int[] variables = new int[16];
    private static String[] texts = new String[4];
    private static int state;
    private static int scene;
    private static int trialCount;
    private static String outputName;
    private static ByteArrayOutputStream output;

    /** Reads the settings from the application's attributes and the stored variables. */
    public static void init(MIDlet midlet) {
        serverUrl = midlet.getAppProperty("Score-Server-URL");
        onlineEnabled = "true".equals(midlet.getAppProperty("Online-Scores"));
        linkUrl = midlet.getAppProperty("Link-URL");
        linkEnabled = "true".equals(midlet.getAppProperty("Link-Enabled"));
        carrier = midlet.getAppProperty("Carrier");
        playerId = midlet.getAppProperty("Player-ID");
        clientId = midlet.getAppProperty("Client-ID");
        try {
            // With no stored record, openInput gives null and the first read throws. All values
            // then stay 0. A short record keeps the values read before it ended.
            DataInputStream in = openInput("settings");
            for (int i = 0; i < variables.length; i++) {
                variables[i] = in.readInt();
            }
            trialCount = in.readInt();
        } catch (Exception e) {
        }
    }

    public static int getVariable(int index) {
        return variables[index];
    }

    public static void setVariable(int index, int value) {
        variables[index] = value;
    }

    /** 1 hides a list entry whose visibility depends on variable id: it shows while it is nonzero. */
    public static int getItemState(int id) {
        // 0 shows the entry and 1 hides it.
        return variables[id] != 0 ? 0 : 1;
    }

    /** Persists the variables and the trial count. */
    public static void store() {
        try {
            // Layout: the 16 variables, then the trial count. init reads the same order, so
            // resizing variables breaks reading old records.
            DataOutputStream out = openOutput("settings");
            for (int i = 0; i < variables.length; i++) {
                out.writeInt(variables[i]);
            }
            out.writeInt(trialCount);
            closeStore();
        } catch (Exception e) {
        }
    }

    /** Returns the stored record of the given name, or null when there is none. */
    public static DataInputStream openInput(String name) {
        // Discards any record openOutput collected that closeStore has not yet written.
        output = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. The stream reads a byte array in memory, so the store can be
            // closed in finally.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            // A null store ends in a swallowed NullPointerException.
            close(store);
        }
    }

    /** Collects a record of the given name; closeStore writes it. */
    public static DataOutputStream openOutput(String name) {
        outputName = name;
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    /** Writes what openOutput collected to the record store. */
    public static void closeStore() {
        if (output == null) {
            return;
        }
        RecordStore store = null;
        try {
            byte[] data = output.toByteArray();
            store = RecordStore.openRecordStore(outputName, true);
            // The first write adds record 1, and later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        // Cleared so a second closeStore writes nothing.
        output = null;
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int getState() {
        return state;
    }

    /** Switches the active screen; starting the game counts against the trial. */
    public static void setState(int newState) {
        state = newState;
        // Cleared even when the state is unchanged, so the screen is activated again.
        stateApplied = false;
        // Each start of the game is stored at once, and the count stops rising at 24.
        if (newState == 1 && trialVersion && trialCount < 24) {
            trialCount++;
            store();
        }
    }

    public static int getTrialCount() {
        return trialCount;
    }

    public static int getScene() {
        return scene;
    }

    public static void setScene(int newScene) {
        scene = newScene;
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static void setText(int index, String text) {
        texts[index] = text;
    }
}
