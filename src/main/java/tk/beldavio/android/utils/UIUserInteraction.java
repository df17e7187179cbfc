package tk.beldavio.android.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Runs a user interaction on the activity's UI thread and blocks the calling thread for its
 * result.
 */
public abstract class UIUserInteraction<DATA, RESULT, EXC extends Throwable> {

    public static enum RESULT {
        REJECT,
        PERSIST,
        TEMPORARY
    }

    private Activity activity;
    private long timeoutMillis;

    
    
    public UIUserInteraction(long timeoutMillis) {
        super();
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final RESULT execute(final DATA data) throws EXC {
        final Activity activity = this.activity;
        // Without a live activity, the result is computed directly on the calling thread.
        if (activity == null || activity.isFinishing()) {
            return computeResult(data);
        } else {
            final ResultHolder resultHolder = new ResultHolder();
            activity.runOnUiThread(new InteractionRunnable(this, activity, resultHolder, data));
            return resultHolder.awaitResult(timeoutMillis);
        }
    }

    protected abstract RESULT computeResult(DATA data) throws EXC;

    public abstract void executeOnUiThread(final Context context, final ResultHolder resultHolder, final DATA data);

    public class ResultHolder {
        private RESULT result;
        private EXC error;

        public synchronized void setResult(RESULT result) {
            this.result = result;
            notify();
        }

        public synchronized void setError(EXC error) {
            this.error = error;
            notify();
        }

        /**
         * Waits at most once. If nothing arrives in time, the result is null. Zero means no time
         * limit, as for Object.wait. An interrupt ends the wait, the thread's interrupt flag is
         * kept set, and the current state is returned.
         */
        public synchronized RESULT awaitResult(long timeoutMillis) {
            try {
                if (result == null) {
                    wait(timeoutMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            	
            }
            if (error != null) {
                // rethrow never returns; the throw only satisfies the compiler.
                throw this.<RuntimeException>rethrow(error);
            }
            return result;
        }

        // Rethrows the stored error unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
