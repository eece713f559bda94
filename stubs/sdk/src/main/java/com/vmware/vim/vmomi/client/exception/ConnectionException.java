// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.exception;

/**
 * The connection to the server failed.
 */
public class ConnectionException extends RuntimeException {
}
