/*
 * Turns any exception raised by a request handler of a subclass into a failure result: the handler
 * builds an OperationResult with success false and a readable message, logs the message and the
 * full stack trace at severe level, and sets HTTP 500. The message comes from getExceptionMessage
 * and the trace text from stackTraceToString.
 */
package com.vmware.vum.client.controllers;

import com.google.common.base.Strings;
import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerInternalException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class LoggingController {
   private static final Logger LOGGER = Logger.getLogger(LoggingController.class.getName());

   @ExceptionHandler(value = {java.lang.Throwable.class})
   @ResponseBody
   public OperationResult handleAllExceptions(Exception ex, HttpServletResponse response) {
      OperationResult result = new OperationResult();
      // The message is the first non-empty of the localized message, the plain message, then the
      // simple class name, so a NullPointerException with no message reports
      // "NullPointerException".
      result.setErrorMessage(getExceptionMessage(ex));
      result.setSuccess(false);

      LOGGER.severe(ex.getMessage());
      LOGGER.severe(stackTraceToString(ex));

      // The status is set on the response so callers see a failure even though a normal result
      // body is returned.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

      return result;
   }

   /**
    * True only for UpdateManagerInternalException, NullPointerException and
    * IllegalArgumentException, including their subclasses.
    */
   private boolean isInternalError(Exception ex) {
      return (ex instanceof UpdateManagerInternalException
            || ex instanceof NullPointerException
            || ex instanceof IllegalArgumentException);
   }

   private String getExceptionMessage(Exception ex) {
      if (!Strings.isNullOrEmpty(ex.getLocalizedMessage())){
         return ex.getLocalizedMessage();
      }

      if (!Strings.isNullOrEmpty(ex.getMessage())){
         return ex.getMessage();
      }

      return ex.getClass().getSimpleName();
   }

   /**
    * Prints the trace into an in-memory writer so it can be logged as a single string.
    */
   private String stackTraceToString(Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      return sw.toString();
   }
}
