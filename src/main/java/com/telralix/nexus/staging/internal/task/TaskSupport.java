/*
 * Callable base for staging tasks: call runs doCall and passes any Exception to onFailure for
 * logging before rethrowing it unchanged.
 */
package com.telralix.nexus.staging.internal.task;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.sonatype.sisu.goodies.common.Loggers;

/**
 * Support for tasks.
 */
public abstract class TaskSupport<T>
    implements Callable<T>
{
    /**
     * Set during construction through overridable createLogger; getClass names the logger after
     * the concrete subclass.
     */
    protected final Logger log = createLogger();

    protected TaskSupport() {
    }

    protected Logger createLogger() {
        return Loggers.getLogger(getClass());
    }

    @Override
    public T call() throws Exception {
        try {
            return doCall();
        }
        catch (Exception e) {
            onFailure(e);
            // Rethrown after logging, so callers still see the original exception.
            throw e;
        }
    }

    protected abstract T doCall() throws Exception;

    protected void onFailure(final Throwable cause) {
        log.error("Failed", cause);
    }
}
