package com.vmware.vum.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

/**
 * Enum descriptions with localized labels of categories and severities.
 * Contains two arrays:
 * -Severities, where name of severity corresponds to label.
 * -Categories, where name of category corresponds to label.
 */
@data
public class EnumDescriptionsData extends DataObjectImpl {

   /** Serial version */
   private static final long serialVersionUID = 1L;

   /**
    * Name value pairs of severity enums as key and label as value.
    */
   public NameValuePair[] severities;

   /**
    * Name value pairs of category enums as key and label as value.
    */
   public NameValuePair[] categories;
}
