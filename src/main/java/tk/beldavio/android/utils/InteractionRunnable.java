/*
 * Runs a user interaction on the UI thread and routes its outcome to the ResultHolder a caller is
 * waiting on.
 */
package tk.beldavio.android.utils;

import android.app.Activity;

class InteractionRunnable<DATA, RESULT, EXC extends Throwable> implements Runnable {

    final private UIUserInteraction<DATA, RESULT, EXC> interaction;

    final private UIUserInteraction<DATA, RESULT, EXC>.ResultHolder resultHolder;

    final private Activity activity;

    final private DATA data;

    InteractionRunnable(UIUserInteraction<DATA, RESULT, EXC> interaction, Activity activity,
        UIUserInteraction<DATA, RESULT, EXC>.ResultHolder resultHolder, DATA data) {
        this.interaction = interaction;
        this.activity = activity;
        this.resultHolder = resultHolder;
        this.data = data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // If the activity began finishing after the task was posted, no UI is shown: the result is
        // computed directly and delivered to the holder, with any throwable stored as the error
        // for awaitResult to rethrow.
        if (activity.isFinishing()) {
            try {
                resultHolder.setResult(interaction.computeResult(data));
            } catch (Throwable t) {
                resultHolder.setError((EXC) t);
            }
        } else {
            interaction.executeOnUiThread(activity, resultHolder, data);
        }
    }
}
