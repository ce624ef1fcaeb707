/* Stand-in for the host's Change Action pointer factory: a proposed change builder per resource. */
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class XChangeActionFactory {

    public static ChangeActionPointerFactory createChangeActionPointerFactory() {
        return new ChangeActionPointerFactory();
    }

    public static class ChangeActionPointerFactory {

        public Map<ResourceHandler, ProposedChangeBuilder> createDefaultProposedChangeBuilder(Context context, List<ResourceHandler> resources) {
            Map<ResourceHandler, ProposedChangeBuilder> builders = new LinkedHashMap<>();
            for (ResourceHandler resource : resources) {
                builders.put(resource, new ProposedChangeBuilder(resource));
            }
            return builders;
        }
    }

    /** A proposed change on one resource, with the default activity. */
    public static class ProposedChangeBuilder {

        private final ResourceHandler _resource;

        ProposedChangeBuilder(ResourceHandler resource) {
            _resource = resource;
        }

        public ResourceHandler getResourceHandler() {
            return _resource;
        }
    }
}
