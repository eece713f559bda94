// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A session with the server.
 */
public class UserSession {
   public String key;
   public String userName;

   public String getKey() {
      return key;
   }
}
