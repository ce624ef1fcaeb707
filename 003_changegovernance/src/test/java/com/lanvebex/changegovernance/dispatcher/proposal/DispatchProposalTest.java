/*
 * Exercises dispatch proposals end to end against dispatch.json. A proposal is built for a change
 * order, request or analysis and given a dispatch method and items. Visualization groups the items
 * into containers per dispatch key, and orchestration then creates or reuses change actions or
 * analyses. Afterwards the database is queried to check what each container holds and how it is
 * connected. The usual order of calls is build, set method, add items,
 * performDispatchVisualization, then orchestrateDispatch, and each test opens its own Context from
 * the file.
 */
package com.lanvebex.changegovernance.dispatcher.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.changegovernance.TestData;
import com.lanvebex.changegovernance.dispatcher.IXDispatchContainer;
import com.lanvebex.changegovernance.dispatcher.IXDispatchProposal;
import com.lanvebex.changegovernance.dispatcher.IXDispatchProposalFactory;
import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.factory.XChangeGovernanceFactory;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ExternalLinkHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

class DispatchProposalTest {

    /**
     * External link dispatched as a resource: the link's host becomes its dispatch key, while the
     * mapping after orchestration is keyed by the full URI.
     */
    private static final String LINK = "https://tracker.example.com/issues/7";

    /**
     * JUnit creates a new instance per test method by default, so each test gets its own factory.
     */
    private final IXDispatchProposalFactory factory = XChangeGovernanceFactory.createDispatchProposalFactory();

    /**
     * Java only lets field initializers throw checked exceptions when every constructor declares
     * them, hence the throws clause.
     */
    DispatchProposalTest() throws Exception {
    }

    /**
     * The bound method reference runs the select once, before streaming, and the values come back
     * in the order asked. This lets a test compare several single-valued selectables against one
     * List literal.
     */
    private static List<String> values(Context context, String id, String... selectables) {
        StringList selects = new StringList(List.of(selectables));
        return selects.stream().map(new BusinessObject(id).select(context, selects)::getSelectData).collect(Collectors.toList());
    }

    /**
     * Every value of a multi-valued selectable as a Set, so order and duplicates are ignored;
     * Set.copyOf throws if any value is null.
     */
    private static Set<String> all(Context context, String id, String selectable) {
        return Set.copyOf(new BusinessObject(id).select(context, new StringList(List.of(selectable))).getSelectDataList(selectable));
    }

    /**
     * Resources reduced to their URIs: the physical id for business objects, the link itself for
     * external links, as the assertions expect.
     */
    private static Set<String> uris(List<IResourceHandler> resources) {
        return resources.stream().map(IResourceHandler::getURI).collect(Collectors.toSet());
    }

