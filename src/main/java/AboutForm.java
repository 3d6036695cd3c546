/*
 * Builds a read-only information screen: a title, the version taken from the MIDlet's
 * "MIDlet-Version" application property, notice text and acknowledgements. Vertical spacers
 * separate the blocks. The form acts as its own command listener, and its single back command
 * returns to the controller's main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;

public final class AboutForm extends Form implements CommandListener {
	private HebrewRenderer controller;

	public AboutForm(final HebrewRenderer aController, MainMIDLet midlet) {
		super("אודות");
		controller = aController;
		append("חומשון\n");
		// A Spacer of minimum width 1 and height 10 adds a vertical gap between text blocks
		// without adding any visible content.
		append(new Spacer(1, 10));
		append("\nגרסה " + midlet.getAppProperty("MIDlet-Version") + "\n");
		append("© כל הזכויות שמורות לישראל ישראלי \n");
		append("author@mail.example\n");
		append("http://site.example/chumashon\n");
		append(new Spacer(1, 20));
		append("\nניתן להפיץ תוכנה זו באופן חופשי, כל עוד לא נגבית כל עמלה שהיא בעבורה. התוכנה היא חינמית ואיני דורש שום כסף עבורה. אם הרגשת שתוכנה זו הייתה שימושית, אתה יכול לשלוח לי סכום כסף שאתה מרגיש שהוא הוגן.\n");
		append(new Spacer(1, 20));
		append("\nתוכנה זו איננה מוגהת באופן מושלם. אינני לוקח שום אחריות על טעויות בכתיבת המילים או הניקוד של הפסוקים. הפסוקים כתובים לפי הקרי ולא לפי הכתיב. השימוש על אחריות המשתמש בלבד.\n");
		append(new Spacer(1, 20));
		append("\nתודות\n");
		append(new Spacer(1, 5));
		append("תכנת תורת אמת\n");
		append("J. Alan Groves Center\n");
		addCommand(new Command("חזור", Command.BACK, 0));

		setCommandListener(this);
	}

	/**
	 * Every command returns to the menu, not only the back command, and the screen argument is
	 * ignored.
	 */
	public final void commandAction(final Command command, final Displayable screen) {
		controller.showMenu();

	}

}
