/*
 * Carries the failure text EarlyServiceImpl puts on a response: the sign-in error, the HTTP status
 * and body, or an exception's message.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class ResponseError extends AbstractApiBase {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
