package com.vmware.vum.fileupload.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Facade over Http clients that takes care of the VUM server communication.
 */
public class VumServerFileUploadClient {

   /** Logger for tracing. */
   private static final Log _logger =
                               LogFactory.getLog(VumServerFileUploadClient.class);

   /** VUM server login sub-url. */
   private static String LOGIN_SUB_URL = "login";
   /** VUM server upload sub-url. */
   private static String UPLOAD_SUB_URL = "upload";

   /**
    * The VUM server file upload extension info - base url for the VUM
    *  fileupload servlet and thumbprint of the vum server.
    */
   private VumServerFileUploadExtensionInfo _extInfo;
   
   /** 
    * Http client used to the vum file upload servlet. 
    */
   private CloseableHttpClient _httpClient;

   /**
    * Creates a new VumServerFileUploadClient.
    * 
    * @param extInfo The VUM server file upload extension info.
    *  
    */
   public VumServerFileUploadClient(VumServerFileUploadExtensionInfo extInfo) {
      // _extInfo must be assigned before createClient runs, because building the TLS setup reads
      // the server thumbprint from it.
      _extInfo = extInfo;
      // One HTTP client is built per instance and reused for login and for every upload.
      createClient();
   }

   /**
    * Logins in the VUM server file upload servlet.
    * 
    * @param userName the user name for the VUM server file upload servlet.
    * @param vcSessionId the VC session id.
    * 
    * @return The vum response with new session cookie.
    * */
   public VumServerFileUploadResponse login(String userName, String vcSessionId) {
      HttpPost httpPost = getLoginPost(userName, vcSessionId);
      return executeRequest(httpPost);
   }
   
   /**
    * Uploads to the VUM server the specified inputStream. 
    *
    * @param fileUploadSessionCookie session cookie for the VUM fileupload servlet.
    * @param requestContentType media type header. 
    * @param unputStream the data to upload.
    * 
    * @return The vum response.
    * */
   public VumServerFileUploadResponse upload(String fileUploadSessionCookie,
                                             String requestContentType,
                                             InputStream unputStream) { 
      HttpPost httpPost = getUploadPost(fileUploadSessionCookie, 
                                        requestContentType, 
                                        unputStream);
      return executeRequest(httpPost);
   }
   
   /**
    * Sends the request and always returns a response object, never throwing to the caller. When
    * execution fails, the null response is parsed into FAIL_UNKNOWN_USER.
    */
   private VumServerFileUploadResponse executeRequest(HttpPost httpPost) {
      CloseableHttpResponse httpResponse = null;
      VumServerFileUploadResponse vumResponse = null;
      try {   
         // execute the request
         httpResponse = _httpClient.execute(httpPost);     
      } catch (ClientProtocolException cpEx) {
         _logger.error("VumFileUpload: Exception executing http request - ", cpEx);   
      } catch (IOException ioEx) {
         _logger.error("VumFileUpload: Exception executing http request - ", ioEx);   
      }
      
      // Parse before closing: the XML body is read from the response's content stream, and close
      // releases that stream.
      vumResponse = parseHttpResponse(httpResponse);
      
      // close the Http response
      if (httpResponse != null) {
         try {
            httpResponse.close();
         } catch (IOException ioEx) {
            _logger.error("VumFileUpload: Exception closing http response - ", ioEx);            
         }
      }
      
      return vumResponse;
   }
   
   /**
    * Creates the httpClient for communication with the VUM file upload servlet.
    */
   private void createClient() {
      SSLConnectionSocketFactory sslsf = getSSLSocketFactory();
      _httpClient = 
              HttpClientBuilder.create().setSSLSocketFactory(sslsf).build();
   } 
   
   /**
    * Creates a custom socket factory for TLS/SSL connections used to 
    *  establish connection with the VUM file upload servlet. 
    * 
    * @return custom layered socket factory.
    */
   private SSLConnectionSocketFactory getSSLSocketFactory() {
      SSLConnectionSocketFactory sslSocketFactory = null;
      try {
         KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
         // Create a TrustStrategy that: trust the server if the thumbprint 
         //  of its leaf certificate is matching the known vum server thumbprint. 
         SSLContext sslcontext = SSLContexts.custom()
               .loadTrustMaterial(
                  trustStore, 
                  new ThumbprintTrustStrategy(_extInfo.serverThumbprint))
               .build();
         sslSocketFactory = new SSLConnectionSocketFactory(sslcontext,
                       SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER); 
      } catch (Exception ex) {
         _logger.error(
            "VumFileUpload: " +
            "Exception creating layered socket factory for TLS/SSL connections - ", ex);
      }
      return sslSocketFactory;
   }

