package com.mivorio.dev137436.app239225;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives PendingIntent request codes, a new one on every call. */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
