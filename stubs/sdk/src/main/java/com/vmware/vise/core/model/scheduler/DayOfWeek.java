// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Days of the week.
 */
public enum DayOfWeek {
   sunday, monday, tuesday, wednesday, thursday, friday, saturday
}
