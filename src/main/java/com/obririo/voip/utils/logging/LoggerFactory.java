package com.obririo.voip.utils.logging;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * @deprecated Use {@link PtLog} instead.
 */
@Deprecated
public class LoggerFactory {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static LoggerFactory instance;
	
	private final Map<String, Logger> mLoggers = new HashMap<String, Logger>();

	private ILoggerCreator mCreator = new DefaultLoggerCreator();

	private LoggerFactory() {}

    /**
     * Get the singleton instance.
     *
     * @return the singleton instance
     */
    public static synchronized LoggerFactory getInstance() {
        if (instance == null) {
            instance = new LoggerFactory();
        }
        return instance;
    }
    
	/**
	 * Set custom logger creator. It should be called before any logger creation
	 * to provide everywhere the same logger configuration
	 * @param creator logger creator
	 */
	public void setCreator(ILoggerCreator creator) {
		// Only loggers created after this call use the new creator; tags already cached keep their
		// logger.
		this.mCreator = creator;
	}
	
	public static Logger get(String tag) {
		return getInstance().getLogger(tag);
	}
	
	/**
	 * Get logger
	 * @param tag - logger's tag
	 * @return cached instance of the logger
	 */
	public synchronized Logger getLogger(String tag) {
		// One logger per tag; every later call with that tag returns the same instance.
		Logger logger = mLoggers.get(tag);
		if (logger == null) {
			logger = mCreator.createLogger(tag);
			mLoggers.put(tag, logger);
		}
		return logger;
	}
    
    public synchronized void setLoggingLevel(int newLevel) {
        // Always throws; levels are set through PtLog.setMinLogLevel instead.
        throw new RuntimeException("The LoggerFactory is deprecated, please use PtLog instead");
    }
	
	private final class DefaultLoggerCreator implements ILoggerCreator {

		@Override
		public Logger createLogger(String tag) {		
			// An SDK_INT of 0 is taken as running outside Android, so output goes to System.out.
			if (Build.VERSION.SDK_INT == 0) { 
	            return new JvmLogger(tag);
	        }

			// Starts at the default minimum level, DEBUG.
			return new Logger(tag);
		}
	}
	
	/**
	 * Creates configured logger instance
	 */
	public interface ILoggerCreator {
		
		Logger createLogger(String tag);
	}

}
