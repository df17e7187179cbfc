/*
 * Text-input callback for the new-folder prompt: the entered text becomes a folder created under
 * the chooser's current item, and cancelling does nothing.
 */
package tk.beldavio.ical.tools.dialog;

import tk.beldavio.ical.tools.DialogFactory;

class PathInputListener implements DialogFactory.InputCallback {
    final FileChooseDialog.AddFolderListener chooser;


    PathInputListener(FileChooseDialog.AddFolderListener chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onInput(String input) {
        this.chooser.dialog.currentItem.createFolder(input, chooser.dialog);
    }
}
