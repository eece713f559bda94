/*
 * Baseline data extended with an image title string.
 */
package com.vmware.vum.client.baselines.dto;

public class BaselineRemediationModel extends BaselineModel {

   public String imageTitle;
}
