/*
 * One AtomicInteger is shared by the whole process and starts at 0, so the first call returns 1
 * and concurrent callers each get their own increment.
 */
package net.mivorio.dev715649.app1008431;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on every call, e.g. for the request codes of pending intents.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
