import java.util.TimerTask;

/**
 * A task that does nothing
 */
final class NoopTask extends TimerTask
{
    NoopTask(BookView view)
    {

    }

    /**
     * Scheduling this task has no effect.
     */
    public final void run()
    {
        // Nothing at all!
    }
}
