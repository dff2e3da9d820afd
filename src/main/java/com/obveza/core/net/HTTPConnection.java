/*
 * Sends one HTTP request at a time over the inherited client connection and reads its response,
 * counting bytes per request and, when the owning HTTPClient has debug on, copying all traffic
 * into in-memory trace buffers that get logged. The call order is sendRequestHeaders (opens,
 * writes request line and headers), then body bytes through getOutputStream, then finishRequest
 * (flushes, reads the response, decides whether to close); send performs all three. m_state
 * follows that order through the numeric constants. m_currentRequest is set in sendRequestHeaders
 * and cleared when finishRequest ends, so finishRequest must follow sendRequestHeaders. m_in and
 * m_out are built in addStreamBuffers and must exist before sendRequestHeaders reads their counts.
 */
package com.obveza.core.net;

import com.obveza.system.DefaultLog;
import com.obveza.system.Log;
import com.obveza.util.Base64Encoder;
import com.obveza.util.ByteCountingInputStream;
import com.obveza.util.ByteCountingOutputStream;
import com.obveza.util.EchoInputStream;
import com.obveza.util.IOUtil;
import com.obveza.util.TeeOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * <b>Obveza HTTP Communications</b>
 *
 * <p>This is the HTTPConnection implementation which adds debug tracing of input and output streams.
 *
 * <p><b>Extends:</b>HTTPClientConnection
 */
public class HTTPConnection extends HTTPClientConnection
{
	/**
	 * Values held in m_state: INITIALIZED after initialize, OPEN after open, then REQUEST_HEADERS,
	 * REQUEST_BODY, RESPONSE_HEADERS and RESPONSE_BODY during a request, CLOSED after close.
	 */
	static public final int UNKNOWN = 0;
	static public final int INITIALIZED = 1;
	static public final int OPEN = 2;
	static public final int REQUEST_HEADERS = 3;
	static public final int REQUEST_BODY = 4;
	static public final int RESPONSE_HEADERS = 5;
	static public final int RESPONSE_BODY = 6;
	static public final int CLOSED = 99;

	/**
	 * Supplies proxy info, socket timeout, the keep-alive default, the debug flag and the log;
	 * initialize throws if it is null.
	 */
	private HTTPClient m_client;

	private Log m_log;

	/** Input stream */
	private ByteCountingInputStream m_in;

	/** Output stream */
	private ByteCountingOutputStream m_out;

	/** Output stream trace stream */
	private ByteArrayOutputStream m_outtrace;

	/** Input stream trace stream */
	private ByteArrayOutputStream m_intrace;

	/** Reference to the current request to construct the response */
	private HTTPRequest m_currentRequest;

	/** Used for chunking the outgoing message body */
	private ChunkedOutputStream m_chunkedOutputStream;

	/** Connection state */
	private int m_state;

	/** KeepAlive flag */
	private boolean m_keepalive;

	/** Bytes sent and received on this connection before the current request */
	private long m_bytesSentBefore;
	/**
	 * Counters of m_out and m_in snapshotted in sendRequestHeaders; finishRequest subtracts them,
	 * so with 500 bytes received before and 1700 after, the response reports 1200.
	 */
	private long m_bytesReceivedBefore;


    public HTTPConnection(HTTPClient client, String protocol, String host, int port)
	{
		initialize(client, protocol, host, port);
	}

	/**
	 * The client is checked before super.initialize so a null client fails before any connection
	 * state is set. Calling open(protocol, host, port) runs this again, which resets keep-alive to
	 * the client's default and drops any earlier setKeepAlive value.
	 */
	protected void initialize(HTTPClient client, String protocol, String host, int port)
	{
		m_client = client;

		if(m_client == null)
		{
			throw new NullPointerException("An instance of HTTPClient is required!");
		}

		super.initialize(protocol, host, port);

		m_state = INITIALIZED;

		setProxyInfo(m_client.getProxyInfo());

		m_client.getLog().logInfo("HTTPConnection initialized.  " + getProtocol()
				+ "://"	+ getHost() + ":" + getPort());

		m_keepalive = m_client.useKeepAlive();
	}

	public void open(String protocol, String host, int port)
			throws IOException
	{
		initialize(m_client, protocol, host, port);
		open();
	}

