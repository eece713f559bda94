/*
 * Reads webclient.properties from the folder named by the VMWARE_CFG_DIR environment variable and
 * decides from it whether the plugin runs in development mode. The first call to
 * inDevelopmentMode, or to any getter, loads the file once and caches the outcome in
 * inDevelopmentMode. That same load also fills the lookup service URL, keystore path and password
 * fields. The getters go through verifyDevelopmentMode, which throws AssertionError when the file
 * is absent, unreadable or lacks any of the three values. Nothing is synchronized, so concurrent
 * first calls may each load the file.
 */
package com.vmware.vum.client.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * This class loads and remembers values that are needed for using the plugin in
 * development mode. The plugin is considered in development mode if the values
 * for Lookup Service URL, keystore path, and keystore password are present in
 * [VMWARE_CFG_DIR]/vsphere-client/webclient.properties.
 */
public class DevelopmentModeConfiguration {

   /**
    * Relative to the configuration folder; buildCompletePath puts the folder in front.
    */
   private static final String WEBCLIENT_PROPERTIES_LOCATION = "vsphere-client"
            + File.separator + "webclient.properties";

   /**
    * Property containing a VC service endpoint URL ending with /cm/sdk/
    */
   private static final String CM_URL = "cm.url";
   private static final String CM_PATTERN = "/cm/sdk/";
   private static final String LS_PATTERN = "/lookupservice/sdk";
   private static final String VMWARE_CFG_DIR = "VMWARE_CFG_DIR";

   private static final String KEYSTORE_PATH = "keystore.jks.path";
   private static final String KEYSTORE_PASSWORD = "keystore.jks.password";

   private String lookupServiceUrl;
   private String keystorePath;
   private String keystorePassword;
   /**
    * Null until the first load, then TRUE or FALSE for the life of the object, so later changes to
    * the file or the environment variable are never seen.
    */
   private Boolean inDevelopmentMode;

   /**
    * Gets Lookup Service URL.
    *
    * Can only be called when running in development mode using a local instance
    * of vCenter.
    *
    * @return Lookup Service URL of the local vCenter
    */
   public String getLookupServiceUrl() {
      verifyDevelopmentMode();
      return lookupServiceUrl;
   }

   /**
    * Gets local vCenter keystore present in user machine.
    *
    * Can only be called when running in development mode using a local instance
    * of vCenter.
    *
    * @return local vCenter keystore present in user machine.
    */
   public String getKeystorePath() {
      verifyDevelopmentMode();
      return keystorePath;
   }

   /**
    * Gets local vCenter keystore password.
    *
    * Can only be called when running in development mode using a local instance
    * of vCenter.
    *
    * @return local vCenter keystore password.
    */
   public String getKeystorePassword() {
      verifyDevelopmentMode();
      return keystorePassword;
   }

   public boolean inDevelopmentMode() {
      if (inDevelopmentMode == null) {
         String configFolder = System.getenv(VMWARE_CFG_DIR);
         this.inDevelopmentMode = loadConfiguration(configFolder);
      }

      return inDevelopmentMode;
   }

   private Boolean loadConfiguration(String configFolder) {
      Properties properties = new Properties();
      // If VMWARE_CFG_DIR is unset or empty, the path built here has no folder and is resolved
      // against the process working directory.
      try (InputStream stream = new FileInputStream(
                  buildCompletePath(configFolder))) {
         properties.load(stream);
      } catch (IOException e) {
         // webclient.properties doesn't exist or it is not accessible.
         // Plugin is considered operating in production mode.
         return Boolean.FALSE;
      }

      // The fields are assigned even when the result is false. For example, a file with only the
      // keystore path stores that path, but every getter still throws.
      return loadProperties(properties);
   }

   private boolean loadProperties(Properties properties) {
      // Extract Lookup Service URL from vSphere UI configuration.
      // The Lookup Service URL is the Content Management URL with
      // "/cm/sdk/" replaced by "/lookupservice/sdk".
      lookupServiceUrl = properties.getProperty(CM_URL);
      if (lookupServiceUrl != null) {
         // Only the exact substring is replaced, and the trailing slash is dropped: a value ending
         // in "/cm/sdk/" ends in "/lookupservice/sdk". A value without the pattern passes through
         // unchanged.
         lookupServiceUrl = lookupServiceUrl.replace(CM_PATTERN, LS_PATTERN);
      }
      keystorePath = properties.getProperty(KEYSTORE_PATH);
      keystorePassword = properties.getProperty(KEYSTORE_PASSWORD);

      // StringUtils.isEmpty treats null and "" alike, so a property that is present but has an
      // empty value counts as missing.
      return !StringUtils.isEmpty(lookupServiceUrl)
               && !StringUtils.isEmpty(keystorePath)
               && !StringUtils.isEmpty(keystorePassword);
   }

   private String buildCompletePath(String configFolder) {
      if (StringUtils.isEmpty(configFolder)) {
         configFolder = "";
      } else if (!configFolder.endsWith(File.separator)) {
         configFolder = configFolder + File.separator;
      }

      return configFolder + WEBCLIENT_PROPERTIES_LOCATION;
   }

   private void verifyDevelopmentMode() {
      if (inDevelopmentMode == null) {
         String configFolder = System.getenv(VMWARE_CFG_DIR);
         this.inDevelopmentMode = loadConfiguration(configFolder);
      }

      // Reached only after a load, so inDevelopmentMode is never null here; TRUE passes through.
      if (Boolean.FALSE.equals(inDevelopmentMode)) {
         throw new AssertionError("Attempting to loading development mode "
                  + "values while in production mode");
      }
   }
}
