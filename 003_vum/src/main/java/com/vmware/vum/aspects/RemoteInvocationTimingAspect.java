package com.vmware.vum.aspects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Logs the calls to the UpdateManager SDK and warning message is
 * logged if the call takes more than 500ms to execute.
 */
@Aspect
public class RemoteInvocationTimingAspect {
   /**
    * Used to log the messages logged by the advices defined in this aspect.
    */
   private static Log _logger =
      LogFactory.getLog(RemoteInvocationTimingAspect.class);

   /**
    * The threshold value that will trigger logging of a warning message.
    */
   private static final int THRESHOLD = 500;

   /**
    * The one instance: the weaver and the classes woven ahead of time (which also read _logger
    * through the accessor below) reach the same advice through aspectOf().
    */
   private static final RemoteInvocationTimingAspect INSTANCE = new RemoteInvocationTimingAspect();

   public static RemoteInvocationTimingAspect aspectOf() { return INSTANCE; }

   public static Log ajc$inlineAccessFieldGet$com_vmware_vum_aspects_RemoteInvocationTimingAspect$com_vmware_vum_aspects_RemoteInvocationTimingAspect$_logger() { return _logger; }

   /**
    * The pointcut that captures the method calls to the Update Manager SDK.
    */
   @Pointcut("call(* com.vmware.vim.binding.integrity.VcIntegrity.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.option.OptionManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.UpdateManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.BaselineManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.UpgradeProductManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.UpgradeReleaseManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.BaselineGroupManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.ComplianceStatusManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.VirtApplianceManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.FileUploadManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.VUMTaskManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.SessionManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.EulaManager.*(..)) || " +
      "call(* com.vmware.vim.binding.integrity.ScheduledTaskManager.*(..)) || " +
      "call(* com.vmware.vise.data.query.util.QueryExecutor.*(..)) ")
   void remoteMethodInvocation() {
   }

   /**
    * Log the method invocation to UpdateManager SDK.
    *
    * @param thisJoinPoint
    *         the JoinPoint for which advice is being applied.
    * @param thisJoinPointStaticPart
    *         the StaticPart of the pointcut which is being advised.
    * @throws Throwable
    *         whatever the invoked method throws.
    *
    * @return Object return type of the method (void if none).
    */
   @Around("remoteMethodInvocation()")
   public Object aroundRemoteMethodInvocation(ProceedingJoinPoint thisJoinPoint,
                                              JoinPoint.StaticPart thisJoinPointStaticPart)
         throws Throwable {
      // This is a call() pointcut, so the timing is woven at the call sites in client code. It
      // measures wall-clock time, which includes network and server time.
      long startTimeMs = System.currentTimeMillis();

      // Call the remote method
      Object result = thisJoinPoint.proceed();

      // Reached only when the call returns normally. If the call throws, the exception propagates
      // and nothing is logged.
      long endTimeMs = System.currentTimeMillis();
      long execTimeMs = (endTimeMs - startTimeMs);
      // The comparison is strict: 500 ms logs nothing, while 501 ms logs a warning.
      if (execTimeMs > THRESHOLD) {
         // The short signature looks like "UpdateManager.scan(..)".
         String name = thisJoinPointStaticPart.getSignature().toShortString();
         StringBuilder msg = new StringBuilder();
         msg.append("Executing ").append(name).append(" took too long: ")
            .append(execTimeMs).append(" ms.");
         _logger.warn(msg.toString());
      } else if (System.getProperty("updatemanager.forceRemoteInvocationTiming") != null) {
         String name = thisJoinPointStaticPart.getSignature().toShortString();
         StringBuilder msg = new StringBuilder();
         msg.append("Executing ").append(name).append(" took : ")
            .append(execTimeMs).append(" ms.");
         _logger.info(msg.toString());
      }
      // The result is returned untouched. For void methods, proceed() yields null.
      return result;
   }
}