	/**
	 * The timeout is set before super.open so it applies to the socket being opened;
	 * sendRequestHeaders calls this at the start of every request.
	 */
	public void open() throws IOException
	{
		setSocketTimeout(m_client.getSocketTimeout());
		super.open();

		// Don't add buffers here - they can mess up SSL connections!
		m_state = OPEN;
	}

	public synchronized InputStream getInputStream()
	{
		return m_in;
	}

	public synchronized OutputStream getOutputStream()
	{
		// The chunked wrapper is returned only in REQUEST_BODY state for a chunked request.
		// Headers, written in REQUEST_HEADERS state, therefore go straight to m_out, and only body
		// bytes get chunk framing.
		if(m_state == REQUEST_BODY && m_chunkedOutputStream != null && m_currentRequest.getBodyType() == HTTPMessage.BODY_CHUNKED)
		{
			return m_chunkedOutputStream;
		}

		return m_out;
	}

	/**
	 * Set the KeepAlive feature on the connection.
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		m_keepalive = keepAlive;
	}

	/**
	 * Get the KeepAlive feature on the connection.
	 */
	public boolean useKeepAlive()
	{
		return m_keepalive;
	}

	/**
	 * In debug mode the tee copies each outgoing byte into m_outtrace and the echo stream copies
	 * each incoming byte into m_intrace. The counting streams wrap these on the outside, so the
	 * counts cover exactly the bytes callers read and write.
	 */
	public void addStreamBuffers()
	{
		super.addStreamBuffers();

		InputStream in = super.getInputStream();
		OutputStream out = super.getOutputStream();

		if(m_client != null && m_client.getDebug())
		{
			trace("Adding stream debug traces...");

			m_outtrace = new ByteArrayOutputStream();
    		out = new TeeOutputStream(out, m_outtrace);

			m_intrace = new ByteArrayOutputStream();
    		in = new EchoInputStream(in, m_intrace);
		}

		m_in = new ByteCountingInputStream(in);
		m_out = new ByteCountingOutputStream(out);
	}


	public HTTPResponse send(HTTPRequest req)
			throws IOException
	{
		sendRequestHeaders(req);

    	OutputStream os = getOutputStream();
		// Only the header bytes written so far; used just in the log line below.
		long requestBytes = m_out.getByteCount() - m_bytesSentBefore;

    	if(req.hasMessageBody())
    	{
    		InputStream input = req.getContentStream();

    		log(Log.INFO, "Request content: "
    				+ req.getContentLength() + " bytes, " + requestBytes
    				+ " bytes already in the stream.");

    		// With a Content-Length header the copy is limited to that many bytes; otherwise -1 is
    		// passed as the limit.
    		IOUtil.copy(input, os, req.containsHeader("Content-Length") ? req.getContentLength() : -1);
    	}

		// readBody is true, so the response body is fully read into the returned message.
		return finishRequest(true);
	}

