/*
 * Lets Gson read and write OffsetDateTime fields as JSON strings, handing both directions to the
 * JsonUtilities string conversions so written and parsed dates share one format.
 */
package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Gson adapter writing and reading OffsetDateTime values in the JSON date format of
 * JsonUtilities, e.g. "2024-03-01T10:15:30.5+10:00".
 */
public class OffsetDateTimeConverter implements JsonSerializer<OffsetDateTime>, JsonDeserializer<OffsetDateTime>
{
	@Override
	public JsonElement serialize(OffsetDateTime theValue, Type theType, JsonSerializationContext theContext)
	{
		return new JsonPrimitive(JsonUtilities.offsetDateTimeToStr(theValue));
	}

	@Override
	public OffsetDateTime deserialize(JsonElement theJson, Type theType, JsonDeserializationContext theContext) throws JsonParseException
	{
		try
		{
			// Only a DateTimeParseException is translated; any other failure from reading the
			// element passes through unchanged.
			return JsonUtilities.strToOffsetDateTime(theJson.getAsString());
		}
		catch (DateTimeParseException e)
		{
			// Rewrapping as JsonParseException keeps the bad text and the cause, so Gson reports
			// it as a parse failure of the document.
			throw new JsonParseException("Invalid date [" + theJson.getAsString() + "]: " + e.getMessage(), e);
		}
	}
}
