// Stand-in for the server SDK base type, members the project calls only.
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

/**
 * Reference to a server-side object: its type, its id and the server it lives on.
 */
public class ManagedObjectReference {
   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ManagedObjectReference)) return false;
      ManagedObjectReference that = (ManagedObjectReference) o;
      return Objects.equals(type, that.type) && Objects.equals(value, that.value)
            && Objects.equals(serverGuid, that.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return type + ":" + value + (serverGuid == null ? "" : ":" + serverGuid);
   }
}
