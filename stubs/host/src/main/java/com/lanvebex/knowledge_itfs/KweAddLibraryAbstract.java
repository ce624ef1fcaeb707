/* Stand-in for the host's scripting library hook: the host calls add with its dictionary. */
package com.lanvebex.knowledge_itfs;

public abstract class KweAddLibraryAbstract {

    public void add(Object kweDictionaryObject) {
        addInternal(kweDictionaryObject);
    }

    protected abstract void addInternal(Object kweDictionaryObject);
}
