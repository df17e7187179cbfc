/*
 * No-op item listener for places that require an OnItemClickListener but where clicks should do
 * nothing.
 */
package tk.beldavio.ical.tools;

import android.view.View;
import android.widget.AdapterView;

class EmptyItemClickListener implements AdapterView.OnItemClickListener
{
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ///do nothing.
    }
}