   /**
    * Constructs the POST request for the VUM server file upload login.
    * 
    * @param userName the user for which login
    * @param vcSessionId the sessionId of the VC backend
    * 
    * @return the created HTTP POST
    */
   private HttpPost getLoginPost(String userName, String vcSessionId)
   {
      // Plain concatenation, so the base url must end with a separator. A base ending in
      // "/fileupload/" yields "/fileupload/login".
      String fileUploadLoginUrl = _extInfo.url + LOGIN_SUB_URL;
      HttpPost httpPost = new HttpPost(fileUploadLoginUrl);
      httpPost.setHeader(
         "Content-Type",
         "application/x-www-form-urlencoded");
      // Form UrlEncoded key=value pairs separated by &
      StringBuilder builder = new StringBuilder();
      // Values are form-encoded as UTF-8. With user "u1" and session "s1", the body is
      // "username=u1&sessionid=s1", sent as UTF-8 bytes.
      builder.append(new StringBuilder("username=").append(formEncode(userName))
         .toString());
      builder.append(new StringBuilder("&sessionid=")
         .append(formEncode(vcSessionId)).toString());
      byte[] postData = builder.toString().getBytes(StandardCharsets.UTF_8);
      httpPost.setEntity(new ByteArrayEntity(postData));
      return httpPost;
   }

   /**
    * Encodes a value for an application/x-www-form-urlencoded body.
    */
   private static String formEncode(String value) {
      try {
         return URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException ueEx) {
         throw new IllegalStateException(ueEx);
      }
   }

   /**
    * Constructs the POST request for the VUM server file upload.
    * 
    * @param fileUploadSessionCookie A session cookie if logged in already
    * @param requestContentType the media type
    * @param unputStream The data which would be uploaded.
    * 
    * @return the created HTTP POST
    */
   private HttpPost getUploadPost(String fileUploadSessionCookie, 
                                  String requestContentType,
                                  InputStream unputStream)
   {
      // Same concatenation rule as login: a base ending in "/fileupload/" yields
      // "/fileupload/upload".
      String fileUploadLoginUrl = _extInfo.url + UPLOAD_SUB_URL;
      HttpPost httpPost = new HttpPost(fileUploadLoginUrl);
      // Expects the cookie text itself. The login response holds a Header object, so callers pass
      // its value.
      httpPost.setHeader("Cookie", fileUploadSessionCookie);
      httpPost.setHeader("Content-Type", requestContentType);
      InputStreamEntity ise = null;     
      // The stream is only read when the request executes, so it must stay open until upload
      // returns.
      ise = new InputStreamEntity(unputStream);     
      // The length is not known up front, so the body is sent with chunked transfer encoding.
      ise.setChunked(true);
      httpPost.setEntity(ise);
      return httpPost;
   }

   /**
    * Parses an HTTP response from the VUM server file upload servlet.
    * 
    * @param httpResponse The HTTP response
    * 
    * @return the VUM server's response
    */
   private VumServerFileUploadResponse parseHttpResponse(CloseableHttpResponse httpResponse)
   {
      // Any failure to get or parse a response is reported as FAIL_UNKNOWN_USER. fileId and
      // sessionCoockie stay null when the response lacks them.
      VumServerFileUploadResponse vumResponse = new VumServerFileUploadResponse();
      // no response when the request itself failed
      if (httpResponse == null) {
         vumResponse.statusCode = VumResponseStatusCode.FAIL_UNKNOWN_USER;
         return vumResponse;
      }
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // do not resolve external entities from the server response
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setExpandEntityReferences(false);
         DocumentBuilder db = dbf.newDocumentBuilder();
         // Only the first statusCode element is read, and its text must parse as an int.
         Document doc = db.parse(httpResponse.getEntity().getContent());
         // get the status code of the response
         String statusCode = doc.getElementsByTagName(
            "statusCode")
            .item(0).getTextContent();
         vumResponse.statusCode = 
                         VumResponseStatusCode.fromValue(Integer.parseInt(statusCode));
         
         // get the id for the uploaded VUM server file.
         // if the file id is not present, null will be set as vum response file id.
         NodeList uploadedFileIds = doc.getElementsByTagName("file-id");
         if (uploadedFileIds != null && uploadedFileIds.getLength() > 0) {
            vumResponse.fileId = uploadedFileIds.item(0).getTextContent();
         }
         
         // get the VUM session cookie from the Set-Cookie header.
         // this is the session cookie that will be used for the subsequent upload call to the VUM fileupload servlet.
         Header sessionHeader = httpResponse.getFirstHeader("Set-Cookie");
         if (sessionHeader != null) {
            vumResponse.sessionCoockie = sessionHeader;
         }
      } catch (SAXException saxEx) {   
         _logger.error("VumFileUpload: Exception parsing vum server http response - ", saxEx);
         vumResponse.statusCode = VumResponseStatusCode.FAIL_UNKNOWN_USER;
      } catch (ParserConfigurationException pcEx) {
         _logger.error("VumFileUpload: Exception parsing vum server http response - ", pcEx);
         vumResponse.statusCode = VumResponseStatusCode.FAIL_UNKNOWN_USER;   
      } catch (IOException ioEx) {
         _logger.error("VumFileUpload: Exception parsing vum server http response - ", ioEx);
         vumResponse.statusCode = VumResponseStatusCode.FAIL_UNKNOWN_USER;           
      }
      
      return vumResponse;
   }
}
