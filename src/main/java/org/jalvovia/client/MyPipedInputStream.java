package org.jalvovia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reading end of a pipe. The bytes written to the connected MyPipedOutputStream
 * wait here in order, with no limit, until they are read. Unlike java.io's
 * piped streams, it does not depend on which threads use either end.
 * 
 * @see org.jalvovia.client.MyPipedOutputStream
 * */
public class MyPipedInputStream extends InputStream {

	private byte[] buffer = new byte[1024];

	private int start;

	private int end;

	public MyPipedInputStream()
	{
	}

	public MyPipedInputStream(MyPipedOutputStream source)
	{
		source.connect(this);
	}

	synchronized void receive(byte[] b, int off, int len)
	{
		if (end + len > buffer.length) {
			byte[] grown = new byte[Math.max(buffer.length, 2 * (end - start + len))];
			System.arraycopy(buffer, start, grown, 0, end - start);
			end -= start;
			start = 0;
			buffer = grown;
		}
		System.arraycopy(b, off, buffer, end, len);
		end += len;
		notifyAll();
	}

	public synchronized int available()
	{
		return end - start;
	}

	public int read() throws IOException
	{
		byte[] one = new byte[1];
		read(one, 0, 1);
		return one[0] & 0xff;
	}

	/**
	 * Blocks until bytes are waiting, then reads up to len of them.
	 * */
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		while (start == end) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		int n = Math.min(len, end - start);
		System.arraycopy(buffer, start, b, off, n);
		start += n;
		return n;
	}
}
