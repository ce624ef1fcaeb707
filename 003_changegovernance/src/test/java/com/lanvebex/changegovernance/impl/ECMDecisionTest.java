/*
 * Tests ECMDecision and DecisionApplicabilityHandler against governance.json. Because the
 * constructor refuses alice, the tests below it create the decision through Objenesis and set its
 * id and the three connected-id lists by reflection. The tests then cover the release check on
 * connected changes, storing and reading the applicability and pushing it to connected changes.
 * They also cover which objects the handler accepts and how it reports applicability as JSON.
 */
package com.lanvebex.changegovernance.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.changegovernance.TestData;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/** The licence check in the ECMDecision constructor always refuses: the tests behind it make the decision without the constructor. */
class ECMDecisionTest {

    /**
     * XML applicability expression; reading it back as TypeXML must return exactly this text.
     */
    private static final String EXPRESSION = "<Applicability><Effectivity from=\"2027-01-01\"/></Applicability>";
    /**
     * Attribute in which each connected change receives the pushed applicability.
     */
    private static final String STORED = "attribute[Applicability CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION]";

    private final Context context = TestData.open("governance.json", "alice");

    ECMDecisionTest() throws Exception {
    }

    /**
     * Objenesis skips every constructor, leaving all fields at their defaults. The physical id is
     * set, and each connected-id list is set to a new empty list instead of staying null.
     */
    static ECMDecision behindTheLicenceCheck(String physicalId) throws Exception {
        ECMDecision decision = new ObjenesisStd().newInstance(ECMDecision.class);
        for (String field : List.of("_objectPhysicalId", "_connectedChangeActionsIds", "_connectedChangeOrdersIds", "_connectedChangeRequestsIds")) {
            Field declared = ECMDecision.class.getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(decision, field.equals("_objectPhysicalId") ? physicalId : new ArrayList<String>());
        }
        return decision;
    }

    @Test
    void constructionNeedsAnAccessibleObjectAndTheReadLicence() {
        assertEquals("The object does not exist or you are not allowed to access it.",
                assertThrows(Exception.class, () -> new ECMDecision(context, "NO-SUCH-ID")).getMessage());
        assertEquals("No read licence is granted to alice", assertThrows(Exception.class, () -> new ECMDecision(context, "DEC-1")).getMessage());
    }

    @Test
    void releaseCheckOfConnectedChangesNeedsTheFullLicence() throws Exception {
        ECMReport report = new ECMReport();
        // DEC-2 passes: nothing is reported and no transaction is left open.
        behindTheLicenceCheck("DEC-2").checkAssociatedChangesForDecisionRelease(context, report);
        assertDoesNotThrow(report::flushErrors);
        assertFalse(context.isTransactionActive());

        // A transaction is started before the failing call, and it is still active after the
        // exception.
        context.start(false);
        assertEquals("No full licence is granted to alice",
                assertThrows(Exception.class, () -> behindTheLicenceCheck("DEC-1").checkAssociatedChangesForDecisionRelease(context, report)).getMessage());
        assertTrue(context.isTransactionActive());
    }

    @Test
    void applicabilityIsStoredReadAndPushedToTheConnectedChanges() throws Exception {
        ECMDecision decision = behindTheLicenceCheck("DEC-1");
        // Pushing before any applicability is set writes nothing, so CA-1 still has no stored
        // value.
        decision.pushAssociatedApplicabilityOnDecisionrelease(context);
        assertNull(new BusinessObject("CA-1").select(context, STORED));

        decision.setApplicabilityExpression(context, EXPRESSION);
        assertEquals(EXPRESSION, decision.getApplicabilityExpression(context).getExpression(context, EnumTypeExpr.TypeXML));
        decision.pushAssociatedApplicabilityOnDecisionrelease(context);
        // CA-1, CO-1 and CR-1 receive the expression, while CA-2 stays empty.
        for (String change : List.of("CA-1", "CO-1", "CR-1")) {
            assertEquals(EXPRESSION, new BusinessObject(change).select(context, STORED));
        }
        assertNull(new BusinessObject("CA-2").select(context, STORED));
    }

    @Test
    void handlerTakesOnlyDecisionsAndGivesTheirApplicabilityAsJson() throws Exception {
        DecisionApplicabilityHandler handler = new DecisionApplicabilityHandler();
        StringList selectables = new StringList();
        // The handler asks for the physical id and the Decision kind check, in that order.
        handler.appendSelectables(context, selectables);
        assertEquals(List.of("physicalid", "type.kindof[Decision]"), selectables);
        assertFalse(handler.isValidHandlerForObject(context, new BusinessObject("NO-SUCH-ID").select(context, selectables)));
        assertFalse(handler.isValidHandlerForObject(context, new BusinessObject("PART-1").select(context, selectables)));
        BusinessObjectWithSelect decision = new BusinessObject("DEC-1").select(context, selectables);
        // For an actual decision, the read licence refusal of the constructor surfaces through
        // isValidHandlerForObject.
        assertEquals("No read licence is granted to alice", assertThrows(Exception.class, () -> handler.isValidHandlerForObject(context, decision)).getMessage());

        // The decision cached in aDecision is replaced with one made without the constructor, so
        // the applicability calls can run.
        Field cached = DecisionApplicabilityHandler.class.getDeclaredField("aDecision");
        cached.setAccessible(true);
        cached.set(handler, behindTheLicenceCheck("DEC-2"));
        // With no applicability set, the JSON object is empty.
        assertEquals("{}", handler.getApplicabilityAsJson(context).build().toString());
        handler.setApplicability(context, EXPRESSION);
        assertEquals(EXPRESSION, handler.getApplicabilityAsJson(context).build().getString("expression"));
    }
}
