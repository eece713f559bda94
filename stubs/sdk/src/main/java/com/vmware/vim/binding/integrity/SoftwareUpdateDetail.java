// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * The details of a software update.
 */
public class SoftwareUpdateDetail {
   public String description;
   public String detailsUrl;
   public String[] cveId;
   public String[] bugtraqId;
}
