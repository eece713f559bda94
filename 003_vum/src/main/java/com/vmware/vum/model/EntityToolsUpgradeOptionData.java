package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.EntityToolsUpgradeOption;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Holds data objects that controls Tools upgrade entities.
 */
@data
public class EntityToolsUpgradeOptionData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   /**
    * The binding option is carried unchanged. name, typeLabel and the optional primaryIconId
    * describe the same entity for display.
    */
   public EntityToolsUpgradeOption upgradeOption;

   /**
    * Name of the entity.
    */
   public String name;

   /**
    * Primary icon id of the entity ( <b> Optional </b> ).
    */
   @optional
   public String primaryIconId;

   /**
    * Label describing the type of the entity.
    */
   public String typeLabel;

}
