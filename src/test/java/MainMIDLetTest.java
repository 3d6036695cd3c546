/*
 * Runs the whole suite in the headless emulator through `Phone`. The tests check that the splash
 * screen comes first and then the main menu, that each menu entry opens its screen and that back
 * returns, and that the about text shows the descriptor's version. They also check that saved
 * settings reach the record store and the next renderer, that cancel restores the settings in
 * force, and that exit destroys the MIDlet.
 */
import java.io.FileInputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainMIDLetTest
{
    @Test
    public void launchShowsTheSplashThenTheMainMenu() throws Exception
    {
        // `Phone.start` returns the first screen shown, then waits for the main menu.
        assertTrue(Phone.start() instanceof ImageCanvas);
        assertTrue(Phone.current() instanceof ChapterMenu);
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() throws Exception
    {
        // Menu entries 0, 1 and 2 open the books, settings and about screens in turn.
        Phone.choose(Phone.menu(), 0);
        Phone.press(Phone.waitFor(BookMenu.class), "חזור");
        Phone.choose((ChapterMenu) Phone.waitFor(ChapterMenu.class), 1);
        Phone.press(Phone.waitFor(SettingsForm.class), "ביטול");
        Phone.choose((ChapterMenu) Phone.waitFor(ChapterMenu.class), 2);
        Phone.press(Phone.waitFor(AboutForm.class), "חזור");
        Phone.waitFor(ChapterMenu.class);
    }

    @Test
    public void aboutShowsTheVersionOfTheSuiteDescriptor() throws Exception
    {
        // The same manifest that `Phone` passes to the emulator as the descriptor.
        String version = new Manifest(new FileInputStream(Phone.DESCRIPTOR)).getMainAttributes().getValue("MIDlet-Version");
        Phone.choose(Phone.menu(), 2);
        Form about = (Form) Phone.waitFor(AboutForm.class);
        String text = "";
        for (int i = 0; i < about.size(); i++)
        {
            if (about.get(i) instanceof StringItem) text += ((StringItem) about.get(i)).getText();
        }
        // The version must appear after the word for version and be followed by a newline.
        assertTrue(text, text.indexOf("גרסה " + version + "\n") >= 0);
    }

    @Test
    public void settingsAreSavedInTheRecordStoreForTheNextStart() throws Exception
    {
        SettingsForm form = Phone.controller().settingsForm;
        // `Phone.controller()` deleted the store, so these are the defaults that the new renderer
        // wrote; `stored()` sorts the records and replaces '|' with '='.
        assertEquals("font=1 full=false ratio=1", Phone.stored());
        choice(form, 1).setSelectedIndex(1, true);
        choice(form, 2).setSelectedIndex(2, true);
        choice(form, 3).setSelectedIndex(1, true);
        Phone.press(form, "שמור");
        // Font index 1 is stored as 2, size index 2 as 3, and full-screen index 1 as true.
        assertEquals("font=2 full=true ratio=3", Phone.stored());
        HebrewRenderer next = new HebrewRenderer(Phone.midlet());
        assertEquals(2, next.font);
        assertEquals(3, next.scale);
        assertTrue(next.fullScreen);
        assertEquals(2, choice(next.settingsForm, 2).getSelectedIndex());
    }

    @Test
    public void cancelPutsTheFormBackToTheSettingsInForce() throws Exception
    {
        SettingsForm form = Phone.controller().settingsForm;
        choice(form, 1).setSelectedIndex(1, true);
        choice(form, 2).setSelectedIndex(1, true);
        choice(form, 3).setSelectedIndex(1, true);
        Phone.press(form, "ביטול");
        // Cancel puts each choice back to the index of the setting in force, and the store stays
        // unchanged.
        assertEquals(0, choice(form, 1).getSelectedIndex());
        assertEquals(0, choice(form, 2).getSelectedIndex());
        assertEquals(0, choice(form, 3).getSelectedIndex());
        assertEquals("font=1 full=false ratio=1", Phone.stored());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        MainMIDLet midlet = Phone.midlet();
        Phone.press(Phone.menu(), "יציאה");
        // A null context shows that the emulator no longer holds the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    private static ChoiceGroup choice(Form form, int item)
    {
        return (ChoiceGroup) form.get(item);
    }
}
