package au.com.dorrodor.Common.CSV;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes CSV lines field by field: put() adds a field, nl() ends the line. A field holding a
 * comma, a double quote or a line break is enclosed in quotes, with its quotes doubled; a null
 * field is written empty. Like PrintWriter, no method throws on I/O errors. The writer handed in
 * stays the caller's: close() only flushes it, and the caller closes it.
 */
public class CsvWriter implements AutoCloseable {
	private PrintWriter itsWriter;
	private boolean itsLineStarted = false;

	public CsvWriter(Writer theWriter) {
		itsWriter = (theWriter instanceof PrintWriter) ? (PrintWriter) theWriter : new PrintWriter(theWriter);
	}

	public void put(String theValue) {
		if (itsLineStarted) {
			itsWriter.print(',');
		}
		// Set even for a null value, so a null still takes up a field position.
		itsLineStarted = true;

		if (theValue != null) {
			if (theValue.indexOf(',') >= 0 || theValue.indexOf('"') >= 0 || theValue.indexOf('\n') >= 0 || theValue.indexOf('\r') >= 0) {
				// For example, a"b is written as "a""b".
				itsWriter.print('"' + theValue.replace("\"", "\"\"") + '"');
			} else {
				itsWriter.print(theValue);
			}
		}
	}

	public void nl() {
		// println ends the line with the platform line separator, not a fixed CRLF.
		itsWriter.println();
		itsLineStarted = false;
	}

	public void flush() {
		itsWriter.flush();
	}

	@Override
	public void close() {
		itsWriter.flush();
	}
}
