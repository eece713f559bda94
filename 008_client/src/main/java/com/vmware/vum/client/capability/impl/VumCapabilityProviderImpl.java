/*
 * Builds and caches, per server GUID, the set of Update Manager features that each server in the
 * user session supports. getCapability fills the cache from the session's server list on first
 * call, and scans the session again when a GUID is in the session but not yet cached. Each entry
 * combines the server's product version with the API version fetched through the service provider,
 * joined by the inner builder. The map is only added to or overwritten, never cleared.
 */
package com.vmware.vum.client.capability.impl;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.VumCapability;
import com.vmware.vum.client.capability.VumCapabilityProvider;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.Requirements;
import com.vmware.vum.client.util.Version;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The capabilities are not computed in the constructor but lazily, on first
 * use. Only the UserSessionService and the VumServiceProvider are saved here.
 */
public class VumCapabilityProviderImpl implements VumCapabilityProvider {

   private static final Log LOG = LogFactory.getLog(VumCapabilityProviderImpl.class);

   /**
    * Threshold for the server API version from which parallelRemediationOfMMHostsSupported is set
    * true.
    */
   private static final Version API_VERSION_8 = new Version("8");

   private final UserSessionService userSessionService;
   private final VumServiceProvider vumServiceProvider;

   /*
    * The Map is filled on the first actual #getCapability() invocation.
    */
   private final Map<String, VumCapability> capabilitiesPerServerGuid;

   VumCapabilityProviderImpl(UserSessionService userSessionService,
         VumServiceProvider vumServiceProvider) {
      this.userSessionService = userSessionService;
      this.vumServiceProvider = vumServiceProvider;
      this.capabilitiesPerServerGuid = new HashMap<String, VumCapability>();
   }

   @Override
   public VumCapability getCapability(String serverGuid) {
      // If the session holds no valid servers the map stays empty, so every call rescans the
      // session.
      if (capabilitiesPerServerGuid.isEmpty()) {
         // Initialize upon first use
         updateCapabilitiesMap();
      }

      VumCapability capability = capabilitiesPerServerGuid.get(serverGuid);

      // A GUID absent from the session returns null without a rescan; a session GUID skipped as
      // invalid causes a rescan on each call and still yields null.
      if (capability == null && userSessionContainsServerGuid(serverGuid)) {

         /*
          * There is a possibility we are not up to date. The serverGuid exists
          * in the userSession, but is not in the map. Hence, update the map.
          */

         updateCapabilitiesMap();
         capability = capabilitiesPerServerGuid.get(serverGuid);
      }

      return capability;
   }

   // Computes the capabilities of the servers in the current user session
   private void updateCapabilitiesMap() {
      for (final ServerInfo serverInfo : userSessionService.getUserSession().serversInfo) {
         // Servers with a missing or empty GUID or an unparsable version are only logged and left
         // out of the map.
         if (serverInfo.serviceGuid == null || serverInfo.serviceGuid.isEmpty() ||
               Version.isValidVersion(serverInfo.version) == false) {
            LOG.error("Failed to determine Update Manager capability."
                    + " Invalid server GUID: " + serverInfo.serviceGuid);
         } else {
            // getApiVersion returns null on failure, which makes build() leave the parallel
            // remediation flag unassigned.
            VumCapability capability = new VumCapabilityBuilder()
                  .setVersion(new Version(serverInfo.version))
                  .setVumApiVersion(getApiVersion(serverInfo.serviceGuid))
                  .build();

            // put overwrites an existing entry, so a rescan also refreshes servers already cached.
            capabilitiesPerServerGuid.put(serverInfo.serviceGuid, capability);
         }
      }
   }

   private boolean userSessionContainsServerGuid(String serverGuid) {
      for (final ServerInfo serverInfo : userSessionService.getUserSession().serversInfo) {
         // A null serverGuid would throw NullPointerException here, since equals is called on it.
         if (serverGuid.equals(serverInfo.serviceGuid)) {
            return true;
         }
      }
      return false;
   }

   private class VumCapabilityBuilder {

      private Version version;
      private Version vumApiVersion;

      VumCapabilityBuilder setVersion(Version version) {
         this.version = version;
         return this;
      }

      VumCapabilityBuilder setVumApiVersion(Version vumApiVersion) {
         this.vumApiVersion = vumApiVersion;
         return this;
      }

      /*
       * Derives the supported features from the server version and the
       * server API version.
       */
      VumCapability build() {
         VumCapability result = new VumCapability();

         // Six features share one threshold, so a server at VERSION_66 or later gets all six true
         // and an older one gets all six false.
         final boolean is66Compatible = version.compareTo(Requirements.VERSION_66) >= 0;
         result.remediatePrecheckSummarySupported = is66Compatible;
         result.hostComplianceCountsSupported = is66Compatible;
         result.overallUpdateComplianceSupported = is66Compatible;
         result.importByUrlSupported = is66Compatible;
         result.quickBootRemediationOptionSupported = is66Compatible;
         result.checkHostHealthAfterInstallationSupported = is66Compatible;

         // The threshold here is VERSION_68, whatever the variable name says.
         final boolean is70Compatible = version.compareTo(Requirements.VERSION_68) >= 0;
         // Set false for every server, regardless of version.
         result.esxiVersionsSupported = false;
         result.baselineContentVersionsSupported = is70Compatible;

         // With no API version known, the flag keeps the default from VumCapability's
         // construction.
         if (vumApiVersion != null) {
            final boolean is8Compatible = vumApiVersion.isGreaterThanOrEqualTo(API_VERSION_8);
            result.parallelRemediationOfMMHostsSupported = is8Compatible;
         }

         return result;
      }

   }

   private Version getApiVersion(String serviceGuid) {
      try {
         final VumService vumService = vumServiceProvider.getService(serviceGuid);
         return vumService.getApiVersion();
      } catch (final UpdateManagerException e) {
         LOG.error("Failed to get VUM server API version Update for server GUID " + serviceGuid, e);
         // Returning null instead of rethrowing lets the capability still be built from the
         // product version alone.
         return null;
      }
   }

}
