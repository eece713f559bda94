package com.vmware.vum.client.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vum.client.firmware.dto.FirmwareDetailsModel;
import com.vmware.vum.client.firmware.dto.FirmwareDownloadUrlModel;
import com.vmware.vum.client.firmware.dto.FirmwareUpdateModel;
import com.vmware.vum.client.firmware.dto.HostsFirmwareImportedModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Factory used for creating objects that contain Firmware and VIB updates 
 * </p>
 */
public final class FirmwareUpdatesFactory {
   
   /**
    * Name of the VUM ds property that contains all updates data.
    */
   public static final String CLUSTER_UPDATES_PROPERTY = "updates";
   /**
    * Every update stack's impact list starts with this value.
    */
   private static final String MAINTENANCE_MODE = "maintenanceMode";
   private static final String PRESENT = "present";
   /**
    * Data key whose true value marks a vendor tool as missing, which makes its update not
    * installed.
    */
   private static final String VENDOR_TOOL_MISSING = "firmwareUnknown";
   private static final String IMPACT = "impact";
   private static final String UPDATE_ITEMS = "updateItems";
   private static final String EULA = "eula";
   private static final String NAME = "name";
   private static final String SUM = "sha1sum";
   private static final String HOST = "host";
   private static final String VALUE = "value";

   /**
    * Builds urn:vmomi:<type name>:<object id>:<server guid>, e.g.
    * urn:vmomi:HostSystem:<hostId>:<vcGuid>.
    */
   private static final String URI_FORMAT = "urn:vmomi:%s:%s:%s";
   private static final String UPLOAD_URL = "/ui/vum-ui/firmware-upload/?cookie=%s&uploadUrl=%s&clusterUri=%s";
   private static final String VSAN_HEALTH_UPLOAD_PATH = "/vsanHealth/health/upload/";
   private static final String VMHBA_FIRMWARE = "vmhbaFirmware";
   private static final String TOOL = "tool";
   private static final String FW_FILES = "fwFiles";
   private static final String FILENAME_OR_URL = "filenameOrUrl";
   private static final String FIRMWARE_COMPONENT = "firmwareComponent";
   private static final String URL = "url";
   private static final String DOWNLOAD_INFO = "downloadInfo";
   private static final String VIB_SPEC = "vibSpec";
   private static final String VIB_TYPE = "vibType";
   private static final String TYPE = "type";
   private static final String FIRMWARE_SPEC = "firmwareSpec";
   
   
   private FirmwareUpdatesFactory() {
   
   }
   
   /**
    * Reads 'updates' ds property and creates a list of
    * FirmwareUpdateModel instances.
    * 
    * @param hostUri host uri.
    * @param props ds property array.
    * @return list of FirmwareUpdateModel instances.
    */
   public static List<FirmwareUpdateModel> getFirmwareUpdates(String hostUri, PropertyValue[] props) {
      List<FirmwareUpdateModel> result = new ArrayList<FirmwareUpdateModel>();
      for (UpdateStack updateStack : getUpdates(props)) {
         // Includes every stack whose host id occurs as a whole colon-delimited segment of
         // hostUri. hostUri must not be null.
         if (hostUri.contains(":" + updateStack.hostId + ":")) {
            result.addAll(updateStack.getFirmwareUpdates());
         }
      }
   
      return result;
   }
   
   /**
    * Reads 'updates' ds property and creates a list of
    * FirmwareUpdateModel instances.
    * 
    * @param props ds property array.
    * @return list of FirmwareUpdateModel instances.
    */
   public static List<FirmwareUpdateModel> getFirmwareUpdates(PropertyValue[] props) {
      List<FirmwareUpdateModel> result = new ArrayList<FirmwareUpdateModel>();
      for (UpdateStack updateStack : getUpdates(props)) {
         result.addAll(updateStack.getFirmwareUpdates());
      }

      return result;
   }
   
   
   /**
    * Reads 'updates' ds property and creates a list of
    * Firmware update checksums.
    * 
    * @param props ds property array.
    * @return list of checksums.
    */
   public static List<String> getFirmwareUpdateChecksums(PropertyValue[] props) {
      List<String> result = new ArrayList<String>();
      for (UpdateStack updateStack : getUpdates(props)) {
         for (Update update : updateStack.firmwareUpdates) {
            // Stacks already imported are skipped. Checksums are deduplicated and kept in
            // first-seen order.
            if (!updateStack.imported && !result.contains(update.sha1sum)) {
               result.add(update.sha1sum);
            }
         }
      }

      return result;
   }

