package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.baselineGroups.dto.BaselineGroupModel;

import java.util.Collections;
import java.util.List;

/**
 *
 * Holds the basic baseline details: name, description, parent groups.
 *
 */
public class BaselineDetailsModel {
   public String name;
   public String description;
   /**
    * Starts as an immutable empty list, so it is never null by default; assign a new list instead
    * of adding.
    */
   public List<BaselineGroupModel> parentGroups = Collections.<BaselineGroupModel>emptyList();
}
