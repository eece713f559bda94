/*
 * Base for compliance services, holding the object reference helper and service provider that
 * subclasses use to resolve context objects and reach the server. Both helpers format one warning
 * from an action and a context URI, then log it with the exception. One returns the message and
 * the other throws it as an UpdateManagerException.
 */
package com.vmware.vum.client.api;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.ObjectReferenceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class ComplianceServiceImpl {

   protected final ObjectReferenceHelper objectReferenceHelper;
   protected final VumServiceProvider vumServiceProvider;

   protected static final String ERROR_MESSAGE_FORMAT = "Error while %s for context object %s";
   /**
    * The logger is named after HostComplianceServiceImpl, so every subclass logs under that name.
    */
   protected static final Log LOG = LogFactory.getLog(HostComplianceServiceImpl.class);

   ComplianceServiceImpl(
         ObjectReferenceService objectReferenceService,
         VumServiceProvider vumServiceProvider) {
      objectReferenceHelper = new ObjectReferenceHelper(objectReferenceService);
      this.vumServiceProvider = vumServiceProvider;
   }

   /**
    * Log an exception as a warning message and return that message
    */
   protected String logWarning(Exception exception, String contextObjectUri, String action) {
      // For example, action "checking compliance" and URI u give "Error while checking compliance
      // for context object u".
      String message = String.format(ERROR_MESSAGE_FORMAT, action, contextObjectUri);
      LOG.warn(message, exception);
      return message;
   }

   /**
    * Logs an exception and throws a new UpdateManagerException
    */
   protected void throwUpdateManagerException(Exception exception, String contextObjectUri, String action)
         throws UpdateManagerException {
      String message = this.logWarning(exception, contextObjectUri, action);
      // The original exception is kept as the cause.
      throw new UpdateManagerException(message, exception);
   }
}
