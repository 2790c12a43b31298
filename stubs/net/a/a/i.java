// Stand-in for the JSON library the app names net.a.a: a(String) parses JSON text into d (object), a_2 (array),
// String, Long (whole numbers), Double, Boolean or null; toJson writes maps, lists, strings, numbers and booleans.
package net.a.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

public class i
{
    public static Object a(String text)
    {
        try
        {
            JsonReader reader = new JsonReader(new StringReader(text));
            Object value = read(reader);

            if (reader.peek() != JsonToken.END_DOCUMENT)
            {
                throw new IOException("Text after the JSON value");
            }

            return value;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object read(JsonReader reader) throws IOException
    {
        switch (reader.peek())
        {
            case BEGIN_OBJECT:
                d object = new d();

                reader.beginObject();

                while (reader.hasNext())
                {
                    String name = reader.nextName();

                    object.put(name, read(reader));
                }

                reader.endObject();

                return object;

            case BEGIN_ARRAY:
                a_2 array = new a_2();

                reader.beginArray();

                while (reader.hasNext())
                {
                    array.add(read(reader));
                }

                reader.endArray();

                return array;

            case NUMBER:
                String number = reader.nextString();

                if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
                {
                    try
                    {
                        return Long.valueOf(number);
                    }
                    catch (NumberFormatException e)
                    {
                        // Too large for a long: falls through to a double.
                    }
                }

                return Double.valueOf(number);

            case BOOLEAN:
                return reader.nextBoolean();

            case NULL:
                reader.nextNull();

                return null;

            default:
                return reader.nextString();
        }
    }

    static String toJson(Object value)
    {
        try
        {
            StringWriter text = new StringWriter();
            JsonWriter writer = new JsonWriter(text);

            writer.setSerializeNulls(true);
            write(writer, value);
            writer.flush();

            return text.toString();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void write(JsonWriter writer, Object value) throws IOException
    {
        if (value == null)
        {
            writer.nullValue();
        }
        else if (value instanceof Map)
        {
            writer.beginObject();

            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                writer.name(String.valueOf(entry.getKey()));
                write(writer, entry.getValue());
            }

            writer.endObject();
        }
        else if (value instanceof Collection)
        {
            writer.beginArray();

            for (Object item : (Collection<?>) value)
            {
                write(writer, item);
            }

            writer.endArray();
        }
        else if (value instanceof Boolean)
        {
            writer.value((Boolean) value);
        }
        else if (value instanceof Number)
        {
            writer.value((Number) value);
        }
        else
        {
            writer.value(value.toString());
        }
    }
}
