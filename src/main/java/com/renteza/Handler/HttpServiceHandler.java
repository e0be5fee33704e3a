/*
 * Sends an HTTP request and returns the whole response body as one string. Parameters are joined
 * as name=value pairs with '&'; for method 2 that form is written as the body, which makes
 * URLConnection send a POST; any other method appends it after '?'.
 */
package com.renteza.Handler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class HttpServiceHandler {

    // method 1 is GET, 2 is POST; returns the response body
    public String makeServiceCall(String url, int method, List<NameValuePair> params) throws IOException {
        String form = "";
        for (NameValuePair param : params) {
            // Only values are URL-encoded, not names; e.g. type=1 and usn=U1 give "type=1&usn=U1".
            form += (form.isEmpty() ? "" : "&") + param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
        }
        URLConnection conn = new URL(method == 2 ? url : url + "?" + form).openConnection();
        if (method == 2) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // The \A delimiter matches only the start of input, so next() returns the whole stream; an
        // empty body throws NoSuchElementException.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
