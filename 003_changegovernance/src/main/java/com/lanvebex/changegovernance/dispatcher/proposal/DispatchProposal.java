package com.lanvebex.changegovernance.dispatcher.proposal;

import com.lanvebex.changegovernance.dispatcher.IXDispatchContainer;
import com.lanvebex.changegovernance.dispatcher.IXDispatchProposal;
import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.dispatcher.container.DispatchContainer;
import com.lanvebex.changegovernance.dispatcher.proposal.method.DispatchMethod;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceEntity;
import com.lanvebex.changegovernance.interfaces.IDispatchContainer;
import com.lanvebex.changegovernance.interfaces.IDispatchProposal;
import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceEntity;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ComposeeHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ExternalLinkHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.RelationshipHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceFactoryConsumer;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Class DispatchProposal
 *
 * @param <ChangeGovernanceEntity> the generic type
 * @param <Container>              the generic type
 */
public abstract class DispatchProposal<ChangeGovernanceEntity extends IXChangeGovernanceEntity & IChangeGovernanceEntity, Container extends DispatchContainer>
		extends ResourceFactoryConsumer<Void> implements IDispatchProposal, IXDispatchProposal {

	/**
	 * The Enum DispatchState
	 */
	private enum DispatchState {

		/** The empty. */
		EMPTY,
		/** The in work. */
		IN_WORK,
		/** The visualized. */
		VISUALIZED,
		/** The complete. */
		COMPLETE
	}

	/** The Constant _log. */
	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeGovernance");

	/** The change entity. */
	protected ChangeGovernanceEntity _changeEntity;
	
	/** The dispatch method. */
	protected DispatchMethod _dispatchMethod;
	
	/** The dispatch state. */
	protected DispatchState _dispatchState;

	/** The key to container. */
	protected final Map<String, List<Container>> _keyToContainer;

	/** The resources to dispatch. */
	protected final Set<ResourceHandler> _resourcesToDispatch;

	/** The resources already dispatched. */
	protected final Set<ResourceHandler> _resourcesAlreadyDispatched;

	/** The default container policy. */
	protected String _defaultContainerPolicy;
	
	/** The default container type. */
	protected String _defaultContainerType;

	/**
	 * Instantiates a new dispatch proposal.
	 *
	 * @param context the context
	 * @param changeGovernanceEntity the change governance entity
	 * @throws Exception the exception
	 */
	public DispatchProposal(Context context, ChangeGovernanceEntity changeGovernanceEntity) throws Exception {
		// The maps and sets are built before the privilege check and the container loading,
		// because the abstract retrieval methods run during construction and may already rely on
		// them.
		this._keyToContainer = new HashMap<>();
		this._resourcesToDispatch = new HashSet<>();
		this._resourcesAlreadyDispatched = new HashSet<>();
		// The privilege check runs before any state is read, so a caller without rights fails with
		// an exception and no containers are loaded.
		this.checkOrchestrationPrivilege(context, changeGovernanceEntity);

		// The entity is stored only after the privilege check, yet before the retrieval calls,
		// since subclass implementations read it through this field.
		this._changeEntity = changeGovernanceEntity;
		this._dispatchState = DispatchState.EMPTY;

		// Subclass fields are not yet initialised here, because these abstract methods are called
		// from the superclass constructor and run before the subclass constructor body.
		List<String> containerIds = this.retrieveExistingContainerIds(context);
		List<Container> existingDispatchContainerList = this.retrieveExistingContainerData(context, containerIds);

		// Several stored containers may share one dispatch key, so each key maps to a list in load
		// order. Their already dispatched resources are recorded so that later additions skip
		// them.
		for (Container dispatchContainer : existingDispatchContainerList) {
			this._keyToContainer.putIfAbsent(dispatchContainer.getDispatchKey(), new ArrayList<>());
			this._keyToContainer.get(dispatchContainer.getDispatchKey()).add(dispatchContainer);
			this._resourcesAlreadyDispatched.addAll(dispatchContainer.getInternalResourceAlreadyDispatched());
		}

	}

	/**
	 * Check orchestration privilege.
	 *
	 * @param context the context
	 * @param changeGovernanceEntity the change governance entity
	 * @throws Exception the exception
	 */
	public abstract void checkOrchestrationPrivilege(Context context, ChangeGovernanceEntity changeGovernanceEntity)
			throws Exception;

	/**
	 * Retrieve existing container ids.
	 *
	 * @param context the context
	 * @return the list
	 * @throws Exception the exception
	 */
	protected abstract List<String> retrieveExistingContainerIds(Context context) throws Exception;

	/**
	 * Retrieve existing container data.
	 *
	 * @param context the context
	 * @param containerIds the container ids
	 * @return the list
	 * @throws Exception the exception
	 */
	protected abstract List<Container> retrieveExistingContainerData(Context context, List<String> containerIds)
			throws Exception;

	/**
	 * Gets the default container type.
	 *
	 * @return the default container type
	 */
	public String getDefaultContainerType() {
		return this._defaultContainerType;
	}

	/**
	 * Sets the default container type.
	 *
	 * @param defaultContainerType the new default container type
	 */
	public void setDefaultContainerType(String defaultContainerType) {
		this._defaultContainerType = defaultContainerType;
	}

	/**
	 * Gets the default container policy.
	 *
	 * @return the default container policy
	 */
	public String getDefaultContainerPolicy() {
		return this._defaultContainerPolicy;
	}

	/**
	 * Sets the default container policy.
	 *
	 * @param defaultContainerPolicy the new default container policy
	 */
	public void setDefaultContainerPolicy(String defaultContainerPolicy) {
		this._defaultContainerPolicy = defaultContainerPolicy;
	}

	/**
	 * Sets the dispatch method.
	 *
	 * @param dispatchMethod the new dispatch method
	 */
	public void setDispatchMethod(XDispatchMethodKind dispatchMethod) {
		this._dispatchMethod = DispatchMethod.buildDispatchMethod(dispatchMethod, this);
	}

	/**
	 * Adds the resource to dispatch.
	 *
	 * @param resourceHandler the resource handler
	 */
	public void addResourceToDispatch(ResourceHandler resourceHandler) {
		_log.trace("adding resource {}", resourceHandler);
		// A resource already held by a stored container is ignored, and the state stays unchanged.
		if (this._resourcesAlreadyDispatched.contains(resourceHandler)) {
			return;
		}
		this._resourcesToDispatch.add(resourceHandler);
		this._dispatchState = DispatchState.IN_WORK;
	}

	/**
	 * Adds the all resource to dispatch.
	 *
	 * @param resourceHandlerList the resource handler list
	 */
	public void addAllResourceToDispatch(Collection<ResourceHandler> resourceHandlerList) {
		_log.trace("adding resources {}", resourceHandlerList);
		// Resources already dispatched are removed after the union, so passing one of them has no
		// effect. The state becomes IN_WORK only when something is left to dispatch, and an empty
		// collection leaves the state as it was.
		this._resourcesToDispatch.addAll(resourceHandlerList);
		this._resourcesToDispatch.removeAll(this._resourcesAlreadyDispatched);
		if (!this._resourcesToDispatch.isEmpty()) {
			this._dispatchState = DispatchState.IN_WORK;
		}
	}

	/**
	 * Consume business object.
	 *
	 * @param resourceHandler the resource handler
	 * @return the void
	 */
	@Override
	public Void consumeBusinessObject(BusinessObjectHandler resourceHandler) {
		_log.trace("adding business object {}", resourceHandler);
		if (this._resourcesAlreadyDispatched.contains(resourceHandler)) {
			return null;
		}
		this._resourcesToDispatch.add(resourceHandler);
		this._dispatchState = DispatchState.IN_WORK;
		return null;
	}
	
	@Override
	public Void consumeRelationship(RelationshipHandler resourceHandler) throws Exception {
		// Relationships are always rejected, so any input that yields one makes the whole
		// consumption fail.
		throw new Exception("Relationship are unhandled for dispatch");
	}

	/**
	 * Consume external link.
	 *
	 * @param resourceHandler the resource handler
	 * @return the void
	 */
	@Override
	public Void consumeExternalLink(ExternalLinkHandler resourceHandler) {
		_log.trace("adding external link {}", resourceHandler);
		if (this._resourcesAlreadyDispatched.contains(resourceHandler)) {
			return null;
		}
		this._resourcesToDispatch.add(resourceHandler);
		this._dispatchState = DispatchState.IN_WORK;
		return null;
	}

	/**
	 * Consume composee.
	 *
	 * @param resourceHandler the resource handler
	 * @return the void
	 */
	@Override
	public Void consumeComposee(ComposeeHandler<?> resourceHandler) {
		_log.trace("adding composee {}", resourceHandler);
		if (this._resourcesAlreadyDispatched.contains(resourceHandler)) {
			return null;
		}
		this._resourcesToDispatch.add(resourceHandler);
		this._dispatchState = DispatchState.IN_WORK;
		return null;
	}

	/**
	 * Key set.
	 *
	 * @return the set of keys
	 */
	public Set<String> keySet() {
		return this._keyToContainer.keySet();
	}

	/**
	 * Contains key.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	public boolean containsKey(String key) {
		return this._keyToContainer.containsKey(key);
	}

	/**
	 * Gets the dispatch entry set.
	 *
	 * @return the entry set
	 */
	public Set<Entry<String, List<IXDispatchContainer>>> getDispatchEntrySet() {
		// Every list is copied, so callers cannot change the internal map through the result.
		// Changes to the containers themselves are still visible.
		return this._keyToContainer.entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey(),
						entry -> (List<IXDispatchContainer>) new ArrayList<IXDispatchContainer>(entry.getValue())))
				.entrySet();
	}

	/**
	 * Gets the internal entry set.
	 *
	 * @return the internal entry set
	 */
	public Set<Entry<String, List<Container>>> getInternalDispatchEntrySet() {
		// This returns the live entry set, so changes made through it alter the proposal directly.
		return this._keyToContainer.entrySet();
	}

	/**
	 * Gets the dispatch list.
	 *
	 * @param key the key
	 * @return the dispatch list
	 */
	public List<IXDispatchContainer> getDispatchList(String key) {
		// There is no null guard, so an unknown key makes the ArrayList constructor throw a
		// NullPointerException.
		return new ArrayList<>(this._keyToContainer.get(key));
	}

	/**
	 * Gets the internal dispatch list.
	 *
	 * @param key the key
	 * @return the internal dispatch list
	 */
	public List<Container> getInternalDispatchList(String key) {
		return new ArrayList<>(this._keyToContainer.get(key));
	}

	/**
	 * Gets the change entity.
	 *
	 * @return the change entity
	 */
	@Override
	public ChangeGovernanceEntity getChangeEntity() {
		return this._changeEntity;
	}

	/**
	 * Sets the item dispatch key.
	 *
	 * @param key the key
	 * @param resourceHandler the resource handler
	 */
	public void setItemDispatchKey(String key, IResourceHandler resourceHandler) {
		this.setInternalItemDispatchKey(key, (ResourceHandler) resourceHandler);
	}

	/**
	 * Sets the internal item dispatch key.
	 *
	 * @param key the key
	 * @param resourceHandler the resource handler
	 */
	public void setInternalItemDispatchKey(String key, ResourceHandler resourceHandler) {
		_log.trace("new item to dispatch key : {}, resource : {}", key, resourceHandler);
		// The resource goes into the first container of the key, and the container is created if
		// the key is new. The state moves to IN_WORK even when the proposal was already VISUALIZED
		// or COMPLETE.
		Container dispatchContainer = this.getOrCreateContainer(key);
		dispatchContainer.addInternalObjectToDispatch(resourceHandler);
		this._dispatchState = DispatchState.IN_WORK;
	}

	/**
	 * Gets or creates the container.
	 *
	 * @param containerKey the container key
	 * @return the first container for the key
	 */
	protected Container getOrCreateContainer(String containerKey) {
		// The key is mapped to a fresh list holding a single virtual container, so the get(0)
		// below always finds an element. When several containers share a key, only the first one
		// receives new items.
		if (!this._keyToContainer.containsKey(containerKey)) {

			this._keyToContainer.put(containerKey, new ArrayList<>());
			this._keyToContainer.get(containerKey).add(this.createVirtualContainer(containerKey));

		}

		// We will return the first container to use.
		return this._keyToContainer.get(containerKey).get(0);
	}

	/**
	 * Creates the virtual container.
	 *
	 * @param containerKey the container key
	 * @return the container
	 */
	protected abstract Container createVirtualContainer(String containerKey);

	/**
	 * Gets the resource URI mapped to container.
	 *
	 * @return the resource URI mapped to container
	 */
	public Map<String, String> getResourceURIMappedToContainer() {
		// If two resources share a URI, Collectors.toMap throws an IllegalStateException. A null
		// physical id also makes toMap throw.
		return this.getInternalResourceMappedToContainer().entrySet().stream().collect(
				Collectors.toMap(entry -> entry.getKey().getURI(), entry -> entry.getValue()));
	}

	/**
	 * Gets the resource mapped to container.
	 *
	 * @return the resource mapped to container
	 */
	public Map<IResourceHandler, String> getResourceMappedToContainer() {
		return this.getInternalResourceMappedToContainer().entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
	}

	/**
	 * Gets the internal resource mapped to container.
	 *
	 * @return the internal resource mapped to container
	 */
	public Map<ResourceHandler, String> getInternalResourceMappedToContainer() {

		List<Container> allContainers = this._keyToContainer.values().stream().flatMap(List::stream)
				.collect(Collectors.toList());

		// A resource listed by two containers ends up mapped to the last container visited, and
		// HashMap iteration order decides which one that is.
		Map<ResourceHandler, String> resourceMappedToContainerPIDMap = new HashMap<>();
		for (DispatchContainer container : allContainers) {
			for (ResourceHandler containerResource : container.getInternalResourceAlreadyDispatched()) {
				resourceMappedToContainerPIDMap.put(containerResource, container.getPhysicalId());
			}
		}

		return resourceMappedToContainerPIDMap;
	}

	/**
	 * Perform dispatch visualization.
	 *
	 * @param context the context
	 * @throws Exception the exception
	 */
	public void performDispatchVisualization(Context context) throws Exception {
		_log.trace("performDispatchVisualization start");
		// When nothing was added explicitly, the default resources are loaded and dispatched.
		// addAllResourceToDispatch may move the state to IN_WORK, and the clear below prevents the
		// next block from dispatching the same resources a second time.
		if (this._dispatchState == DispatchState.EMPTY) {
			Set<ResourceHandler> defaultResourceToDispatch = this.retrieveDefaultObjectToDispatch(context);
			this.addAllResourceToDispatch(defaultResourceToDispatch);

			// This needs setDispatchMethod to have been called first, otherwise it throws a
			// NullPointerException.
			this._dispatchMethod.performDispatch(context, this._resourcesToDispatch);
			this._resourcesToDispatch.clear();
		}

		if (this._dispatchState == DispatchState.IN_WORK) {
			this._dispatchMethod.performDispatch(context, this._resourcesToDispatch);
			this._resourcesToDispatch.clear();
		}

		// The state becomes VISUALIZED even when nothing was dispatched, including the case where
		// the state was already COMPLETE.
		this._dispatchState = DispatchState.VISUALIZED;
		_log.trace("performDispatchVisualization end");
	}

	/**
	 * Retrieve default object to dispatch.
	 *
	 * @param context the context
	 * @return the set
	 * @throws Exception the exception
	 */
	public abstract Set<ResourceHandler> retrieveDefaultObjectToDispatch(Context context) throws Exception;

	/**
	 * Orchestrate dispatch.
	 *
	 * @param context the context
	 * @return the ecm report
	 * @throws Exception the exception
	 */
	@Override
	public ECMReport orchestrateDispatch(Context context) throws Exception {
		// Visualization runs first unless the proposal is already VISUALIZED, so pending additions
		// are always dispatched before orchestration starts.
		if (this._dispatchState != DispatchState.VISUALIZED) {
			this.performDispatchVisualization(context);
		}

		ECMReport report = this.orchestrateInternalDispatch(context);
		// COMPLETE is set only when orchestration returns normally. If it throws, the state stays
		// VISUALIZED, and a retry skips visualization.
		this._dispatchState = DispatchState.COMPLETE;
		return report;
	}

	/**
	 * Orchestrate internal dispatch.
	 *
	 * @param context the context
	 * @return the ecm report
	 * @throws Exception the exception
	 */
	public abstract ECMReport orchestrateInternalDispatch(Context context) throws Exception;

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "DispatchProposal [_changeEntity=" + this._changeEntity + ", _dispatchMethod=" + this._dispatchMethod
				+ ", _dispatchState=" + _dispatchState + ", _keyToContainer=" + this._keyToContainer
				+ ", _defaultContainerPolicy=" + this._defaultContainerPolicy + ", _defaultContainerType="
				+ this._defaultContainerType + "]";
	}

	/**
	 * Compatibility method.
	 *
	 * @return the set
	 * @deprecated use getDispatchEntrySet().
	 */
	@Deprecated
	public Set<Entry<String, List<IDispatchContainer>>> entrySet() {
		return this._keyToContainer.entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey(),
						entry -> (List<IDispatchContainer>) new ArrayList<IDispatchContainer>(entry.getValue())))
				.entrySet();
	}

	/**
	 * Gets the dispatch containers for the key.
	 *
	 * @param key the key
	 * @return the list
	 */
	@Deprecated
	public List<IDispatchContainer> get(String key) {
		// There is no null guard, so an unknown key throws a NullPointerException.
		return new ArrayList<IDispatchContainer>(this._keyToContainer.get(key));
	}
}
