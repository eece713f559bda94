// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * Converts between object references and their string ids.
 */
public interface ObjectReferenceService {
   String getUid(Object reference);

   Object getReference(String uid);

   Object getReference(String uid, boolean decoded);
}
