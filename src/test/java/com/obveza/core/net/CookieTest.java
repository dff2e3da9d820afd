package com.obveza.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Collection;

import org.junit.Test;

public class CookieTest {
  private static String cookieHeader(Collection cookies, String url) throws Exception {
    HTTPRequest request = new HTTPRequest("GET", url);
    Cookie.addCookieHeaders(request, cookies);
    return request.getHeaderValue("Cookie");
  }

  @Test
  public void domainPathSecureAndAgeRules() throws Exception {
    // The Set-Cookie lines reach parseCookies as one comma-joined value, and "here" and "aged"
    // already share a line.
    HTTPResponse response = new HTTPResponseReader(new ByteArrayInputStream(("HTTP/1.1 200 OK\r\n"
        + "Set-Cookie: wide=w; Domain=.example.test; Path=/\r\n"
        + "Set-Cookie: here=h, aged=a; Max-Age=3600; Secure\r\n"
        + "Set-Cookie: gone=g; Max-Age=0\r\n"
        // Not for a domain that the responding host is not in
        + "Set-Cookie: foreign=f; Domain=other.test\r\n"
        + "Content-Length: 0\r\n\r\n").getBytes())).readResponse(true, true);
    Collection cookies = Cookie.parseCookies(response, new URI("https://www.example.test:8443/app/login"));
    // wide, here, aged and gone. foreign is dropped, and gone is kept but already expired, so it
    // is never sent.
    assertEquals(4, cookies.size());

    // Without a Domain: this host and port only, under /app
    assertEquals("wide=w; here=h; aged=a", cookieHeader(cookies, "https://www.example.test:8443/app/x"));
    assertEquals("wide=w", cookieHeader(cookies, "https://www.example.test:8444/app/x"));
    assertEquals("wide=w", cookieHeader(cookies, "https://www.example.test:8443/other"));
    // Secure ones stay off http
    assertEquals("wide=w; here=h", cookieHeader(cookies, "http://www.example.test:8443/app/x"));
    // A Domain matches itself and its subdomains, not a name that merely ends like it
    assertEquals("wide=w", cookieHeader(cookies, "http://example.test/"));
    // No cookie matches, so no Cookie header is set at all.
    assertNull(cookieHeader(cookies, "http://badexample.test/"));
  }
}
