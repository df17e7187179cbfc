/*
 * onCreate wires the TLS pieces in a fixed order: one KeyStoreMigrator over the keystore file acts
 * as trust manager, backs the certificate handler and feeds both the host name handler and the SNI
 * socket factory. These are then published in static fields for other code to read.
 * setCurrentActivity routes the prompts of both handlers to the shown activity. saveCrash writes a
 * throwable to a cache file and flushes the log.
 */
package tk.beldavio.ical;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.android.utils.tls.SniSocketFactory;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.channel.ChannelGroups;
import tk.beldavio.ical.tools.crypto.EncryptionManager;

/**
 * The application: records crashes for the next start, sets up the log files, the notification
 * channels and the app's TLS trust (certificates the user accepted), and clears old temp files.
 */
public class ICalApplication extends Application {

    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ICalApplication.class);

    /**
     * Set in onCreate and read statically elsewhere; they stay null until the application has been
     * created.
     */
    public static HostnameVerifier hostnameVerifier;
    public static SSLSocketFactory sslSocketFactory;
    public static X509TrustManager trustManager;

    private static CertificateInteractionHandler certificateHandler;
    private static SslSessionInteractionHandler hostnameHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous default handler is read before it is replaced and handed to the new one.
        // Installing it first also covers exceptions thrown later in onCreate.
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReportHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        AndroidLogger.configure(new File(getFilesDir(), "logs").getPath(), 5000, 10);

        certificateHandler = new CertificateInteractionHandler(this);
        // The handler exists before the store because the store takes it in its constructor;
        // setPersistentStore then gives the store back to the handler, linking the two both ways.
        KeyStoreMigrator keyStore = new KeyStoreMigrator(this, getKeyStoreFile(), Constants.keyChars, certificateHandler);
        certificateHandler.setPersistentStore(keyStore);
        trustManager = keyStore;
        // Receives the platform's default host name verifier together with the same store used for
        // certificates.
        hostnameHandler = new SslSessionInteractionHandler(this, HttpsURLConnection.getDefaultHostnameVerifier(), keyStore);
        hostnameVerifier = hostnameHandler;
        sslSocketFactory = new SniSocketFactory(keyStore);

        NotificationHelper.createChannels(this, ChannelGroups.getAll());

        // listFiles returns null when the cache directory cannot be read, which is why the result
        // is checked before the loop.
        File[] oldFiles = getCacheDir().listFiles(new OldTempFileFilter());
        if (oldFiles != null) {
            for (File file : oldFiles) {
                IoUtils.deleteFile(file);
            }
        }

        // Schedule rows are encrypted through EncryptionManager.getCurrentInstance().
        EncryptionManager.ensureInstance(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        new StartupThread(this).start();
    }

    /**
     * The resumed activity hosts the certificate and host name questions; null while none is.
     */
    public static void setCurrentActivity(Activity activity) {
        // Both handlers are assigned together in onCreate, so checking one covers both; calls made
        // before onCreate change nothing.
        if (certificateHandler != null) {
            certificateHandler.setActivity(activity);
            hostnameHandler.setActivity(activity);
        }
    }

    public File getKeyStoreFile() {
        return new File(getFilesDir(), "keystore");
    }

    /**
     * Saves the crash to the cache file that the next start offers to report.
     */
    void saveCrash(Throwable error) {
        ObjectOutputStream out = null;
        try {
            // Uses Java serialization, so the throwable and everything it references must be
            // serializable; any failure is only logged, never thrown.
            out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "exception.bak")));
            out.writeObject(error);
        } catch (Exception e) {
            LOG.error("Crash could not be saved.", e);
        } finally {
            // Runs whether or not the write succeeded, so the log reaches disk even when the crash
            // could not be saved.
            IoUtils.closeQuietly(out);
            AndroidLogger.flushLogFile();
        }
    }
}
