package net.mivorio.dev524178.app498884;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, e.g. request codes that keep PendingIntents apart.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
