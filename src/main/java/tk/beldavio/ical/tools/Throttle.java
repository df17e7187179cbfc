package tk.beldavio.ical.tools;

/**
 * Lets an operation run at most once per interval unless forced.
 */
public class Throttle {

    /**
     * Time in milliseconds between runs.
     */
    private long intervalMillis;

    /**
     * Time the last call to the {@link #tryAcquire(boolean)} was accepted.
     */
    private long lastRunMillis;

    public Throttle(long pIntervalMillis) {
        this.intervalMillis = pIntervalMillis;
    }

    /**
     * Call this to check whether an operation should run again. If it has been longer than
     * {@link #intervalMillis} milliseconds since the last accepted call to this method, {@code pForce} will
     * be ignored and the method will return {@code true}. If a call within the provided interval
     * occurs, the method will return {@code true} if {@code pForce} is {@code true}, else
     * {@code false}.
     * 
     * @param pForce
     *            Force a return value of {@code true}.
     * @return input interval has passed, and update for the new start time.
     */
    public boolean tryAcquire(boolean pForce) {
        long currentTimeMillis = System.currentTimeMillis();

        // lastRunMillis starts at 0, so the first unforced call passes. If the clock moves back,
        // the difference goes negative and unforced calls fail.
        if (!pForce) {
            long myDifference = currentTimeMillis - lastRunMillis;
            if (myDifference < intervalMillis) {
                return false;
            }
        }

        // A forced call also restarts the interval.
        lastRunMillis = currentTimeMillis;

        return true;
    }

}
