package com.obvilin.arijitsinghbest2019;

import java.util.concurrent.atomic.AtomicInteger;

// hands out distinct ids for notifications and PendingIntent request codes
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
