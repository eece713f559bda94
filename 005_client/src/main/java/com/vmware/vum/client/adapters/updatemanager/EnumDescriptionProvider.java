package com.vmware.vum.client.adapters.updatemanager;

import com.vmware.vim.binding.integrity.IntegrityDescription;
import com.vmware.vim.binding.integrity.UpdateManager;
import com.vmware.vim.binding.integrity.VumElementDescription;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class supplies the localized descriptions of various enums and constants.
 *
 */

public class EnumDescriptionProvider {

   /**
    * Each map goes from a lower-cased key to its label. Hashtable refuses null keys and values, so
    * every entry needs both.
    */
   private Map<String, String> impactLevel = new Hashtable<String, String>();
   private Map<String, String> installationImpact = new Hashtable<String, String>();
   private Map<String, String> acceptanceLevel = new Hashtable<String, String>();
   private Map<String, String> hostUpdateCategory = new Hashtable<String, String>();
   private Map<String, String> preRemediationPowerAction = new Hashtable<String, String>();
   private Map<String, String> contentType = new Hashtable<String, String>();
   private Map<String, String> updateTargetType = new Hashtable<String, String>();
   private Map<String, String> baselineType = new Hashtable<String, String>();
   private Map<String, String> updateStatus = new Hashtable<String, String>();

   /**
    * Constructor.
    * @param integrityDescription
    * @param updateManager
    */
   public EnumDescriptionProvider(IntegrityDescription integrityDescription,
                                  UpdateManager updateManager) {

      // Every array must be non-null. A null array, or a null key or label inside one, throws
      // NullPointerException and no provider is built. Installation impacts come from a call on
      // updateManager, not from integrityDescription.
      initDictionary(impactLevel, integrityDescription.impactLevel);
      initDictionary(installationImpact, updateManager.getUpdateInstallationImpacts());
      initDictionary(acceptanceLevel, integrityDescription.acceptanceLevel);
      initDictionary(hostUpdateCategory, integrityDescription.hostUpdateCategory);
      initDictionary(preRemediationPowerAction, integrityDescription.preRemediationPowerAction);
      initDictionary(contentType, integrityDescription.contentType);
      initDictionary(updateTargetType, integrityDescription.updateTargetType);
      initDictionary(baselineType, integrityDescription.baselineType);
      initDictionary(updateStatus, integrityDescription.updateStatus);
   }

   /**
    * Returns the dictionary of impactLevels.
    */
   public Map<String, String> getImpactLevels() {
      // This is the live map, not a copy, so a change made by the caller alters what
      // getImpactLevel returns.
      return impactLevel;
   }

   /**
    * Returns the dictionary of host update categories.
    */
   public Map<String, String> getHostUpdateCategories() {
      // Also the live map, so a change made by the caller alters getHostUpdateCategory results.
      return hostUpdateCategory;
   }

   /**
    * Returns impactLevel for a given level key.
    * @param levelKey
    */
   public String getImpactLevel(String levelKey) {
      // Null and empty keys come back unchanged rather than being looked up. Other keys are
      // lower-cased to match how initDictionary stored them, so "HIGH" and "high" give the same
      // label. An unknown key gives null.
      if (levelKey == null || levelKey.isEmpty()) {
         return levelKey;
      }
      return impactLevel.get(levelKey.toLowerCase());
   }

   /**
    * Returns installationImpact for a given impact key.
    * @param impactKey
    */
   public String getInstallationImpact(String impactKey) {
      if (impactKey == null || impactKey.isEmpty()) {
         return impactKey;
      }
      return installationImpact.get(impactKey.toLowerCase());
   }

   /**
    * Returns acceptanceLevel for a given level key.
    * @param levelKey
    */
   public String getAcceptanceLevel(String levelKey) {
      if (levelKey == null || levelKey.isEmpty()) {
         return levelKey;
      }
      return acceptanceLevel.get(levelKey.toLowerCase());
   }

   /**
    * Returns hostUpdateCategory for a given category key.
    * @param categoryKey
    */
   public String getHostUpdateCategory(String categoryKey) {
      if (categoryKey == null || categoryKey.isEmpty()) {
         return categoryKey;
      }
      return hostUpdateCategory.get(categoryKey.toLowerCase());
   }

   /**
    * Returns preRemediationPowerAction for a given key.
    * @param actionKey
    */
   public String getPreRemediationPowerAction(String actionKey) {
      if (actionKey == null || actionKey.isEmpty()) {
         return actionKey;
      }
      return preRemediationPowerAction.get(actionKey.toLowerCase());
   }

   /**
    * Returns contentType for a given key.
    * @param typeKey
    */
   public String getContentType(String typeKey) {
      if (typeKey == null || typeKey.isEmpty()) {
         return typeKey;
      }
      return contentType.get(typeKey.toLowerCase());
   }

   /**
    * Returns updateTargetType for a given key.
    * @param typeKey
    */
   public String getUpdateTargetType(String typeKey) {
      if (typeKey == null || typeKey.isEmpty()) {
         return typeKey;
      }
      return updateTargetType.get(typeKey.toLowerCase());
   }

   /**
    * Returns baselineType for a given key.
    * @param typeKey
    */
   public String getBaselineType(String typeKey) {
      if (typeKey == null || typeKey.isEmpty()) {
         return typeKey;
      }
      return baselineType.get(typeKey.toLowerCase());
   }

   /**
    * Returns updateStatus for a given key.
    * @param statusKey
    */
   public String getUpdateStatus(String statusKey) {
      if (statusKey == null || statusKey.isEmpty()) {
         return statusKey;
      }
      return updateStatus.get(statusKey.toLowerCase());
   }

   /**
    * Fill a dictionary of VumElementDescription objects, keyed by lower-case key.
    * @param dict
    * @param descArray
    */
   private void initDictionary(Map<String, String> dict, VumElementDescription[] descArray) {
      // Keys that differ only in case collapse into one entry, and the later element's label wins.
      // Here and in the getters, toLowerCase uses the default locale, so stored keys and lookup
      // keys are lowered the same way.
      for (int i = 0; i < descArray.length; i++) {
         VumElementDescription vumElementDescription = descArray[i];
         dict.put(vumElementDescription.key.toLowerCase(), vumElementDescription.label);
      }
   }
}
