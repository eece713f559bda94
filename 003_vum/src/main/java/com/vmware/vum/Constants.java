package com.vmware.vum;

/**
 * All the Constants are defined in this class.
 */
public final class Constants {

   /**
    * Private constructor so this holder of string keys is never instantiated.
    */
   private Constants() {
   }

   /* VUM Registry constants*/

   /**
    * Service Ports defined.
    */
   public static final String SERVICEPORT_ROOT = "registry.servicePorts.";
   // SOAP Port key
   public static final String SERVICEPORT_SOAP
         = Constants.SERVICEPORT_ROOT + "SoapPort";
   // Web Port Key
   public static final String SERVICEPORT_WEB
         = Constants.SERVICEPORT_ROOT + "WebPort";
   // VUM IP Key
   public static final String SERVICEPORT_WEB_IP
         = Constants.SERVICEPORT_ROOT + "VUMServer";

   /**
    * Proxy Configuration Details
    */
   public static final String PROXY_ROOT_KEY = "registry.proxy.";
   /**
    * Each proxy key is the root plus a suffix, for example PROXY_PORT_KEY is
    * "registry.proxy.ProxyPort"; renaming the root changes every key under it.
    */
   public static final String PROXY_USE_PROXY_KEY
         = Constants.PROXY_ROOT_KEY + "UseProxy";
   public static final String PROXY_SERVER_KEY
         = Constants.PROXY_ROOT_KEY + "ProxyServer";
   public static final String PROXY_PORT_KEY
         = Constants.PROXY_ROOT_KEY + "ProxyPort";
   public static final String PROXY_USERNAME_KEY
         = Constants.PROXY_ROOT_KEY + "ProxyUserName";
   public static final String PROXY_PASSWORD_KEY
         = Constants.PROXY_ROOT_KEY + "ProxyPassword";

   /**
    * Smart Reboot Key
    */
   public static final String
   OPTION_ENABLE_SMART_REBOOT_KEY = "option.enableSmartReboot";

   /**
    * Entity Attributes
    */
   public static final String EMPTY_STRING_LABEL = "--";

   // The object property that contains the name of the object.
   public static final String NAME_PROP = "name";

   // This property defines the Icon URL of the object.
   public static final String ICON_ID_PROP = "primaryIconId";

   // Host Type defined.
   public static final String HOST_TYPE = "HostSystem";

   /**
    * Host Properties
    */
   // This property defines the Product Details of the host.
   public static final String HOST_PRODUCT_PROP = "summary.config.product";

   // This property defines whether the Host is Standalone or not.
   public static final String HOST_IS_STANDALONE_PROP = "isStandalone";

   // Either a host connection state change or a powered on\off\suspend vm changes VUM state
   public static final String HOST_OR_VM_CONNECTION_STATE_PROP = "runtime.connectionState";

   // Defines the state of a host\vm as connected
   public static final String HOST_OR_VM_CONNECTED_STATE = "connected";

   /**
    * VM Properties
    */
   public static final String VM_PRODUCT_VERSION_PROP
      = "summary.config.product.version";
}
