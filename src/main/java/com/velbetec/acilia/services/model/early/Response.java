/*
 * Base response whose success is not stored but derived: isSuccess is true exactly when no
 * ResponseError has been set.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class Response extends AbstractApiBase {

    private ResponseError error;

    public boolean isSuccess() {
        return error == null;
    }

    public ResponseError getError() {
        return error;
    }

    public void setError(ResponseError error) {
        this.error = error;
    }

}
