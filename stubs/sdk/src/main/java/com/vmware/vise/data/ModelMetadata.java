// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the model property of the given types that a provider method answers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelMetadata {
   String[] type();
   String property();
}
