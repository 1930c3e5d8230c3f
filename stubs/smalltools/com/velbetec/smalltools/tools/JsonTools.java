/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads and writes objects as indented JSON, with dates as ISO text.
 */
public class JsonTools {

    private static final ObjectMapper objectMapper = new ObjectMapper() //
            .registerModule(new JavaTimeModule()) //
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS) //
            .enable(SerializationFeature.INDENT_OUTPUT);

    public static <T> T readFromFile(String fileName, Class<T> clazz) {
        try {
            return objectMapper.readValue(new File(fileName), clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeToFile(String fileName, Object object) {
        try {
            objectMapper.writeValue(new File(fileName), object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A deep copy made by writing the object to JSON and reading it back.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        return (T) objectMapper.convertValue(object, object.getClass());
    }

}
