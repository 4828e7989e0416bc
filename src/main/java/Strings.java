import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Texts, images and sounds of the game. The texts of a language are the lines of resource
 * "/lang_<code>", line n holding text n; a line break inside a text is written as \n.
 */
public final class Strings {
    private static final String[] languageNames = {"English"};
    private static final String[] languageCodes = {"en"};

    private static String[] texts = new String[0];
    private static int loadedLanguage = -1;

    public static String get(int id) {
        // An unknown id, or any id before texts load, gives "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** Replaces each {i} in text id with args[i]. */
    public static String format(int id, String[] args) {
        String text = get(id);
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            // Only the first {i} of each index is replaced. Arguments go in order, so an argument
            // holding a later key is replaced too.
            int at = text.indexOf(key);
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    /** Returns image resource /i<id>.png, or null for id -1 or a missing image. */
    public static Image getImage(int id) {
        if (id == -1) {
            return null;
        }
        try {
            return Image.createImage("/i" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the MIDI track /t<id>.mid. */
    public static byte[] getSoundData(int id) {
        return read("/t" + id + ".mid");
    }

    public static String[] getLanguageNames() {
        return languageNames;
    }

    public static String[] getLanguageCodes() {
        return languageCodes;
    }

    /** Loads the texts of the language selected in variable 2, unless they are loaded already. */
    public static void finishLoading() {
        int language = GameState.getVariable(2);
        if (language == loadedLanguage) {
            return;
        }
        try {
            // On failure, the old texts and loadedLanguage stay, so the next call tries again. An
            // index out of range is caught the same way.
            texts = readLines("/lang_" + languageCodes[language]);
            loadedLanguage = language;
        } catch (Exception e) {
        }
    }

    /** Reads a UTF-8 text resource as its lines. */
    static String[] readLines(String name) throws IOException {
        byte[] data = read(name);
        if (data == null) {
            throw new IOException(name);
        }
        String all = new String(data, "UTF-8");
        // Lines are the newlines plus one, so a trailing newline gives an empty last line. A "\r"
        // before each newline is kept.
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            lines[i] = all.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /** Reads a whole resource, or returns null when it is missing. */
    static byte[] read(String name) {
        try {
            // A missing resource gives null here. The NullPointerException that follows is caught
            // and null is returned.
            InputStream in = Strings.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
