// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberStrategy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.annotations.JsonExcludeNull;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON over fields, handed on to Gson. Untyped numbers come back as Integer, Long or Double; GUID and Hash are
 * written as strings, also as map keys.
 */
public class Json {

    /** The null handling for reading: no special values. */
    public static final Map<String, Object> NULL_MAP = Map.of();

    private static final ToNumberStrategy NUMBERS = in -> {
        String text = in.nextString();
        if( text.indexOf( '.' ) < 0 && text.indexOf( 'e' ) < 0 && text.indexOf( 'E' ) < 0 ) {
            long value = Long.parseLong( text );
            return value == (int)value ? Integer.valueOf( (int)value ) : Long.valueOf( value );
        }
        return new BigDecimal( text ).doubleValue();
    };

    private static final Gson GSON = builder().serializeNulls().create();

    private static final Gson GSON_NO_NULLS = builder().create();

    private static GsonBuilder builder() {
        return new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().enableComplexMapKeySerialization()
                                .setObjectToNumberStrategy( NUMBERS )
                                .registerTypeAdapter( GUID.class, new StringAdapter<>( GUID::new ).nullSafe() )
                                .registerTypeAdapter( Hash.class, new StringAdapter<>( Hash::parse ).nullSafe() )
                                .registerTypeAdapterFactory( new ExcludeNullFactory() );
    }

    /**
     * Writes the object.
     * @param obj the object
     * @param out the target
     * @throws IOException if writing fails
     */
    public void toJson( Object obj, Appendable out ) throws IOException {
        try {
            GSON.toJson( obj, out );
        } catch( com.google.gson.JsonIOException e ) {
            throw e.getCause() instanceof IOException io ? io : new IOException( e );
        }
    }

    /**
     * @param obj the object
     * @return its JSON text
     */
    public String toJson( Object obj ) {
        return GSON.toJson( obj );
    }

    /**
     * @param obj the object
     * @param filter how to write
     * @return its JSON text
     */
    public String toJson( Object obj, JsonWriterFilter filter ) {
        return ( filter == JsonWriterFilter.EXCLUDE_NULL ? GSON_NO_NULLS : GSON ).toJson( obj );
    }

    /**
     * @param in the JSON
     * @param type the type to read
     * @param nullMap null handling
     * @return the object
     */
    public <T> T fromJson( Reader in, Class<T> type, Map<String, Object> nullMap ) {
        return fromJson( in, (Type)type );
    }

    /**
     * @param in the UTF-8 JSON
     * @param type the type to read
     * @param nullMap null handling
     * @param context unused
     * @return the object
     */
    public <T> T fromJson( InputStream in, Class<T> type, Map<String, Object> nullMap, Object context ) {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), (Type)type );
    }

    /**
     * @param in the JSON
     * @param type the type to read, may be generic
     * @return the object
     */
    public <T> T fromJson( Reader in, Type type ) {
        try {
            return GSON.fromJson( in, type );
        } catch( JsonParseException e ) {
            throw new JsonException( e );
        }
    }

    private static final class StringAdapter<T> extends TypeAdapter<T> {
        private final java.util.function.Function<String, T> parser;

        StringAdapter( java.util.function.Function<String, T> parser ) {
            this.parser = parser;
        }

        @Override
        public void write( JsonWriter out, T value ) throws IOException {
            out.value( value.toString() );
        }

        @Override
        public T read( JsonReader in ) throws IOException {
            return parser.apply( in.nextString() );
        }
    }

    /** Leaves out null fields that carry {@link JsonExcludeNull}. */
    private static final class ExcludeNullFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type ) {
            Class<?> raw = type.getRawType();
            boolean annotated = false;
            for( Class<?> c = raw; c != null && c != Object.class && !annotated; c = c.getSuperclass() ) {
                for( Field field : c.getDeclaredFields() ) {
                    annotated |= field.isAnnotationPresent( JsonExcludeNull.class );
                }
            }
            if( !annotated ) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, type );
            TypeAdapter<JsonElement> elements = gson.getAdapter( JsonElement.class );
            return new TypeAdapter<T>() {
                @Override
                public void write( JsonWriter out, T value ) throws IOException {
                    JsonElement tree = delegate.toJsonTree( value );
                    if( tree instanceof JsonObject object ) {
                        for( Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass() ) {
                            for( Field field : c.getDeclaredFields() ) {
                                if( field.isAnnotationPresent( JsonExcludeNull.class ) && object.get( field.getName() ) != null
                                    && object.get( field.getName() ).isJsonNull() ) {
                                    object.remove( field.getName() );
                                }
                            }
                        }
                    }
                    elements.write( out, tree );
                }

                @Override
                public T read( JsonReader in ) throws IOException {
                    return in.peek() == JsonToken.NULL ? null : delegate.read( in );
                }
            };
        }
    }
}
