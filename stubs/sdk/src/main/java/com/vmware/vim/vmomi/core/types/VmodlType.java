// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.core.types;

/**
 * A type of the server API.
 */
public interface VmodlType {

   String getWsdlName();
}
