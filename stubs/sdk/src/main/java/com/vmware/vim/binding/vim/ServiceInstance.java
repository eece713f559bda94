// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim;

import java.util.Calendar;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of an inventory server.
 */
public interface ServiceInstance extends ManagedObject {
   Calendar currentTime();
}
