/*
 * Details of a baseline group: its image baseline, updates, firmware details and member baselines.
 */
package com.vmware.vum.client.baselineGroups.dto;

import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.dto.ShortDetailsModel;

import java.util.Collections;
import java.util.List;

public class BaselineGroupDetailsModel {

   public String name;
   public String description;
   public ImageBaselineDetailsModel imageBaseline;
   /**
    * Defaults to an immutable empty list, so replace it rather than adding to it.
    */
   public List<UpdateDetailsModel> updates = Collections.emptyList();
   public ShortDetailsModel firmwareBaselineDetails;
   
   public List<BaselineModel> baselines;
}
