// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity.option;

import com.vmware.vim.binding.integrity.SoftwareUpdateURL;
import com.vmware.vim.binding.integrity.URLTestResult;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Server options and download sources.
 */
public interface OptionManager extends ManagedObject {

   OptionValue[] queryView(String[] keys);

   void updateValue(OptionValue[] values);

   SoftwareUpdateURL[] getUpdateURLs();

   void setUpdateURLs(SoftwareUpdateURL[] urls);

   void deleteUpdateURLs(String[] urls);

   void setURLEnabledByName(String url, boolean enabled);

   URLTestResult testUpdateDepotURL(String url);

   URLTestResult testUpdateURL(String url, String urlType);
}
