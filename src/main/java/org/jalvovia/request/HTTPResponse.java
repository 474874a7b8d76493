package org.jalvovia.request;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class HTTPResponse {
	
	
	
	/**
	 * Integer representation of the 'good' response code. 
	 * */
	public final static int HTTP_STATUS_SUCCESS = 200;

	
	
	/**
	 * Integer representation of the 'not found' response code
	 * */
    public static final int HTTP_STATUS_NOT_FOUND = 404;

    
    /**
     * Map with the elements of the response's header. 
     * */
    private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * An object to contain the bytes of the body of this response.
     * */
    private ByteArrayOutputStream body = new ByteArrayOutputStream(1024);

    /**
     * http response code of this response.
     * */
    private int responseCode = HTTP_STATUS_SUCCESS;
    
    
    /**
     * Reason phrase for responseCode.
     * */
    private String responseReason = "Unknown";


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
     * Sets the specified header to the specified header value.
     * 
     * @param type The header type.
     * @param value The header value.
     */
    public void setHeader(String type, String value)
    {
        headers.put(type, value);
    }
    
    /**
     * Gets a header value.
     * 
     * @param type The header type.
     * @return The header value.
     */
    public String getHeader(String type)
    {
        return headers.get(type);
    }
    
    
    /**
     * Removes all the headers from this HTTPResponse.
     */
    private void removeHeaders()
    {
        headers.clear();
    }

    /**
     * Sets the content-type HTTP headers for this response.
     * 
     * @param contentType The content type.
     */
    public void setContentType(String contentType)
    {
        headers.put("Content-Type", contentType);
    }

    /**
     * Sets the response code for this HTTP reponse.
     * Default is HTTP_STATUS_SUCCESS (200).
     * 
     * @param newStatus The new response code.
     */
    public void setResponseCode(int newStatus)
    {
        responseCode = newStatus;
    }
    
    /**
     * Tell the status reason phrase for the response.
     * 
     * @param reason The new reason phrase.
     */
    public void setResponseReason(String reason)
    {
        this.responseReason = reason;
    }
    
    /**
     * Retrieves the status reason phrase for the response, if any.
     * 
     * @return The status reason phrase.
     */
    public String getResponseReason()
    {
        return responseReason;
    }

    /**
     * Returns the response code for this HTTPResponse object.
     * 
     * @return The response code.
     */
    public int getResponseCode()
    {
        return responseCode;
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
     * Append a String to the body of the HTTP response. 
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
     * Return the body of this response as a raw byte array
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
    public void write(OutputStream output) throws Exception
    {
        PrintStream ps = new PrintStream(output);

        // Write down header line.
	        ps.print("HTTP/1.1 " + getResponseCode() + " " + getResponseReason() + "\r\n");
	        
	        // Write down headers.
	        Iterator<String> hdrs = headers.keySet().iterator();
	        while (hdrs.hasNext())
	        {
	            String header = hdrs.next();
	            ps.print(header + ": " + headers.get(header) + "\r\n");
	        }
	
	        ps.print("\r\n");
	        // Write down body (if any).
	        body.writeTo(output);
       
    }


	
	/**
	 * Reads a response from an input stream.
	 * 
	 * @param input Input stream to be read from.
	 * @return The object formed from reading the inputstream.
	 * @throws IOException Exception if errors while reading from the inputstream
	 * @see java.io.InputStream
	 * */
	public synchronized static HTTPResponse readResponse(InputStream input) throws IOException {
	    
		
		HTTPResponse response = new HTTPResponse();

		// Remove values from HTTPResponse if contains something.
		response.removeHeaders();
		
		DataInputStream in = new DataInputStream(input);

		// Read and process the status line.
		String statusLine = in.readLine();
		if (statusLine == null)
		    throw new EOFException();
		String[] elements = statusLine.split(" ", 3);
		
		if (elements.length < 3)
		    throw new IOException("Response not valid");
		
		
		if(!elements[0].startsWith("HTTP/1."))
		    throw new IOException("Response not valid");
		
		
		if (elements[1].equalsIgnoreCase("200")) {
			response.setResponseCode(HTTP_STATUS_SUCCESS);
		} else if (elements[1].equalsIgnoreCase("404")) {
			response.setResponseCode(HTTP_STATUS_NOT_FOUND);
		} else {
			try {
				response.setResponseCode(Integer.parseInt(elements[1]));
			} catch (NumberFormatException e) {
				throw new IOException("Response not valid");
			}
		}
		
		
		response.setResponseReason(elements[2]);

		// Read and process the headers.
		String headerLine;
		do {
		    headerLine = in.readLine();
		    if (headerLine == null)
		        throw new EOFException();
		    if (!headerLine.equals(""))
		    {
		        String[] parameters = headerLine.split(":", 2);
		        if (parameters.length < 2)
		            throw new IOException("Header malformed");
		        
		        
		        response.setHeader(parameters[0], parameters[1]);
		    }
		} while (!headerLine.equals(""));

		// In case the status was Not found, return now, without reading
		// the body.
		if (response.getResponseCode() == HTTP_STATUS_NOT_FOUND)
			return response;
		

		
		//Read the body directly from input by notifying content-length, if any
		String contentLength = response.getHeader("Content-Length");
		int length = contentLength == null ? 0 : Integer.parseInt(contentLength.trim());
		
		if (length > 0) {

			byte[] data = readBody(in, length);
			byte[] decompressed = new byte[data.length + 1000];
			
			
			Inflater decompresser = new Inflater();
			decompresser.setInput(data); 
			// Append data
			try {
				ByteArrayOutputStream inflated = new ByteArrayOutputStream();
				while (!decompresser.finished()) {
					int len = decompresser.inflate(decompressed);
					if (len == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
						break;
					inflated.write(decompressed,0,len);
				}
				decompressed = inflated.toByteArray();
				response.body.write(decompressed,0,decompressed.length);

				// Update Content-Length
				response.headers.put("Content-Length", Integer.toString(decompressed.length));
				return response;
			} catch (DataFormatException e) {
				throw new IOException("Body not valid", e);
			} finally {
				decompresser.end();
			}
		}
		return response;
	}

	/**
	 * Reads exactly length bytes, growing the buffer only as data arrives.
	 * */
	private static byte[] readBody(DataInputStream in, int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			received.write(chunk, 0, n);
			remaining -= n;
		}
		return received.toByteArray();
	}
	

}
