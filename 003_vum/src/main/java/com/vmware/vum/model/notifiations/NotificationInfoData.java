/*
 * Summary of one notification keyed by int, with severity as both a raw string and a label, a
 * Calendar release date and vendor identifiers.
 */
package com.vmware.vum.model.notifiations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

@data
public class NotificationInfoData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public int key;
   public String severity;
   public String severityLabel;
   public String title;
   public String hostUpdateCategory;
   public Calendar releaseDate;
   public String platformInfo;
   public String vendor;
   public String idByVendor;
   /**
    * Boxed Boolean, so null is a third state beside true and false.
    */
   public Boolean isAlarm;
}
