package com.privano.song.devpersia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code each call, so that no two PendingIntents replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
