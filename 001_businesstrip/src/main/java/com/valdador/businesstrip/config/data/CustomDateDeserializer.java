/*
 * Jackson deserializer that turns a JSON string into a Joda LocalDate by passing the token's text
 * to LocalDate.parse, which reads ISO dates such as "2023-02-01".
 */
package com.valdador.businesstrip.config.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.LocalDate;

/**
 * Reads a Joda LocalDate from "yyyy-MM-dd".
 */
public class CustomDateDeserializer extends JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Text that LocalDate.parse cannot read makes it throw IllegalArgumentException, an
        // unchecked exception, so it reaches the caller as that and not as IOException.
        return LocalDate.parse(parser.getText());
    }
}
