/*
 * Caches one Logger per tag and pushes a shared minimum level into every cached logger and into
 * each new one. All methods lock the storage, so lookups and updates don't interleave.
 */
package com.obririo.voip.utils.logging;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Thread safe storage for loggers
class LoggerStorage {
    private int mCurrentMinLevel = Log.DEBUG;

    private final Map<String, Logger> mLoggers = new HashMap<String, Logger>();
    private ILoggerFactory mLoggerFactory = new ILoggerFactory() {
        @Override
        public Logger createLogger(String tag, int loggingLevel) {
            // When SDK_INT reads 0, a JvmLogger is returned, which ignores loggingLevel.
            if (Build.VERSION.SDK_INT == 0) {
                return new JvmLogger(tag);
            }

            return new Logger(tag, loggingLevel);
        }
    };

    /**
     * Emptying the cache makes later lookups build through the new factory. Loggers handed out
     * earlier keep working but stop receiving setMinLevel updates.
     */
    synchronized void setLoggerFactory(ILoggerFactory loggerFactory) {
        mLoggerFactory = loggerFactory;
        mLoggers.clear();
    }

    synchronized void setMinLevel(int level) {
        mCurrentMinLevel = level;
        for (Logger logger: mLoggers.values()) {
            logger.setMinLevel(level);
        }
    }

    synchronized Logger getLogger(String tag) {
        Logger logger = mLoggers.get(tag);
        if (logger == null) {
            logger = mLoggerFactory.createLogger(tag, mCurrentMinLevel);
            mLoggers.put(tag, logger);
        }
        return logger;
    }
}
