package com.vmware.vum.model.settings.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Class representing data structure that is used as data argument for checking a target web
 * address.
 */
@data
public class NetworkSpec extends DataObjectImpl {

   /**
    * targetWebIpAddress may hold a site name or a public IP address, so it need not parse as an
    * IP.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Represents web IP address that should be tested for active connection.
    * 
    * **targetWebIpAddress** is website address or public IP address.
    */
   public String targetWebIpAddress;
}
