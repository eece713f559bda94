/*
 * Kept in the HTTP session under Constants.CONTEXT once the user has logged in: the integrity
 * server's port and service content for that login, and the import tasks started in the session,
 * each under its job id.
 */
package com.vmware.updatemanager.fileupload;

import com.vmware.updatemanager.stubs.integrity.IntegrityPortType;
import com.vmware.updatemanager.stubs.integrity.ServiceContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class FileUploadContext {

	public FileUploadContext(IntegrityPortType port, ServiceContent content) {
		_port		= port;
		_content	= content;
	}

	public IntegrityPortType getPort() {
		return _port;
	}

	public ServiceContent getContent() {
		return _content;
	}

	public void putTask(String jobId, Future<String> task) {
		_tasks.put(jobId, task);
	}

	/**
	 * Returns null for a job id that was never started in this session.
	 */
	public Future<String> getTask(String jobId) {
		return _tasks.get(jobId);
	}

	private final IntegrityPortType _port;
	private final ServiceContent _content;
	private final Map<String, Future<String>> _tasks = new ConcurrentHashMap<String, Future<String>>();
}
