// Stand-in for the JSON library the app names net.a.a: a JSON array, an ArrayList whose toString() is JSON text.
package net.a.a;

import java.util.ArrayList;

public class a_2 extends ArrayList<Object>
{
    @Override
    public String toString()
    {
        return i.toJson(this);
    }
}
