// Stand-in for the integrity server SDK type, members the project calls only.
package com.vmware.vim.binding.integrity;

/**
 * A recurring server task (update download or notification check) and its schedule.
 */
public class NewUpdateConfigSpec {
   public String name;
   public String description;
   public boolean enabled;
   public String emailNotificationList;
   public Scheduler newUpdateScheduler;
   public boolean useSmartDownload;

   public Scheduler getNewUpdateScheduler() {
      return newUpdateScheduler;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getEmailNotificationList() {
      return emailNotificationList;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setEmailNotificationList(String emailNotificationList) {
      this.emailNotificationList = emailNotificationList;
   }

   public void setNewUpdateScheduler(Scheduler newUpdateScheduler) {
      this.newUpdateScheduler = newUpdateScheduler;
   }

   public void setUseSmartDownload(boolean useSmartDownload) {
      this.useSmartDownload = useSmartDownload;
   }
}
