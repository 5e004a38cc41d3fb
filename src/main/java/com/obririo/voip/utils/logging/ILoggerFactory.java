/*
 * Builds a Logger for a tag, starting at the given minimum level.
 */
package com.obririo.voip.utils.logging;

public interface ILoggerFactory {

	public abstract Logger createLogger(String tag, int loggingLevel);

}
