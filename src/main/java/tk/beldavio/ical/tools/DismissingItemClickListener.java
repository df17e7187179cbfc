/*
 * List item listener that forwards the click to a delegate and then dismisses the dialog.
 */
package tk.beldavio.ical.tools;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class DismissingItemClickListener implements AdapterView.OnItemClickListener
{
    final AdapterView.OnItemClickListener delegate;
    final Dialog dialog;

    DismissingItemClickListener(AdapterView.OnItemClickListener delegate, Dialog dialog)
    {
        this.delegate = delegate;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The delegate runs before dismissal, so if it throws, the dialog stays open.
        delegate.onItemClick(parent, view, position, id);

        dialog.dismiss();
    }
}
