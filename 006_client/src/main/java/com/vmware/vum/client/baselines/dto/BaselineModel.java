/*
 * Describes one listed baseline: int id, name, content, type, last-modified Date and content
 * versions, none of them set by default.
 */
package com.vmware.vum.client.baselines.dto;

import com.vmware.vum.client.BaselineContent;
import com.vmware.vum.client.BaselineType;

import java.util.Date;

public class BaselineModel {

	public String name;

	public int id;

	public BaselineContent content;

	public BaselineType type;

	public Date lastModified;

	public String[] contentVersions;
}
