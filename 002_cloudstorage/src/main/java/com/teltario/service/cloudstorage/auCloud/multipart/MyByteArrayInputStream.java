package com.teltario.service.cloudstorage.auCloud.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Positions are relative to the slice start, so getPosition values can be passed straight to
 * newStream.
 */
public class MyByteArrayInputStream extends ByteArrayInputStream {
	private int offset = 0; 
	
	/**
	 * Inherit ByteArrayInputStream's constructor
	 * @param buf           input buffer
	 * @param offs          begin offset 
	 * @param length        length of stream
	 */		
	
	public MyByteArrayInputStream(byte[] buf, int offs, int length) {
		super(buf,offs,length);
		offset = offs;
	}
	
	/**
	 * Get current position of stream.
	 * @return long
	 */	
	public long getPosition() {
		// pos counts from the start of buf, so subtracting offset gives the position within this
		// slice.
		return pos - offset;
	}
	
	/**
	 * To slicing input stream into body parts and return.
	 * @param start        index of start offset
	 * @param end          index of end offset
	 * @return MyByteArrayInputStream
	 */	
	public MyByteArrayInputStream newStream(long start, long end) {
	    if (end == -1)
		end = count-offset;
	    return new MyByteArrayInputStream(buf, offset + (int) start, (int) (end - start));
	}	
	
	/**
	 * Reads one line from the stream, used to find the boundary
	 * of this body part.
	 * @throws IOException    throw IOException when IO error occurred
	 * @return String
	 */	
	public String readLine() throws IOException {
		// Bytes are widened to chars without decoding. LF, CR, CRLF and CRCRLF each end a line and
		// are consumed. Returns null only at EOF with nothing read.
		char lineBuffer[];
		char buf[] = lineBuffer = new char[128];
		
		int MAX_BUFF = 1024 * 1024;
		int room = buf.length;
		int offset = 0;		
		int c1;
		
		loop:
		while((c1 = read()) != -1) {
			if(c1 == '\n') {
			/* Got a LF */
			break loop;

			} else if(c1 == '\r') {
				/* Got a CR, peek for LF */
				boolean twoCRs = false;
				mark(2);
				int c2 = read();
				if(c2 == '\r') {
					/* Get the next character after two CRs */
					twoCRs = true;
					c2 = read();
				}
				if (c2 != '\n') {
					// A lone CR, or CR CR not followed by LF, is pushed back to just after the
					// first CR.
					reset();
				}
				/* A CR always ends the line. */
				break loop;
			}
			// The buffer doubles until it reaches 1 MiB, then grows by 1 MiB at a time.
			if(room == 0) {
				/* No room left in the buffer for reading one more line. */
				if(buf.length < MAX_BUFF) {
					buf = new char[buf.length * 2];
				} else {
					buf = new char[buf.length + MAX_BUFF];
				}
				room = buf.length - offset;
				System.arraycopy(lineBuffer, 0, buf, 0, offset);
				lineBuffer = buf;
			}
			buf[offset] = (char)c1;
			offset++;
			room--;
		}
		if ((c1 == -1) && (offset == 0)) {
			buf = null;
			lineBuffer = null;
			return null;
		}
		String line = String.copyValueOf(buf, 0, offset);
		buf = null;
		lineBuffer = null;
		return line;
    }		

	
}
