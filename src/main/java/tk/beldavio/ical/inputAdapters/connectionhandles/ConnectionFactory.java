/*
 * Builds configured network clients: an OkHttp-based CalDAV Sardine client, and Apache Commons Net
 * FTP or FTPS clients. Timeouts come from PreferenceStore when a Context is given and from fixed
 * millisecond defaults otherwise. The CalDAV client gets a process-wide AuthCache, created lazily,
 * that remembers which authentication scheme worked per host, protocol and method. The cache keeps
 * its entries in memory and mirrors them to a file in the app cache directory. A lock file and the
 * file's modification time decide when that file is read again. For FTP, createFtpClient must come
 * before login, which connects, secures the data channel for FTPS and authenticates.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.CouldNotConnectException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferenceStore;

public class ConnectionFactory {

    /**
     * This is the single shared instance. The Context passed on the first call decides whether it
     * gets disk persistence, and later Contexts are ignored.
     */
    private static AuthCache authCache;

    private static synchronized AuthCache getAuthCache(Context context) {
        if (authCache == null) {
            authCache = new AuthCache(context);
        }
        return authCache;
    }

    /**
     * A null Context is allowed. Timeouts then fall back to 15000/90000/45000 ms, and an AuthCache
     * created by this call stays memory-only.
     */
    public static CalDavSardineImpl createSardine(Context context, String username, String password) {
        final PreferenceStore preferences = context != null ? PreferenceStore.getInstance(context) : null;

        int connectionTimeout = preferences != null ? preferences.getConnectTimeout() : 15000;
        int readTimeout = preferences != null ? preferences.getReadTimeout() : 90000;
        int writeTimeout = preferences != null ? preferences.getWriteTimeout() : 45000;

        // Anonymous class: the captured timeouts are already set while the super constructor runs
        return new CalDavSardineImpl(username, password, getAuthCache(context)) {

            @Override
            protected void configureClient(OkHttpClient.Builder clientBuilder) {
                super.configureClient(clientBuilder);
                clientBuilder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
                clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
                // The app-wide hostname verifier and SSL socket factory replace OkHttp's defaults
                // only when they are set. The socket factory is paired with the app trust manager.
                if (ICalApplication.hostnameVerifier != null) clientBuilder.hostnameVerifier(ICalApplication.hostnameVerifier);
                if (ICalApplication.sslSocketFactory != null) clientBuilder.sslSocketFactory(ICalApplication.sslSocketFactory, ICalApplication.trustManager);
                clientBuilder.retryOnConnectionFailure(true);
            }

            @Override
            protected String decorateUserAgent(String userAgent) {
                // The app identifier is prepended to the agent string that the superclass
                // supplies.
                return "iCalImportExport/3.2v224/" + userAgent;
            }

            @Override
            protected Response execute(Request.Builder builder) throws IOException {
                try {
                    return super.execute(builder);
                } catch (IOException e) {
                    // Only exceptions classified as connection failures get the second attempt. If
                    // that attempt also throws, its exception propagates.
                    if (ExceptionToString.isConnectionException(e)) {
                        // Retry once after a connection failure
                        return super.execute(builder);
                    } else {
                        throw e;
                    }
                }
            }
        };
    }

    public static FTPClient createFtpClient(Context context, Resource resource) {
        FTPClient client;
        // The scheme check ignores case, so "FTPS" also selects the TLS client. Any other scheme
        // gets plain FTP.
        if (resource.getScheme().equalsIgnoreCase("ftps")) {
            SSLSessionReuseFTPSClient sslSessionReuseFTPSClient = new SSLSessionReuseFTPSClient();
            client = sslSessionReuseFTPSClient;
            sslSessionReuseFTPSClient.setTrustManager(ICalApplication.trustManager);
        } else {
            client = new FTPClient();
        }

        final int connectTimeout;
        final int readTimeout;
        final int writeTimeout;

        if (context != null) {
            connectTimeout = PreferenceStore.getInstance(context).getConnectTimeout();
            readTimeout = PreferenceStore.getInstance(context).getReadTimeout();
            writeTimeout = PreferenceStore.getInstance(context).getWriteTimeout();
        } else {
            connectTimeout = 15000;
            readTimeout = 90000;
            writeTimeout = 45000;
        }

        client.setConnectTimeout(connectTimeout);
        // The default timeout reuses the connect timeout. The data timeout takes the smaller of
        // read and write, so 90000 and 45000 give 45000. FtpConnectionHandle resets the data
        // timeout for each operation.
        client.setDefaultTimeout(connectTimeout);
        client.setDataTimeout(Math.min(readTimeout, writeTimeout));

        // A port of -1 means the resource has no explicit port, so the client keeps its protocol
        // default.
        if (resource.getPort() != -1) {
            client.setDefaultPort(resource.getPort());
        }
        return client;
    }

    public static void login(FTPClient client, Resource resource, String user, String password) throws IOException {
        // connect uses the default port set by createFtpClient.
        client.connect(resource.getHost());
        if (client instanceof FTPSClient) {
            FTPSClient sslSessionReuseFTPSClient = (FTPSClient) client;
            // PBSZ 0 followed by PROT P asks the server to protect the data channel with TLS. This
            // must happen after the control connection is up and before any transfer.
            sslSessionReuseFTPSClient.execPBSZ(0L);
            sslSessionReuseFTPSClient.execPROT("P");
        }
        client.enterLocalPassiveMode();
        // When both user and password are empty, no login command is sent at all.
        if (!TextUtils.isEmpty(user) || !TextUtils.isEmpty(password)) {
            if (!client.login(user, password)) {
                throw new InvalidUsernamePasswordException();
            }
        }
        // Binary file type
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        // This is checked last, so a connection dropped during setup surfaces as
        // CouldNotConnectException rather than failing on the first transfer.
        if (!client.isAvailable()) {
            throw new CouldNotConnectException();
        }
    }

    /**
     * Maps a salted hash of url.isHttps(), url.host() and the method to an auth scheme name. Entries live
     * in memory and, given a cache dir, in a "key:value" file guarded by a lock file.
     */
    static class AuthCache implements SardineImpl.AuthCache {

        static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapter.connectionHandler.ConnectionFactory.AuthCache");

        /**
         * Keys are results of cacheKey and values are auth scheme names. The map is shared with
         * AuthFileWriter, which writes it out.
         */
        Map<String, String> entries = new HashMap<String, String>();
        private String salt = "asuifowefhaskdjfhaiouweh";
        /**
         * This is null when the cache is built without a Context. load checks cacheDir first, so
         * the file is never touched in that case.
         */
        File authFile;
        private File cacheDir;
        private Runnable writer = new AuthFileWriter(this);
        private File lockFile;
        private MessageDigest digest;
        /**
         * Holds the modification time of authFile after this cache last read or wrote it. load
         * compares it with the file to decide whether the disk holds changes made elsewhere.
         */
        long lastModified;

        /**
         * Hashes the salt together with the https flag, host and method. Port and path are not in
         * the key, so all URLs on one host share an entry per method. With a digest, the result is
         * the digest as an unsigned hex number, zero-padded to at least 32 uppercase digits.
         * Without one, it is the decimal String.hashCode, which may be negative.
         */
        private String cacheKey(final HttpUrl url, final String method) {
            String key = salt + url.isHttps() + url.host() + method;
            if (digest == null) {
                return Integer.toString(key.hashCode());
            } else {
                // digest() resets the MessageDigest, so the shared instance starts clean for the
                // next key. Calls are serialized because put, get and remove are synchronized.
                digest.update(key.getBytes());
                return String.format("%032X", new BigInteger(1, digest.digest()));
            }
        }


        /**
         * Tries the algorithm names in order and keeps the first one the platform accepts. If
         * neither is available, digest stays null and cacheKey falls back to hashCode.
         */
        private AuthCache(Context context) {
            try {
                digest = MessageDigest.getInstance("SHA256");
                log.debug("Using SHA256");
            } catch (Exception e) {
                try {
                    digest = MessageDigest.getInstance("MD5");
                    log.debug("Using MD5");
                } catch (Exception e2) {
                    log.debug("Using hashCode()");
                }
            }
            // Without a Context, cacheDir stays null and every load takes the failed path, so the
            // cache works from memory only.
            if (context != null) {
                cacheDir = context.getCacheDir();
                lockFile = new File(cacheDir, ".authCache.lock");
                authFile = new File(cacheDir, "authCache");
                log.debug("Building with disk authcache…");
            } else {
                log.debug("Context does not exist…");
            }
        }


        /**
         * The entry is stored in memory on every path. The file is rewritten only when load
         * succeeds and the stored value differs from authScheme, so repeating the same put causes
         * no write.
         */
        @Override
        public synchronized void put(final HttpUrl httpHost, final String schemeName, final String authScheme) {
            final String s = cacheKey(httpHost, schemeName);

            final Runnable writeNew = () -> {
                if (TextUtils.equals(entries.get(s), authScheme)) {
                    log.debug("Nothing to persist, already persisted…");
                } else {
                    entries.put(s, authScheme);
                    writer.run();
                }
            };

            // writeNew serves as both the unchanged-file callback and the freshly-read callback.
            // The comparison therefore always runs against the latest known contents.
            load(writeNew, writeNew, () -> {
                log.debug("Could not cache…");
                entries.put(s, authScheme);
            });
        }

        @Override
        public synchronized String get(final HttpUrl url, final String method) {
            // With all callbacks null, get only refreshes the in-memory map from disk when the
            // file has changed.
            load(null, null, null);
            final String s = entries.get(cacheKey(url, method));
            if (s != null) {
                log.debug("Found method for {}://{}->{}", new Object[]{url.isHttps() ? "https" : "http", url.host(), method});
            } else {
                log.debug("No method found for {}://{}->{}", new Object[]{url.isHttps() ? "https" : "http", url.host(), method});
            }

            return s;
        }

        /**
         * createNewFile creates the lock atomically, so only one holder succeeds. A lock whose
         * modification time is older than 10000 ms is treated as abandoned and taken over without
         * being recreated. An IOException counts as failure.
         */
        private boolean acquireLock() {
            try {
                if (lockFile.createNewFile()) {
                    return true;
                } else if (System.currentTimeMillis() - lockFile.lastModified() > 10000) {
                    log.debug("Lockfile was not released…");
                    return true;
                }
            } catch (IOException ignore) {
            }
            log.debug("Lockfile could not be aquired…");
            return false;
        }

        /**
         * If the file is unchanged, it is rewritten only when an entry was actually removed. After
         * a fresh read, it is rewritten regardless. Without disk access, the entry is dropped from
         * memory only.
         */
        @Override
        public synchronized void remove(final HttpUrl url, final String method) {
            load(() -> {
                if (entries.remove(cacheKey(url, method)) != null) {
                    log.debug("Removing cached method…");
                    writer.run();
                } else {
                    log.debug("Nothing to remove, not cached…");
                }
            }, () -> {
                entries.remove(cacheKey(url, method));
                writer.run();
            }, () -> {
                log.debug("Could not remove from cache…");
                entries.remove(cacheKey(url, method));
            });
        }

        /**
         * Runs at most one of three callbacks, and any of them may be null. prefere runs when
         * memory is current or no file exists yet. read runs after the file has been parsed again.
         * failed runs when there is no cache directory or the lock is held elsewhere.
         */
        private void load(Runnable prefere, Runnable read, Runnable failed) {
            if (cacheDir == null) {
                log.debug("Cachdir does not exists…");
                if (failed != null) {
                    failed.run();
                }
                return;
            }

            // File not modified since the last read or write: the in memory cache is up to date
            if (authFile.exists() && authFile.lastModified() == lastModified) {
                log.debug("Authfile is not modified nothing to read…");
                if (prefere != null) {
                    prefere.run();
                }
                return;
            }

            if (!withLock(() -> {
                if (!authFile.exists()) {
                    log.debug("Authfile does not exist…");
                    if (prefere != null) {
                        prefere.run();
                    }
                    return;
                }

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(authFile));
                    String readLine;
                    // Memory is cleared before parsing, so entries put only in memory since the
                    // last write are replaced by the file's contents.
                    entries.clear();
                    while ((readLine = reader.readLine()) != null) {
                        // Each line is split at ":". A line with no colon throws
                        // ArrayIndexOutOfBoundsException, which withLock discards, so read and the
                        // timestamp update are skipped for this load.
                        String[] s2 = readLine.split(":");
                        entries.put(s2[0], s2[1]);
                    }
                } catch (IOException e) {
                    log.debug("Authfile file reading failed…");
                } finally {
                    IoUtils.closeQuietly(reader);
                }
                log.debug("Authfile file reading succeeded, read [{}] entries…", entries.size());
                if (read != null) {
                    read.run();
                }
                // The timestamp is recorded after read runs, so a write made by that callback
                // still leaves it matching the file on disk.
                lastModified = authFile.lastModified();
                log.debug("Setting last modified timestamp to [{}]…", lastModified);
            })) {
                if (failed != null) {
                    failed.run();
                }
            }

        }

        /**
         * Returns true whenever the lock was obtained, even if the runnable threw. Exceptions are
         * discarded, and the lock file is deleted afterwards in both cases.
         */
        private boolean withLock(Runnable runnable) {
            if (acquireLock()) {
                log.debug("Logfile successfully aquired…");
                try {
                    runnable.run();
                } catch (Exception e) {
                }
                log.debug("Lockfile deleting: [{}]…", lockFile.delete());
                return true;
            } else {
                log.debug("Lockfile could not be aquired…");
                return false;
            }
        }

    }


}
