/*
 * Relays a file to an upload endpoint in two HTTP POSTs: a form-encoded login, then a multipart
 * upload that carries the session cookie. The constructor builds one HTTP client, reused by both
 * calls, whose TLS trust comes either from a single certificate thumbprint or from a supplied
 * keystore, as the held FileUploadInfo decides. login and upload each build a request, run it
 * through executeRequest, and read the XML reply into a FileUploadResponse. The caller calls login
 * first and passes the value of its Set-Cookie header to upload. Send and parse failures come back
 * as a response with FAIL_UNKNOWN_USER rather than as exceptions.
 */
package com.vmware.vum.client.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for uplading data to VUM
 */
public class FileUploadClient {

   private static final Log LOG = LogFactory.getLog(FileUploadClient.class);


   /**
    * Names of the multipart parts; file-size and file-type are the same strings the servlet reads
    * as incoming header names.
    */
   private static final String FILE_DATA = "file-data";
   private static final String FILE_TYPE = "file-type";
   private static final String FILE_SIZE = "file-size";

   /**
    * Set once in the constructor and read by every request builder for addresses, credentials,
    * file metadata and trust settings.
    */
   private FileUploadInfo uploadInfo;
   /**
    * One client serves both login and upload.
    */
   private CloseableHttpClient client;

   /**
    * createClient reads uploadInfo, so the field must be assigned first; an SSL setup failure
    * escapes from here as a RuntimeException.
    */
   public FileUploadClient(final FileUploadInfo info) {
      this.uploadInfo = info;
      createClient();
   }

   /**
    * Sends the user name and vCenter session id to the login address; a successful reply carries
    * the session in its Set-Cookie header.
    */
   public FileUploadResponse login() {
      String userName = uploadInfo.getUserName();
      String vcSessionId = uploadInfo.getSessionId();
      HttpPost httpPost = getLoginPost(userName, vcSessionId);
      return executeRequest(httpPost);
   }

   /**
    * sessionCookie is sent verbatim as the Cookie header, and the stream becomes the file-data
    * part.
    */
   public FileUploadResponse upload(final String sessionCookie, InputStream inputStream) {
      HttpPost httpPost = getUploadPost(sessionCookie, inputStream);
      return executeRequest(httpPost);
   }

   /**
    * The body must be parsed inside the try-with-resources block, because the response is closed
    * when it ends. A transport IOException is reported with the same FAIL_UNKNOWN_USER code used
    * for unreadable replies.
    */
   private FileUploadResponse executeRequest(HttpPost httpPost) {
      try (CloseableHttpResponse httpResponse = client.execute(httpPost)) {
         return parseHttpResponse(httpResponse);
      } catch (IOException ex) {
         LOG.error("Error while executing HTTP request", ex);
         return FileUploadResponse.createWith(ResponseStatusCodes.FAIL_UNKNOWN_USER);
      }
   }

   private void createClient() {
      SSLConnectionSocketFactory sslsf = getSSLSocketFactory();
      client = HttpClientBuilder.create().setSSLSocketFactory(sslsf).build();
   }

