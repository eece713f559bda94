/*
 * Plain mutable holder of four public fields, with no logic or validation.
 */
package com.vmware.vum.client.upload.dto;

public class TransferEndpointModel
{
    /**
     * Defaults to false until assigned, and the strings default to null.
     */
    public boolean shouldTrustThumbprint;
    public String loginAddress;
    public String uploadAddress;
    public String trustedThumbprint;
}
