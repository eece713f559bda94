// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client.ext;

/**
 * Sees the results, faults and errors of the client's calls.
 */
public interface ResultInterceptor {
   Object handleReturnVal(Object returnVal, InvocationContext context);

   Exception handleSoapFault(Exception fault, InvocationContext context);

   Exception handleException(Exception clientException, InvocationContext context);
}
