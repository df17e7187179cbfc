/*
 * Converts ContentValues to and from Java object streams by passing them through a plain HashMap,
 * which writeObject can write. write copies every key and value into a new map and writes it, or
 * writes null for null input; read reads one object back, rebuilds a ContentValues from the map
 * and passes null through. The two calls must be paired on the stream in the same order.
 */
package tk.beldavio.ical.tools;

import android.content.ContentValues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContentValuesSerializer {

    public static void write(ContentValues pContentValues, ObjectOutputStream pToWriteTo) throws IOException {
        // Stays null when pContentValues is null, so a null object is written and the matching
        // read returns null.
        Map<String, Object> myHashMap = null;

        if (pContentValues != null) {
            myHashMap = new HashMap<String, Object>();
        }

        if (myHashMap != null) {
            Set<Map.Entry<String, Object>> mValueSet = pContentValues.valueSet();
            for (Map.Entry<String, Object> entry : mValueSet) {
                myHashMap.put(entry.getKey(), entry.getValue());
            }
        }

        pToWriteTo.writeObject(myHashMap);
    }

    @SuppressWarnings("unchecked")
    public static ContentValues read(ObjectInputStream pFrom) throws IOException, ClassNotFoundException {
        // The cast is unchecked for the key and value types, but a stream object that is not a Map
        // at all fails here with ClassCastException.
        Object object = pFrom.readObject();

        Map<String, Object> myMap = (Map<String, Object>) object;

        if (myMap == null) {
            return null;
        } else {
            ContentValues myContentValues = new ContentValues();

            Set<Map.Entry<String, Object>> myEntrySet = myMap.entrySet();
            for (Map.Entry<String, Object> mEntry : myEntrySet) {

                Object mValue = mEntry.getValue();
                String mKey = mEntry.getKey();

                // Each supported type is matched and passed to the matching put overload; values
                // of any other type, and null values, fail every check and are left out of the
                // result.
                if (mValue instanceof Boolean) {
                    Boolean mBoolean = (Boolean) mValue;

                    myContentValues.put(mKey, mBoolean);
                } else if (mValue instanceof Byte) {
                    Byte mByte = (Byte) mValue;

                    myContentValues.put(mKey, mByte);
                } else if (mValue instanceof byte[]) {
                    byte[] mByteArray = (byte[]) mValue;

                    myContentValues.put(mKey, mByteArray);
                } else if (mValue instanceof Double) {
                    Double mDouble = (Double) mValue;

                    myContentValues.put(mKey, mDouble);
                } else if (mValue instanceof Float) {
                    Float mFloat = (Float) mValue;

                    myContentValues.put(mKey, mFloat);
                } else if (mValue instanceof Integer) {
                    Integer mInteger = (Integer) mValue;

                    myContentValues.put(mKey, mInteger);
                } else if (mValue instanceof Long) {
                    Long myLong = (Long) mValue;

                    myContentValues.put(mKey, myLong);
                } else if (mValue instanceof Short) {
                    Short myShort = (Short) mValue;

                    myContentValues.put(mKey, myShort);
                } else if (mValue instanceof String) {
                    String myString = (String) mValue;

                    myContentValues.put(mKey, myString);
                }
            }

            return myContentValues;
        }
    };
}
