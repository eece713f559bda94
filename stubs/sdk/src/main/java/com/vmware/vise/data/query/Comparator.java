// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * How a property constraint compares the value.
 */
public enum Comparator {
   EQUALS, TEXTUALLY_MATCHES
}
