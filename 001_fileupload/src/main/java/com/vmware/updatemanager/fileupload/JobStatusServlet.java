/*
 * Reads back an import started by FileUploadServlet: the job-id parameter names the task kept in
 * the session's FileUploadContext, and the reply says whether it is unknown, still running, done
 * with its product id, or failed with its own status code.
 */
package com.vmware.updatemanager.fileupload;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JobStatusServlet extends FileUploadServlet {

	/**
	 * GET is answered exactly as POST, so the status can be polled with a plain URL that carries
	 * job-id, as the tests do.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (!checkAuth(request)) {
			sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_SESSION);
			return;
		}

		final String jobId = request.getParameter(Constants.JOB_ID);
		// A missing job-id skips the lookup, because the session's tasks sit in a
		// ConcurrentHashMap, whose get throws NullPointerException on a null key. A missing id and
		// an unknown id both end in SCODE_FAIL_INVALID_JOBID.
		final Future<String> task = jobId == null ? null : getContext(request).getTask(jobId);

		if (task == null) {
			_logger.error("No job with id " + jobId);
			sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_JOBID);
			return;
		}

		String reply;
		// No progress is tracked, so a running job always reports 0 percent and a finished one
		// reports 100.
		if (!task.isDone()) {
			reply = String.format(Constants.FILEUPLOAD_STATUS_RESP, StatusCode.SCODE_SUCCESS_JOB_RUNNING, jobId, 0);
		} else {
			try {
				// get does not block here because isDone was true. A normal result adds the task's
				// string to the reply as the product id.
				reply = String.format(Constants.FILEUPLOAD_STATUS_COMPLETE_RESP, StatusCode.SCODE_SUCCESS, jobId, 100, task.get());
			} catch (ExecutionException ex) {
				_logger.error("Job " + jobId + " failed ", ex.getCause());
				// A failure that is not a BaseException, such as a runtime error thrown inside the
				// task, is reported as SCODE_ERR_UNKNOWN.
				StatusCode code = ex.getCause() instanceof BaseException ?
						((BaseException)ex.getCause()).getStatusCode() : StatusCode.SCODE_ERR_UNKNOWN;
				reply = String.format(Constants.FILEUPLOAD_STATUS_RESP, code, jobId, 100);
			} catch (InterruptedException ex) {
				sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
				return;
			}
		}
		response.getOutputStream().write(reply.getBytes("UTF-8"));
	}

	private static Logger _logger = Logger.getLogger(JobStatusServlet.class);
}
