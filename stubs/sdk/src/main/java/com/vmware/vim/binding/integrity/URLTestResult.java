// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * Outcome of a download source test.
 */
public class URLTestResult {
   public boolean testResult;
   public String[] urlTypes;
   public LocalizableMessage reason;
   public String url;

   public String[] getUrlTypes() {
      return urlTypes;
   }

   public String getUrl() {
      return url;
   }

   public boolean isTestResult() {
      return testResult;
   }
}
