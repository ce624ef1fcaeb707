package com.lanvebex.changegovernance.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an association between a change entity and sets of IDispatchContainers, grouped by key.
 */
@Deprecated
public interface IDispatchProposal {

    /**
     * Return a set containing all entry for this dispatch proposal.
     * @return set of entry containing key and Value.
     */
    public Set<Map.Entry<String, List<IDispatchContainer>>> entrySet();

    /**
     * Return the keys of this dispatch proposal.
     * @return physical id of all keys
     */
    public Set<String> 			    keySet();

    /**
     * return list of container matching key.
     * @param key key of the containers
     * @return containers matching the key
     */
    public List<IDispatchContainer> get(String key);

    /**
     * Check if the request key is take into account by this proposal
     * @param key physicalid of id card we want to access
     * @return true if the key is taken into account by this proposal, false otherwise
     */
    boolean containsKey(String key);

    /**
     * return the the change entity that use this proposal.
     * @return change entity used for building this proposal
     */
    public IChangeGovernanceEntity getChangeEntity();

}
