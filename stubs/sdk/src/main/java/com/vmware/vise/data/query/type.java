// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the object types (comma separated) whose properties a provider method answers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface type {
   String value();
}
