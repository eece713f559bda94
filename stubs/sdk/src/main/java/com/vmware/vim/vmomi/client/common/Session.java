// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.common;

/**
 * A session of a client with its server.
 */
public interface Session {
}
