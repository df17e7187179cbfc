package tk.beldavio.ical.tools;

/**
 * Hands entered text on as a secret; cancellation is ignored.
 */
class CallbackForwarder implements DialogUtils.TextCallback {

    final DialogUtils.PasswordCallback callback;

    CallbackForwarder(DialogUtils.PasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onInput(String text) {
        callback.onSecretEntered(text);
    }

    @Override
    public void onCancel() {
    }
}
