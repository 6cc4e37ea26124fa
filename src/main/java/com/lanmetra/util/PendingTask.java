package com.lanmetra.util;

/**
 * A pending piece of work that can be cancelled before it completes.
 */
public interface PendingTask {
    void cancel();
}
