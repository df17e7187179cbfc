/*
 * Turns save-writing progress percentages into localized status messages on the owning exporter's
 * listener, marking the step finished at 100.
 */
package tk.beldavio.ical.processor;

import tk.beldavio.icalimportexport.R;

class SaveWriteProgressListener implements ProgressCallback {

    final ExportProcessor owner;
    SaveWriteProgressListener(ExportProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(final int aRate) {
        // Only a rate of exactly 100 sets the finished flag.
        owner.listener.onFinished(owner.getContext().getString(R.string.task_save_write, aRate),
                aRate == 100, false);

    }

}
