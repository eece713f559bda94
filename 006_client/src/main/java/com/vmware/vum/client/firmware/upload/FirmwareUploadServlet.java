/*
 * Receives a multipart file upload for a cluster, hashes it with SHA-1 and forwards the file body
 * to the vSAN health upload path of the vCenter that owns the cluster, with the checksum as the
 * last path segment. doPost drives the flow: it checks the clusterUri parameter, takes the first
 * file part, computes the checksum, matches the URI's trailing GUID to a server in the user
 * session, then posts with that server's session cookie over TLS using the keystore service's
 * trust material. Every POST outcome is reported through sendResponse as a JSON envelope. When
 * installVib is true and the upload returned 200, the firmware service is asked to install the
 * vendor tool for the cluster. The Spring fields are filled in init, so they can be used only
 * after the container has called it.
 */
package com.vmware.vum.client.firmware.upload;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vum.client.KeystoreService;
import com.vmware.vum.client.firmware.FirmwareService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet implementation class FirmwareUploadServlet.
 */
public class FirmwareUploadServlet extends HttpServlet {

   /**
    * Read buffer size for hashing, 8192 bytes.
    */
   private static final int BYTE_ARRAY_LENGTH = 8 * 1024;
   /**
    * The checksum is appended directly after the trailing slash.
    */
   private static final String VSAN_HEALTH_UPLOAD_PATH = "/vsanHealth/health/upload/";
   private static final String CLUSTER_URI_PARAM = "clusterUri";
   private static final String INSTALL_VIB_PARAM = "installVib";
   private static final Log LOG = LogFactory.getLog(FirmwareUploadServlet.class);

   /**
    * Filled by autowireBean in init, not by the servlet container.
    */
   @Autowired
   public KeystoreService keystoreService;

   @Autowired
   public UserSessionService sessionService;

   @Autowired
   public FirmwareService firmwareService;

