/*
 * Spec type identical to CreateBaselineGroupModel, adding no members.
 */
package com.vmware.vum.client.baselineGroups.dto;

public class CreateBaselineGroupSpec extends CreateBaselineGroupModel {

   
}
