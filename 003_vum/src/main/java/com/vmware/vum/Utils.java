/*
 * Static helpers for the VUM plug-in that convert between boxed arrays, primitive arrays and
 * collections, and sort managed object references into host-side or VM-side inventory. They also
 * group property query results by object, join localized compliance reasons into one text, and
 * seed a zero count for each update status. The query helpers ask a QueryExecutor for the property
 * names in Constants, then group each returned PropertyValue by its resourceObject, cast to
 * ManagedObjectReference. No state is shared: every method is static and the constructor is
 * private.
 */
package com.vmware.vum;

import com.vmware.vim.binding.integrity.BasicComplianceStatus;
import com.vmware.vim.binding.integrity.ComplianceStatusManager.UpdateStatus;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vum.util.VumUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the different tasks performed by various
 * components. This abstracts the different tasks into a single class.
 *
 */
public final class Utils {

   /**
    * Private so the class is never instantiated; it only holds static helpers.
    */
   private Utils() {
   }

   /**
    * Each element is cast to Integer and unboxed, e.g. {1, 2} gives [1, 2]; a null element throws
    * NullPointerException and a non-Integer element throws ClassCastException.
    */
   public static int[] convertObjectArrayToIntArray(final Object[] objArr) {
      int[] intArr = new int[objArr.length];

      for (int i = 0; i < objArr.length; i++) {
         intArr[i] = (Integer)objArr[i];
      }

      return intArr;
   }

   /**
    * Each element is cast to String, so null elements stay null in the result and any non-String
    * element throws ClassCastException.
    */
   public static String[] convertObjectArrayToStringArray(
      final Object[] objArr) {
      String[] strArr = new String[objArr.length];

      for (int i = 0; i < objArr.length; i++) {
         strArr[i] = (String)objArr[i];
      }

      return strArr;
   }

   /**
    * A null array gives an empty set rather than null, and duplicates collapse, e.g. {3, 3, 5}
    * gives {3, 5} in no fixed order.
    */
   public static Set<Integer> intArrayToIntegerSet(final int[] array) {
      if (array == null) {
         return new HashSet<Integer>();
      }

      Set<Integer> result = new HashSet<Integer>(array.length);
      for (int val : array) {
         result.add(val);
      }

      return result;
   }

   /**
    * Unlike the set version, this keeps both order and duplicates, e.g. {3, 3, 5} gives [3, 3, 5];
    * a null array gives an empty list.
    */
   public static List<Integer> intArrayToIntegerArrayList(final int[] array) {
      if (array == null) {
         return new ArrayList<Integer>();
      }

      List<Integer> result = new ArrayList<Integer>(array.length);
      for (int val : array) {
         result.add(val);
      }

      return result;
   }

   /**
    * The collection must be non-null and hold no null elements, since each value is unboxed; the
    * result follows the collection's iteration order.
    */
   public static int[] toIntArray(final Collection<? extends Integer> array) {
      int[] result = new int[array.size()];
      int pos = 0;
      for (int val : array) {
         result[pos++] = val;
      }

      return result;
   }

   /**
    * Maps a null Integer to 0, so callers can read missing counts without a null check.
    */
   public static int toInt(final Integer o) {
      return o != null ? o : 0;
   }

   public static boolean isNullOrEmpty(final int[] array) {
      return array == null || array.length == 0;
   }

