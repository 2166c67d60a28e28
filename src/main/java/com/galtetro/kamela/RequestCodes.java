/*
 * Issues request codes from one atomic counter shared by the process; the first call returns 1.
 */
package com.galtetro.kamela;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different, so no two of them match.
 */
class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
