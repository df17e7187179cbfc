/*
 * Describes one sync trigger and stores it as one text line with fields separated by "<;>". The
 * trigger holds a schedule type and id, an account, the next sync time, a back-off count, a
 * network type, a Wi-Fi list, and an optional signal and interval. writeAll and readAll keep a
 * list as one line per entry, and parse reverses serialize. parse also accepts lines that lack the
 * signal part, the interval part or both. equals and hashCode leave out the interval.
 */
package tk.beldavio.ical.services.jobservice;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class Who implements Serializable {
    private Schedule.TYPE type;
    private long scheduleId;
    private String accountInfo;
    private long nextSync;
    private int backOffCount;
    private NetworkTypeWidget.NETWORK_TYPE networkType;
    private ArrayList<WlanItem> bssid;
    /**
     * Optional; when null, serialize writes no part for it at all.
     */
    private SIGNAL signal = null;
    private Interval interval;


    /**
     * Used only by parse, which fills in fields from the line; fields whose part is empty keep
     * null or zero.
     */
    private Who() {

    }

    /**
     * A null list writes nothing; each entry becomes one line so that readAll can parse it back
     * line by line.
     */
    public static void writeAll(BufferedWriter writer, List<Who> schedules) throws IOException {
        if (schedules == null) {
            return;
        }

        for (Who schedule : schedules) {
            writer.write(schedule.serialize());
            writer.newLine();
        }
    }

    public void setScheduleId(final long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Interval getInterval() {
        return interval;
    }

    public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
        return networkType;
    }

    public long getNextSync() {
        return nextSync;
    }

    /**
     * Compares every field except interval, so entries that differ only in interval are equal;
     * hashCode also leaves interval out to stay consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || Who.class != o.getClass()) return false;

        final Who who = (Who) o;

        if (scheduleId != who.scheduleId) return false;
        if (nextSync != who.nextSync) return false;
        if (backOffCount != who.backOffCount) return false;
        if (type != who.type) return false;
        if (accountInfo != null ? !accountInfo.equals(who.accountInfo) : who.accountInfo != null)
            return false;
        if (networkType != who.networkType) return false;
        if (bssid != null ? !bssid.equals(who.bssid) : who.bssid != null) return false;
        return signal == who.signal;

    }

    public long getScheduleId() {
        return scheduleId;
    }

    public SIGNAL getSignal() {
        return signal;
    }

    public Schedule.TYPE getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
        result = 31 * result + (accountInfo != null ? accountInfo.hashCode() : 0);
        result = 31 * result + (int) (nextSync ^ (nextSync >>> 32));
        result = 31 * result + backOffCount;
        result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (signal != null ? signal.hashCode() : 0);
        return result;
    }

    public ArrayList<WlanItem> getBssid() {
        return bssid;
    }

    /**
     * Enums are stored by ordinal, so reordering the constants of Schedule.TYPE, NETWORK_TYPE or
     * SIGNAL changes what stored lines mean. For example, type ordinal 1, schedule id 5, and no
     * account, network, Wi-Fi list, signal or interval give "1<;>5<;><;>0<;>0<;><;><;>null", which
     * is eight parts.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();

        sb.append(type != null ? type.ordinal() : "")
                .append("<;>")
                .append(scheduleId)
                .append("<;>")
                .append(accountInfo != null ? accountInfo : "")
                .append("<;>")
                .append(nextSync)
                .append("<;>")
                .append(backOffCount)
                .append("<;>")
                .append(networkType != null ? networkType.ordinal() : "");

        sb.append("<;>");

        String s;
        if (bssid != null) {
            s = WlanItem.serialize(bssid);
        } else {
            s = null;
        }

        // Part 6 holds the Wi-Fi list and stays empty when there is none, so later parts keep
        // their positions.
        sb.append(s != null ? s : "");

        // The signal part is written only when set, so a line has nine parts with a signal and
        // eight without.
        if (signal != null) {
            sb.append("<;>").append(signal.ordinal());
        }

        // Appends the interval's text form; a null interval gives "null", which parse hands to
        // Interval.parse inside a catch.
        sb.append("<;>").append(interval);

        return sb.toString();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Who{");
        sb.append("type=").append(type);
        // Zero and null fields are left out to keep log output short.
        if (scheduleId != 0) {
            sb.append(", scheduleId=").append(scheduleId);
        }
        if (accountInfo != null) {
            sb.append(", accountInfo='").append(accountInfo + "'");
        }
        if (nextSync != 0) {
            sb.append(", nextSync=").append(Constants.dateTimeFormat.format(new Date(nextSync)));
        }
        if (backOffCount != 0) {
            sb.append(", backOffCount=").append(backOffCount);
        }
        if (networkType != null) {
            sb.append(", networkType=").append(networkType);
        }
        if (bssid != null && bssid.size() > 0) {
            sb.append(", bssid=").append(bssid);
        }
        if (signal != null) {
            sb.append(", signal=").append(signal);
        }
        if (interval != null) {
            sb.append(", interval=").append(interval);
        }
        sb.append('}');
        return sb.toString();
    }

    public int getBackOffCount() {
        return backOffCount;
    }

    public Who(Schedule.TYPE type, long scheduleId, String accountInfo, long nextSync, Interval interval, int backOffCount, NetworkTypeWidget.NETWORK_TYPE networkType, ArrayList<WlanItem> bssid) {
        this.type = type;
        this.scheduleId = scheduleId;
        this.accountInfo = accountInfo;
        this.nextSync = nextSync;
        this.backOffCount = backOffCount;
        this.networkType = networkType;
        this.bssid = bssid;
        this.interval = interval;
    }

    /**
     * Reads to the end of the stream; an exception from parse on any line propagates, so no list
     * is returned.
     */
    public static ArrayList<Who> readAll(BufferedReader reader) throws IOException {
        ArrayList<Who> all = new ArrayList<>();

        String line = null;

        while ((line = reader.readLine()) != null) {
            all.add(Who.parse(line));
        }

        return all;
    }

    public static Who parse(String source) {
        // Limit -1 keeps trailing empty parts so empty fields keep their positions; fewer than
        // seven parts makes the indexing below throw.
        String[] parts = source.split("<;>", -1);

        Who who = new Who();

        if (!TextUtils.isEmpty(parts[0])) {
            who.type = Schedule.TYPE.values()[Integer.parseInt(parts[0])];
        }

        if (!TextUtils.isEmpty(parts[1])) {
            who.scheduleId = Long.parseLong(parts[1]);
        }

        if (!TextUtils.isEmpty(parts[2])) {
            who.accountInfo = parts[2];
        }

        if (!TextUtils.isEmpty(parts[3])) {
            who.nextSync = Long.parseLong(parts[3]);
        }

        if (!TextUtils.isEmpty(parts[4])) {
            who.backOffCount = Integer.parseInt(parts[4]);
        }

        if (!TextUtils.isEmpty(parts[5])) {
            who.networkType = NetworkTypeWidget.NETWORK_TYPE.values()[Integer.parseInt(parts[5])];
        }

        if (!TextUtils.isEmpty(parts[6])) {
            who.bssid = WlanItem.deserialize(parts[6]);
        }

        // Nine or more parts means a signal was written, so part 7 is the signal ordinal and part
        // 8 the interval.
        if (parts.length >= 9) {
            who.signal = SIGNAL.values()[Integer.parseInt(parts[7])];
            try {
                if (!TextUtils.isEmpty(parts[8])) {
                    who.interval = Interval.parse(parts[8]);
                }
            } catch (Exception e) {
                // an unreadable interval is ignored
            }
        } else if (parts.length >= 8) {
            // With eight parts, part 7 is either a signal ordinal or an interval; text that does
            // not parse as an ordinal is tried as an interval.
            try {
                who.signal = SIGNAL.values()[Integer.parseInt(parts[7])];
            } catch (Exception e) {
                // without a signal the last part holds the interval
                try {
                    who.interval = Interval.parse(parts[7]);
                } catch (Exception e1) {
                    // an unreadable interval is ignored
                }
            }
        }

        return who;
    }

    /**
     * Returns this so setters can be chained.
     */
    public Who setSignal(final SIGNAL signal) {
        this.signal = signal;
        return this;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public void setInterval(final Interval interval) {
        this.interval = interval;
    }

    public Who setNextSync(final long nextSync) {
        this.nextSync = nextSync;
        return this;
    }

    public Who setBackOffCount(int backOffCount) {
        this.backOffCount = backOffCount;
        return this;
    }

    public void setNetworkType(final NetworkTypeWidget.NETWORK_TYPE networkType) {
        this.networkType = networkType;
    }

    public void setBssid(final ArrayList<WlanItem> bssid) {
        this.bssid = bssid;
    }
}
