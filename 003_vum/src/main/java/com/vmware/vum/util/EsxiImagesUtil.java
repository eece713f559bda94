package com.vmware.vum.util;

import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineSpec;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineInfo;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vum.client.adapters.updatemanager.EnumDescriptionProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Collection of useful methods for working with ESXi images.
 */
public class EsxiImagesUtil {

    /**
     * Get the acceptance level of an ESXi image. If the image has no
     * acceptance level, the key string will be empty.
     * 
     * @param acceptanceLevelKey acceptance level key
     * 
     * @return localized acceptance level. Empty string if it doesn't have an acceptance level
     */
    public static String getAcceptanceLevel(String acceptanceLevelKey, EnumDescriptionProvider enumDescProvider) {
        String acceptanceLevelStr = StringUtils.EMPTY;

        // A null or empty key returns the empty string before the provider is touched.
        if (StringUtil.isNullOrEmpty(acceptanceLevelKey)) {
            return acceptanceLevelStr;
        }
        
        acceptanceLevelStr = enumDescProvider.getAcceptanceLevel(acceptanceLevelKey);
        return acceptanceLevelStr;
    }
    
    /**
     * Convert a list of attached host baselines into a string. If the
     * list contains more than one element, the result is built from a
     * localized format with the number of attached baselines and their
     * names joined by a localized separator.
     * 
     * @param attachedBaselines host baselines attached to ESXi update release
     * @return string with the name of the single attached baseline or the
     * formatted representation when the list contains more than one baseline
     */
    public static String getAttachedBaselinesString(
            List<HostUpgradeBaselineInfo> attachedBaselines) {
    	String attachedBaselinesStr = StringUtils.EMPTY;

    	// A null or empty list yields the empty string.
    	if (ArrayUtil.isNullOrEmpty(attachedBaselines)) {
    	    return attachedBaselinesStr;
    	}
    	
    	// Every size other than one takes the localized multi-baseline format. For example,
    	// baselines A and B with separator s give the format applied to 2 and "A" + s + "B".
    	if (attachedBaselines.size() != 1) {
            String baselinesSeparator = VumUtil.getLocalizedString(
                    "esxiImage.baselineSeparator");
            
            List<String> attachedBaselineNames = new ArrayList<String>(attachedBaselines.size());
            for (HostUpgradeBaselineInfo hostBaseline : attachedBaselines) {
                attachedBaselineNames.add(hostBaseline.getSpec().getName());
            }
            String baselineNames = StringUtils.join(attachedBaselineNames.toArray(new String[0]), 
                    baselinesSeparator);
            String multiBaselineNameFormat = VumUtil.getLocalizedString(
                    "esxiImage.multiBaselines.format");
            int baselinesCount = attachedBaselines.size();
            // The format must take an integer first and the joined names second; a pattern with
            // other conversions throws at runtime.
            attachedBaselinesStr = String.format(multiBaselineNameFormat, 
                    baselinesCount, baselineNames);
            return attachedBaselinesStr;
    	}
    	// A single baseline gives its bare name, with no count or localized format.
    	attachedBaselinesStr = attachedBaselines.get(0).getSpec().getName();
    
    	return attachedBaselinesStr;
    }

    /**
     * Extract from the given list of baselines the attached baselines for the ESXi image
     * 
     * @param esxiImageKey the selected ESXi Image key
     * @param allBaselines list of baselines
     * 
     * @return list of host baselines attached to ESXi image 
     */
    public static List<HostUpgradeBaselineInfo> getAttachedBaselines(String esxiImageKey,
                BaselineInfo[] allBaselines) {
        List<HostUpgradeBaselineInfo> attachedBaselines = new ArrayList<HostUpgradeBaselineInfo>();

        // Returns a new empty list, never null, for a missing key or no baselines.
        if (StringUtil.isNullOrEmpty(esxiImageKey)
                || ArrayUtil.isNullOrEmpty(allBaselines)) {
            return attachedBaselines;
        }
        
        HostUpgradeBaselineInfo hostBaselineInfo = null;
        HostUpgradeBaselineSpec hostBaselineSpec = null;
        // Only host upgrade baselines whose spec is also a host upgrade spec can match; other
        // kinds are skipped. The key comparison is case-sensitive, and the result keeps the order
        // of allBaselines.
        for (BaselineInfo baselineInfo: allBaselines) {
            if (baselineInfo instanceof HostUpgradeBaselineInfo) {
                hostBaselineInfo = (HostUpgradeBaselineInfo) baselineInfo;
                BaselineSpec baselineSpec = hostBaselineInfo.getSpec();
                if (baselineSpec instanceof HostUpgradeBaselineSpec) {
                    hostBaselineSpec = (HostUpgradeBaselineSpec) baselineSpec;
                    if (esxiImageKey.equals(hostBaselineSpec.getUpgradeReleaseKey())) {
                        attachedBaselines.add(hostBaselineInfo);
                    }
                }
            }
        }
        return attachedBaselines;
    }
}
