/*
 * Check installed by BackgroundTask.disableChecking() that lets every result through, whatever the
 * UI state.
 */
package app.task;

class AlwaysContinueCheck implements ContinueCheck {

    final BackgroundTask task;

    AlwaysContinueCheck(BackgroundTask task) {
        this.task = task;
    }

    @Override
    public boolean canContinue() {
        return true;
    }

}
