// Stand-in for the outside library's API error codes; not the real enum.
package com.adobe.dxml.common.dto.error;

public enum DxmlErrorCodes {
    PATH_NOT_FOUND,
    TECHNICAL_ERROR,
    INVALID_REQUEST_PARAMS
}
