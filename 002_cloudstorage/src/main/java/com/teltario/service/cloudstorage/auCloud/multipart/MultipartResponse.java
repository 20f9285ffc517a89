package com.teltario.service.cloudstorage.auCloud.multipart;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parses a multipart body held entirely in memory. Parts are parsed lazily on the first getCount
 * or getBodyPart call.
 */
public class MultipartResponse {

	private byte[] data;
	private String contentType = "multipart/mixed";
	private int len = -1;
	private Vector parts = new Vector();
	/**
	 * True means there is nothing left to parse. The constructor clears it so the first access
	 * triggers parsing.
	 */
	protected boolean hasParsed = true;
	private String boundary = null;	
	
	static class MyByteArrayOutputStream extends ByteArrayOutputStream {
		/**
		 * Exposes the internal array so it can be kept without copying when the unused slack is
		 * small.
		 */
		public byte[] getBuf() { return buf;}
	    public int getCount() { return count; }
	}	
	
	/**
	 * To create Multipart response stream
	 * @param is        input stream
	 * @param bd        boundary identifier
	 */
	public MultipartResponse(InputStream is, String bd) throws Exception, IOException {
		hasParsed = false;
		// The whole input stream is consumed here, before the boundary is known.
		setByteArrayDataSource(is);
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("--");
		sBuffer.append(bd);
		// Delimiter lines are "--" plus the boundary, e.g. boundary "abc" gives "--abc".
		boundary = sBuffer.toString();
	}
	
	/**
	 * To get body parts count of this muliparst response.
	 * @throws Exception    throw Exception when failed to parse from stream
	 * @throws IOException  throw IOException when IO error occurred
	 * @return int
	 */
	public synchronized int getCount() throws Exception {
		if(!hasParsed) {
			parseFromStream();
		}
		// parts is null after close(), which is reported as zero parts.
		if (parts == null)
			return 0;
		return parts.size();
	}
	
	/**
	 * To get body part instance at specified position.
	 * @param index         index of body parts (start from 0)
	 * @throws Exception    throw Exception when failed to parse from stream
	 * @throws IOException  throw IOException when IO error occurred
	 * @return Part
	 */
	public synchronized Part getBodyPart(int index) throws Exception {
		if(!hasParsed) {
			parseFromStream();
		}
		if(parts == null)
			throw new IndexOutOfBoundsException("No such BodyPart");
		return (Part) parts.elementAt(index);
	}

	/**
	 * To set data into buffer as input stream
	 * @param is        input stream
	 * @throws IOException   throw IOException when IO error occurred
	 * @return void
	 */	
	private void setByteArrayDataSource(InputStream is) throws IOException {
	      int len;
	      MyByteArrayOutputStream os = new MyByteArrayOutputStream();
	      byte[] buf = new byte[8192];
	      while ((len = is.read(buf)) > 0)
	          os.write(buf, 0, len);
	      
	      // Only the first len bytes of data are valid. The rest is unused capacity.
	      data = os.getBuf();
	      this.len = os.getCount();
	      if (data.length - this.len > 256 * 1024) {
		// the backing array is much larger than the data read,
		// so copy it into a new array of the exact size.
		data = os.toByteArray();
		this.len =data.length;
	      }

	      os.close();
	}

	/**
	 * Use to add body parts object
	 * @param part          body part
	 * @throws Exception    throw Exception when failed to parse from stream
	 * @throws IOException  throw IOException when IO error occurred
	 * @return void
	 */
	private synchronized void addBodyPart(Part part) throws Exception {
		if (parts == null) {
			parts = new Vector();
		}
		parts.addElement(part);
	}

