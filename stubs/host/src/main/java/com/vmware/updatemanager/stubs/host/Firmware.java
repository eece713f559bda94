// Plain stand-in for the inventory server's storage health service: firmware and vendor-tool updates of clusters, its upload endpoint and the data-service properties its plugin provides.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.integrity.BaselineAttribute;
import com.vmware.vim.binding.integrity.BaselineGroupManager.BaselineGroupInfo;
import com.vmware.vim.binding.integrity.BaselineSoftwareUpdates;
import com.vmware.vim.binding.integrity.UpdateBaselineSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The clusters seeded in firmware.json have the integration: the update items of their hosts (the
 * "updates" property), firmware imported into the depot by checksum, vendor tools installed from
 * an uploaded file or downloaded, and the baseline they recommend: asked for the first time, it
 * becomes a baseline group of the service in the integrity server, holding a firmware baseline;
 * both are attached to the cluster. Files posted to /vsanHealth/health/upload/&lt;sha1&gt; are kept under
 * their checksum. Its properties are data-service properties of clusters (and of hosts, for
 * installing vendor tools), with the parameter as second argument; a cluster without the
 * integration answers no updates and fails the actions.
 */
public final class Firmware implements PropertyProviderBean {

   private static final String GROUP_OWNER = "com.vmware.vsan";
   private static final String FIRMWARE_OWNER = "com.vmware.vsan.fw";

   /** A cluster as seeded, with the baseline group and firmware baseline of its recommendation once made. */
   public static final class Cluster {
      public String recommendation;
      public Map<String, Object> updates;
      Integer group;
      Integer baseline;
   }

   public static final class Seed {
      public Map<String, Cluster> clusters;
   }

   private final Inventory inventory;
   private final Baselines baselines;
   private final Map<String, Cluster> clusters;
   /** Uploaded files by checksum; the checksums of the firmware imported into the depot. */
   private final Map<String, byte[]> files = new ConcurrentHashMap<>();
   private final Set<String> depot = new HashSet<>();

   Firmware(Inventory inventory, Baselines baselines) throws IOException {
      this.inventory = inventory;
      this.baselines = baselines;
      try (InputStream in = Firmware.class.getResourceAsStream("/firmware.json")) {
         clusters = Inventory.mapper().readValue(in, Seed.class).clusters;
      }
   }

   /** The upload endpoint at /vsanHealth. */
   ServletContextHandler endpoint() {
      ServletContextHandler handler = new ServletContextHandler();
      handler.setContextPath("/vsanHealth");
      handler.addServlet(new ServletHolder(new Upload()), "/health/upload/*");
      return handler;
   }

   @type("ClusterComputeResource")
   public boolean getVumVsanIntegrationAvailable(Object cluster) {
      return clusters.containsKey(((ManagedObjectReference) cluster).getValue());
   }

   /** A copy of the update items; null without the integration. */
   @type("ClusterComputeResource")
   public synchronized Object getUpdates(Object cluster) {
      Cluster seeded = clusters.get(((ManagedObjectReference) cluster).getValue());
      return seeded == null ? null : Inventory.copy(seeded.updates);
   }

   @type("ClusterComputeResource")
   public boolean getVsanEnabledAndBaselineRecommendationAvailable(Object cluster) {
      Cluster seeded = clusters.get(((ManagedObjectReference) cluster).getValue());
      return seeded != null && seeded.recommendation != null;
   }

   /** The recommended baseline group, made and attached to the cluster when there is none. */
   @type("ClusterComputeResource")
   public synchronized Map<String, Object> getBaselineRecommendation(Object cluster) {
      ManagedObjectReference ref = (ManagedObjectReference) cluster;
      Cluster seeded = integrated(ref);
      if (seeded.recommendation == null) {
         throw new IllegalStateException("No baseline recommendation for " + ref.getValue() + ".");
      }
      if (seeded.group == null || baselines.group(seeded.group) == null) {
         String name = (String) inventory.property(ref, "name");
         if (seeded.baseline == null || baselines.baseline(seeded.baseline) == null) {
            UpdateBaselineSpec spec = new UpdateBaselineSpec();
            spec.name = "Firmware of " + name;
            spec.description = "Firmware and vendor tools of the hosts of " + name;
            spec.owner = FIRMWARE_OWNER;
            spec.attribute = new BaselineAttribute();
            spec.attribute.targetType = "HOST";
            spec.attribute.type = "Patch";
            spec.updates = new BaselineSoftwareUpdates();
            spec.updates.updateId = new int[0];
            seeded.baseline = baselines.manager.create(spec);
            baselines.manager.assignToEntity(ref, new int[] { seeded.baseline });
         }
         BaselineGroupInfo group = new BaselineGroupInfo();
         group.name = seeded.recommendation + " for " + name;
         group.description = seeded.recommendation;
         group.targetType = "HOST";
         group.owner = GROUP_OWNER;
         group.baseline = new int[] { seeded.baseline };
         seeded.group = baselines.groupManager.create(group);
         baselines.groupManager.assignToEntity(ref, new int[] { seeded.group });
      }
      return Map.of("name", seeded.recommendation, "baselineGroup", seeded.group);
   }

