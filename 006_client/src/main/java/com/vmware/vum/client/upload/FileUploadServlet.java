/*
 * Accepts a browser file POST and relays it to the VUM file upload endpoint of the vCenter and
 * node named in request headers. doPost checks those headers and the user's import privilege, then
 * builds a FileUploadInfo from service discovery, the trusted keystore and the current user
 * session. It then drives FileUploadClient through login and upload. Each handled outcome is
 * written back as JSON holding a status code, its description and a file id, which is encrypted
 * with the user's vCenter session key when non-empty. The Spring services are injected in init, so
 * they are set only after the container calls it.
 */
package com.vmware.vum.client.upload;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.CryptoHelper;
import com.vmware.vum.client.KeystoreService;
import com.vmware.vum.client.ServiceDiscovery;
import com.vmware.vum.client.authorization.PrivilegeService;
import com.vmware.vum.client.dto.GrantedPrivilegesModel;
import com.vmware.vum.client.service.util.UriUtil;
import com.vmware.vum.client.upload.dto.TransferEndpointModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * File upload servlet implementation.
 */
public class FileUploadServlet extends HttpServlet {

   private static final Log LOG = LogFactory.getLog(FileUploadServlet.class);

   /**
    * Despite the suffix, these are HTTP request header names; size, type and name are passed on
    * unchecked and are null when the header is absent.
    */
   private static final String VC_GUID_PARAM_PATTERN = "vcGuid";
   private static final String NODE_ID_PARAM_PATTERN = "nodeId";
   private static final String FILE_NAME_PARAM_PATTERN = "file-name";
   private static final String FILE_TYPE_PARAM_PATTERN = "file-type";
   private static final String FILE_SIZE_PARAM_PATTERN = "file-size";
   
   @Autowired
   public ServiceDiscovery serviceDiscovery;

   @Autowired
   public UserSessionService sessionService;

   @Autowired
   public KeystoreService keystoreService;

   @Autowired
   public PrivilegeService privilegeService;

   /*
    * (non-Javadoc)
    * @see javax.servlet.GenericServlet#init()
    */
   @Override
   public void init() throws ServletException {
      super.init();
      // The container, not Spring, creates the servlet, so its @Autowired fields are filled here
      // from the web application context.
      WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      AutowireCapableBeanFactory factory = ctx.getAutowireCapableBeanFactory();
      factory.autowireBean(this);
   }