   /**
    * Reads 'updates' ds property and creates
    * HostsFirmwareImportedModel instance.
    * 
    * @param props ds property array.
    * @return {@link HostsFirmwareImportedModel}.
    */
   public static HostsFirmwareImportedModel getFirmwareUpdatesAvailability(PropertyValue[] props,
                                                                           String vcGuid) {
      HostsFirmwareImportedModel result = new HostsFirmwareImportedModel();
      result.hostToImported = new HashMap<String, Boolean>();
      for (UpdateStack stack : getUpdates(props)) {
         // Hosts that have only vendor tool updates get no entry in the map.
         if (stack.firmwareUpdates.isEmpty()) {
            continue;
         }
         String hostUri = stack.getHostUri(vcGuid);
         if (result.hostToImported.containsKey(hostUri)) {
            // Once a host is marked as not imported by one of its update
            // stacks, it stays not imported.
            boolean imported = result.hostToImported.get(hostUri);
            if (!imported) {
               continue;
            }
         }
         
         // The first stack seen sets a host's entry. For example, stacks flagged true, false and
         // true for one host end with false.
         result.hostToImported.put(hostUri, stack.imported);
      }

      return result;
   }
   
   /** 
    * Reads 'updates' ds property and determines
    * if any multi-component hca Vendor tool update 
    * will be applied. 
    * @param props ds property array.
    * @return true if a multi-component hca Vendor tool update
    * that will be applied exist.
    */
   public static boolean hasPendingVendorToolUpdates(PropertyValue[] props) {
      for (UpdateStack updateStack : getUpdates(props)) {
         for (Update update : updateStack.vendorToolUpdates) {
            // installed is false whenever the stack is not imported or the tool is flagged
            // missing.
            if (!update.installed) {
               return true;
            }
         }
      }

      return false;
   }
   
