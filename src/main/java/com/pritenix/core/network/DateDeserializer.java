/*
 * Gson adapter that turns server timestamp strings into Date objects and yields null for any
 * string it cannot parse, instead of failing the whole response. deserialize delegates to the
 * synchronized parseDate because every conversion shares one SimpleDateFormat, and that class is
 * not thread-safe.
 */
package com.pritenix.core.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DateDeserializer implements JsonDeserializer<Date> {

    final PritenixClientImpl client;
    SimpleDateFormat dateFormat;

    DateDeserializer(PritenixClientImpl client) {
        this.client = client;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
    }

    public synchronized Date parseDate(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

        Date date = null;
        try {
            // The z pattern does not accept a bare Z, so it becomes an explicit offset:
            // "…T10:00:00Z" turns into "…T10:00:00GMT+00:00". Every Z in the string is replaced,
            // not only a trailing one.
            final String dateStr = json.getAsString().replace("Z", "GMT+00:00");// Java does not recognise "Z" in date String
            date = dateFormat.parse(dateStr);
        } catch (ParseException ignored) {
            // We could not parse it, we want the object to be null
        }

        return date;
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

        return parseDate(json, typeOfT, context);
    }
}
