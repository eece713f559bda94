/*
 * Converts between vSphere managed object references and string UIDs by delegating to the injected
 * ObjectReferenceService, and classifies references by comparing their type string with a binding
 * class name. The root-folder lookups format a server guid into a fixed folder URI and resolve it
 * through getReference. The UID variant first resolves a context object only to read its server
 * guid. The static helpers need no instance: they check type names and rebuild reference arrays
 * with a replacement server guid.
 */
package com.vmware.vum.client.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class which helps {@link ManagedObjectReference} and String UID
 * conversions.
 */
public class ObjectReferenceHelper {

   /**
    * Format of the VC root folder URI 'urn:vmomi:Folder:group-d1:...', filled in
    * with the server guid.
    */
   private static final String                  VC_ROOT_FOLDER_URI_FORMAT =
                                                                            "urn:vmomi:Folder:group-d1:%s";
   /**
    * All instance conversions go through this service. The constructor does not check it, so a
    * null service fails with a NullPointerException on the first conversion call.
    */
   private ObjectReferenceService               objectReferenceService;

   public ObjectReferenceHelper(ObjectReferenceService objectReferenceService) {
      this.objectReferenceService = objectReferenceService;
   }

   public String getUid(ManagedObjectReference objectRef) {
      return objectReferenceService.getUid(objectRef);
   }

   public ManagedObjectReference getReference(String uid) {
      // The resolved value is cast, so a UID that resolves to some other kind of object throws
      // ClassCastException here rather than returning null.
      return (ManagedObjectReference) objectReferenceService.getReference(uid);
   }

   public ManagedObjectReference getReference(String uid, boolean decoded) {
      return (ManagedObjectReference) objectReferenceService.getReference(uid, decoded);
   }

   public Set<ManagedObjectReference> getReferences(Collection<String> uids) {
      // A HashSet collapses UIDs that resolve to equal references, so the result can be smaller
      // than the input and keeps no input order.
      Set<ManagedObjectReference> refs = new HashSet<>();
      for(String uid : uids) {
         refs.add(getReference(uid));
      }
      return refs;
   }

   /**
    * Get vSphere root folder reference, built from the fixed root folder URI
    * 'urn:vmomi:Folder:group-d1:...'.
    * 
    * @param serverGuid - vSphere server guid
    */
   public ManagedObjectReference getVcRootFolderReference(String serverGuid) {
      // For a guid "abc", the formatted URI is "urn:vmomi:Folder:group-d1:abc", which is then
      // resolved like any other UID.
      String vcUri = String.format(VC_ROOT_FOLDER_URI_FORMAT, serverGuid);
      return getReference(vcUri);
   }

   /**
    * Get vSphere root folder reference.
    * 
    * @param contextObjectUri The URI of a sample context object from this vSphere.
    */
   public ManagedObjectReference getVcRootFolderReferenceByUid(String contextObjectUri) {
      ManagedObjectReference objectRef = getReference(contextObjectUri);
      // The context object is used only for its server guid. If the context URI resolves to null,
      // this line throws a NullPointerException.
      return getVcRootFolderReference(objectRef.getServerGuid());
   }

   public static boolean isDatacenter(ManagedObjectReference ref) {
      return isOfType(ref, Datacenter.class);
   }

   public static boolean isCluster(ManagedObjectReference ref) {
      return isOfType(ref, ClusterComputeResource.class);
   }

   public static boolean isHost(ManagedObjectReference ref) {
      return isOfType(ref, HostSystem.class);
   }

   public static boolean isVm(ManagedObjectReference ref) {
      return isOfType(ref, VirtualMachine.class);
   }

   public static boolean isFolder(ManagedObjectReference ref) {
      return isOfType(ref, Folder.class);
   }

   public static boolean isVApp(ManagedObjectReference ref) {
      return isOfType(ref, VirtualApp.class);
   }

   /**
    * Equality check for the objects types.
    */
   public static boolean isOfType(ManagedObjectReference entity, Class<?> type) {
      // A null entity throws a NullPointerException before any comparison is made.
      return isOfType(entity.getType(), type);
   }

   public static boolean isOfType(String type, Class<?> clazz) {
      String className = clazz.getSimpleName();
      // The comparison ignores case, so a type string "hostsystem" matches HostSystem.class. A
      // null type string yields false.
      return className.equalsIgnoreCase(type);
   }
   
   public static ManagedObjectReference[] getReferencesWithServerGuid(ManagedObjectReference[] references, String serverGuid){
		// Null or empty input returns a new empty array, never null. Otherwise each element is
		// copied with its type and value kept and its server guid replaced, and the input array is
		// left unchanged.
		if (references != null && references.length != 0) {
			return Arrays.stream(references)						
						.map(ref -> new ManagedObjectReference(ref.getType(), ref.getValue(), serverGuid))
						.toArray(ManagedObjectReference[]::new);
		}
		return new ManagedObjectReference[] {};
   }
}
