/*
 * Logs an error for each exception caught inside the com.vmware.vum.client.adapters packages, just
 * before its catch block runs. The pointcut matches catch blocks for Exception or any subclass and
 * binds the caught object. The advice logs the enclosing type, the source line and the stack
 * trace.
 */
package com.vmware.vum.client.adapters.updatemanager.aspects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LoggingAspect {

  private static final Log _logger = LogFactory.getLog(LoggingAspect.class);

  @Pointcut(value = "(" +
                    "within(com.vmware.vum.client.adapters.**.*) " +
                    "&& " +
                    "(" +
                    "handler(java.lang.Exception+) " +
                    "&& " +
                    "args(e)" +
                    ")" +
                    ")", 
            argNames = "e"
  )
  void logException(Exception e) {}

  /**
   * AspectJ allows only before advice on catch-block join points.
   */
  @Before(value = "logException(e)", argNames = "e,thisJoinPointStaticPart")
  public void logExceptionBefore(Exception e, JoinPoint.StaticPart thisJoinPointStaticPart) {
      // Avoids formatting the message when error logging is off.
      if (_logger.isErrorEnabled()) {
         String message = String.format("Exception caught in class '%1$s', line %2$d",
                                        thisJoinPointStaticPart.getSourceLocation().
                                           getWithinType().getName(),
                                        thisJoinPointStaticPart.getSourceLocation().getLine());
         _logger.error(message, e);
      }
  }

}
