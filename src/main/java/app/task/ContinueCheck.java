package app.task;

/**
 * Interface used to decide if the UI still can be refreshed after the background operation finished.
 */
public interface ContinueCheck {

    /**
     * Consulted before starting, before posting and before delivering. False skips the step.
     */
    boolean canContinue();

}
