// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.uri;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds and reads references of the form urn:type:serverGuid[:value], the type URL-encoded.
 */
public class DefaultUriSchemeUtil {
   private static final String SCHEME = "urn";

   public static URI createUri(String type, String serverGuid) {
      return create(encode(type) + ":" + serverGuid);
   }

   public static URI createUri(String type, String serverGuid, String value) {
      return create(encode(type) + ":" + serverGuid + ":" + value);
   }

   /**
    * The type of a reference made by createUri.
    */
   public static String getType(URI reference) {
      return URLDecoder.decode(reference.getRawSchemeSpecificPart().split(":", 2)[0],
            StandardCharsets.UTF_8);
   }

   /**
    * The id segments of a reference made by createUri: the server guid, then the value if any.
    */
   public static String[] getIdSegments(URI reference) {
      String[] parts = reference.getRawSchemeSpecificPart().split(":", 3);
      return Arrays.copyOfRange(parts, 1, parts.length);
   }

   private static URI create(String schemeSpecificPart) {
      return URI.create(SCHEME + ":" + schemeSpecificPart);
   }

   private static String encode(String type) {
      return URLEncoder.encode(type, StandardCharsets.UTF_8);
   }
}
