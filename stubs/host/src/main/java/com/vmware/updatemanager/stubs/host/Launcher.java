// Plain stand-in for the web client host's launcher: runs the plugin web apps on embedded Jetty.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vim.Extension;

import java.net.URL;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts, on localhost over plain HTTP, the in-memory inventory and integrity servers (with the
 * integrity server's HTTP upload port), the storage health service (Firmware), the host with its
 * signed-in user and its data service endpoint, and the plugin web apps. Usage: {@code Launcher [port]} (default 9090,
 * or the system property {@code port}); the environment variable VMWARE_CFG_DIR must name the
 * host's configuration folder ({@code stubs/host/target/classes/cfg}).
 */
public final class Launcher {

   /** The REST plugin's web app: its folder on the class path (from 008) and its context path. */
   private static final String VUM_UI = "META-INF/vum-ui";
   private static final String VUM_UI_PATH = "/ui/vum-ui";
   /** The data-service plugin's web app (from 003). */
   private static final String VUM = "META-INF/vum";
   private static final String VUM_PATH = "/vum";
   private static final String DATA_SERVICE_PATH = "/dataservice";
   private static final String INTEGRITY_EXTENSION = "com.vmware.vcIntegrity";

   private Launcher() {
   }

   public static void main(String[] args) throws Exception {
      Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 9090));
      System.out.println("REST API of the plugin: http://localhost:" + port(server) + VUM_UI_PATH
            + "/rest/ (e.g. /vcenters); data service: http://localhost:" + port(server) + DATA_SERVICE_PATH
            + "/ (properties, data, mutation); Ctrl-C stops.");
      server.join();
   }

   /** Starts everything at the port (0: a free one) and returns the running server. */
   public static Server start(int port) throws Exception {
      if (System.getenv("VMWARE_CFG_DIR") == null) {
         throw new IllegalStateException("Set VMWARE_CFG_DIR to the host's configuration folder"
               + " (stubs/host/target/classes/cfg).");
      }
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("localhost");
      connector.setPort(port);
      server.addConnector(connector);
      connector.open();

      Inventory inventory = Inventory.load("http://localhost:" + connector.getLocalPort());
      LocalClient.bind(inventory.seed.url, inventory);
      IntegrityServer integrity = new IntegrityServer(inventory);
      ContextHandlerCollection webApps = new ContextHandlerCollection();
      for (Extension.ServerInfo entry : inventory.extension(INTEGRITY_EXTENSION).server) {
         if ("SOAP".equals(entry.type)) {
            LocalClient.bind(entry.url, integrity);
         } else if ("HTTP".equals(entry.type)) {
            ServletContextHandler upload = new ServletContextHandler(ServletContextHandler.SESSIONS);
            upload.setContextPath(new URL(entry.url).getPath().replaceAll("/$", ""));
            ServletHolder uploadPort = new ServletHolder(integrity.new UploadPort());
            uploadPort.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            upload.addServlet(uploadPort, "/*");
            webApps.addHandler(upload);
         }
      }
      Host host = new Host(inventory);
      Firmware firmware = new Firmware(inventory, integrity.baselines);
      host.providers.register(firmware);
      webApps.addHandler(firmware.endpoint());

      ServletContextHandler dataService = new ServletContextHandler(ServletContextHandler.SESSIONS);
      dataService.setContextPath(DATA_SERVICE_PATH);
      dataService.addServlet(new ServletHolder(new DataServiceServlet()), "/*");
      dataService.getSessionHandler().setMaxInactiveInterval(1800);
      dataService.getSessionHandler().addEventListener(new HttpSessionListener() {
         @Override
         public void sessionCreated(HttpSessionEvent event) {
         }

         @Override
         public void sessionDestroyed(HttpSessionEvent event) {
            try {
               host.httpSessionEnded(event);
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
         }
      });
      webApps.addHandler(dataService);
      webApps.addHandler(webApp(VUM_UI_PATH, VUM_UI));
      webApps.addHandler(webApp(VUM_PATH, VUM));
      server.setHandler(webApps);
      server.addBean(new AbstractLifeCycle() {
         @Override
         protected void doStop() {
            host.endSession();
         }
      });
      server.setStopAtShutdown(true);
      server.start();
      return server;
   }

   public static int port(Server server) {
      return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
   }

   /**
    * A plugin web app from a folder on the class path. Its classes come from the launcher's class
    * path, so it shares the host's service objects.
    */
   static WebAppContext webApp(String contextPath, String folder) throws Exception {
      URL webXml = Launcher.class.getClassLoader().getResource(folder + "/WEB-INF/web.xml");
      if (webXml == null) {
         throw new IllegalStateException("No web app at " + folder + " on the class path.");
      }
      WebAppContext webApp = new WebAppContext();
      webApp.setContextPath(contextPath);
      webApp.setBaseResource(Resource.newResource(webXml.toString().replace("WEB-INF/web.xml", "")));
      webApp.setParentLoaderPriority(true);
      webApp.setThrowUnavailableOnStartupException(true);
      WebSocketServerContainerInitializer.configure(webApp, null);
      return webApp;
   }
}
