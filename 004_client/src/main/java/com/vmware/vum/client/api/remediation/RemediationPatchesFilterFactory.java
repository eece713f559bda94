/*
 * Static factory for RemediationPatchesFilter and the way code outside its package obtains one,
 * since the filter's constructor is package-private. objectUid is resolved to a reference as the
 * filter is built.
 */
package com.vmware.vum.client.api.remediation;

import com.vmware.vum.client.remediate.dto.PatchesForHostsQueryModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.util.ObjectReferenceHelper;

public final class RemediationPatchesFilterFactory
{
   private RemediationPatchesFilterFactory() { }
   
   public static RemediationPatchesFilter build(
      VumService vumService,
      ObjectReferenceHelper referenceService,
      String objectUid,
      PatchesForHostsQueryModel query)
   {
      return new RemediationPatchesFilter(vumService, referenceService, objectUid, query);
   }
}
