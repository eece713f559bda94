/*
 * Three bundle kinds with lowercase constant names, so name() yields patch, extension and
 * notification.
 */
package com.vmware.vum.model.patches;

import com.vmware.vise.core.model.data;

@data
public enum PatchBundleType {
   patch, extension, notification;
}
