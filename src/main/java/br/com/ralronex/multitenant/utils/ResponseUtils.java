/*
 * Writes HTTP error responses as a small JSON document through a given ObjectMapper.
 */
package br.com.ralronex.multitenant.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * Responde com o status e um corpo JSON com o status, a sua descrição e a mensagem.
     */
    public static void sendError(HttpServletResponse response, ObjectMapper objectMapper, HttpStatus status, String message)
            throws IOException {
        // LinkedHashMap keeps the keys in insertion order, so the JSON reads status, error,
        // message. For example, 403 gives {"status":403,"error":"Forbidden","message":...}.
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.value());
        body.put("error", status.getReasonPhrase());
        body.put("message", message);

        // Status and content type are set before anything is written, because headers can no
        // longer change once the writer has flushed.
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        objectMapper.writeValue(response.getWriter(), body);
    }
}
