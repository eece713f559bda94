// Stand-in for the web client host SDK type, members the project calls only.
package com.vmware.vise.data.mutation;

/**
 * Marks a bean whose apply/validate/add/remove methods the data service calls for mutations.
 */
public interface MutationProvider {
}
