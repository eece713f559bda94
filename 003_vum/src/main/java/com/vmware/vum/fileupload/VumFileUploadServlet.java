/*
 * Accepts file uploads by POST and relays them to the Update Manager server tied to a vCenter
 * instance. The vCenter GUID is read from the request URI and resolved to a VcService. The current
 * user's session name and key are used to log in to the upload endpoint. The request body is then
 * streamed across with its Content-Type, using the session cookie from that login. Every outcome,
 * success or failure, is written back as a small XML document carrying a status code, a localized
 * message and a file id.
 */
package com.vmware.vum.fileupload;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vum.fileupload.impl.VcServiceHelper;
import com.vmware.vum.fileupload.impl.VumResponseHelper;
import com.vmware.vum.fileupload.impl.VumResponseStatusCode;
import com.vmware.vum.fileupload.impl.VumServerFileUploadClient;
import com.vmware.vum.fileupload.impl.VumServerFileUploadExtensionInfo;
import com.vmware.vum.fileupload.impl.VumServerFileUploadResponse;
import com.vmware.vum.util.VumUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles upload requests by forwarding straight
 * to Update Manager's server side handlers for upload
 *
 */
public class VumFileUploadServlet extends HttpServlet {

   private static final Log _logger = LogFactory.getLog(VumFileUploadServlet.class);

   /**
    * Everything after the first occurrence of this marker in the request URI is taken as the GUID.
    */
   private static final String VC_GUID_PARAM_PATTERN = "/vcGuid=";

   /**
    * Applied only when an unexpected exception is caught. The other failure paths leave the HTTP
    * status unset and report the error in the XML body alone.
    */
   private static final int INTRNAL_SERVER_ERROR_CODE = 500;


   /**
    * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
    */
   @Override
   public void doGet(HttpServletRequest request,
                     HttpServletResponse response) throws ServletException,
                                                  IOException {
      _logger.warn("VumFileUpload: doGet Called on fileuploadservlet, erroring out");
      // GET carries no file body to relay, so it is always answered with an invalid-parameters
      // status.
      sendResponse(response, null, VumResponseStatusCode.FAIL_INVALID_PARAMETERS_USER);
   }

   /**
    * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
    */
   @Override
   public void doPost(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
                                                   IOException {
      try {
         _logger.debug("VumFileUpload: doPost...");

         // Null here means the URI lacks the marker; a URI ending right at the marker yields an
         // empty string instead, which passes this check.
         String vcServerGuid = getVcGuidFromRequest(request);
         if (vcServerGuid == null) {
            _logger.error("VumFileUpload: vcServerGuid not found");
            sendResponse(response, null, VumResponseStatusCode.FAIL_INVALID_PARAMETERS_USER);
            return;
         }
         _logger.debug("VumFileUpload: vcServerGuid extracted");

         VcService vumVcService = VcServiceHelper.getVcService(vcServerGuid);

         if (vumVcService == null) {
            _logger.error("VumFileUpload: VC service not found by specified vc server guid - " + vcServerGuid);
            sendResponse(response, 
                    VumUtil.getLocalizedString("fileupload.error.unknown"), 
                    VumResponseStatusCode.FAIL_INVALID_PARAMETERS_USER);
            return;
         }
         _logger.debug("VumFileUpload: vumVcService found");

         VumServerFileUploadExtensionInfo vumFileUploadInfo = VcServiceHelper.getVumExtensionFileUploadInfo(vumVcService);

         // The caller's existing vCenter session user name and key double as credentials for the
         // upload server.
         UserSession userSession = vumVcService.getConnectionInfo().getUserSession();

         VumServerFileUploadClient fileUploadClient = new VumServerFileUploadClient(vumFileUploadInfo);

         // Login must come first because the upload call needs the session cookie this response
         // returns.
         VumServerFileUploadResponse loginResponse = fileUploadClient.login(userSession.getUserName(), userSession.getKey());

         // The server's own failure code is passed through, prefixed with a localized login-failed
         // text.
         if (!VumResponseStatusCode.SUCCESS.equals(loginResponse.statusCode)) {
            sendResponse(response,
                    VumUtil.getLocalizedString("fileupload.error.loginFailed"),
                    loginResponse.statusCode);

            return;
         }
         _logger.debug("VumFileUpload: login successful");

         // The raw input stream is forwarded unread, together with the client's Content-Type, so
         // the server parses the body exactly as the client encoded it.
         VumServerFileUploadResponse uploadResponse =
                 fileUploadClient.upload(
                         loginResponse.sessionCoockie.getValue(),
                         request.getHeader("Content-Type"),
                         request.getInputStream());

         if (!VumResponseStatusCode.SUCCESS.equals(uploadResponse.statusCode)) {
            sendResponse(response,
                    VumUtil.getLocalizedString("fileupload.error.transferFailed"),
                    uploadResponse.statusCode);
            return;
         }
         _logger.debug("VumFileUpload: upload successful");
         // This is the only path that returns a real file id; all others send an empty one.
         sendResponse(response, null, uploadResponse.statusCode, uploadResponse.fileId);

      } catch (Exception ex) {
         _logger.error("VumFileUpload: Unexpected exception uploading file - ", ex);
         // The status is set before the body is written, because writing output can commit the
         // response and a later status change would then have no effect.
         response.setStatus(INTRNAL_SERVER_ERROR_CODE);
         sendResponse(response, null, VumResponseStatusCode.FAIL_UNKNOWN_USER);
      }
   }

   /**
    * Example: URI "/ui/upload/vcGuid=abc/def" yields "abc/def". getRequestURI excludes the query
    * string, so the marker must appear in the path.
    */
   private static String getVcGuidFromRequest(final HttpServletRequest request) {

      String vcServerGuid = null;
      String requestUrl = request.getRequestURI();
      int vcGuidIndex = requestUrl.indexOf(VC_GUID_PARAM_PATTERN);

      if (vcGuidIndex != -1) {
         vcServerGuid = requestUrl.substring(vcGuidIndex
             + VC_GUID_PARAM_PATTERN.length());
      }

      return vcServerGuid;
   }

   private static void sendResponse(final HttpServletResponse response,
                                    String messagePrefix,
                                    final VumResponseStatusCode statusCode,
                                    final String vumFileId)
   {
      try {
          // Getting a localized user message for status code and preppending its prefix, if any.
          String localizedMessage =  VumResponseHelper.getLocalizedResponseMsgByStatusCode(statusCode);
          // A null prefix is turned into "" so the concatenation below does not produce the text
          // "null".
          messagePrefix = StringUtil.isNullOrEmpty(messagePrefix) ? "" : messagePrefix;
          String message = messagePrefix + localizedMessage;

          // Arguments are inserted by position: status value, message, file id. The finished XML
          // is encoded as UTF-8 bytes to match the written declaration.
          byte[] data  = String.format( "<?xml version=\"1.0\" ?>" +
             "<response>" +
                "<statusCode>%1$s</statusCode>" +
                "<message>%2$s</message>" +
                "<file-id>%3$s</file-id>" +
             "</response>", statusCode.getValue(), message, vumFileId)
             .getBytes(StandardCharsets.UTF_8);

         response.getOutputStream().write(data);

      } catch (Exception ignored) {
         // Failures while writing the response are ignored.
      }
   }

   private static void sendResponse(final HttpServletResponse response,
                                    final String messagePrefix,
                                    final VumResponseStatusCode statusCode)
   {
      // The file-id element is sent empty in every response except a successful upload.
      sendResponse(response, messagePrefix, statusCode, "");
   }
}
