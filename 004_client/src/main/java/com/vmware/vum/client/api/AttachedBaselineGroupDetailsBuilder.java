package com.vmware.vum.client.api;

import com.vmware.vim.binding.integrity.BaselineGroupManager;
import com.vmware.vim.binding.integrity.BaselineInfo;
import com.vmware.vim.binding.integrity.BaselineManager;
import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.compliance.HostComplianceService;
import com.vmware.vum.client.compliance.dto.AttachedBaselineGroupDetailsModel;
import com.vmware.vum.client.compliance.dto.AttachedBaselineModel;
import com.vmware.vum.client.compliance.dto.HostComplianceDetailsModel;
import com.vmware.vum.client.dto.ShortDetailsModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.images.ImageService;
import com.vmware.vum.client.remoting.VumService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * AttachedBaselineGroup builder
 */
class AttachedBaselineGroupDetailsBuilder {

    /**
     * All fields must be set before build(); vumService is always used, hostComplianceService only
     * when the group holds baselines, and imageService only when an image baseline is attached.
     */
    private int                  baselineGroupId;
    private String               objectId;
    private VumService           vumService;
    private ImageService         imageService;
    private HostComplianceService hostComplianceService;

    /**
     * Set the object id
     * @param objectId - node id
     * @return the builder object
     */
    AttachedBaselineGroupDetailsBuilder setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    /**
     * Set the baseline group id
     * @param baselineGroupId - baseline group id
     * @return
     */
    AttachedBaselineGroupDetailsBuilder setBaselineGroupId(int baselineGroupId) {
        this.baselineGroupId = baselineGroupId;
        return this;
    }

    /**
     * Set the VumService
     * @param vumService - VUM service
     * @return
     */
    AttachedBaselineGroupDetailsBuilder setVumService(VumService vumService) {
        this.vumService = vumService;
        return this;
    }

    /**
     * Set the ImageService
     * @param imageService - Image service
     * @return
     */
    AttachedBaselineGroupDetailsBuilder setImageService(ImageService imageService) {
        this.imageService = imageService;
        return this;
    }

    /**
     * Set the HostComplianeService
     * @param hostComplianceService - HostCompliance service
     * @return
     */
    AttachedBaselineGroupDetailsBuilder
            setHostComplianeService(HostComplianceService hostComplianceService) {
        this.hostComplianceService = hostComplianceService;
        return this;
    }

    /**
     * Builds the attached baseline group details model
     * @return the attached baseline group details model
     * @throws UpdateManagerException
     *             if no baseline groups are defined on the server
     */
    AttachedBaselineGroupDetailsModel build() throws UpdateManagerException {

        BaselineGroupManager baselineGroupManager = vumService.getBaselineGroupManager();

        // Get the baseline group on the server
        BaselineGroupManager.BaselineGroupInfo[] groupInfos =
                baselineGroupManager.get(new int[] { baselineGroupId });
        // Only one id is requested, so a null or empty answer means the group is not on the
        // server; only the first entry is read below.
        if ((groupInfos == null) || (groupInfos.length == 0)) {
            throw new UpdateManagerException("No baseline groups on update manager server");
        }

        BaselineGroupManager.BaselineGroupInfo groupInfo = groupInfos[0];
        BaselineInfo[] baselineInfos = null;
        // A group with no baselines skips the baseline lookup and leaves baselineInfos null, which
        // the model builder treats as an empty group.
        if ((groupInfo.baseline != null) && (groupInfo.baseline.length > 0)) {

            BaselineManager baselineManager = vumService.getBaselineManager();
            baselineInfos = baselineManager.get(groupInfo.baseline);
        }

        return createBaselineGroupDetailsModel(groupInfo, baselineInfos);
    }