   /*
    * (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
      // The JSON body carries FAIL_INVALID_PARAMETERS_USER, while the HTTP status stays at its
      // default.
      LOG.warn("Servlet does not handle GET requests");
      sendResponse(response, ResponseStatusCodes.FAIL_INVALID_PARAMETERS_USER);
   }

   /*
    * (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
      try {
         final String vcGuid = request.getHeader(VC_GUID_PARAM_PATTERN); 
         final String nodeId = request.getHeader(NODE_ID_PARAM_PATTERN);
         final String size = request.getHeader(FILE_SIZE_PARAM_PATTERN);
         final String type = request.getHeader(FILE_TYPE_PARAM_PATTERN);
         final String name = request.getHeader(FILE_NAME_PARAM_PATTERN);
         
         // Only vcGuid and nodeId are required, because the privilege check and the endpoint
         // lookup depend on them.
         if (vcGuid == null || nodeId == null) {
            LOG.error("Missing HTTP parametrs for nodeID and vcGUID in URL :" + request.getRequestURL().toString());
            sendResponse(response, ResponseStatusCodes.FAIL_INVALID_PARAMETERS_USER);
            return;
         }
         LOG.info("Posting data to VC (" + vcGuid + ") in M node [" + nodeId + "]");

         GrantedPrivilegesModel privileges;
         try {
            // Privileges are checked on the root folder of the target vCenter; any exception there
            // is reported as unauthorized rather than as an internal error.
            privileges = privilegeService.getGrantedPrivileges(UriUtil.createRootFolderUri(vcGuid));
         } catch (Exception e) {
            LOG.error("Error retrieving granted privileges for the user for request: " + request.getRequestURL().toString(), e);
            sendResponse(response, ResponseStatusCodes.FAIL_UNAUTHORIZED_USER);
            return;
         }
         
         if (!privileges.isImportPrivilegeGranted) {
            LOG.error("User not authorized to make file upload " + request.getRequestURL().toString());
            sendResponse(response, ResponseStatusCodes.FAIL_UNAUTHORIZED_USER);
            return;
         }

         // buildFileUploadInfo throws a RuntimeException when the user session is gone or holds no
         // key for vcGuid, and the outer catch turns this into HTTP 500 with FAIL_UNKNOWN_USER.
         FileUploadInfo info = buildFileUploadInfo(vcGuid, nodeId, size, type, name);
         FileUploadClient client = new FileUploadClient(info);
         FileUploadResponse loginResponse = client.login();

         // A failed login passes the endpoint's own code to the browser, or FAIL_UNKNOWN_USER when
         // the reply could not be sent or read.
         if (!ResponseStatusCodes.SUCCESS.equals(loginResponse.getStatusCode())) {
            LOG.error("Unsuccessful login to file upload endpoint (ERR_CODE " + loginResponse.getStatusCode() + ")");
            sendResponse(response, loginResponse.getStatusCode());
            return;
         }
         LOG.debug("Successful login to file upload endpoint");
         // If the login reply had no Set-Cookie header, getValue throws here and the outer catch
         // handles it.
         String cookie = loginResponse.getSessionCookie().getValue();

         FileUploadResponse uploadResponse = client.upload(cookie, request.getInputStream());
         if (!ResponseStatusCodes.SUCCESS.equals(uploadResponse.getStatusCode())) {
            sendResponse(response, uploadResponse.getStatusCode());
            return;
         }

         LOG.info("Upload successful");
         // The vCenter session key doubles as the encryption key, so the browser receives only the
         // encrypted file id.
         sendResponse(response, uploadResponse.getStatusCode(), uploadResponse.getFileId(), info.getSessionId());
      } catch (RuntimeException | IOException ex) {
         LOG.error("Error during file upload ", ex);
         // This is the only path that changes the HTTP status; all other failures are reported
         // only in the JSON body.
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // Return with internal error.
         sendResponse(response, ResponseStatusCodes.FAIL_UNKNOWN_USER);
      }
   }

   /**
    * Endpoint addresses and trust settings come from service discovery for nodeId, and credentials
    * come from the current user session. The returned object reads these captured values on each
    * call.
    */
   private FileUploadInfo buildFileUploadInfo(final String vcServerGuid, final String nodeId, final String fileSize, final String fileType, final String fileName) {
      final TransferEndpointModel info = serviceDiscovery.getFileTransferEndpointInfo(nodeId);
      final KeyStore trustedKeystore = keystoreService.getTrustedKeystore();
      
      // Checked before the user name is read; getUserSession is called again for each later use.
      if (sessionService.getUserSession() == null) {
         LOG.error("H5C session expired while attempting file upload");
         throw new RuntimeException("H5C session expired while attempting file upload");
      }
      final String userName = sessionService.getUserSession().userName;
      final String sessionId = getSessionId(vcServerGuid, sessionService.getUserSession());

      return new FileUploadInfo() {

         @Override
         public String getUserName() {
            return userName;
         }

         @Override
         public String getUploadAddress() {
            return info.uploadAddress;
         }

         @Override
         public KeyStore getTrustedKeystore() {
            return trustedKeystore;
         }

         @Override
         public String getSessionId() {
            return sessionId;
         }

         @Override
         public String getLoginAddress() {
            return info.loginAddress;
         }

         @Override
         public String getFileSize() {
            return fileSize;
         }

         @Override
         public String getFileType() {
            return fileType;
         }

         @Override
         public String getFileName() {
            return fileName;
         }

         @Override
         public boolean shouldTrustThumbprint() {
            return info.shouldTrustThumbprint;
         }

         @Override
         public String getTrustedThumbprint() {
            return info.trustedThumbprint;
         }
      };
   }

   /**
    * Returns the key of the first server entry whose serviceGuid equals vcServerGuid. When nothing
    * matches, including when the list is empty, it throws and the upload ends as an internal
    * error.
    */
   private String getSessionId(String vcServerGuid, UserSession userSession) {
      for (ServerInfo info : userSession.serversInfo) {
         if (info.serviceGuid.equals(vcServerGuid)) {
            return info.sessionKey;
         }
      }
      throw new RuntimeException("Unable to locate session key for server " + vcServerGuid);
   }

   /**
    * Builds the whole JSON in memory before writing anything to the response, so a generator
    * failure leaves the response unwritten and becomes a ServletException. For example,
    * FAIL_UNAUTHORIZED_USER gives {"response":{"statusCode":5004,"message":"User not authorized
    * for file upload","file-id":""}}.
    */
   private static void sendResponse(final HttpServletResponse response, final ResponseStatusCodes statusCode, final String vumFileId, final String sessionKey)
         throws ServletException {
      response.setContentType("application/json");

      // Encrypt the file id
      String fileId = vumFileId;
      // Failure paths pass an empty id, which is written as "" without encryption.
      if (!vumFileId.isEmpty()) {
         fileId = new CryptoHelper().encrypt(vumFileId, sessionKey);
      }

      try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
            JsonGenerator jGenerator = new JsonFactory().createGenerator(stream, JsonEncoding.UTF8)) {
         jGenerator.writeStartObject();
         jGenerator.writeFieldName("response");
         jGenerator.writeStartObject();
         jGenerator.writeNumberField("statusCode", statusCode.getValue());
         jGenerator.writeStringField("message", statusCode.getDescription());
         jGenerator.writeStringField("file-id", fileId);
         jGenerator.writeEndObject();
         jGenerator.writeEndObject();
         jGenerator.flush();

         stream.flush();
         response.getOutputStream().write(stream.toByteArray());
      } catch (IOException ex) {
         LOG.error("Unable to build up return response", ex);
         throw new ServletException("Unable to build up return response", ex);
      }

   }

   private static void sendResponse(final HttpServletResponse response, final ResponseStatusCodes statusCode) throws ServletException {
      sendResponse(response, statusCode, "", "");
   }
}
