/*
 * Renders the inherited headers and rows as a complete HTTP 200 response whose body is an HTML
 * page. The escaped title serves as both the page title and the heading, followed by a table with
 * one header row and one row per data list. Cells of the form "text>link=target" become anchors,
 * and null cells become empty cells.
 */
package async.channel.reflection.output;

import java.nio.CharBuffer;
import java.util.ArrayList;

public class HTMLReflectionDataTable extends ReflectionDataTable {

	@Override
	public CharBuffer createCharBuffer(final String title) {

		// Create string buffer
		final StringBuffer buffer = new StringBuffer();
		// The blank line ends the status line, so no other HTTP headers are sent before the page.
		buffer.append("HTTP/1.1 200 OK\r\n\r\n");
		buffer.append("<html>\r\n");
		
			buffer.append("\t<head>\r\n");
			buffer.append("\t\t<title>"+HTTPErrorReporter.escape(title)+"</title>\r\n");
			buffer.append("\t</head>\r\n");
		
			buffer.append("\t<body>\r\n");
				
				buffer.append("\t\t<h1>"+HTTPErrorReporter.escape(title)+"</h1>\r\n");
				
				buffer.append("\t\t<table border=\"1\" cellpadding=\"5\">\r\n");
					
					// Append headers
					buffer.append("\t\t\t<tr>\r\n");
					for (final String header : headers) {
						buffer.append("\t\t\t\t<th align=\"left\">"+header+"</th>\r\n");
					}
					buffer.append("\t\t\t</tr>\r\n");
				
					// Append the data rows
					for (final ArrayList<String> dataRow : dataStore) {
						buffer.append("\t\t\t<tr>\r\n");
						for (final String data : dataRow) {
							if(data != null) {
								if(data.contains(">link=")) {
									// cell of the form "text>link=target" becomes a hyperlink
									final String[] tokens = data.split(">");
									// For "web>link=/servers", tokens are ["web",
									// "link=/servers"], so the anchor text is "web" and its href
									// is "/servers/html".
									final String link = tokens[1].replaceAll("link=", "");
									buffer.append("\t\t\t\t<td><a href=\""+link+"/html\">"+tokens[0]+"</a></td>\r\n");
								} else {
									buffer.append("\t\t\t\t<td>"+data+"</td>\r\n");
								}
							} else {
								buffer.append("\t\t\t\t<td></td>\r\n");
							}
						}
						buffer.append("\t\t\t</tr>\r\n");
					}
				
				buffer.append("\t\t</table>\r\n");
			
			buffer.append("\t</body>\t\n");
		
		buffer.append("</html>");
		
		// Fill character buffer
		final CharBuffer charBuffer = CharBuffer.allocate(buffer.length());
		charBuffer.put(buffer.toString());
		// Flipping sets the limit to the written length and the position to zero, so the caller
		// reads the whole response from its start.
		charBuffer.flip();
		
		return charBuffer;
	}


}
