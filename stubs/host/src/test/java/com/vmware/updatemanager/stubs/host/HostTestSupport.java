package com.vmware.updatemanager.stubs.host;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** What the host's tests share: a launcher for the test class, uids of its inventory and JSON calls to its web apps. */
public abstract class HostTestSupport {

   static final String GUID = "5c2e8b4a-1f3d-4e6a-9b7c-2d8f0a1e3c55";
   static final String VUM = "urn:vum:VcIntegrity:" + GUID;
   static final String REST = "/ui/vum-ui/rest";
   static final ObjectMapper JSON = new ObjectMapper();
   static Server server;
   /** http://localhost:port */
   static String base;
   /** The host's depot, a download source. */
   static String local;

   @BeforeClass
   public static void start() throws Exception {
      server = Launcher.start(0);
      base = "http://localhost:" + Launcher.port(server);
      local = base + "/depot/";
   }

   @AfterClass
   public static void stop() throws Exception {
      server.stop();
   }

   static String uid(String type, String id) {
      return "urn:vmomi:" + type + ":" + id + ":" + GUID;
   }

   static HttpURLConnection open(String path) throws Exception {
      return (HttpURLConnection) new URL(base + path.replace(" ", "%20")).openConnection();
   }

   /** The connection, having posted the body. */
   static HttpURLConnection send(HttpURLConnection connection, String contentType, byte[] body) throws Exception {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
         out.write(body);
      }
      return connection;
   }

   /** The connection, having posted the content as the file of the named part of a multipart form. */
   static HttpURLConnection sendFile(String path, String part, String fileName, String content) throws Exception {
      return send(open(path), "multipart/form-data; boundary=b", ("--b\r\nContent-Disposition: form-data; name=\"" + part
            + "\"; filename=\"" + fileName + "\"\r\n\r\n" + content + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
   }

   /** The text of the answer, or of the error. */
   static String read(HttpURLConnection connection) throws Exception {
      try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** The JSON answer, in the status expected, to the request with the JSON body (' for ", if any) and headers (name, value...). */
   static JsonNode call(String method, int status, String path, String body, String... headers) throws Exception {
      HttpURLConnection connection = open(path);
      connection.setRequestMethod(method);
      for (int i = 0; i < headers.length; i += 2) {
         connection.setRequestProperty(headers[i], headers[i + 1]);
      }
      if (body != null) {
         send(connection, "application/json", body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
      }
      assertEquals(path, status, connection.getResponseCode());
      return JSON.readTree(read(connection));
   }

   /** A GET, or a POST of the body. */
   static JsonNode call(int status, String path, String body) throws Exception {
      return call(body == null ? "GET" : "POST", status, path, body);
   }

   static JsonNode get(String path) throws Exception {
      return call("GET", 200, REST + path, null);
   }

   static JsonNode post(String path, String body) throws Exception {
      return call("POST", 200, REST + path, body);
   }

   static boolean succeeds(String path, String body) throws Exception {
      return post(path, body).get("success").asBoolean();
   }

   private static String q(String value) {
      return URLEncoder.encode(value.replace('\'', '"'), StandardCharsets.UTF_8);
   }

   /** The values of the properties (a,b...) of an object (with the parameter as JSON, ' for ", if any), by property name. */
   static ObjectNode properties(String object, String properties, String... parameter) throws Exception {
      ObjectNode values = JSON.createObjectNode();
      call(200, "/dataservice/properties?object=" + q(object) + "&properties=" + properties
            + (parameter.length > 0 ? "&parameter=" + q(parameter[0]) : ""), null)
            .forEach(value -> values.set(value.get("propertyName").asText(), value.get("value")));
      return values;
   }

   static JsonNode property(String object, String property, String... parameter) throws Exception {
      return properties(object, property, parameter).get(property);
   }

   /** The provider's answer to the mutation of the target (of the targets, for ...OnMultiEntity), the spec as JSON (' for "). */
   static JsonNode mutate(String operation, String specType, String spec, String... targets) throws Exception {
      String path = "/dataservice/mutation?operation=" + operation + "&specType=" + specType;
      for (String target : targets) {
         path += (operation.endsWith("OnMultiEntity") ? "&targets=" : "&target=") + q(target);
      }
      return call(200, path, spec);
   }

   static Set<String> values(JsonNode items, String field) {
      Set<String> values = new TreeSet<>();
      items.forEach(item -> values.add(item.get(field).asText()));
      return values;
   }

   /** A field of each element, by another field of it. */
   static Map<String, String> by(JsonNode items, String key, String field) {
      Map<String, String> result = new HashMap<>();
      items.forEach(item -> result.put(item.get(key).asText(), item.get(field).asText()));
      return result;
   }

   static Session webSocket(Endpoint endpoint) throws Exception {
      return ContainerProvider.getWebSocketContainer().connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(),
            URI.create("ws" + base.substring(4) + "/ui/vum-ui/vum-websocket"));
   }
}
