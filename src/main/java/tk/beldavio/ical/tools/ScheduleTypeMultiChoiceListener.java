/*
 * Keeps a list of checked schedule types in step with a multi-choice dialog, mapping the clicked
 * index to a type through typesByIndex.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

import tk.beldavio.ical.model.Schedule;

class ScheduleTypeMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{


    final Map typesByIndex;
    final List selectedTypes;

    ScheduleTypeMultiChoiceListener(Map typesByIndex, List selectedTypes)
    {
        this.typesByIndex = typesByIndex;
        this.selectedTypes = selectedTypes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        Schedule.TYPE selectedType = (Schedule.TYPE) typesByIndex.get(which);

        if (isChecked)
        {
            // The contains check keeps each type at most once even if an item reports checked
            // twice. Unchecking removes one occurrence.
            if (!selectedTypes.contains(selectedType))
                selectedTypes.add(selectedType);
        }
        else
            selectedTypes.remove(selectedType);



    }
}
