/*
 * Logs the user in to the integrity server with the form fields username and sessionid, then
 * marks the HTTP session authenticated (Constants.AUTH_STATE) and keeps the login's
 * FileUploadContext in it (Constants.CONTEXT), which FileUploadServlet and JobStatusServlet read.
 */
package com.vmware.updatemanager.fileupload;

import com.vmware.updatemanager.stubs.integrity.IntegrityPortType;
import com.vmware.updatemanager.stubs.integrity.IntegrityService;
import com.vmware.updatemanager.stubs.integrity.ManagedObjectReference;
import com.vmware.updatemanager.stubs.integrity.ServiceContent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LoginServlet extends FileUploadServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		final String userName = request.getParameter(USERNAME);
		final String sessionId = request.getParameter(SESSIONID);

		// Only an absent field is refused here. An empty value passes this check and goes on to
		// the integrity server login.
		if (userName == null || sessionId == null) {
			_logger.error("Login needs " + USERNAME + " and " + SESSIONID);
			sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
			return;
		}

		try {
			// Each login opens its own port and service content, which the session's
			// FileUploadContext then keeps for that session's imports.
			final IntegrityPortType port = new IntegrityService().getIntegrityPort();
			final ServiceContent content = port.retrieveServiceContent(
					new ManagedObjectReference(Constants.MO_TYPE_VCINTEGRITY, Constants.MO_ID_VCINTEGRITY));
			// The HTTP session is touched only after login succeeds, so a failed attempt leaves
			// any earlier session and its context as they were.
			port.login(content.getSessionManager(), userName, sessionId);

			// Dropping the old session and making a new one gives the client a new session id
			// after each login. It also discards the previous context with its job table, so job
			// ids started before this login become unknown.
			final HttpSession oldSession = request.getSession(/*create*/false);
			if (oldSession != null) {
				oldSession.invalidate();
			}
			final HttpSession httpSession = request.getSession(/*create*/true);
			httpSession.setAttribute(Constants.CONTEXT, new FileUploadContext(port, content));
			httpSession.setAttribute(Constants.AUTH_STATE, Boolean.TRUE);
			_logger.info("User " + userName + " logged in");
			// sendErrorResponse is called with SCODE_SUCCESS here to send the success reply.
			sendErrorResponse(response, StatusCode.SCODE_SUCCESS);
		} catch (com.vmware.updatemanager.stubs.integrity.InvalidLogin ex) {
			_logger.error("Login failed ", ex);
			sendErrorResponse(response, StatusCode.SCODE_FAIL_AUTH_INVALID_USER);
		} catch (java.rmi.RemoteException ex) {
			_logger.error("Login failed, integrity server not reached ", ex);
			sendErrorResponse(response, StatusCode.SCODE_FAIL_AUTH_VUM_DISCONNECT);
		}
	}

	private static Logger _logger = Logger.getLogger(LoginServlet.class);
	public static final String USERNAME		= "username";
	public static final String SESSIONID	= "sessionid";
}
