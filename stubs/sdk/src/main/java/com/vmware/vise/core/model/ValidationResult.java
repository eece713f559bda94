// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model;

/**
 * The outcome of a validation: the entity, its result or error.
 */
public class ValidationResult {
   public Object entity;
   public Object result;
   public Exception error;
}
