package tk.beldavio.android.deprecatedutils.storage;

import android.content.ContentValues;
import android.database.Cursor;

public interface StorageItem {

    void fromCursor(Cursor cursor);

    ContentValues toContentValues();
}
