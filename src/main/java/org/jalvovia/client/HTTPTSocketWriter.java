package org.jalvovia.client;

import java.io.IOException;

import org.jalvovia.request.HTTPRequest;

/**
 * This class is used to write data to an HTTPTSocket. 
 * 
 * @see org.jalvovia.client.HTTPTSocket 
 * */

public class HTTPTSocketWriter implements Runnable  {

	
	
	
	/**
	 * isRunning tells if the writer is alive. 
	 * */
	private volatile boolean isRunning;
	
	
	/**
	 * The HTTPTSocket of which this HTTPTSocketWriter write data.
	 * */
	private HTTPTSocket socket;
	
	public HTTPTSocketWriter(HTTPTSocket socket)
	{
		this.socket=socket;
		this.isRunning=true;
		
		Thread t = new Thread(this);
		t.start();
	}
	
	
	
	public void killWriter()
	{
		isRunning=false;
	}
	
	
	/**
	 * Run() method. Whenever data is waiting in the pipe, create a new HTTPRequest
	 * with 'send' command and write that message to the HTTPTSocket; otherwise
	 * wait 100 ms.
	 * 
	 * @see org.jalvovia.client.HTTPTSocket
	 * */
	public void run()
	{
		while (isRunning)
		{
			try {
				
				// No bytes to write.
				if (socket.sItOInput.available() <= 0)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
						
					}
					continue;
				}
				
				// Read bytes to write
				byte[] data;
				data = new byte[socket.sItOInput.available()];
				socket.sItOInput.read(data);

				// Prepare HTTPRequest and write out.
				HTTPRequest req = new HTTPRequest(socket.getInetAddress()
						.getHostName() + ":" + socket.getPort(), "send", socket.getId());
				
				//Write data.
				req.appendBody(data);
				
				//Sync block because data could be written by other objects
				// (Timer for example)
				try
				{
					synchronized(socket)
					{
						req.write(socket.internalOutput);
					}	
				}
				catch (Exception e)
				{
					System.out.println("Error writing in socket");
				}
				
				
			
			}
		
		
		catch (IOException e)
		{
			System.out.println("Error reading pipe");
		}

			
		
			
			
		}
		
	}
	
	public String toHexString( byte [] raw ) {
		StringBuffer retString = new StringBuffer();
		for(int i=0; i<raw.length; ++i){
			retString.append(Integer.toHexString(0x0100 + (raw[i] & 0x00ff)).substring(1));
		}
		return retString.toString();
	}

}
