package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains data about ManagedEntity.
 */
@data
public class ManagedEntityData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;


   /**
    * Display name of the entity that managedEntity refers to.
    */
   public String name;

   /**
    * ID that can be used to retrieve the primary icon from the server.
    */
   public String primaryIconId;

   /**
    * Reference to the managed entity.
    */
   public ManagedObjectReference managedEntity;

   /** The entity version. */
   public String version;
}
