/*
 * Outcome of validating a source URL: whether it is valid, an error message when it is not, and
 * the types, components and URL types found.
 */
package com.vmware.vum.client.settings.dto;

public class DownloadSourceValidationResultModel {
   public boolean isValid;
   public String invalidErrorMessage;
   public String[] types;
   public String[] components;
   public String[] urlTypes;
}
