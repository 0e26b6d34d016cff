package com.enterprisedt.net.puretls;

import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities for handling PEM encoded data.
 */
public class PEMUtil {

    /**
     * Result class containing PEM data and headers.
     * Headers are used for encrypted PEM files (Proc-Type, DEK-Info).
     */
    public static class PEMData {
        public final byte[] data;
        public final java.util.Map headers;

        public PEMData(byte[] data, java.util.Map headers) {
            this.data = data;
            // A null header map becomes empty, so getHeader never dereferences null.
            this.headers = headers != null ? headers : new java.util.HashMap();
        }

        public String getHeader(String name) {
            return (String)headers.get(name);
        }

        public boolean isEncrypted() {
            // Matches any Proc-Type containing ENCRYPTED, such as "4,ENCRYPTED", without parsing
            // the version number.
            return getHeader("Proc-Type") != null && getHeader("Proc-Type").contains("ENCRYPTED");
        }
    }

	/**
	 * Consumes lines up to and including the matching BEGIN line and leaves the reader just after
	 * it. A null type accepts the first object of any kind. Returns false once the stream is
	 * exhausted.
	 */
	public static boolean findObject(BufferedReader reader, String type) throws IOException {
	
		String line;
		String startLine = (type == null) ? null : ("-----BEGIN " + type + "-----");

		while ((line = reader.readLine()) != null) {
			// Matching is exact and case-sensitive, and leading whitespace on the BEGIN line
			// causes it to be skipped.
			if (!line.startsWith("-----BEGIN ")) continue;
			if (startLine == null) return true;
			if (line.equals(startLine)) return true;
		}
	
		return false;
	}
	
	public static byte[] loadObject(BufferedReader reader, String type) throws IOException {
	
		if (findObject(reader, type)) return readBase64Body(reader);
	
		return null;
	}

	/**
	 * Load PEM object with header metadata (for encrypted PEM files).
	 *
	 * @param reader BufferedReader positioned at PEM file
	 * @param type PEM type (e.g., "RSA PRIVATE KEY")
	 * @return PEMData with data, headers, and encryption info, or null if not found
	 * @throws IOException on I/O errors
	 */
	public static PEMData loadObjectWithHeaders(BufferedReader reader, String type) throws IOException {
		if (findObject(reader, type)) return readObjectWithHeaders(reader);
		return null;
	}

	private static byte[] readBase64Body(BufferedReader reader) throws IOException {
	
		boolean started = false;
		StringBuilder builder = new StringBuilder();
		String line;
	
		while ((line = reader.readLine()) != null) {
			// A missing END line is tolerated; everything up to end of stream is taken as body.
			if (line.startsWith("-----END ")) break;
			if (!started) {
				// Skip empty lines and header lines
				// Header lines typically have format "Name: Value"
				if (line.trim().isEmpty() || line.contains(":")) {
					// Skip this line (it's a header or empty line after BEGIN)
					continue;
				}
				// First non-empty, non-header line is the start of base64 data
				started = true;
			}
			// Once started, every line is appended, so a colon inside a later line would corrupt
			// the Base64 input.
			builder.append(line.trim());
		}
	
		// An empty body yields a zero-length array, not null, so callers can tell "found but
		// empty" from "not found".
		if (builder.length() == 0) return new byte[0];
	
		return Base64.decode(builder.toString());
	}

	/**
	 * Read PEM object body with headers (for encrypted PEM files).
	 *
	 * PEM files with encryption have headers like:
	 *   Proc-Type: 4,ENCRYPTED
	 *   DEK-Info: DES-EDE3-CBC,0123456789ABCDEF
	 *
	 * @param reader BufferedReader positioned after BEGIN line
	 * @return PEMData with base64-decoded data and header map
	 * @throws IOException on I/O errors
	 */
	private static PEMData readObjectWithHeaders(BufferedReader reader) throws IOException {
		java.util.Map headers = new java.util.HashMap();
		StringBuilder builder = new StringBuilder();
		String line;
		boolean readingHeaders = true;

		while ((line = reader.readLine()) != null) {
			if (line.startsWith("-----END ")) break;

			// A later duplicate header name replaces the earlier value.
			if (readingHeaders && line.contains(":") && !line.trim().isEmpty()) {
				// Parse header line (e.g., "Proc-Type: 4,ENCRYPTED")
				int colonPos = line.indexOf(':');
				String name = line.substring(0, colonPos).trim();
				String value = line.substring(colonPos + 1).trim();
				headers.put(name, value);
			} else if (readingHeaders && line.trim().isEmpty()) {
				// Empty line after headers = start of base64 body
				readingHeaders = false;
			} else if (readingHeaders && line.contains(":")) {
				// Remaining header lines are ignored
				continue;
			} else {
				// Base64 body
				readingHeaders = false;
				// A body line without a preceding blank line also ends header parsing, so PEM
				// without headers still loads.
				builder.append(line.trim());
			}
		}

		byte[] data;
		if (builder.length() == 0) {
			data = new byte[0];
		} else {
			data = Base64.decode(builder.toString());
		}

		return new PEMData(data, headers);
	}

  public static void writeHeader(String type, BufferedWriter writer) throws IOException {
    
    writer.write("-----BEGIN " + type + "-----");
    writer.newLine();
    
  }

	public static void writeObject(byte[] data, String type, BufferedWriter writer) throws IOException {
	
		writeHeader(type, writer);
	
		String text = new String(Base64.encode(data));
		int offset = 0;
		int chunk = 64;
	
		// Base64 is wrapped at 64 characters per line. Empty data writes no body lines, only BEGIN
		// and END.
		while (offset < text.length()) {
			writer.write(text.substring(offset, Math.min(offset + chunk, text.length())));
			writer.newLine();
			offset += chunk;
		}
	
    writer.write("-----END " + type + "-----");
		writer.newLine();
    // Flushes the writer, but never closes it; the caller owns the writer.
    writer.flush();
	}

	public static String base64Encode(byte[] bytes) {
		return new String(Base64.encode(bytes));
	}
}
