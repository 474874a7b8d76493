package org.jalvovia.client;

import java.io.OutputStream;

/**
 * Writing end of a pipe: what is written here comes out of the connected
 * MyPipedInputStream.
 * 
 * @see org.jalvovia.client.MyPipedInputStream
 * */
public class MyPipedOutputStream extends OutputStream {

	private MyPipedInputStream sink;

	public MyPipedOutputStream()
	{
	}

	public MyPipedOutputStream(MyPipedInputStream sink)
	{
		connect(sink);
	}

	void connect(MyPipedInputStream sink)
	{
		this.sink = sink;
	}

	public void write(int b)
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len)
	{
		sink.receive(b, off, len);
	}
}
