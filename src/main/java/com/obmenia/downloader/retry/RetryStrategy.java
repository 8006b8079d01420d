/*
 * Holds a retry's wait; DefaultRetryHandler sets waitTime, while the no-argument constructor sets
 * waitInMillis to 0.
 */
package com.obmenia.downloader.retry;

public class RetryStrategy {

    public long waitTime;

    @Deprecated
    public final long waitInMillis;

    public RetryStrategy() {
        this(0);
    }

    @Deprecated
    public RetryStrategy(long waitInMillis) {
        this.waitInMillis = waitInMillis;
    }
}
