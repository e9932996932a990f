package com.soldetor.uia.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines from a Reader through a 1024-char buffer. Carriage returns are dropped wherever they
 * occur, and only '\n' ends a line.
 */
public class LineReader {


	private int pos;
	private char[] cbuf;
	private int length;
	private Reader reader;


	/**
	 * Creates a new LineReader which uses the specified
	 * Reader.
	 */
	public LineReader(Reader reader) {
		pos=0;
		cbuf=new char[1024];
		length=0;
		this.reader=reader;
	}


	/**
	 * Returns null only when the reader is already exhausted at the call. A last line with no
	 * trailing '\n' is still returned.
	 */
	public String readLine() throws IOException {
		if (pos==length) {
			length=reader.read(cbuf);
			pos=0;
		}
		if (length==-1) return null;

		StringBuffer sb=new StringBuffer();
		int start,end;
		main:
		while(true) {
			start=pos;
			end=pos;
			while(true) {
				if (pos<length) {
					switch (cbuf[pos++]) {
						case '\n':{
							sb.append(cbuf,start,end-start);
							break main;
						}
						// A '\r' ends the current chunk: the text collected so far is flushed and a
						// new chunk starts after it, so the '\r' is left out.
						case '\r':{
							sb.append(cbuf,start,end-start);
							start=pos;
							end=pos;
							continue;
						}
						default:{
							end++;
						}
					}
				} else {
					// The buffer is exhausted, so the partial chunk is flushed before the refill
					// overwrites cbuf.
					sb.append(cbuf,start,end-start);
					length=reader.read(cbuf);
					pos=0;
					if (length==-1) {
						break main;
					} else {
						break;
					}
				}
			}
		}
		return sb.toString();
	}


	public void close() throws IOException {
		reader.close();
	}


}
