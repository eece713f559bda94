package com.vmware.vum;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.net.URI;

/**
 * java representation of the typeref extensions defined for various VUM types.
 */
public class VumRefUtil {
   /**
    * Type strings are "vum:" plus a simple class name, for example BASELINE_TYPE is
    * "vum:Baseline".
    */
   public static final String VUM_SCHEME = "vum";
   public static final String VUM_SCHEME_PREFIX = VUM_SCHEME + ":";
   public static final String BASELINE_TYPE =
      VUM_SCHEME_PREFIX + "Baseline";
   public static final String BASELINE_GROUP_TYPE =
      VUM_SCHEME_PREFIX + "BaselineGroup";
   public static final String SOFTWARE_UPDATE_TYPE =
      VUM_SCHEME_PREFIX + "SoftwareUpdate";
   public static final String UPGRADE_RELEASE_TYPE =
      VUM_SCHEME_PREFIX + "UpgradeRelease";
   public static final String NOTIFICATION_TYPE =
      VUM_SCHEME_PREFIX + "Notification";
   
   /**
    * Create a new reference for the given class.
    * @param clazz
    * @param serverGuid
    * @return new reference.
    */ 
   public static URI newReference(final Class<?> clazz,
                                  final String serverGuid) {
      // The reference carries only the type and server GUID, with no value segment.
      final String type = toReferenceType(clazz);
      return DefaultUriSchemeUtil.createUri(type, serverGuid);
   }
   
   /**
    * Create a new reference for the given type and serverGuid.
    * 
    * @param referenceType - See the class's *_TYPE constants
    * @param serverGuid
    * @param value - this value is further type-specific, such as NotificationId
    *                for type Notification
    * @return new reference.
    */
   public static URI newReference(final String referenceType,
                                  final String serverGuid,
                                  final String value) {
      // A null or empty value yields a reference with no value segment, so getValue returns null
      // for it.
      if (StringUtil.isNullOrEmpty(value)) {
         return DefaultUriSchemeUtil.createUri(referenceType, serverGuid);
      }
      
      return DefaultUriSchemeUtil.createUri(referenceType, serverGuid, value);
   }
   
   /**
    * Create a new reference for the given type and serverGuid.
    * 
    * @param referenceType - See the class's *_TYPE constants
    * @param serverGuid
    * @param value - this value is further type-specific, such as NotificationId
    *                for type Notification
    * @return new reference.
    */
   public static URI newReference(final String referenceType,
                                  final String serverGuid,
                                  final int value) {
      // The int goes out as decimal text, for example 42 becomes "42", which getValueInt parses
      // back.
      return newReference(referenceType, serverGuid, Integer.toString(value));     
   }   
   
   /**
    * Get the reference type.
    * @param reference - wrapper URI for a reference
    * @return the reference type string. One of the Class constant *Type
    * fields above
    */
   public static String getType(final URI reference) {
      return DefaultUriSchemeUtil.getType(reference);
   }
   
   /**
    * Get the server GUID from the reference.
    * @param reference
    * @return serverGuid.
    */
   public static String getServerGuid(final URI reference) {
      // The first id segment is taken as the server GUID.
      final String[] parts = DefaultUriSchemeUtil.getIdSegments(reference);
      return parts[0];
   }

   /**
    * Get the final second part of the id Segments in the reference
    * @param reference
    * @return value or null otherwise
    */
   public static String getValue(final URI reference) {
      final String[] parts = DefaultUriSchemeUtil.getIdSegments(reference);
      // A reference with fewer than two id segments has no value, so null is returned.
      if (parts.length < 2) {
         return null;
      }
      return parts[1];
   }

   /**
    * Get the final second part of the id Segment in the reference as an int
    */
   public static int getValueInt(final URI reference) {
      final String value = getValue(reference);
      // A missing value or non-numeric text throws NumberFormatException.
      return Integer.parseInt(value);
   }

   /**
    * Get the int values of the given references.
    * @param references
    * @return corresponding int values.
    */
   public static int[] getValuesInt(final URI[] references) {

      // Null or empty input gives an empty array. One reference without a numeric value aborts the
      // whole call with NumberFormatException.
      if (ArrayUtil.isNullOrEmpty(references)) {
         return new int[0];
      }
      final int[] keys = new int[references.length];
      for (int i = 0; i < references.length; i++) {
         keys[i] = getValueInt(references[i]);
      }
      return keys;
   }
   
   /**
    * Compare a reference to its matching class.
    * @param referenceType - from a reference  
    * @param clazz
    * @return true if VUM reference matched a Class's Name
    * otherwise false.
    */
   public static boolean isSameType(final String referenceType,
                                    final Class<?> clazz) {
      if (StringUtil.isNullOrEmpty(referenceType)) {
         return false;
      }
      if (!referenceType.startsWith(VUM_SCHEME_PREFIX)) {
         return false;
      }
      // substring(4) drops the four characters of "vum:", so "vum:Baseline" matches any class
      // whose simple name is Baseline, whatever its package.
      return clazz.getSimpleName().equals(referenceType.substring(4));
   }

   /**
    * Only the simple name is used, so classes with the same simple name in different packages map
    * to the same type.
    */
   public static String toReferenceType(final Class<?> clazz) {
      return VUM_SCHEME_PREFIX + clazz.getSimpleName();
   }   
}
