// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

/**
 * An extension registered with the inventory server: its version and its server endpoints.
 */
public class Extension {
   public String key;
   public String version;
   public ServerInfo[] server;

   public static class ServerInfo {
      public String url;
      public String type;
      public String serverThumbprint;

      public String getUrl() {
         return url;
      }

      public String getType() {
         return type;
      }

      public String getServerThumbprint() {
         return serverThumbprint;
      }
   }

   public ServerInfo[] getServer() {
      return server;
   }
}
