package app.logging;

import app.log.LogSink;
import tk.beldavio.android.utils.logging.AndroidLoggerFactory;

public class LoggerHolder {

    public static String version = "1.6";

    private final static String loggerClassName = AndroidLoggerFactory.class.getName();

    /**
     * Created eagerly when the class loads, so the null check in getInstance only creates one if
     * this field is still unset.
     */
    private static LoggerHolder instance = new LoggerHolder();

    public static final LoggerHolder getInstance(){
        if (instance == null) {
            instance = new LoggerHolder();
        }
        return instance;
    }

    private final LogSink logger;

    private LoggerHolder() {
                logger = new AndroidLoggerFactory();
    }
    
    public LogSink getLogger(){
    	return this.logger;
    }

}
