import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started in the headless emulator, as the phone starts it, and the keys and commands
 * that the tests press on its screens.
 */
final class Phone
{
    static final String DESCRIPTOR = "target/classes/META-INF/MANIFEST.MF";

    private static MainMIDLet midlet;
    private static ChapterMenu menu;

    /** Starts the suite anew, waits for its main menu and returns the screen it showed first. */
    static synchronized Displayable start() throws InterruptedException
    {
        // The suite's attributes are taken from the built manifest, and classes load through the
        // system classloader.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", DESCRIPTOR, "MainMIDLet" });
        midlet = (MainMIDLet) MIDletBridge.getCurrentMIDlet();
        // Whatever screen appears first is the splash; only after it is the main menu kept.
        Displayable first = waitFor(Displayable.class);
        menu = (ChapterMenu) waitFor(ChapterMenu.class);
        return first;
    }

    static synchronized MainMIDLet midlet() throws InterruptedException
    {
        // The suite is restarted when there is none yet or the last one was destroyed.
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) start();
        return midlet;
    }

    static Displayable current() throws InterruptedException
    {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits up to five seconds for a screen of the given class. */
    static Displayable waitFor(Class type) throws InterruptedException
    {
        // 500 tries of 10 ms give the five-second limit.
        for (int i = 0; i < 500 && !type.isInstance(current()); i++) Thread.sleep(10);
        if (!type.isInstance(current())) throw new AssertionError(type.getName() + " not shown, but " + current());
        return current();
    }

    /** The MIDlet's main menu, shown again. */
    static ChapterMenu menu() throws InterruptedException
    {
        // Every call starts from the main menu, whatever screen an earlier step left shown.
        Display.getDisplay(midlet()).setCurrent(menu);
        waitFor(ChapterMenu.class);
        return menu;
    }

    /** Runs an input on the event thread, where the phone delivers keys and commands. */
    static void input(final Runnable input) throws Exception
    {
        // An array gives the inner runnable a flag it can set.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet()).callSerially(new Runnable()
        {
            public void run()
            {
                input.run();
                synchronized (done)
                {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done)
        {
            // The wait is skipped if the input already ran, so an early notify is not missed. It
            // is otherwise bounded to five seconds.
            if (!done[0]) done.wait(5000);
        }
    }

    /** Moves the selection of a shown list to an entry and presses the fire key. */
    static void choose(List list, int index) throws Exception
    {
        list.setSelectedIndex(index, true);
        // The fire key code is taken from a Canvas; this ImageCanvas serves only for that mapping.
        final int fire = new ImageCanvas(null).getKeyCode(Canvas.FIRE);
        input(new Runnable()
        {
            public void run()
            {
                // The key goes through the display, so the list handles it as a phone keypress.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(fire);
            }
        });
    }

    /** Presses a key on a book. */
    static void key(final BookView view, final int keyCode) throws Exception
    {
        input(new Runnable()
        {
            public void run()
            {
                view.keyPressed(keyCode);
            }
        });
    }

    /** Picks the command with this label from the screen's menu. */
    static void press(final Displayable screen, String label) throws Exception
    {
        // getCommands is not public API, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen, new Object[0]);
        for (int i = 0; i < all.size(); i++)
        {
            final Command command = (Command) all.elementAt(i);
            // The first command with this label is picked. If there is none, the test fails below.
            if (command.getLabel().equals(label))
            {
                input(new Runnable()
                {
                    public void run()
                    {
                        ((CommandListener) screen).commandAction(command, screen);
                    }
                });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** A controller made on a first start: the settings store is new. */
    static HebrewRenderer controller() throws Exception
    {
        MainMIDLet phone = midlet();
        try
        {
            // With the store deleted, the renderer sees a first start. A missing store throws and
            // is ignored.
            RecordStore.deleteRecordStore("chumashonPrefs");
        }
        catch (RecordStoreException e)
        {
        }
        return new HebrewRenderer(phone);
    }

    /** The settings store's records, sorted, as "key=value" words. */
    static String stored() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("chumashonPrefs", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        String[] pairs = new String[records.numRecords()];
        // Records are stored as "key|value"; the bar is shown as "=".
        for (int i = 0; i < pairs.length; i++) pairs[i] = new String(records.nextRecord()).replace('|', '=');
        store.closeRecordStore();
        // Sorting makes the result independent of record order.
        java.util.Arrays.sort(pairs);
        String all = "";
        for (int i = 0; i < pairs.length; i++) all += (i == 0 ? "" : " ") + pairs[i];
        return all;
    }

    /** What the view shows once its layout thread has laid out the whole book. */
    static Image page(BookView view) throws Exception
    {
        // The layout thread is a private field of the view.
        Field field = BookView.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread layout = (Thread) field.get(view);
        // The shown view is painted first by the emulator; any other by this call.
        if (current() != view) view.paint(Image.createImage(view.getWidth(), view.getHeight()).getGraphics());
        while (layout.getState() == Thread.State.NEW) Thread.sleep(10);
        // Layout is given up to twenty seconds before the page is painted.
        layout.join(20000);
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        view.paint(image.getGraphics());
        return image;
    }

    static int[] pixels(Image image)
    {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }
}
