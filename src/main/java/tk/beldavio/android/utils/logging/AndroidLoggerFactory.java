/*
 * Creates and caches slf4j loggers backed by AndroidLogger, one per full name. Names longer than
 * 23 characters are shortened for use as logcat tags, and levels come from a static Properties set
 * by loadFromAssets or applyProperties, looked up by the name and then by each parent package.
 * Without properties every new logger logs at TRACE; once properties are applied, cached loggers
 * of the bound factory are re-levelled.
 */
package tk.beldavio.android.utils.logging;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import tk.beldavio.android.utils.IoUtils;

public class AndroidLoggerFactory implements org.slf4j.ILoggerFactory {

    /**
     * Keyed by the full name, though each logger carries the shortened name; guarded by this
     * factory's lock.
     */
    private final Map<String, org.slf4j.Logger> loggers = new HashMap<String, org.slf4j.Logger>();

    /**
     * Shared by all factories; null until properties are applied.
     */
    private static Properties properties;

    /**
     * A missing or unreadable asset is only logged, leaving the current properties as they were.
     */
    public static void loadFromAssets(Context context, String name) {
        AssetManager assetManager = context.getAssets();
        Properties properties = new Properties();
        // load properties from assets
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(name);
            properties.load(inputStream);
            applyProperties(properties);
        } catch (IOException e) {
            Log.e("AndroidLoggerFactory", "Properties: " + name + " could not be loaded.");
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Shortens a long dotted name: every token but the last becomes its first letter plus "*",
     * one-letter tokens stay whole, and a result still over 23 characters keeps its last 22 behind
     * a "*". For example org.slf4j.helpers.MarkerIgnoringBase becomes o*.s*.h*.MarkerIgnoringBase
     * (27 characters) and then *.h*.MarkerIgnoringBase (23).
     */
    private final String abbreviateName(String originalName) {
        String name = originalName;
        if (name != null && name.length() > 23) {

            StringTokenizer stringTokenizer = new StringTokenizer(name, ".");
            if (stringTokenizer.hasMoreTokens()) {
                StringBuilder buf = new StringBuilder();
                while (stringTokenizer.hasMoreTokens()) {
                    String token = stringTokenizer.nextToken();
                    if (token.length() == 1) { // token is single char
                        buf.append(token);
                        buf.append('.');
                    } else if (stringTokenizer.hasMoreTokens()) { // we have
                                                                  // more
                                                                  // tokens to
                                                                  // follow
                        buf.append(token.charAt(0)); // so just take the first
                                                     // character
                        buf.append("*.");
                    } else { // we have reached the last token
                        buf.append(token); // so just append it in its entirety
                    }
                }
                name = buf.toString();
            }
            // Note that the last token should not be abbreviated.

            if (name.length() > 23) {
                name = "*" + name.substring(name.length() - 22, name.length());
            }
        }
        return name;
    }

    public synchronized org.slf4j.Logger getLogger(Class<? extends Object> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Returns the cached logger for a name, so each name is created once; the level is decided at
     * creation and changed later only by applyProperties.
     */
    @Override
    public synchronized org.slf4j.Logger getLogger(String name) {
        org.slf4j.Logger logger = loggers.get(name);
        if (logger != null) {
            return logger;
        } else {
            Log.d("AndroidLoggerFactory", "Creating logger for " + name);
            // Without properties the logger logs at TRACE.
            if (properties == null) {
                logger = new AndroidLogger(abbreviateName(name));
                loggers.put(name, logger);
                return logger;
            }
            // With properties, a name with no matching entry gets a null level and so an OFF
            // logger.
            logger = AndroidLogger.createLogger(abbreviateName(name), lookupLevelProperty(name));
            loggers.put(name, logger);
            return logger;
        }
    }

    /**
     * Tries the full name, then drops the last dotted part until a property matches or no dot is
     * left. For a.b.C it checks a.b.C, a.b and a, and returns null if none is set.
     */
    private String lookupLevelProperty(String name) {
        while (true) {
            String levelName = properties.getProperty(name);
            if (levelName != null) {
                return levelName;
            } else {
                int i;
                i = name.lastIndexOf(".");
                if (i == -1) {
                    return levelName;
                } else {
                    name = name.substring(0, i);
                }
            }
        }
    }

    /**
     * Stores the properties for loggers created later, then re-levels the cached loggers of the
     * factory slf4j is bound to, if that is an AndroidLoggerFactory; loggers cached by other
     * instances keep their level.
     */
    public static void applyProperties(Properties properties) {
        AndroidLoggerFactory.properties = properties;
        Log.i("AndroidLoggerFactory",
            "slf4j properties loaded with: " + properties.size() + " entries.");
        org.slf4j.ILoggerFactory logSink = org.slf4j.LoggerFactory.getILoggerFactory();
        // Existing loggers are re-levelled only when the returned object is an
        // AndroidLoggerFactory. Locking it matches the synchronized getLogger(Class).
        if (logSink != null) {
            if (logSink instanceof AndroidLoggerFactory) {
                synchronized (logSink) {
                    AndroidLoggerFactory factory = (AndroidLoggerFactory) logSink;
                    Map<String, org.slf4j.Logger> loggers = factory.loggers;
                    for (Map.Entry<String, org.slf4j.Logger> entry : loggers.entrySet()) {
                        if (entry.getValue() instanceof AndroidLogger) {
                            ((AndroidLogger) entry.getValue()).setLevel(factory.lookupLevelProperty(entry.getKey()));
                        }
                    }
                }
            }
        }
    }

}
