package com.lanvebex.changegovernance.factory;

import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices;

/**
 * Factory giving access to the Change Governance services interface.
 */
@Deprecated
public class ChangeGovernanceFactory {

    private static final String factoryImplPackage = "com.lanvebex.changegovernance.services.";
    private static final String factoryImplClass = "ChangeGovernanceServices";

    /**
     * Create an object for accessing interface. 
     * @return the Change Governance services implementation
     * @throws Exception is thrown if the class could not be instantiated
     */
    public static IChangeGovernanceServices createChangeGovernanceFactory() throws Exception{
        try {
            // The implementation class is looked up by name at run time, so this module has no
            // compile-time dependency on it; renaming or moving it breaks only here, at run time.
            Class<?> factoryClass = Class.forName(factoryImplPackage + factoryImplClass);
            // newInstance needs a public no-argument constructor; a class that does not implement
            // the interface fails on the cast and is wrapped like any other failure.
            return (IChangeGovernanceServices) factoryClass.newInstance();
        } catch (Exception e) {
            // wrap any instantiation failure in a generic exception
           throw new Exception(e);
        }
    }
}
