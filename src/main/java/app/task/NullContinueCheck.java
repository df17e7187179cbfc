/*
 * Check that refuses every result by returning false.
 */
package app.task;

class NullContinueCheck implements ContinueCheck {

    NullContinueCheck() {
        // nothing
    }

    @Override
    public boolean canContinue() {
        return false;
    }

}
