import javax.microedition.lcdui.Command;

/**
 * A screen command that carries an index
 */
public final class IndexedCommand extends Command
{
    /** Index for this command */
    public int index;

    /** Create a new command */
    public IndexedCommand(String name, int index)
    {
        // Every indexed command has SCREEN type and priority 5, so the index field is what tells
        // them apart.
        super(name, Command.SCREEN, 5);
        this.index = index;
    }
}
