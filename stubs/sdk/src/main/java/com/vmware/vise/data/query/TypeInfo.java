// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * A type and the properties a provider serves for it.
 */
public class TypeInfo {
   public String type;
   public String[] properties;
}
