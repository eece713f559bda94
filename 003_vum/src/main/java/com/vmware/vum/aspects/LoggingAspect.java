package com.vmware.vum.aspects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * An AspectJ aspect which is used to handle automatic logging of locations
 * in the (Data Service) code where exceptions are handled by code.
 * Logging is performed on DataService level by intercepting all caught
 * exceptions that are derived from java.lang.Exception.
 */
@Aspect
public class LoggingAspect {
   /**
    * Used to log the exceptions caught by advices defined in this aspect.
    */
   private static final Log _logger =
                               LogFactory.getLog(LoggingAspect.class);

   /**
    * Logs the location and call stack originating all the exceptions that
    * are handled by the Data Service layer.
    *
    * @param e
    *         the exception to log.
    * @param thisJoinPointStaticPart
    *         the join point static part which has information about the
    *         given exception thrown.
    */
   @Before(value = "logException(e)", argNames = "e")
   public void beforeLogException(Exception e, JoinPoint.StaticPart thisJoinPointStaticPart) {
      // Skips building the location string when error logging is disabled.
      if (_logger.isErrorEnabled()) {
         // The handler join point's source location is the catch block itself. A catch on line 42
         // of a dataservice class yields "Exception caught in class
         // 'com.vmware.vum.dataservice.X', line 42".
         String exceptionMessage = String.format(
                               "Exception caught in class '%1$s', line %2$d",
                               thisJoinPointStaticPart.getSourceLocation()
                                                      .getWithinType()
                                                      .getName(),
                               thisJoinPointStaticPart.getSourceLocation()
                                                      .getLine());

         // The exception is passed as the throwable argument, so its stack trace is logged along
         // with the location.
         _logger.error(exceptionMessage, e);
      }
   }

   /**
    * Matches the same catch blocks as ExceptionLocalizingAspect, so every caught Exception subtype
    * in dataservice packages is both logged and localized.
    */
   @Pointcut(value = "within(com.vmware.vum.dataservice.**.*) " +
             "&& handler(java.lang.Exception+) && args(e)", argNames = "e")
   void logException(Exception e) {}

}
