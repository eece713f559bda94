package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.baselines.dto.BaselineModel;

/**
 * Representation of attached Baseline (Regular) to perform Host Compliance Check.
 */

public class AttachedBaselineModel extends BaselineModel {

   /**
    * Stays UNKNOWN until a compliance result is assigned.
    */
   public BaselineComplianceStatus complianceStatus          = BaselineComplianceStatus.UNKNOWN;
   public boolean                  canBeStaged               = false;
   public String                   description                    = null;
   public boolean                  hasUpgradeBaseline             = false;
   // If the baseline group includes a firmware baseline.
   public boolean                  hasFirmwareBaseline            = false;
   /**
    * Defaults to true, so a baseline inherited from a parent container must set this to false
    * explicitly.
    */
   public boolean                  isDirectlyAttached             = true;
}
