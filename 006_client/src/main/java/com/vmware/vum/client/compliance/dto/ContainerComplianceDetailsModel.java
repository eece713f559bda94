/*
 * Describes one host row of a container's compliance as plain public fields; the host strings
 * start null.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.host.QuickBootMode;

/**
 * Host compliance of each host in the container.
 */
public class ContainerComplianceDetailsModel {

   public String hostId;
   public String hostName;
   public String hostVersion;
   public String hostBuild;
   /**
    * Defaults to NOT_SUPPORTED unless a caller sets a mode.
    */
   public QuickBootMode      quickBootMode            = QuickBootMode.NOT_SUPPORTED;
   /**
    * Defaults to UNKNOWN unless a caller sets a status.
    */
   public BaselineComplianceStatus complianceStatus = BaselineComplianceStatus.UNKNOWN;
}
