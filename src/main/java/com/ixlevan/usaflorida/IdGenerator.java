package com.ixlevan.usaflorida;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, since intents that differ only in their extras would
 * otherwise share one PendingIntent.
 */
public final class IdGenerator
{
   private static final AtomicInteger lastId = new AtomicInteger();

   public static int next()
   {
      return lastId.incrementAndGet();
   }
}
