package com.vmware.vum.client.websocket;

import com.vmware.vim.binding.integrity.VUMTaskManager;
import com.vmware.vim.binding.integrity.fault.NoEntities;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls a VUM task until getVUMTaskInfo stops throwing NoEntities or the time limit passes, then
 * sends "REFRESH" to every registered WebSocket session.
 */
public class AsyncTaskMonitor {
   private static final Log LOG = LogFactory.getLog(AsyncTaskMonitor.class);
   private static final String REFRESH_MESSAGE = "REFRESH";
   /**
    * The delay doubles from 1 until it reaches this cap: checks come 1, 2, 4, 8, 8, ... seconds
    * apart.
    */
   private static final long CHECK_INTERVAL_THRESHOLD_SECONDS = 8L;
   /**
    * Measured from MonitorTask construction, not from the first check.
    */
   private static final long MONITOR_WAIT_TIME_THRESHOLD_NANOS =
            TimeUnit.MINUTES.toNanos(30L);

   /* Test seam. */
   private static ScheduledExecutorService scheduledExecutor =
            Executors.newScheduledThreadPool(1, new ThreadFactory() {
               @Override
               public Thread newThread(Runnable r) {
                  return new Thread(r, "vum-monitor");
               }
            });

   /**
    * Setter exists to facilitate testing.
    */
   static void setExecutor(ScheduledExecutorService value) {
      // Running monitors read this field when they reschedule, so they move to the new executor.
      scheduledExecutor = value;
   }

   /**
    * Collection with 0 or more WebSocket sessions registered by concrete AsyncTaskMonitor
    * implementation.
    */
   private static final Set<Session> WEBSOCKET_SESSIONS = Collections
            .synchronizedSet(new HashSet<Session>());

   /**
    * Starts asynchronous monitoring for completion of a vCenter asynchronous task, that sends
    * a refresh notification to View layer user agents upon task detection. It is caller's
    * responsibility to de-register interest in notifications once no more such are required.
    */
   public void monitorTaskForCompletion(final ManagedObjectReference taskReference,
                                        final VUMTaskManager vumTaskManager) {
      final MonitorTask monitorTask = new MonitorTask(taskReference, vumTaskManager);
      // The first check runs one second after scheduling.
      scheduledExecutor.schedule(monitorTask, 1, TimeUnit.SECONDS);
   }

   /**
    * Called when a View layer user agent registers interest in receiving asynchronous task
    * completion notifications.
    */
   public void addWebSocketSession(final Session session) {
      WEBSOCKET_SESSIONS.add(session);
   }

   /**
    * Called when a View layer user agent de-registers interest in receiving asynchronous task
    * completion notifications.
    */
   public void removeWebSocketSession(final Session session) {
      WEBSOCKET_SESSIONS.remove(session);
   }

   /**
    * Methods of this class are not synchronized, it is intended for each instance of this class
    * to perform its function in a dedicated thread.
    */
   private static final class MonitorTask implements Runnable {
      private final ManagedObjectReference taskReference;
      private final VUMTaskManager vumTaskManager;
      private long startTimeNanos;
      private long secondsToWaitTillNextCheck;

      /**
       * Constructor.
       */
      private MonitorTask(final ManagedObjectReference task,
                          final VUMTaskManager vumTaskManager) {
         this.taskReference = task;
         this.vumTaskManager = vumTaskManager;
         this.startTimeNanos = System.nanoTime();
         this.secondsToWaitTillNextCheck = 1;
      }

      @Override
      public void run() {
         try {
            // The result is ignored; only whether NoEntities is thrown matters. Any other
            // exception leaves run without rescheduling or notifying.
            this.vumTaskManager.getVUMTaskInfo(this.taskReference);
         } catch (final NoEntities noEntities) {
            final boolean monitorForWhileLonger =
                     (System.nanoTime() - this.startTimeNanos) < MONITOR_WAIT_TIME_THRESHOLD_NANOS;

            if (monitorForWhileLonger) {
               // Wait for task to finish.
               if (this.secondsToWaitTillNextCheck < CHECK_INTERVAL_THRESHOLD_SECONDS) {
                  // Exponential wait till next check.
                  this.secondsToWaitTillNextCheck *= 2;
               }
               // Reschedules this same instance, so the start time and the current delay carry
               // over.
               scheduledExecutor.schedule(this, this.secondsToWaitTillNextCheck,
                                          TimeUnit.SECONDS);
               return;
            }
         }

         // Task either completed or a very long time passed, in both cases we're done
         // with our monitoring and the UI has to refresh.
         for (final Session s : WEBSOCKET_SESSIONS.toArray(new Session[0])) {
            // Multiple tasks were most likely monitored in parallel and the caller
            // registered their interest for notification. For each registered session...
            final RemoteEndpoint.Basic ws = s.getBasicRemote();

            // Locked access to the endpoint for this session.
            synchronized (ws) {
               try {
                  ws.sendText(REFRESH_MESSAGE);
               } catch (final IOException e) {
                  LOG.error("Error sending WebSocket message: ", e);
               }
            }
         }
      }
   }
}
