// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data object class of the host's model.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {
}
