// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.query;

/**
 * How the nested constraints of a composite constraint combine.
 */
public enum Conjoiner {
   AND, OR, EXCEPT
}
