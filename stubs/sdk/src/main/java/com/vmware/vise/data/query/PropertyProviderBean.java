// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * Marks a bean whose @type/@ModelMetadata methods the data service calls for properties.
 */
public interface PropertyProviderBean {
}
