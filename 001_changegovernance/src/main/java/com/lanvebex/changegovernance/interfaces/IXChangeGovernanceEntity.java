package com.lanvebex.changegovernance.interfaces;

/**
 * This interface marks the other objects as a real ChangeGovernanceEntity
 * - it has no purpose in the Java API but allows us to define methods with "any" argument that is a Change Governance
 * object.
 */
public interface IXChangeGovernanceEntity {
}
