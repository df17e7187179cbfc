/*
 * Adapts a text-input callback to a secret callback. Entered text goes to onSecretEntered
 * unchanged, and a cancel is ignored, so the secret callback hears nothing then.
 */
package tk.beldavio.ical.tools;

class CallbackForwarder implements DialogFactory.InputCallback {

    final DialogFactory.SecretCallback callback;

    CallbackForwarder(DialogFactory.SecretCallback callback) {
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
