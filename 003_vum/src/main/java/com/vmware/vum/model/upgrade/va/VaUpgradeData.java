/*
 * Describes one available VA upgrade, with its release date, change log entries and EULA state, as
 * a vmodl data object.
 */
package com.vmware.vum.model.upgrade.va;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.integrity.EulaManager;
import com.vmware.vise.core.model.data;

import java.util.Calendar;

/**
 * VA upgrade data.
 */
@data
public class VaUpgradeData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Boxed Integer, so it may be null, unlike the int vaUpgradeKey of AcceptEulaSpec.
    */
   public Integer key;
   public String name;
   public String vendor;
   public String product;
   public String version;
   public Calendar releaseDate;
   public VaChangeLogData[] changeLog;
   public String eulaLinkText;
   public String eulaStatusText;
   public EulaManager.EulaStatus eulaStatus;
}
