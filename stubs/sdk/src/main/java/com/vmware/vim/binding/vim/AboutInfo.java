// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

/**
 * Product name and version of a server or host.
 */
public class AboutInfo {
   public String name;
   public String version;

   public String getName() {
      return name;
   }

   public String getVersion() {
      return version;
   }
}
