// Plain stand-in for the web client host's launcher: runs the plugin web apps on embedded Jetty.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vim.Extension;

import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts, on localhost over plain HTTP, the in-memory inventory and integrity servers, the host
 * with its signed-in user, and the plugin web apps. Usage: {@code Launcher [port]} (default 9090,
 * or the system property {@code port}); the environment variable VMWARE_CFG_DIR must name the
 * host's configuration folder ({@code stubs/host/target/classes/cfg}).
 */
public final class Launcher {

   /** The REST plugin's web app: its folder on the class path (from 008) and its context path. */
   private static final String VUM_UI = "META-INF/vum-ui";
   private static final String VUM_UI_PATH = "/ui/vum-ui";
   private static final String INTEGRITY_EXTENSION = "com.vmware.vcIntegrity";

   private Launcher() {
   }

   public static void main(String[] args) throws Exception {
      Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 9090));
      System.out.println("REST API of the plugin: http://localhost:" + port(server) + VUM_UI_PATH
            + "/rest/ (e.g. /vcenters); Ctrl-C stops.");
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
      for (Extension.ServerInfo entry : inventory.extension(INTEGRITY_EXTENSION).server) {
         if ("SOAP".equals(entry.type)) {
            LocalClient.bind(entry.url, integrity);
         }
      }
      Host host = new Host(inventory);

      ContextHandlerCollection webApps = new ContextHandlerCollection();
      webApps.addHandler(webApp(VUM_UI_PATH, VUM_UI));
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