    /**
     * Baselines and updates come from what is attached to objectId, so a group baseline that is
     * not attached to this node is left out of the model.
     */
    private AttachedBaselineGroupDetailsModel createBaselineGroupDetailsModel(
            BaselineGroupManager.BaselineGroupInfo baselineGroupInfo, BaselineInfo[] baselineInfos)
            throws UpdateManagerException {

        AttachedBaselineGroupDetailsModel result = new AttachedBaselineGroupDetailsModel();

        result.name = baselineGroupInfo.name;
        result.description = baselineGroupInfo.description;

        // Quick check for an empty baseline group
        if ((baselineInfos == null) || (baselineInfos.length == 0)) {
            // These empty lists are immutable, while the non-empty path returns modifiable lists;
            // image and firmware details stay null here.
            result.baselines = Collections.emptyList();
            result.updates = Collections.emptyList();
            return result;
        }

        // Create a set of baseline ids inside the baseline group
        Set<Integer> baselineIds =
                Arrays.stream(baselineInfos).mapToInt((info) -> info.key).boxed()
                        .collect(Collectors.toSet());

        // Find the attached baselines on the node that belong within the baseline group
        List<AttachedBaselineModel> baselines =
                hostComplianceService.getAttachedBaselines(objectId);
        // Drops attached baselines whose id is not a key of the group. The list from
        // getAttachedBaselines must be modifiable, because removeIf changes it in place and it
        // becomes result.baselines.
        baselines.removeIf((baseline) -> {
            return !baselineIds.contains(baseline.id);
        });
        result.baselines = baselines;

        // For image baselines only the first one is treated, if there are multiple they will be
        // ignored
        Optional<AttachedBaselineModel> imageBaseline =
                baselines.stream().filter((b) -> BaselineContent.IMAGE.equals(b.content))
                        .findFirst();
        if (imageBaseline.isPresent()) {

            AttachedBaselineModel attachedBaselineModel = imageBaseline.get();

            result.imageBaselineDetails = new ShortDetailsModel();
            result.imageBaselineDetails.name = attachedBaselineModel.name;
            result.imageBaselineDetails.description = attachedBaselineModel.description;

            result.imageBaseline =
                    imageService.getImageDetailsForBaseline(objectId, attachedBaselineModel.id);
        }

        // For firmware baselines only the first one is treated, if there are multiple they will be
        // ignored
        Optional<AttachedBaselineModel> firmwareBaseline =
                baselines.stream().filter((b) -> BaselineContent.FIRMWARE.equals(b.content))
                        .findFirst();
        if (firmwareBaseline.isPresent()) {
            result.firmwareBaselineDetails = createFirmwareDetailsModel(firmwareBaseline.get());
        }

        // For patch/extensions create a list with the updates used within the group
        List<AttachedBaselineModel> patchBaselines =
                baselines.stream()
                        .filter(
                                (b) -> BaselineContent.PATCH.equals(b.content)
                                        || BaselineContent.EXTENSION.equals(b.content))
                        .collect(Collectors.toList());

        result.updates = createUpdateList(patchBaselines);
        return result;
    }

    private ShortDetailsModel createFirmwareDetailsModel(AttachedBaselineModel baselineModel) {

        ShortDetailsModel result = new ShortDetailsModel();
        result.name = baselineModel.name;
        result.description = baselineModel.description;

        return result;
    }

    private List<HostComplianceDetailsModel> createUpdateList(List<AttachedBaselineModel> baselineModels)
            throws UpdateManagerException {

        List<HostComplianceDetailsModel> result = new ArrayList<>();

        // Create a set of the current updates to avoid having duplicates from multiple baselines
        Set<HostComplianceDetailsModel> allUpdates = new HashSet<>();
        // This makes one compliance call per patch or extension baseline; with none, the result is
        // an empty list.
        for (AttachedBaselineModel baselineModel : baselineModels) {

            // Get all the baseline updates for the current baseline
            List<HostComplianceDetailsModel> updates =
                    hostComplianceService.getHostComplianceDetails(objectId, baselineModel.id);
            // Duplicates are dropped according to HostComplianceDetailsModel equality, so an
            // update shared by two baselines appears once.
            allUpdates.addAll(updates);
        }
        // Order follows the HashSet, not the order of the baselines or of the service's lists.
        result.addAll(allUpdates);

        return result;
    }
}
