package com.vmware.vum.client.api.updates;

import com.vmware.vim.binding.integrity.SoftwareUpdateInfo;
import com.vmware.vum.client.UpdateSeverity;

/**
 * Utility class that converts between public API UpdateSeverity values and
 * native equivalents.
 */
public final class UpdateSeverityConverter {

   private UpdateSeverityConverter() {
   }

   /**
    * Converts update severity from public API to native format.
    * @param severity severity to convert.
    * @return converted severity in native format.
    * @throws IllegalArgumentException if there is no matching native severity.
    */
   public static String convert(UpdateSeverity severity) {
      if (severity == null) {
         return null;
      }

      // Null and ANY both yield null.
      switch (severity) {
         case LOW:
            return SoftwareUpdateInfo.ImpactLevel.Low.name();
         case MODERATE:
            return SoftwareUpdateInfo.ImpactLevel.Moderate.name();
         case IMPORTANT:
            return SoftwareUpdateInfo.ImpactLevel.Important.name();
         case CRITICAL:
            return SoftwareUpdateInfo.ImpactLevel.Critical.name();
         case ANY:
            return null;
         default:
            throw new IllegalArgumentException("Invalid severity enum value: " + severity);
      }
   }

   /**
    * Converts update severities from public API to native format.
    * @param severityArray severities to convert.
    * @return converted severities in native format.
    */
   public static String[] convert(UpdateSeverity[] severityArray) {
      // Null input gives an empty array, but an ANY entry gives null. Both results go straight
      // into the search spec's severity field.
      if (severityArray == null) {
         return new String[0];
      } else {
         String[] result = new String[severityArray.length];
         // ANY at any position discards the partial result, e.g. {LOW, ANY} yields null.
         for (int i = 0; i < severityArray.length; i++) {
                     
            // means 'any' severity - so return null (means all severities will be returned).
            if (UpdateSeverity.ANY.equals(severityArray[i])) {
               return null;
            }
            
            // A null element becomes a null entry.
            result[i] = convert(severityArray[i]);
         }
         return result;
      }
   }

   /**
    * Converts severity from native to public API format.
    * @param severity severity to convert.
    * @return converted severity in public API format.
    * @throws IllegalArgumentException if there is no matching public API severity.
    */
   public static UpdateSeverity convert(String severity) {
      if (severity == null) {
         return UpdateSeverity.ANY;
      }

      // valueOf throws IllegalArgumentException for an unknown or differently cased name before
      // the switch runs.
      SoftwareUpdateInfo.ImpactLevel nativeSeverity = SoftwareUpdateInfo.ImpactLevel.valueOf(severity);

      switch (nativeSeverity) {
         case Low:
            return UpdateSeverity.LOW;
         case Moderate:
            return UpdateSeverity.MODERATE;
         case Important:
            return UpdateSeverity.IMPORTANT;
         case Critical:
            return UpdateSeverity.CRITICAL;
         default:
            throw new IllegalArgumentException("Invalid native severity name: " + severity);
      }
   }

   /**
    * Converts severities from native to public API format.
    */
   public static UpdateSeverity[] convert(String[] severityArray) {
      // Null maps back to {ANY}. An empty array stays empty.
      if (severityArray == null) {
         return new UpdateSeverity[] {UpdateSeverity.ANY};
      } else {
         UpdateSeverity[] result = new UpdateSeverity[severityArray.length];
         for (int i = 0; i < severityArray.length; i++) {
            result[i] = convert(severityArray[i]);
         }
         return result;
      }
   }
}
