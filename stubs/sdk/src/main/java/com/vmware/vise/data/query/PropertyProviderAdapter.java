// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * A provider that answers property requests for the types it registers.
 */
public interface PropertyProviderAdapter {
   ResultSet getProperties(PropertyRequestSpec propertyRequest);

   void setExtensionRegistry(DataServiceExtensionRegistry registry);
}
