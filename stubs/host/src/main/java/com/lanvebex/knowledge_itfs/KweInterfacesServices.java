/* Stand-in for the host's scripting services: a dictionary here is a collection of types. */
package com.lanvebex.knowledge_itfs;

import java.util.Collection;
import java.util.Collections;

public class KweInterfacesServices {

    @SuppressWarnings("unchecked")
    public static IKweDictionary getKweDictionary() {
        return (kweDictionaryObject, types) -> {
            if (!(kweDictionaryObject instanceof Collection)) {
                throw new Exception("Not a scripting dictionary: " + kweDictionaryObject);
            }
            Collections.addAll((Collection<Class<?>>) kweDictionaryObject, types);
        };
    }
}
