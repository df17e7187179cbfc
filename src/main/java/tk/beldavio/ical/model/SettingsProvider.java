/*
 * Serves key–value preferences through a ContentProvider. The last URI path segment is the key,
 * and a type name ("float", "boolean", "String", "int", "long") picks the typed SharedPreferences
 * accessor; insert carries it in the "type" value, while query receives it through the selection
 * argument. The static helpers putSetting, getSetting and deleteSetting build the content URI from
 * the package authority and go through the ContentResolver. Writes go through
 * PreferenceStore.applyEditor. A query whose selection is "init" runs settings migration instead
 * of a lookup, and update is not supported.
 */
package tk.beldavio.ical.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Implements a ContentProvider to model preferences.
 */
public class SettingsProvider extends ContentProvider {

  /**
   * For example, package a.b.c gives the authority a.b.c.settingsprovider.
   */
  public static String getAuthority(Context context) {
    return context.getPackageName() + ".settingsprovider";
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    PreferenceStore preferences =
        PreferenceStore.getInstance(this.getContext());
    String key = uri.getLastPathSegment();
    preferences.applyEditor(preferences.preferences.edit().remove(key));
    return 1;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {

    PreferenceStore preferences =
        PreferenceStore.getInstance(this.getContext());
    String type = values.getAsString("type");
    String key = uri.getLastPathSegment();

    switch (type) {
      case "float":
        preferences.applyEditor(preferences.preferences.edit()
            .putFloat(key, values.getAsFloat("value")));
        break;
      case "boolean":
        preferences.applyEditor(preferences.preferences.edit()
            .putBoolean(key, values.getAsBoolean("value")));
        break;
      case "String":
        preferences.applyEditor(preferences.preferences.edit()
            .putString(key, values.getAsString("value")));
        break;
      case "int":
        preferences.applyEditor(preferences.preferences.edit()
            .putInt(key, values.getAsInteger("value")));
        break;
      case "long":
        preferences.applyEditor(preferences.preferences.edit()
            .putLong(key, values.getAsLong("value")));
        break;
      default:
        break;
    }

    return uri;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[]
      selectionArgs, String sortOrder) {

    Preferences preferences =
        PreferenceStore.getInstance(this.getContext());
    MatrixCursor cursor = new MatrixCursor(new String[]{"value"});

    // Migration runs in this call and the empty cursor is returned without looking up any key.
    if (TextUtils.equals(selection, "init")) {
      preferences.migrateSettings(this.getContext());
      return cursor;
    }

    String key = uri.getLastPathSegment();

    if (!preferences.preferences.contains(key)) {
      return cursor;
    }

    MatrixCursor.RowBuilder builder = cursor.newRow();

    switch (selection) {
      case "float":
        builder.add(preferences.preferences.getFloat(key, 0f));
        break;
      case "boolean":
        // The cursor holds booleans as 1 or 0, and getSetting maps values greater than 0 back to
        // true.
        builder.add(preferences.preferences.getBoolean(key, false) ? 1 : 0);
        break;
      case "String":
        builder.add(preferences.preferences.getString(key, null));
        break;
      case "int":
        builder.add(preferences.preferences.getInt(key, 0));
        break;
      case "long":
        builder.add(preferences.preferences.getLong(key, 0));
        break;
      default:
        break;
    }

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  public static int deleteSetting(Context context, String key) {
    return context.getContentResolver().delete(buildSettingUri
        (context, key), null, null);
  }

  /**
   * The value must be the boxed type matching the type name (Float, Boolean, String, Integer,
   * Long); otherwise the cast throws ClassCastException. An unknown type sends only "type", which
   * insert ignores.
   */
  public static Uri putSetting(Context context, String key, String type,
                                  Object value) {

    ContentValues values = new ContentValues();

    values.put("type", type);

    switch (type) {
      case "float":
        values.put("value", ((Float) value).floatValue());
        break;
      case "boolean":
        values.put("value", ((Boolean) value).booleanValue());
        break;
      case "String":
        values.put("value", (String) value);
        break;
      case "int":
        values.put("value", ((Integer) value).intValue());
        break;
      case "long":
        values.put("value", ((Long) value).longValue());
        break;
      default:
        break;
    }

    return context.getContentResolver().insert(buildSettingUri(context, key),
        values);
  }

  /**
   * Returns defaultValue when the key is absent (empty cursor), when the type name is unknown, or
   * when any exception occurs, including a null cursor from the resolver. The cursor is always
   * closed in the finally block.
   */
  public static Object getSetting(Context context, String key, String
      parameterType, Object defaultValue) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(buildSettingUri
          (context, key), null, parameterType, null, null);

      if (cursor.moveToNext()) {
        switch (parameterType) {
          case "float":
            return cursor.getFloat(0);
          case "boolean":
            return cursor.getInt(0) > 0;
          case "String":
            return cursor.getString(0);
          case "int":
            return cursor.getInt(0);
          case "long":
            return cursor.getLong(0);
          default:
            break;
        }
      }
    } catch (Exception ignore) {
    } finally {
      closeQuietly(cursor);
    }

    return defaultValue;
  }

  /**
   * Close failures are ignored so they cannot replace the value or exception from the caller.
   */
  private static void closeQuietly(Cursor cursor) {
    if (cursor != null) {
      try {
        cursor.close();
      } catch (Exception ignore) {
      }
    }

  }

  /**
   * The key is appended as an already-encoded path segment, and the provider reads only the last
   * segment, so the key must be a single segment without "/".
   */
  private static Uri buildSettingUri(Context context, String key) {
    return Uri.withAppendedPath(Uri.parse("content://" + getAuthority(context)), key);
  }
}
