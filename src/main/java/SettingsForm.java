/*
 * Lets the user pick font, text size and default screen mode, starting from the controller's
 * current values. The choice groups are set from controller fields when built and again on cancel,
 * so a cancelled edit leaves nothing behind for the next time the form is shown. Save copies the
 * selections into the controller fields, stores them in the controller's preferences under the
 * keys font, ratio and full, and returns to the menu whether or not storing succeeds.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form implements CommandListener
{
    private HebrewRenderer controller;

    private Command saveCommand = new Command("שמור", Command.OK, 0);
    private Command cancelCommand = new Command("ביטול", Command.CANCEL, 1);

    private ChoiceGroup fontChoice = new ChoiceGroup("גופן (פונט)", ChoiceGroup.EXCLUSIVE, new String[] { "System", "Tahoma" }, null);

	private ChoiceGroup sizeChoice = new ChoiceGroup("גודל כתב", ChoiceGroup.EXCLUSIVE, new String[] { "קטן", "בינוני", "גדול" }, null);

    private ChoiceGroup screenModeChoice = new ChoiceGroup("מצב מסך ברירת מחדל", ChoiceGroup.EXCLUSIVE, new String[] { "רגיל", "מסך מלא" }, null);

    public SettingsForm(HebrewRenderer controller)
    {
        super("הגדרות");
        this.controller = controller;
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        append("ההגדרות הנוגעות לכתב ייכנסו לתוקף בפעם הבאה שתפעיל את התוכנה.\n");
        append(fontChoice);
        append(sizeChoice);
        append(screenModeChoice);
        applySettings();
    }

    private void applySettings()
    {
        // The stored values are 1-based and the choice indexes 0-based, so font 1 selects
        // "System" and 2 "Tahoma".
        fontChoice.setSelectedIndex(controller.font - 1, true);
        // Scale runs 1 to 3, so scale 2 selects the middle size entry.
        sizeChoice.setSelectedIndex(controller.scale - 1, true);
        // False selects the normal entry at index 0, true the full-screen entry at index 1.
        screenModeChoice.setSelectedIndex(controller.fullScreen ? 1 : 0, true);
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == saveCommand)
        {
            // Adding 1 turns the 0-based choice back into the stored 1-based value, so choosing
            // Tahoma (index 1) sets font 2.
            controller.font = fontChoice.getSelectedIndex() + 1;
            controller.scale = sizeChoice.getSelectedIndex() + 1;
            controller.fullScreen = screenModeChoice.getSelectedIndex() != 0;

            // A failure to store is swallowed; the controller fields already hold the new values
            // for this run.
            try
            {
                controller.prefs.put("font", String.valueOf(controller.font));
                // The text size is stored under the key ratio, not scale.
                controller.prefs.put("ratio", String.valueOf(controller.scale));
                controller.prefs.put("full", controller.fullScreen ? "true" : "false");
                controller.prefs.save();
            }
            catch (Exception e)
            {
            }
            controller.showMenu();
        }
        else
        {
            // Any command other than save, here only cancel, resets the choice groups to the
            // controller's current values before leaving.
            applySettings();
            controller.showMenu();
        }
    }
}
