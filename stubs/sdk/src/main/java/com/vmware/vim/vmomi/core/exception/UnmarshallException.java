// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.core.exception;

/**
 * A server answer could not be read.
 */
public class UnmarshallException extends RuntimeException {
}
