// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool after a prefix.
 */
public class WorkerThreadFactory implements ThreadFactory {
   private final String prefix;
   private final AtomicInteger count = new AtomicInteger();

   public WorkerThreadFactory(String prefix) {
      this.prefix = prefix;
   }

   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, prefix + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
