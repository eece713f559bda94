// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * The groups of linked inventory servers of the session.
 */
public interface LinkedVcGroupRegistry {
   LinkedVcGroup[] getLinkedVcGroups();
}
