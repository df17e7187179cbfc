/*
 * Holds the export options and passes them between Android components as one int under the
 * "exportConfiguration" key. Only writeBackUid (bit 1) and purgeCalendarAfterTransfer (bit 2) go
 * into that int. exportDeletedEvents and ignoreEmpty live only in the object, so saveToBundle and
 * saveToIntent do not store them, fromBundle and fromIntent do not restore them, and equals and
 * hashCode do not compare them.
 */
package tk.beldavio.ical.processor._export;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class ExportConfiguration implements Serializable {
    private boolean writeBackUid;
    private boolean purgeCalendarAfterTransfer;
    private boolean exportDeletedEvents;
    private boolean ignoreEmpty = false;

    /**
     * Decodes each bit on its own, so higher bits are ignored. For example, 3 turns both options
     * on and 2 turns on only purgeCalendarAfterTransfer.
     */
    public ExportConfiguration(int flags) {
        writeBackUid = hasFlag(flags, 1);
        purgeCalendarAfterTransfer = hasFlag(flags, 2);
    }

    public static ExportConfiguration fromBundle(Bundle bundle, boolean useDefaultIfNull) {
        // -1 marks a null bundle or a missing key, and a stored -1 is treated the same way.
        int flags = -1;
        if (bundle != null) {
            flags = bundle.getInt("exportConfiguration", -1);
        }

        if (flags == -1) {
            // With useDefaultIfNull the result is built from flags 0, so every option is off;
            // otherwise the caller gets null and must check for it.
            if (useDefaultIfNull) {
                flags = 0;
            } else {
                return null;
            }
        }
        return new ExportConfiguration(flags);
    }

    public static ExportConfiguration fromBundleOrDefault(Bundle bundle) {
        return ExportConfiguration.fromBundle(bundle, true);
    }

    public boolean getIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setWriteBackUid(boolean writeBackUid) {
        this.writeBackUid = writeBackUid;
    }

    public boolean getWriteBackUid() {
        return writeBackUid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ExportConfiguration.class != obj.getClass())
            return false;
        ExportConfiguration other = (ExportConfiguration) obj;
        return (this.toFlags() == other.toFlags());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int flags = this.toFlags();
        // 31 plus the flags, e.g. 31 with no options and 34 with both, so equal objects hash
        // alike.
        return prime + flags;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (getWriteBackUid()) {
            appendItem(builder, "writeUID");
        }
        if (getExportDeletedEvents()) {
            appendItem(builder, "exportDel");
        }
        if (getPurgeCalendarAfterTransfer()) {
            appendItem(builder, "delCalAfter");
        }
        // The prefix is inserted only after the items so that appendItem sees an empty builder for
        // the first item and adds no leading comma, e.g. "Exportconfig [writeUID,delCalAfter]".
        builder.insert(0, "Exportconfig [");
        builder.append("]");
        return builder.toString();
    }

    public static ExportConfiguration fromIntentOrDefault(Intent intent) {
        return ExportConfiguration.fromIntent(intent, true);
    }

    public void setPurgeCalendarAfterTransfer(boolean purgeCalendarAfterTransfer) {
        this.purgeCalendarAfterTransfer = purgeCalendarAfterTransfer;
    }

    public boolean getPurgeCalendarAfterTransfer() {
        return purgeCalendarAfterTransfer;
    }

    public static ExportConfiguration fromIntent(Intent intent, boolean useDefaultIfNull) {
        // Follows the same -1 and default rule as fromBundle, but reads an int extra.
        int flags = -1;
        if (intent != null) {
            flags = intent.getIntExtra("exportConfiguration", -1);
        }

        if (flags == -1) {
            if (useDefaultIfNull) {
                flags = 0;
            } else {
                return null;
            }
        }
        return new ExportConfiguration(flags);
    }

    public boolean getExportDeletedEvents() {
        return exportDeletedEvents;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public void setExportDeletedEvents(boolean exportDeletedEvents) {
        this.exportDeletedEvents = exportDeletedEvents;
    }


    /**
     * Adds distinct powers of two, so the sum equals a bitwise OR and the flags constructor can
     * decode it.
     */
    public int toFlags() {
        int flags = 0;
        if (getWriteBackUid()) {
            flags += 1;
        }
        if (getPurgeCalendarAfterTransfer()) {
            flags += 2;
        }
        return flags;
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putInt("exportConfiguration", this.toFlags());
    }

    public void saveToIntent(Intent intent) {
        intent.putExtra("exportConfiguration", this.toFlags());
    }

    private void appendItem(StringBuilder builder, String item) {
        if (builder.length() > 0) {
            builder.append(",");
        }
        builder.append(item);
    }

    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

}
