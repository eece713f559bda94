// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * The queries of one data request.
 */
public class RequestSpec {
   public QuerySpec[] querySpec;
}
