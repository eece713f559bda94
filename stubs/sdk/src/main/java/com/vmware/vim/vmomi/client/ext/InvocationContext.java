// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.ext;

/**
 * The context of one call made through a client.
 */
public interface InvocationContext {
}
