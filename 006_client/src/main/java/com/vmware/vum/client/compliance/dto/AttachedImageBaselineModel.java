/*
 * Pairs a compliance status and its text details with the image they concern.
 */
package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.BaselineComplianceStatus;
import com.vmware.vum.client.images.dto.ImageModel;

public class AttachedImageBaselineModel {
	public BaselineComplianceStatus status;
	public String statusDetails;

	public ImageModel image;
}
