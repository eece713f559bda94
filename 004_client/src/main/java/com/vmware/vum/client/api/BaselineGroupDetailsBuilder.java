/*
 * Builds a BaselineGroupDetailsModel for one baseline group on the update manager server that
 * serves a node. The add* setters store the group id, the node id and the services, and they must
 * all be called before build(). build() gets the VumService for the node, fetches the group and
 * then its baselines, and passes them to createBaselineGroupDetailsModel. That method turns each
 * baseline into a BaselineModel and, by content type, adds patch or extension updates, image
 * details or firmware details. Patches come from BaselineService and image details from
 * ImageService, both looked up with the same node id.
 */
package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vim.binding.integrity.HostUpgradeBaselineSpec;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.baselineGroups.dto.BaselineGroupDetailsModel;
import com.vmware.vum.client.baselineGroups.dto.ImageBaselineDetailsModel;
import com.vmware.vum.client.baselineGroups.dto.UpdateDetailsModel;
import com.vmware.vum.client.baselines.BaselineService;
import com.vmware.vum.client.baselines.dto.BaselineModel;
import com.vmware.vum.client.dto.ShortDetailsModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.images.ImageService;
import com.vmware.vum.client.patches.dto.PatchModel;
import com.vmware.vum.client.remoting.VumService;
import com.vmware.vum.client.remoting.VumServiceProvider;
import com.vmware.vum.client.util.VumApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BaselineGroup builder
 */
class BaselineGroupDetailsBuilder {

    /**
     * Used only to warn about baselines whose content type has no case in the switch.
     */
    private static final Log LOG = LogFactory.getLog(BaselineGroupDetailsBuilder.class);

    /**
     * An int that stays 0 if never set; it is sent as the only key in the group lookup.
     */
    private int                  baselineGroupId;
    /**
     * Chooses the VumService in build() and is also passed to the baseline and image services, so
     * all lookups target the same node.
     */
    private String               nodeId;
    private VumServiceProvider   vumServiceProvider;
    private ImageService         imageService;
    private BaselineService      baselineService;

    /**
     * Set the node id
     * @param nodeId
     * @return
     */
    BaselineGroupDetailsBuilder addNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    /**
     * Set the baseline group id
     * @param baselineGroupId
     * @return
     */
    BaselineGroupDetailsBuilder addBaselineGroupId(int baselineGroupId) {
        this.baselineGroupId = baselineGroupId;
        return this;
    }

    /**
     * Set the vum service
     * @param vumServiceProvider
     * @return
     */
    BaselineGroupDetailsBuilder addVumServiceProvider(VumServiceProvider vumServiceProvider) {
        this.vumServiceProvider = vumServiceProvider;
        return this;
    }

    /**
     * Set the image service
     * @param imageService
     * @return
     */
    BaselineGroupDetailsBuilder addImageService(ImageService imageService) {
        this.imageService = imageService;
        return this;
    }

    /**
     * Set the baseline service
     * @param baselineService - baseline service
     * @return
     */
    BaselineGroupDetailsBuilder addBaselineService(BaselineService baselineService) {
        this.baselineService = baselineService;
        return this;
    }

    /**
     * Builds the baseline group details model
     * @return the baseline group details model
     * @throws UpdateManagerException
     *             if no baseline groups are defined on the server
     */
    BaselineGroupDetailsModel build() throws UpdateManagerException {

        // The service is resolved on each build() call, so vumServiceProvider and nodeId must be
        // set first.
        VumService vumService = vumServiceProvider.getService(nodeId);
        BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();

        // Get the baseline group on the server
        BaselineGroupManager.BaselineGroupInfo[] groupInfos =
                baselineGroupManager.get(new int[] { baselineGroupId });
        // A null or empty answer means the group was not found, and the build stops with an
        // exception; otherwise only the first returned info is used.
        if ((groupInfos == null) || (groupInfos.length == 0)) {
            throw new UpdateManagerException("No baseline groups on update manager server");
        }

        BaselineGroupManager.BaselineGroupInfo groupInfo = groupInfos[0];
        BaselineInfo[] baselineInfos = null;
        // The baseline manager is queried only when the group lists baseline keys; otherwise
        // baselineInfos stays null, which the model builder treats as an empty group.
        if ((groupInfo.baseline != null) && (groupInfo.baseline.length > 0)) {

            BaselineManager baselineManager = vumService.getBaselineManager();
            baselineInfos = baselineManager.get(groupInfo.baseline);
        }

        return createBaselineGroupDetailsModel(groupInfo, baselineInfos);
    }

