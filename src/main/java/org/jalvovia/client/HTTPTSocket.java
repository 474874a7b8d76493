package org.jalvovia.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.jalvovia.request.HTTPRequest;
import org.jalvovia.request.HTTPResponse;
import org.jalvovia.utils.TimeoutHandler;
import org.jalvovia.utils.Timer;

public class HTTPTSocket implements Runnable, TimeoutHandler {
	
	
	
	
	/**
	 * POLLING_TIME specifies how long, in milliseconds, HTTPTSocket waits
	 * between polls of the server. 
	 * */
	private final int POLLING_TIME = 200; 
	
	
	
	
	/**
	 * The socket used to communicate with the tunnel. 
	 * */
	private Socket internalSocket;
	
	
	/**
	 * The alias for the port.
	 * */
	private String portAlias;
	
	
	
	
	/**
	 * Whether or not the socket is connected. 
	 * */
	private volatile boolean connected;
	

	
	
	/**
	 * Variable to know if the socket really is created or if it is 
	 * fake.
	 * */
	private boolean created = false;

	

	
	/**
	 * Whether or not if the socket is closed. 
	 * */
	private volatile boolean closed = false;
	

	
	
	/**
	 * Lock used to know when the socket is closed or not.
	 * */
	private Object closeLock = new Object();
	

	
	
	/**
	 * InputStream of internalSocket
	 * */
	protected InputStream internalInput;
	

	
	
	/**
	 * OutputStream of internalSocket
	 * */
	protected OutputStream internalOutput;
	
	
	
	
	
	/**
	 * The input stream of the tunnel. Data read from this inputstream represents data send
	 * from the server. 
	 * */
	private InputStream tunnelInput;
	
	/**
	 * The output stream of the tunnel. Data written to this outputstream represents data send
	 * to the server. 
	 * */
	private OutputStream tunnelOutput;
	
	


	
	
	
	/**
	 * The proxy output stream of the tunnel. This is used to transmit data from the 
	 * proxy output stream to the proxy input stream. This is done using a pipe. 
	 * */
	protected MyPipedOutputStream tIsOOutput;
	
	/**
	 * The proxy input stream of the tunnel. This is used to transmit data from the 
	 * proxy output stream to the proxy input stream. This is done using a pipe. 
	 * */
	protected MyPipedInputStream sItOInput;

	
	/**
	 * Socket terminal's identifier
	 * */
	private String id;
	
	
	/**
	 * Timer used to know when to send 'idle' request to server.
	 * */
	private Timer idlesTimer;
	

	/**
	 * Thread that sends the data written to the tunnel output stream.
	 * */
	private HTTPTSocketWriter writer;
	
	
	public HTTPTSocket()
	{
		internalSocket = new Socket();
		created = true;
	}
	
	public HTTPTSocket (String host, int port, String portAlias) throws IOException
	{
		this();
		this.portAlias=portAlias;
		connect(new InetSocketAddress(host, port), portAlias);
	}
	
	
	public HTTPTSocket (InetAddress address, int port, String portAlias) throws IOException
	{
		this();
		this.portAlias=portAlias;
		connect(new InetSocketAddress(address, port), portAlias);
	}
	
	public HTTPTSocket (String host, int port, InetAddress localAddr, int localPort, String portAlias) 
		throws IOException
	{
		this();
		this.portAlias=portAlias;
		bind(new InetSocketAddress(localAddr, localPort));
		connect(new InetSocketAddress(host, port), portAlias);
	}
	
	public void bind(SocketAddress bindpoint) throws IOException
	{
		internalSocket.bind(bindpoint);
	}
	
	
	
	public void close()
	{
		synchronized(closeLock)
		{
			if (isClosed())
				return;
			
			if (created)
			{
				// Stop the writer thread and the idle timer, if connect started them.
				if (writer != null)
					writer.killWriter();
				if (idlesTimer != null)
					idlesTimer.killTimer();
				try {
					HTTPRequest req = new HTTPRequest(getInetAddress().getHostName()+":"+getPort(),
							"close", id);
					synchronized(this)
					{
						req.write(internalOutput);
					}
				}
				catch (Exception e)
				{
					
				}
				try {
					internalSocket.close();
				}
				catch (IOException e)
				{
				
				}
			}
			
			closed = true;
		}
		
	}
	
	
	
	public void connect(SocketAddress endpoint, String portAlias) 
		throws IOException
	{
		//Initial connection.
		connect(endpoint, portAlias, 0);
	}
	
	

