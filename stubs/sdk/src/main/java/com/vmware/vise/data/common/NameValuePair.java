// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.common;

/**
 * A named value.
 */
public class NameValuePair {
   public String name;
   public Object value;

   public NameValuePair() {
   }

   public NameValuePair(String name, Object value) {
      this.name = name;
      this.value = value;
   }
}
