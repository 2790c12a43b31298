// Stand-in for the JSON library the app names net.a.a: a JSON object, a HashMap whose toString() is JSON text.
package net.a.a;

import java.util.HashMap;

public class d extends HashMap<String, Object>
{
    @Override
    public String toString()
    {
        return i.toJson(this);
    }
}
