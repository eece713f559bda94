/*
 * Public key and Object value pair; the constructor sets a String value.
 */
package com.vmware.vum.client;

public class KeyValuePair {

   public String key;
   public Object value;

   public KeyValuePair() {

   }

   public KeyValuePair(String key, String values) {
      this.key = key;
      this.value = values;
   }

}
