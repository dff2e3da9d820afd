/*
 * Shared HTTP constants: default ports, the status codes this code uses, the CR, LF, space and tab
 * bytes used to parse and write lines, and protocol version strings.
 */
package com.obveza.core.net;

public interface HTTPConstants
{
		  public static final int DEFAULT_HTTP_PORT = 80;
		  public static final int DEFAULT_HTTPS_PORT = 443;

		  public static final int UNKNOWN = 0;
		  public static final int CONTINUE = 100;
		  public static final int SWITCHING_PROTOCOLS = 101;
		  public static final int NO_CONTENT = 204;
		  public static final int MOVED = 302;
		  public static final int NOT_MODIFIED = 304;
		  public static final int SERVICE_UNAVAILABLE = 503;
		  public static final int BAD_REQUEST = 400;
		  public static final int OK = 200;

		  public static final byte CR = (byte)13;
		  public static final byte LF = (byte)10;
		  /**
		   * Line terminator for the start line and headers; CRLFstring is the same two bytes as a
		   * String, appended after each header by getHeadersAsString.
		   */
		  public static final byte[] CRLF = { CR, LF };
		  public static final String CRLFstring = new String(CRLF);
		  public static final byte SP = (byte)32;
		  public static final byte HT = (byte)9;
		  public static final byte[] SPHT = { SP, HT };

		  public static final String VERSION10 = "HTTP/1.0";
		  public static final String VERSION11 = "HTTP/1.1";
		  /**
		   * Same value as VERSION11.
		   */
		  public static final String VERSION = "HTTP/1.1";

		  public static final String SERVER_ROOT = "/";

}
