// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

import java.util.Calendar;

/**
 * A baseline as the server holds it.
 */
public class BaselineInfo {
   public int key;
   public BaselineSpec spec;
   public boolean builtin;
   public String contentType;
   public Calendar lastUpdateTime;

   public int getKey() {
      return key;
   }

   public BaselineSpec getSpec() {
      return spec;
   }

   public enum ContentType {
      DYNAMIC,
      BOTH
   }

   public String getContentType() {
      return contentType;
   }

   public Calendar getLastUpdateTime() {
      return lastUpdateTime;
   }
}