	/**
	 * To parse multipart related parts from inputstream of this object
	 * @throws Exception    throw Exception when failed to parse from stream
	 * @throws IOException  throw IOException when IO error occurred
	 * @return void
	 */
	private synchronized void parseFromStream() throws IOException, Exception {
		/*
		 * This implementation of parsing Multipart doesn't use unread method
		 * to enhance performance. Tricky use MyByteArrayInputStream's readLine
		 * method to get boundary, then skip to boundary end. Then copy numbers
		 * of bytes by counting BodyPart starting position and ending position.
		 * recursively when found endDelimeter.
		 */
		if (hasParsed)
		    return;

		MyByteArrayInputStream sinputstream = null;
		try {
			if (data == null)
				throw new IOException("no data");
			if (len < 0)
				len = data.length;
			sinputstream = new MyByteArrayInputStream(data, 0, len);
		} catch (Exception ex) {
			throw new IOException("No inputstream from datasource");
		}
	
		try{		
			int i;

			String curline;
			// Skip preamble lines until one equals the delimiter after trailing spaces and tabs
			// are removed. A closing "--abc--" seen first means no parts at all.
			while ((curline = sinputstream.readLine()) != null) {
				Log.d("jordan" ,"line: " + curline);
			    // look for beginning boundary
				for (i = curline.length() - 1; i >= 0; i--) {
					char c = curline.charAt(i);
					if (c != ' ' && c != '\t')
					    break;
				}
				curline = curline.substring(0, i+1);
			    if (curline.equals(boundary))
					break;
			    
			    // no boundary for this entity
			    if (curline.length() == boundary.length() + 2 &&
					curline.startsWith(boundary) &&
					curline.endsWith("--")) {
					curline = null;
					break;
			    }
			}
			if (curline == null)
				throw new IOException("Missing start boundary");
			
			/* This implementation use the fastest mechanism of BM (Boyer-Moore) algorithm */
			int boundarylength;
			// build the tables
                	byte[] bndbytes;
                	boolean done = false;
			long start = 0;
			long end = 0;
			bndbytes = getBytesFromString(boundary);
			boundarylength = bndbytes.length;

			// Maps each byte to its last 1-based position in the delimiter, 0 if absent.
			int bcs[] = new int[256];
			for (i = 0; i < boundarylength; i++)
				bcs[bndbytes[i] & 0xff] = i + 1;
			while(!done) {
				// Positions are relative to the stream's slice start, matching what newStream
				// expects.
				start = sinputstream.getPosition();
				Log.d("jordan" ,"start: " + start);
	
				byte[] curbuf = new byte[boundarylength];
				byte[] previnbuf = new byte[boundarylength];
				int curSize = 0;
				int prevSize = 0;
				boolean first = true;

				find_boundary:
				do {
					// Mark the window start so reset can return here after reading boundarylength
					// bytes.
					sinputstream.mark(1);

					int eolSize = 0;
					// read the first boundarylength bytes into curbuf
					curSize = readStream(sinputstream, curbuf, 0, boundarylength);
					if (curSize >= boundarylength) {
						for (i = boundarylength - 1; i >= 0; i--) {
							if (curbuf[i] != bndbytes[i]) {
				    			break;
							}
						}
					if (i < 0) {
						// if we're here, i == -1 and a match is found

						// found!!!
						if (!first) {
							// if this isn't the first line, see if we
							// have CRLF before the match

							int b = previnbuf[prevSize - 1];		
							if (b == '\r' || b == '\n') {
								eolSize = 1;
								if (b == '\n' && prevSize >= 2) {
									b = previnbuf[prevSize - 2];
									if (b == '\r')
					    			eolSize = 2;
								}
							}
						}

						// The first window begins right after the previous delimiter line, so it
						// needs no preceding line break.
						if (first || eolSize > 0) {
							// this is a match

							if (sinputstream != null)
							end = sinputstream.getPosition() - boundarylength - eolSize;
							int b2 = sinputstream.read();

							// check for --boundary--
							if (b2 == '-') {
								if (sinputstream.read() == '-') {
									done = true;
									break find_boundary;
								}
							}

							// Trailing spaces or tabs are allowed. Anything other than a line
							// break afterwards means this was not a delimiter, and scanning
							// continues.
							while (b2 == ' ' || b2 == '\t')
								b2 = sinputstream.read();

							if (b2 == '\n') {
								// got it!  break out of the loop
								break find_boundary;
							} else if (b2 == '\r') {
								// got it!  break out of the loop
								sinputstream.mark(1);
								if (sinputstream.read() != '\n')
									sinputstream.reset();
								break find_boundary;
							}
						}

						// not a real end boundary; ignore
						i = 0;
					}
					} else {
					// didn't see the full boundary, we're at EOF
					if (sinputstream != null)
					    end = sinputstream.getPosition();
					// With no closing delimiter, everything up to EOF becomes the last part.
					done = true;
					break find_boundary;
					}

					// check how far we can advance the index so that the
					// next check could use the full boundary.length
					int skip = i + 1 - bcs[curbuf[i] & 0x7f];
					if (skip < 2) {
					// only advance by one for the 1 or 2 we have
					// already gone beyond the current boundary includes
					// 1 byte of previous buffer

					sinputstream.reset();
					skipStream(sinputstream, 1);
					if (prevSize >= 1) {
					    previnbuf[0] = previnbuf[prevSize - 1];
					    previnbuf[1] = curbuf[0];
					    prevSize = 2;
					} else {
					// only read one byte from input?
					    previnbuf[0] = curbuf[0];
					    prevSize = 1;
					}
					} else {
					// set prevSize to the number of bytes we will
					// advance and then swap buffers

					prevSize = skip;
					sinputstream.reset();
					skipStream(sinputstream, prevSize);
					byte[] tmp = curbuf;
					curbuf = previnbuf;
					previnbuf = tmp;
					}
					first = false;
				} while (true);

				// The part shares the data array; no bytes are copied.
				MyByteArrayInputStream partStream =sinputstream.newStream(start, end);
				Part part = new Part(partStream);
				try {
					partStream.close();
				} catch (IOException ex) { }

				addBodyPart(part);
			}
		} catch (IOException ioex){
			// IOExceptions are rethrown with a generic message, and the original cause is dropped.
			throw new IOException("IO Error when parse from stream");
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				sinputstream.close();
			} catch (IOException cex) { }
		}
		hasParsed = true;
	}
	
	private int readStream(InputStream in, byte[] buf, int off, int len)
	    throws IOException {
		if (len == 0)
		    return 0;

		int total = 0;
		while (len > 0) {
		    int bsize = in.read(buf, off, len);
		    if (bsize <= 0) // should be 0 or -1
			break;          // EOF
		    off += bsize;
		    total += bsize;
		    len -= bsize;
		}
		// Returns -1, not 0, when nothing could be read. At EOF it may return fewer bytes than
		// requested.
		return total > 0 ? total : -1;
	}

	private void skipStream(InputStream in, long skipSize) throws IOException {
		while (skipSize > 0) {
			long cur = in.skip(skipSize);
			// A skip that makes no progress is treated as EOF.
			if (cur <= 0)
			    throw new EOFException("can't skip");
			skipSize -= cur;
		}
	}	
	
	/**
	 * To get the byte expression of String object.
	 * @param s   String type data.
	 * @return byte[]
	 */	
	private static byte[] getBytesFromString(String s) {
			// Each char is cut to its low 8 bits, so only single-byte (ISO-8859-1) boundaries
			// match correctly.
			char chars[] = s.toCharArray();
		    int size = chars.length;
		    byte bytes[] = new byte[size];

		    for (int i = 0; i < size; ) bytes[i] = (byte) chars[i++];
		    return bytes;
	}	
	
	/**
	 * To get byte[] value and convert to String.
	 * @param b   byte[] type data
	 * @return String
	 */	
	private static String byteToString(byte[] b) {
		int size = b.length;
		char theChars[] = new char[size];

		// Inverse of getBytesFromString: each byte maps to the char with the same unsigned value.
		for (int i = 0, j = 0; i < size; ) {
			theChars[i++] = (char) (b[j++] & 0xff);
		}
		return new String(theChars);
	}
	
	/**
	 * Cleanup when close this multipart response.
	 */	
	public void close() {

		// After a completed parse, getCount returns 0 and getBodyPart throws. Before one, the next
		// access fails with "no data".
		data = null;
		parts = null;
	}	
}