   /** 
    * Reads 'updates' ds property and determines
    * if any multi-component hca Vendor tool update 
    * will be applied. 
    * @param hostUri host URI.
    * @param vcGuid vc server guid.
    * @param props ds property array.
    * @return true if a multi-component hca Vendor tool update
    * that will be applied exist.
    */
   public static boolean hasPendingVendorToolUpdates(String hostUri, String vcGuid, PropertyValue[] props) {
      for (UpdateStack updateStack : getUpdates(props)) {
         // This overload matches host URIs exactly, unlike the segment match in
         // getFirmwareUpdates.
         if (updateStack.getHostUri(vcGuid).equals(hostUri)) {
            for (Update update : updateStack.vendorToolUpdates) {
               if (!update.installed) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Reads 'updates' ds property and returns entity with eula and firmware update details.
    * 
    * @param props ds property array.
    * @param serverInfo vc server info
    * @param clusterRef cluster id
    * @param tool true if only vendor tool updates should be found.
    * @return {@link FirmwareDetailsModel}.
    */
   public static FirmwareDetailsModel getUpdatesDetails(PropertyValue[] props, 
                                                        ServerInfo serverInfo,
                                                        ManagedObjectReference clusterRef,
                                                        boolean tool)
         throws MalformedURLException {
      FirmwareDetailsModel result = new FirmwareDetailsModel();
      List<UpdateStack> updateStacks = getUpdates(props);
      Set<String> eulas = new HashSet<String>();
      Set<FirmwareDownloadUrlModel> downloadUrls = new HashSet<FirmwareDownloadUrlModel>();
      for (UpdateStack stack : updateStacks) {
         if (stack.eula != null) {
            // In tool mode, only stacks that carry vendor tool updates contribute their EULA. The
            // set drops repeated EULA texts.
            if (!tool || !stack.vendorToolUpdates.isEmpty()) {
               eulas.add(stack.eula);
            }
         }
         List<Update> updates;
         updates = tool ? stack.vendorToolUpdates : stack.firmwareUpdates;
         for (Update update : updates) {
            if (update.downloadUrl != null) {
               // Repeated entries are dropped only as far as FirmwareDownloadUrlModel equality
               // allows.
               downloadUrls.add(new FirmwareDownloadUrlModel(update.name, update.downloadUrl));
            }
         }
      }
      // Array order follows HashSet iteration, so it is not stable between calls.
      result.eula = eulas.toArray(new String[eulas.size()]);
      result.downloadUrls = downloadUrls.toArray(new FirmwareDownloadUrlModel[downloadUrls.size()]);
      // MalformedURLException propagates if serviceUrl cannot be parsed.
      URL vcUrl = new URL(serverInfo.serviceUrl);
      // Keeps the server's protocol, host and port and replaces the path. A port of -1 means none
      // was given, and the protocol default applies.
      URL uploadUrl = new URL(vcUrl.getProtocol(), vcUrl.getHost(), vcUrl.getPort(), VSAN_HEALTH_UPLOAD_PATH);
      String clusterUri = String.format(URI_FORMAT, 
                                        ClusterComputeResource.class.getSimpleName(), 
                                          clusterRef.getValue(),
                                            serverInfo.serviceGuid);
      result.uploadUrl = String.format(UPLOAD_URL, 
                                       serverInfo.sessionCookie,
                                         uploadUrl.toString(),
                                            clusterUri);
      
      return result;
   }

   /**
    * Returns the vibSpec of the first vendor tool update whose checksum matches. Returns null if
    * none matches or the match has no spec.
    */
   public static Map getVendorToolUpdateSpec(PropertyValue[] props, String checksum) {
      for (UpdateStack updateStack : getUpdates(props)) {
         for (Update update : updateStack.vendorToolUpdates) {
            if (update.sha1sum.equals(checksum)) {
               return update.vibSpec;
            }
         }
      }

      return null;
   }
      
   /**
    * Reads only the first property named "updates". The result is empty when that property is
    * absent or has no updateItems. Stacks with neither firmware nor vendor tool updates are
    * dropped.
    */
   private static List<UpdateStack> getUpdates(PropertyValue[] dsProperties) {
      List<UpdateStack> result = new ArrayList<UpdateStack>();
      Map hclInfo = null;
      for (PropertyValue property : dsProperties) {
         if (property.propertyName.equals(CLUSTER_UPDATES_PROPERTY)) {
            hclInfo = (Map) property.value;
            break;
         }
      }
      
      if (hclInfo == null || hclInfo.get(UPDATE_ITEMS) == null) {
         return result;
      }
         
      @SuppressWarnings("unchecked")
      List<Map> updateItems = (List<Map>) hclInfo.get(UPDATE_ITEMS);
      for (Map updateStackMap : updateItems) {
         // Each item needs a host map with a value entry. present becomes the stack's imported
         // flag.
         Boolean present = (Boolean) updateStackMap.get(PRESENT);
         String eula = (String) updateStackMap.get(EULA);
         Map hostMap = (Map) updateStackMap.get(HOST);

         String host = (String) hostMap.get(VALUE);
         UpdateStack stack = new UpdateStack();
         stack.hostId = host;
         stack.imported = present;
         stack.eula = eula;
         // Impact always starts with maintenanceMode. Any impact on the item follows, giving two
         // entries when it is set.
         stack.impact = new ArrayList<String>();
         stack.impact.add(MAINTENANCE_MODE);
         String additionalImpact = (String) updateStackMap.get(IMPACT);
         if (additionalImpact != null) {
            stack.impact.add(additionalImpact);
         }

         // Both readers run after imported is set, because vendor tool install state is derived
         // from it.
         stack.firmwareUpdates.addAll(getFirmwareComponents(stack, updateStackMap));
         stack.vendorToolUpdates.addAll(getVendorToolsVib(stack, updateStackMap));
         if (!stack.firmwareUpdates.isEmpty() || !stack.vendorToolUpdates.isEmpty()) {
            result.add(stack);
         }  
      }

      return result;
   }
   
   /**
    * A missing firmwareSpec means no firmware updates, whatever the type. vmhbaFirmware items
    * yield one update per downloadInfo entry, all named after the item. Other types take
    * firmwareSpec's components with their own names.
    */
   private static List<Update> getFirmwareComponents(UpdateStack stack, Map update) {
      List<Update> result = new ArrayList<FirmwareUpdatesFactory.Update>();
      Map firmwareSpec = (Map) update.get(FIRMWARE_SPEC);
      
      if (firmwareSpec == null) {
         return result;
      }
      
      String type = (String) update.get(TYPE);  
      if (VMHBA_FIRMWARE.equals(type)) {
         List<Map> downloadInfo = (List<Map>) update.get(DOWNLOAD_INFO);
         for (Map info : downloadInfo) {
            Update item = new Update(stack, (String) update.get(NAME), (String) info.get(SUM),
                                       (String) info.get(URL));
            result.add(item);
         }
      } else {
         List<Map> components = (List<Map>) firmwareSpec.get(FIRMWARE_COMPONENT);
         // A missing component list yields no updates.
         if (components != null) {
            for (Map component : components) {
               Update item = new Update(stack, (String) component.get(NAME), (String) component.get(SUM), 
                                          (String) component.get(URL));
               result.add(item);
            }
         }
      }
      
      return result;
   }
   
   /**
    * Only items whose vibType is "tool" produce vendor tool updates, one per downloadInfo entry.
    */
   private static List<Update> getVendorToolsVib(UpdateStack stack, Map update) {
      List<Update> result = new ArrayList<FirmwareUpdatesFactory.Update>();
      String vibType = (String) update.get(VIB_TYPE);
      Boolean pending = (Boolean) update.get(VENDOR_TOOL_MISSING);
      
      // A stack that is imported, with firmwareUnknown false or absent, gives installed true. Any
      // other combination gives false.
      Boolean missing = !stack.imported || (pending != null && pending.booleanValue());
      
      if (TOOL.equals(vibType)) {
         List<Map> downloadInfo = (List<Map>) update.get(DOWNLOAD_INFO);
         for (Map info : downloadInfo) {
            Update item = new Update(stack, (String) update.get(NAME), (String) info.get(SUM),
                                       (String) info.get(URL));
            item.installed = !missing;
            // Only the first vibSpec is kept, and every entry of the item gets that same map.
            List<Map> vibSpecs = (List<Map>) update.get(VIB_SPEC);
            if (vibSpecs != null && !vibSpecs.isEmpty()) {
               item.vibSpec = vibSpecs.get(0);
            }
            result.add(item);
         }
      }
      
      return result;
   }
   
   /**
    * One update item from the data. Several stacks may name the same host.
    */
   private static class UpdateStack {
      
      String hostId;
      boolean imported;
      List<String> impact = new ArrayList<String>();
      List<Update> firmwareUpdates = new ArrayList<FirmwareUpdatesFactory.Update>();
      List<Update> vendorToolUpdates = new ArrayList<FirmwareUpdatesFactory.Update>();
      String eula;
      
      List<FirmwareUpdateModel> getFirmwareUpdates() {
         List<FirmwareUpdateModel> result = new ArrayList<FirmwareUpdateModel>();
         for (Update update : firmwareUpdates) {
            result.add(update.toFirmware());
         }

         return result;
      }
      
      String getHostUri(String vcGuid) {
         return String.format(URI_FORMAT, HostSystem.class.getSimpleName(), hostId, vcGuid);
      }
   }
   
   /**
    * One downloadable component. The parent stack supplies its imported flag and impact list.
    */
   private static class Update {
      
      String name;
      String sha1sum;
      String downloadUrl;
      Map vibSpec;
      UpdateStack parent;
      boolean installed;
      
      Update(UpdateStack parent, String name, String sha1sum, String downloadUrl) {
         this.parent = parent;
         this.name = name;
         this.sha1sum = sha1sum;
         this.downloadUrl = downloadUrl;
      }
      
      FirmwareUpdateModel toFirmware() {
         FirmwareUpdateModel model = new FirmwareUpdateModel();
         model.name = name;
         model.imported = parent.imported;
         // toArray copies the list, so later changes to the stack's impact do not reach the model.
         model.impact = parent.impact.toArray(new String[parent.impact.size()]);
         
         return model;
      }
   }
}
