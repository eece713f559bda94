/*
 * Serves the image catalogue of an update node, and the image linked to a baseline, over HTTP.
 * Reads, lookups and deletion go to ImageService, but uploading an image goes to ImportService.
 * Image GET and DELETE share one path and are split by HTTP method. Upload is a POST on the bare
 * node path, selected by the uploadImage parameter in the same way as the other node-level POST
 * actions. The two services are set once and shared by all requests.
 */
package com.vmware.vum.client.controllers;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.AttachedImageBaselineModel;
import com.vmware.vum.client.dto.ImportFileSpec;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.images.ImageService;
import com.vmware.vum.client.images.dto.ImageModel;
import com.vmware.vum.client.imports.ImportService;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ImagesController {

    /**
     * Handles every image read and removal.
     */
    private ImageService imageService;
    /**
     * Used only by uploadImage.
     */
    private ImportService importService;

    public ImagesController(ImageService imageService, ImportService importService) {
        this.imageService = imageService;
        this.importService = importService;
    }

    /**
     * No method attribute is given, so any HTTP method on this path returns the image list.
     */
    @RequestMapping(value = "/nodes/{nodeId}/images")
    public @ResponseBody List<ImageModel> getImages(@PathVariable("nodeId") String nodeId)
            throws UpdateManagerException {
        return imageService.getImages(nodeId);
    }

    /**
     * Same path as remove below; GET and DELETE select between them.
     */
    @RequestMapping(value = "/nodes/{nodeId}/images/{imageId}", method = RequestMethod.GET)
    public @ResponseBody ImageModel getImageDetails(
            @PathVariable("nodeId") String nodeId,
            @PathVariable("imageId") String imageId)
            throws UpdateManagerException {
        return imageService.getImageDetails(nodeId, imageId);
    }

    /**
     * Host-scoped lookup returning an AttachedImageBaselineModel, whereas the node-scoped variant
     * below returns a plain ImageModel for the same baseline id.
     */
    @RequestMapping(value = "/hosts/{contextObjectUri}/baselines/{baselineId}/image", method = RequestMethod.GET)
    public @ResponseBody
    AttachedImageBaselineModel getImageDetailsForBaseline(@PathVariable("contextObjectUri") String contextObjectUri,
                                                 @PathVariable("baselineId") int baselineId) throws UpdateManagerException {
        return imageService.getImageDetailsForBaseline(contextObjectUri, baselineId);
    }

    @RequestMapping(value = "/nodes/{nodeId}/baselines/{baselineId}/image", method = RequestMethod.GET)
    public @ResponseBody ImageModel getImageDetailsForBaselineByNodeId(
            @PathVariable("nodeId") String nodeId,
            @PathVariable("baselineId") int baselineId)
            throws UpdateManagerException {
        return imageService.getImageDetailsForBaselineByNodeId(nodeId, baselineId);
    }

    /**
     * The image id comes from a required query parameter rather than the path; a request without
     * it is rejected before the service is called. The result is a list of strings.
     */
    @RequestMapping(value = "/nodes/{nodeId}/baselines/byImage", method = RequestMethod.GET)
    public @ResponseBody List<String> getBaselinesContainingImage(
            @PathVariable("nodeId") String nodeId,
            @RequestParam("imageId") String imageId
    ) throws UpdateManagerException {
        return imageService.getBaselinesContainingImage(nodeId, imageId);
    }

    @RequestMapping(value = "/nodes/{nodeId}/images/{imageId}", method = RequestMethod.DELETE)
    public @ResponseBody OperationResult remove(@PathVariable("nodeId") String nodeId,
                                                @PathVariable("imageId") String imageId) throws UpdateManagerException {
        return imageService.remove(nodeId, imageId);
    }

    /**
     * Selected by the uploadImage parameter on the shared node path; the posted ImportFileSpec is
     * handed to the import service, not the image service.
     */
    @RequestMapping(value = "/nodes/{nodeId}", method = RequestMethod.POST, params = "uploadImage")
    public @ResponseBody OperationResult uploadImage(@PathVariable("nodeId") String nodeId, @RequestBody ImportFileSpec importFileSpec)
            throws UpdateManagerException {
        return importService.importImage(nodeId, importFileSpec);
    }
}
