/*
 * Dialog button listener that reports every Schedule.TYPE value to the callback, in enum
 * declaration order, whichever button was clicked.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import java.util.Arrays;

import tk.beldavio.ical.model.Schedule;

class ScheduleTypeSelectListener implements DialogInterface.OnClickListener
{
    final DialogFactory.ScheduleTypeCallback callback;


    ScheduleTypeSelectListener(DialogFactory.ScheduleTypeCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        callback.onTypesChosen(Arrays.asList(Schedule.TYPE.values()));
    }

}
