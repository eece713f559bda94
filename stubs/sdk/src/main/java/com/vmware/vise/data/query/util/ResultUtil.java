// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

/**
 * Builds result sets.
 */
public class ResultUtil {
   public static ResultSet newEmptyResultSet() {
      ResultSet result = new ResultSet();
      result.items = new ResultItem[0];
      return result;
   }

   public static ResultSet newErrorResultSet(Exception error) {
      ResultSet result = new ResultSet();
      result.error = error;
      return result;
   }
}
