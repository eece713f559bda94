/*
 * Validates the upload parameters, probes for disk room by presizing a temporary file, then
 * streams the input into that file and returns it. When a request is rejected, the rest of the
 * input is read and discarded before the exception is thrown. Any temporary file that was not
 * fully written is deleted in finally, and every failure surfaces as a FileUploadWorkerException
 * carrying a StatusCode.
 */
package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

public class FileUploadWorker {

	public FileUploadWorker(Object context, String docroot) {
		_logger.debug("Initialization done with docroot " + docroot);
		_context = (FileUploadContext)context;
		_docroot = docroot;
	}

	/**
	 * On success the caller owns the returned file; on any failure no file is left behind.
	 */
	public File uploadFile(FileType fType, String fileName, long estFileSize, InputStream ios) throws FileUploadWorkerException {
		File tempFile = null;
		boolean fileUploaded = false;

		try {
			if(ios == null ||
					estFileSize == -1 ||
					fType == FileType.FILETYPE_UNKNOWN ||
					fileName.trim().length()==0) {

				_logger.error(" Invalid parameter passed, fType " + 
						fType.toString() + 
						" fileName: " + fileName +
						" estFileSize: " + estFileSize);

				// Reading the rest of the input in 4 KiB chunks and discarding it lets the request
				// body be fully consumed before the error reply is written.
				if(ios!=null) {
					byte[] b = new byte[1024*4];

					while((ios.read(b)>-1));
				}

				throw new FileUploadWorkerException(StatusCode.SCODE_FAIL_INVALID_PARAMETERS,
						"need file-type, file-name, file-size and file-data");
			}

			// Keeps the upload's extension: for patch.zip the temp name is vum-temp, then a random
			// part, then upload.zip, in the JVM's default temp directory.
			tempFile = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX + getExtension(fileName));

			if(!checkSpace(tempFile, estFileSize)) {
				_logger.error(" Not enough space for estFileSize " + 
						estFileSize + 
						" reading input with no output");

				byte[] b = new byte[1024*4];

				while((ios.read(b)>-1));

				throw new FileUploadWorkerException(StatusCode.SCODE_FAIL_NOT_ENOUGH_SPACE,
						"Not enough space to upload file of size: "+estFileSize);
			}

			FileOutputStream f = new FileOutputStream(tempFile);
			byte[] b = new byte[1024*4];

			_logger.info("Starting Upload file: " + tempFile.toString());

			// Closes both streams and returns the number of bytes copied; that count is never
			// compared with estFileSize.
			long copiedData = Streams.copy(ios, f, /*Close Streams*/true, b);

			// Set only after the copy succeeds, so finally deletes the file on every earlier exit.
			fileUploaded = true;
			_logger.info("File created: " + tempFile.toString() + " Of size: " + copiedData);

			return tempFile;

		} catch (FileUploadWorkerException ex) {
			// Rethrown unchanged so that its own status code survives instead of being wrapped as
			// unknown.
			throw ex;
		} catch (FileNotFoundException ex) {
			_logger.error("FileNotFound, ", ex);
			throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "File couldn't be created, FileNotFoundException", ex);
		} catch (IOException ex) {
			_logger.error("IOException, ", ex);
			throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "File couldn't be created", ex);
		} catch (Exception ex) {
			_logger.error("Exception, ", ex);
			throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "Unknown", ex);
		} finally {

			if(!fileUploaded && tempFile!=null) {
				boolean fileDeleted = false;

				try {
					fileDeleted = tempFile.delete();
				} catch (Exception ex) {
					_logger.error("Encountered exception " +
							ex
							+ " while deleting file", ex);
				}

				if(!fileDeleted) {
					_logger.error("File " +
							tempFile.toString()
							+ " Cannot be deleted");
				}

				else {
					_logger.info("File " +
							tempFile.toString()
							+ " deleted ");
				}
			}
		}
	}

	/**
	 * Extends the file to the estimated size and then truncates it back to zero. Returns false
	 * only when an IOException occurs while extending it.
	 */
	protected boolean checkSpace(File tempFile, long estFileSize) {
		// Any sensible way to check the space on disk?
		boolean retVal	= false;
		java.io.RandomAccessFile raf = null;

		try {
			raf = new java.io.RandomAccessFile(tempFile, "rw");
			raf.setLength(estFileSize);
			retVal = true;

		} catch (IOException ex) {
			_logger.error("CheckSpace failure, while temporary setting of size ", ex);
		} finally {
			try {
				if(raf!=null) {
					raf.setLength(0);
					raf.close();
				}
			} catch (IOException ex) {
				_logger.error("Exception while setting the file size to zero", ex);
			}
		}

		return retVal;
	}

	/**
	 * Follows parent links up to the topmost entry: /var/tmp/x gives /, while the relative path
	 * a/b gives a.
	 */
	protected File getVolumeRoot(String directory) {
		File temp = new File(directory);
		File secondLast = null;

		while(temp!=null) {
			secondLast = temp;
			temp = temp.getParentFile();
		}

		return secondLast;
	}

	/**
	 * Returns the text from the last dot onward, dot included: a.tar.gz gives .gz, and a name with
	 * no dot gives an empty string.
	 */
	private String getExtension(String file) {
		String extension = "";

		int lastDot = file.lastIndexOf(".");
		if(lastDot>=0) {
			extension = file.substring(lastDot);
		}

		return extension;
	}

	public class FileUploadWorkerException extends BaseException {

		public FileUploadWorkerException(StatusCode code, String message, Throwable cause) {
			super(code, message, cause);
		}

		public FileUploadWorkerException(StatusCode code, String message) {
			super(code, message);
		}
	}

	public enum FileType {
		FILETYPE_UNKNOWN,
		FILETYPE_HOST;

		/**
		 * Matching is case-insensitive; any other value maps to FILETYPE_UNKNOWN, which doPost and
		 * uploadFile both reject.
		 */
		public static FileType getType(String strType) {
			if(strType.equalsIgnoreCase("Host")) {
				return FILETYPE_HOST;
			}

			return FILETYPE_UNKNOWN;
		}
	}


	private static Logger _logger = Logger.getLogger(FileUploadWorker.class);

	private final FileUploadContext _context;
	private final String  _docroot;

	private static final String TEMP_PREFIX = "vum-temp";
	private static final String TEMP_SUFFIX = "upload";
}
