// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data object field that may stay unset.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {
}
