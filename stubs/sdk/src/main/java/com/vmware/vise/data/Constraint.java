// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data;

/**
 * Base of the query constraints; targetType names the type of the objects asked for.
 */
public class Constraint {
   public String targetType;
}
