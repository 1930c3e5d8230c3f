/*
 * Talks to EARLY over HTTP with JSON bodies. connect must come first: it signs in and keeps either
 * the bearer token, which every later request carries, or the sign-in error, which every later
 * call returns without sending anything. All calls go through send, which turns HTTP errors and
 * exceptions into an empty response of the asked type with the reason in its error, so callers
 * check getError instead of catching.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.config.ConfigEarly;
import com.velbetec.acilia.services.model.early.DeleteTagResponse;
import com.velbetec.acilia.services.model.early.Response;
import com.velbetec.acilia.services.model.early.ResponseError;
import com.velbetec.acilia.services.model.early.TagsAndMentionsResponse;
import com.velbetec.acilia.services.model.early.TimeEntriesResponse;
import com.velbetec.smalltools.reflection.ReflectionTools;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Client of EARLY's public API v4. The system property acilia.early.url replaces the base URL.
 */
public class EarlyServiceImpl extends AbstractBasics implements EarlyService {

    /**
     * Read once per instance; without the property the public API host is used.
     */
    private final String baseUrl = System.getProperty("acilia.early.url", "https://api.early.app");
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Null before a successful sign-in, so the sign-in request itself goes out without an
     * Authorization header.
     */
    private String token;
    /**
     * Set when the sign-in failed, and returned by every later call.
     */
    private ResponseError connectError;

    @Override
    public void connect(ConfigEarly configEarly) {
        var response = send("POST", "/api/v4/developer/sign-in", Map.of( //
                "apiKey", String.valueOf(configEarly.getApiKey()), //
                "apiSecret", String.valueOf(configEarly.getApiSecret())), SignInResponse.class);
        // Both come from the same answer: on failure the error is set and the token stays null.
        connectError = response.getError();
        token = response.getToken();
    }

    @Override
    public TagsAndMentionsResponse tagsAndMentions() {
        return send("GET", "/api/v4/tags-and-mentions", null, TagsAndMentionsResponse.class);
    }

    @Override
    public DeleteTagResponse tagDelete(Long tagId) {
        return send("DELETE", "/api/v4/tags/" + tagId, null, DeleteTagResponse.class);
    }

    @Override
    public TimeEntriesResponse timeEntries(Date stoppedAfter, Date startedBefore) {
        // A new formatter is made per call, since SimpleDateFormat keeps state and is not
        // thread-safe. Both bounds become UTC timestamps with milliseconds and no zone suffix,
        // joined into the path.
        var format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return send("GET", "/api/v4/time-entries/" + format.format(stoppedAfter) + "/" + format.format(startedBefore), null, TimeEntriesResponse.class);
    }

    @Override
    public Response timeEntryDelete(String timeEntryId) {
        return send("DELETE", "/api/v4/time-entries/" + timeEntryId, null, Response.class);
    }

    /**
     * Sends the request with the body as JSON and reads the answer into the type. A failure gives
     * an empty answer whose error tells the HTTP status and body, or the exception's message.
     */
    private <T extends Response> T send(String method, String path, Object body, Class<T> responseType) {
        // A failed sign-in short-circuits every call, so no request is sent without its token.
        if (connectError != null) {
            return withError(responseType, connectError.getMessage());
        }
        try {
            var request = HttpRequest.newBuilder(URI.create(baseUrl + path)) //
                    .header("Content-Type", "application/json") //
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            var response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only the class of the status. 204 gives 2 and passes, while
            // 404 gives 4 and becomes an error with the status and body.
            if (response.statusCode() / 100 != 2) {
                return withError(responseType, "HTTP " + response.statusCode() + " " + response.body());
            }
            // A success without a body, such as a 204 after a deletion, yields a fresh response
            // with no error instead of a parse failure.
            if (response.body().isBlank()) {
                return ReflectionTools.instantiate(responseType);
            }
            return objectMapper.readValue(response.body(), responseType);
        } catch (Exception e) {
            logger.error("Problem calling {} {}", method, path, e);
            // Some exceptions carry no message, and toString then gives at least the exception's
            // class name.
            return withError(responseType, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The response is otherwise empty; only its error is set.
     */
    private <T extends Response> T withError(Class<T> responseType, String message) {
        var error = new ResponseError();
        error.setMessage(message);
        var response = ReflectionTools.instantiate(responseType);
        response.setError(error);
        return response;
    }

    /**
     * Static so the ObjectMapper can construct it without an enclosing instance; it only adds the
     * token to the common response.
     */
    public static class SignInResponse extends Response {

        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

    }

}
