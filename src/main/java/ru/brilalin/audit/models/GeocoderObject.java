/*
 * Reads a locality name and its full text from one Gson element of a geocoder response. The
 * deserializer walks a fixed chain of nested objects; results that are not of kind locality come
 * back as null, and callers must handle that.
 */
package ru.brilalin.audit.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GeocoderObject {

    public static class GeocoderObjectDeserializer implements JsonDeserializer<GeocoderObject> {

        @Override
        public GeocoderObject deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            GeocoderObject geocoderObject = new GeocoderObject();
            // getAsJsonObject returns null for a missing member, so any gap in this chain throws a
            // NullPointerException.
            JsonObject geocoderMetaData = json.getAsJsonObject()
                    .getAsJsonObject("GeoObject")
                    .getAsJsonObject("metaDataProperty")
                    .getAsJsonObject("GeocoderMetaData");
            JsonElement kind = geocoderMetaData.get("kind");
            // Returning null instead of throwing lets callers skip results such as streets or
            // regions.
            if (!kind.getAsString().equals("locality")) return null;
            geocoderObject.text = geocoderMetaData.get("text").getAsString();
            JsonObject administrativeArea = geocoderMetaData
                    .getAsJsonObject("AddressDetails")
                    .getAsJsonObject("Country")
                    .getAsJsonObject("AdministrativeArea");
            // The name is read from AdministrativeArea.Locality when it has LocalityName, and
            // otherwise from the Locality nested under SubAdministrativeArea.
            geocoderObject.localityName = (administrativeArea.getAsJsonObject("Locality") != null
                    && administrativeArea.getAsJsonObject("Locality").get("LocalityName") != null)
                        ? administrativeArea.getAsJsonObject("Locality").get("LocalityName").getAsString()
                        : administrativeArea.getAsJsonObject("SubAdministrativeArea")
                        .getAsJsonObject("Locality")
                        .get("LocalityName")
                        .getAsString();

            return geocoderObject;
        }
    }


    private String localityName;
    private String text;

    public String getLocalityName() {
        return localityName;
    }
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // String conversion shows only the locality name, not the full text.
        return localityName;
    }
}
