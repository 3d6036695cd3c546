import java.util.TimerTask;

/**
 * A TimerTask that runs once and shows the main menu.
 */
final class StartupTask extends TimerTask
{
	private final HebrewRenderer controller;

    StartupTask(MainMIDLet midlet, HebrewRenderer controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
        // showMenu runs on the timer thread, not the UI event thread.
        controller.showMenu();
    }
}
