/*
 * Dialog button listener that passes the stored items list itself to the schedule-type callback,
 * whatever button was pressed.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import java.util.List;

class ListSelectListener implements DialogInterface.OnClickListener
{
    final DialogFactory.ScheduleTypeCallback callback;
    final List items;

    ListSelectListener(DialogFactory.ScheduleTypeCallback callback, List items)
    {
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        callback.onTypesChosen(items);
    }
}
