// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model.scheduler;

/**
 * Weeks of the month.
 */
public enum WeekOfMonth {
   first, second, third, fourth, last
}
