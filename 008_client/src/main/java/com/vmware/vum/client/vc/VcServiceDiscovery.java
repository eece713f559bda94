/*
 * Builds the list of vCenter servers in the current client session and the file-transfer endpoints
 * of the update server registered with one of them. getVumVirtualCenters reads only the session's
 * server list and marks each server as supported by comparing its reported version with the
 * minimum supported version. getFileTransferEndpointInfo asks the VumVcService for the node's
 * extension endpoint data and derives the login and upload addresses from it. No state is kept
 * between calls.
 */
package com.vmware.vum.client.vc;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.ServiceDiscovery;
import com.vmware.vum.client.VumEndpointInfo;
import com.vmware.vum.client.VumVcService;
import com.vmware.vum.client.dto.VirtualCenterModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.upload.dto.TransferEndpointModel;
import com.vmware.vum.client.util.Requirements;
import com.vmware.vum.client.util.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * A service discovery implementation accessing and extracting information about
 * available VUM servers from vSphere client session and VUM VC service
 */
public class VcServiceDiscovery implements ServiceDiscovery {

   private final UserSessionService userSessionService;
   private final VumVcService vumVcService;

   private static final String LOGIN_SUFFIX = "login";
   private static final String UPLOAD_SUFFIX = "upload";

   public VcServiceDiscovery(UserSessionService userSessionService,
         VumVcService vumVcService) {
      this.userSessionService = userSessionService;
      this.vumVcService = vumVcService;
   }

   @Override
   public List<VirtualCenterModel> getVumVirtualCenters() {
      List<VirtualCenterModel> result = new ArrayList<VirtualCenterModel>();
      // A session with no server list yields an empty result rather than an error.
      ServerInfo[] serverInfos = userSessionService.getUserSession().serversInfo;
      if (serverInfos == null) {
         // TODO error handling?
         return result;
      }
      for (ServerInfo serverInfo : serverInfos) {
         VirtualCenterModel vcModel = new VirtualCenterModel();
         // id and nodeId both carry the service GUID, which is the key VumVcServiceImpl matches a
         // node against when looking up its endpoint info.
         vcModel.id = serverInfo.serviceGuid;
         vcModel.nodeId = serverInfo.serviceGuid;
         vcModel.name = serverInfo.name;
         vcModel.isSupported = true; // be optimistic initially
         // An unparseable version leaves the server marked supported. compareTo(version) <= 0
         // means the reported version is at or above the minimum.
         if (Version.isValidVersion(serverInfo.version)) {
            Version version = new Version(serverInfo.version);
            vcModel.isSupported = Requirements.MIN_SUPPORTED_VCENTER.compareTo(version) <= 0;
         }

         result.add(vcModel);
      }
      return result;
   }

   @Override
   public TransferEndpointModel getFileTransferEndpointInfo(String nodeId) {
      VumEndpointInfo endpointInfo = null;
      // The exception is dropped so that a failed lookup and a null result (no client or no SDK
      // endpoint) both end in the same RuntimeException below.
      try {
         endpointInfo = vumVcService.extractVumEndpointInfo(nodeId);
      } catch (UpdateManagerException e) {
         // let's assume we just couldn't get the VUM info this time around
      }
      if (endpointInfo == null) {
         throw new RuntimeException(
               "Was unable to find the necessary information in ExtensionManager to build up file transfer URLs");
      }

      TransferEndpointModel model = new TransferEndpointModel();
      String endpointAddress = endpointInfo.fileUploadEndpointUrl;
      model.loginAddress = endpointAddress + LOGIN_SUFFIX;
      model.uploadAddress = endpointAddress + UPLOAD_SUFFIX;
      model.trustedThumbprint = endpointInfo.fileUploadEndpointThumbprint;
      Version version = new Version(endpointInfo.version);
      // Whether the upload thumbprint is trusted depends on the extension version being in the
      // same minor release as the minimum supported version.
      model.shouldTrustThumbprint = Requirements.MIN_SUPPORTED_VCENTER.isSameMinorRelease(version);
      return model;
   }

}
