// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * One object of a result and its requested properties.
 */
public class ResultItem {
   public Object resourceObject;
   public PropertyValue[] properties;
}
