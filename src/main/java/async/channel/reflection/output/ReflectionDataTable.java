/*
 * Collects header names and rows of string cells, then renders them as a plain-text HTTP 200
 * response. Headers and cells are tab-separated and rows are newline-separated, with link suffixes
 * stripped and null cells left empty. Subclasses read the protected lists to render other formats.
 */
package async.channel.reflection.output;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class ReflectionDataTable {

	protected ArrayList<String> headers;
	protected ArrayList<ArrayList<String>> dataStore;
	
	public ReflectionDataTable() {
		headers = new ArrayList<String>();
		dataStore = new ArrayList<ArrayList<String>>();
	}
	
	public void addHeader(final String column) {
		headers.add(column);
	}
	
	/**
	 * Replaces the whole header list, discarding earlier addHeader calls; copying into a new
	 * ArrayList keeps later addHeader calls able to append.
	 */
	public void addHeaders(final String[] columns) {
		headers = new ArrayList<String>(Arrays.asList(columns));
	}
	
	/**
	 * Row must be at most the current row count; an equal index starts a new row, and a larger one
	 * makes ArrayList.add throw. For example, addData(0,"a") then addData(0,"b") on an empty table
	 * gives row 0 = ["a","b"].
	 */
	public void addData(final int row, final String data) {
		
		// Expand row data array-list if necessary
		if (row + 1 > dataStore.size()) {
			dataStore.add(row, new ArrayList<String>());
		}
		
		// Add the data
		final ArrayList<String> rowData = dataStore.get(row);
		rowData.add(data);
	}
	
	public void addDataRow(final ArrayList<String> row) {
		dataStore.add(row);
	}
	
	/**
	 * Both getters return the live lists, so callers' changes alter what is rendered.
	 */
	public ArrayList<String> getHeaders() {
		return headers;
	}

	public ArrayList<ArrayList<String>> getData() {
		return dataStore;
	}
	
	public CharBuffer createCharBuffer(final String title) {
		
		// Create a string buffer
		final StringBuffer buffer = new StringBuffer();
		buffer.append("HTTP/1.1 200 OK\r\n\r\n");
		
		// A table without headers is a message: its title is the body
		if (headers.isEmpty())
			buffer.append(title);
		
		// Append headers
		for (int i=0; i<headers.size(); i++) {
			final String header = headers.get(i);
			buffer.append(header);
			
			if (i + 1 < headers.size()) {
				buffer.append("\t");
			}
		}
				
		// The newline after the headers is written only when rows follow, and row separators go
		// between rows, so the output never ends with a newline.
		if(dataStore.size() > 0)
			buffer.append("\n");
		
		// Append data rows
		for (int i=0; i<dataStore.size(); i++) {						
			final ArrayList<String> dataRow = dataStore.get(i);
			
			for (int j=0; j<dataRow.size(); j++) {
				final String data = dataRow.get(j);
				if(data != null) {
					
					buffer.append(removeLinks(data));
					
				} else {
					buffer.append("");
				}
				
				
				if (j + 1 < dataRow.size()) {
					buffer.append("\t");
				}
			}
				if(i + 1 < dataStore.size())
					buffer.append("\n");
		}
		
		// Fill character buffer
		final CharBuffer charBuffer = CharBuffer.allocate(buffer.length());
		charBuffer.put(buffer.toString());
		charBuffer.flip();
		
		return charBuffer;
	}
	
	// Strips a ">link=..." suffix from a cell, keeping only the text before it.
	private String removeLinks(String data) {
		// For "web>link=/servers" this returns "web"; cells without the marker come back
		// unchanged.
		if (data.contains(">link=")){		
			final String[] splittedString = data.split(">link=");
			return splittedString[0];				
		}
		else{
			return data;
		}
	}
	
}
