package com.lanvebex.changegovernance.factory;

import com.lanvebex.changegovernance.dispatcher.IXDispatchProposalFactory;
import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceServices;

/**
 * Change Governance Service factory. You must use this method to obtain any service in the Change Governance service.
 *
 * i.e., to access the {@link IXChangeGovernanceServices}.
 */
public class XChangeGovernanceFactory {
    /**
     * Implementation is found by name at run time, so renaming or moving that class breaks this
     * factory without a compile error.
     */
    private static final String factoryImplPackage = "com.lanvebex.changegovernance.services.";
    private static final String factoryImplClass = "ChangeGovernanceServices";

    private static final String dispatchFactoryImplPackage = "com.lanvebex.changegovernance.dispatcher.proposal.";
    private static final String dispatchFactoryImplClass = "DispatchProposalFactory";


    /**
     * Create an instance of the default factory for the ChangeGovernanceService API
     *
     * @return An instance of the Change Governance service factory
     * @throws Exception wrapping any failure to load or instantiate the implementation
     */
    public static IXChangeGovernanceServices createChangeGovernanceFactory() throws Exception {
        try {
            // Class.newInstance needs a public no-argument constructor; the cast fails if the
            // class does not implement the interface.
            return (IXChangeGovernanceServices) Class.forName(factoryImplPackage + factoryImplClass).newInstance();
        } catch (Exception e) {
            // Any load, access, instantiation or cast failure comes out as a plain Exception with
            // the original as its cause.
            throw new Exception(e);
        }
    }

    /*****
     * Service to instantiate the dispatch proposal factory
     */
    public static IXDispatchProposalFactory createDispatchProposalFactory() throws Exception {
        try {
            // Same reflective lookup as above, for the dispatch proposal factory implementation.
            return (IXDispatchProposalFactory) Class.forName(dispatchFactoryImplPackage + dispatchFactoryImplClass).newInstance();
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
