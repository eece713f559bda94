// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * Localized descriptions of the server's enumerations.
 */
public class IntegrityDescription {
   public VumElementDescription[] impactLevel;
   public VumElementDescription[] acceptanceLevel;
   public VumElementDescription[] hostUpdateCategory;
   public VumElementDescription[] preRemediationPowerAction;
   public VumElementDescription[] contentType;
   public VumElementDescription[] updateTargetType;
   public VumElementDescription[] baselineType;
   public VumElementDescription[] updateStatus;

   public VumElementDescription[] getPreRemediationPowerAction() {
      return preRemediationPowerAction;
   }
}
