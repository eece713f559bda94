// Plain stand-in for the SOAP client runtime: its clients reach the in-memory servers of this process.
package com.vmware.updatemanager.stubs.host;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client of one in-memory server, found by the URL it is bound to. A stub call runs the method
 * of the same name and parameter types on the server's object for the reference, after the server
 * has accepted the client's session for it.
 */
public final class LocalClient implements Client, ProtocolBinding {

   /** An in-memory server reachable through this runtime. */
   interface Server {
      /** The object behind the reference, or null when the server has none. */
      Object find(ManagedObjectReference ref);

      /** Throws a fault when the client's session may not call the object. */
      void authorize(LocalClient client, Object target);
   }

   private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();
   private static final ThreadLocal<LocalClient> CALLER = new ThreadLocal<>();

   private final Server server;
   private volatile boolean open = true;
   /** The session id the server gave or accepted; null before login. */
   volatile String session;

   private LocalClient(Server server) {
      this.server = server;
   }

   static void bind(String url, Server server) {
      SERVERS.put(url, server);
   }

   /** The client whose call the current thread is serving. */
   static LocalClient caller() {
      return CALLER.get();
   }

   static <T extends MethodFault> T fault(T fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> call(type, ref, method, args, proxy)));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, String value) {
      return createStub(type, new ManagedObjectReference(type.getSimpleName(), value));
   }

   private Object call(Class<?> type, ManagedObjectReference ref, Method method, Object[] args, Object proxy)
         throws Throwable {
      switch (method.getName()) {
         case "_getRef": return ref;
         case "toString": return type.getSimpleName() + " stub of " + ref;
         case "hashCode": return System.identityHashCode(proxy);
         case "equals": return proxy == args[0];
         default:
      }
      if (!open) {
         throw new ConnectionException();
      }
      Object target = ref == null ? null : server.find(ref);
      if (target == null) {
         throw fault(new ManagedObjectNotFound(), "No " + type.getSimpleName() + " " + ref);
      }
      server.authorize(this, target);
      Method impl;
      try {
         impl = target.getClass().getMethod(method.getName(), method.getParameterTypes());
      } catch (NoSuchMethodException e) {
         throw new UnsupportedOperationException(
               type.getSimpleName() + "." + method.getName() + " is not served by the stand-in");
      }
      impl.setAccessible(true);
      CALLER.set(this);
      try {
         return impl.invoke(target, args);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      } finally {
         CALLER.remove();
      }
   }

   @Override
   public ProtocolBinding getBinding() {
      return this;
   }

   @Override
   public Session createSession(String sessionCookie) {
      return new LocalSession(sessionCookie);
   }

   @Override
   public void setSession(Session session) {
      this.session = ((LocalSession) session).id;
   }

   @Override
   public void shutdown() {
      open = false;
   }

   private static final class LocalSession implements Session {
      final String id;

      LocalSession(String id) {
         this.id = id;
      }
   }

   /** The runtime's entry, found by Client.Factory through META-INF/services. */
   public static final class Factory extends Client.Factory {
      @Override
      protected Client newClient(URI uri, Class<?> version, HttpClientConfiguration config) {
         Server server = SERVERS.get(uri.toString());
         if (server == null) {
            throw new ConnectionException();
         }
         return new LocalClient(server);
      }
   }
}