    private BaselineGroupDetailsModel createBaselineGroupDetailsModel(
            BaselineGroupManager.BaselineGroupInfo baselineGroupInfo,
            BaselineInfo[] baselineInfos) throws UpdateManagerException {

        // The lists start as empty mutable lists, so callers always get non-null lists and the
        // loop can append to them; the image and firmware fields stay null unless a matching
        // baseline is found.
        BaselineGroupDetailsModel groupDetails = new BaselineGroupDetailsModel();
        groupDetails.name = baselineGroupInfo.name;
        groupDetails.description = baselineGroupInfo.description;
        groupDetails.updates = new ArrayList<>();
        groupDetails.baselines = new ArrayList<>();

        // Quick check for an empty baseline group
        if ((baselineInfos == null) || (baselineInfos.length == 0)) {
            return groupDetails;
        }

        // Iterate through all baselines in the baseline group
        for (BaselineInfo baselineInfo : baselineInfos) {

            // The content type picks the switch branch below, but every baseline is added to the
            // baselines list whatever its content.
            BaselineContent baselineContent = VumApiUtil.getBaselineContent(baselineInfo);

            BaselineModel baselineModel = new BaselineModel();
            baselineModel.id = baselineInfo.key;
            baselineModel.name = baselineInfo.spec.name;
            // When the server gives no update time, lastModified keeps its default value.
            if (baselineInfo.lastUpdateTime != null) {
                baselineModel.lastModified = baselineInfo.lastUpdateTime.getTime();
            }
            baselineModel.content = baselineContent;
            baselineModel.type = VumApiUtil.getBaselineType(baselineInfo);
            baselineModel.contentVersions = VumApiUtil.getBaselineContentVersions(baselineInfo);
            groupDetails.baselines.add(baselineModel);

            switch (baselineContent) {
                case PATCH:
                case EXTENSION:
                    // Updates are appended without removing duplicates, so a patch P found in
                    // baselines A and B appears twice, once tagged A and once tagged B.
                    List<UpdateDetailsModel> updatesPerBaseline =
                            getBaselineUpdates(baselineInfo.key, baselineInfo.spec.name);
                    groupDetails.updates.addAll(updatesPerBaseline);
                    break;

                case IMAGE:
                    // Unlike firmware, several image baselines raise no error: each one overwrites
                    // the last, so the last image baseline in array order wins.
                    groupDetails.imageBaseline = createImageDetails(baselineInfo);
                    break;

                case FIRMWARE:
                    ShortDetailsModel model = new ShortDetailsModel();
                    model.name = baselineInfo.spec.name;
                    model.description = baselineInfo.spec.description;

                    // A second firmware baseline aborts the whole build with an exception, and the
                    // partly built model is discarded.
                    if (groupDetails.firmwareBaselineDetails != null) {
                        // More than one firmware baselines not supported
                        throw new UpdateManagerException(
                                "Multiple firmware baselines within a group are not supported");
                    }

                    groupDetails.firmwareBaselineDetails = model;
                    break;

                // An unsupported content type is only logged, and its BaselineModel stays in the
                // baselines list.
                default:
                    LOG.warn("Unsupported baseline content type: " + baselineContent);
            }

        }

        return groupDetails;
    }

    private List<UpdateDetailsModel> getBaselineUpdates(int baselineId, String baselineName)
            throws UpdateManagerException {

        // If the service returns null, this immutable empty list is returned; the caller only
        // reads it through addAll.
        List<UpdateDetailsModel> result = Collections.emptyList();
        List<PatchModel> patches =
                baselineService.getPatchesForBaselines(nodeId, new int[] { baselineId });

        if (patches != null) {
            result =
                    patches.stream()
                            .map((patch) -> {
                                // Each patch is wrapped and stamped with the name of the baseline
                                // that supplied it.
                                UpdateDetailsModel update = new UpdateDetailsModel(patch);
                                update.baselineName = baselineName;
                                return update;
                            })
                            .collect(Collectors.toList());
        }

        return result;
    }

    private ImageBaselineDetailsModel createImageDetails(BaselineInfo baselineInfo) throws UpdateManagerException {

        ImageBaselineDetailsModel imageBaseline = new ImageBaselineDetailsModel();
        imageBaseline.name = baselineInfo.spec.name;
        imageBaseline.description = baselineInfo.spec.description;
        // Get the ImageDetails object from image service
        String imageKey = ((HostUpgradeBaselineSpec) baselineInfo.spec).upgradeReleaseKey;
        imageBaseline.image = imageService.getImageDetails(nodeId, imageKey);

        return imageBaseline;
    }
}
