package com.vmware.vum.aspects;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Localizes the messages of the faults handled or thrown in the data service
 * tier.
 *
 * If no message is defined for a particular fault then the general error
 * message is used.
 */
@Aspect public class ExceptionLocalizingAspect {
   private static final String VUM_SERVICE_STRINGS = "updatemanager";
   private static final String GENERAL_ERROR_KEY = "fault.generalError";

   /**
    * Faults whose message already holds the localized text.
    */
   private static final Set<Exception> LOCALIZED_FAULTS = Collections.synchronizedSet(
         Collections.newSetFromMap(new WeakHashMap<Exception, Boolean>()));

   /**
    * The one instance: the weaver and the classes woven ahead of time reach the same advice
    * through aspectOf().
    */
   private static final ExceptionLocalizingAspect INSTANCE = new ExceptionLocalizingAspect();

   public static ExceptionLocalizingAspect aspectOf() { return INSTANCE; }

   /**
    * Localizes the exception if it is caught within one of the DS classes.
    *
    * @param e
    *         the exception to localize.
    */
   @Pointcut(value = "within(com.vmware.vum.dataservice.**.*) " +
             "&& handler(java.lang.Exception+) && args(e)", argNames = "e")
   void localizeException(Exception e) {
   }

   /**
    * Handles Runtime exceptions/ MethodFaults on the dataservice tier.
    */
   @Pointcut("execution(public * *(..)) " +
             "&& within(com.vmware.vum.dataservice.**.*)")
   void catchUnhandled() {
   }

   /**
    * Before advice for {@link #localizeException(Exception)} pointcut.
    *
    * @param e
    *         the exception being localized.
    */
   @Before(value = "localizeException(e)", argNames = "e")
   public void beforeLocalizeException(Exception e) {
      // Runs before the catch block body, so the handler already sees the localized message when
      // it reads or rethrows the fault.
      localizeFault(e);
   }

   /**
    * Localizes faults thrown out of public DS methods.
    *
    * @param e
    *         the exception being advised by this method.
    */
   @AfterThrowing(pointcut = "catchUnhandled()", throwing = "e", argNames = "e")
   public void afterThrowingCatchUnhandled(Exception e) {
      // After-throwing advice does not swallow the exception. It keeps propagating to the caller,
      // with its message replaced.
      localizeFault(e);
   }

   /**
    * The name under which the classes woven ahead of time call {@link #afterThrowingCatchUnhandled}.
    */
   public void ajc$afterThrowing$com_vmware_vum_aspects_ExceptionLocalizingAspect$2$68329109(Exception e) { afterThrowingCatchUnhandled(e); }

   /**
    * Localizes the exceptions being passed to method.
    *
    * @param e
    *         the exception to localise.
    */
   private void localizeFault(Exception e) {
      // Only MethodFault and RuntimeFault messages are rewritten. Any other exception passes
      // through with its message unchanged.
      if (LOCALIZED_FAULTS.contains(e)) {
         return;
      }
      if (e instanceof MethodFault) {
         MethodFault methodFault = (MethodFault) e;
         methodFault.setMessage(getLocalizedString(e));
         LOCALIZED_FAULTS.add(e);
      } else if (e instanceof RuntimeFault) {
         RuntimeFault runtimeFault = (RuntimeFault) e;
         runtimeFault.setMessage(getLocalizedString(e));
         LOCALIZED_FAULTS.add(e);
      }
   }

   /**
    * Returns the localized message for the given fault.
    *
    * @param e
    *         the exception to localise.
    * @return the localized message, or the general error message if none is
    *         defined for the fault.
    */
   private String getLocalizedString(Exception e) {
      // The fault's current message is used as the resource key in the "updatemanager" bundle, not
      // as display text.
      String localizedMsg =
         ResourceUtil.getString(VUM_SERVICE_STRINGS,
                                e.getMessage(),
                                ExceptionLocalizingAspect.class.getClassLoader());

      // A null or empty lookup result means the message is not a known key. In that case the
      // general error text replaces it.
      if (StringUtil.isNullOrEmpty(localizedMsg)) {
         localizedMsg =
            ResourceUtil.getString(VUM_SERVICE_STRINGS,
                                   GENERAL_ERROR_KEY,
                                   ExceptionLocalizingAspect.class.getClassLoader());
      }
      return localizedMsg;
   }
}
