// Stand-in for the inventory server SDK type, members the project calls only.
package com.vmware.vim.binding.vim.action;

/**
 * What a scheduled task does.
 */
public class Action {
}