    private static Set<String> keys(IXDispatchProposal proposal) {
        return proposal.getDispatchEntrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * A fresh handler carrying only a physical id. The tests use such handlers as map keys and in
     * container edits, so they must match the proposal's own handlers by physical id.
     */
    private static BusinessObjectHandler part(String physicalId) {
        return new BusinessObjectHandler.Builder().setPhysicalId(physicalId).build();
    }

    /**
     * Runs build, set method, add ids and visualize in the required order. With no ids, the change
     * object's own items are dispatched, as the Change Request and Change Analysis tests show.
     */
    private IXDispatchProposal visualized(Context context, String id, XDispatchMethodKind method, String... ids) throws Exception {
        IXDispatchProposal proposal = factory.buildDispatchProposalChangeGovernance(context, id);
        proposal.setDispatchMethod(method);
        for (String objectId : ids) {
            proposal.addBusinessObject(context, objectId);
        }
        proposal.performDispatchVisualization(context);
        return proposal;
    }

    @Test
    void changeOrderDispatchCreatesOneChangeActionPerNewKey() throws Exception {
        Context context = TestData.open("dispatch.json", "alice");
        IXDispatchProposal proposal = factory.buildDispatchProposalChangeGovernance(context, "CO-1");
        proposal.setDispatchMethod(XDispatchMethodKind.ORGANIZATION);
        proposal.addBusinessObject(context, "1.1.1.1");
        proposal.addBusinessObject(context, "P-2");
        proposal.addBusinessObject(context, "P-3");
        // The link is dispatched alongside the parts and ends up under the key
        // tracker.example.com.
        proposal.consumeExternalLink(new ExternalLinkHandler.Builder().setURI(LINK).build());
        proposal.performDispatchVisualization(context);

        // CA-HOLD (on hold), CA-LATE (past In Approval) and CA-CANCELLED are no containers; P-3 is in CA-OLD already
        assertEquals(Set.of("Org A", "Org B", "NO_DISPATCH_KEY", "tracker.example.com"), keys(proposal));
        // P-1 and P-2 share Org A, and no eligible container holds Org A, so one virtual container
        // gathers both.
        assertEquals(1, proposal.getDispatchList("Org A").size());
        assertTrue(proposal.getDispatchList("Org A").get(0).isVirtual());
        assertEquals(Set.of("P-1", "P-2"), uris(proposal.getDispatchList("Org A").get(0).getResourceToDispatch()));
        // P-3 already sits in CA-OLD, so Org B's container is that existing action. It has nothing
        // left to dispatch and reports P-3 as already dispatched.
        IXDispatchContainer orgB = proposal.getDispatchList("Org B").get(0);
        assertEquals(List.of("CA-OLD", "Org B work", "[]", "[P-3]"), List.of(orgB.getPhysicalId(), orgB.getTitle(),
                uris(orgB.getResourceToDispatch()).toString(), uris(orgB.getResourceAlreadyDispatched()).toString()));
        // Keys of existing containers appear even when no added item falls under them; the next
        // test relies on this when it removes them.
        assertEquals("CA-NOKEY", proposal.getDispatchList("NO_DISPATCH_KEY").get(0).getPhysicalId());

        // flushErrors makes the test fail on any error collected during orchestration.
        proposal.orchestrateDispatch(context).flushErrors();
        Map<String, String> containers = proposal.getResourceURIMappedToContainer();
        // Ids of the new actions are not known beforehand, so they are read from the mapping,
        // which is keyed by resource URI.
        String orgA = containers.get("P-1"), tracker = containers.get(LINK);
        assertEquals(List.of(orgA, "CA-OLD"), List.of(containers.get("P-2"), containers.get("P-3")));
        assertEquals(orgA, proposal.getResourceMappedToContainer().get(part("P-1")));
        // The change order keeps all its existing actions, including the ineligible ones, and
        // gains exactly one new action for Org A and one for the link.
        assertEquals(Set.of("CA-OLD", "CA-NOKEY", "CA-HOLD", "CA-LATE", "CA-CANCELLED", orgA, tracker), all(context, "CO-1", "from[Change Action].to.physicalid"));
        // A new action starts in Prepare, is owned by the dispatching user and records its
        // dispatch key in the Change Dispatch Memory interface.
        assertEquals(List.of("Change Action", "Change Action", "Prepare", "alice", "TRUE", "Org A"), values(context, orgA, "type", "policy", "current", "owner",
                "interface[Change Dispatch Memory]", "attribute[Change Dispatch Memory.Dispatch Key]"));
        // Business objects are attached as Proposed Activity Where paths; links are attached as
        // Proposed Activity Where links in the next check.
        assertEquals(Set.of("P-1", "P-2"), all(context, orgA, "from[Proposed Activities].to.paths[Proposed Activity.Where].path.element[0].physicalid"));
        assertEquals(Set.of(LINK), all(context, tracker, "from[Proposed Activities].to.links[Proposed Activity Where].link.uri"));
    }

    @Test
    void dispatchMethodsKeyByCollabSpaceBothOrGroup() throws Exception {
        Context context = TestData.open("dispatch.json", "alice");
        // None of the three proposals is orchestrated, so each visualizes the same unchanged data.
        // Removing the existing-container keys leaves only the keys derived from P-1, P-2 and P-4.
        Set<String> existing = Set.of("Org B", "NO_DISPATCH_KEY");
        assertEquals(Set.of("Proj 1", "Proj 2"), diff(keys(visualized(context, "CO-1", XDispatchMethodKind.COLLABSPACE, "P-1", "P-2", "P-4")), existing));
        // The combined method joins organization and collabspace with a vertical bar, one key per
        // distinct pair among the three items.
        assertEquals(Set.of("Org A|Proj 1", "Org A|Proj 2", "Org B|Proj 2"),
                diff(keys(visualized(context, "CO-1", XDispatchMethodKind.ORGANIZATION_AND_COLLABSPACE, "P-1", "P-2", "P-4")), existing));
        IXDispatchProposal byGroup = visualized(context, "CO-1", XDispatchMethodKind.GROUP_BY, "P-1", "P-2", "P-4");
        // P-4 has no group, so it lands under NO_GROUP instead of a group name.
        assertEquals(Set.of("Mechanical", "NO_GROUP"), diff(keys(byGroup), existing));
        assertEquals(Set.of("P-4"), uris(byGroup.getDispatchList("NO_GROUP").get(0).getResourceToDispatch()));
    }

    /**
     * Set difference that builds a new set, since the Set.of arguments are immutable.
     */
    private static Set<String> diff(Set<String> keys, Set<String> removed) {
        return keys.stream().filter(key -> !removed.contains(key)).collect(Collectors.toSet());
    }

    @Test
    void factoryBuildsByKindAndRefusesOthers() throws Exception {
        Context context = TestData.open("dispatch.json", "alice");
        // The generic builder picks the proposal class from the kind of the object behind the id.
        assertInstanceOf(DispatchProposalCO.class, factory.buildDispatchProposalChangeGovernance(context, "CO-1"));
        assertInstanceOf(DispatchProposalCR.class, factory.buildDispatchProposalChangeGovernance(context, "CR-1"));
        assertInstanceOf(DispatchProposalCHA.class, factory.buildDispatchProposalChangeGovernance(context, "CHA-1"));
        // Building from an id or from an already loaded ChangeOrder yields the same dispatch keys.
        assertEquals(keys(factory.buildDispatchProposalChangeOrder(context, "CO-1")), keys(factory.buildDispatchProposalChangeOrder(context, new ChangeOrder(context, "CO-1"))));
        assertInstanceOf(ChangeRequest.class, factory.buildDispatchProposalChangeRequest(context, ChangeRequest.loadExistingChangeRequestFromDatabase(context, "CR-1")).getChangeEntity());
        assertInstanceOf(ChangeAnalysis.class, factory.buildDispatchProposalChangeAnalysis(context, new ChangeAnalysis(context, "CHA-1")).getChangeEntity());
        assertInstanceOf(DispatchProposalCR.class, factory.buildDispatchProposalChangeRequest(context, "CR-1"));
        assertEquals(Set.of("Org A"), keys(factory.buildDispatchProposalChangeAnalysis(context, "CHA-2")));

        // A part is not a change governance object, so the generic builder refuses it.
        assertEquals("Provided change governance is invalid",
                assertThrows(Exception.class, () -> factory.buildDispatchProposalChangeGovernance(context, "P-1")).getMessage());
        Context bob = TestData.open("dispatch.json", "bob");
        // Bob is not the owner of CO-1. The refusal starts with the user's name and "may not", as
        // ChangeObject.checkOwner builds its message.
        assertTrue(assertThrows(Exception.class, () -> factory.buildDispatchProposalChangeGovernance(bob, "CO-1")).getMessage().startsWith("bob may not"));
    }

    @Test
    void editedVirtualContainerIsCreatedAsSet() throws Exception {
        Context context = TestData.open("dispatch.json", "alice");
        IXDispatchProposal proposal = factory.buildDispatchProposalChangeOrder(context, "CO-1");
        proposal.setDispatchMethod(XDispatchMethodKind.ORGANIZATION);
        // Setting a key by hand creates a virtual container under that key without any
        // visualization.
        proposal.setItemDispatchKey("Manual", part("P-1"));
        proposal.setItemDispatchKey("Other", part("P-2"));
        IXDispatchContainer manual = proposal.getDispatchList("Manual").get(0), other = proposal.getDispatchList("Other").get(0);
        // Name, title, type and policy set on a virtual container are used when orchestration
        // creates it; the title is stored as the Synopsis attribute.
        manual.setName("CA-MANUAL");
        manual.setTitle("Manual work");
        manual.setType("Engineering Change Action");
        manual.setPolicy("Fast Track");
        manual.addObjectToDispatch(part("P-4"));
        manual.removeObjectToDispatch(part("P-1"));
        // Transfer moves P-2 out of other, so a second transfer of P-2 fails with the message
        // below.
        other.transferObjectToDispatch(part("P-2"), manual);
        assertEquals("Container does not contain resource : BusinessObjectHandler[P-2]",
                assertThrows(Exception.class, () -> other.transferObjectToDispatch(part("P-2"), manual)).getMessage());
        assertEquals(Set.of("P-2", "P-4"), uris(manual.getResourceToDispatch()));

        proposal.orchestrateDispatch(context).flushErrors();
        // Orchestration makes the same container object real, so its physical id now names the
        // created action.
        assertFalse(manual.isVirtual());
        // The first state follows the chosen policy: Open for Fast Track, where the default policy
        // in the first test starts in Prepare.
        assertEquals(List.of("CA-MANUAL", "Manual work", "Engineering Change Action", "Fast Track", "Open"),
                values(context, manual.getPhysicalId(), "name", "attribute[Synopsis]", "type", "policy", "current"));
        assertEquals(Set.of("P-2", "P-4"), all(context, manual.getPhysicalId(), "from[Proposed Activities].to.paths[Proposed Activity.Where].path.element[0].physicalid"));
    }

    @Test
    void changeRequestDispatchesItsAffectedItemsIntoChangeAnalyses() throws Exception {
        // criaTypeToCreateInDispatch sets the type of the change analyses created for a change
        // request.
        Context context = TestData.open("dispatch.json", "alice", "{\"criaTypeToCreateInDispatch\": \"Impact Analysis\"}");
        IXDispatchProposal proposal = visualized(context, "CR-1", XDispatchMethodKind.ORGANIZATION);
        assertEquals(Set.of("Org A", "Org B"), keys(proposal));
        proposal.orchestrateDispatch(context).flushErrors();
        Map<String, String> containers = proposal.getResourceURIMappedToContainer();
        String orgA = containers.get("P-1");
        // The created analyses hang under the request by Change Analysis relations, one for Org A
        // and one for Org B, which holds P-3.
        assertEquals(Set.of(orgA, containers.get("P-3")), all(context, "CR-1", "from[Change Analysis].to.physicalid"));
        // Items of a change analysis are attached as Impact Basis paths rather than as Proposed
        // Activities.
        assertEquals(List.of("Impact Analysis", "Change Analysis", "Org A", "P-1"), values(context, orgA, "type", "policy",
                "attribute[Change Dispatch Memory.Dispatch Key]", "paths[Abstract Change Analysis.Impact Basis].path.element[0].physicalid"));
        // dispatched again, the Change Analysis just made (not past In Approval) is the container and holds P-1
        IXDispatchContainer again = visualized(context, "CR-1", XDispatchMethodKind.ORGANIZATION).getDispatchList("Org A").get(0);
        assertEquals(List.of(orgA, "[]", "[P-1]"), List.of(again.getPhysicalId(), uris(again.getResourceToDispatch()).toString(),
                uris(again.getResourceAlreadyDispatched()).toString()));
    }

    @Test
    void changeRequestKeySelectablesOverrideTheDispatchMethod() throws Exception {
        // criaDispatchKeySelectables takes precedence over the method: keys join organization and
        // project with a vertical bar even though COLLABSPACE is asked.
        Context context = TestData.open("dispatch.json", "alice", "{\"criaDispatchKeySelectables\": [\"organization\", \"project\"]}");
        IXDispatchProposal proposal = visualized(context, "CR-1", XDispatchMethodKind.COLLABSPACE);
        assertEquals(Set.of("Org A|Proj 1", "Org B|Proj 1"), keys(proposal));
        proposal.orchestrateDispatch(context).flushErrors();
        // Without criaTypeToCreateInDispatch, the created type is Change Analysis.
        assertEquals("Change Analysis", values(context, proposal.getResourceURIMappedToContainer().get("P-1"), "type").get(0));
    }

    @Test
    void changeAnalysisDispatchesImpactedItemsIntoImplementingChangeActions() throws Exception {
        Context context = TestData.open("dispatch.json", "alice");
        IXDispatchProposal proposal = visualized(context, "CHA-1", XDispatchMethodKind.ORGANIZATION);
        // P-2 is NOT_IMPACTED; CA-SIB, under the sibling CHA-2, does not count
        assertEquals(Set.of("Org A"), keys(proposal));
        // No action under CHA-1 itself holds Org A, so the container is virtual and orchestration
        // creates one.
        assertTrue(proposal.getDispatchList("Org A").get(0).isVirtual());
        proposal.orchestrateDispatch(context).flushErrors();
        String created = proposal.getResourceURIMappedToContainer().get("P-1");
        // The created action is connected to the analysis by a Change Implementation relation.
        assertEquals(Set.of(created), all(context, "CHA-1", "from[Change Implementation].to.physicalid"));
        assertEquals(Set.of("P-1"), all(context, created, "from[Proposed Activities].to.paths[Proposed Activity.Where].path.element[0].physicalid"));
    }

    @Test
    void fullImpactAnalysisOrchestrationUsesSiblingContainers() throws Exception {
        // With this flag, actions under sibling analyses count as containers. CA-SIB is reused and
        // nothing new is connected under CHA-1.
        Context context = TestData.open("dispatch.json", "alice", "{\"enableFullImpactAnalysisOrchestration\": true}");
        IXDispatchProposal proposal = visualized(context, "CHA-1", XDispatchMethodKind.ORGANIZATION);
        assertEquals("CA-SIB", proposal.getDispatchList("Org A").get(0).getPhysicalId());
        proposal.orchestrateDispatch(context).flushErrors();
        assertEquals("CA-SIB", proposal.getResourceURIMappedToContainer().get("P-1"));
        assertEquals(Set.of(), all(context, "CHA-1", "from[Change Implementation].to.physicalid"));
    }
}
