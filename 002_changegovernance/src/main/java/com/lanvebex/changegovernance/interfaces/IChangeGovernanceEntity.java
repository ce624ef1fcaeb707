package com.lanvebex.changegovernance.interfaces;

/**
 * Interface for an engineering change entity that will be a proxy for different engineering change types
 *
 */
@Deprecated
public interface IChangeGovernanceEntity {

}
