/*
 * Shows a text resource as a scrolling page of lines drawn through the HebrewRenderer. The
 * constructor reads the text, remaps its characters and registers the commands. The first paint
 * sizes the page, splits the text on newlines and starts a background thread. That thread rewrites
 * the shared lines Vector in place: it expands include lines, turns chapter lines into jump
 * commands, records colour marks and wraps ordinary lines, advancing currentLine as it goes. paint
 * draws only lines up to currentLine, and nothing at all until loaded is set. Keys, drags and
 * commands move scrollOffset and repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BookView extends Canvas implements Runnable, CommandListener {

	private String text;

	private char[] sourceChars;
	/**
	 * mapChars replaces a character equal to sourceChars[j] with targetChars[j], so this shared
	 * table must be at least as long as sourceChars.
	 */
	private static char[] targetChars = HebrewRenderer.GLYPHS.toCharArray();

	private int lastPointerY;
	/**
	 * Index of the last line run() has finished laying out; paint draws only indices up to this
	 * one.
	 */
	private int currentLine = 0;
	private int linesPerPage;
	/**
	 * Index of the first line shown; scrollBy keeps it at zero or above but sets no upper bound,
	 * so scrolling past the end leaves rows blank.
	 */
	private int scrollOffset = 0;
	private Vector lines; // Vector of String
	/**
	 * ColorMarks in the order run() adds them, normally alternating opening and closing marks with
	 * rising start indices.
	 */
	private Vector marks = new Vector();
	private boolean firstPaint = true;
	private boolean painting = false;
	private boolean loaded = false;
	/**
	 * The Graphics passed to the first paint, kept so run() can wrap against its clip width.
	 */
	private Graphics graphics;
	private Command backCommand = new Command("חזור", Command.BACK, 0);

	private Command fullScreenCommand = new Command("החלף מצב מסך (#)",
			Command.SCREEN, 100);

	/**
	 * Started once, on the first paint, after lines and graphics are set.
	 */
	private Thread thread = new Thread(this);
	private boolean fullScreen;
	private HebrewRenderer app;
	private boolean needsLayout = true;

	public BookView(final String fileName, HebrewRenderer app) {
		this.app = app;
		this.sourceChars = app.readResource("ab").toCharArray();
		addCommand(backCommand);
		addCommand(fullScreenCommand);
		setCommandListener(this);
		text = app.readResource(fileName);
		text = mapChars(text);
		// The added line break makes splitLines produce one extra element after the text's last
		// line.
		text += "\r\n";
		addCommand(new IndexedCommand("להתחלה", 0));
		// Starts from the shared setting, but later toggles change only this view's mode.
		fullScreen = app.fullScreen;
		setFullScreenMode(fullScreen);

	}

	public final void paint(final Graphics g) {
		int r = 0;
		int gr = 0;
		int b = 0;
		int startY;
		painting = true;
		System.gc();
		try {

			// Clears just the clip area to white before drawing.
			g.setColor(255, 255, 255);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g
					.getClipHeight());
			g.setColor(0, 0, 0);
			startY = 0;
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			if (needsLayout) {
				// Row pitch is letterHeight plus a gap of (3 - font) * scale. For example,
				// clip height 320, font 1, scale 2 and letterHeight 16 give (320 - 4) / (16 +
				// 4) = 15.8, so 15 lines.
				linesPerPage = (int) (((float) g.getClipHeight() - (3 - app.font)
						* app.scale) / ((float) app.letterHeight + (3 - app.font)
						* app.scale));
				needsLayout = false;
			}
			if (firstPaint) {
				// run() wraps against this Graphics' clip width, and it reads lines and
				// linesPerPage, so both must be set before the thread starts.
				graphics = g;
				lines = splitLines(text);
				loaded = false;
				thread.start();
				firstPaint = false;
			}

			if (loaded) {
				// The first row starts one gap below the top, and each later row is one
				// letterHeight plus that gap lower, which is the same pitch linesPerPage uses.
				int lineY = startY + (3 - app.font) * app.scale;
				for (int i = scrollOffset; i < linesPerPage + scrollOffset
						&& i < lines.size(); i++) {
					if (i <= currentLine) {
						if (marks.size() == 0) {
							g.setColor(0, 0, 0);
						} else {
							ColorMark mark = null;
							int markIndex = 0;
							while (markIndex < marks.size()
									&& (mark = (ColorMark) marks.elementAt(markIndex)).start < i) {
								markIndex++;
							}
							if (markIndex == marks.size()) {
								g.setColor(0, 0, 0);
								r = 0;
								gr = 0;
								b = 0;
							} else {
								if (markIndex % 2 != 0) {
									int start = ((ColorMark) marks
											.elementAt(markIndex - 1)).start;
									int stop = mark.start;
									if (start <= i && i <= stop) {
										g.setColor(mark.red, mark.green, mark.blue);
										r = mark.red;
										gr = mark.green;
										b = mark.blue;
									} else {
										g.setColor(0, 0, 0);
										r = 0;
										gr = 0;
										b = 0;
									}
								} else {
									// An opening mark whose closing mark run() has not added (yet)
									// colours only its own line.
									int start = mark.start;
									int stop = markIndex + 1 == marks.size() ? start
											: ((ColorMark) marks.elementAt(markIndex + 1)).start;
									if (start <= i && i <= stop) {
										g.setColor(mark.red, mark.green, mark.blue);
										r = mark.red;
										gr = mark.green;
										b = mark.blue;
									} else {
										g.setColor(0, 0, 0);
										r = 0;
										gr = 0;
										b = 0;
									}
								}
							}
						}
						String line = (String) lines.elementAt(i);
						// The part up to one character past ')' is drawn green at the clip width, or
						// the whole line when a wrapped verse number stands alone on it. The rest is
						// drawn at the clip width minus that part's measured width.
						if (line.startsWith("(")) {
							// For example, "(12) abc" gives numberEnd 5, so "(12) " is drawn green
							// and "abc" is drawn black. A verse-number line ignores any mark
							// colour.
							final int numberEnd = Math.min(line.indexOf(')') + 2, line.length());
							app
									.drawText(line.substring(0, numberEnd), g,
											g.getClipWidth(), lineY, 0, 150, 0);
							app.drawText(line.substring(numberEnd), g,
									g.getClipWidth()
											- app
													.measureText(line.substring(
															0, numberEnd)),
									lineY, 0, 0, 0);
						} else {
							app.drawText(line, g, g.getClipWidth(), lineY, r, gr, b);
						}
					} else {
						// wait until the loader thread has laid out this line
						while (currentLine < lines.size() && i > currentLine) {
						}
					}

					lineY += app.letterHeight + (3 - app.font) * app.scale;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		Thread.yield();
		painting = false;
	}

	private void toggleFullScreen() {
		// needsLayout makes the next paint recompute linesPerPage for the new clip height.
		fullScreen = !fullScreen;
		setFullScreenMode(fullScreen);
		needsLayout = true;
		repaint();
	}

	protected final void keyPressed(final int keyCode) {
		super.keyPressed(keyCode);

		// scrollBy(DOWN) moves one line forward and scrollBy(UP) one line back; LEFT and RIGHT
		// repeat that for a page.
		if (getGameAction(keyCode) == Canvas.DOWN) {
			// scroll
			scrollBy(Canvas.DOWN);
			repaint();
		} else if (getGameAction(keyCode) == Canvas.UP) {
			scrollBy(Canvas.UP);
			repaint();
		} else if (getGameAction(keyCode) == Canvas.LEFT) {
			for (int i = 0; i < linesPerPage; i++) {

				scrollBy(Canvas.DOWN);
			}
			repaint();
		} else if (getGameAction(keyCode) == Canvas.RIGHT) {
			for (int i = 0; i < linesPerPage; i++) {
				scrollBy(Canvas.UP);
			}
			repaint();
		} else if (keyCode == KEY_POUND) {
			toggleFullScreen();
		}

	}

	protected final void keyRepeated(final int keyCode) {
		super.keyRepeated(keyCode);
		// Calling keyPressed twice makes a held key move two lines, or two pages, per repeat
		// event.
		keyPressed(keyCode);
		keyPressed(keyCode);
		try {
			Thread.sleep(1);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	// DOWN scrolls one line forward, anything else one line back
	private void scrollBy(final int direction) {
		if (direction == Canvas.DOWN) {
			scrollOffset++;
		} else {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		}

	}

	public final void commandAction(final Command aCommand,
			final Displayable screen) {
		if (aCommand == backCommand) {
			app.showScreen(app.currentScreen);
		} else if (aCommand instanceof IndexedCommand) {
			// Valid as a line index because run() only inserts or removes lines at and after the
			// line it is working on, so earlier indices never shift.
			scrollOffset = ((IndexedCommand) aCommand).index;
			repaint();
		} else if (aCommand == fullScreenCommand) {
			toggleFullScreen();
		}
	}

	private String mapChars(final String text) {
		char[] data = text.toCharArray();
		// Each character is checked against every table entry in turn, so replacements chain: if x
		// maps to y and y appears later in sourceChars, x ends up as y's target.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < sourceChars.length; j++) {
				if (data[i] == sourceChars[j]) {
					data[i] = targetChars[j];
				}
			}
		}
		return new String(data);
	}

	private static Vector splitLines(final String text) {
		String string = text;
		final Vector list = new Vector();
		// An empty string gives an empty Vector; otherwise n newlines give n + 1 elements, with
		// any "\r" kept. For example, "a\nb\n" gives "a", "b" and "".
		if (string.compareTo("") != 0) {
			final String token = "\n";
			int index;
			int tokenLength;

			index = string.indexOf(token);
			tokenLength = token.length();

			while (index >= 0) {
				list.addElement(string.substring(0, index));

				string = string.substring(index + tokenLength);

				index = string.indexOf(token);

			}

			list.addElement(string);
		}
		return list;
	}

	public final void pointerPressed(final int x, final int y) {
		lastPointerY = y;
	}

	public final void pointerDragged(final int x, final int y) {
		// The half-row threshold uses a fixed gap of 2 * scale. Dragging down moves back one line
		// and dragging up moves forward one, and resetting lastPointerY means each further half
		// row is needed for another step.
		int rowHeight = app.letterHeight + 2 * app.scale;
		if (y > lastPointerY + rowHeight / 2) {
			// scroll
			scrollBy(Canvas.UP);
			lastPointerY = y;
			repaint();
		} else if (y < lastPointerY - rowHeight / 2) {
			scrollBy(Canvas.DOWN);
			lastPointerY = y;
			repaint();
		}
	}

	public final void run() {
		boolean special;
		String line;
		int i = 0;
		while (i < lines.size()) {
			// paint shows nothing until five pages' worth of indices are done, or until the whole
			// text is done if it is shorter.
			if (!loaded && i >= linesPerPage * 5) {
				loaded = true;
				repaint();
			}
			// Trimmed only for the marker tests; wrapping uses the untrimmed line.
			String theLine = ((String) lines.elementAt(i)).trim();
			special = false;
			if (theLine.startsWith("()")) {
				// The rest of the line names a resource. Its mapped text replaces this line, and
				// i-- makes its lines be processed next, markers included.
				line = mapChars(app.readResource(theLine.substring(2)));
				special = true;
			} else if (theLine.startsWith("-----")) { // this line is a chapter
				// mark
				// remove escape mark
				addCommand(new IndexedCommand(theLine.substring(5), i));
				line = "";
				special = true;
			} else if (theLine.startsWith("([")) {
				// Marker lines become "", and splitLines("") is empty, so the marker line is
				// removed. An opening mark at i therefore points at the line that follows the
				// marker, and a closing mark at i - 1 points at the line before it. "([" pairs are
				// red and "(:" pairs are blue.
				marks.addElement(new ColorMark(i, 255, 0, 0));
				line = "";
				special = true;
			} else if (theLine.startsWith("])")) {
				marks.addElement(new ColorMark(i - 1, 255, 0, 0));
				line = "";
				special = true;
			} else if (theLine.startsWith("(:")) {
				marks.addElement(new ColorMark(i, 0, 0, 255));
				line = "";
				special = true;
			} else if (theLine.startsWith(":)")) {
				marks.addElement(new ColorMark(i - 1, 0, 0, 255));
				line = "";
				special = true;
			} else {
				line = null;
			}
			if (!special) {
				// wrap text
				line = (String) lines.elementAt(i);
				if (line.compareTo("\r") != 0) {
					Vector newLines = app.wrapText(line,
							graphics.getClipWidth() - 4);
					lines.removeElementAt(i);
					int j;
					for (j = 0; j < newLines.size(); j++) {
						lines.insertElementAt(newLines.elementAt(j), i + j);
					}
					// After the i++ below, an empty line's first wrapped piece is processed again
					// at the same index. Otherwise i moves past the inserted pieces: for example,
					// 3 pieces at i = 10 give i = 12, and then 13.
					if (line.compareTo("") == 0)
						i--;
					else
						i = i + j - 1;
				} else {
					lines.removeElementAt(i);
					// A blank "\r" line becomes " " so it still takes up a row.
					lines.insertElementAt(" ", i);
				}
				// Publishes progress to paint; it points at the last wrapped piece.
				currentLine = i;
			} else {

				if (line.compareTo("\r") != 0) {
					Vector newLines = splitLines(line);
					lines.removeElementAt(i);
					for (int j = 0; j < newLines.size(); j++) {
						lines.insertElementAt(newLines.elementAt(j), i + j);
					}
					i--;
				} else {
					lines.removeElementAt(i);
					lines.insertElementAt(" ", i);
				}

			}
			i++;

		}
		loaded = true;
		System.gc();
		repaint();
	}
}
