/*
 * Times calls from woven code to the listed VUM server manager interfaces and logs the slow ones.
 * The around advice reads the clock before and after it proceeds with the call. A duration over
 * THRESHOLD produces a warning; otherwise the duration is logged at info only when the system
 * property updatemanager.forceRemoteInvocationTiming is set.
 */
package com.vmware.vum.client.adapters.updatemanager.aspects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class RemoteInvocationTimingAspect {

   private static Log _logger = LogFactory.getLog(RemoteInvocationTimingAspect.class);

   /**
    * Limit in milliseconds; a call must exceed it, so a call of exactly 500 ms does not warn.
    */
   private static final int THRESHOLD = 500;

   /**
    * call() pointcuts are woven at the calling side, so only calls from code compiled with this
    * aspect are timed.
    */
   @Pointcut("(" +
               "call(* com.vmware.vim.binding.integrity.VcIntegrity.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.option.OptionManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.UpdateManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.BaselineManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.UpgradeProductManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.UpgradeReleaseManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.BaselineGroupManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.ComplianceStatusManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.VirtApplianceManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.FileUploadManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.VUMTaskManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.SessionManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.EulaManager.*(..))" +
               " || " +
               "call(* com.vmware.vim.binding.integrity.ScheduledTaskManager.*(..))" +
               ")"
   )
   void remoteMethodInvocation() {

   }

   @Around("remoteMethodInvocation()")
   public Object remoteMethodInvocationAround(ProceedingJoinPoint pjp) throws Throwable {
      long tStart = System.currentTimeMillis();
      // If the call throws, the exception propagates from here and no timing is logged.
      Object result = pjp.proceed();
      long tEnd = System.currentTimeMillis();
      // Example: start 1000 and end 1750 give 750 ms, which warns; a call of 300 ms only reaches
      // the info branch.
      long tDelta = tEnd - tStart;
      if (tDelta > THRESHOLD) {
         // The signature string is built only when a message will be logged.
         String signature = pjp.getSignature().toShortString();
         _logger.warn("Executing " + signature + " took too long: " +
                 tDelta + " ms.");
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null){
           String signature = pjp.getSignature().toShortString();
           _logger.info("Executing " + signature + " took : " +
                   tDelta + " ms.");
      }
      return result;
  }
}
