/*
 * Runs on the servlet's thread pool as a Callable. It asks the integrity stub to import the
 * uploaded file as a Host product and returns the new product's key, which becomes the value of
 * the Future stored under the job id. Each known fault is mapped to a StatusCode inside an
 * ImportWorkerException, and the temporary file is deleted whether the import succeeds or fails.
 */
package com.vmware.updatemanager.fileupload;

import com.vmware.updatemanager.stubs.integrity.ManagedObjectReference;
import com.vmware.updatemanager.stubs.integrity.UpgradeProductManagerUpgradeProduct;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ImportWorker implements Callable<String> {
	
	/**
	 * From construction on, this worker owns the file; the servlet never deletes it after
	 * uploadFile returns.
	 */
	public ImportWorker(Object context, File uploadedTempFile) {
		_context = (FileUploadContext)context;
		_file	 = uploadedTempFile;
	}
	
	/**
	 * Future.get wraps a thrown ImportWorkerException in an ExecutionException, so job lookups see
	 * failures through that wrapper.
	 */
	public String call() throws ImportWorkerException {
		
		final File tempFile = _file;
		
		// Checked before the try so that the finally block never calls delete on null.
		if( tempFile == null ) {
			_logger.error("Unexpected condition, uploaded Path not found");
			throw new ImportWorkerException(StatusCode.SCODE_ERR_UNKNOWN, 
										"Unexpected Error");
		}

		// The finally attached to this try deletes the file after success and failure alike, and
		// the result of delete is ignored.
		try {
			ManagedObjectReference upmRef = _context.getContent().
													 getUpgradeProductManager();
			
			// Only the absolute path is sent, so the file must stay in place until this call
			// returns, which is why deletion waits for finally.
			UpgradeProductManagerUpgradeProduct upradeProd = _context.getPort().importProduct(upmRef,
																							   "Host", 
																							   tempFile.getAbsolutePath());
			
			return upradeProd.getKey();
			
		} catch (com.vmware.updatemanager.stubs.integrity.AlreadyExists ex) {
			_logger.error("ImportProduct failed with already exists error", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_ALREADY_EXISTS, "AlreadyExists", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeNotEnoughSpace ex) {
			_logger.error("ImportProduct failed with not enough space error", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_NOT_ENOUGH_SPACE, "HostUpgradeNotEnoughSpace", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeInvalidPackage ex) {	
			_logger.error("ImportProduct failed with invalid package", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_INTEGRITY, "HostUpgradeInvalidPackage", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeChecksumFailure ex) {
			_logger.error("ImportProduct failed with invalid checksum", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_CHECKSUM, "HostUpgradeChecksumFailure", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeUnsupported ex) {
			_logger.error("ImportProduct failed for unsupported file extension", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_UNSUPPORTED, "HostUpgradeUnsupported", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeUnsupportedRelease ex) {
			_logger.error("ImportProduct failed for unsupported product release", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_UNSUPPORTED_REL, "HostUpgradeUnsupportedRelease", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.HostUpgradeUnableToPersistPackage ex) {
			_logger.error("ImportProduct failed with unable to persist package", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_PERSIST, "HostUpgradeUnableToPersistPackage", ex);
		} catch (com.vmware.updatemanager.stubs.integrity.RuntimeFault ex) {
			_logger.error("Import File, exception ", ex);
			throw new ImportWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "RuntimeFault", ex);	
		} catch (com.vmware.updatemanager.stubs.integrity.NotFound ex) {
			_logger.error("Import File, exception ", ex);
			throw new ImportWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "file NotFound", ex);
		} catch (java.rmi.RemoteException ex) {
			_logger.error("Import File, exception ", ex);
			throw new ImportWorkerException(StatusCode.SCODE_FAIL_AUTH_VUM_DISCONNECT, "file NotFound", ex);
		} catch (Exception ex) {
			_logger.error("Import Error ", ex);
			throw new ImportWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "", ex);
		}finally {
			//file is meant to be used only once.
			tempFile.delete();
		}
		
	}
	
	/**
	 * A non-static inner class, so each instance belongs to an ImportWorker; callers catch it by
	 * type.
	 */
	public class ImportWorkerException extends BaseException {
		
		public ImportWorkerException(StatusCode code, String message, Throwable cause) {
			super(code, message, cause);
		}
		
		public ImportWorkerException(StatusCode code, String message) {
			super(code, message);
		}
	}
	
	private static Logger _logger = Logger.getLogger(ImportWorker.class);
	
	private final FileUploadContext _context;
	private final File			   _file;
	
	
}
