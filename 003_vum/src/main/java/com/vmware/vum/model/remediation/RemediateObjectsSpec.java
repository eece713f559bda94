package com.vmware.vum.model.remediation;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Class representing arguments that are expected on remediate action. 
 */
@data
public class RemediateObjectsSpec extends DataObjectImpl {

   /**
    * Only leafEntityRefs is marked optional and applies to vApp remediation. vumServerRef,
    * entityRef and remediationSpec carry no such mark, so every remediate call supplies them.
    */
   private static final long serialVersionUID = 1L;

   /** reference to VUM server that is responsible for interaction with host */
   public URI vumServerRef;

   /** reference to object that will be remediated */
   public ManagedObjectReference entityRef;

   /** leaf level vm entities. Applicable for vApp remediation */
   @optional
   public ManagedObjectReference[] leafEntityRefs;

   /** set of extra configuration parameters that will be appended to remediation action */
   public UpdateManager.RemediationSpec remediationSpec;
}
