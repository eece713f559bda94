/*
 * Sets up what the web application shares: log4j, configured from the properties file named by
 * the system property Constants.LOG4J_PROPERTIES with its log file under the jetty.logs folder,
 * and the thread pool that runs the imports, kept in the servlet context under
 * Constants.THREADPOOL and shut down with the application.
 */
package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class FileUploadContextListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		final String log4jFile = System.getProperty(Constants.LOG4J_PROPERTIES);
		if (log4jFile != null) {
			try (InputStream in = new FileInputStream(log4jFile)) {
				Properties props = new Properties();
				props.load(in);
				final String logDir = System.getProperty(Constants.JETTY_LOG_PROPERTY);
				if (logDir != null) {
					props.setProperty(Constants.LOG4J_FILE_PROPERTY, new File(logDir, LOG_FILE).getPath());
				}
				PropertyConfigurator.configure(props);
			} catch (Exception ex) {
				System.err.println("Cannot configure log4j from " + log4jFile + ": " + ex);
			}
		}

		event.getServletContext().setAttribute(Constants.THREADPOOL, Executors.newFixedThreadPool(POOL_SIZE));
		_logger.info("File upload started, patch store " + System.getProperty(Constants.PROP_PATCHSTORE));
	}

	public void contextDestroyed(ServletContextEvent event) {
		((ExecutorService)event.getServletContext().getAttribute(Constants.THREADPOOL)).shutdownNow();
	}

	private static Logger _logger = Logger.getLogger(FileUploadContextListener.class);
	private static final String LOG_FILE = "fileupload.log";
	private static final int POOL_SIZE = 4;
}
