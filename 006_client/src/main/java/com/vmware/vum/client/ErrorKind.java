/*
 * Failure categories the exception handler attaches to error OperationResult responses.
 */
package com.vmware.vum.client;

public enum ErrorKind {
   AUTHENTICATION,
   CONNECTION,
   MANAGED_OBJECT_NOT_FOUND,
   UNEXPECTED
}
