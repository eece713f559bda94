// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.va;

/**
 * One change of an appliance upgrade.
 */
public class VAChangelog {
   /**
    * Kinds of change; the server sends the position of the constant.
    */
   public enum CategoryType {
      security, bugfix, feature
   }

   /**
    * Severities of change; the server sends the position of the constant.
    */
   public enum SeverityType {
      critical, important, moderate, low
   }

   public String description;
   public String referenceId;
   public String referenceType;
   public String referenceUrl;
   public String introducedVersion;
   public String category;
   public String severity;
}
