/*
 * Extra detail for a notification: its content text and a boxed Boolean that stays null, rather
 * than false, until set.
 */
package com.vmware.vum.model.notifiations;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class NotificationInfoAdditionalData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String notificationContent;
   public Boolean hasEmailSubscriptions;
}