	public void connect(SocketAddress endpoint, String portAlias, int timeout) 
		throws IOException
	{
		
		/*
		 * Adjust portAlias. 
			*/
		this.portAlias=portAlias;
		/*
		 * Throw an IllegalArgumentException if a null address is received.
		 * */
		if (endpoint == null)
			throw new IllegalArgumentException(
				"connect: The address can't be null");
		
		/*
		 * Check for illegalArgumentException.
		 * */
		if (timeout < 0)
			throw new IllegalArgumentException(
				"connect: timeout can't be negative");

		/*
		 * Check for closed and already connected exceptions.
		 * */
		if (isClosed())
			throw new SocketException("Socket is closed");

		if (isConnected())
			throw new SocketException("already connected");

		/*
		 * Only InetSocketAddress is supported.
		 * */
		if (!(endpoint instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unsupported address type");

		internalSocket.connect(endpoint, timeout);
		internalInput = internalSocket.getInputStream();
		internalOutput = internalSocket.getOutputStream();
		
		// Prepare HTTP request with 'open' method.
		HTTPRequest request = new HTTPRequest(internalSocket.getInetAddress()
				.getHostName() + ":" + internalSocket.getPort(), "open", portAlias);
		
		//Write request
		try {
			request.write(internalOutput);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
				
		// Read from internalInput once there is something.
		while (internalInput.available()<= 0) {
			try {
				Thread.sleep(POLLING_TIME);
			} catch (Exception e) {
			}

		}
		
		// Read HTTPResponse
		HTTPResponse response;
		try {
			response = HTTPResponse.readResponse(internalInput);
		
			//Check for response errors or exceptions.
			if (response.getResponseCode() != HTTPResponse.HTTP_STATUS_SUCCESS)
				throw new IOException("Error contacting.");

			if (response.getBodyLength() <= 0)
				throw new IOException("Identification not received");
		} catch (IOException e) {
			// Close the connection when the open fails.
			internalSocket.close();
			throw e;
		}

		// Obtain tunnel id.
		ByteArrayInputStream in = new ByteArrayInputStream(response.getBody());
		char[] cbuf = new char[response.getBodyLength()];
		new InputStreamReader(in).read(cbuf);
		id = new String(cbuf);
		
		
		// Set tunnel streams
		tunnelInput = new MyPipedInputStream();
		tIsOOutput = new MyPipedOutputStream((MyPipedInputStream)tunnelInput);
		
		tunnelOutput = new MyPipedOutputStream();
		sItOInput = new MyPipedInputStream((MyPipedOutputStream)tunnelOutput);
		
		//Initialize tunnelSocket 
		closed = false;
		connected = true;
	
		
		
		
		//Start Timer.
		idlesTimer= new Timer(POLLING_TIME, true);
		idlesTimer.addTimeoutHandler(this);
		idlesTimer.start();
		
		writer = new HTTPTSocketWriter(this);
		
		// Start reading answers once the timer and the writer can be stopped.
		Thread thread = new Thread(this);
		thread.start();
		
		
	}
	
	
	public SocketChannel getChannel()
	{
		return null;
	}
	
	
	
	public InetAddress getInetAddress()
	{
		return internalSocket.getInetAddress();
	}
	
	public InputStream getInputStream()
	{
		return tunnelInput;
	}
	
	
	
	
	public boolean getKeepAlive()
	{
		return true;
	}
	
	public InetAddress getLocalAddress()
	{
		return internalSocket.getLocalAddress();
	}
	
	public int getLocalPort()
	{
		return internalSocket.getLocalPort();
	}
	
	public SocketAddress getLocalSocketAddress()
	{
		return internalSocket.getLocalSocketAddress();
	}
	
	public boolean getOOBInline()
	{
		return false;
	}
	
	
	public OutputStream getOutputStream()
	{
		return tunnelOutput;
	}
	
	
	public int getPort()
	{
		return internalSocket.getPort();
	}
	

	
	public int getReceiveBufferSize()
	{
		return 0;
	}
	
	
	public SocketAddress getRemoteSocketAddress()
	{
		return internalSocket.getRemoteSocketAddress();
	}
	
	
	public boolean isClosed()
	{
		synchronized(closeLock)
		{
			return closed;
		}
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	
	@Override
	public String toString()
	{
		if (isConnected())
		{
			return "Socket[addr="+internalSocket.getInetAddress()+",port="+
				internalSocket.getPort()+",localport="+internalSocket.getLocalPort()+"]";
		}
		else
		{
			return "Socket[unconnected]";
		}
	}
	
	
	
	/**
	 * Process server answer. 
	 * */
	public void run()
	{
		while(!closed && connected)
		{
			try{
				if(internalInput.available() >= 0)
				{
					HTTPResponse resp = HTTPResponse.readResponse(internalInput);
					if(resp.getResponseCode() == HTTPResponse.HTTP_STATUS_SUCCESS)
					{
						if( resp.getBodyLength()>0) {
						byte [] data = resp.getBody();
						tIsOOutput.write(data);
						}
					} 
					
				}


			}
			catch(Exception e)
			{
				//Kill the timer and writer thread, close the connection and mark the socket as closed.
				idlesTimer.killTimer();
				writer.killWriter();
				try {
					internalSocket.close();
				} catch (IOException ex) {
				}
				closed=true;
			}
		
			try
			{
				Thread.sleep(POLLING_TIME/2);
			}
			catch(Exception e)
			{
				
			}
		}
	}
		

	
		
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void timeout(Timer timer) {
		try {
			HTTPRequest req = new HTTPRequest(getInetAddress().getHostName()+":"+getPort(),
					"idle", id);
			
			req.appendBody(".");
			synchronized(this)
			{
				if (!closed)
					req.write(internalOutput);
			}
			if (internalSocket.isClosed() || !internalSocket.isConnected())
			{
				timer.killTimer();
				closed=true;
				connected = false;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public String getPortAlias() {
		return portAlias;
	}

	
}
