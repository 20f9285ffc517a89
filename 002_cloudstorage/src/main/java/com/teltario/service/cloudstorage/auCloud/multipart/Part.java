package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One body part: header lines, then a content stream from after the blank line to the end of the
 * part.
 */
public class Part {
	
	/* Class to capsule Header part. */
	protected final static class Header {
		private String name; 
		private String value;
		
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}		
		public Header(String line) {
			
			int i;

			// An empty line gives name "" and a null value.
			if (line == null || line.length() == 0 || line.equals("")) {
			    // empty lines are illegal, but just skip them
			    name = "";
			    value = null;
			    return;
			}
			
			// The name is the trimmed text before the first colon, and leading whitespace is
			// skipped in the value. E.g. "Content-Type:  image/jpeg" gives "Content-Type" and
			// "image/jpeg". A line without a colon gets a null value.
			if ((i = line.indexOf(':')) >= 0) {
				name = line.substring(0, i).trim();
				// skip whitespace after ':'
				int j;
				for (j = i + 1; j < line.length(); j++) {
				    char c = line.charAt(j);
				    if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				    	break;
				    }
				}
				value = line.substring(j);
			} else {
			    name = line.trim();
			    value = null;
			}
		}
	}
	
	private InputStream contentStream;	
	private List headerlist = new ArrayList(10);
		
	/**
	 * Construct a body part from the headers and data
	 * in the given stream.
	 * 
	 * @param is   input stream of this part
	 * @throws IOException   throws IOException when failed to read input stream
	 */	
	public Part(MyByteArrayInputStream is) throws IOException {
			getHeaders(is);
			// getHeaders stops just after the blank line, so the content starts at the current
			// position.
			contentStream		= is.newStream(is.getPosition(), -1);
	}	
	
	/**
	 * To get Content-type of a Multipart content.
	 * @throws Exception
	 * @return String value of Content-type
	 */	
	public String getContentType() throws Exception{
		String s = getHeader("Content-Type");
		// Falls back to text/plain when there is no Content-Type header.
		if (s == null) s = "text/plain";
		return s;
	}	
	
	/**
	 * To get the inputs stream of this object.
	 * @throws Exception
	 * @return InputStream
	 */	
	public InputStream getContentStream() throws Exception {
		if (contentStream != null)
			return contentStream;
		throw new Exception("No MimeBodyPart content");
	}
	
	/**
	 * This method read the RFC822 formatted Header for this object.
	 * @param is                        input stream of this part
	 * @throws IOException              throws IOException when failed to read header lines from stream
	 * @return void
	 */	
	public void getHeaders(MyByteArrayInputStream is)	 throws IOException {
		// Lines starting with a space or tab are folded into the previous header with CRLF between
		// them. Reading stops at the first empty line or at EOF.
		String prevline = null;
		StringBuffer lineBuffer = new StringBuffer();

		String line;
		try {
			do {
				line = is.readLine();
				if (line != null && (line.startsWith(" ") || line.startsWith("\t"))) {
					// continuation line, add a
					// "\r\n" + it to our buffer
					if (prevline != null) {
						lineBuffer.append(prevline);
						prevline = null;
					}
					lineBuffer.append("\r\n");
					lineBuffer.append(line);
				} else {
					// Not a continuation,
					// get previous header line and
					// create a header object
					if (prevline != null) {
						headerlist.add(new Header(prevline));
					} else if (lineBuffer.length() > 0) {
						headerlist.add(new Header(lineBuffer.toString()));
						lineBuffer.setLength(0);
					}
					prevline = line;
				}
			} while (line != null && line.length() != 0);
		} catch (IOException ioex) {
			throw new IOException("Error when get headers from input stream");
		}
	}
	
	/**
	 * To get header by specified name.
	 * @param name
	 * @return String text of header name.
	 */	
	public String getHeader(String name) {
		for (Iterator e = headerlist.iterator(); e.hasNext();) {
			Header h = (Header) e.next();
			// Names match case-insensitively and the first match wins. A header without a colon
			// yields null.
			if (name.equalsIgnoreCase(h.getName())) {
				return (h.value);
			}
		}
		return null;
	}
}
