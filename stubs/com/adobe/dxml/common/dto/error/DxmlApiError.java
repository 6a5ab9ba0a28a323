// Stand-in for the outside library's API error body; not the real class.
package com.adobe.dxml.common.dto.error;

import com.google.gson.Gson;

public class DxmlApiError {
    private final DxmlErrorCodes code;
    private final String message;

    public DxmlApiError(DxmlErrorCodes code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The error as a JSON object, e.g. {"code":"PATH_NOT_FOUND","message":"..."}.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