   @Override
   public void init() throws ServletException {
      super.init();
      // The container, not Spring, creates this servlet, so the web application's bean factory
      // injects the @Autowired fields here; without this step they stay null and doPost fails.
      final WebApplicationContext context = WebApplicationContextUtils
            .getWebApplicationContext(getServletContext());
      final AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
      factory.autowireBean(this);
   }

   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      LOG.warn("Get requests are not supported.");
      // GET gets status 404 and a plain-text body rather than the JSON envelope used for POST.
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      response.setContentType("text/plain");
      try (final PrintWriter printWriter = response.getWriter()) {
         printWriter.print("GET requests not supported.");
      }
   }

   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      final String clusterUri = request.getParameter(CLUSTER_URI_PARAM);
      // Boolean.valueOf yields true only for "true" in any case; a missing parameter yields false.
      final boolean installVib = Boolean.valueOf(request.getParameter(INSTALL_VIB_PARAM));
      if (clusterUri == null || clusterUri.isEmpty()) {
         // An absent or empty URI stops processing before the multipart body is parsed.
         sendResponse(response, "Invalid cluster uri", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      final FileItem item;
      try {
         item = getFileItem(request);
      } catch (FileUploadException ex) {
         LOG.error("Failed parsing the request", ex);
         sendResponse(response, ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      final String checksum;
      try (final InputStream checksumInput = item.getInputStream()) {
         // getChecksum has already written its own error response when it returns null, so the
         // caller only needs to return.
         checksum = getChecksum(checksumInput, response);
      }
      if (checksum == null) {
         return;
      }

      final ServerInfo serverInfo;
      try {
         serverInfo = getVCenterInfo(clusterUri);
      } catch (IllegalStateException e) {
         sendResponse(response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      final String uploadUrl = buildUploadUrl(serverInfo);

      // The 40-character hex checksum becomes the last path segment of the upload URL.
      URL url = new URL(uploadUrl + checksum);
      HttpPost httpPost = new HttpPost(url.toString());
      // The vCenter session cookie taken from the user session authenticates the forwarded
      // request.
      String cook = String.format("vmware_soap_session=%s; Path=/; HttpOnly; Secure;",
            serverInfo.sessionCookie);
      httpPost.setHeader("Cookie", cook);
      httpPost.setHeader("Content-Type", request.getHeader("Content-Type"));
      // A new stream is opened because the checksum pass read the first one to its end.
      final InputStreamEntity ise = new InputStreamEntity(item.getInputStream());
      ise.setChunked(true);
      // InputStreamEntity is not repeatable, so BufferedHttpEntity reads the whole file into
      // memory before the request is sent.
      final BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(ise);
      httpPost.setEntity(bufferedHttpEntity);
      final HttpResponse uploadResponse = executeRequest(httpPost);
      // executeRequest returns null on any exception, including a failure to set up SSL.
      if (uploadResponse == null) {
         sendResponse(response, "Failed to upload file", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }
      int responseCode = uploadResponse.getStatusLine().getStatusCode();
      final HttpEntity entity = uploadResponse.getEntity();
      String responseMessage;
      try {
         responseMessage = EntityUtils.toString(entity);
      } catch (IOException ex) {
         LOG.error("Exception converting upload result response - ", ex);
         responseMessage = "Failed parsing the upload file response";
      }

      // Any status other than 200 is passed back with the remote body as the message.
      if (responseCode != HttpServletResponse.SC_OK) {
         LOG.error(String
               .format("HTTP POST to url: %s failed with status code: %s and response message: %s",
                     url, responseCode, responseMessage));
         sendResponse(response, responseMessage, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      if (installVib) {
         // The checksum is passed as the second argument; the returned OperationResult is not
         // inspected, so OK follows whatever the install does.
         firmwareService.installVendorTool(clusterUri, checksum);
      }

      sendResponse(response, "OK", HttpServletResponse.SC_OK);
   }

   /**
    * Matches the GUID case-insensitively against the session's servers and returns the first hit.
    * For a URI ending in ":vc:ABC123" the GUID is "ABC123", which also matches "abc123"; a URI
    * with no ':' gives index -1, so the whole URI is compared.
    */
   private ServerInfo getVCenterInfo(String objectUri) {
      // The vCenter GUID is the last ':'-separated segment of the object URI
      final int lastIndex = objectUri.lastIndexOf(':');
      final String vcGuid = objectUri.substring(lastIndex + 1);

      for (ServerInfo info : sessionService.getUserSession().serversInfo) {
         if (vcGuid.equalsIgnoreCase(info.serviceGuid)) {
            return info;
         }
      }

      // doPost catches this and turns a missing server into an error response.
      throw new IllegalStateException("Server info not found for " + objectUri);
   }

   /**
    * Keeps only protocol, host and port from serviceUrl; when the URL has no port, getPort gives
    * -1 and the rebuilt URL omits the port, so the protocol default applies.
    */
   private String buildUploadUrl(ServerInfo serverInfo) throws MalformedURLException {
      final URL vcUrl = new URL(serverInfo.serviceUrl);
      return new URL(vcUrl.getProtocol(), vcUrl.getHost(), vcUrl.getPort(), VSAN_HEALTH_UPLOAD_PATH).toString();
   }

   /**
    * Builds a new client for each call; client and response are closed on leaving the try, yet the
    * returned object's status line and buffered entity stay readable. Any exception is logged and
    * results in null.
    */
   private HttpResponse executeRequest(HttpPost httpPost) {
      CloseableHttpResponse httpResponse = null;
      try {
         final SSLConnectionSocketFactory sslsf = getSSLSocketFactory();
         try (final CloseableHttpClient httpClient = HttpClientBuilder.create()
               .setSSLSocketFactory(sslsf)
               .build();
              final CloseableHttpResponse executed = httpClient.execute(httpPost)) {
            // The body is buffered so it stays readable after the client and response are closed.
            final HttpEntity responseEntity = executed.getEntity();
            if (responseEntity != null) {
               executed.setEntity(new BufferedHttpEntity(responseEntity));
            }
            httpResponse = executed;
         }
      } catch (Exception ex) {
         LOG.error("Exception executing http request - ", ex);
      }

      return httpResponse;
   }

   private void sendResponse(HttpServletResponse response, String message, int status)
         throws IOException {
      // The HTTP status is always 200; the status argument goes only into the JSON statusCode
      // field, for example {"response":{"ok":200,"statusCode":500,"message":"Invalid cluster
      // uri"}}.
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json");

      try (final ByteArrayOutputStream stream = new ByteArrayOutputStream();
           final JsonGenerator jGenerator = (new JsonFactory()).createGenerator(stream,
                 JsonEncoding.UTF8)) {
         jGenerator.writeStartObject();
         jGenerator.writeFieldName("response");
         jGenerator.writeStartObject();
         jGenerator.writeNumberField("ok", HttpServletResponse.SC_OK);
         jGenerator.writeNumberField("statusCode", status);
         jGenerator.writeStringField("message", message);
         jGenerator.writeEndObject();
         jGenerator.writeEndObject();
         // Flushing pushes the generator's buffered output into the byte stream before toByteArray
         // copies it.
         jGenerator.flush();
         stream.flush();
         // The JSON is built fully in memory and then written in one call.
         response.getOutputStream().write(stream.toByteArray());
      }
   }

   /**
    * Parses the multipart body into disk-backed items kept in the container's temp directory and
    * returns the first part that is not a form field; later file parts are ignored, and a body
    * with no file part raises FileUploadException.
    */
   private FileItem getFileItem(HttpServletRequest request) throws FileUploadException {
      final DiskFileItemFactory factory = new DiskFileItemFactory();
      ServletContext servletContext = this.getServletConfig().getServletContext();
      File repository = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
      factory.setRepository(repository);
      final ServletFileUpload upload = new ServletFileUpload(factory);
      final List<FileItem> parseRequest = upload.parseRequest(request);
      final Optional<FileItem> result = parseRequest.stream().filter(item -> !item.isFormField()).findFirst();
      if (!result.isPresent()) {
         throw new FileUploadException("Failed to parse request");
      }

      return result.get();
   }

   /**
    * Hashes the stream to its end and formats each of the 20 digest bytes as two lowercase hex
    * digits, giving 40 characters; byte 0x0A becomes "0a" and byte -1 becomes "ff". On failure it
    * sends an error response and returns null.
    */
   private String getChecksum(InputStream input, HttpServletResponse response)
         throws IOException {
      String result = null;
      try {
         final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
         byte[] buffer = new byte[BYTE_ARRAY_LENGTH];
         // read returns -1 at end of stream and may fill less than the buffer, so only len bytes
         // are hashed each round.
         int len = input.read(buffer);
         while (len != -1) {
            sha1.update(buffer, 0, len);
            len = input.read(buffer);
         }

         final StringBuilder builder = new StringBuilder();
         for (byte b : sha1.digest()) {
            builder.append(String.format("%02x", b));
         }

         result = builder.toString();
      } catch (IOException | NoSuchAlgorithmException ex) {
         LOG.error(ex);
         sendResponse(response, "Failed to calculate checksum", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }

      return result;
   }

   /**
    * Loads trust material from the keystore service into a new SSL context; any setup failure is
    * rethrown unchecked, and executeRequest catches it.
    */
   private SSLConnectionSocketFactory getSSLSocketFactory() {
      SSLConnectionSocketFactory sslSocketFactory = null;
      try {
         final KeyStore keyStore = keystoreService.getTrustedKeystore();
         final SSLContextBuilder builder = SSLContexts.custom().loadTrustMaterial(keyStore);
         final SSLContext sslcontext = builder.build();
         sslSocketFactory =
             new SSLConnectionSocketFactory(sslcontext,
                        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
         LOG.error("Unable to create SSL configuration ", e);
         throw new RuntimeException("Unable to create SSL configuration ", e);
      }

      return sslSocketFactory;
   }
}
