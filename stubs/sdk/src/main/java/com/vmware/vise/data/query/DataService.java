// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * The host's data service: answers property and relation queries.
 */
public interface DataService {
   Response getData(RequestSpec requestSpec);
}