	public void sendRequestHeaders(HTTPRequest req) throws IOException
	{
		long start = System.currentTimeMillis();

		open();

        long openTime = System.currentTimeMillis()-start;

        m_currentRequest = req;
        // Snapshots are taken after open so bytes from earlier requests on a kept-alive connection
        // are not counted against this one.
        m_bytesSentBefore = m_out.getByteCount();
        m_bytesReceivedBefore = m_in.getByteCount();

    	OutputStream os = getOutputStream();
    	// The writer buffers; it must be flushed before any body bytes go directly to the stream,
    	// or the headers would end up after the body.
    	PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)));

		m_state = REQUEST_HEADERS;

    	// Through a plain-HTTP proxy the request line carries the full URI; for HTTPS or direct
    	// connections it carries the relative path.
    	if(isProxyRequired() && ! m_https)
		{
    		log(Log.TRACE, "Using full URI in request");
    		req.writeRequestLine(out, false);
		}
    	else
		{
    		log(Log.TRACE, "Using relative URI in request");
    		req.writeRequestLine(out, true);
		}

        // Set after the request line is written but before the headers are, so it is still sent.
        if(useKeepAlive())
    	{
    		req.setHeaderValue("Connection", "Keep-Alive");
    	}

    	ProxyInfo proxyInfo = getProxyInfo();

    	// Add Proxy-Authorization header...
    	if(isProxyRequired() && proxyInfo.m_user != null && proxyInfo.m_user.length() > 0
    			&& ! m_https && ! req.containsHeader("Proxy-Authorization"))
		{
    		String proxyAuth = proxyInfo.m_user + ":" + proxyInfo.m_password;
    		proxyAuth = "Basic " + Base64Encoder.encodeOnSingleLine(proxyAuth.getBytes());

    		req.setHeaderValue("Proxy-Authorization", proxyAuth);
		}

    	req.addStandardHeaders();

		req.writeHeaders(out);
        req.finishHeaders(out);
        out.flush();

        m_state = REQUEST_BODY;

        // The header flush and the state change to REQUEST_BODY come first, so this
        // getOutputStream call yields m_out, while later calls yield the chunked wrapper around
        // it.
        if(req.getBodyType() == HTTPMessage.BODY_CHUNKED)
        {
        	// A chunked body has to be written through a chunked stream.
        	m_chunkedOutputStream = new ChunkedOutputStream(getOutputStream());
        }
	}

	public HTTPResponse finishRequest(boolean readBody) throws IOException
	{
		long start = System.currentTimeMillis();
		HTTPResponseReader reader = null;

		try
		{
			// Closing the chunked wrapper ends the body before the response is awaited. Nulling it
			// makes getOutputStream fall back to m_out.
			if(m_currentRequest.getBodyType() == HTTPMessage.BODY_CHUNKED)
			{
				m_chunkedOutputStream.close();
				m_chunkedOutputStream = null;
			}

	    	getOutputStream().flush();

	        // Inherited flag; cleared to mark the connection as having carried a request.
	        m_fresh = false;
	        m_state = RESPONSE_HEADERS;

	        long requestBytes = m_out.getByteCount() - m_bytesSentBefore;

	        log(Log.INFO, "Request sent to "
	        		+	getSocketHost() + ":" + getSocketPort()
	        		+ " : " + m_currentRequest.getMethod() + " "
	        		+	m_currentRequest.getAbsolutePath()
	        		+ " " + requestBytes + " bytes written.");

	        // m_outtrace is not reset between requests, so on a reused connection the logged bytes
	        // include earlier requests too.
	        if(m_outtrace != null)
	        {
	        	logBytes("Request", m_outtrace.toByteArray());
	        }

	        // Restarted so responseTime measures only the wait for the response, not the sending.
	        start = System.currentTimeMillis();

	        reader = new HTTPResponseReader(getInputStream());
	        reader.setDebug(m_client.getDebug());

            trace("Waiting for response from " + getSocketHost() + ":" + getSocketPort()
            		+ " ...");
            reader.waitUntilReady();

	        long responseTime = System.currentTimeMillis() - start;
	        HTTPResponse res;

	        trace("Reading response from " + getSocketHost()
	        		+ ":" + getSocketPort() + " (" + responseTime + "ms)");

	    	if(m_currentRequest.getMethod().equals("HEAD"))
	    	{
	    		// When responding to a HEAD request do not read the body!
	    		res = reader.readResponse(false, true);
	    	}
	    	else
	    	{
	    		res = reader.readResponse(readBody, true);
	    	}

	        res.setBytesSent(requestBytes);
	        res.setBytesReceived(getBytesReceived() - m_bytesReceivedBefore);
	        res.setResponseTime(responseTime);

	        m_state = RESPONSE_BODY;

    		String connection = res.getHeaderValue("connection");
    		String proxyConnetion = res.getHeaderValue("proxy-connection");

    		// The connection is closed if the body ends at connection close, keep-alive is off, or
    		// either Connection or Proxy-Connection equals "close", ignoring case.
    		if(res.getBodyType() == HTTPMessage.BODY_CLOSE || ! useKeepAlive() ||
    				"close".equalsIgnoreCase(connection) || "close".equalsIgnoreCase(proxyConnetion))
    		{
    			// If the body is not read here, the content stream closes the
    			// connection instead; otherwise close it now.
    			if(! readBody && ! m_currentRequest.getMethod().equals("HEAD"))
    			{
      				// The socket is handed to the content stream only when it is a
      				// ServerInputStream; otherwise the connection is left open.
      				if(res.getContentStream() instanceof ServerInputStream)
      				{
      					((ServerInputStream)res.getContentStream()).setSocket(this);
      				}
    			}
    			else
    			{
    				close();
    			}
    		}


	        trace("Connect duration = " + this.getConnectDuration());

	        log(Log.INFO, "Response from " + getSocketHost()
	        		+ ":" + getSocketPort()
	        		+ " : " + res.getStatusLine() + " " + "("	+	res.getResponseTime() + "ms)"
	        		+ " " + "Content-length: " + res.getContentLength());

    		return res;
		}
		catch(IOException e)
		{
			// Only in debug mode: reads up to 1024 more bytes so they land in m_intrace, logs the
			// trace and rethrows the original exception. If the failure came before the reader
			// existed, the resulting exception is swallowed by the empty catch.
			if(m_intrace != null)
			{
				// Purge incoming stream to show the remaining bytes in the stream
				// debug trace.  Hopefully we still have an open connection.
				try
				{
					byte[] buffer = new byte[1024];
					int read;

					read = reader.read(buffer);
					trace("Read " + read + " extra bytes from response");
				}
				catch (Exception ignore) {}

				logBytes("Response", m_intrace == null ? null : m_intrace.toByteArray());

				try
				{
					m_intrace.close();
				}
				catch (Exception ignore) {}
			}

			throw e;
		}
		finally
		{
	        m_currentRequest = null;
		}
	}

	public void close()
	{
		// When not connected nothing happens: state stays as it was and the trace buffers are
		// kept.
		if (!isConnected()) return;

        trace("Closing HTTPConnection...");

        if(m_outtrace != null)
		{
			try
			{
				m_outtrace.close();
			}
			catch (Exception ignore) {}
		}

		m_outtrace = null;

		if(m_out != null)
		{
			try
			{
				m_out.close();
			}
			catch (Exception ignore) {}
		}

		m_out = null;

		if(m_intrace != null)
		{
	        // The incoming trace is logged before the buffer is discarded, so a response not
	        // logged elsewhere still appears.
	        logBytes("Response", m_intrace == null ? null : m_intrace.toByteArray());

			try
			{
				m_intrace.close();
			}
			catch (Exception ignore) {}
		}

		m_intrace = null;

		if(m_in != null)
		{
			try
			{
				m_in.close();
			}
			catch (Exception ignore) {}
		}

		m_in = null;

		super.close();

		m_state = CLOSED;
	}


    /**
     * Totals since the stream wrappers were built, not per request; after close m_out and m_in are
     * null, so these cannot be used then.
     */
    public long getBytesSent()
    {
        return m_out.getByteCount();
    }

    public long getBytesReceived()
    {
        return m_in.getByteCount();
    }

    public HTTPClient getClient()
    {
    	return m_client;
    }


    protected void trace(String msg)
    {
		if(m_client != null) m_client.trace(msg);
	}

	protected void logException(Throwable e)
	{
		if(m_client != null) m_client.logException(e);
		else DefaultLog.logException(e);
	}

	/**
	 * Throws when there is no client; otherwise writes to the client's log, or to this class's
	 * default channel if the client has none.
	 */
	private void log(long flags, String msg)
	{
		Log l = DefaultLog.getChannel(getClass());

		if(m_client == null)
		{
			throw new IllegalStateException("HTTPConnection has no HTTPClient!");
		}

		if(m_client != null && m_client.getLog() != null)
		{
			l = m_client.getLog();
		}

		l.log(flags, msg);
	}

	/**
	 * Logs only in debug mode with a client log present. The bytes are turned into text with the
	 * platform default charset and written at TRACE level without cleansing.
	 */
	private void logBytes(String name, byte[] byteArray)
	{
		if(m_client != null && m_client.getDebug() && byteArray != null)
		{
			Log log = m_client.getLog();

			if(log != null)
			{
				StringBuffer buf = new StringBuffer();

				buf.append("HTTP stream trace:\r\n");
				buf.append("--- ");
				buf.append(name);
				buf.append(" ");
				buf.append(getSocketHost());
				buf.append(":");
				buf.append(getSocketPort());
				buf.append(" (");
				buf.append(byteArray.length);
				buf.append(" bytes) ---\r\n");

				// FIXME: If this is text then we know that we can convert the bytes to Strings.
	        	// Otherwise we will probably need hex digit representation of each byte.
				buf.append(new String(byteArray));

				buf.append("--- End of ");
				buf.append(name);
				buf.append(" ");
				buf.append(getSocketHost());
				buf.append(":");
				buf.append(getSocketPort());
				buf.append(" ---");

				log.logWithoutCleansing(Log.TRACE, null, buf.toString(), null, null);
			}
		}
	}

}
