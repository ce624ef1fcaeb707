/*
 * Stand-in for the host's resource pointers: a business object by its physicalid, an external
 * link by its URI (its service is the URI's host), and the consumer that takes them.
 */
package com.lanvebex.enovia.unifiedchange;

import com.lanvebex.enovia.changecommon.interfaces.IResourceFactoryConsumer;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesSelectParams;

import java.net.URI;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class IOPointerTemplates {

    /** Two handlers are equal when their URIs are. */
    public abstract static class ResourceHandler implements IResourceHandler {

        protected String _uri;

        @Override
        public String getURI() {
            return _uri;
        }

        @Override
        public boolean isExternalResource() {
            return false;
        }

        /** Internal resources belong to no outside service. */
        @Override
        public String getService() {
            return null;
        }

        /** Adds the resource's id to a query; external resources are not in the database. */
        public void populateQueryId(QueriesSelectParams params) {
            if (!isExternalResource()) {
                params.addPid(_uri);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ResourceHandler && _uri.equals(((ResourceHandler) other)._uri);
        }

        @Override
        public int hashCode() {
            return _uri.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + _uri + "]";
        }
    }

    public static class BusinessObjectHandler extends ResourceHandler {

        public static class Builder {

            private final BusinessObjectHandler _handler = new BusinessObjectHandler();

            public Builder setPhysicalId(String physicalId) {
                _handler._uri = physicalId;
                return this;
            }

            public BusinessObjectHandler build() {
                return _handler;
            }
        }
    }

    public static class ExternalLinkHandler extends ResourceHandler {

        @Override
        public boolean isExternalResource() {
            return true;
        }

        @Override
        public String getService() {
            return URI.create(_uri).getHost();
        }

        public static class Builder {

            private final ExternalLinkHandler _handler = new ExternalLinkHandler();

            public Builder setURI(String uri) {
                _handler._uri = uri;
                return this;
            }

            public ExternalLinkHandler build() {
                return _handler;
            }
        }
    }

    /** Pointers on a relationship: the host builds them, this project only refuses them. */
    public abstract static class RelationshipHandler extends ResourceHandler {
    }

    /** Pointers on a composed element: the host builds them. */
    public abstract static class ComposeeHandler<T> extends ResourceHandler {
    }

    public abstract static class ResourceFactoryConsumer<T> implements IResourceFactoryConsumer<T> {

        @Override
        public T addBusinessObject(Context context, String id) throws Exception {
            BusinessObject object = new BusinessObject(id);
            if (!object.exists(context)) {
                throw new Exception("Business object " + id + " does not exist");
            }
            return consumeBusinessObject(new BusinessObjectHandler.Builder().setPhysicalId(object.select(context, "physicalid")).build());
        }
    }
}
