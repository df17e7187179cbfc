/*
 * Holds the import options. Most are booleans that pack into one int through toFlags and unpack
 * through the flags constructor; the rest are encoding, tag, default timezone, an event id and two
 * transient hooks. equals and hashCode compare only that int, so instances that differ just in
 * encoding, tag, event id, isCaldav, skipUselessUpdates, skipInsertCheck, useStreamProcessing or
 * useErrorRecovery are equal. Importers read options through getters, ask matchesUidFilter which
 * events to take, and report events to the optional listener through notifyEvent and onEvent.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Set;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.tools.EventTools;

public class ImportConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 0 stands for no event id; hasEventId tests against it and resetEventId restores it.
     */
    private long eventId = 0;
    private boolean isCaldav = false;
    private boolean alwaysAddReminder;
    private boolean purge;
    private boolean purgeReminder;
    private boolean purgeAttendee;
    private boolean purgeEvents;
    private boolean dontUseExtendedSearch;
    private boolean preferAttendeeLocal;
    /**
     * Starts true and is not encoded in the flags, so every constructor leaves it on until
     * setSkipUselessUpdates changes it.
     */
    private boolean skipUselessUpdates = true;
    private boolean deleteFileAfterImport;
    private boolean useAttendees;
    private boolean skipReminders;
    private boolean skipRemindersAllDay;
    private boolean fixT000000ToAllDay;
    private boolean dontFixPT0SEvents;
    private boolean forcedLocalTimezone;
    private boolean discardOrganizer;
    private boolean useFilterEvents = false;
    private boolean skipInsertCheck = false;
    private boolean chooseFloatingTZ = false;
    private boolean connectWithSameUid;
    private boolean overrideAvailabilityFree = false;
    private boolean overrideAvailabilityBusy = false;
    private boolean skipAllDayEvents;
    private boolean skipTimezoneParsing = false;
    private boolean useStreamProcessing = false;
    private boolean useErrorRecovery = false;
    private String encoding;

    private String defaultVTimezone;

    private String tag;

    /**
     * Transient, like listener. After deserialization both are null, so matchesUidFilter accepts
     * every event and onEvent and notifyEvent do nothing.
     */
    private transient Set<Integer> uidFilter;

    private transient ImportEventListener listener;

    public ImportConfiguration(int flags) {
        this(flags, null, null);
    }

    /**
     * Most setters return this, so several options can be set in one chained expression.
     */
    public ImportConfiguration setSkipUselessUpdates(
            boolean skipUselessUpdates) {
        this.skipUselessUpdates = skipUselessUpdates;
        return this;
    }

    public boolean getSkipInsertCheck() {
        return skipInsertCheck;
    }

    public boolean getSkipReminders() {
        return skipReminders;
    }

    public boolean getSkipRemindersAllDay() {
        return skipRemindersAllDay;
    }

    public boolean getSkipTimezoneParsing() {
        return skipTimezoneParsing;
    }

    public boolean getUseAttendees() {
        return useAttendees;
    }

    public boolean getSkipUselessUpdates() {
        return skipUselessUpdates;
    }

    public boolean getUseErrorRecovery() {
        return useErrorRecovery;
    }

    public boolean getUseFilterEvents() {
        return useFilterEvents;
    }

    public boolean getUseStreamProcessing() {
        return useStreamProcessing;
    }

    /**
     * Pass null to stop notifications; the field is not serialized.
     */
    public ImportConfiguration setListener(ImportEventListener listener) {
        this.listener = listener;
        return this;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public ImportConfiguration setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ImportConfiguration setDeleteFileAfterImport(
            boolean deleteFileAfterImport) {
        this.deleteFileAfterImport = deleteFileAfterImport;
        return this;
    }


    /**
     * Each option maps to its own power of two from 1 to 2097152, so the sum equals a bitwise OR,
     * and new ImportConfiguration(toFlags()) restores all 22 flag options. For example, purge plus
     * fixT000000ToAllDay gives 2049. Options outside this list do not survive that round trip. A
     * new option needs the same unused bit here and in the flags constructor, or round trips drop
     * it.
     */
    public int toFlags() {
        int flags = 0;
        if (purge) {
            flags += 1;
        }
        if (purgeReminder) {
            flags += 2;
        }
        if (purgeAttendee) {
            flags += 4;
        }
        if (purgeEvents) {
            flags += 8;
        }
        if (alwaysAddReminder) {
            flags += 16;
        }
        if (preferAttendeeLocal) {
            flags += 64;
        }
        if (deleteFileAfterImport) {
            flags += 128;
        }
        if (useAttendees) {
            flags += 256;
        }
        if (skipReminders) {
            flags += 512;
        }
        if (skipRemindersAllDay) {
            flags += 1024;
        }
        if (dontUseExtendedSearch) {
            flags += 32;
        }
        if (fixT000000ToAllDay) {
            flags += 2048;
        }
        if (dontFixPT0SEvents) {
            flags += 16384;
        }
        if (forcedLocalTimezone) {
            flags += 4096;
        }
        if (useFilterEvents) {
            flags += 8192;
        }
        if (discardOrganizer) {
            flags += 32768;
        }
        if (connectWithSameUid) {
            flags += 65536;
        }
        if (chooseFloatingTZ) {
            flags += 131072;
        }
        if (overrideAvailabilityFree) {
            flags += 262144;
        }
        if (overrideAvailabilityBusy) {
            flags += 524288;
        }
        if (skipTimezoneParsing) {
            flags += 1048576;
        }
        if (skipAllDayEvents) {
            flags += 2097152;
        }
        return flags;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ImportConfiguration.class != obj.getClass())
            return false;
        ImportConfiguration other = (ImportConfiguration) obj;
        // Only the flag bits are compared, which keeps equals in line with hashCode.
        return (this.toFlags() == other.toFlags());
    }

    public String getDefaultVTimezone() {
        return defaultVTimezone;
    }

    public String getEncoding() {
        return encoding;
    }

    public long getEventId() {
        return eventId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int flags = this.toFlags();
        // 31 plus the flags, e.g. 32 for purge alone, so equal configurations hash alike.
        return prime + flags;
    }

    public String getTag() {
        return tag;
    }

    /**
     * isCaldav is not encoded in the flags, so equals ignores it.
     */
    public ImportConfiguration setIsCaldav(boolean isCaldav) {
        this.isCaldav = isCaldav;
        return this;
    }

    public boolean getAlwaysAddReminder() {
        return alwaysAddReminder;
    }

    public boolean getIsCaldav() {
        return isCaldav;
    }

    public ImportConfiguration setPreferAttendeeLocal(boolean preferAttendeeLocal) {
        this.preferAttendeeLocal = preferAttendeeLocal;
        return this;
    }

    public ImportConfiguration setPurge(boolean purge) {
        this.purge = purge;
        return this;
    }

    public ImportConfiguration setPurgeAttendee(boolean purgeAttendee) {
        this.purgeAttendee = purgeAttendee;
        return this;
    }

    public ImportConfiguration setPurgeEvents(boolean purgeEvents) {
        this.purgeEvents = purgeEvents;
        return this;
    }

    public ImportConfiguration setPurgeReminder(boolean purgeReminder) {
        this.purgeReminder = purgeReminder;
        return this;
    }

    public ImportConfiguration setSkipAllDayEvents(boolean skipAllDayEvents) {
        this.skipAllDayEvents = skipAllDayEvents;
        return this;
    }

    public boolean getForcedLocalTimezone() {
        return forcedLocalTimezone;
    }

    public ImportConfiguration setSkipReminders(boolean skipReminders) {
        this.skipReminders = skipReminders;
        return this;
    }

    @Override
    public String toString() {
        // Items are joined by commas, and the prefix is inserted afterwards so that appendItem's
        // empty-builder check leaves no leading comma, e.g. "Importconfig [purge,skipRe]". Unlike
        // equals, this also lists useStreamProcessing and useErrorRecovery.
        StringBuilder builder = new StringBuilder();

        if (purge) {
            appendItem(builder, "purge");
        }
        if (deleteFileAfterImport) {
            appendItem(builder, "deleteIcs");
        }
        if (purgeEvents) {
            appendItem(builder, "purgeEv");
        }
        if (purgeReminder) {
            appendItem(builder, "purgeRe");
        }
        if (purgeAttendee) {
            appendItem(builder, "purgeAt");
        }
        if (dontUseExtendedSearch) {
            appendItem(builder, "dontUseExtSearch");
        }
        if (useAttendees) {
            appendItem(builder, "useAt");
        }
        if (skipReminders) {
            appendItem(builder, "skipRe");
        }
        if (skipRemindersAllDay) {
            appendItem(builder, "skipReA");
        }
        if (alwaysAddReminder) {
            appendItem(builder, "alwaysAddRe");
        }
        if (preferAttendeeLocal) {
            appendItem(builder, "preferAtLocal");
        }
        if (fixT000000ToAllDay) {
            appendItem(builder, "fixT000000ToAllDay");
        }
        if (dontFixPT0SEvents) {
            appendItem(builder, "dontFixPT0S");
        }
        if (useStreamProcessing) {
            appendItem(builder, "useStreamProcessing");
        }
        if (useErrorRecovery) {
            appendItem(builder, "useErrorRecovery");
        }
        if (forcedLocalTimezone) {
            appendItem(builder, "forcedLocalTZ");
        }
        if (useFilterEvents) {
            appendItem(builder, "filterEvents");
        }
        if (discardOrganizer) {
            appendItem(builder, "discardOrganizer");
        }
        if (connectWithSameUid) {
            appendItem(builder, "connWSUid");
        }
        if (chooseFloatingTZ) {
            appendItem(builder, "choFloatTZ");
        }
        if (overrideAvailabilityFree) {
            appendItem(builder, "orAvFree");
        }
        if (overrideAvailabilityBusy) {
            appendItem(builder, "orAvBusy");
        }
        if (skipTimezoneParsing) {
            appendItem(builder, "skipTZparsing");
        }
        if (skipAllDayEvents) {
            appendItem(builder, "skipAllDay");
        }
        if (tag != null) {
            // The tag is shown only as its hashCode, not as text.
            appendItem(builder, "tag[" + tag.hashCode() + "]");
        }
        builder.insert(0, "Importconfig [");
        builder.append("]");
        return builder.toString();
    }

    public ImportConfiguration setSkipRemindersAllDay(boolean skipRemindersAllDay) {
        this.skipRemindersAllDay = skipRemindersAllDay;
        return this;
    }

    public ImportConfiguration setSkipTimezoneParsing(boolean skipTimezoneParsing) {
        this.skipTimezoneParsing = skipTimezoneParsing;
        return this;
    }

    public boolean getPurge() {
        return purge;
    }

    public ImportConfiguration setUseErrorRecovery(boolean useErrorRecovery) {
        this.useErrorRecovery = useErrorRecovery;
        return this;
    }

    public boolean getPurgeEvents() {
        return purgeEvents;
    }

    public ImportConfiguration setUseStreamProcessing(
            boolean useStreamProcessing) {
        this.useStreamProcessing = useStreamProcessing;
        return this;
    }

    public ImportConfiguration(int flags, String encoding) {
        this(flags, encoding, null);
    }

    public boolean getSkipAllDayEvents() {
        return skipAllDayEvents;
    }

    /**
     * Passes the event and its ContentValues to onEventWithValues; with a null listener nothing
     * happens.
     */
    public void onEvent(VEvent event, ContentValues values) {
        if (listener != null) {
            listener.onEventWithValues(event, values);
        }
    }

    /**
     * Sets eventId back to 0, which hasEventId reads as no id.
     */
    public ImportConfiguration resetEventId() {
        this.eventId = 0;
        return this;
    }

    /**
     * True when any flag other than useFilterEvents and alwaysAddReminder is set, or when encoding
     * is non-empty; TextUtils.isEmpty counts null as empty.
     */
    public boolean isCustomized() {
        int flags = toFlags();

        // useFilterEvents and alwaysAddReminder are not counted
        flags -= maskFlag(flags, 8192); // useFilterEvents

        // Continuing the example, 17 minus 16 leaves 1 (purge), so the result is true. With only
        // 8192 and 16 set it would be 0, and the method returns false unless an encoding is set.
        boolean changed = (flags - maskFlag(flags, 16)) != 0; // alwaysAddReminder

        return changed || !TextUtils.isEmpty(encoding);
    }


    public String getCacheKey() {
        // Joins seven values as text in this order, e.g. "falsefalsetruefalsenullfalsefalse" for
        // forcedLocalTimezone alone with no encoding; a null encoding appears as null. Options not
        // listed here, such as purge or tag, do not change the key.
        return "" + fixT000000ToAllDay + dontFixPT0SEvents + forcedLocalTimezone + chooseFloatingTZ + encoding + skipTimezoneParsing + skipAllDayEvents;
    }

    public ImportConfiguration setDontFixPT0SEvents(boolean dontFixPT0SEvents) {
        this.dontFixPT0SEvents = dontFixPT0SEvents;
        return this;
    }

    public ImportConfiguration setDontUseExtendedSearch(boolean dontUseExtendedSearch) {
        this.dontUseExtendedSearch = dontUseExtendedSearch;
        return this;
    }

    public ImportConfiguration setFixT000000ToAllDay(boolean fixT000000ToAllDay) {
        this.fixT000000ToAllDay = fixT000000ToAllDay;
        return this;
    }

    public ImportConfiguration setForcedLocalTimezone(boolean forcedLocalTimezone) {
        this.forcedLocalTimezone = forcedLocalTimezone;
        return this;
    }

    public boolean hasEventId() {
        return eventId != 0;
    }

    /**
     * Like setOverrideAvailabilityFree and setEncoding, this setter returns void, so unlike the
     * others it cannot be chained.
     */
    public void setOverrideAvailabilityBusy(boolean overrideAvailabilityBusy) {
        this.overrideAvailabilityBusy = overrideAvailabilityBusy;
    }

    public void setOverrideAvailabilityFree(boolean overrideAvailabilityFree) {
        this.overrideAvailabilityFree = overrideAvailabilityFree;
    }

    public boolean getConnectWithSameUid() {
        return connectWithSameUid;
    }

    public boolean getDeleteFileAfterImport() {
        return deleteFileAfterImport;
    }

    public boolean getDiscardOrganizer() {
        return discardOrganizer;
    }

    public boolean getDontFixPT0SEvents() {
        return dontFixPT0SEvents;
    }

    public boolean getDontUseExtendedSearch() {
        return dontUseExtendedSearch;
    }

    public boolean getFixT000000ToAllDay() {
        return fixT000000ToAllDay;
    }

    public ImportConfiguration setSkipInsertCheck(boolean skipInsertCheck) {
        this.skipInsertCheck = skipInsertCheck;
        return this;
    }

    public boolean getOverrideAvailabilityBusy() {
        return overrideAvailabilityBusy;
    }

    public boolean getOverrideAvailabilityFree() {
        return overrideAvailabilityFree;
    }

    public boolean getPreferAttendeeLocal() {
        return preferAttendeeLocal;
    }

    public ImportConfiguration setUseAttendees(boolean useAttendees) {
        this.useAttendees = useAttendees;
        return this;
    }

    public boolean getPurgeAttendee() {
        return purgeAttendee;
    }

    public ImportConfiguration setUseFilterEvents(boolean useFilterEvents) {
        this.useFilterEvents = useFilterEvents;
        return this;
    }

    public boolean getPurgeReminder() {
        return purgeReminder;
    }

    /**
     * Reads each option from its own bit, matching the bit values in toFlags, and ignores unknown
     * bits. Encoding and tag are stored as given, may be null, and are not part of the flags.
     * Fields outside the flags keep their declared defaults, e.g. skipUselessUpdates true and
     * eventId 0.
     */
    public ImportConfiguration(int flags, String encoding, String tag) {
        this.purge = hasFlag(flags, 1);
        this.purgeReminder = hasFlag(flags, 2);
        this.purgeAttendee = hasFlag(flags, 4);
        this.purgeEvents = hasFlag(flags, 8);

        this.alwaysAddReminder = hasFlag(flags, 16);
        this.dontUseExtendedSearch = hasFlag(flags, 32);
        this.preferAttendeeLocal = hasFlag(flags, 64);

        this.deleteFileAfterImport = hasFlag(flags, 128);
        this.useAttendees = hasFlag(flags, 256);

        this.skipReminders = hasFlag(flags, 512);
        this.skipRemindersAllDay = hasFlag(flags, 1024);

        this.fixT000000ToAllDay = hasFlag(flags, 2048);
        this.dontFixPT0SEvents = hasFlag(flags, 16384);

        this.forcedLocalTimezone = hasFlag(flags, 4096);
        this.discardOrganizer = hasFlag(flags, 32768);

        this.connectWithSameUid = hasFlag(flags, 65536);
        this.useFilterEvents = hasFlag(flags, 8192);

        this.chooseFloatingTZ = hasFlag(flags, 131072);

        this.overrideAvailabilityFree = hasFlag(flags, 262144);
        this.overrideAvailabilityBusy = hasFlag(flags, 524288);

        this.skipTimezoneParsing = hasFlag(flags, 1048576);

        this.skipAllDayEvents = hasFlag(flags, 2097152);

        this.encoding = encoding;
        this.tag = tag;
    }

    public ImportConfiguration setAlwaysAddReminder(boolean alwaysAddReminder) {
        this.alwaysAddReminder = alwaysAddReminder;
        return this;
    }

    /**
     * defaultVTimezone is not part of the flags, equals or the cache key.
     */
    public ImportConfiguration setDefaultVTimezone(String defaultVTimezone) {
        this.defaultVTimezone = defaultVTimezone;
        return this;
    }

    /**
     * A null filter accepts every event. Otherwise the event's EventTools.eventHashCode must be in
     * the set, so an empty set rejects all events.
     */
    public boolean matchesUidFilter(VEvent vevent) {
        if (uidFilter == null) {
            return true;
        }

        return uidFilter.contains(EventTools.eventHashCode(vevent));
    }

    public ImportConfiguration setEventId(long eventId) {
        this.eventId = eventId;
        return this;
    }

    /**
     * Hands the bare event to the listener's onEvent; does nothing when there is no listener.
     */
    public void notifyEvent(VEvent vevent) {
        if (listener != null) {
            listener.onEvent(vevent);
        }
    }

    public ImportConfiguration setConnectWithSameUid(boolean connectWithSameUid) {
        this.connectWithSameUid = connectWithSameUid;
        return this;
    }

    public ImportConfiguration setChooseFloatingTZ(boolean chooseFloatingTZ) {
        this.chooseFloatingTZ = chooseFloatingTZ;
        return this;
    }

    public boolean getChooseFloatingTZ() {
        return chooseFloatingTZ;
    }

    private void appendItem(StringBuilder builder, String item) {
        if (builder.length() > 0) {
            builder.append(",");
        }
        builder.append(item);
    }

    private boolean hasFlag(int flags, int flag) {
        // True only when every bit of flag is set; each flag passed in this class is a single bit.
        return (flags & flag) == flag;
    }

    private int maskFlag(int flags, int flag) {
        // Returns flag when it is set and 0 otherwise, so subtracting the result clears exactly
        // that bit.
        return (flags & flag) == flag ? flag : 0;
    }

    public ImportConfiguration setUidFilter(Set<Integer> uidFilter) {
        this.uidFilter = uidFilter;
        return this;
    }

    public ImportConfiguration setDiscardOrganizer(boolean discardOrganizer) {
        this.discardOrganizer = discardOrganizer;
        return this;
    }

    /**
     * Leaves every option at its declared default: all off except skipUselessUpdates.
     */
    public ImportConfiguration() {
        // nothing to do
    }

}
