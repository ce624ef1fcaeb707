package com.lanvebex.changegovernance.dispatcher;

import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices;

/**
 * Ways of grouping resources for dispatch; used through setDispatchMethod on a proposal.
 */
public enum XDispatchMethodKind {
    ORGANIZATION,
    COLLABSPACE,
    ORGANIZATION_AND_COLLABSPACE,
    GROUP_BY;

    /**
     * @params ChangeGovernanceServices.DispatchMethodKind
     * @return XDispatchMethodKind to be used in new method
     * @deprecated kept only to translate the old enum
     * Method to help customer transform old enum into new one
     */
    @Deprecated
    public static XDispatchMethodKind translateFromOldEnum(IChangeGovernanceServices.DispatchMethodKind kind) {
        // Maps each old constant by name; any constant not listed falls through to null, so
        // callers must handle a null result.
        switch (kind) {
            case ORGANIZATION:
                return ORGANIZATION;
            case COLLABSPACE:
                return COLLABSPACE;
            case ORGANIZATIONANDCOLLABSPACE:
                return ORGANIZATION_AND_COLLABSPACE;
            case GROUPBY:
                return GROUP_BY;
        }
        return null;
    }
}
