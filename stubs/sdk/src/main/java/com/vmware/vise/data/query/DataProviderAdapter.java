// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * A provider that answers whole data requests.
 */
public interface DataProviderAdapter {
   Response getData(RequestSpec requestSpec) throws Exception;
}
