/*
 * Captures an exception as plain strings: the display text from ExceptionToString, the stack
 * trace, the class name and up to ten cause class names. No reference to the original throwable is
 * kept. A NestedRuntimeException wrapper that has a cause is skipped when naming the class, and
 * printStackTrace writes the captured trace.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class SerializableException extends Exception {
    private static final long serialVersionUID = 1L;

    private String className;
    private String originMessage;
    private String stackTrace;
    private String[] classNameCauses;

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public SerializableException(Exception exception, Context context) {
        // The full exception is passed, so getErrorMessage does its own NestedRuntimeException
        // unwrapping.
        super(ExceptionToString.getErrorMessage(exception, context));

        // The trace is taken from the outer exception, wrapper included, even when className names
        // the wrapped cause.
        stackTrace = Log.getStackTraceString(exception);

        if (exception instanceof NestedRuntimeException && exception.getCause() != null) {
            className = exception.getCause().getClass().getName();
            fillCause(exception.getCause(), new ArrayList<String>(), 0);
        } else {
            className = exception.getClass().getName();
            fillCause(exception, new ArrayList<String>(), 0);
        }

        // originMessage comes from the outer exception even when className names the wrapped
        // cause.
        originMessage = exception.getMessage();
    }

    private void fillCause(Throwable exception, ArrayList<String> causeNames, int level) {
        // Example: A caused by B caused by C yields [B, C]. The array is assigned only when the
        // walk ends with at least one name, so with no cause classNameCauses stays null.
        if (exception != null && exception.getCause() != null && level < 10) {
            causeNames.add(exception.getCause().getClass().getName());
            fillCause(exception.getCause(), causeNames, level + 1);
        } else if (causeNames.size() > 0) {
            classNameCauses = causeNames.toArray(new String[causeNames.size()]);
        }
    }

    public String getClassName() {
        return className;
    }

    public String getOriginMessage() {
        return originMessage;
    }

    public String getStackTraceString() {
        return stackTrace;
    }

    @Override
    public void printStackTrace(PrintStream err) {
        // Writes the captured text instead of this object's own frames, so logs show the original
        // exception's trace.
        err.append(stackTrace);
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        err.append(stackTrace);
    }

}
