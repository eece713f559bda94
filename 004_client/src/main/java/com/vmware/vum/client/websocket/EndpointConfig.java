/*
 * Describes one WebSocket server endpoint built in code rather than by annotation: the endpoint
 * class and URI path given to the constructor, with no encoders, decoders, extensions,
 * subprotocols or user properties. The container asks getConfigurator for the object that creates
 * endpoint instances, and that configurator fetches them as beans from the Spring web application
 * context.
 */
package com.vmware.vum.client.websocket;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Programmatic server endpoint configuration whose endpoint instances are
 * provided by {@link SpringConfigurator}.
 */
public class EndpointConfig implements ServerEndpointConfig {

   private final Class<?> endpointClass;
   private final String path;

   public EndpointConfig(Class<?> endpointClass, String path) {
      this.endpointClass = endpointClass;
      this.path = path;
   }

   @Override
   public List<Class<? extends Encoder>> getEncoders() {
      return Collections.emptyList();
   }

   @Override
   public List<Class<? extends Decoder>> getDecoders() {
      return Collections.emptyList();
   }

   @Override
   public Map<String, Object> getUserProperties() {
      // Collections.emptyMap is immutable, so any put on it throws UnsupportedOperationException.
      return Collections.emptyMap();
   }

   @Override
   public ServerEndpointConfig.Configurator getConfigurator() {
      // A new SpringConfigurator is returned on each call; it holds only a static logger, so every
      // instance behaves the same.
      return new SpringConfigurator();
   }

   @Override
   public Class<?> getEndpointClass() {
      return endpointClass;
   }

   @Override
   public List<Extension> getExtensions() {
      return Collections.emptyList();
   }

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public List<String> getSubprotocols() {
      return Collections.emptyList();
   }

}
