package com.vmware.vum.model.settings.download;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Each setting is paired with a *Label field holding its UI caption.
 */
@data
public class ProxySettingsData extends DataObjectImpl {

   /**
    * server and port apply when useProxy is true, and username and password when
    * requiresAuthentication is true. port is boxed, so null means unset rather than port 0.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Determines if proxy server is used or no.
    */
   public Boolean useProxy;

   /**
    * Proxy server
    */
   public String server;

   /**
    * Proxy server port.
    */
   public Integer port;

   /**
    * Determines if proxy requires authentication or no.
    */
   public Boolean requiresAuthentication;

   /**
    * Username for proxy authorizaton
    */
   public String username;

   /**
    * Password for proxy authentication.
    */
   public String password;

   /**
    * Label that can be used for correspondent checkbox describing 'Use Proxy' setting.
    */
   public String useProxyLabel;

   /**
    * Label that can be used for input textbox describing 'Server' field.
    */
   public String serverLabel;

   /**
    * Label that can be used for input textbox describing 'Port' field.
    */
   public String portLabel;

   /**
    * Label that can be used for correspondent checkbox describing 'Enable authentication' setting.
    */
   public String requiresAuthenticationLabel;

   /**
    * Label that can be used for input textbox describing 'User Name' field.
    */
   public String usernameLabel;
}
