// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * The result of one query; error is set when the query failed.
 */
public class ResultSet {
   public ResultItem[] items;
   public int totalMatchedObjectCount;
   public String queryName;
   public Exception error;
}
