/*
 * Jackson serializer that writes a Joda LocalDate as a plain JSON string.
 */
package com.valdador.businesstrip.config.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.LocalDate;

/**
 * Writes a Joda LocalDate as "yyyy-MM-dd".
 */
public class LocalDateSerializer extends JsonSerializer<LocalDate> {

    @Override
    public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The pattern zero-pads month and day, so 1 February 2023 is written as "2023-02-01", the
        // same form CustomDateDeserializer reads back.
        gen.writeString(value.toString("yyyy-MM-dd"));
    }
}
