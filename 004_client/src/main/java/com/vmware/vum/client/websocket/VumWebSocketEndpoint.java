/*
 * Keeps AsyncTaskMonitor's set of WebSocket sessions current. Each session is added when it opens
 * and removed when it closes or fails, and each event is logged. The container does not construct
 * this class directly: SpringConfigurator fetches it from the Spring context, which supplies the
 * monitor.
 */
package com.vmware.vum.client.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebSocket endpoint.
 */
public class VumWebSocketEndpoint extends Endpoint {

   private static final Log LOG = LogFactory.getLog(
         VumWebSocketEndpoint.class);
   /**
    * Shared with the rest of the application; this class only adds and removes sessions and never
    * sends through them.
    */
   private final AsyncTaskMonitor asyncTaskMonitor;

   public VumWebSocketEndpoint(AsyncTaskMonitor asyncTaskMonitor) {
      this.asyncTaskMonitor = asyncTaskMonitor;
   }

   @Override
   public void onOpen(javax.websocket.Session session,
         javax.websocket.EndpointConfig config) {
      asyncTaskMonitor.addWebSocketSession(session);
      LOG.info("Websocket opened with session: " + session.getId());
   }

   @Override
   public void onClose(javax.websocket.Session session, CloseReason closeReason) {
      asyncTaskMonitor.removeWebSocketSession(session);
      super.onClose(session, closeReason);
      LOG.info("[VumWebsocket] onClose: " + session.getId() + " "
            + closeReason);
   }

   @Override
   public void onError(Session session, Throwable thr) {
      // The session is removed here as well as in onClose, so the monitor may be asked to remove
      // the same session twice.
      asyncTaskMonitor.removeWebSocketSession(session);
      super.onError(session, thr);
      LOG.debug("[VumWebsocket] onError: " + session.getId(),
            thr);
   }
}
