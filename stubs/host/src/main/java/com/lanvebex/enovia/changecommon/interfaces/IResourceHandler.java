/* Stand-in for the host's resource pointer interface: an object or an external link, by URI. */
package com.lanvebex.enovia.changecommon.interfaces;

public interface IResourceHandler {

    String getURI();

    boolean isExternalResource();

    String getService();
}
