/* Stand-in for the host's scripting dictionary services. */
package com.lanvebex.knowledge_itfs;

public interface IKweDictionary {

    /** Records the types in the dictionary handed in. */
    void addTypesToBuild(Object kweDictionaryObject, Class<?>[] types) throws Exception;
}
