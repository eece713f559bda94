// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * The answer to a request: one result set per query.
 */
public class Response {
   public ResultSet[] resultSet;
}
