/*
 * Name and description of a baseline with its parent groups, which default to an empty list.
 */
package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;

import java.util.Collections;
import java.util.List;

public class BaselineDetails {

   public String name;

   public String description;

   public List<BaselineGroupModel> parentGroups = Collections.emptyList();

}
