package com.vmware.vum.client.exceptions;

import com.google.common.base.Strings;
import com.vmware.vum.client.ErrorKind;
import com.vmware.vum.client.OperationResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

import org.apache.http.conn.HttpHostConnectException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception response translator. Handles authentication and connection errors.
 * Logs details about all other exceptions first and then returns user-friendly
 * error message with MANAGED_OBJECT_NOT_FOUND or UNEXPECTED operation failure type code.
 */
@ControllerAdvice
public class GlobalExceptionHandler {

   /**
    * Compared by exact canonical class name, so the fault class need not be on the classpath; its
    * subclasses fall through to UNEXPECTED.
    */
   private static final String MANAGED_OBJECT_NOT_FOUND_FAULT = "com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound";
   private static final Logger LOGGER = Logger.getLogger(GlobalExceptionHandler.class.getName());

   @ExceptionHandler(AuthenticationException.class)
   @ResponseStatus
   @ResponseBody OperationResult handleAuthException(AuthenticationException ex) {
      logException(ex);
      return new OperationResult(getExceptionMessage(ex), ErrorKind.AUTHENTICATION);
   }

   @ExceptionHandler(HttpHostConnectException.class)
   @ResponseStatus
   @ResponseBody OperationResult handleConnException(HttpHostConnectException ex) {
      logException(ex);
      return new OperationResult(getExceptionMessage(ex), ErrorKind.CONNECTION);
   }

   /**
    * For all unknown exceptions logs the details and returns operation result
    * with user-friendly message and UNEXPECTED error type.
    */
   @ExceptionHandler({Throwable.class})
   @ResponseStatus
   @ResponseBody OperationResult handleException(Exception ex) {
      logException(ex);
      String exceptionName = ex.getClass().getCanonicalName();
      if(MANAGED_OBJECT_NOT_FOUND_FAULT.equals(exceptionName)) {
         return new OperationResult(getExceptionMessage(ex), ErrorKind.MANAGED_OBJECT_NOT_FOUND);
      } else  {
         return new OperationResult(getExceptionMessage(ex), ErrorKind.UNEXPECTED);
      }
   }

   /**
    * Compiles exception message from its class name and
    * either localized or general error message field.
    */
   private String getExceptionMessage(Throwable ex) {
      String name = ex.getClass().getSimpleName();
      // Localized message wins; plain message is used only when an override leaves the localized
      // one empty. Example: "HttpHostConnectException: Connection refused", or just the simple
      // name.
      if(!Strings.isNullOrEmpty(ex.getLocalizedMessage())) {
         return String.format("%s: %s", name, ex.getLocalizedMessage());
      } else if (!Strings.isNullOrEmpty(ex.getMessage())) {
         return String.format("%s: %s", name, ex.getMessage());
      } else  {
         return name;
      }
   }

   /**
    * Get printable stack description
    */
   private String stackTraceToString(Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      return sw.toString();
   }

   /**
    * Logs generic exception.
    */
   private void logException(Exception ex) {
      // Message and full stack trace, causes included, go out as two SEVERE records.
      LOGGER.severe(ex.getMessage());
      LOGGER.severe(stackTraceToString(ex));
   }

}
