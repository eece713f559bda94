/*
 * Holds the attribute keys shared by the servlet, the session and the servlet context, plus the
 * XML reply templates. In each template the %1$s slot takes a StatusCode's toString output, and
 * the later slots take the job id, the percent complete and the product id, in that order.
 */
package com.vmware.updatemanager.fileupload;

public class Constants {

	public static final String JETTY_LOG_PROPERTY	= "jetty.logs";
	public static final String LOG4J_FILE_PROPERTY 	= "log4j.appender.LOGFILE.File";
	public static final String LOG4J_PROPERTIES 	= "com.vmware.updatemanager.fileupload.log4j.properties";
	public static final String PROP_PATCHSTORE 		= "vum.patchstore";
	public static final String TASK_MAP				= "TASK_MAP";
	/**
	 * checkAuth accepts a session only when this attribute holds Boolean TRUE.
	 */
	public static final String AUTH_STATE 			= "AUTH_STATE";
	public static final String CONTEXT 				= "CONTEXT";
	public static final String JOB_ID				= "job-id";

	public static final String THREADPOOL 			= "THREADPOOL";
	
	public static final String SESSIONLISTENER 		= "Session.listener";
	
	public static final String MO_TYPE_VCINTEGRITY 	= "VcIntegrity";
	public static final String MO_ID_VCINTEGRITY 	= "Integrity.VcIntegrity";
	public static final String RESP = 
		"<?xml version=\"1.0\" ?>" +
		"<response>" +
		"%1$s" + 
		"</response>";
	
	public static final String FILEUPLOAD_RESP = 
		"<?xml version=\"1.0\" ?>" +
		"<response>" +
		"%1$s" + 
		"<job-id>%2$s</job-id>" +
		"</response>";
	
	/**
	 * %3$d needs an integral argument such as int or Long; any other type makes String.format
	 * throw.
	 */
	public static final String FILEUPLOAD_STATUS_RESP = 
		"<?xml version=\"1.0\" ?>" +
		"<response>" +
		"%1$s" + 
		"<job-id>%2$s</job-id>" +
		"<percent-complete>%3$d</percent-complete>"+
		"</response>";
	
	public static final String FILEUPLOAD_STATUS_COMPLETE_RESP = 
		"<?xml version=\"1.0\" ?>" +
		"<response>" +
		"%1$s" + 
		"<job-id>%2$s</job-id>" +
		"<percent-complete>%3$d</percent-complete>"+
		"<product-id>%4$s</product-id>"+
		"</response>";
}
