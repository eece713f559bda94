package com.vmware.vum.client.platform;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WorkerThread runs the given runnable object for the executor's worker
 * service. Its name is the given prefix followed by a running counter.
 *
 */
final class WorkerThread extends Thread {

   private static final AtomicInteger CREATED = new AtomicInteger();
   private static final Log LOG = LogFactory.getLog(WorkerThread.class);

   static {
      // Log of the "real" exception cause
      Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
         // Loading this class replaces the JVM-wide default handler. That affects every thread
         // without its own handler, not only worker threads.
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            LOG.error(t.getName() + " terminated with exception: ", e);
         }
      });
   }

   WorkerThread(Runnable runnable, String name) {
      // One counter is shared across all prefixes, so numbers under a single prefix, such as
      // "pool-3" then "pool-7", need not be consecutive.
      super(runnable, name + "-" + CREATED.incrementAndGet());
   }
}
