/*
 * Accepts an authenticated multipart POST and streams its file part into a temporary file through
 * FileUploadWorker. It then hands that file to an ImportWorker on the shared thread pool and
 * replies at once with a random job id. The resulting Future is stored under that id in the
 * session's FileUploadContext, so the import result outlives this request. The session's
 * inactivity timeout is switched off during the upload and restored in finally, and every failure
 * ends as an XML body built from a StatusCode.
 */
package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

public class FileUploadServlet extends HttpServlet implements Servlet {

	public FileUploadServlet() {
		_logger.info("Loading FileUploadServle");
	}

	/**
	 * Only POST is served; a GET gets the invalid-parameters XML body, and the HTTP status is left
	 * unchanged.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		_logger.warn("doGet Called on fileuploadservlet, erroring out");
		sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Sentinel meaning the timeout was never changed, so finally restores it only when it was
		// actually captured.
		int inactiveInterval = Integer.MIN_VALUE;
		
		try {	
			_logger.debug("DoPost...");
			// checkAuth fails when no session exists, which is what lets the getSession(false)
			// calls below count on one.
			if (!checkAuth(request)) {
				sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_SESSION);
				return;
			}
			
			_logger.debug("Auth check successful");
			
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			
			if (!isMultipart) {
				_logger.error("Invalid parameters, the request should be multipart encoded");
				sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
				return;
			}
			
			final HttpSession httpSession = request.getSession(/*create*/false);
			
			_logger.debug("Setting the max inactive interval timeout to '-1'");
			
			inactiveInterval = httpSession.getMaxInactiveInterval();
			// In the servlet API a negative interval means the session never expires, so a slow
			// upload cannot lose its session midway.
			httpSession.setMaxInactiveInterval(-1);

			final String patchStorePath = System.getProperty(Constants.PROP_PATCHSTORE);

			final ServletFileUpload upload = new ServletFileUpload(); 
			FileUploadWorker fu =  new FileUploadWorker(getContext(request), patchStorePath);
			String fileName = "";
			InputStream ios = null;
			// -1 and FILETYPE_UNKNOWN mark fields not yet seen; uploadFile rejects either one.
			long estFileSize = -1;
			FileUploadWorker.FileType fType	= FileUploadWorker.FileType.FILETYPE_UNKNOWN;
			
			// The streaming iterator reads the body once and in order, so fields must come before
			// the file, and each part's stream is readable only until next() is called.
			FileItemIterator iter = upload.getItemIterator(request);
			
			//The order of parameters is important as we will process them in a single pass
			while(iter.hasNext()) {
				final FileItemStream item = iter.next();
				final String name = item.getFieldName();
				
				if( item.isFormField() ) {
					InputStream stream = item.openStream();
					final String fieldValue = Streams.asString(stream);
					_logger.debug("Form field " + name + " with value " + fieldValue + " detected.");

					if(name.equalsIgnoreCase(FILE_TYPE)) {
						fType =	FileUploadWorker.FileType.getType(fieldValue);
					}
					else if(name.equalsIgnoreCase(FILE_SIZE)) {
						// A non-numeric size throws NumberFormatException, which the generic catch
						// reports as SCODE_ERR_UNKNOWN.
						estFileSize = Long.parseLong(fieldValue);
					}
				} else {
					//this is either the final parameter or there is an error
					_logger.debug("Processing non form field");

					// Example: file-type=Host, then file-size=1048576, then file-data goes
					// through; file-data sent before file-size, or a file-type other than Host,
					// fails here.
					if(fType == FileUploadWorker.FileType.FILETYPE_UNKNOWN || estFileSize == -1) {
						_logger.error("file-data should be the last parameter");
						throw new Exception("file-data should be the last parameter");
					}
					else if(name.equalsIgnoreCase(FILE_DATA)) {
						fileName = item.getName();
						ios	= item.openStream();
						_logger.debug("Form field " + name + " which contains file data detected");
						// Leaves the loop with the stream open at the file part, so later parts
						// are never read; uploadFile consumes ios and closes it.
						break;
					}
				}
			}

			// If no part was named file-data, ios stays null and fileName stays empty, so
			// uploadFile throws SCODE_FAIL_INVALID_PARAMETERS.
			File uploadedTempFile = fu.uploadFile(fType, fileName, estFileSize, ios);
			
			// Only the upload finishes within this request; the import is submitted to the pool
			// and may still be running when the reply below is sent.
			final ImportWorker impWorker = new ImportWorker(getContext(request), uploadedTempFile);

			//The import worker is now executed in the context of the thread pool.
			final Future<String> impTask = getExecutor().submit(impWorker);

			final java.util.UUID uuId = java.util.UUID.randomUUID();
			final String taskId = uuId.toString();

			//Put this task in the context to be looked up later.
			getContext(request).putTask(taskId, impTask);
			
			sendFileUploadResponse(response, StatusCode.SCODE_SUCCESS, taskId);
			return;
				
		} catch(FileUploadWorker.FileUploadWorkerException ex) {
			_logger.error("Exception: ", ex);
			sendErrorResponse(response, ex.getStatusCode());
			return;
		} catch(FileUploadException ex) {
			_logger.error("Exception: ", ex);
			sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
			return;
		} catch(ImportWorker.ImportWorkerException ex) {
			_logger.error("Exception: ", ex);
			sendErrorResponse(response, ex.getStatusCode());
			return;
		} catch(Exception ex) {
			_logger.error("Exception: ", ex);
			sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
			return;
		} finally {
			// The session variable from the try block is out of scope here, so it is fetched
			// again; the null check covers a request that never had a session.
			final HttpSession httpSession = request.getSession(/*create*/false);
			
			if( httpSession!=null && 
				inactiveInterval!=Integer.MIN_VALUE) {
				
				_logger.debug("Setting the timeout again back to " + inactiveInterval);
				httpSession.setMaxInactiveInterval(inactiveInterval);
			}
		}
	}
	
	protected void sendFileUploadResponse(HttpServletResponse resp, 
										  StatusCode status,
										  String jobId) {		
		try {
			// With SCODE_SUCCESS this writes <response>  <statusCode>1001</statusCode>
			// <message>Success</message><job-id>id</job-id></response> as UTF-8.
			byte[] data = String.format(Constants.FILEUPLOAD_RESP,
										   status.toString(),
										   jobId)
						   .getBytes("UTF-8");
						   
			resp.getOutputStream().write(data);
		}
		catch(Exception ex) {
			_logger.error("Exception: ", ex);
			sendErrorResponse(resp, StatusCode.SCODE_ERR_UNKNOWN);
		}
	}
	
	/**
	 * Last-resort writer: a failure here is only logged, because no further reply can be
	 * attempted.
	 */
	protected void sendErrorResponse(HttpServletResponse resp, 
									 StatusCode status) {		
		try {
			byte[] data = String.format(Constants.RESP,
										   status.toString())
						   .getBytes("UTF-8");
						   
			resp.getOutputStream().write(data);
		}
		catch(Exception ex) {
			_logger.error("Exception: ", ex);
		}
	}
	
	protected boolean checkAuth(HttpServletRequest request) {
			
		HttpSession httpSession = request.getSession(/*create*/false);
		
		if( httpSession == null ) {
			_logger.error("No http session, the user is not authenticated, please retry");
			return false;
		}
	
		//Check for auth state in the session attribute
		Boolean authenticated = (Boolean)httpSession.getAttribute(Constants.AUTH_STATE);
		// A missing attribute and Boolean FALSE both fail, so only a session explicitly marked
		// authenticated passes.
		if( authenticated != null && authenticated ) {
			return true;
		}
		
		_logger.error("No http session, the user is not authenticated, please retry");
		return false;
	}
	
	protected FileUploadContext getContext(final HttpServletRequest request) {
		final HttpSession httpSession = request.getSession(/*create*/false);
		// The assert runs only with assertions enabled, so callers rely on checkAuth having
		// already shown that a session exists. The result is null when the session holds no
		// context.
		assert(httpSession!=null);
		
		return (FileUploadContext)httpSession.getAttribute(Constants.CONTEXT);
	}

	protected ExecutorService getExecutor() {
		// The pool is stored in the servlet context, so every session shares one executor.
		return (ExecutorService)getServletConfig().
								getServletContext().
								getAttribute(Constants.THREADPOOL);
	}
	
	private static Logger _logger = Logger.getLogger(FileUploadServlet.class);
	public static final String FILE_SIZE 	= "file-size";
	public static final String FILE_TYPE 	= "file-type";
	public static final String FILE_DATA 	= "file-data";

}
