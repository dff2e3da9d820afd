package com.obveza.core.net;

import com.obveza.system.DefaultLog;
import com.obveza.system.Log;
import com.obveza.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * <b>Obveza HTTP Communications</b>
 */
public abstract class HTTPMessageReader extends HTTPReaderBase
{
	/** Debug flag */
    protected boolean m_debug = false;

    /** Debugging log channel */
    protected Log m_log;



    public HTTPMessageReader(InputStream is)
	{
		super(is);

		m_log = DefaultLog.getChannel(getClass());
	}


    public void close() throws IOException
	{
		// Do nothing.  Nothing should be closed when a
		// consumer is finished since the stream is pipelined
		// and reused by more than one consumer!
	}

	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	public boolean getDebug()
	{
		return m_debug;
	}
	
	
    //////////////////////////////////////////////////////////////////////////
	// MESSAGE READER METHODS:
	// 
	//////////////////////////////////////////////////////////////////////////
	
	
    /** Reads the first line and MIME header. Returns the message.
     * The body may be read later by calling getContentStream() or getContent()
     * on the message
     * @param readBody TRUE to read the message content
     */
    protected HTTPMessage readMessage(boolean readBody) throws IOException
    {
        HTTPMessage message = createMessage();

        readStartLine(message);
        readHeaders(message);
        readBody(message, readBody);

        return message;
    }

    public abstract HTTPMessage createMessage();

    public abstract void readStartLine(HTTPMessage message) throws IOException;

    /** Reads the mime Header
     */
    public void readHeaders(HTTPMessage message) throws IOException
    {
        // Repeated headers keep the first header's name casing. For example, "Accept: a" then
        // "Accept: b" becomes "a,b".
        while(readCRLF() == null)
        {
            HTTPHeader newHeader = new HTTPHeader();
            newHeader.parseHeader(this);

        	HTTPHeader existingHeader = message.getHeader(newHeader.getName());

        	if(existingHeader == null)
        	{
        		message.add(newHeader);
        	}
        	else
        	{
        		// Repeated headers are merged into one comma-separated value.
        		existingHeader.setValue(existingHeader.getValue() + "," + newHeader.getValue());
        	}

            if(m_debug)
			{
				m_log.println("<HTTPMessageReader> read header: " + newHeader);
			}
        }
    }
    

    /** Reads the body and sets up the content of
     * the message based on the headers.
     * @param message the content will be read into body
     * @param readBody TRUE to read the message content */
    public void readBody(HTTPMessage message, boolean readBody) throws IOException
    {
        byte[] content = null;
    	ServerInputStream  contentStream = null;
    	ByteArrayOutputStream baos = null;

        // BODY_LENGTH is returned only when Content-Length parsed as an int, so the cast below
        // loses nothing.
        switch (message.getBodyType())
        {
	        // Expect request/response message body
	        case HTTPMessage.BODY_LENGTH:
	        {
	            int len = (int)message.getContentLength();

	            if(m_debug)
				{
					m_log.println("<HTTPMessageReader> Reading body for " + len + " bytes");
				}

	            contentStream = new ServerInputStream(this, len);

	            break;
	        }

	        // Chunked mode
	        case HTTPMessage.BODY_CHUNKED:
	        {
				if(m_debug) m_log.println("<HTTPMessageReader> Reading chunked body");

				// A limit of -1 leaves the ChunkedInputStream or the connection close to end the
				// body.
				contentStream = new ServerInputStream(new ChunkedInputStream(this, message), -1);
				
	    		break;
	        }
				    	
	        // Just read until the socket is closed
	        case HTTPMessage.BODY_CLOSE:
			{
				if(m_debug)
				{
				    m_log.println("<HTTPMessageReader> Reading body until connection close");
				}

				contentStream = new ServerInputStream(this, -1);
				
				break;
			}

	        // UNKNOWN and BODY_NOT_CALCULATED, such as an oversized Content-Length, land here.
	        default:
	        {
	            throw new IOException
	                ("Unsupported transfer encoding or content length!");
	        }
        }

        // Reading the body buffers it all in memory, and setContent(byte[]) sets Content-Length to
        // the byte count. For example, a 26-byte chunked body gains "Content-Length: 26".
        if(readBody)
        {
            baos = new ByteArrayOutputStream();
            IOUtil.copy(contentStream, baos);

            content = baos.toByteArray();
            
            message.setContent(content);
        }
        else
        {
        	message.setContent(contentStream);
        }
    }

    
    /**
     * The size is hexadecimal text up to the first space, tab or ';', so chunk extensions are
     * dropped. For example, "1a;x=y" gives 26. An empty line throws NoSuchElementException.
     */
    int readChunkSize() throws IOException
	{
		String line = readLine();
		StringTokenizer t = new StringTokenizer(line, " \t;");
		String size = t.nextToken();
		int chunkSize = Integer.parseInt(size, 16);

		return chunkSize;
	}

    private byte[] readChunked() throws IOException 
    {
		int chunkSize = 0;
		int length = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		chunkSize = readChunkSize();

		while (chunkSize > 0)
		{
			if (m_debug)
			{
				m_log.println("<HTTPMessageReader> Reading chunk size "	+ chunkSize);
			}

			IOUtil.copy(this, baos, chunkSize);

			readCRLF();
			length += chunkSize;

			chunkSize = readChunkSize();
		} 

		return baos.toByteArray();
	}


}
