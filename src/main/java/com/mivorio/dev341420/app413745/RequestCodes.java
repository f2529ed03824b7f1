/*
 * Codes start at 1 and count up. The atomic increment keeps two threads from getting the same
 * code, and the counter starts again when the process does.
 */
package com.mivorio.dev341420.app413745;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so equal intents are not merged. */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
