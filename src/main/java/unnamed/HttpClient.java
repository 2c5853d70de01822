/*
 * Sends one request at a time on a background thread and turns the reply into numbered records and
 * fields. start launches run, which posts the body through sendRequest in http or stream mode.
 * parseRecords then reads a status and a semicolon-separated list into records, and leaves result
 * and recordCount for the MIDlet to read. splitFields must be called before getParameter or
 * getField, since it builds the fields array they index. The connection and stream fields are
 * shared between the worker thread and stop.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class HttpClient implements Runnable
{
	private String data;
	private String phone;
	private SocketConnection socket = null;
	private HttpConnection httpConnection = null;
	private StreamConnection streamConnection = null;
	private DataOutputStream output = null;
	private InputStream input = null;
	/**
	 * Fixed at 20 slots; parseRecords clears them on every parse.
	 */
	private String[] records;
	private String[] fields;
	private String response = "";
	private String host;
	/**
	 * 1 selects an HttpConnection, 2 a StreamConnection; setMode leaves the value unchanged for
	 * any other name.
	 */
	private byte mode;
	private boolean connected = false;
	
	/**
	 * 0 after setRequest, then set by run: -1 on failure, the parsed number for an OK reply, and
	 * -1 minus that number for an ER reply.
	 */
	public volatile int result;
	public int recordCount;

	/**
	 * Status flags from the last parseRecords: valid when OK or ER was found, ok when it was OK.
	 */
	private boolean ok = false;
	private boolean valid = false;
	private volatile Thread thread;

	public HttpClient()
	{
		records = new String[20];
		mode = 2; // stream mode by default
	}

	/**
	 * The worker runs just below maximum priority. setRequest and setHost must come first, since
	 * run reads data, phone and host.
	 */
	public final synchronized void start()
	{
		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY-1);
		thread.start();
	}

	/**
	 * Closes whatever sendRequest left open while connected is set, ignoring close errors, and
	 * clears thread in every case.
	 */
	public final synchronized void stop()
	{
		if(connected)
		{
			if(output != null)
			{
				try
				{
					output.close();
				} catch(IOException e)
				{
				}
				output = null;
			}
			if(input != null)
			{
				try
				{
					input.close();
				} catch(IOException e)
				{
				}
				input = null;
			}
			if(socket != null)
			{
				socket = null;
			}
			if(httpConnection != null)
			{
				try
				{
					httpConnection.close();
				} catch(IOException e)
				{
				}
				httpConnection = null;
			}
			if(streamConnection != null)
			{
				try
				{
					streamConnection.close();
				} catch(IOException e)
				{
				}
				streamConnection = null;
			}
			connected = false;
		}
		thread = null;
	}

	/**
	 * Unknown names leave the mode unchanged, so it stays stream by default.
	 */
	public final void setMode(String type)
	{
		if(type.compareTo("http") == 0)
		{
			mode = 1;
		} else if(type.compareTo("stream") == 0)
		{
			mode = 2;
		}
	}

	public final void setHost(String newHost)
	{
		host = newHost;
	}

	/**
	 * newPhone becomes the phone field of the body; result is reset to 0 so a poll made before run
	 * finishes sees 0.
	 */
	public final void setRequest(String newData, String newPhone)
	{
		data = newData;
		phone = newPhone;
		result = 0;
	}

	/**
	 * Replies of 100 characters or fewer, which includes every error code from sendRequest, count
	 * as failure. Example: an OK reply with number 2 sets result 2, and an ER reply with number 2
	 * sets -3.
	 */
	public final void run()
	{
		response = sendRequest(mode, false);
		if(response.length() > 100)
		{
			int lastRecord = parseRecords(response);
			if (valid)
			{
				if (ok)
					result = lastRecord;
				else
					result = -1 - lastRecord;
			} else
				result = -1;
			stop();
		} else
			result = -1;
	}

	/**
	 * Builds a form-style body, writes it byte by byte and returns the reply text or a short error
	 * code. The codes are -2 when opening or writing throws, -3 when an http reply is neither 200
	 * nor 100, -4 when reading throws and -5 when closing throws. Both modes open the same URL,
	 * but only mode 1 sets POST and checks the status. debug replaces the data with a fixed probe
	 * value.
	 */
	private String sendRequest(int protocolType, boolean debug)
	{
		String errorCode = "";
		int responseCode = 0;
		String requestBody;
		StringBuffer buffer = new StringBuffer();

		if(debug)
		{
			buffer.append("gprs=true&phone=");
			buffer.append(phone);
			buffer.append("&data=");
			buffer.append("precheck");
		} else
		{
			buffer.append("gprs=true&phone=");
			buffer.append(phone);
			buffer.append("&data=");
			buffer.append(data);
		}
		
		requestBody = buffer.toString();

		buffer = new StringBuffer();
		try
		{
			if(protocolType == 1)
			{
				httpConnection = (HttpConnection) Connector.open("http://" + host + "/mobile/incoming.aspx");
				httpConnection.setRequestMethod(HttpConnection.POST);
			} else if(protocolType == 2)
			{
				streamConnection = (StreamConnection) Connector.open("http://" + host + "/mobile/incoming.aspx");
				output = streamConnection.openDataOutputStream();
			}
			connected = true;

			if(protocolType == 1)
			{
				output = httpConnection.openDataOutputStream();
				byte[] array = requestBody.getBytes();
				for(int i = 0; i < array.length; i++)
					output.write(array[i]);
			} else if(protocolType == 2)
			{
				byte[] array = requestBody.getBytes();
				for(int i = 0; i < array.length; i++)
					output.write(array[i]);
			}
			// In mode 1 getResponseCode is what sends the POST and fetches the status, so it must
			// come before the reply is read.
			if(protocolType == 1 && (responseCode = httpConnection.getResponseCode()) != HttpConnection.HTTP_OK && responseCode != 100 && errorCode.length() == 0)
				errorCode = "-3";
		} catch(Exception e)
		{
			errorCode = "-2";
		}

		// Mode 1 stops at the first zero byte as well as at end of stream, while mode 2 reads to
		// end of stream; each byte is appended as one char.
		if(errorCode.length() == 0)
			try
			{
				if(protocolType == 1)
				{
					input = httpConnection.openDataInputStream();
					int n;
					while((n = input.read()) > 0)
						buffer.append((char) n);
				} else
				{
					input = streamConnection.openInputStream();
					int n;
					while((n = input.read()) != -1)
						buffer.append((char) n);
				}
				errorCode = buffer.toString();
				if (errorCode.length() <= 10 && errorCode.compareTo("-1")==0)
					errorCode = "-1";
			} catch(Exception e)
			{
				errorCode = "-4";
			}
		// Runs on success and failure alike, and a close error replaces any earlier reply with -5.
		try
		{
			if(output != null)
				output.close();
			if(input != null)
				input.close();
			if(httpConnection != null)
				httpConnection.close();
			if(streamConnection != null)
				streamConnection.close();
		} catch(Exception e)
			{
				errorCode = "-5";
			}
		connected = false;
		return errorCode;
	}

	/**
	 * Returns the number before the first semicolon after the status, and sets valid, ok,
	 * recordCount and records. Example: if the text at headerIndex reads OK;5;a;b; the data begins
	 * three characters on. The result is then 5, records holds a and b, and recordCount is 2. Text
	 * after the last semicolon lands in the next record slot but is not counted.
	 */
	private int parseRecords(String text)
	{
		int parsedNumber = 0;
		int dataIndex = 0;
		String numberText = "";
		int xmlTagIndex = 0;
		int headerIndex;
		int i;
		int n;
		valid = false;
		recordCount = 0;

		for(i = 0; i < records.length; i++)
			records[i] = "";
		try
		{
			// indexOf gives -1 when there is no declaration, so the status is then looked for at
			// position 153.
			xmlTagIndex = text.indexOf("<?xml");
		} catch(Exception e)
		{
			xmlTagIndex = 0;
		}
		// the status starts 154 characters after the XML declaration
		headerIndex = 154 + xmlTagIndex;
		
		try
		{
			// An ER status skips six characters before the data. If neither status matches, valid
			// stays false and the scan starts at position 0.
			if(text.substring(headerIndex, headerIndex + 2).toUpperCase().compareTo("ER") == 0)
			{
				valid = true;
				ok = false;
				dataIndex = headerIndex + 6;
			} else if(text.substring(headerIndex, headerIndex + 2).toUpperCase().compareTo("OK") == 0)
			{
				valid = true;
				ok = true;
				dataIndex = headerIndex + 3;
			}
			// Any exception here ends parsing with valid false: text too short to hold the status,
			// a non-numeric first token, or a 21st record overrunning the array.
			for(n = dataIndex; n < text.length(); n++)
			{
				if(text.substring(n, n + 1).compareTo(";") == 0)
				{
					if(recordCount == 0)
						parsedNumber = Integer.valueOf(numberText).intValue();
					recordCount++;
				} else
				{
					if(recordCount == 0)
						numberText = numberText + text.substring(n, n + 1);
					else
						records[recordCount - 1] = records[recordCount - 1] + text.substring(n, n + 1);
				}
			}
			// Drops the count taken for the number token, so only record tokens are counted.
			recordCount = recordCount - 1;
		} catch(Exception e)
			{
				valid = false;
			}
		return parsedNumber;
	}

	/**
	 * Splits each counted record on '|' into a flat fields array with a fixed stride per type: 7
	 * for type 1, 5 for type 2 and 4 for type 3. Any other type leaves the previous array in
	 * place.
	 */
	public final void splitFields(int type)
	{
		int cardIndex;
		String record;
		StringBuffer buffer = new StringBuffer();

		if(type == 1)
		{
			int fieldIndex = 0;
			
			fields = new String[recordCount * 7];
			for(int i = 0; i < recordCount; i++)
			{
				record = records[i];
				buffer.delete(0, buffer.length());
				fieldIndex = 0;
				int partStart = 0;
				// In type 1 the third field takes two parts joined by a space. Example: a|b|c|d|e
				// becomes a, b, "c d", e.
				boolean hasFirstNamePart = false;
				int fullLength = record.length();
				for(int j = 0; j < fullLength; j++)
				{
					if(record.substring(j, j + 1).compareTo("|") == 0)
					{
						String part = record.substring(partStart, j);
						if(fieldIndex != 2)
						{
							fields[i * 7 + fieldIndex] = part;
							fieldIndex++;
						} else
						{
							if(!hasFirstNamePart)
							{
								fields[i * 7 + fieldIndex] = part;
								hasFirstNamePart = true;
							} else
							{
								buffer.append(fields[i * 7 + fieldIndex]);
								buffer.append(" ");
								buffer.append(part);
								fields[i * 7 + fieldIndex] = buffer.toString();
								fieldIndex++;
							}
						}
						partStart = j + 1;
					}
				}
				fields[i * 7 + fieldIndex] = record.substring(partStart, fullLength);
			}
		} else if(type == 2)
		{
			fields = new String[recordCount * 5];
			for(int i = 0; i < recordCount; i++)
			{
				record = records[i];
				int partStart = 0;
				int fullLength = record.length();
				int fieldIndex = 0;
				for(int j = 0; j < fullLength; j++)
				{
					if(record.substring(j, j + 1).compareTo("|") == 0)
					{
						fields[i * 5 + fieldIndex] = record.substring(partStart, j);
						if(fieldIndex == 0)
						{
							// A first field containing " Card" after its first character has those
							// five characters cut out; for example, Blue Card Plus becomes Blue
							// Plus.
							cardIndex = fields[i * 5].indexOf(" Card");
							if(cardIndex > 0)
							{
								buffer = new StringBuffer();
								buffer.append(record.substring(partStart, partStart + cardIndex));
								buffer.append(record.substring(partStart + cardIndex + 5, j));
								fields[i * 5] = buffer.toString();
								fieldIndex = 0;
							}
						}
						fieldIndex++;
						partStart = j + 1;
					}
				}
				fields[i * 5 + fieldIndex] = record.substring(partStart, fullLength);
			}
		} else if(type == 3)
		{
			fields = new String[recordCount * 4];
			for(int i = 0; i < recordCount; i++)
			{
				record = records[i];
				int partStart = 0;
				int fullLength = record.length();
				int fieldIndex = 0;
				for(int j = 0; j < fullLength; j++)
				{
					if(record.substring(j, j + 1).compareTo("|") == 0)
					{
						fields[i * 4 + fieldIndex] = record.substring(partStart, j);
						fieldIndex++;
						partStart = j + 1;
					}
				}
				fields[i * 4 + fieldIndex] = record.substring(partStart, fullLength);
			}
		}
	}
	
	/**
	 * Returns a found form parameter.
	 * 
	 * @param record The index of the form number
	 * @param field The field of the form number
	 * @return The value of the required parameter
	 */
	
	public final String getParameter(int record, int field)
	{
		// Field 0 gives the raw record; other fields are 1-based. The stride comes from the fields
		// array, so splitFields must have run for the current records, and recordCount must be
		// above zero.
		if(field == 0)
			return records[record];
		else
			return fields[record * (fields.length / recordCount) + field - 1];
	}
	
	/**
	 * Returns a field of a parsed HTTP response.
	 * 
	 * @param index The index of the field to be returned.
	 * @return The string containing the field value.
	 */
	
	public final String getField(int index)
	{
		// index is the flat position, the record number times the stride plus the field offset.
		return fields[index];
	}
}
