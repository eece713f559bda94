/*
 * Holds a baseline group and its member baselines as BaselineData entries. It has no constructor
 * logic, so callers fill every field.
 */
package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Contains data about baseline group.
 */
@data
public class BaselineGroupData extends DataObjectImpl {

   /** Serial version. */
   private static final long serialVersionUID = 1L;

   public URI reference;

   public String name;

   public String description;

   public String type;

   public String typeDescription;

   public int key;

   public BaselineData[] baselines;

   public String owner;

}
