/*
 * Holds what requests and responses share: target protocol, host and port, HTTP version, a header
 * map and a body kept either as a byte array or as a stream. Headers are keyed by lower-cased
 * name, so each name maps to one header and lookups ignore case. getBodyType works out from
 * Transfer-Encoding, Connection and Content-Length how the body is delimited and caches the result
 * until clear. getContent drains a stream body once into the byte array.
 */
package com.obveza.core.net;

import com.obveza.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPMessage
{
    public static final int BODY_NOT_CALCULATED = -1;

    public static final int BODY_UNKNOWN = 0;

    public static final int BODY_LENGTH = 1;

    public static final int BODY_CHUNKED = 2;

    public static final int BODY_CLOSE = 3;

    /**
     * Message body type:
     * -1 : not calculated (default) call getBodyType() first.
     *  0 : unknown
     *  1 : content length was provided
     *  2 : transfer encoding was "chunked"
     *  3 : close the connection at the end of the response
     */
    protected int m_bodyType = BODY_NOT_CALCULATED;
    
    private String m_httpVersion;

    private byte[] m_content;

    private String m_protocol;

    private String m_host;

    private int m_port;

    private InputStream m_stream;

    /**
     * Keys are lower-cased header names; each value is an HTTPHeader that keeps the name as given.
     */
    private HashMap m_headers = new HashMap();
    
    
    protected HTTPMessage()
    {
    }
    
    
    public String getProtocol()
	{
		return m_protocol;
	}
    
    public void setProtocol(String protocol)
	{
		m_protocol = protocol;
	}

	public String getHost()
	{
		return m_host;
	}
	
	public void setHost(String host)
	{
		m_host = host;
	}
	
	public int getPort()
	{
		return m_port;
	}
	
	public void setPort(int port)
	{
		m_port = port;
	}
	
	public String getBaseURL()
	{
		String port =	m_port > 0 ? ":" + m_port : "";
		
		return m_protocol + "://" + m_host + port;
	}


	
	public boolean hasMessageBody()
	{
		// True even for an empty byte array.
		return m_content != null || m_stream != null;
	}

	public boolean isStreamContent()
	{
		return m_stream != null;
	}
	
	
	public String getContentType()
	{
		return getHeaderValue("Content-Type");
	}

	
	public long getContentLength()
	{
		String s = getHeaderValue("Content-Length");
		
		// A missing header gives 0; a non-numeric value throws NumberFormatException.
		return s == null ? 0L : Long.parseLong(s);
	}
	
	public void setContentLength(long length)
	{
		setHeaderValue("Content-Length", Long.toString(length));
	}
	
	
	public byte[] getContent() throws IOException
	{
		// The stream is drained once and the bytes cached. m_stream stays set, so getContentStream
		// still returns the drained stream rather than the cached bytes.
		if(m_content == null && m_stream != null)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			IOUtil.copy(m_stream, buffer);
			
			m_content = buffer.toByteArray();
		}
		
		return m_content;
	}
	
	public InputStream getContentStream()
	{
		if(m_stream != null)
		{
			return m_stream;
		}
		else if(m_content != null)
		{
			InputStream is = new ByteArrayInputStream(m_content);
			return is;
		}
		
		// If there is no message body - return a new empty stream:
		return new ByteArrayInputStream(new byte[]{});
	}
	
	public void setContent(InputStream contentStream)
	{
		// Unlike the byte-array form, this leaves Content-Length untouched.
		m_stream = contentStream;
	}
	
	public void setContent(byte[] content)
	{
		m_content = content;
		setContentLength(content.length);
	}
		    
	
	public String getHttpVersion()
	{
		return m_httpVersion;
	}
	
	public void setHttpVersion(String v)
	{
		m_httpVersion = v;
	}
	
	
	public void clear()
	{
		m_headers.clear();
		m_httpVersion = null;
		m_content = null;
		m_stream = null;
		// Protocol, host and port are kept. The body type is reset so the next getBodyType
		// recomputes it from the new headers.
		m_bodyType = BODY_NOT_CALCULATED;
	}
    

    public void add(HTTPHeader h)
    {
        // Replaces any header whose name differs only in case.
        m_headers.put(h.getName().toLowerCase(), h);
    }

    public void setHeaderValue(String name, String value)
    {
        add(new HTTPHeader(name, value));
    }

    /**
     * Keys and values must be Strings or the casts throw ClassCastException.
     */
    public void addHeaders(Map map)
    {
        Iterator i = map.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry e = (Map.Entry)i.next();

            setHeaderValue((String)e.getKey(), (String)e.getValue());
        }
    }

    /** get a header object */
    public HTTPHeader getHeader(String name)
    {
        return (HTTPHeader)m_headers.get(name.toLowerCase());
    }

    /** Remove the header */
    public void removeHeader(String name)
    {
        m_headers.remove(name.toLowerCase());
    }

    /** Return all headers contained */
    public Iterator getHeaders()
    {
        return m_headers.values().iterator();
    }
    
    /**
     * Order follows HashMap iteration, not the order the headers were added.
     */
    public String getHeadersAsString()
    {
        StringBuffer buf = new StringBuffer();
        Iterator i = m_headers.entrySet().iterator();

        while (i.hasNext())
        {
        	Map.Entry e = (Map.Entry) i.next();
        	HTTPHeader h = (HTTPHeader) e.getValue();

        	buf.append(h.toString());
        	buf.append(HTTPConstants.CRLFstring);
        }

        return buf.toString();
    }
    
    /** Check if this contains a specific header */
    public boolean containsHeader(String name)
    {
        return m_headers.containsKey(name.toLowerCase());
    }

    /**
     * Get the value of a header
     *
     * @return a string or null if header is not set
     */
    public String getHeaderValue(String name)
    {
        HTTPHeader header = getHeader(name);

        return header == null ? null : header.getValue();
    }


	/**
	 * Cached after the first successful computation. A chunked Transfer-Encoding gives CHUNKED and
	 * any other value except identity gives UNKNOWN. Without Content-Length, a first Connection
	 * token of "close" (Proxy-Connection is used only when Connection is absent) gives CLOSE.
	 * Otherwise a valid Content-Length gives LENGTH, and no length gives CLOSE.
	 */
	public int getBodyType()
	{
		// If message body length has not been determined
		if(m_bodyType != HTTPMessage.BODY_NOT_CALCULATED)
		{
			return m_bodyType;
		}

		try
		{
			String transferEncoding = getHeaderValue("Transfer-Encoding");
			String contentLength = getHeaderValue("Content-Length");

			String connection = getHeaderValue("Connection");
			String proxyConnection = getHeaderValue("Proxy-Connection");

			if(transferEncoding != null)
			{
				HTTPReaderBase tokenizer = new HTTPReaderBase(transferEncoding);

				String value = tokenizer.parseToken();

				if (value.equalsIgnoreCase("chunked"))
				{
					m_bodyType = HTTPMessage.BODY_CHUNKED;
				}
				else if (!value.equalsIgnoreCase("identity"))
				{
					m_bodyType = HTTPMessage.BODY_UNKNOWN;
				}
			}

			if(m_bodyType == HTTPMessage.BODY_NOT_CALCULATED && contentLength == null
					&& (connection != null || proxyConnection != null))
			{
				HTTPReaderBase tokenizer = null;

				// FIXME: Support multiple Connection Option parameters using commas:
				if(connection == null)
				{
					tokenizer = new HTTPReaderBase(proxyConnection);
				}
				else
				{
					tokenizer = new HTTPReaderBase(connection);
				}

				String value = tokenizer.parseToken();

				if (value.equalsIgnoreCase("close"))
				{
					m_bodyType = HTTPMessage.BODY_CLOSE;
				}
			}

			if(m_bodyType == HTTPMessage.BODY_NOT_CALCULATED)
			{
				if (contentLength != null)
				{
					// Parsed only to validate. "Content-Length: 3000000000" exceeds int range, so
					// the exception is caught, m_bodyType stays -1 and the next call computes it
					// again.
					Integer.parseInt(contentLength);
					m_bodyType = HTTPMessage.BODY_LENGTH;
				}
				else
				{
					m_bodyType = HTTPMessage.BODY_CLOSE;
				}
			}
		}
		catch (Exception ignore)
		{
			// This most likely means there was a parsing error with the MIME header
		}

		return m_bodyType;
	}


	/**
	 * Closes only a stream body; a byte-array body needs no closing.
	 */
	public void close() throws IOException
	{
	    if(m_stream != null) {
	        m_stream.close();
	    }
	}

	protected void finalize()
	{
		try
		{
			close();
		}
		catch (Exception ignore) {}
	}

}
