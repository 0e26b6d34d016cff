package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.time.OffsetDateTime;

/**
 * This class is a wrapper for the Gson library, making it easier to manage the Gson creation parameters.
 */
public class JsonOptions
{
	private boolean itsPrettyPrint = false;
	/**
	 * X emits the zone offset, or Z for UTC; a blank format skips setDateFormat and leaves Gson's
	 * default.
	 */
	private String itsDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSX"; // Defaults
	private boolean itsApplyExcludeAnnotation = false;

	/**
	 * Fluent entry point; each setter returns this so calls can be chained before getGson().
	 */
	public static JsonOptions builder()
	{
		return new JsonOptions();
	}

	public JsonOptions setPrettyPrint(boolean thePrettyPrint)
	{
		this.itsPrettyPrint = thePrettyPrint;
		return this;
	}

	public JsonOptions setDateFormat(String theDateFormat)
	{
		this.itsDateFormat = theDateFormat;
		return this;
	}

	public JsonOptions setApplyExcludeAnnotation(boolean theApplyExcludeAnnotation)
	{
		this.itsApplyExcludeAnnotation = theApplyExcludeAnnotation;
		return this;
	}

	private ExclusionStrategy getExclusionStrategy()
	{
		return new ExclusionStrategy()
		{
			@Override
			public boolean shouldSkipClass(Class<?> clazz)
			{
				// No class is excluded as a whole; exclusion is per field only.
				return false;
			}

			/**
			 * Looks for the JsonExclude annotation and excludes if found
			 */
			@Override
			public boolean shouldSkipField(FieldAttributes f)
			{
				Annotation annotation = f.getAnnotation(JsonExclude.class);
				return annotation != null; // Annotation found, skip this field
			}

		};
	}

	/**
	 * Creates a Gson instance using the JsonOptions settings
	 *
	 * @return The Gson implementation instance
	 */
	public Gson getGson()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();

		if (!Util.isBlank(this.itsDateFormat))
		{
			gsonBuilder.setDateFormat(this.itsDateFormat);
		}

		if (this.itsPrettyPrint)
		{
			gsonBuilder.setPrettyPrinting();
		}

		// JsonExclude is only honoured when enabled; otherwise annotated fields are serialised as
		// normal.
		if (itsApplyExcludeAnnotation)
		{
			gsonBuilder.setExclusionStrategies(this.getExclusionStrategy());
		}

		// Registered unconditionally so OffsetDateTime values always use this converter.
		gsonBuilder.registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeConverter());
		
		return gsonBuilder.create();
	}
}
