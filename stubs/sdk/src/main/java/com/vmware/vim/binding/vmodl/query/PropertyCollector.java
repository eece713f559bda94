// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Retrieves properties of server objects reached from given roots.
 */
public interface PropertyCollector extends ManagedObject {

   RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options);

   public class PropertySpec {
      public TypeNameImpl type;
      public String[] pathSet;
   }

   public class SelectionSpec {
      public String name;
   }

   public class TraversalSpec extends SelectionSpec {
      public TypeNameImpl type;
      public String path;
   }

   public class ObjectSpec {
      public ManagedObjectReference obj;
      public SelectionSpec[] selectSet;
   }

   public class FilterSpec {
      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
   }

   public class RetrieveOptions {
      public Integer maxObjects;
   }

   public class ObjectContent {
      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;
   }

   /**
    * The vSphere API result also carries a token for continuing past maxObjects, but this stub has
    * no such field.
    */
   public class RetrieveResult {
      public ObjectContent[] objects;
   }
}
