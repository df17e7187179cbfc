/*
 * Contract for tasks that can also run outside their own dialog flow. runTask takes a context, a
 * listener that both counts events and shows messages, and typed arguments. setListener supplies
 * the counting listener, and getTaskClass names the implementing class.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessMessageListener;

public interface ProcessTask<P, R> {

    Class<?> getTaskClass();

    <T extends CountingProcessListener & ProcessMessageListener> R runTask(Context context, T processListener,
                                                                       P arguments) throws
            CalendarNotFoundException, ProcessingCancelledException;

    void setListener(CountingProcessListener listener);
}
