/*
 * Tests the change governance services against governance.json. The id card calls select several
 * fields of many change objects at once, and the deprecated variant is driven by its old enum
 * names. Further checks cover which objects count as references for applicability and when a
 * cached user group reloads. The deprecated dispatch builds a proposal for a list of ids over
 * dispatch.json and orchestrates it into a map of resource to container.
 */
package com.lanvebex.changegovernance.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.changegovernance.TestData;
import com.lanvebex.changegovernance.factory.ChangeGovernanceFactory;
import com.lanvebex.changegovernance.factory.XChangeGovernanceFactory;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices.ChangeIdCardENUM;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices.DispatchMethodKind;
import com.lanvebex.changegovernance.interfaces.IDispatchProposal;
import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceServices;
import com.lanvebex.changegovernance.interfaces.XChangeIdCard;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

import org.junit.jupiter.api.Test;

class ChangeGovernanceServicesTest {

    private final Context context = TestData.open("governance.json", "alice");

    ChangeGovernanceServicesTest() throws Exception {
    }

    @Test
    void idCardSelectsEachChangeAndMarksMissingIds() throws Exception {
        IXChangeGovernanceServices services = XChangeGovernanceFactory.createChangeGovernanceFactory();
        Map<String, BusinessObjectWithSelect> cards = services.getChangeIdCardSelect(context, List.of("CO-1", "11.22.33.1", "CA-1", "NO-SUCH-ID"),
                List.of(XChangeIdCard.NAME_SELECTABLE, XChangeIdCard.TYPE_SELECTABLE, XChangeIdCard.CURRENT_SELECTABLE, XChangeIdCard.CO_TITLE_SELECTABLE,
                        XChangeIdCard.CA_TITLE_SELECTABLE, XChangeIdCard.ON_HOLD_SELECTABLE, XChangeIdCard.IS_TYPE_CHANGE_ORDER_SELECTABLE,
                        XChangeIdCard.CHANGE_COORDINATOR_PERSON_SELECTABLE));

        BusinessObjectWithSelect order = cards.get("CO-1");
        // exists is not requested, yet every card answers it; this is how a missing id is marked.
        // CO_TITLE selects attribute[Title].value.
        assertEquals(List.of("CO-0001", "Change Order", "In Work", "Replace the bracket", "FALSE", "TRUE", "bob", "TRUE"),
                List.of(order.getSelectData("name"), order.getSelectData("type"), order.getSelectData("current"), order.getSelectData("attribute[Title].value"),
                        order.getSelectData("interface[Change On Hold]"), order.getSelectData("type.kindof[Change Order]"),
                        order.getSelectData("from[Change Coordinator].to[Person].name"), order.getSelectData("exists")));
        // physicalid is also answered without being asked, giving CO-1 for the alternate id.
        assertEquals("CO-1", cards.get("11.22.33.1").getSelectData("physicalid"));
        BusinessObjectWithSelect action = cards.get("CA-1");
        // A change action answers the Synopsis title, and FALSE for the Change Order kind check.
        assertEquals(List.of("Update the drawing", "Prepare", "FALSE"), List.of(action.getSelectData("attribute[Synopsis].value"),
                action.getSelectData("current"), action.getSelectData("type.kindof[Change Order]")));
        // A missing id still gets a card rather than an exception, with exists FALSE.
        assertEquals("FALSE", cards.get("NO-SUCH-ID").getSelectData("exists"));
        // No ids give an empty map.
        assertTrue(services.getChangeIdCardSelect(context, List.of(), List.of(XChangeIdCard.NAME_SELECTABLE)).isEmpty());
    }

    @Test
    void deprecatedIdCardTranslatesTheOldSelectables() throws Exception {
        IChangeGovernanceServices services = ChangeGovernanceFactory.createChangeGovernanceFactory();
        Map<String, BusinessObjectWithSelect> cards = services.getChangeIdCard(context, List.of("CO-2"),
                List.of(ChangeIdCardENUM.NAMESELECTABLE, ChangeIdCardENUM.ONHOLDSELECTABLE, ChangeIdCardENUM.OWNERSELECTABLE));
        // The old enum names translate to the same selectable strings as the new constants.
        assertEquals(List.of("CO-0002", "TRUE", "alice"), List.of(cards.get("CO-2").getSelectData("name"),
                cards.get("CO-2").getSelectData("interface[Change On Hold]"), cards.get("CO-2").getSelectData("owner")));
    }

