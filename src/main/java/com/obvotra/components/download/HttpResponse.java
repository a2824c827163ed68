package com.obvotra.components.download;

import a.z;

import com.obvotra.components.utils.AppUtils;

import java.io.IOException;

/**
 * HttpResponse adapter of MLResponse
 */
public class HttpResponse extends MLResponse {

    private z response;

    /**
     * Creates a MLResponse from an http response
     * @param response the http response, may be null
     */
    public HttpResponse(z response) {
        // response is null when the post failed before any response arrived.
        this.response = response;
    }


    public String getContentType() {
        // Null when there is no response.
        return response != null ? response.a("Content-Type") : null;
    }


    public String getContent() {
        if (response != null) {
            try {
                return response.h().f();

            } catch (IOException e) {
                AppUtils.logErrorWithThrowable("MLResponse", "Error getting content as String", e);
            }
        }

        // Null when there is no response or reading the content threw IOException.
        return null;
    }
}
