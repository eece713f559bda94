package com.vmware.vum.client.websocket;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Enables using Spring as a provider of Endpoint instances.
 *
 * This extension class gets a Spring reference to the endpoint through the
 * {@link ContextLoader#getCurrentWebApplicationContext()} method. Any normal
 * <code>ServerEndpointConfig.Configurator</code> does not use the Spring
 * application context, but instead instantiates them as POJOs (by default).
 */
public class SpringConfigurator extends ServerEndpointConfig.Configurator {

   private static final Log LOG = LogFactory
         .getLog(SpringConfigurator.class);

   @Override
   public void modifyHandshake(ServerEndpointConfig sec,
         HandshakeRequest request, HandshakeResponse response) {
      // Keeps the default handshake behaviour and only adds logging.
      super.modifyHandshake(sec, request, response);
      LOG.info("Modify handshake for request: " + request.getRequestURI());
   }

   @Override
   public <T> T getEndpointInstance(Class<T> endpointClass)
         throws InstantiationException {
      // This lookup is static and depends on the root context having been registered through
      // ContextLoader. It returns null if that never happened.
      WebApplicationContext currentWebApplicationContext = 
               ContextLoader.getCurrentWebApplicationContext();
      if (currentWebApplicationContext == null) {
         String message = "Failed to find the root WebApplicationContext. Was ContextLoaderListener not used?";
         LOG.error(message);
         throw new IllegalStateException(message);
      }

      // The bean name is the short class name with its first letter lower-cased, e.g.
      // VumWebSocketEndpoint -> "vumWebSocketEndpoint". A bean of the right type under any other
      // name is not found.
      String beanName = ClassUtils.getShortNameAsProperty(endpointClass);
      if (currentWebApplicationContext.containsBean(beanName)) {
         // Whatever the bean's scope returns is handed to the container. A singleton bean is
         // shared by every session.
         T endpoint = currentWebApplicationContext
               .getBean(beanName, endpointClass);
         if (LOG.isTraceEnabled()) {
            LOG.trace("Using @ServerEndpoint singleton " + endpoint);
         }
         return endpoint;
      } else {
         // The container treats this as a failure to create the endpoint, so the connection is not
         // served.
         throw new InstantiationException("No bean of type "
               + endpointClass.getName() + " was found in the WebApplicationContext.");
      }
   }

}
