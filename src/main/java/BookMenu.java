/*
 * Lists the five book titles and, when one is chosen, hands the controller a new BookView built
 * from that book's key string; the back command returns to the controller's main menu. Each
 * title's list position is kept when appended, and the listener compares the selected index
 * against those positions to pick the key.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Menu of all 5 books
 */
public final class BookMenu extends List implements CommandListener
{
    private HebrewRenderer controller;
    private Command backCommand = new Command("חזור", Command.BACK, 0);
    private Command selectCommand = new Command("בחר", Command.ITEM, 0);

    /**
     * Positions returned by append in the constructor, so the order of the append calls alone
     * decides which index opens which book.
     */
    private int genesisIndex, exodusIndex, leviticusIndex, numbersIndex, deuteronomyIndex;

    public BookMenu(HebrewRenderer controller)
    {
        super("בחר חומש", List.IMPLICIT);
        this.controller = controller;
        genesisIndex = append("בראשית", null);
        exodusIndex = append("שמות", null);
        leviticusIndex = append("ויקרא", null);
        numbersIndex = append("במדבר", null);
        deuteronomyIndex = append("דברים", null);
        // In an IMPLICIT list, choosing an entry fires this command instead of the default select
        // command, which is why commandAction tests for it.
        setSelectCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command action, Displayable source)
    {
        // Read before the command is checked; for the back command it is simply unused.
        int i = getSelectedIndex();
        if (action == selectCommand)
        {
            if (i == genesisIndex)
            {
                controller.showScreen(new BookView("bereshit", controller));
            }
            else if (i == exodusIndex)
            {
                controller.showScreen(new BookView("shemot", controller));
            }
            else if (i == leviticusIndex)
            {
                controller.showScreen(new BookView("vayikra", controller));
            }
            else if (i == numbersIndex)
            {
                controller.showScreen(new BookView("bemidbar", controller));
            }
            else if (i == deuteronomyIndex)
            {
                controller.showScreen(new BookView("devarim", controller));
            }
        }
        // Return back to main menu
        else if (action == backCommand)
        {
            controller.showMenu();
        }
    }
}
