package org.jalvovia.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class HTTPMessageTest {

	private static HTTPResponse read(String head) throws IOException {
		return HTTPResponse.readResponse(new ByteArrayInputStream(head.getBytes()));
	}

	/**
	 * Reads a response whose body is the text deflated, announced under the given header name.
	 */
	private static HTTPResponse readDeflated(String lengthHeader, byte[] text) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
			deflater.write(text);
		}
		byte[] head = ("HTTP/1.1 200 OK\r\n" + lengthHeader + ": " + raw.size() + "\r\n\r\n").getBytes();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(head);
		raw.writeTo(message);
		return HTTPResponse.readResponse(new ByteArrayInputStream(message.toByteArray()));
	}

	@Test
	public void lengthHeaderIgnoresCaseAndMayBeMissing() throws IOException {
		byte[] text = "tunnel data".getBytes();
		assertArrayEquals(text, readDeflated("content-length", text).getBody());
		assertEquals(0, read("HTTP/1.1 200 OK\r\n\r\n").getBodyLength());
	}

	@Test
	public void otherStatusCodesAreKept() throws IOException {
		assertEquals(500, read("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n").getResponseCode());
	}

	@Test
	public void notFoundReturnsWithoutReadingTheBody() throws IOException {
		InputStream input = new ByteArrayInputStream(
				"HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnext".getBytes());
		assertEquals(HTTPResponse.HTTP_STATUS_NOT_FOUND, HTTPResponse.readResponse(input).getResponseCode());
		assertEquals(4, input.available());
	}

	@Test
	public void malformedResponsesRaiseIOException() {
		assertThrows(IOException.class, () -> read("HTTP/1.1 200\r\n\r\n"));
		assertThrows(IOException.class, () -> read("FTP/1.1 200 OK\r\n\r\n"));
		assertThrows(IOException.class, () -> read("HTTP/1.1 200 OK\r\nno colon here\r\n\r\n"));
		assertThrows(IOException.class, () -> read("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nplain"));
	}

	@Test
	public void requestRefusesSlashOrSpaceInData() {
		assertThrows(IllegalArgumentException.class, () -> new HTTPRequest("localhost:80", "send", "a/b"));
		assertThrows(IllegalArgumentException.class, () -> new HTTPRequest("localhost:80", "send", "a b"));
	}
}
