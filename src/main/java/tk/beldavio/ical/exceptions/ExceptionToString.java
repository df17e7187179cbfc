/*
 * Turns any Throwable into a user-facing message with HTML line breaks and emphasis by testing its
 * type in a fixed order, and offers helpers that classify errors: untrusted certificate, fixable
 * through the app's system settings, connection failure, or a class somewhere in the cause chain.
 * getErrorMessage, openAppSystemSettings and instanceOf first unwrap one NestedRuntimeException
 * layer. Permission branches query WRITE_EXTERNAL_STORAGE at call time, so the same exception can
 * map to different text as grants change. Where an error has been turned into a
 * SerializableException, its stored class name or stored text stands in for the lost original
 * type.
 */
package tk.beldavio.ical.exceptions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;
import de.ralrenor.sardine.oauth.authenticators.NoPermissionToGoogleCalendar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import net.fortuna.ical4j.data.ParserException;

import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.icalimportexport.R;

public class ExceptionToString {

    /**
     * Wraps already-built text in an italic block after a line break; the parser branch uses it,
     * while the Throwable overload below handles exceptions.
     */
    private static String getMessage(String msg) {
        return "<br><i>" + msg + "</i>";
    }

    /**
     * Checks run in a fixed order and the first match wins: ResourceException and the file-system
     * permission types, then IOException message markers, then network, authentication, TLS,
     * security and HTTP types, and last parsing, with error_default plus the exception's own
     * message as the fallback. The order matters because types overlap: SocketTimeoutException,
     * SSLHandshakeException, UnknownHostException and FileNotFoundException are all IOExceptions
     * and reach their own branches only if no message marker matched first.
     */
    public static String getErrorMessage(Throwable exception, Context context) {
        // Only one wrapper layer is removed, so the wrapped cause's type decides the message.
        if (exception instanceof NestedRuntimeException) exception = exception.getCause();

        if (exception instanceof ResourceException) {
            // A ResourceException formats its own resource string, and getMessage(Context) appends
            // any ParserException last lines.
            return ((ResourceException) exception).getMessage(context);
        } else if (exception instanceof FtpException) {
            // getMessage(exception) adds the localized or plain message in italics, or nothing
            // when both are empty.
            return context.getString(R.string.error_ftp_exception) + getMessage(exception);
        } else if (exception instanceof NoFsReadPermission) {
            // The runtime grant is checked first, so a denied storage permission outranks the
            // API-level explanation.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return context.getString(R.string.error_storage_permission_denied);
            }
            // From KitKat on, a failure with the permission granted gets error_kitkat_sd; older
            // releases get the generic read-or-write text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return context.getString(R.string.error_kitkat_sd);
            } else {
                return context.getString(R.string.error_no_read_or_write_permission);
            }
        } else if (exception instanceof NoFsWritePermission) {
            // For write failures, the denied-permission text also wins; otherwise the write-only
            // text is used, with no API-level split.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return context.getString(R.string.error_storage_permission_denied);
            }
            return context.getString(R.string.error_no_write_permission);
        }

        // Only IOExceptions with a non-null message reach these substring tests; with a null
        // message control goes straight to the type checks below.
        if (exception instanceof IOException && exception.getMessage() != null) {

            String msg = exception.getMessage();
            // Cipher failure markers in the message map to error_encryption before any other
            // IOException handling.
            if (msg.contains("pad block corrupted") || msg.contains("while finalizing cipher")) {
                return context.getString(R.string.error_encryption);
            } else if (msg.contains("EACCES")) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    return context.getString(R.string.error_storage_permission_denied);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return context.getString(R.string.error_kitkat_sd);
                } else {
                    return context.getString(R.string.error_no_read_or_write_permission);
                }
            } else if (msg.contains("EROFS")) {
                return context.getString(R.string.error_no_read_or_write_permission);
            }

        }

        // A SerializableException already holds the text produced by this method when it was
        // built, so that text is returned unchanged.
        if (exception instanceof SerializableException) {
            return exception.getMessage();
        } else if (exception instanceof ConnectException) {
            // A message containing ECONNREFUSED gets the connection-refused text; a null, empty or
            // other message gets the generic could-not-connect text.
            String msg = exception.getMessage();
            if (!TextUtils.isEmpty(msg) && msg.contains("ECONNREFUSED")) {
                return context.getString(R.string.error_connection_refused);
            } else return context.getString(R.string.error_could_not_connect);
        } else if (exception instanceof CouldNotConnectException) {
            return context.getString(R.string.error_could_not_connect);
        } else if (exception instanceof SocketTimeoutException) {
            return context.getString(R.string.error_could_not_connect);
        } else if (exception instanceof InvalidResponseException) {
            return context.getString(R.string.error_invalid_response_exception);
        } else if (exception instanceof InvalidUsernamePasswordException) {
            return context.getString(R.string.error_authentication);
        } else if (isUntrustedCertificateException(exception)) {
            return context.getString(R.string.error_ssl_no_trust);
        } else if (exception instanceof SSLHandshakeException) {
            // The wording depends on the deprecated-cipher preference: error_ssl_handshake when it
            // is already on, error_ssl_handshake_with_settings when it is off.
            if (PreferenceStore.getInstance(context).isSupportDeprecatedCiphers()) {
                return context.getString(R.string.error_ssl_handshake);
            } else {
                return context.getString(R.string.error_ssl_handshake_with_settings);
            }
        } else if (exception instanceof SecurityException) {
            // A provider name in the message picks the document-provider or calendar-permission
            // text; anything else, including an empty message, gets the account security text.
            String msg = exception.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains("ExternalStorageProvider")) {
                    return context.getString(R.string.error_document_provider);
                }
                if (msg.contains("CalendarProvider")) {
                    return context.getString(R.string.error_calendar_permission);
                }
            }
            return context.getString(R.string.activity_caldavoverview_error_account_security);
        } else if (exception instanceof LicenseException) {
            return exception.getMessage();
        } else if (exception instanceof SardineException) {
            // HTTP exception
            SardineException sardineException = (SardineException) exception;
            String errorMessage = null;
            // Status codes 401, 403, 404 and 412 each get a specific text followed by the raw
            // message in small type; any other code leaves errorMessage null, so the
            // SardineException falls through to the default at the end.
            switch (sardineException.getStatusCode()) {
                case 401:
                    errorMessage = context.getString(R.string.error_authentication);
                    break;
                case 403:
                    errorMessage = context.getString(R.string.error_permission);
                    break;
                case 404:
                    errorMessage = context.getString(R.string.error_file_or_folder_not_found);
                    break;
                case 412:
                    errorMessage = context.getString(R.string.error_precondition_failed);
                    break;
            }
            if (errorMessage != null) {
                return errorMessage + "<br><small>" + exception.getMessage() + "</small>";
            }
        }

        if (exception instanceof UnknownHostException) {
            return context.getString(R.string.error_unknown_host_exception) + getMessage(exception);
        } else if (exception instanceof FileNotFoundException) {
            return context.getString(R.string.error_file_or_folder_not_found);
        } else if (exception instanceof NoPermissionToGoogleCalendar) {
            return context.getString(R.string.error_no_permission_to_google_calendar);
        } else if (exception instanceof InterruptedIOException) {
            return context.getString(R.string.error_interrupted_io_exception);
        } else if (exception instanceof SSLProtocolException) {
            return context.getString(R.string.error_ssl_protcol_exception);
        } else if (exception instanceof ParserException) {
            ParserException parserEx = (ParserException) exception;
            // line number -100 marks a cancelled processing
            if (parserEx.getLineNo() == -100) {
                return context.getString(R.string.error_processing_cancelled);
            }

            StringBuilder stringBuilder = new StringBuilder();

            if (parserEx.getLineNo() != 0) {
                stringBuilder.append("<br><b>");
                stringBuilder.append(context.getString(R.string.error_parsing_with_lineno, parserEx.getLineNo()));
                stringBuilder.append("</b>");
            }

            // The detail is chosen in this order: getMsg followed by the last lines after the
            // error_event_data label, else the localized message, else the plain message. If all
            // are empty, the italic block still appears, holding only the line-number part, which
            // may be empty.
            if (!TextUtils.isEmpty(parserEx.getMsg())) {
                stringBuilder.append("<br>");
                stringBuilder.append(parserEx.getMsg());

                String lastLines = parserEx.getLastLines();

                if (!TextUtils.isEmpty(lastLines)) {
                    stringBuilder.append(context.getString(R.string.error_event_data));
                    stringBuilder.append(lastLines);
                }
            } else if (!TextUtils.isEmpty(exception.getLocalizedMessage())) {
                stringBuilder.append("<br>");
                stringBuilder.append(exception.getLocalizedMessage());
            } else if (!TextUtils.isEmpty(exception.getMessage())) {
                stringBuilder.append("<br>");
                stringBuilder.append(exception.getMessage());
            }
            return context.getString(R.string.error_invalid_calendar) + getMessage(stringBuilder.toString());
        }

        // Fallback for every type not matched above.
        return context.getString(R.string.error_default) + getMessage(exception);
    }

    /**
     * Prefers the localized message over getMessage and returns an empty string when both are null
     * or empty, so no empty italic block is appended.
     */
    private static String getMessage(Throwable e) {
        if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
            return "<br><i>" + e.getLocalizedMessage() + "</i>";
        } else if (!TextUtils.isEmpty(e.getMessage())) {
            return "<br><i>" + e.getMessage() + "</i>";
        } else {
            return "";
        }
    }

    /**
     * True for either CertificateException type, for SSLPeerUnverifiedException, and for an
     * SSLHandshakeException with NoTrustFoundCertificateException in its cause chain; other
     * handshake failures return false.
     */
    public static boolean isUntrustedCertificateException(Throwable exception) {
        if (exception instanceof CertificateException) {
            return true;
        } else if (exception instanceof javax.security.cert.CertificateException) {
            return true;
        } else if (exception instanceof SSLHandshakeException && containsCause(exception, NoTrustFoundCertificateException.class)) {
            return true;
        } else return exception instanceof SSLPeerUnverifiedException;
    }

    /**
     * Returns if an error can be fixed by opening the app system settings that
     * manage the permissions
     *
     * @param context
     * @param exception
     * @return if an error can be fixed by opening the app system settings that
     * manage the permissions
     */
    public static boolean openAppSystemSettings(Context context, Throwable exception) {

        // One layer is unwrapped, as in getErrorMessage.
        if (exception instanceof NestedRuntimeException) {
            exception = exception.getCause();
        }

        // check CalendarProvider
        if (exception instanceof NoCalendarPermission) {
            // A missing calendar permission qualifies whatever the storage grant is.
            return true;
        }

        // check ExternalStorageProvider
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Reached only while WRITE_EXTERNAL_STORAGE is denied; once it is granted, every
            // storage case returns false.
            if (exception instanceof NoFsReadPermission) {
                return true;
            } else if (exception instanceof NoFsWritePermission) {
                return true;
            } else if (exception instanceof IOException) {
                String msg = exception.getMessage();
                if (msg != null && msg.contains("EACCES")) {
                    return true;
                }
            } else if (exception instanceof SerializableException) {
                // The original type is gone, so matching relies on the stored class name or on an
                // EACCES marker in the saved stack trace.
                SerializableException se = (SerializableException) exception;
                if (NoFsReadPermission.class.getName().equals(se.getClassName())) {
                    return true;
                }
                if (NoFsWritePermission.class.getName().equals(se.getClassName())) {
                    return true;
                }

                String stackTrace = se.getStackTraceString();
                if (!TextUtils.isEmpty(stackTrace) && stackTrace.contains("EACCES")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks the cause chain starting with e itself and returns true at the first instance of cause
     * or one of its subclasses.
     */
    public static boolean containsCause(Throwable e, Class<? extends Throwable> cause) {
        return containsCause(e, cause, 0);
    }

    private static boolean containsCause(Throwable e, Class<? extends Throwable> cause, int level) {
        if (e == null) return false;

        if (cause.isAssignableFrom(e.getClass())) return true;

        // The type test runs before this depth limit, so levels 0 through 11, at most twelve
        // throwables, are inspected; a null cause ends the walk with false.
        if (level > 10) return false;

        return containsCause(e.getCause(), cause, level + 1);

    }

    /**
     * A type test that first unwraps one NestedRuntimeException layer. For a SerializableException
     * it compares the stored class name with cls.getName(), e.g. one built from a
     * NoFsReadPermission answers true for NoFsReadPermission.class. That name match is exact, so
     * subclasses of cls are not recognised this way.
     */
    public static boolean instanceOf(Throwable exception, Class<? extends Throwable> cls) {
        if (exception == null) {
            return false;
        }

        if (exception instanceof NestedRuntimeException) {
            exception = exception.getCause();
        }

        if (cls.isAssignableFrom(exception.getClass())) {
            return true;
        }

        // check class name for serializableexception
        if (exception instanceof SerializableException) {
            SerializableException serializableException = (SerializableException) exception;
            String className = serializableException.getClassName();
            return TextUtils.equals(cls.getName(), className);
        }

        return false;
    }


    public static boolean isConnectionException(final Exception exception) {
        return isConnectionException(exception, false);
    }

    public static boolean isConnectionException(final Exception exception, boolean check) {
        if (exception == null) {
            return false;
        }

        // Any chain containing NoTrustFoundCertificateException is never treated as a connection
        // error, even when its outer type would match below.
        if (containsCause(exception, NoTrustFoundCertificateException.class)) {
            return false;
        }

        if (exception instanceof ConnectException) {
            return true;
        } else if (exception instanceof SSLPeerUnverifiedException) {
            return false;
        } else if (exception instanceof SSLException) {
            return true;
        } else if (exception instanceof CouldNotConnectException) {
            return true;
        } else if (exception instanceof SocketTimeoutException) {
            return true;
        } else if (exception instanceof UnknownHostException) {
            return true;
        } else if (exception instanceof InterruptedIOException) {
            return true;
        }

        return false;
    }
}