   /** Imports the firmware of the checksums; answers how many items are imported now. */
   @type("ClusterComputeResource")
   public synchronized int getVumVsanImportFirmware(Object cluster, List<String> checksums) {
      List<Map<String, Object>> items = items(integrated((ManagedObjectReference) cluster), item -> item.get("firmwareSpec") != null);
      depot.addAll(checksums);
      items.forEach(item -> item.put("present", depot.containsAll(checksums(item))));
      return (int) items.stream().filter(item -> (Boolean) item.get("present")).count();
   }

   /** Installs the vendor tool uploaded under the checksum on the cluster's hosts; answers on how many. */
   @type("ClusterComputeResource")
   public synchronized int getVumVsanInstallVendorToolFromChecksum(Object cluster, String checksum) {
      Cluster seeded = integrated((ManagedObjectReference) cluster);
      if (!files.containsKey(checksum)) {
         throw new IllegalArgumentException("No file was uploaded with checksum " + checksum + ".");
      }
      return install(items(seeded, item -> "tool".equals(item.get("vibType")) && checksums(item).contains(checksum)));
   }

   /** Downloads and installs the vendor tools of the cluster's hosts, or of the host; answers on how many. */
   @type("ClusterComputeResource,HostSystem")
   public synchronized int getVumVsanDownloadInstallVendorTool(Object object) {
      ManagedObjectReference ref = (ManagedObjectReference) object;
      boolean host = "HostSystem".equals(ref.getType());
      ManagedObjectReference cluster = host ? (ManagedObjectReference) inventory.property(ref, "parent") : ref;
      return install(items(integrated(cluster), item -> "tool".equals(item.get("vibType"))
            && (!host || ref.getValue().equals(((Map<?, ?>) item.get("host")).get("value")))));
   }

   private Cluster integrated(ManagedObjectReference cluster) {
      Cluster seeded = cluster == null ? null : clusters.get(cluster.getValue());
      if (seeded == null) {
         throw new IllegalStateException("The object " + cluster + " is no cluster with the firmware integration.");
      }
      return seeded;
   }

   @SuppressWarnings("unchecked")
   private static List<Map<String, Object>> items(Cluster cluster, Predicate<Map<String, Object>> filter) {
      List<Map<String, Object>> items = new ArrayList<>();
      ((List<Map<String, Object>>) cluster.updates.get("updateItems")).stream().filter(filter).forEach(items::add);
      return items;
   }

   /** The checksums of an item's files: its download entries, or its firmware components. */
   @SuppressWarnings("unchecked")
   private static List<String> checksums(Map<String, Object> item) {
      Object files = item.get("downloadInfo") != null ? item.get("downloadInfo")
            : ((Map<String, Object>) item.get("firmwareSpec")).get("firmwareComponent");
      List<String> checksums = new ArrayList<>();
      ((List<Map<String, Object>>) files).forEach(file -> checksums.add((String) file.get("sha1sum")));
      return checksums;
   }

   private static int install(List<Map<String, Object>> tools) {
      tools.forEach(tool -> {
         tool.put("present", true);
         tool.put("firmwareUnknown", false);
      });
      return tools.size();
   }

   /** Keeps the posted body under its checksum, which must be the last segment of the path. */
   private final class Upload extends HttpServlet {
      @Override
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
         byte[] content = request.getInputStream().readAllBytes();
         String checksum;
         try {
            checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
         } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
         }
         String path = String.valueOf(request.getPathInfo()).substring(1);
         response.setContentType("text/plain");
         if (!checksum.equals(path)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().print("The file's checksum is " + checksum + ", not " + path + ".");
            return;
         }
         files.put(checksum, content);
         response.getWriter().print("Stored " + content.length + " bytes as " + checksum + ".");
      }
   }
}
