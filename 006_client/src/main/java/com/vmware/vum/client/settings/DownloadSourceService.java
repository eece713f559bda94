/*
 * Contract for managing update download sources under a context object: create, edit, switch to an
 * intranet source, delete, validate, enable or disable, read the current settings and test
 * connectivity. Every method takes the context object id first and declares
 * UpdateManagerException. Create, update, change, delete and enable return an OperationResult.
 * Validate returns a result model carrying validity and detected types, and the connectivity check
 * takes a list of source URLs and returns a string array.
 */
package com.vmware.vum.client.settings;

import com.vmware.vum.client.OperationResult;
import com.vmware.vum.client.exceptions.UpdateManagerException;
import com.vmware.vum.client.settings.dto.ChangeDownloadSourceTypeSpec;
import com.vmware.vum.client.settings.dto.CreateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DeleteDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.DownloadSourceValidationResultModel;
import com.vmware.vum.client.settings.dto.DownloadSourcesConnectivitySpec;
import com.vmware.vum.client.settings.dto.DownloadSourcesSettingsModel;
import com.vmware.vum.client.settings.dto.EnableDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.UpdateDownloadSourceSpec;
import com.vmware.vum.client.settings.dto.ValidateDownloadSourceSpec;

public interface DownloadSourceService {
    OperationResult create(String contextObjectId, CreateDownloadSourceSpec spec) throws UpdateManagerException;

    /**
     * The spec carries the source URL as it was before the edit together with the edited item, so
     * the old URL identifies which source to change even when the URL itself is edited.
     */
    OperationResult update(String contextObjectId, UpdateDownloadSourceSpec spec) throws UpdateManagerException;

    /**
     * Switches between the listed sources and a single intranet source whose URL travels in the
     * spec.
     */
    OperationResult change(String contextObjectId, ChangeDownloadSourceTypeSpec spec) throws UpdateManagerException;

    /**
     * The delete spec picks the source by its URL alone.
     */
    OperationResult delete(String contextObjectId, DeleteDownloadSourceSpec spec) throws UpdateManagerException;

    /**
     * Answers with a result model rather than an OperationResult, so callers read isValid and
     * invalidErrorMessage from it.
     */
    DownloadSourceValidationResultModel validate(String contextObjectId, ValidateDownloadSourceSpec spec) throws UpdateManagerException;

    /**
     * The spec pairs a source URL with the new enabled flag, so one call covers both enabling and
     * disabling.
     */
    OperationResult enable(String contextObjectId, EnableDownloadSourceSpec spec) throws UpdateManagerException;

    DownloadSourcesSettingsModel getDownloadSourcesSettings(String contextObjectId) throws UpdateManagerException;

    /**
     * Takes several source URLs in one spec and answers with plain strings rather than a model.
     */
    String[] validateDownloadSourcesConnectivity(String contextObjectId, DownloadSourcesConnectivitySpec spec) throws UpdateManagerException;
}
