package com.vmware.vum.client.compliance.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * items is never null after construction; lastScanTime stays null until a caller sets it.
 */
public class VmToolsViewModel {
	public boolean isVmToolsSupported;
	public int upToDateVmsCount;
	public Date lastScanTime;

	public List<VmToolsListItemModel> items;

	public VmToolsViewModel() {
		// The entities list is constructed anyway - just populate
		// them with the actual data.
		items = new ArrayList<>();
	}
}
