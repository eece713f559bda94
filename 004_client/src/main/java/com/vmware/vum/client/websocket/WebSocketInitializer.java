/*
 * Listens for servlet context startup. It then reads the WebSocket ServerContainer that the
 * servlet container stores as a context attribute and registers VumWebSocketEndpoint at the path
 * below, using an EndpointConfig so endpoint instances come from Spring. If registration throws
 * DeploymentException, the error is logged and startup continues without the endpoint. Shutdown
 * only writes a log line.
 */
package com.vmware.vum.client.websocket;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.DeploymentException;
import javax.websocket.Extension;
import javax.websocket.server.ServerContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the WebSocket endpoint exposed to the client when the servlet
 * context is initialized.
 */
public class WebSocketInitializer implements ServletContextListener {

   private static final Log LOG = LogFactory
         .getLog(WebSocketInitializer.class);

   /**
    * Attribute name defined by the Java WebSocket API for the server container in the servlet
    * context.
    */
   private static final String SERVER_CONTAINER_ATTRIBUTE = "javax.websocket.server.ServerContainer";
   private static final String VUM_WEBSOCKET_ENDPOINT = "/vum-websocket";

   @Override
   public void contextInitialized(ServletContextEvent sce) {
      ServletContext servletContext = sce.getServletContext();
      ServerContainer serverContainer = (ServerContainer) servletContext
            .getAttribute(SERVER_CONTAINER_ATTRIBUTE);

      try {
         serverContainer.addEndpoint(new EndpointConfig(VumWebSocketEndpoint.class,
               VUM_WEBSOCKET_ENDPOINT));
         LOG.info("Registered websocket endpoint at " + VUM_WEBSOCKET_ENDPOINT);
      } catch (DeploymentException e) {
         LOG.error("Error registering websocket endpoint:", e);
      }

      // Runs whether or not registration succeeded; only the number of installed extensions is
      // logged.
      Set<Extension> installedExtensions = serverContainer.getInstalledExtensions();
      LOG.info("Installed extensions: " + installedExtensions.size());
   }

   @Override
   public void contextDestroyed(ServletContextEvent event) {
      LOG.info("WebSocketInitializer context destroyed.");
   }

}
