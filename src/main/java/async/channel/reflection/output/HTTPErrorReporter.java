package async.channel.reflection.output;

import java.nio.CharBuffer;

public class HTTPErrorReporter {

	public static CharBuffer createErrorReport(final int errorCode, final String title, final String description) {
		
		// Create string buffer
		final StringBuffer buffer = new StringBuffer();
		// The status line is followed at once by the blank line, so the response has no headers.
		// Code 404 with title "Not Found" gives "HTTP/1.1 404 Not Found".
		buffer.append("HTTP/1.1 "+errorCode+" "+title+"\r\n\r\n");
		buffer.append("<html>"+
						"<head>"
						+"<title>"+errorCode+" - "+title+"</title>"
						+"<body>"
						+"<h1>"+title+"</h1>"
						+"<p>"+escape(description)+"</p>"
						+"<hr><address>Routing Proxy Server</address>"
				);
	
		// Fill character buffer
		final CharBuffer charBuffer = CharBuffer.allocate(buffer.length());
		charBuffer.put(buffer.toString());
		charBuffer.flip();
		
		return charBuffer;
	}

	/** Escapes the characters that HTML gives a meaning to, so that text from a request shows as written. */
	public static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
