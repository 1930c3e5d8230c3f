/*
 * Result of checking one URL, built either through its constructors or through setters that return
 * this so calls can be chained.
 */
package com.velbetec.acilia.services.model.troubleshooting;

public class UrlCheckResult {

    private String url;
    private boolean reachable;
    private Integer statusCode;
    private String errorMessage;

    /**
     * Leaves reachable false and all other fields null.
     */
    public UrlCheckResult() {
    }

    /**
     * Short form; statusCode and errorMessage stay null.
     */
    public UrlCheckResult(String url, boolean reachable) {
        this.url = url;
        this.reachable = reachable;
    }

    public UrlCheckResult(String url, boolean reachable, Integer statusCode, String errorMessage) {
        this.url = url;
        this.reachable = reachable;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each setter returns this, so new UrlCheckResult().setUrl(u).setReachable(true) builds a
     * result in one expression.
     */
    public UrlCheckResult setUrl(String url) {
        this.url = url;
        return this;
    }

    public boolean isReachable() {
        return reachable;
    }

    public UrlCheckResult setReachable(boolean reachable) {
        this.reachable = reachable;
        return this;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public UrlCheckResult setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public UrlCheckResult setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
