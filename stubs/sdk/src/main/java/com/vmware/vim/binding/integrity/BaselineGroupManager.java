// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Manages baseline groups and their attachment to entities.
 */
public interface BaselineGroupManager extends ManagedObject {

   BaselineGroupInfo[] getBaselinegroup();

   BaselineGroupInfo[] get(int[] keys);

   /**
    * Returns the key of the new group.
    */
   int create(BaselineGroupSpec spec);

   void set(BaselineGroupInfo info);

   void delete(int key);

   void assignToEntity(ManagedObjectReference entity, int[] groupKeys);

   void removeFromEntity(ManagedObjectReference entity, int[] groupKeys);

   AssignedEntityGroup[] queryAssignedEntity(int[] groupKeys);

   TargetBaselineGroup[] queryForEntity(ManagedObjectReference entity, boolean inheritFromParent,
         boolean includeChild);

   public class BaselineGroupSpec {
      public String name;
      public String description;
      public String targetType;
      public int[] baseline;

      public String getName() {
         return name;
      }

      public String getDescription() {
         return description;
      }

      public String getTargetType() {
         return targetType;
      }

      public int[] getBaseline() {
         return baseline;
      }
   }

   public class BaselineGroupInfo extends BaselineGroupSpec {
      public int key;
      public String owner;
      public Calendar lastUpdateTime;

      public int getKey() {
         return key;
      }
   }

   public class AssignedEntityGroup {
      public int key;
      public ManagedObjectReference[] entity;
      public int group;
   }

   public class TargetBaselineGroup {
      public ManagedObjectReference entity;
      public int[] groupId;
   }
}
