/*
 * Filled once in a static initializer: TRANSFER maps to 1, EXPORT to 2 and IMPORT to 3, and any
 * other ordinal stays 0, which matches no case.
 */
package tk.beldavio.ical.schedule;

import tk.beldavio.ical.model.Schedule;

// Ordinal lookup table for switches over Schedule.TYPE.
class ScheduleTypeOrdinals {
    /**
     * Sized from values() at class load, so every current constant has a slot.
     */
    static final int[] $SwitchMap$tk$beldavio$ical$model$Schedule$TYPE = new int[Schedule.TYPE.values().length];

    static {
        // Each assignment is guarded on its own, so a constant missing at runtime leaves only its
        // own slot at 0.
        try {
            $SwitchMap$tk$beldavio$ical$model$Schedule$TYPE[Schedule.TYPE.TRANSFER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$tk$beldavio$ical$model$Schedule$TYPE[Schedule.TYPE.EXPORT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$tk$beldavio$ical$model$Schedule$TYPE[Schedule.TYPE.IMPORT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
