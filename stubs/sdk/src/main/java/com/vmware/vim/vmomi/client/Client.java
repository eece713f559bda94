// Stand-in for the SOAP client runtime SDK type, members the project calls only.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.util.ServiceLoader;

/**
 * A SOAP client of one server: creates stubs for managed objects of that server.
 */
public interface Client {

   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   /**
    * A stub for the object of the given type whose reference value is given.
    */
   <T extends ManagedObject> T createStub(Class<T> type, String value);

   ProtocolBinding getBinding();

   void shutdown();

   /**
    * Creates clients through the client runtime found on the class path (a ServiceLoader
    * provider of this class).
    */
   abstract class Factory {

      public static Client createClient(URI uri, Class<?> version, HttpClientConfiguration config) {
         for (Factory factory : ServiceLoader.load(Factory.class)) {
            return factory.newClient(uri, version, config);
         }
         throw new IllegalStateException("No SOAP client runtime is available.");
      }

      protected abstract Client newClient(URI uri, Class<?> version, HttpClientConfiguration config);
   }
}
