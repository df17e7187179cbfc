/*
 * Holds one schedule's settings (calendar ids, credential adapter, import/export flag sets, type,
 * reminders, interval, network limits, name) and converts them to and from a JSON object and a
 * database row. fromJson and loadFromCursor both fill a fresh instance and then call
 * resetUnavailableNetworkType, so the adapter must be set before that check runs. The
 * AndroidCalendar objects are not stored: assignCalendars resolves them afterwards from the stored
 * ids. In the database row the adapter string is encrypted, but in JSON it is written as plain
 * config text. The last four option flags share one int bit field.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

public class Schedule implements Serializable {

  /**
   * The ordinal of each constant is what gets stored (type.ordinal() on write, TYPE.values()[n] on
   * read), so reordering or inserting constants changes the meaning of saved rows and JSON.
   */
  public enum TYPE {
    IMPORT("Import", R.string.activity_schedule_import_emptylist),
    EXPORT("Export", R.string.activity_schedule_export_emptylist),
    CALDAV("CalDAV", R.string.activity_caldavoverview_emptylist),
    TRANSFER("Transfer", R.string.fragment_schedule_transfer_emptylist);

    private String text;
    private int emptyListStringRes;

    private TYPE(String text, int emptyListStringRes) {
      this.text = text;
      this.emptyListStringRes = emptyListStringRes;
    }

    public int getEmptyListResId () {
      return emptyListStringRes;
    }

    public String getText() {
      return text;
    }
  }

  private static final long serialVersionUID = 1L;
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.Schedule");
  private long id;
  private long calendarId;
  /**
   * Only set by assignCalendars from calendarId; it is neither written to JSON nor to
   * ContentValues.
   */
  private AndroidCalendar calendar;
  private CredentialInputAdapter adapter;

  /**
   * Filled by assignCalendars only for TRANSFER schedules, from destinationCalendarId.
   */
  private AndroidCalendar destinationCalendar;
  private ImportConfiguration configuration;
  private TYPE type = TYPE.IMPORT;
  private ArrayList<Reminder> reminders;
  /**
   * Plain period in milliseconds; getInterval turns it into an Interval only when no recurrence
   * was parsed.
   */
  private long intervallInMs;
  private Interval interval;
  /**
   * Transient, so after Java deserialization this is null until setJob is called again.
   */
  private transient Job job;
  /**
   * Stored as the ordinal of NETWORK_TYPE; getNetworkType indexes values() with it, so it must
   * stay a valid ordinal.
   */
  private int networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();
  private String name;

  private ArrayList<WlanItem> networkPinning;
  private long lastSync;
  private long nextSync;
  /**
   * Defaults to construction time; fromJson and loadFromCursor overwrite it, and toContentValues
   * replaces a value of 0 with the current time.
   */
  private long createdAt = System.currentTimeMillis();
  private String accountName;

  private long destinationCalendarId;
  /**
   * Bit field: 1, 2, 4 and 8 back the optionOne to optionEight accessors.
   */
  private int genericConfiguration;
  private ExportConfiguration exportConfiguration;

  public Schedule() {
  }

  /**
   * The keys "configuration", "type", "interval" and "created_at" are read without a has() check,
   * so a missing one makes getInt or getLong throw JSONException. "reminder" is required too, but
   * only when "reminders" is absent. Every other key is optional and leaves the field at its
   * default.
   */
  public static Schedule fromJson(JSONObject jsonObject) throws JSONException {
    Schedule schedule = new Schedule();

    if (jsonObject.has("adapter") && !jsonObject.isNull("adapter")) {
      schedule.setAdapter(Preferences.parseAdapter(jsonObject
          .getString("adapter")));
    }

    schedule.setConfiguration(new ImportConfiguration(jsonObject
        .getInt("configuration")));

    if (jsonObject.has("encoding") && !jsonObject.isNull("encoding")) {
      schedule.getConfiguration().setEncoding(jsonObject.getString("encoding"));
    }

    if (jsonObject.has("tag") && !jsonObject.isNull("tag")) {
      schedule.getConfiguration().setTag(jsonObject.getString("tag"));
    }

    // An index outside TYPE's range throws ArrayIndexOutOfBoundsException rather than
    // JSONException.
    schedule.setType(TYPE.values()[jsonObject.getInt("type")]);

    if (jsonObject.has("reminders") && !jsonObject.isNull("reminders")) {
      schedule.setReminders(Reminder.parse(jsonObject
          .getString("reminders")));
    } else {
      // Older JSON holds one reminder time under "reminder": 0 means no reminder, and any other
      // value becomes a single alert reminder.
      ArrayList<Reminder> reminderList = new ArrayList<>();
      long reminderTime = jsonObject.getLong("reminder");
      if (reminderTime != 0) {
        reminderList.add(new Reminder(reminderTime, Reminder.METHOD_ALERT));
      }
      schedule.setReminders(reminderList);
    }
    schedule.setIntervalInMs(jsonObject.getLong("interval"));
    schedule.createdAt = jsonObject.getLong("created_at");

    if (jsonObject.has("recurrence") && !jsonObject.isNull("recurrence")) {
      schedule.interval = Interval.parse(jsonObject.getString("recurrence"));
    }
    if (jsonObject.has("network_type") && !jsonObject.isNull("network_type")) {
      schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.values()[jsonObject
          .getInt("network_type")]);

    }
    if (jsonObject.has("network_pinning")
        && !jsonObject.isNull("network_pinning")) {
      schedule.setNetworkPinning(WlanItem.deserialize(jsonObject
          .getString("network_pinning")));
    }
    if (jsonObject.has("generic_configuration") && !jsonObject
        .isNull("generic_configuration")) {
      schedule.genericConfiguration = jsonObject.getInt("generic_configuration");
    }

    if (jsonObject.has("export_configuration") && !jsonObject
        .isNull("export_configuration")) {
      schedule.exportConfiguration = new ExportConfiguration(
          jsonObject.getInt("export_configuration"));
    } else {
      // Without this default, toJson would dereference a null exportConfiguration for schedules
      // parsed from JSON that lacked the key.
      schedule.exportConfiguration = new ExportConfiguration(0);
    }

    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
      schedule.name = jsonObject.getString("name");
    }

    // Runs last so that both the adapter and the network type read above are in place.
    schedule.resetUnavailableNetworkType();

    return schedule;
  }

  /**
   * Forces the network type to NONE when the adapter's type reports it is not a network type; a
   * null adapter or null adapter type leaves the value unchanged.
   */
  private void resetUnavailableNetworkType() {
    if (adapter != null && adapter.getType() != null &&
        !adapter.getType().isNetworkType()) {
      networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();
    }
  }

  public void setDestinationCalendar(AndroidCalendar destinationCalendar) {
    this.destinationCalendar = destinationCalendar;
  }

  public void setId(long id) {
    this.id = id;
  }

  public AndroidCalendar getCalendar() {
    return calendar;
  }

  public long getCalendarId() {
    return calendarId;
  }

  /**
   * Equality uses only adapter, configuration, exportConfiguration, createdAt, interval,
   * intervallInMs and type. id, name, reminders, calendars and network settings are ignored, so
   * two rows with different ids can be equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (Schedule.class != obj.getClass()) {
      return false;
    }
    Schedule other = (Schedule) obj;
    if (adapter == null) {
      if (other.adapter != null) {
        return false;
      }
    } else if (!adapter.equals(other.adapter)) {
      return false;
    }
    if (configuration == null) {
      if (other.configuration != null) {
        return false;
      }
    } else if (!configuration.equals(other.configuration)) {
      return false;
    }
    if (exportConfiguration == null) {
      if (other.exportConfiguration != null) {
        return false;
      }
    } else if (!exportConfiguration.equals(other.exportConfiguration)) {
      return false;
    }

    if (createdAt != other.createdAt) {
      return false;
    }
    if (interval == null) {
      if (other.interval != null) {
        return false;
      }
    } else if (!interval.equals(other.interval)) {
      return false;
    }
    if (intervallInMs != other.intervallInMs) {
      return false;
    }

    return type == other.type;
  }

  public AndroidCalendar getDestinationCalendar() {
    return destinationCalendar;
  }

  public long getDestinationCalendarId() {
    return destinationCalendarId;
  }

  public ExportConfiguration getExportConfiguration() {
    return exportConfiguration;
  }

  /**
   * Uses the same seven fields as equals; change both together to keep the equals/hashCode
   * contract.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((adapter == null) ? 0 : adapter.hashCode());
    result = prime * result
        + ((configuration == null) ? 0 : configuration.hashCode());
    // Folds the 64-bit value into 32 bits by XORing its high and low halves.
    result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
    result = prime * result + ((interval == null) ? 0 : interval.hashCode());
    result = prime * result + (int) (intervallInMs ^ (intervallInMs >>> 32));
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result + ((exportConfiguration == null)
        ? 0
        : exportConfiguration.hashCode());
    return result;
  }

  public int getGenericConfiguration() {
    return genericConfiguration;
  }

  public long getId() {
    return id;
  }

  public ImportConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Builds the Interval from intervallInMs on first use and caches it. A later setIntervalInMs
   * does not change the cached value, and once cached it is written as "recurrence" by
   * toContentValues and toJson.
   */
  public Interval getInterval() {
    if (interval == null) {
      interval = Interval.ofPeriod(intervallInMs);
    }
    return interval;
  }

  public Job getJob() {
    return job;
  }

  public long getLastSync() {
    return lastSync;
  }

  public String getName() {
    return name;
  }

  public ArrayList<WlanItem> getNetworkPinning() {
    return networkPinning;
  }

  public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
    return NetworkTypeWidget.NETWORK_TYPE.values()[networkType];
  }

  /**
   * The next run is derived by the interval from lastSync, not from the stored nextSync field.
   */
  public long computeNextRun() {
    return getInterval().computeNextSync(lastSync);
  }

  public ArrayList<Reminder> getReminders() {
    return reminders;
  }

  public TYPE getType() {
    return type;
  }

  @Override
  public String toString() {
    // Shows only the number of reminders, not their contents, and formats both timestamps as Date.
    return "Schedule [id=" + id + ", calendarId=" + calendarId + ", adapter="
        + adapter + ", " + configuration + ", " + exportConfiguration
        + ", type=" + type + ", reminders=" + this.reminders.size() +
        ", lastSync="
        + new Date(lastSync) + ", createdAt=" + new Date(createdAt) + "]";
  }

  /**
   * True only when bit 4 is set; for example, genericConfiguration 12 (8+4) gives true and 3 gives
   * false.
   */
  public boolean isOptionFour() {
    return (genericConfiguration & 4) == 4;
  }

  public boolean isOptionEight() {
    return (genericConfiguration & 8) == 8;
  }

  /**
   * Builds the database row. The adapter config is encrypted with the current EncryptionManager,
   * which can throw EncryptionMasterPasswordException. A null import or export configuration is
   * written as null text and 0 flags rather than failing.
   */
  public ContentValues toContentValues() throws
      EncryptionMasterPasswordException {
    ContentValues values = new ContentValues();

    values.put("calendar_id", calendarId);
    values.put("destinationcalendar_id", destinationCalendarId);
    if (adapter != null) {
      values.put("adapter", EncryptionManager.getCurrentInstance()
          .encrypt(adapter.toConfigString()));
    }
    values.put("encoding", configuration == null ? null : configuration
        .getEncoding());
    values.put("tag", configuration == null ? null : configuration.getTag());
    values.put("predelete", configuration == null ? 0 : configuration
        .toFlags());
    values.put("type", type.ordinal());
    values.put("reminders", Reminder.format(reminders));
    values.put("interval", intervallInMs);
    values.put("last_sync", lastSync);
    values.put("next_sync", nextSync);
    // A schedule whose createdAt is 0 gets the insert-time timestamp in the row, while the field
    // itself stays 0.
    values.put("created_at", createdAt == 0 ? System.currentTimeMillis()
        : createdAt);
    values.put("account_name", accountName);
    values.put("network_type", this.networkType);
    values.put("network_pinning", WlanItem.serialize(this.networkPinning));
    values.put("generic_configuration", genericConfiguration);
    // The "recurrence" key is left out entirely while interval is null.
    if (interval != null) {
      values.put("recurrence", interval.toString());
    }
    values.put("export_configuration", exportConfiguration == null ? 0
        : exportConfiguration.toFlags());
    values.put("name", this.name);

    return values;
  }

  /**
   * Unlike toContentValues, this writes the adapter config unencrypted and dereferences
   * configuration and exportConfiguration directly, so both must be non-null.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = new JSONObject();

    if (this.adapter != null) {
      jsonObject.put("adapter", this.adapter.toConfigString());
    }
    jsonObject.put("encoding", this.configuration.getEncoding());
    jsonObject.put("tag", this.configuration.getTag());
    jsonObject.put("configuration", this.configuration.toFlags());
    jsonObject.put("type", this.type.ordinal());
    jsonObject.put("reminders", Reminder.format(reminders));
    jsonObject.put("interval", this.intervallInMs);
    jsonObject.put("created_at", this.createdAt);
    jsonObject.put("network_type", this.networkType);
    jsonObject.put("network_pinning", WlanItem.serialize(networkPinning));
    if (interval != null) {
      jsonObject.put("recurrence", this.interval.toString());
    }
    jsonObject.put("generic_configuration", genericConfiguration);
    jsonObject.put("export_configuration",
        this.exportConfiguration.toFlags());
    jsonObject.put("name", this.name);

    return jsonObject;
  }

  public void setDestinationCalendarId(long destinationCalendarId) {
    this.destinationCalendarId = destinationCalendarId;
  }

  /**
   * @return the adapter
   */
  public CredentialInputAdapter getAdapter() {
    return adapter;
  }

  /**
   * @param intervallInMs the intervallInMs to set
   */
  public void setIntervalInMs(long intervallInMs) {
    this.intervallInMs = intervallInMs;
  }

  /**
   * @param lastSync the lastSync to set
   */
  public void setLastSync(long lastSync) {
    this.lastSync = lastSync;
  }

  /**
   * @param reminders the reminders to set
   */
  public void setReminders(ArrayList<Reminder> reminders) {
    this.reminders = reminders;
  }

  public void setOptionTwo(boolean optionTwo) {
    this.genericConfiguration = applyOption(this.genericConfiguration,
        2, optionTwo);
  }

  public void setOptionFour(boolean optionFour) {
    this.genericConfiguration = applyOption(this.genericConfiguration,
        4, optionFour);
  }

  public void setOptionOne(boolean optionOne) {
    this.genericConfiguration = applyOption(this.genericConfiguration,
        1, optionOne);
  }

  /**
   * Each flag is applied on top of the zero bit field, so for example (true, false, true, false)
   * yields genericConfiguration 5.
   */
  public Schedule(boolean optionOne, boolean optionTwo, boolean optionFour,
                  boolean optionEight) {
    this();
    setOptionOne(optionOne);
    setOptionTwo(optionTwo);
    setOptionFour(optionFour);
    setOptionEight(optionEight);
  }

  public boolean isOptionTwo() {
    return (genericConfiguration & 2) == 2;
  }

  /**
   * Each schedule's calendar is looked up by calendarId, and for TRANSFER schedules the
   * destination is also looked up by destinationCalendarId. An id not found in the list leaves the
   * field null and only logs a warning.
   */
  public static void assignCalendars(List<Schedule> schedules,
                                     List<AndroidCalendar> androidCalendars) {
    for (Schedule schedule : schedules) {
      AndroidCalendar calendar = CalendarTools
          .findCalendarInList(schedule.getCalendarId(),androidCalendars);
      if (calendar == null) {
        log.warn("Schedule has no calendar...it will be invalid.");
      }
      schedule.setCalendar(calendar);
      if (schedule.getType() == TYPE.TRANSFER) {
        calendar = CalendarTools.findCalendarInList(
            schedule.getDestinationCalendarId(), androidCalendars);
        if (calendar == null) {
          log.warn("Schedule has no destinationcalendar...it will be invalid.");
        }
        schedule.setDestinationCalendar(calendar);
      }
    }
  }

  /**
   * Mixes a running position with fixed indexes. The traced layout is: 0 id, 1 calendar_id, 2
   * encrypted adapter, 3 import flags, 4 type, 5 single reminder, 6 interval, 7 last_sync, 8
   * next_sync, 9 created_at, 10 recurrence, 11 account_name, 12 encoding, 13 network_type, 14
   * network_pinning, 15 tag, 17 destination id, 18 generic flags, 19 export flags, 20 reminders,
   * 21 name.
   */
  public void loadFromCursor(Cursor cursor, boolean throwSecurityExceptions) {
    int position = 0;
    this.id = cursor.getInt(position++);
    this.calendarId = cursor.getLong(position++);
    // If decryption or parsing fails and throwSecurityExceptions is false, the error is swallowed
    // and the adapter keeps its previous value, which is null on a fresh instance.
    try {
      this.setAdapter(Preferences.parseAdapter(EncryptionManager
          .getCurrentInstance().decrypt(
              cursor.getString(position))));
    } catch (RuntimeException e) {
      if (throwSecurityExceptions) {
        throw e;
      }
    } catch (Exception e) {
      if (throwSecurityExceptions) {
        // Checked exceptions are rethrown as-is through sneakyThrow, because this method declares
        // no throws clause.
        throw sneakyThrow(e);
      }
    }
    // Advanced outside the try so the column index stays correct whether or not the adapter could
    // be read.
    position++;
    String encoding = cursor.getString(12), tag = cursor.getString(15);

    // An empty string or the literal text "null" both count as no value.
    if (TextUtils.isEmpty(encoding) || TextUtils.equals("null", encoding)) {
      encoding = null;
    }
    if (TextUtils.isEmpty(tag) || TextUtils.equals("null", tag)) {
      tag = null;
    }


    networkPinning = WlanItem.deserialize(cursor.getString(14));
    networkType = cursor.getInt(13);

    this.configuration = new ImportConfiguration(cursor.getInt(position++),
        encoding, tag);
    this.type = TYPE.values()[cursor.getInt(position++)];
    // Skips column 5, the single-reminder column, which is only read below as a fallback.
    position++;
    this.intervallInMs = cursor.getLong(position++);
    this.lastSync = cursor.getLong(position++);
    this.nextSync = cursor.getLong(position++);
    this.createdAt = cursor.getLong(position++);
    String recurrence = cursor.getString(position++);
    if (!TextUtils.isEmpty(recurrence)) {
      this.interval = Interval.parse(recurrence);
    }

    // Requires both the adapter and the network type from column 13, so it runs after both are
    // read.
    resetUnavailableNetworkType();

    this.accountName = cursor.getString(position++);
    // Columns 12 to 15 are read above, column 16 is not used.
    position = 17;
    this.destinationCalendarId = cursor.getLong(position++);
    this.genericConfiguration = cursor.getInt(position++);
    this.exportConfiguration = new ExportConfiguration(cursor.getInt
        (position++));
    String reminders = cursor.getString(position++);
    // A null reminders column means the row has only the single reminder in column 5: 0 gives an
    // empty list, and any other value gives one alert reminder.
    if (reminders == null) {
      this.reminders = new ArrayList<>();
      // Fall back to the single reminder column.
      long reminder = cursor.getLong(5);
      if (reminder != 0) {
        this.reminders.add(new Reminder(reminder, Reminder.METHOD_ALERT));
      }
    } else {
      this.reminders = Reminder.parse(reminders);
    }
    this.name = cursor.getString(position++);
  }

  /**
   * Stores the two parts joined by "@", for example "user" and "host" give "user@host".
   */
  public void setAccountName(String name, String serverName) {
    accountName = name + "@" + serverName;
  }

  public void setConfiguration(ImportConfiguration configuration) {
    this.configuration = configuration;
  }

  public void setCalendar(AndroidCalendar calendar) {
    this.calendar = calendar;
  }

  public void setCalendarId(long calendarId) {
    this.calendarId = calendarId;
  }

  public void setAdapter(CredentialInputAdapter adapter) {
    this.adapter = adapter;
  }

  public void setType(TYPE type) {
    this.type = type;
  }

  public void setInterval(Interval interval) {
    this.interval = interval;
  }

  public void setJob(Job job) {
    this.job = job;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNetworkPinning(ArrayList<WlanItem> networkPinning) {
    this.networkPinning = networkPinning;
  }

  public void setNetworkType(NetworkTypeWidget.NETWORK_TYPE networkType) {
    this.networkType = networkType.ordinal();
  }

  public boolean isOptionOne() {
    return (genericConfiguration & 1) == 1;
  }


  public void setOptionEight(boolean option) {
    this.genericConfiguration = applyOption(this.genericConfiguration,
        8, option);
  }

  public void setExportConfiguration(ExportConfiguration configuration) {
    this.exportConfiguration = configuration;
  }

  /**
   * Sets the option by adding it only when its bits are not all present, and clears it by
   * subtracting it only when they are. Callers pass only 1, 2, 4 or 8, for which this equals
   * setting or clearing one bit. For example, config 5 with option 2 set gives 7, and clearing 4
   * from 7 gives 3.
   */
  private int applyOption(int config, int option, boolean optionIsSet) {
    if (optionIsSet) {
      return config + unmatchedBits(config, option);
    } else {
      return config - matchedBits(config, option);
    }
  }

  private int matchedBits(int state, int option) {
    return (state & option) == option ? option : 0;
  }

  private int unmatchedBits(int state, int option) {
    return (state & option) != option ? option : 0;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable throwable) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unchanged. The
    // RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
    // never returns normally.
    throw (T) throwable;
  }


}
