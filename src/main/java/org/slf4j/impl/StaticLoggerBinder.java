package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;
import tk.beldavio.android.utils.logging.AndroidLoggerFactory;

public class StaticLoggerBinder implements LoggerFactoryBinder {

    public static String REQUESTED_API_VERSION = "1.6";

    private final static String loggerClassName = AndroidLoggerFactory.class.getName();

    /**
     * Created eagerly when the class loads, so the null check in getSingleton only creates one if
     * this field is still unset.
     */
    private static StaticLoggerBinder instance = new StaticLoggerBinder();

    public static final StaticLoggerBinder getSingleton(){
        if (instance == null) {
            instance = new StaticLoggerBinder();
        }
        return instance;
    }

    private final ILoggerFactory logger;

    private StaticLoggerBinder() {
                logger = new AndroidLoggerFactory();
    }
    
    public ILoggerFactory getLoggerFactory(){
    	return this.logger;
    }

    public String getLoggerFactoryClassStr() {
        return loggerClassName;
    }

}
