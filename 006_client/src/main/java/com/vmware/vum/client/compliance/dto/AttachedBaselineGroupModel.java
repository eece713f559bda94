/*
 * Adds no fields, so a baseline group carries exactly the fields of an attached baseline.
 */
package com.vmware.vum.client.compliance.dto;

public class AttachedBaselineGroupModel extends AttachedBaselineModel {

}
