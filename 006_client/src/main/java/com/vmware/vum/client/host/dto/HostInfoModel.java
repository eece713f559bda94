/*
 * Mutable holder filled by HostInfoService.getHostInfo; build is a number, while release stays
 * text.
 */
package com.vmware.vum.client.host.dto;

import com.vmware.vum.client.host.QuickBootMode;

public class HostInfoModel {
   public String hypervisor;
   public String release;
   public long build;
   public QuickBootMode quickBootMode;
}
