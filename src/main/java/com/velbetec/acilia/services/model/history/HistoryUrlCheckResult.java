/*
 * One recorded outcome of checking a URL: when it was checked, whether it answered, and the status
 * code or error text if any.
 */
package com.velbetec.acilia.services.model.history;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.time.LocalDateTime;

public class HistoryUrlCheckResult extends AbstractApiBase {

    private String url;
    /**
     * LocalDateTime carries no zone, so the time is in whatever local zone wrote it.
     */
    private LocalDateTime checkDate;
    /**
     * A primitive, so an unset value reads as false.
     */
    private boolean reachable;
    /**
     * Boxed so that a check with no HTTP status can leave it null.
     */
    private Integer statusCode;
    private String errorMessage;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public LocalDateTime getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(LocalDateTime checkDate) {
        this.checkDate = checkDate;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
