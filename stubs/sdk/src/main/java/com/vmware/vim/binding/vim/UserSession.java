// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

/**
 * A user session on the inventory server.
 */
public class UserSession {
   public String key;
   public String userName;
   public String locale;

   public String getKey() {
      return key;
   }

   public String getUserName() {
      return userName;
   }

   public String getLocale() {
      return locale;
   }
}
