package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * items is never null after construction; lastScanTime stays null until a caller sets it.
 */
public class VmHardwareViewModel {
	public boolean isVmHardwareSupported;
	public int upToDateVmsCount;
	public Date lastScanTime;

	public List<VmHardwareListItemModel> items;

	public VmHardwareViewModel() {
		// The entities list is constructed anyway - just populate
		// them with the actual data.
		items = new ArrayList<>();
	}
}
