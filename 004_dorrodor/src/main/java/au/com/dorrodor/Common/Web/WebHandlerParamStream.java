/*
 * Wraps a request parameter's content as either an in-memory stream with a caller-given size or a
 * file on disk, and hands it to a caller through a consumer. transferStream opens the file when
 * one was given, otherwise passes the held stream, then closes whatever it handed over and, if
 * requested at construction, deletes the file afterwards. Filename and content type come only from
 * the file form; the stream form gives a null filename and the caller's default content type.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandlerParamStream {
	private static Logger logger = LoggerFactory.getLogger(WebHandlerParamStream.class);
	private InputStream is;
	private long size;
	private File file;
	private boolean deleteFile;

	public WebHandlerParamStream(InputStream theStream, long theSize) {
		is = theStream;
		size = theSize;
	}

	public WebHandlerParamStream(File theFile, boolean theDeleteFile) {
		// Size is read from the file once, at construction, so later changes to the file are not
		// reflected by getSize.
		size = theFile.length();
		file = theFile;
		deleteFile = theDeleteFile;
	}

	/**
	 * Exceptions from opening the file or from the consumer go to Util_Logger.error with the
	 * message.
	 */
	public void transferStream(Consumer<InputStream> consumer) throws ApplicationException {
		InputStream stream = null;

		try {
			if (this.file != null) {
				stream = new FileInputStream(this.file);
			} else {
				stream = this.is;
			}
			consumer.accept(stream);
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Failed to transfer stream : %s", e.getMessage());
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				// Igore
			}
			// Deletion runs only after the close above, so the file is not deleted while this
			// method still has it open.
			if (this.deleteFile) {
				try {
					FileUtilities.deleteFile(this.file);
				} catch (Exception e) {
					Util_Logger.warning(logger, e, "Failed to celan up temporary file [%s] : %s", this.file.getName(), e.getMessage());
				}
			}
		}
	}

	public long getSize() {
		return size;
	}

	public String getFilename() {
		String filename = null;
		if (this.file != null) {
			filename = this.file.getName();
		}
		return filename;
	}

	public String getContentType(String theDefault) {
		String contentType = theDefault;
		if (this.file != null) {
			try {
				// An unmapped extension makes fileToMimeType throw; that is logged and the
				// caller's default is returned.
				contentType = WebHelper.fileToMimeType(this.file.getName());
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, "Unable to determine MIME content type for filename [%s]", this.file.getName());
			}
		}

		return contentType;
	}

}
