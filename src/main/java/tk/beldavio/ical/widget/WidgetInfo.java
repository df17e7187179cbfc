/*
 * Holds one widget's settings: its widget id, schedule type, either an account name or a schedule
 * id, a title and a theme. They are stored in Preferences as one delimited string written under
 * two keys, one by widget id and one by account or schedule, and read back by the matching load
 * method, which returns null when nothing is stored.
 */
package tk.beldavio.ical.widget;

import android.text.TextUtils;

import java.io.Serializable;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;

public class WidgetInfo implements Serializable {

    private long scheduleId;

    private int widgetId;

    private int theme;

    private Schedule.TYPE type;

    private String title;

    private String accountName;

    public static int INITIAL_MODE = 1;

    /**
     * Stays 0 unless assigned elsewhere; used for stored entries with no theme column.
     */
    public static int DEFAULT_THEME;

    public Schedule.TYPE getType() {
        return type;
    }

    public void setType(Schedule.TYPE type) {
        this.type = type;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public int getTheme() {
        return theme;
    }

    public boolean hasAccount() {
        return !TextUtils.isEmpty(accountName);
    }

    public String serialize() {
        StringBuilder deser = new StringBuilder();
        // Layout: widgetId, type ordinal, account name or empty, schedule id, title, theme, joined
        // by ">;<", e.g. "42>;<1>;<>;<7>;<Work>;<2". type must be non-null, and the stored ordinal
        // depends on the enum's declaration order.
        deser.append(widgetId).append(">;<").append(type.ordinal()).append(">;<");
        if (!TextUtils.isEmpty(accountName)) {
            deser.append(accountName);
        }
        return deser.append(">;<").append(scheduleId).append(">;<").append(title).append(">;<").append(theme).toString();
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        // Account name and schedule id exclude each other: setting one clears the other, which
        // decides preferenceKey.
        this.accountName = accountName;
        this.scheduleId = 0;
    }

    public String preferenceKey() {
        return "widget_" + (hasAccount() ? getAccountName() : getScheduleId());
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
        this.accountName = null;
    }

    public String widgetKey() {
        return "widget" + getWidgetId();
    }

    public static void saveInfo(Preferences sharedPreferences, WidgetInfo widgetInfo) {
        String data = widgetInfo.serialize();
        sharedPreferences.setSetting(widgetInfo.widgetKey(), data);
        // This key is shared by every widget pointing at the same account or schedule, so it holds
        // whichever was saved last.
        sharedPreferences.setSetting(widgetInfo.preferenceKey(), data);
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public static WidgetInfo deserialize(String data) {
        if (TextUtils.isEmpty(data)) return null;
        String[] columns = data.split(">;<");
        WidgetInfo info = new WidgetInfo();
        info.setWidgetId(Integer.parseInt(columns[0]));
        info.type = Schedule.TYPE.values()[Integer.parseInt(columns[1])];
        // An empty account column leaves accountName null, so hasAccount is false.
        if (!TextUtils.isEmpty(columns[2])) {
            info.accountName = columns[2];
        }
        info.scheduleId = Integer.parseInt(columns[3]);
        info.setTitle(columns[4]);
        // Five-column entries get DEFAULT_THEME.
        if (columns.length > 5) {
            info.setTheme(Integer.parseInt(columns[5]));
        } else {
            info.setTheme(DEFAULT_THEME);
        }
        return info;
    }

    public static void removeInfo(Preferences pref, WidgetInfo info) {
        pref.resetSetting(info.widgetKey());
        pref.resetSetting(info.preferenceKey());
    }

    public static WidgetInfo loadById(Preferences pref, int appWidgetId) {
        // Uses the same "widget" + id key that widgetKey builds in saveInfo.
        return deserialize(pref.getSetting("widget" + appWidgetId, null));
    }

    public static WidgetInfo loadByScheduleId(Preferences pref, long scheduleId) {
        return deserialize(pref.getSetting("widget_" + scheduleId, null));
    }

    public static WidgetInfo loadByAccountName(Preferences pref, String accountName) {
        return deserialize(pref.getSetting("widget_" + accountName, null));
    }
}
