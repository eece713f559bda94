// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.util.feature.names;

/**
 * Features that can be switched on or off.
 */
public enum Feature {
   LoadEsx, VUM_VA_Removal
}