   /**
    * True for a host, a compute resource, a cluster or a host folder, so folder and cluster
    * selections count as host-side inventory too.
    */
   public static boolean isHostType(final ManagedObjectReference objectRef) {
      if (ManagedObjectUtil.isOfType(objectRef, HostSystem.class)
          || ManagedObjectUtil.isOfType(objectRef, ComputeResource.class)
          || ManagedObjectUtil.isOfType(
                objectRef, ClusterComputeResource.class)
          || ManagedObjectUtil.isHostFolder(objectRef)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for a virtual machine, a VM folder or a vApp.
    */
   public static boolean isVmType(
      final ManagedObjectReference objectRef) {
      if (ManagedObjectUtil.isOfType(
        objectRef, VirtualMachine.class)
          || ManagedObjectUtil.isVmFolder(objectRef)
          || ManagedObjectUtil.isOfType(objectRef, VirtualApp.class)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Converts QueryService.getProperties() response to a Map and returns it
    */
   public static Map<ManagedObjectReference, ArrayList<PropertyValue>> buildMoRefPropertyValueMap(
         PropertyValue[] pvs) {
      // Groups the flat response by object while keeping the response order inside each list, e.g.
      // [A.name, B.name, A.icon] gives A:[name, icon] and B:[name]; pvs must not be null.
      Map<ManagedObjectReference, ArrayList<PropertyValue>>
            moRefPropertyValueMap
            = new HashMap<ManagedObjectReference, ArrayList<PropertyValue>>();

      for (PropertyValue pv : pvs) {
         ManagedObjectReference mor = (ManagedObjectReference) pv.resourceObject;
         if (!moRefPropertyValueMap.containsKey(mor)) {
            moRefPropertyValueMap.put(mor, new ArrayList<PropertyValue>());
         }
         ArrayList<PropertyValue> pvList
               = moRefPropertyValueMap.get(mor);
         pvList.add(pv);
      }

      return moRefPropertyValueMap;
   }

   public static Map<ManagedObjectReference, Map<String, PropertyValue>>
   buildMoRefPropertyValueMapEx(PropertyValue[] pvs) {
      // Unlike buildMoRefPropertyValueMap, each object's values are keyed by property name, so if
      // one object has the same property twice, the later value replaces the earlier.
      Map<ManagedObjectReference, Map<String, PropertyValue>> propertyValueMap =
         new HashMap<ManagedObjectReference, Map<String, PropertyValue>>();

      for (PropertyValue pv : pvs) {
         ManagedObjectReference mor = (ManagedObjectReference) pv.resourceObject;
         if (!propertyValueMap.containsKey(mor)) {
            propertyValueMap.put(mor, new HashMap<String, PropertyValue>());
         }

         Map<String, PropertyValue> valueByPropName = propertyValueMap.get(mor);
         valueByPropName.put(pv.propertyName, pv);
      }

      return propertyValueMap;
   }

   /**
    * Get all the information about a particular status for Update Manager.
    *
    * @param upgradeStatus
    * Basic Compliance status
    * @return Detailed Compliance Status
    */
   public static String getUpdateComplianceStatusMessage(
         final BasicComplianceStatus upgradeStatus) {
      // Returns null, not an empty string, when there is no status or no reasons.
      if (upgradeStatus == null || ArrayUtil.isNullOrEmpty(upgradeStatus.reason)) {
         return null;
      }
      int messageCount = upgradeStatus.reason.length;
      int lastMessageIndex = messageCount - 1;
      StringBuffer complianceMessage = new StringBuffer();
      // The blank-line separator goes only between messages, so three reasons give "a\n\nb\n\nc"
      // with no trailing separator.
      for (int i = 0; i <= lastMessageIndex; i++) {
         LocalizableMessage message = upgradeStatus.reason[i];
         String messageText = VumUtil.getLocalizedMessage(message);
         complianceMessage.append(messageText);
         if (i < lastMessageIndex) {
            complianceMessage.append("\n\n");
         }
      }
      return complianceMessage.toString();
   }

   /**
    * Build a Data Structure to store the count of Patches\Extensions\Upgrades
    * based on their compliance status.
    *
    * @return Mapping of status to number of patches of that status.
    */
   public static LinkedHashMap<UpdateStatus, Integer>
   buildUpdateCountByStatusMap() {
      // A LinkedHashMap keeps the insertion order below as the iteration order. Seeding every
      // listed status with 0 means each one has an entry even when nothing matches it.
      LinkedHashMap<UpdateStatus, Integer> updateCountByStatusMap =
         new LinkedHashMap<UpdateStatus, Integer>();

      updateCountByStatusMap.put(UpdateStatus.Missing, 0);
      updateCountByStatusMap.put(UpdateStatus.NewModule, 0);
      updateCountByStatusMap.put(UpdateStatus.InstalledRecalled, 0);
      updateCountByStatusMap.put(
            UpdateStatus.PrerequisiteRecalledInstalled, 0);
      updateCountByStatusMap.put(UpdateStatus.Conflict, 0);
      updateCountByStatusMap.put(UpdateStatus.NotInstallable, 0);
      updateCountByStatusMap.put(UpdateStatus.ConflictingNewModule, 0);
      updateCountByStatusMap.put(UpdateStatus.MissingPackage, 0);
      updateCountByStatusMap.put(UpdateStatus.IncompatibleHardware, 0);
      updateCountByStatusMap.put(
            UpdateStatus.IncompatibleSoftwareConfig, 0);
      updateCountByStatusMap.put(
            UpdateStatus.UnsupportedUpgrade, 0);
      updateCountByStatusMap.put(
            UpdateStatus.PrerequisiteRecalled, 0);
      updateCountByStatusMap.put(UpdateStatus.Unknown, 0);
      updateCountByStatusMap.put(UpdateStatus.Staged, 0);
      updateCountByStatusMap.put(UpdateStatus.NotApplicable, 0);
      updateCountByStatusMap.put(UpdateStatus.ObsoletedByHost, 0);
      updateCountByStatusMap.put(UpdateStatus.Installed, 0);
      updateCountByStatusMap.put(UpdateStatus.NotApplicableRecalled, 0);
      updateCountByStatusMap.put(UpdateStatus.MissingRecalled, 0);
      updateCountByStatusMap.put(UpdateStatus.NewModuleRecalled, 0);

      return updateCountByStatusMap;
   }

   /**
    * Get the NameValuePair object for each moref that is in supplied ref list,
    * holding the object name and its icon id.
    *
    * @param ref List of MOR objects whose details need to be computed
    * @return map of Moref -> NameValuePair Pair of <Object Name, iconID>
    * @throws Exception Returned in scenarios where the
    * remote call fails and the list is not obtained.
    */
   public static Map<ManagedObjectReference, NameValuePair>
   getNameAndIconByEntityRefMap(final QueryExecutor queryServiceHandle,
                                final ManagedObjectReference[] ref)
                                   throws Exception {
      Map<ManagedObjectReference, NameValuePair>
      entityDataByEntityRef =
         new HashMap<ManagedObjectReference, NameValuePair>();

      // Both properties are requested in a single query for all refs, and the response is
      // regrouped by object below.
      final String[] propertyList = new String[]{
         Constants.NAME_PROP,
         Constants.ICON_ID_PROP};
      PropertyValue[] returnProperties = queryServiceHandle.getProperties(ref, propertyList);
      // A null response gives an empty map, not null.
      if (returnProperties == null) {
         return entityDataByEntityRef;
      }

      for (int i = 0; i < returnProperties.length; i++) {
         ManagedObjectReference moRef =
            (ManagedObjectReference) returnProperties[i].resourceObject;

         // The pair is created on the first property seen for a reference, so if only one property
         // comes back for it, the other field stays unset.
         NameValuePair nameIconValPair = entityDataByEntityRef.get(moRef);
         if (nameIconValPair == null) {
            nameIconValPair = new NameValuePair();
            entityDataByEntityRef.put(moRef, nameIconValPair);
         }

         // The name is cast to String, while the icon id is stored as-is in the pair's value; any
         // other property name is ignored.
         if (returnProperties[i].propertyName.equals(Constants.NAME_PROP)) {
            nameIconValPair.name = (String) returnProperties[i].value;
         } else if (returnProperties[i].propertyName.equals(Constants.ICON_ID_PROP)) {
            nameIconValPair.value = returnProperties[i].value;
         }

      }

      return entityDataByEntityRef;
   }
}
