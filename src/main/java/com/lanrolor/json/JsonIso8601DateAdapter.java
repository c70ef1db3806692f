/*
 * Converts Date values to and from JSON strings for Gson and leaves the text format to DateHelper;
 * writing and reading use two different DateHelper formatters.
 */
package com.lanrolor.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanrolor.utils.DateHelper;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonIso8601DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(DateHelper.getIso8601DateFormatZ().format(src));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return DateHelper.getIso8601DateFormat().parse(json.getAsString());
        } catch (Exception e) {
            // Any failure is rethrown as JsonParseException, so Gson reports it as a parse error;
            // this includes a non-string element whose getAsString throws, or text the formatter
            // rejects.
            throw new JsonParseException(e);
        }
	}
}
