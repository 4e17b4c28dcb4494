/*
 * Loads newline-separated text resources into static string arrays, reads resource bytes with an
 * optional in-memory cache, and as a Runnable shows splash images before handing the screen back.
 * run shows each image for its delay, then clears the canvas overlayShown flag and repaints.
 * drawSplash paints the current image while the overlay is up.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashLoader implements Runnable {

    /**
     * Cache entry i is cacheNames[i], stored in cacheData from cacheOffsets[i] for cacheLengths[i]
     * bytes; only the first cacheCount entries are searched.
     */
    public static int cacheCount = 0;
    public static byte[] cacheData;
    public static String[] cacheNames;
    public static int[] cacheLengths;
    public static int[] cacheOffsets;
    public static String[] mainText;
    public static String[] storyText;
    public String[] imagePaths = new String[]{"/1.png"};
    /**
     * Delays in milliseconds, matched to imagePaths by index.
     */
    public int[] frameDelays = new int[]{2000, 3000, 4000};
    public Image image;
    public int currentFrame = -1;
    public static GameScreen canvas;

    public static void loadText(String path, boolean story) {
        try {
            byte[] data = readResource(path, false);
            // Holds up to 2000 lines. Only text ending in a newline is kept, so "a\nb" yields the
            // single line "a". Each byte becomes one character, and a carriage return before the
            // newline stays in the line.
            String[] lines = new String[2000];
            int count = 0;
            int start = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n') {
                    int length = i - start;
                    byte[] line = new byte[length];
                    System.arraycopy(data, start, line, 0, length);
                    lines[count++] = new String(line, "ISO8859_1");
                    start = i + 1;
                }
            }
            // The story flag picks whether the lines go to storyText or mainText, trimmed to the
            // count read.
            if (!story) {
                mainText = new String[count];
                for (int i = 0; i < count; i++) mainText[i] = lines[i];
            } else {
                storyText = new String[count];
                for (int i = 0; i < count; i++) storyText[i] = lines[i];
            }
        } catch (Exception e) {}
    }

    /**
     * The cache is searched only when useCache is true, and a match returns a copy. Other
     * resources are read into a 20000-byte buffer, so longer ones are cut at 20000 bytes.
     */
    public static byte[] readResource(String path, boolean useCache) {
        byte[] data;
        if (useCache) {
            for (int i = 0; i < cacheCount; i++) {
                if (path.equals(cacheNames[i])) {
                    data = new byte[cacheLengths[i]];
                    System.arraycopy(cacheData, cacheOffsets[i], data, 0, cacheLengths[i]);
                    return data;
                }
            }
        }
        InputStream in = new Object().getClass().getResourceAsStream(path);
        data = new byte[20000];
        int bytesRead = 0;
        int totalRead = 0;
        try {
            do {
                bytesRead = in.read(data, totalRead, data.length - totalRead);
                // The loop ends when read returns 0 or -1. Once the buffer is full, the requested
                // length is 0, so read returns 0 and the loop stops.
                if (bytesRead > 0) totalRead += bytesRead;
            } while (bytesRead > 0);
            in.close();
        } catch (Exception e) {}
        byte[] result = new byte[totalRead];
        System.arraycopy(data, 0, result, 0, totalRead);
        return result;
    }

    public SplashLoader(GameScreen screen) {
        canvas = screen;
    }

    public void drawSplash(Graphics g) {
        g.setColor(0, 0, 0);
        // Clears a 300 by 300 area to black, then draws the image with its top-left corner at
        // 22,35.
        g.fillRect(0, 0, 300, 300);
        if (image != null) {
            g.drawImage(image, 22, 35, 0);
        }
    }

    public void run() {
        for (int i = 0; i < imagePaths.length; i++) {
            try {
                // A frame whose image fails to load skips its delay too.
                image = Image.createImage(imagePaths[i]);
                canvas.requestRepaint();
                Thread.sleep(frameDelays[i]);
            } catch (Exception e) {}
        }
        image = null;
        canvas.overlayShown = false;
        canvas.requestRepaint();
    }

    /**
     * Ends the splash at once, the same way run does when its frames run out.
     */
    public void finishSplash(int result) {
        image = null;
        canvas.overlayShown = false;
        canvas.requestRepaint();
    }
}