    @Test
    void applicabilityReferencesFollowTheGoverningChange() throws Exception {
        IXChangeGovernanceServices services = XChangeGovernanceFactory.createChangeGovernanceFactory();
        // An action refers to the order or request it hangs under, and CO-2 and CR-2 refer to CO-1
        // and CR-1. CA-X, CR-1 and a part give an empty list.
        assertEquals(List.of("CO-1"), services.getIdsOfReferenceObjectsForApplicability(context, "CA-1"));
        assertEquals(List.of("CR-1"), services.getIdsOfReferenceObjectsForApplicability(context, "CA-2"));
        assertEquals(List.of(), services.getIdsOfReferenceObjectsForApplicability(context, "CA-X"));
        assertEquals(List.of("CO-1"), services.getIdsOfReferenceObjectsForApplicability(context, "CO-2"));
        assertEquals(List.of("CR-1"), services.getIdsOfReferenceObjectsForApplicability(context, "CR-2"));
        assertEquals(List.of(), services.getIdsOfReferenceObjectsForApplicability(context, "CR-1"));
        assertEquals(List.of(), services.getIdsOfReferenceObjectsForApplicability(context, "PART-1"));
        // Only an id that cannot be opened throws.
        Exception missing = assertThrows(Exception.class, () -> services.getIdsOfReferenceObjectsForApplicability(context, "NO-SUCH-ID"));
        assertEquals("The object does not exist or you are not allowed to access it.", missing.getMessage());
    }

    @Test
    void userGroupReloadsOnlyWhenTheGroupChanged() throws Exception {
        IChangeGovernanceServices.UserGroup group = new IChangeGovernanceServices.UserGroup("GROUP-1");
        // The first call loads the title, the URI and the associated users from GROUP-1.
        group.checkAndReloadUserGroup(context);
        assertEquals(List.of("Design reviewers", "uri:group:reviewers", "[alice, bob]"), List.of(group._title, group._uri, group.getAssociatedUsers().toString()));

        // Overwriting the cached title proves that a call on an unchanged group does not reload
        // it.
        group._title = "kept from the cache";
        group.checkAndReloadUserGroup(context);
        assertEquals("kept from the cache", group._title);

        // Changing the Title attribute in the database makes the next call reload.
        new BusinessObject("GROUP-1").setAttributeValue(context, "Title", "Release reviewers");
        group.checkAndReloadUserGroup(context);
        assertEquals("Release reviewers", group._title);
    }

    @Test
    void deprecatedDispatchOrchestratesTheIdsUnderTheChangeObject() throws Exception {
        // Dispatch data lives in its own file, so a second Context is opened for it.
        Context dispatch = TestData.open("dispatch.json", "alice");
        IChangeGovernanceServices services = ChangeGovernanceFactory.createChangeGovernanceFactory();
        IDispatchProposal proposal = services.buildDispatchProposal(dispatch, new ChangeOrder(dispatch, "CO-1"), DispatchMethodKind.ORGANIZATION, List.of("P-1", "P-4"));
        assertEquals(1, proposal.get("Org A").size());
        Map<String, String> containers = services.orchestrateIdsUnderChangeObject(dispatch, proposal);
        // The map also holds P-3, which was not passed but already sits in CA-OLD, next to P-4.
        assertEquals(List.of("CA-OLD", "CA-OLD"), List.of(containers.get("P-3"), containers.get("P-4")));
        assertEquals(proposal.get("Org A").get(0).getPhysicalId(), containers.get("P-1"));
        // The action created for Org A hangs under CO-1 by a Change Action relation.
        assertEquals("CO-1", new BusinessObject(containers.get("P-1")).select(dispatch, "to[Change Action].from.physicalid"));
    }
}
