/*
 * Hands out increasing int ids from one shared atomic counter, so concurrent callers never receive
 * the same id.
 */
package com.mivorio.dev614087.app999467;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not be confused with earlier ones.
 */
public final class UniqueIdGenerator {
    /**
     * Seeded from the clock's low 24 bits, so each process starts from a different point. The
     * start is at most 16777215, which leaves ample room below Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private UniqueIdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
