package com.vmware.vum.client.baselines.dto;

/**
 * Alias class for {@link CreateBaselineModel}
 */
public class BaselineDetailsSpec extends CreateBaselineModel {

}
