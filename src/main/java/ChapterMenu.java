/*
 * Main menu of three entries. The implicit select command dispatches on the indices returned by
 * append, and any other command, here exit, calls exitApp. Choosing a book creates a new BookMenu
 * and stores it in controller.currentScreen, which BookView's back command returns to. Settings
 * shows the controller's shared settingsForm, and the last entry builds a new AboutForm each time.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChapterMenu extends List implements CommandListener {

	private HebrewRenderer controller;
	private Command selectCommand = new Command("בחר", Command.ITEM, 0);
	private Command exitCommand = new Command("יציאה", Command.EXIT, 0);
	private int settingsIndex;
	private int chumashIndex;

	ChapterMenu(final HebrewRenderer aController) {
		super("תפריט ראשי", List.IMPLICIT);
		controller = aController;
		chumashIndex = append("בחר חומש", null);
		settingsIndex = append("הגדרות", null);
		append("אודות", null);

		setSelectCommand(selectCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void commandAction(final Command aCommand,
			final Displayable screen) {
		final int selectedIndex = getSelectedIndex();
		if (aCommand == selectCommand) {
			if (selectedIndex == chumashIndex) {
				controller.showScreen(controller.currentScreen = new BookMenu(
						controller));
			} else if (selectedIndex == settingsIndex) {
				controller.showScreen(controller.settingsForm);
			} else {
				controller.showScreen(new AboutForm(controller,
						controller.midlet));
			}

		} else {
			controller.exitApp();
		}
	}
}
