/*
 * Draws pointed Hebrew text from per-character PNG glyphs and holds the app-wide state around it:
 * stored preferences, the menu and settings screens, and screen switching. The constructor reads
 * font, scale and full-screen mode, then loads and scales every glyph into letterImages and
 * letterWidths. drawText and measureText use the same advance rule, so widths that wrapText
 * measures match what drawText later paints. Marks are not advanced over but placed relative to
 * the previous base letter, using offset tables for font 1 and for any other font. wrapText,
 * findBreak and findSeparator share the fields text, textLength, maxWidth, pos and start, so each
 * wrap must run to completion before another begins.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

public final class HebrewRenderer {
    /**
     * Owning MIDlet; used to reach its Display in showScreen and to end the app in exitApp.
     */
    public MainMIDLet midlet;
    
    /**
     * Chapter list built at the start of the constructor, before preferences are read; showMenu
     * puts it on screen.
     */
    private ChapterMenu menuScreen; 
    /**
     * Built last in the constructor, once prefs, font, scale and fullScreen have been set.
     */
    SettingsForm settingsForm;
    
    /**
     * Record-store preferences under the keys font, ratio and full; values are kept as strings and
     * parsed in the constructor.
     */
    public PrefStore prefs;
    /**
     * Integer magnification of each glyph, from the ratio key; it also multiplies every gap and
     * mark offset, so layout grows with the glyphs. It has to be at least 1 for scaleImage to
     * produce a non-empty image.
     */
    public int scale;
    /**
     * True only when the full key holds exactly "true"; any other stored text reads as false.
     */
    public boolean fullScreen;
    /**
     * Glyph set number, from the font key; it picks the lettersN/ folder, sets the inter-letter
     * gap (3 - font) * scale, and chooses between the font-1 mark table and the table for every
     * other value.
     */
    public int font;

    /**
     * The characters that have a glyph, used by getLetterImage, charWidth and isDiacritic. Slot i
     * is loaded from resource file i+1.PNG, so reordering this string means renaming the image
     * files.
     */
    static final String GLYPHS = "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea\u05da\u05dd\u05df\u05e3\u05e5.,:'()[]-\"\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05c2\u05c1\u05b9\u05bc\u05bb?";

    /**
     * Scaled glyph for each GLYPHS slot, filled once in the constructor; slot i must belong to the
     * character at GLYPHS.indexOf position i.
     */
    private Image[] letterImages = new Image[52];
    /**
     * Width of each scaled glyph, cached so charWidth and the mark-centring math need no image
     * access.
     */
    private int[] letterWidths = new int[52];
    
    /**
     * Height of the first scaled glyph, taken as the row height for all glyphs and used as the
     * base for mark vertical offsets.
     */
    public int letterHeight;
    /**
     * The list most recently shown through showMenu.
     */
    public List currentScreen;
    
    /**
     * Working state of wrapText, shared with findBreak and findSeparator: text and textLength
     * describe the string being wrapped, maxWidth is the pixel limit, pos is the scan position and
     * start is the first index of the next line.
     */
    private String text;
    private int textLength;     
    private int maxWidth;       
    private int pos;            
    private int start;          

    /**
     * Reads the font, scale and full-screen mode from the record store, then loads and scales
     * every glyph once so drawing never decodes images.
     */
    public HebrewRenderer(MainMIDLet midlet) {
        this.midlet = midlet;
        this.menuScreen = new ChapterMenu(this);
        
        // Load stored preferences, writing defaults on first run
        try {
            prefs = new PrefStore("chumashonPrefs");
            
            if (prefs.isEmpty()) {
                prefs.put("font", "1");
                prefs.put("ratio", "1");
                prefs.put("full", "false");
                prefs.save();
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        
        String s = prefs.get("font");
        // A missing key falls back to "1"; a non-numeric stored value throws NumberFormatException
        // out of the constructor, because this parse sits outside any try.
        font = Integer.parseInt(s == null ? "1" : s);
        
        s = prefs.get("ratio");
        scale = Integer.parseInt(s == null ? "1" : s);
        
        s = prefs.get("full");
        fullScreen = (s == null ? "false" : s).compareTo("true") == 0;
        
        try {
            // Covers all 52 slots, one per GLYPHS character, loading lettersN/(i+1).PNG; an
            // exception stops loading at that slot and is only printed, leaving the later slots
            // and letterHeight unset.
            for (int i = 0; i < 52; i++) {
                // font picks the resource folder (letters1/, letters2/, ...), and scale
                // enlarges each glyph by an integer factor.
                letterImages[i] = scaleImage(
                    Image.createImage(getClass().getResourceAsStream("letters" + font + "/" + (i + 1) + ".PNG")), 
                    scale
                );
                letterWidths[i] = letterImages[i].getWidth();
            }
            letterHeight = letterImages[0].getHeight(); 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.settingsForm = new SettingsForm(this);
    }

    /**
     * Switches the device display to the given screen.
     */
    public final void showScreen(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    /**
     * Shows the chapter list and records it as currentScreen so other code knows which list is
     * active.
     */
    final void showMenu() {
        showScreen(menuScreen);
        currentScreen = menuScreen;
    }
    
    /**
     * Reads a whole resource into a String using the platform default encoding.
     */
    public final String readResource(String resourcePath) {
        InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // read() until the end, as available() need not tell the whole length
            for (int n = inputStream.read(buffer); n != -1; n = inputStream.read(buffer)) {
                data.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a read error the path is printed, and whatever bytes arrived before the error are
            // still returned.
            System.out.println(resourcePath);
        }
        return new String(data.toByteArray());
    }
    
    /**
     * destroyApp is called by hand first because notifyDestroyed only tells the application
     * manager that the MIDlet has ended; it does not run destroyApp itself.
     */
    public final void exitApp() { 
        this.midlet.destroyApp(true); 
        this.midlet.notifyDestroyed(); 
    }

    // ==========================================
    // GRAPHICS ENGINE
    // ==========================================
    private static Image scaleImage(final Image src, final int scl) {
        // Nearest-neighbour enlargement: each source pixel becomes a scl-by-scl block.
        int w = src.getWidth();
        int h = src.getHeight();

        int newW = w * scl;
        int newH = h * scl;

        final int[] srcRGB = new int[w * h];
        final int[] dstRGB = new int[newW * newH];

        src.getRGB(srcRGB, 0, w, 0, 0, w, h);

        for (int y = 0; y < newH; y++) {
            int offset = y * newW;
            // For a whole-number factor, y * h / newH reduces to y / scl; with h = 10 and scl = 2,
            // destination rows 4 and 5 both read source row 2.
            int offsetSrc = (y * h / newH) * w;
            for (int x = 0; x < newW; x++) {
                // The same mapping along x picks the source column, so every destination pixel
                // copies exactly one source pixel.
                dstRGB[offset + x] = srcRGB[offsetSrc + x * w / newW];
            }
        }
        
        // processAlpha true keeps the PNG transparency, so glyphs and overlaid marks do not blot
        // out what lies behind them.
        return Image.createRGBImage(dstRGB, newW, newH, true);
    }
    
    // Draws right-to-left; vowel and dot marks are placed relative to the previous letter
    final void drawText(String text, Graphics g, int right, int top, int r, int gr, int b) {
        // right is the right edge of the next glyph and moves left as letters are drawn; prev
        // holds the last base letter for any mark that follows. Every non-space character must
        // appear in GLYPHS, because getLetterImage indexes by GLYPHS.indexOf.
        char[] textChars = text.toCharArray();
        char prev = '\0';
        g.setColor(r, gr, b);
        // Two-pixel margin, matching the 2 that measureText starts from.
        right -= 2;
        
        for (int i = 0; i < textChars.length; i++) {
            if (textChars[i] == ' ') {
                // A space draws nothing and only advances by 3 * scale, the same amount
                // measureText adds.
                right -= 3 * scale;
            } else if (!isDiacritic(textChars[i])) {
                g.drawImage(getLetterImage(textChars[i], r, gr, b), right, top, Graphics.TOP | Graphics.RIGHT);
                // Advance by the glyph width plus a gap of (3 - font) * scale: with scale 2, font
                // 1 leaves 4 pixels, font 2 leaves 2 and font 3 none.
                right -= this.charWidth(textChars[i]) + (3 - font) * scale;
                // Only base letters update prev, so several marks in a row all position against
                // the same letter.
                prev = textChars[i];
            } else {
                Image img = getLetterImage(textChars[i], r, gr, b);
                char mark = textChars[i];
                int markIndex = GLYPHS.indexOf(mark);

                // horizontal shift of the mark
                int dx = 0;
                if (this.font == 1) {
                    switch (mark) {
                        case '\u05b0':
                        case '\u05b1':
                        case '\u05b2':
                        case '\u05b3':
                        case '\u05b4':
                        case '\u05b5':
                        case '\u05b6':
                        case '\u05b7':
                        case '\u05b8':
                        case '\u05bb':
                            // Centres the mark on prev. Here right is already past prev by its
                            // width plus the gap, and the draw call adds the gap back. Example:
                            // prev's right edge at 100, width 10, mark width 4, gap 2: right is
                            // 88, dx is -7, x = 88 + 7 + 2 = 97, so the mark spans 93 to 97 around
                            // prev's centre 95.
                            dx = -(charWidth(prev) / 2 + letterWidths[markIndex] / 2);
                            break;
                        case '\u05b9':
                            // Holam gets its own shift after vav; otherwise dx 0 puts the mark's
                            // right edge on prev's left edge.
                            if (prev == '\u05d5') {
                                dx = -3 * this.scale;
                                break;
                            }
                            dx = 0;
                            break;
                        case '\u05bc':
                            // Dagesh shift depends on the host letter, in scaled pixels; any
                            // letter not listed keeps dx 0.
                            switch (prev) {
                                case '\u05d0':
                                case '\u05d4':
                                case '\u05d8':
                                case '\u05de':
                                case '\u05e1':
                                case '\u05e4':
                                case '\u05e7':
                                    dx = -5 * this.scale;
                                    break;
                                case '\u05d1':
                                case '\u05da':
                                case '\u05db':
                                case '\u05e8':
                                    dx = -4 * this.scale;
                                    break;
                                case '\u05d2':
                                case '\u05e0':
                                case '\u05e6':
                                    dx = -2 * this.scale;
                                    break;
                                case '\u05d3':
                                case '\u05dc':
                                    dx = -3 * this.scale;
                                    break;
                                case '\u05d5':
                                case '\u05d6':
                                case '\u05d9':
                                    dx = -this.scale;
                                    break;
                                case '\u05e9':
                                    dx = -8 * this.scale;
                                    break;
                                case '\u05ea':
                                    dx = -7 * this.scale;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case '\u05c1':
                            // A negative dx moves the mark right, since x = right - dx; the shin
                            // dot goes 10 * scale to the right.
                            dx = -10 * this.scale;
                            break;
                        case '\u05c2':
                            // The sin dot gets a small shift only after shin; after any other
                            // letter it stays at prev's left edge.
                            if (prev == '\u05e9') {
                                dx = -2 * this.scale;
                                break;
                            }
                            dx = 0;
                            break;
                        default:
                            dx = -(charWidth(prev) / 2 - letterWidths[markIndex] / 2);
                            break;
                    }
                } else {
                    // Table for every font other than 1: the same cases as above, but with its own
                    // per-letter values.
                    switch (mark) {
                        case '\u05b0':
                        case '\u05b1':
                        case '\u05b2':
                        case '\u05b3':
                        case '\u05b4':
                        case '\u05b5':
                        case '\u05b6':
                        case '\u05b7':
                        case '\u05b8':
                        case '\u05bb':
                            dx = -(charWidth(prev) / 2 + letterWidths[markIndex] / 2);
                            break;
                        case '\u05b9':
                            if (prev == '\u05d5') {
                                dx = -2 * this.scale;
                                break;
                            }
                            dx = 0;
                            break;
                        case '\u05bc':
                            switch (prev) {
                                case '\u05d0':
                                case '\u05d1':
                                case '\u05d4':
                                case '\u05da':
                                case '\u05db':
                                case '\u05e7':
                                case '\u05e8':
                                    dx = -4 * this.scale;
                                    break;
                                case '\u05d2':
                                case '\u05d3':
                                case '\u05e0':
                                    dx = -2 * this.scale;
                                    break;
                                case '\u05d5':
                                case '\u05d6':
                                case '\u05d9':
                                case '\u05e6':
                                    dx = -this.scale;
                                    break;
                                case '\u05d8':
                                case '\u05de':
                                    dx = -5 * this.scale;
                                    break;
                                case '\u05dc':
                                    dx = -3 * this.scale;
                                    break;
                                case '\u05e1':
                                case '\u05e4':
                                case '\u05e9':
                                case '\u05ea':
                                    dx = -6 * this.scale;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case '\u05c1':
                            dx = -10 * this.scale;
                            break;
                        case '\u05c2':
                            if (prev == '\u05e9') {
                                dx = -this.scale;
                                break;
                            }
                            dx = 0;
                            break;
                        default:
                            dx = -(charWidth(prev) / 2 - letterWidths[markIndex] / 2);
                            break;
                    }
                }

                // vertical shift of the mark
                int dy = 0;
                if (this.font == 1) {
                    switch (mark) {
                        case '\u05b0':
                        case '\u05b1':
                        case '\u05b2':
                        case '\u05b3':
                        case '\u05b4':
                        case '\u05b5':
                        case '\u05b6':
                        case '\u05b7':
                        case '\u05b8':
                        case '\u05bb':
                            // Vowels below the letter: the mark's top sits 3 * scale above the
                            // bottom of the letterHeight-tall row.
                            dy = letterHeight - 3 * this.scale;
                            break;
                        case '\u05b9':
                            // Holam is drawn above the row's top, and higher after lamed than
                            // after other letters.
                            if (prev == '\u05dc') {
                                dy = -4 * this.scale;
                                break;
                            }
                            dy = -2 * this.scale;
                            break;
                        case '\u05bc':
                            // Dagesh sits inside the letter, with its top a per-letter distance
                            // above the row's bottom; an unlisted letter keeps dy 0.
                            switch (prev) {
                                case '\u05d0':
                                    dy = letterHeight - 7 * this.scale;
                                    break;
                                case '\u05d1':
                                case '\u05d3':
                                case '\u05d4':
                                case '\u05d5':
                                case '\u05d6':
                                case '\u05da':
                                case '\u05db':
                                case '\u05e0':
                                case '\u05e1':
                                case '\u05e8':
                                case '\u05ea':
                                    dy = letterHeight - 11 * this.scale;
                                    break;
                                case '\u05d2':
                                case '\u05d9':
                                case '\u05e4':
                                    dy = letterHeight - 13 * this.scale;
                                    break;
                                case '\u05d8':
                                case '\u05de':
                                case '\u05e6':
                                case '\u05e9':
                                    dy = letterHeight - 10 * this.scale;
                                    break;
                                case '\u05dc':
                                case '\u05e7':
                                    dy = letterHeight - 12 * this.scale;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case '\u05c1':
                        // Shin and sin dots sit just above the row's top.
                        case '\u05c2':
                            dy = -2 * this.scale;
                            break;
                        default:
                            dy = letterHeight - 1000;
                            break;
                    }
                } else {
                    switch (mark) {
                        case '\u05b0':
                        case '\u05b1':
                        case '\u05b2':
                        case '\u05b3':
                        case '\u05b4':
                        case '\u05b5':
                        case '\u05b6':
                        case '\u05b7':
                        case '\u05b8':
                        case '\u05bb':
                            dy = letterHeight - 3 * this.scale;
                            break;
                        case '\u05b9':
                            if (prev == '\u05dc') {
                                dy = -2 * this.scale;
                                break;
                            }
                            dy = -this.scale;
                            break;
                        case '\u05bc':
                            switch (prev) {
                                case '\u05d0':
                                case '\u05e6':
                                    dy = letterHeight - 7 * this.scale;
                                    break;
                                case '\u05d1':
                                case '\u05d2':
                                case '\u05d3':
                                case '\u05d4':
                                case '\u05d5':
                                case '\u05d6':
                                case '\u05d8':
                                case '\u05da':
                                case '\u05db':
                                case '\u05dc':
                                case '\u05de':
                                case '\u05e0':
                                case '\u05e1':
                                case '\u05e7':
                                case '\u05e8':
                                case '\u05ea':
                                    dy = letterHeight - 10 * this.scale;
                                    break;
                                case '\u05d9':
                                    dy = letterHeight - 11 * this.scale;
                                    break;
                                case '\u05e4':
                                case '\u05e9':
                                    dy = letterHeight - 9 * this.scale;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case '\u05c1':
                        case '\u05c2':
                            dy = -this.scale;
                            break;
                        default:
                            dy = letterHeight - 1000;
                            break;
                    }
                }

                // Adding the gap back undoes the gap already subtracted after prev; with TOP |
                // RIGHT anchoring, dx and dy move the mark's top-right corner.
                g.drawImage(img, (right - dx) + (3 - this.font) * scale, top + dy, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
    
    public final int measureText(String text) {
        // Mirrors drawText's advance: a 2-pixel margin, 3 * scale per space, width plus (3 - font)
        // * scale per base character, and nothing for marks or '\r'. Example at scale 1, font 1
        // with letters 8 and 9 wide: 2 + 10 + 11 = 23.
        char[] textChars = text.toCharArray();
        int size = 2;
        for (int i = 0; i < textChars.length; i++) {
            if (textChars[i] == ' ') {
                size += 3 * scale; 
            } else if (textChars[i] != '\r' && !isDiacritic(textChars[i])) {
                size += charWidth(textChars[i]) + (3 - font) * scale; 
            }
        }
        return size;
    }

    private boolean isDiacritic(char c) {
        // Slots 37 to 50 of GLYPHS hold the fourteen Hebrew points; the '?' at slot 51 and
        // characters outside GLYPHS (index -1) count as base characters.
        int i = GLYPHS.indexOf(c);
        return i >= 37 && i <= 50;
    }

    private int charWidth(char ch) {
        int index = GLYPHS.indexOf(ch);
        // Characters without a glyph, such as '\n' or Latin letters, fall back to the device
        // default font width, so measureText still counts them.
        if (index != -1) return letterWidths[index];
        return Font.getDefaultFont().charWidth(ch);
    }
    
    public final Vector wrapText(String text, int maxWidth) {
        // Breaks text into lines no wider than maxWidth as measured by measureText, cutting at the
        // last fitting space or at a newline. A single word wider than maxWidth becomes its own
        // overlong line. The shared fields are reset first, so nothing carries over from an
        // earlier call.
        this.text = text;
        textLength = text.length();
        this.maxWidth = maxWidth;
        this.pos = 0;
        this.start = 0;
        Vector vec = new Vector();
        // Stops once only whitespace remains after pos, so trailing blanks add no empty lines.
        while (this.text.substring(pos).trim().length() > 0) {
            String line = null;
            // findBreak moves pos to the break point and returns it; the line runs from start up
            // to that index.
            int stop = findBreak();
            if (this.start < textLength && stop <= textLength) {
                line = this.text.substring(this.start, stop);
                this.start = stop;
                // The space or newline at the break is skipped by moving both start and pos past
                // it, unless it is the text's final character.
                if (this.text.length() - 1 > this.start) {
                    if (this.text.charAt(this.start) == '\n' || this.text.charAt(this.start) == ' ') {
                        this.pos++;
                        this.start++;
                    }
                }
            }
            // trim removes any separator the line still carries at either end.
            vec.addElement(line.trim());
        }
        return vec;
    }

    private int findBreak() {
        // Grows the candidate line one word at a time from pos: index is always the next separator
        // (or textLength), and width is the pixel width of the text from pos to index.
        int index = findSeparator(pos), lastBreak = -1;
        int width = measureText(text.substring(pos, index));
        // Each pass looks at the separator at index: a space is remembered as a possible break,
        // and a newline ends the line at once.
        while (index < textLength && width <= maxWidth) {
            if (text.charAt(index) == ' ') {
                lastBreak = index;
            } else if (text.charAt(index) == '\n') {
                lastBreak = index;
                break;
            }
            index++;
            if (index < textLength) {
                index = findSeparator(index);
                width = measureText(text.substring(pos, index));
            }
        }
        if (index == textLength && width <= maxWidth) {
            // The whole remainder fits, so the line runs to the end of the text.
            pos = index;
        } else if (lastBreak == pos) {
            // The separator sits right at pos; step over it by one character.
            pos++;
        } else if (lastBreak < pos) {
            // lastBreak is still -1 only when the first word alone is too wide, so the break falls
            // at that word's end. For example, with maxWidth 20 and a first word 30 wide, the line
            // is that word.
            pos = index;
        } else {
            // Break at the last space that still fit, or at the newline that ended the loop.
            pos = lastBreak;
        }
        return pos;
    }

    private int findSeparator(int position) {
        // Returns the nearest space or newline at or after position, or textLength when neither
        // remains, so callers can use the result as an exclusive substring end.
        int space = text.indexOf(' ', position), newline = text.indexOf('\n', position);
        if (space == -1) space = textLength;
        if (newline == -1) newline = textLength;
        return space < newline ? space : newline;
    }

    private Image getLetterImage(char l, int r, int g, int b) {
        int index = GLYPHS.indexOf(l);
        // Black returns the cached glyph; any other colour builds a new tinted copy on each call.
        if (r == 0 && g == 0 && b == 0) return letterImages[index];
        int[] argbData = new int[letterImages[index].getWidth() * letterImages[index].getHeight()];
        letterImages[index].getRGB(argbData, 0, letterImages[index].getWidth(), 0, 0, letterImages[index].getWidth(), letterImages[index].getHeight());
        for (int i = 0; i < argbData.length; i++) {
            int rgb = argbData[i] & 0x00ffffff;
            // Only pixels whose RGB is pure black are recoloured, and they keep their alpha:
            // 0x80000000 tinted with r = 255, g = 0, b = 0 becomes 0x80FF0000, while pixels of any
            // other colour stay as they are.
            if (rgb == 0) {
                argbData[i] = argbData[i] & 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Image.createRGBImage(argbData, letterImages[index].getWidth(), letterImages[index].getHeight(), true);
    }
}
