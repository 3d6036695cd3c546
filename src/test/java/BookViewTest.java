/*
 * Checks the book screens by comparing pixels, using the 176-pixel-square screen that `Phone`
 * starts in the headless emulator. Each test takes a `HebrewRenderer` from `Phone.controller()`,
 * which first deletes the settings store, so every test starts from default settings. It then
 * builds or opens a `BookView` and reads its pixels through `Phone.page`, which waits for the
 * view's layout thread to finish. The tests check menu navigation, colours and layout, scrolling
 * by keys, pointer and chapter commands, full-screen height, saved settings, and the renderer's
 * `drawText`, `measureText` and `wrapText`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookViewTest
{
    private static final String[] BOOKS = { "bereshit", "shemot", "vayikra", "bemidbar", "devarim" };
    /**
     * Opaque ARGB values, in the same form that `Image.getRGB` returns and the pixel arrays below
     * hold.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff009600, WHITE = 0xffffffff;

    @Test
    public void eachEntryOfTheBookMenuOpensItsBook() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        Phone.choose(Phone.menu(), 0);
        BookMenu books = (BookMenu) Phone.waitFor(BookMenu.class);
        for (int i = 0; i < BOOKS.length; i++)
        {
            Phone.choose(books, i);
            BookView view = (BookView) Phone.waitFor(BookView.class);
            // A view opened through the menu must look exactly like a freshly built view of the
            // same book, and the book name serves as the failure message.
            assertArrayEquals(BOOKS[i], Phone.pixels(Phone.page(new BookView(BOOKS[i], controller))), Phone.pixels(Phone.page(view)));
            Phone.press(view, "חזור");
            Phone.waitFor(BookMenu.class);
        }
    }

    @Test(timeout = 60000)
    public void readingDrawsTheBookRightToLeftInItsColours() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        // The row height of one text line as these assertions assume it: the letter height plus
        // two pixels.
        int pitch = controller.letterHeight + 2;
        int[] bereshit = Phone.pixels(Phone.page(new BookView("bereshit", controller)));
        // The two heading lines between ([ and ]) are red, the first verse after them is not.
        assertTrue(count(bereshit, RED, 0, pitch) > 0);
        assertTrue(count(bereshit, RED, pitch, 2 * pitch) > 0);
        // The 176 here is the screen height, so this covers every row from the third line down.
        assertEquals(0, count(bereshit, RED, 2 * pitch, 176));
        // The verse number starts at the right edge, in green, and the text goes on in black.
        assertEquals(GREEN, rightmost(bereshit, 2 * pitch + 2));
        assertTrue(count(bereshit, 0xff000000, 2 * pitch, 3 * pitch) > 0);
        // Wrapped lines stay inside the screen.
        for (int y = 0; y < 176; y++) assertEquals(WHITE, bereshit[y * 176] & bereshit[y * 176 + 1]);
        int[] shemot = Phone.pixels(Phone.page(new BookView("shemot", controller)));
        assertTrue(count(shemot, BLUE, 0, 2 * pitch) > 0);
        assertEquals(0, count(shemot, BLUE, 2 * pitch, 176));
        // A passage whose closing mark never comes is red on its first line.
        assertTrue(count(Phone.pixels(Phone.page(new BookView("unclosed", controller))), RED, 0, pitch) > 0);
        // Each line of the included resource starts a line with its verse number.
        int[] included = Phone.pixels(Phone.page(new BookView("vayechulu", controller)));
        int verses = 0;
        // Samples one row, eight pixels into each line, and counts a line as a verse start when
        // its rightmost ink is green.
        for (int line = 0; line < 176 / pitch; line++) if (rightmost(included, line * pitch + 8) == GREEN) verses++;
        assertEquals(3, verses);
    }

    @Test
    public void keysPointerAndChapterCommandsMoveThroughTheBook() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        BookView view = new BookView("bereshit", controller);
        int[] top = Phone.pixels(Phone.page(view));
        key(view, Canvas.UP);
        assertArrayEquals("UP stops at the top", top, Phone.pixels(Phone.page(view)));
        key(view, Canvas.DOWN);
        int[] second = Phone.pixels(Phone.page(view));
        assertFalse(java.util.Arrays.equals(top, second));
        // The number of whole lines that fit below a two-pixel margin; with a letter height of 14,
        // for example, 174 / 16 gives 10.
        int linesPerPage = (176 - 2) / (controller.letterHeight + 2);
        // These are linesPerPage more DOWN presses after the first one, so the view ends exactly
        // one page past `second`.
        for (int i = 1; i < linesPerPage + 1; i++) key(view, Canvas.DOWN);
        int[] nextPage = Phone.pixels(Phone.page(view));
        key(view, Canvas.RIGHT);
        assertArrayEquals("RIGHT goes a page back", second, Phone.pixels(Phone.page(view)));
        key(view, Canvas.LEFT);
        assertArrayEquals("LEFT goes a page on", nextPage, Phone.pixels(Phone.page(view)));
        Phone.press(view, "להתחלה");
        assertArrayEquals(top, Phone.pixels(Phone.page(view)));
        view.pointerPressed(80, 100);
        // Dragging up by one letter height scrolls forward one line, which should show the same
        // picture as a single DOWN press.
        view.pointerDragged(80, 100 - controller.letterHeight);
        assertArrayEquals("dragging up scrolls on", second, Phone.pixels(Phone.page(view)));
        view.pointerDragged(80, 100);
        assertArrayEquals("dragging down scrolls back", top, Phone.pixels(Phone.page(view)));
        // Chapter 2 of the book is the included resource, shown from its first line.
        Phone.press(view, "פרק ב");
        assertArrayEquals(Phone.pixels(Phone.page(new BookView("vayechulu", controller))), Phone.pixels(Phone.page(view)));
    }

    @Test
    public void fullScreenLaysThePageOutForTheNewHeight() throws Exception
    {
        Phone.choose(Phone.menu(), 0);
        Phone.choose((BookMenu) Phone.waitFor(BookMenu.class), 0);
        BookView view = (BookView) Phone.waitFor(BookView.class);
        Phone.page(view);
        // The pound key switches to full screen, and the height changes asynchronously, so this
        // polls for at most about one second (100 × 10 ms).
        Phone.key(view, Canvas.KEY_POUND);
        for (int i = 0; i < 100 && view.getHeight() == 176; i++) Thread.sleep(10);
        int[] full = Phone.pixels(Phone.page(view));
        assertEquals(220, view.getHeight());
        // Black ink in rows 176 to 219 shows that the layout fills the extra height.
        assertTrue(count(full, 0xff000000, 176, 220) > 0);
        Phone.press(view, "החלף מצב מסך (#)");
        for (int i = 0; i < 100 && view.getHeight() == 220; i++) Thread.sleep(10);
        assertEquals(176, view.getHeight());
        Phone.press(view, "חזור");
    }

    @Test
    public void savedFontAndSizeAreTheGlyphsAndScaleOfTheNextStart() throws Exception
    {
        // Item 1 is the font choice and item 2 is the size choice; index 1 of the size choice
        // doubles the glyphs, as the check below expects.
        SettingsForm form = Phone.controller().settingsForm;
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        Phone.press(form, "שמור");
        // A new renderer reads the saved store, just as the next start of the MIDlet would.
        HebrewRenderer next = new HebrewRenderer(Phone.midlet());
        Image drawn = Image.createImage(100, 60);
        // The third argument is the right edge; the glyph is expected to end two pixels left of
        // it, at x = 98.
        next.drawText("\u05d0", drawn.getGraphics(), 100, 0, 0, 0, 0);
        Image glyph = Image.createImage(getClass().getResourceAsStream("letters2/1.PNG"));
        int w = glyph.getWidth(), h = glyph.getHeight();
        int[] expected = Phone.pixels(glyph), shown = Phone.pixels(drawn);
        for (int y = 0; y < 60; y++)
        {
            for (int x = 0; x < 100; x++)
            {
                // Maps each screen pixel back to a glyph pixel by halving. For example, with w =
                // 10 the ink spans x = 78 to 97, and x = 80 gives gx = 1.
                int gx = (x - (98 - 2 * w)) / 2, gy = y / 2;
                // A pixel counts as ink only where the glyph PNG has nonzero alpha; every other
                // pixel must stay non-black.
                boolean ink = x >= 98 - 2 * w && x < 98 && gy < h && (expected[gy * w + gx] >>> 24) != 0;
                assertEquals(x + "," + y, ink, shown[y * 100 + x] == 0xff000000);
            }
        }
        // Twice as large, the first verse number stands alone on the line after the heading.
        BookView view = new BookView("bereshit", next);
        Phone.page(view);
        for (int i = 0; i < 4; i++) key(view, Canvas.DOWN);
        // Row 2 + h falls within the second line, which starts at two pixels plus one doubled
        // letter height.
        assertEquals(GREEN, rightmost(Phone.pixels(Phone.page(view)), 2 + h));
    }

    @Test
    public void theAlphabetMapsOntoTheGlyphTable() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        Image expected = Image.createImage(176, 176);
        // Draws the letters, final forms, punctuation and vowel marks in one call; the resource
        // "ab" must render to the same pixels.
        controller.drawText("\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea\u05da\u05dd\u05df\u05e3\u05e5.,:'()[]-\"\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05c2\u05c1\u05b9\u05bc\u05bb?",
                expected.getGraphics(), 176, 2, 0, 0, 0);
        assertArrayEquals(Phone.pixels(expected), Phone.pixels(Phone.page(new BookView("ab", controller))));
    }

    @Test
    public void measureTextIsTheWidthThatDrawTextTakes() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        String text = "שָׁלוֹם עוֹלָם";
        Image drawn = Image.createImage(176, 40);
        controller.drawText(text, drawn.getGraphics(), 170, 10, 0, 0, 0);
        int[] shown = Phone.pixels(drawn);
        int left = 176;
        // Finds the leftmost column that holds any ink.
        for (int i = 0; i < shown.length; i++) if (shown[i] != WHITE) left = Math.min(left, i % 176);
        // The text ends two pixels left of the right edge 170, so its left edge must be 170 −
        // width + 2.
        assertEquals(170 - controller.measureText(text) + 2, left);
        // Vowel points must add no width.
        assertEquals(controller.measureText("שלום עולם"), controller.measureText(text));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesWithinTheWidth() throws Exception
    {
        HebrewRenderer controller = Phone.controller();
        String verse = "וַיְכֻלּוּ הַשָּׁמַיִם וְהָאָרֶץ וְכָל-צְבָאָם:";
        // The trailing carriage return ends the text.
        java.util.Vector lines = controller.wrapText(verse + "\r", 100);
        String joined = "";
        for (int i = 0; i < lines.size(); i++)
        {
            assertTrue(controller.measureText((String) lines.elementAt(i)) <= 100);
            joined += (i == 0 ? "" : " ") + lines.elementAt(i);
        }
        assertTrue(lines.size() > 1);
        // Joining the lines with single spaces gives back the verse, so breaks fall only at spaces
        // and each break takes up one space.
        assertEquals(verse, joined);
        // A newline forces a break even when the whole text fits in 176 pixels.
        assertEquals(2, controller.wrapText("א\nב ג\r", 176).size());
        // A word wider than the limit stays whole on its own line.
        assertEquals("וְכָל-צְבָאָם:", controller.wrapText("וְכָל-צְבָאָם:\r", 10).elementAt(0));
        // The space before the colon lets the colon move to a second line on its own.
        assertEquals(":", controller.wrapText("וְכָל-צְבָאָם :", 10).elementAt(1));
    }

    private static void key(BookView view, int action) throws Exception
    {
        // Turns the game action into this view's key code before the key is delivered on the event
        // thread.
        Phone.key(view, view.getKeyCode(action));
    }

    private static int count(int[] pixels, int colour, int fromRow, int toRow)
    {
        int n = 0;
        // Rows are 176 pixels wide, and the bound on `pixels.length` stops an over-large `toRow`
        // from running past the image.
        for (int i = fromRow * 176; i < toRow * 176 && i < pixels.length; i++) if (pixels[i] == colour) n++;
        return n;
    }

    /** The colour of the rightmost drawn pixel in a row. */
    private static int rightmost(int[] pixels, int row)
    {
        // Scans from the right edge leftward, and returns WHITE if the row holds no ink.
        for (int x = 175; x >= 0; x--) if (pixels[row * 176 + x] != WHITE) return pixels[row * 176 + x];
        return WHITE;
    }
}