   private SSLConnectionSocketFactory getSSLSocketFactory() {
      SSLConnectionSocketFactory sslSocketFactory = null;
      try {
         KeyStore trustStore = uploadInfo.getTrustedKeystore();
         // Thumbprint mode: the strategy decides on each server chain, a chain it accepts is taken
         // without further checks, and any host name is accepted.
         if (uploadInfo.shouldTrustThumbprint()) {
            SSLContextBuilder builder = SSLContexts
                  .custom()
                  .loadTrustMaterial(KeyStore.getInstance(KeyStore.getDefaultType()),
                        new ThumbprintTrustStrategy(uploadInfo.getTrustedThumbprint()));
            SSLContext sslcontext = builder.build();
            sslSocketFactory = new SSLConnectionSocketFactory(sslcontext,
                  SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
         } else {
            // Keystore mode: the server chain must validate against the supplied trust store, and
            // the host name must match the certificate under browser-compatible rules.
            SSLContextBuilder builder = SSLContexts.custom().loadTrustMaterial(trustStore);
            SSLContext sslcontext = builder.build();
            sslSocketFactory = new SSLConnectionSocketFactory(sslcontext,
                  SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
         }
         return sslSocketFactory;
      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
         LOG.error("Unable to create SSL configuration ", e);
         throw new RuntimeException("Unable to create SSL configuration ", e);
      }
   }

   /**
    * Values are form-encoded as UTF-8. For example, user "u1" and session "s1"
    * give the body "username=u1&sessionid=s1".
    */
   private HttpPost getLoginPost(final String userName, final String vcSessionId) {
      String fileUploadLoginUrl = uploadInfo.getLoginAddress();
      HttpPost httpPost = new HttpPost(fileUploadLoginUrl);
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

      StringBuilder builder = new StringBuilder();
      // Each value is percent-encoded so that an & or = inside it cannot split fields; for
      // example, user "a&b c" becomes "a%26b+c".
      builder.append("username=" + formEncode(userName));
      builder.append("&sessionid=" + formEncode(vcSessionId));

      byte[] postData = builder.toString().getBytes(StandardCharsets.UTF_8);

      httpPost.setEntity(new ByteArrayEntity(postData));
      return httpPost;
   }

   /**
    * UTF-8 is always available, so the checked exception cannot really occur and is rethrown
    * unchecked.
    */
   private static String formEncode(final String value) {
      try {
         return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Builds the parts in the order file-size, file-type, file-data, with the binary part labelled
    * by the file name; lax mode selects browser-compatible multipart formatting.
    */
   private HttpPost getUploadPost(final String cookie, final InputStream inputStream) {
      String fileUploadUrl = uploadInfo.getUploadAddress();
      HttpPost httpPost = new HttpPost(fileUploadUrl);

      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      builder.addTextBody(FILE_SIZE, uploadInfo.getFileSize(), ContentType.TEXT_PLAIN);
      builder.addTextBody(FILE_TYPE, uploadInfo.getFileType(), ContentType.TEXT_PLAIN);
      builder.addBinaryBody(FILE_DATA, inputStream, ContentType.APPLICATION_OCTET_STREAM, uploadInfo.getFileName());
      builder.setLaxMode();

      HttpEntity multipart = builder.build();

      // The login session reaches the upload endpoint only through this header.
      httpPost.setHeader("Cookie", cookie);
      httpPost.setEntity(multipart);

      return httpPost;
   }

   private FileUploadResponse parseHttpResponse(CloseableHttpResponse httpResponse) {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

         // With DOCTYPE declarations refused and external DTDs and entities off, the reply cannot
         // pull in outside content while it is parsed; a body with a DOCTYPE fails with
         // SAXException and ends as FAIL_UNKNOWN_USER.
         dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
         dbf.setFeature(LOAD_EXTERNAL_DTD, false);
         dbf.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
         dbf.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);

         DocumentBuilder db = dbf.newDocumentBuilder();
         HttpEntity entity = httpResponse.getEntity();
         if (entity == null) {
            LOG.error("Error parsing response : no body");
            return FileUploadResponse.createWith(ResponseStatusCodes.FAIL_UNKNOWN_USER);
         }
         Document doc = db.parse(entity.getContent());
         NodeList statusCodes = doc.getElementsByTagName("statusCode");
         if (statusCodes.getLength() == 0) {
            LOG.error("Error parsing response : no statusCode");
            return FileUploadResponse.createWith(ResponseStatusCodes.FAIL_UNKNOWN_USER);
         }
         // The text is trimmed before parsing. A non-numeric value throws NumberFormatException,
         // which is caught below, and a number with no constant maps to FAIL_UNKNOWN_USER inside
         // fromValue.
         String statusCode = statusCodes.item(0).getTextContent().trim();
         ResponseStatusCodes code = ResponseStatusCodes.fromValue(Integer.parseInt(statusCode));

         NodeList uploadedFileIds = doc.getElementsByTagName("file-id");

         String fileId = "invalid-file";
         if (uploadedFileIds != null && uploadedFileIds.getLength() > 0) {
            // Unlike the status code, the file id is taken without trimming.
            fileId = uploadedFileIds.item(0).getTextContent();
         }

         // This is null when the reply sets no cookie.
         Header cookie = httpResponse.getFirstHeader("Set-Cookie");
         return FileUploadResponse.createWith(cookie, code, fileId);
      } catch (SAXException | ParserConfigurationException | IOException | NumberFormatException ex) {
         LOG.error("Error parsing response : " + ex.getMessage(), ex);
         return FileUploadResponse.createWith(ResponseStatusCodes.FAIL_UNKNOWN_USER);
      }
   }

   /**
    * Trusts a chain only when its first (leaf) certificate has a SHA-1 hex digest equal to the
    * configured thumbprint.
    */
   private static final class ThumbprintTrustStrategy implements TrustStrategy {

      /**
       * Stored with colons removed, so "AB:CD:.." and "abcd.." both match, since case is ignored
       * when comparing.
       */
      private final String trustedThumbprint;

      private ThumbprintTrustStrategy(final String trustedThumbprint) {
         this.trustedThumbprint = trustedThumbprint.replace(":", "");
      }

      @Override
      public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         // A null or empty chain is never trusted.
         if (chain == null || chain.length == 0) {
            return false;
         }

         // shaHex gives 40 lowercase hex characters of the SHA-1 of the certificate's DER
         // encoding.
         final String certThumbprint = DigestUtils.shaHex(chain[0].getEncoded());
         return certThumbprint.equalsIgnoreCase(trustedThumbprint);
      }
   }

   //XML external entity (XXE) prevention
   private static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
   private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
   private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
   private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
}
