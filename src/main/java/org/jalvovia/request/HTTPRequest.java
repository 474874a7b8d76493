package org.jalvovia.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;

public class HTTPRequest
{

    /**
     * String that represents the POST method.
     * */
    public final static String HTTP_METHOD_POST = "POST";
    
    /**
     * String that represents the GET method.
     * */
    public final static String HTTP_METHOD_GET = "GET";

    private Map<String, String> headers = new HashMap<String, String>();
    private ByteArrayOutputStream body = new ByteArrayOutputStream(1024);
    private String headerLine;
   

    
    /**
     * Create a HTTPRequest using the specified command and to the 
     * specified host.
     * 
     * @param host Host peer.
     * @param commandType String with the command.
     * @param data Value appended to the request path.
     * */
    public HTTPRequest(String host, String commandType, String data) throws IOException
    {
        //Default values for POST headers. 
    	
    	headers.put("Host", host);
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept-Type", "application/x-fcs; charset=iso-8859-1");
        headers.put("Connection", "Keep-alive");
        headers.put("Content-Length", "0");
        headers.put("Keep-Alive", "200");
        
        //Check for '/' and blank spaces.
        if(data.contains("/"))
        {
        	throw new IllegalArgumentException("data cannot contain /");
        }
        
        if(data.contains(" "))
        {
        	throw new IllegalArgumentException("data cannot contain blankspaces"); 
        }
        
        
        if(commandType.equalsIgnoreCase("open")){
        	this.headerLine = "POST /open/"+data+" HTTP/1.1";
        	
        }
        else if(commandType.equalsIgnoreCase("send")){
        	this.headerLine = "POST /send/"+data+" HTTP/1.1";
        	
        }
        else if(commandType.equalsIgnoreCase("idle")){
        	this.headerLine = "POST /idle/"+data+" HTTP/1.1";
        	
        }
        else if(commandType.equalsIgnoreCase("close")){
        	this.headerLine = "POST /close/"+data+" HTTP/1.1";
        	
        }
        
	}
	

    
    /**
     * Returns the headers as a Map object. This is the single place
     * where all the information regarding HTTP header is located.
     * 
     * @return The headers ad a Map object.
     */
    public Map getHeaders()
    {
        return headers;
    }

    /**
     * Sets the content-type HTTP headers for this request.
     * 
     * @param contentType The content type.
     */
    public void setContentType(String contentType)
    {
        headers.put("Content-Type", contentType);
    }
    
    
    public void appendBody(byte[] b)
    {
        
        try
        {
            body.write(b);
            headers.put("Content-Length", Integer.toString(getBodyLength()));
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Append a String to the body of the HTTP request. 
     * Automatically handles Content-Length
     */
    public void appendBody(String s)
    {
        try
        {
            body.write(s.getBytes());
            headers.put("Content-Length", Integer.toString(getBodyLength()));
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Return the body of this request as a raw byte array
     */
    public byte[] getBody()
    {
        return body.toByteArray();
    }

    
    /**
     * Returns the body length. 
     * 
     * @return Body length.
     */
    public int getBodyLength()
    {
        return body.size();
    }
    
   
    
    /**
     * Creates a HTTP message using the specified fields. Writes the message 
     * to the specified OutputStream.
     * 
     * @param output The output stream to write the response into.
     * @throws Exception On IOErrors.
     */     
    public synchronized void write(OutputStream output) throws Exception
    {
  
    	byte[] data = body.toByteArray();
		byte[] compressed = new byte[data.length + 1000];
	    int compressedDataLength = 0;
	    if (data.length > 0) {
    	    try{
    		    // Compressor with highest level of compression 
    	        Deflater compresser = new Deflater(9, false);
    	        compresser.setInput(data);
                compresser.finish();
    	        compressedDataLength = compresser.deflate(compressed);
    	        compresser.end();
    	        headers.put("Content-Length", Integer.toString(compressedDataLength)); 
    	    } catch (Exception ex){
    	    	ex.printStackTrace();
    	    }
	    } else {
	    	compressed = new byte[0];
	    	compressedDataLength = 0;
	    }
    	
    	// Write down header line.
    	String out = headerLine+"\r\n";
        // Write down headers.
        Iterator<String> hdrs = headers.keySet().iterator();
        while (hdrs.hasNext())
        {
            String header = hdrs.next();
            out = out + header + ": " + headers.get(header)+"\r\n";
        }

        out = out + "\r\n";
        
        byte [] init = out.getBytes();
        
        // Write out compressed data.
        ByteArrayOutputStream buff = new ByteArrayOutputStream(1000000);
        buff.write(init);
        buff.write(compressed, 0, compressedDataLength);
        byte[] message =buff.toByteArray();
        
        output.write(message);
    	
          
        output.flush();
    }

	
	
	
}
