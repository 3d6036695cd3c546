import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A main MIDlet entry point for Hebrew view
 */
public class MainMIDLet extends MIDlet
{
	private Timer timer;

	public MainMIDLet()
	{
		// Always splash for 2 seconds
		HebrewRenderer controller = new HebrewRenderer(this);
		controller.showScreen(new ImageCanvas(controller));
		timer = new Timer();
		// The timer thread runs StartupTask once after 2000 ms, replacing the splash canvas with
		// the main menu.
		timer.schedule(new StartupTask(this, controller), 2 * 1000);
	}

	protected void startApp()
    {
		// The splash was set current in the constructor, before the MIDlet was active; setting the
		// current screen again now that it is active makes the phone show it.
		Display.getDisplay(this).setCurrent(Display.getDisplay(this).getCurrent());
    }

	protected void pauseApp()
	{
	}

	/**
	 * The splash timer's thread is ended here; the record stores are left as they are.
	 */
	protected void destroyApp(boolean unconditional)
	{
		timer.cancel();
	}
}
