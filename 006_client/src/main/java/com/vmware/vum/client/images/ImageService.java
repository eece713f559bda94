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
   
   /**
    * The image is named by its id, and the host comes second here, whereas the other methods take
    * the host first.
    */
   OperationResult remove(String imageId, String host) throws UpdateManagerException;

   /**
    * Here the baseline id is passed as a String, whereas getImageDetailsForBaseline takes it as an
    * int.
    */
   ImageModel getImageDetails(String baselineId, String host) throws UpdateManagerException;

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
    * Returns information about the image for the specified host and product.
    * @param hostId - the host that should be checked
    * @param productId - the image product id
    * @throws UpdateManagerException
    */
   ImageModel getImageDetailsForBaselineByNodeId(String hostId, int productId)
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
