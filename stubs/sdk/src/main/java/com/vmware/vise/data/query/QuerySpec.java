// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * One query of a request.
 */
public class QuerySpec {
   public String name;
   public ResourceSpec resourceSpec;
}
