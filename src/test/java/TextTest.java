/*
 * Tests ChatTextLayout drawing glyph rows and laying out text into off-screen images. The screen
 * helper loads the data, puts a blank 128×40 image in glyph slot [0][34], builds a ChatScreen and
 * links a fresh layout to it. Tests draw into black images and probe single pixels with lit.
 * loadTestPlane writes a small data file beside the test classes, loads plane 2 from it and
 * deletes the file again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class TextTest {
    private ChatScreen screen() {
        Phone.setUp();
        AppContext app = new AppContext();
        app.loadData();
        app.glyphImages[0][34] = Image.createImage(128, 40);
        ChatScreen screen = new ChatScreen(app);
        app.textLayout = new ChatTextLayout(app);
        app.textLayout.screen = screen;
        return screen;
    }

    private static Image black(int width, int height) {
        Image image = Image.createImage(width, height);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, width, height);
        return image;
    }

    private static boolean lit(Image image, int x, int y) {
        int[] pixel = new int[1];
        // Reads one ARGB pixel; alpha is masked off below so only the colour decides whether it is
        // lit.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xffffff) != 0;
    }

    @Test
    void rowsAreDrawnWithTheirGlyphWidthsAndAlignment() {
        ChatTextLayout text = screen().context.textLayout;
        Image image = black(176, 60);
        text.appendStyledLine(20, 0, 0, "12", 0);
        text.appendStyledLine(100, 20, 1, "12", 0);
        text.drawRows(image.getGraphics());
        // Glyphs 8 px wide with a 1 px gap, drawn 15 px right of the pen and 10 px down.
        assertTrue(lit(image, 35, 10) && lit(image, 42, 16) && !lit(image, 43, 10) && lit(image, 44, 10) && !lit(image, 52, 10));
        assertTrue(!lit(image, 34, 10) && !lit(image, 35, 17));
        // Centred: the 17 px row starts 8 px left of its pen.
        assertTrue(!lit(image, 106, 30) && lit(image, 107, 30) && !lit(image, 115, 30) && lit(image, 123, 30) && !lit(image, 124, 30));
        // drawRows leaves no rows behind.
        assertEquals(0, text.rowCount);
    }

    @Test
    void screenRowsShowTheSidesThenTheEndAndTheError() {
        ChatScreen screen = screen();
        screen.startBattle();
        Image image = black(176, 176);
        screen.paint(image.getGraphics());
        // After startBattle only the rows at y 10 and 22 are lit; setting endState 2 and screen 63
        // below adds the rows at 34 and 46.
        assertTrue(lit(image, 15, 10) && lit(image, 15, 22) && !lit(image, 15, 34) && !lit(image, 15, 46));
        screen.context.engine.endState = 2;
        screen.screenId = 63;
        screen.paint(image.getGraphics());
        assertTrue(lit(image, 15, 34) && lit(image, 15, 46));
    }

    /**
     * Loads a plane from a few keyed bytes written here: line 0 is glyph bytes with the countdown
     * placeholder (style 10) between two spaces, line 1 a colour span.
     */
    private ChatTextLayout loadTestPlane(ChatScreen screen) throws Exception {
        // Written beside Phone.class, at the root of the test classes, so the resource lookup
        // finds "/0/d0".
        File file = new File(new File(Phone.class.getResource("/Phone.class").toURI()).getParentFile(), "0/d0");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{10, 101, -45, 107, 7, 37, 74, 87, 109, 29, 61, 26, 73});
        out.close();
        try {
            screen.context.textLayout.loadPlane(2);
        } finally {
            // Deleted in finally, together with its folder, so a failed load leaves no file for
            // later runs.
            file.delete();
            file.getParentFile().delete();
        }
        return screen.context.textLayout;
    }

    @Test
    void pageLineWithACountdownIsLaidOutAndWrapped() throws Exception {
        ChatScreen screen = screen();
        ChatTextLayout text = loadTestPlane(screen);
        screen.timerStart = 0;
        screen.context.nowMillis = 175000;
        text.layoutPlane(0, 0, 100, 110, 2, 0, 0);
        // "A 02:05 B": the placeholder became five glyphs at its own place in the page slot.
        assertEquals(9, text.planeBreaks[1][214]);
        int[] styles = {1, 10, 0, 2, 10, 0, 5, 10, 2};
        for (int i = 0; i < styles.length; i++) {
            assertEquals(styles[i], text.planeStyles[1][i]);
        }
        assertEquals(1, text.lineCount);
        // With the third argument cut from 100 to 40, the nine glyphs break into three lines
        // starting at glyphs 0, 2 and 8: "A ", "02:05 " and "B".
        text.layoutPlane(0, 0, 40, 110, 1, 213, 0);
        assertEquals(3, text.lineCount);
        assertEquals(2, text.lineStartOffsets[1]);
        assertEquals(8, text.lineStartOffsets[2]);
        text.drawVisibleLines(black(176, 60).getGraphics());
        // All three lines fit on screen, so the view is at both its top and bottom.
        assertTrue(text.atTop && text.atBottom);
    }

    @Test
    void colourMarkerKeepsItsFourRawBytes() throws Exception {
        ChatTextLayout text = loadTestPlane(screen());
        int start = text.planeBreaks[2][1];
        // The span opens with code -70, keeps its raw bytes unchanged from start + 1 to start + 4,
        // and closes with -69 at start + 6.
        assertEquals(-70, text.planeCodes[2][start]);
        assertEquals(0x12, text.planeCodes[2][start + 1]);
        assertEquals(0x78, text.planeCodes[2][start + 4]);
        assertEquals(-69, text.planeCodes[2][start + 6]);
    }

    @Test
    void overlayBreakIsReadAtItsIndex() {
        ChatTextLayout text = screen().context.textLayout;
        text.setOverlayBreak(3, (short) 7);
        assertEquals(7, text.getOverlayBreak(3));
    }

    private static byte[] payload(String text) {
        byte[] bytes = new byte[text.length() + 2];
        // The length takes one byte, so the cast wraps for texts longer than 255 characters.
        bytes[1] = (byte) text.length();
        System.arraycopy(text.getBytes(), 0, bytes, 2, text.length());
        return bytes;
    }

    @Test
    void chatLogWrapsScrollsToTheEndWithDividers() {
        ChatScreen screen = screen();
        screen.startBattle();
        ChatTextLayout text = screen.context.textLayout;
        Image image = black(176, 176);
        Graphics g = image.getGraphics();
        screen.addMessage(payload("first message that is long enough to wrap over lines"));
        screen.paint(g);
        int firstLines = text.lineCount;
        assertTrue(firstLines > 1);
        for (int i = 0; i < 4; i++) {
            screen.addMessage(payload("message " + i + " also long enough to wrap"));
        }
        screen.paint(g);
        assertTrue(text.lineCount > text.visibleLines);
        // The view scrolls to the end, so the first shown line is lineCount minus visibleLines.
        assertEquals(text.lineCount - text.visibleLines, text.scrollLine);
        // A divider line (source -1) stands between the segments.
        assertEquals(-1, text.lineSourceIndex[firstLines]);
        // Lines after the divider come from message 1, and the last line from message 4, the fifth
        // added.
        assertEquals(1, text.lineSourceIndex[firstLines + 1]);
        assertEquals(4, text.lineSourceIndex[text.lineCount - 1]);
        // After paint, every segment added so far counts as shown.
        assertEquals(screen.segmentCount, screen.shownSegments);
    }
}
