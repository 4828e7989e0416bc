import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations of one or more sprites. Animation id of sheet s is the strip image /s<s>_<id>.png
 * of equal frames side by side; resource /sprites lists each strip as "sheet id frames frameMs".
 */
public final class SpriteSheet {
    // "sheet_id" to {frames, frameMs}
    private static Hashtable strips;
    // "sheet_id" to the loaded strip image
    private static Hashtable cache = new Hashtable();

    private final int sheet;
    private final int[] ids;
    private Image image;
    private int frames;
    private int frameTime;
    private boolean loop;
    private int time;

    public SpriteSheet(int sheet, int id) {
        this(sheet, new int[] {id});
    }

    /** One animation per id; the first is selected, looping. */
    public SpriteSheet(int sheet, int[] ids) {
        this.sheet = sheet;
        this.ids = ids;
        setAnimation(0, true, true);
    }

    /** Reads the strip list. */
    public static void openResources() throws IOException {
        String[] lines = Strings.readLines("/sprites");
        strips = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int first = line.indexOf(' ');
            int second = line.indexOf(' ', first + 1);
            int third = line.indexOf(' ', second + 1);
            if (third > 0) {
                // For example, "2 5 8 100" maps key "2_5" to {8, 100}. Lines with fewer than three
                // spaces are skipped.
                strips.put(line.substring(0, first) + "_" + line.substring(first + 1, second), new int[] {
                        Integer.parseInt(line.substring(second + 1, third)),
                        Integer.parseInt(line.substring(third + 1).trim())});
            }
        }
    }

    /** Drops the loaded strip images; sprites made later load them again. */
    public static void releaseCache() {
        // Sprites already made keep the images they loaded.
        cache = new Hashtable();
    }

    public static Image loadImage(int id) {
        return Strings.getImage(id);
    }

    /** Selects animation index; restart sets its time back to the first frame. */
    public void setAnimation(int index, boolean loop, boolean restart) {
        String key = sheet + "_" + ids[index];
        image = (Image) cache.get(key);
        if (image == null) {
            try {
                // A missing image leaves image null and is not cached, so later calls try to load
                // it again.
                image = Image.createImage("/s" + key + ".png");
                cache.put(key, image);
            } catch (IOException e) {
            }
        }
        // openResources must have run, and the strip must be listed, before any animation is
        // selected.
        int[] strip = (int[]) strips.get(key);
        frames = strip[0];
        frameTime = strip[1];
        this.loop = loop;
        if (restart) {
            time = 0;
        }
    }

    public int getDuration() {
        // For example, 8 frames of 100 ms last 800 ms.
        return frames * frameTime;
    }

    /** Returns the time at which the given frame starts. */
    public int getFrameTime(int frame) {
        return frame * frameTime;
    }

    public void update(int ms) {
        time += ms;
    }

    public void setFrame(int frame) {
        time = frame * frameTime;
    }

    /** Draws the current frame centred on x, y. */
    public void draw(Graphics g, int x, int y) {
        drawAt(g, x, y, time);
    }

    /** Draws the frame shown delayMs ago. */
    public void drawDelayed(Graphics g, int x, int y, int delayMs) {
        // Clamped at 0, so the result is never before the first frame.
        drawAt(g, x, y, Math.max(0, time - delayMs));
    }

    /** Draws the frame at timeMs centred on x, y; a looping animation wraps, others stop. */
    public void drawAt(Graphics g, int x, int y, int timeMs) {
        // For example, with 8 frames of 100 ms, 950 ms gives frame 9. A loop shows frame 1, and a
        // one-shot stops on frame 7.
        int frame = timeMs / frameTime;
        frame = loop ? frame % frames : Math.min(frame, frames - 1);
        int w = getWidth();
        int h = getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the frame's cell, then shifts the strip left by frame widths so only that frame
        // shows. The caller's clip is restored after.
        g.clipRect(x - w / 2, y - h / 2, w, h);
        g.drawImage(image, x - w / 2 - frame * w, y - h / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public int getWidth() {
        // The strip's width is taken to divide by frames. For example, 256 px with 8 frames gives
        // 32.
        return image.getWidth() / frames;
    }

    public int getHeight() {
        return image.getHeight();
    }
}
