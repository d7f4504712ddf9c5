package org.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for xUtils' request parameters: the url and a url-encoded form body. */
public class RequestParams {
    private final String uri;
    private final StringBuilder bodyForm = new StringBuilder();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addBodyParameter(String name, String value) {
        bodyForm.append(bodyForm.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public String getBodyForm() {
        return bodyForm.toString();
    }
}
