/*
 * Interface for listing, inspecting and removing images, with each call made through a given host.
 * Image lookups return ImageModel, except the baseline-bound lookup, which returns
 * AttachedImageBaselineModel. getBaselinesContainingImage gives only the names of the baselines
 * that use an image, not the baselines themselves.
 */
package com.vmware.vum.client.images;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.compliance.dto.AttachedImageBaselineModel;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.images.dto.ImageModel;

import java.util.List;

public interface ImageService {

   List<ImageModel> getImages(String hostId) throws UpdateManagerException;
   
   OperationResult remove(String nodeId, String imageId) throws UpdateManagerException;

   ImageModel getImageDetails(String nodeId, String imageId) throws UpdateManagerException;

   /**
    * Returns information about the image attached to the specified baseline.
    * 
    * @param hostId
    * @param baselineId
    * @throws UpdateManagerException
    */
   AttachedImageBaselineModel getImageDetailsForBaseline(String hostId, int baselineId)
      throws UpdateManagerException;

   /**
    * Returns information about the image for the specified host and baseline.
    * @param hostId - the host that should be checked
    * @param baselineId - the baseline of the image
    * @throws UpdateManagerException
    */
   ImageModel getImageDetailsForBaselineByNodeId(String hostId, int baselineId)
      throws UpdateManagerException;
   
   /**
    * Returns name of baselines that contains the specified image
    * @param hostId - the host id
    * @param imageKey - the image id
    * @return list of the baseline names
    * @throws UpdateManagerException
    */
   List<String> getBaselinesContainingImage(String hostId, String imageKey)
         throws UpdateManagerException;
}
