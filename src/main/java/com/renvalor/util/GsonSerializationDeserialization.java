/*
 * Builds Gson instances that turn java.time values into JSON strings and back. One generic adapter
 * writes any value through its toString() and reads it through the parse function it is given, so
 * each registered type round-trips through its own ISO-8601 text. JSON null maps to Java null both
 * ways without calling the parser.
 */
package com.renvalor.util;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson instances that write and read java.time values as ISO-8601 text (Gson can't reach into
 * java.time by reflection on current JDKs).
 */
public class GsonSerializationDeserialization {

	/**
	 * The parser runs only on a non-null string token; a malformed string makes the java.time
	 * parse method throw DateTimeParseException.
	 */
	private static <T> TypeAdapter<T> isoAdapter(Function<String, T> parser) {
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					// These types print the text their parse method accepts, e.g. a Duration of 90
					// seconds is written as "PT1M30S" and Duration.parse reads it back.
					out.value(value.toString());
				}
			}

			@Override
			public T read(JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
					return null;
				}
				return parser.apply(in.nextString());
			}
		};
	}

	public static Gson createGsonWithLocalDateTimeSupport() {
		// Only LocalDateTime gets the adapter here; other java.time fields fall to Gson's default
		// handling.
		return new GsonBuilder().registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse)).create();
	}

	public static Gson createGsonWithJavaTimeSupport() {
		return new GsonBuilder()
				.registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
				.registerTypeAdapter(LocalDate.class, isoAdapter(LocalDate::parse))
				.registerTypeAdapter(LocalTime.class, isoAdapter(LocalTime::parse))
				.registerTypeAdapter(ZonedDateTime.class, isoAdapter(ZonedDateTime::parse))
				.registerTypeAdapter(OffsetDateTime.class, isoAdapter(OffsetDateTime::parse))
				.registerTypeAdapter(Instant.class, isoAdapter(Instant::parse))
				.registerTypeAdapter(Duration.class, isoAdapter(Duration::parse))
				.create();
	}

	/** true when running on Java 20 or later. */
	public static boolean isJava20AboveVersion() {
		// feature() is the major release, e.g. 21 on Java 21, so Java 20 itself gives true.
		return Runtime.version().feature() >= 20;
	}
}
