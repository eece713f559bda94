// Plain stand-in for the web client host's data service endpoint: property, data and mutation requests over HTTP.
package com.vmware.updatemanager.stubs.host;

import com.vmware.updatemanager.stubs.host.providers.ProviderRegistry;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers JSON, in the client's HTTP session:
 * GET properties?object=&amp;properties=a,b[&amp;parameter=JSON] (the data service's answer for one object);
 * GET data?type=&amp;property=&amp;value=[&amp;comparator=][&amp;properties=] (a query with a property constraint);
 * POST mutation?operation=[&amp;target= or &amp;targets=...]&amp;specType= with the spec as JSON body (the provider's result;
 * for applyDeferred the body is [spec, scheduled task spec]).
 * Objects are uids (urn:vmomi:type:id:guid) or references urn:type:guid[:value] of the plugin's types.
 * A failure answers status 500 with {"error": message}.
 */
final class DataServiceServlet extends HttpServlet {

   @Override
   protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
      Host.HTTP_SESSION.set(request.getSession(true));
      Object answer;
      try {
         // The spec is read before any parameter, so that a form content type leaves the body alone.
         answer = answer(request, "POST".equals(request.getMethod())
               ? Host.JSON.readValue(request.getInputStream(), Object.class) : null);
      } catch (Exception e) {
         response.setStatus(500);
         answer = Map.of("error", e);
      } finally {
         Host.HTTP_SESSION.remove();
      }
      response.setContentType("application/json");
      Host.JSON.writeValue(response.getOutputStream(), answer);
   }

   private static Object answer(HttpServletRequest request, Object body) throws Exception {
      String[] properties = request.getParameter("properties") == null ? new String[0]
            : request.getParameter("properties").split(",");
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      PropertySpec spec = new PropertySpec();
      spec.propertyNames = properties;
      query.resourceSpec.propertySpecs = new PropertySpec[] { spec };
      switch (String.valueOf(request.getPathInfo())) {
         case "/properties":
            Object object = reference(request.getParameter("object"));
            if (request.getParameter("parameter") != null) {
               ParameterSpec parameter = new ParameterSpec();
               parameter.propertyName = properties[0];
               parameter.parameter = uids(Host.JSON.readValue(request.getParameter("parameter"), Object.class));
               spec.parameters = new ParameterSpec[] { parameter };
            }
            spec.type = ProviderRegistry.typeOf(object);
            query.resourceSpec.constraint = new QuerySpecBuilder()
                  .createObjectIdentityConstraint(object);
            query.resourceSpec.constraint.targetType = spec.type;
            return Host.queryExecutor().getData(query).items[0].properties;
         case "/data":
            PropertyConstraint constraint = new PropertyConstraint();
            constraint.targetType = request.getParameter("type");
            constraint.propertyName = request.getParameter("property");
            constraint.comparableValue = request.getParameter("value");
            constraint.comparator = Comparator.valueOf(
                  request.getParameter("comparator") == null ? "EQUALS" : request.getParameter("comparator"));
            query.resourceSpec.constraint = constraint;
            spec.type = constraint.targetType;
            return Host.queryExecutor().getData(query).items;
         case "/mutation":
            String[] targets = request.getParameterValues("targets");
            Object target = request.getParameter("target") != null ? reference(request.getParameter("target"))
                  : targets == null ? null : Arrays.stream(targets).map(DataServiceServlet::reference).toArray(URI[]::new);
            // applyDeferred takes the spec and the scheduled task spec, as a JSON array.
            Object[] args = "applyDeferred".equals(request.getParameter("operation")) ? ((List<?>) body).toArray()
                  : new Object[] { body };
            return Host.current().providers.mutate(request.getParameter("operation"), target,
                  request.getParameter("specType"), args[0], Arrays.copyOfRange(args, 1, args.length));
         default:
            throw new IllegalArgumentException("Ask for properties, data or mutation.");
      }
   }

   /** A parameter as parsed, with its uids of inventory objects (alone or in lists, as arrays) as references. */
   private static Object uids(Object value) {
      return value instanceof List ? ((List<?>) value).stream().map(DataServiceServlet::uids).toArray()
            : value instanceof String && ((String) value).startsWith("urn:vmomi:") ? reference((String) value) : value;
   }

   /** A uid of an inventory object, or a reference urn:type:guid[:value] of a plugin's type. */
   private static Object reference(String text) {
      if (text.startsWith("urn:vmomi:")) {
         return Host.objectReferenceService().getReference(text);
      }
      if (text.contains("%3A")) {
         return URI.create(text);
      }
      String[] parts = text.split(":", 5);
      String type = parts[1] + ":" + parts[2];
      return parts.length > 4 ? DefaultUriSchemeUtil.createUri(type, parts[3], parts[4])
            : DefaultUriSchemeUtil.createUri(type, parts[3]);
   }
}
