// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons.vcservice;

/**
 * The inventory servers linked in one group.
 */
public interface LinkedVcGroup {
   VcService[] getVcServices();
}
