// Stand-in for the outside library's response helper; not the real class.
package com.adobe.fmdita.common;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public final class ResponseUtils {
    private ResponseUtils() {
    }

    public static void updateStatusOfResponse(HttpServletResponse response, int status, String body, String contentType) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.getWriter().write(body);
    }
}
