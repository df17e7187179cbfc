/*
 * Clears the owning fragment's transmitter handle when the transmitter reports that it has
 * detached.
 */
package tk.beldavio.ical.dashboard;

import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;

class DetachedProcessingListener implements ServiceTransmitter.DetachCallback {

    final DetachedProcessingFragment fragment;

    DetachedProcessingListener(DetachedProcessingFragment detachedProcessingFragment) {
        fragment = detachedProcessingFragment;
    }

    @Override
    public void onDetach() {
        // With the handle null, onPause and onSaveInstanceState skip it and deliverResult returns
        // false until startProcessing sets a new one.
        fragment.processorHandle = null;
    }
}
