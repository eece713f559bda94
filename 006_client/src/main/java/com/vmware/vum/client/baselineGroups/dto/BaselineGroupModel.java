/*
 * Baseline group type that shares all fields of BaselineModel and adds none.
 */
package com.vmware.vum.client.baselineGroups.dto;

import com.vmware.vum.client.baselines.dto.BaselineModel;

public class BaselineGroupModel extends BaselineModel {

}
