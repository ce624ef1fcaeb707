/*
 * Wraps one Decision business object: it checks that the object exists and is of the Decision
 * type, and caches its identity and lifecycle data. It then works through the changes the Decision
 * points to, either to validate them before the Decision is released or to copy the Decision's
 * applicability onto them. Both paths first call loadAssociatedChanges. That method refills three
 * id lists (Change Actions, Change Orders, Change Requests) by expanding the Decision's "applies
 * to" relationship. The applicability field is re-read from the database by each method that uses
 * it, so its value reflects the stored object at the time of that call.
 */
package com.lanvebex.changegovernance.impl;

import com.lanvebex.enovia.unifiedchange.changedata.ChangeCommonServices;
import com.lanvebex.enovia.unifiedchange.changedata.ECMMaturityGraphServices;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionFactory;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Class ECMDecision implements Decision features for ECM
 * 
 */
@SuppressWarnings("nls") public class ECMDecision
{

   /**
    * A XLogger instance for this class.
    */
   protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeCommon");
   /** The decision physical id. */
   private String _objectPhysicalId = null;
   /** The decision M1 id. */
   private String _objectM1Id = null;
   /** The decision policy. */
   private String _objectPolicy = null;
   /** The decision current state. */
   private String _objectCurrent = null;
   /** The decision type. */
   private String _objectType = null;
   
   /** The connected change actions ids. */
   private List<String> _connectedChangeActionsIds = new ArrayList<String>();
   /** The connected change orders ids. */
   private List<String> _connectedChangeOrdersIds = new ArrayList<String>();
   /** The connected change requests ids. */
   private List<String> _connectedChangeRequestsIds = new ArrayList<String>();

   /** The applicability expression. */
   private IApplicabilityExpression _applicabilityExpression = null;
   
   /**
    * Convenience constructor that wraps the id in a BusinessObject and delegates to the
    * constructor below, so both entry points apply the same existence, license and type checks.
    */
   public ECMDecision(final Context iContext, final String iObjectId) throws Exception
   {
      this(iContext, new BusinessObject(iObjectId));
   }
   
   /**
    * Validates and caches the Decision's identity; any failed check throws an Exception whose
    * message is the localized "not accessible" or "not a decision" notice, so no half-built
    * instance is returned.
    */
   public ECMDecision(final Context iContext, final BusinessObject iObject) throws Exception
   {
      // First existence check, made before any license check or select is spent on a missing
      // object.
      if (!iObject.exists(iContext))
      {
         throw (new Exception(
            EnoviaResourceBundle.getProperty(iContext, "emxEnterpriseChangeMgtStringResource", iContext.getLocale(), "UnifiedChangeMgt.Notice.ChangeConstructor.NotAccessible")));
      }
      
      // A read license is enough to build the wrapper; the full license is only demanded later, in
      // checkAssociatedChangesForDecisionRelease, and only when associated changes exist.
      PLMJUnifiedChangeUtils.checkForReadLicenseAllowed(iContext);
      
      StringList objectSelects = new StringList();
      objectSelects.add("physicalid");
      objectSelects.add("id");
      objectSelects.add("policy");
      objectSelects.add("current");
      objectSelects.add("type");
      
      // Asks the server whether the object's type is the Decision type or derives from it, so
      // subtypes of Decision are accepted as well.
      objectSelects.add("type.kindof[" + PLMJUnifiedChangeUtils.getType_Decision(iContext) + "]");
      objectSelects.add("exists");
      
      // One round trip fetches all seven selectables; every cached field below comes from this
      // single result.
      BusinessObjectWithSelect selectResults = iObject.select(iContext, objectSelects, false);
      
      // Second existence check on the selected data: a null result, a missing or empty "exists"
      // value, or anything other than exactly "TRUE" (case-sensitive here) is rejected with the
      // same notice as above.
      if ((selectResults == null) || (selectResults.getSelectData("exists") == null) || selectResults.getSelectData("exists").isEmpty()
         || !selectResults.getSelectData("exists").equals("TRUE"))
      {
         throw (new Exception(
            EnoviaResourceBundle.getProperty(iContext, "emxEnterpriseChangeMgtStringResource", iContext.getLocale(), "UnifiedChangeMgt.Notice.ChangeConstructor.NotAccessible")));
      }
      
      // The kindof key must be rebuilt exactly as it was added to objectSelects, because
      // getSelectData looks values up by the literal selectable string.
      String objectKindOfDecision = selectResults.getSelectData("type.kindof[" + PLMJUnifiedChangeUtils.getType_Decision(iContext) + "]");
      
      // Unlike the "exists" test, this comparison ignores case, so "true" or "TRUE" both pass;
      // null means the selectable returned nothing and is treated as not a Decision.
      if ((objectKindOfDecision == null) || !objectKindOfDecision.equalsIgnoreCase("TRUE"))
      {
         throw (new Exception(
            EnoviaResourceBundle.getProperty(iContext, "emxEnterpriseChangeMgtStringResource", iContext.getLocale(), "UnifiedChangeMgt.ChangeDecision.Notice.NotADecision")));
      }
      
      String objectPhysicalId = selectResults.getSelectData("physicalid");
      _log.trace("physicalid : {}", objectPhysicalId);
      
      String objectM1Id = selectResults.getSelectData("id");
      _log.trace("m1id : {}", objectM1Id);
      
      String objectPolicy = selectResults.getSelectData("policy");
      _log.trace("policy : {}", objectPolicy);
      
      String objectCurrent = selectResults.getSelectData("current");
      _log.trace("current : {}", objectCurrent);
      
      String objectType = selectResults.getSelectData("type");
      _log.trace("type : {}", objectType);
      
      // Fields are assigned only after every check has passed; _objectPhysicalId is the key every
      // later method uses to rebuild the BusinessObject.
      this._objectPhysicalId = objectPhysicalId;
      this._objectM1Id = objectM1Id;
      this._objectPolicy = objectPolicy;
      this._objectCurrent = objectCurrent;
      this._objectType = objectType;
   }

   /**
    * Repopulates the three change id lists from the objects directly connected from this Decision
    * through the DecisionAppliesTo relationship; callers depend on it running first, since the
    * lists start empty and are not filled anywhere else.
    */
   private void loadAssociatedChanges(final Context iContext) throws Exception
   {
      _log.trace("loadAssociatedChanges start");
      
      // The decision object itself
      BusinessObject decisionObject = new BusinessObject(this._objectPhysicalId);
      
      // The expansion is run inside a transaction: when the caller has none, a read-only one
      // (start(false)) is opened here and committed in the finally block, while a caller's own
      // transaction is left untouched.
      boolean transactionActive = iContext.isTransactionActive();
      if (!transactionActive)
      {
         _log.trace("Transaction is not active, this is not something we want to support as it may be an issue");
         iContext.start(false);
      }
      
      // Clears all caches
      this._connectedChangeActionsIds.clear();
      // Clearing before the expansion makes repeated calls replace, not accumulate, the lists, so
      // calling both public workflows on one instance does not double the ids.
      this._connectedChangeOrdersIds.clear();
      this._connectedChangeRequestsIds.clear();
      
      // Selectables for connected object :
      StringList objectSelects = new StringList();
      objectSelects.add("physicalid");
      // Three kindof tests are fetched per neighbor so each one can be sorted in the loop without
      // another query; a type deriving from more than one of these lands in more than one list.
      objectSelects.add("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(iContext) + "]");
      objectSelects.add("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeOrder(iContext) + "]");
      objectSelects.add("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeRequest(iContext) + "]");
      
      // Relationship to work with :
      String aRelationshipPattern = PLMJUnifiedChangeUtils.getRel_DecisionAppliesTo(iContext);
      
      // Creates expansion parameters
      ExpandParams expandParameters = ExpandParams.getParams();
      
      // Only relationships matching the DecisionAppliesTo pattern are followed, and "*" accepts
      // any target type; filtering by kind happens afterwards in Java.
      expandParameters.setRelPattern(aRelationshipPattern);
      expandParameters.setTypePattern("*");
      expandParameters.setBusSelects(objectSelects);
      expandParameters.setRelSelects(new StringList());
      // getTo false with getFrom true walks only relationships whose from side is this Decision,
      // so objects that point at the Decision are ignored.
      expandParameters.setGetTo(false);
      expandParameters.setGetFrom(true);
      // Recurse 1 limits the walk to direct neighbors; changes reachable only through other
      // changes are not collected.
      expandParameters.setRecurse((short) 1);
      expandParameters.setObjWhere("");
      expandParameters.setRelWhere("");
      expandParameters.setLimit((short) 0);
      expandParameters.setCheckHidden(false);
      // With duplicate prevention on, an object linked twice through this relationship is returned
      // once, so its id is added to each matching list at most once per call.
      expandParameters.setPreventDuplicates(true);
      // Results are streamed in pages of 1024 through the iterator, which is why it must be closed
      // in the finally block.
      expandParameters.setPageSize((short) 1024);
      expandParameters.setSubstitute(false);
      // Derived types are included, so the relationship and type patterns also match their
      // subtypes.
      expandParameters.setDerivedTypes(true);
      
      ExpansionIterator iConnectedChanges = null;
      
      try
      {
         // The iterator is assigned inside try so the finally block can close it even if next() or
         // a select lookup throws midway.
         iConnectedChanges = decisionObject.getExpansionIterator(iContext, expandParameters);
         
         // Null is guarded so that a missing iterator simply yields three empty lists.
         while ((iConnectedChanges != null) && iConnectedChanges.hasNext())
         {
            RelationshipWithSelect relationShipSelects = iConnectedChanges.next();
            
            // getTarget gives the object at the far end of the relationship, whose bus selects
            // were requested above.
            BusinessObjectWithSelect selectResults = relationShipSelects.getTarget();
            
            String objectPhysicalId = selectResults.getSelectData("physicalid");
            _log.trace("physicalid : {}", objectPhysicalId);
            
            String objectKindOfChangeAction = selectResults.getSelectData("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(iContext) + "]");
            _log.trace("kindOfCA : {}", objectKindOfChangeAction);
            
            String objectKindOfChangeOrder = selectResults.getSelectData("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeOrder(iContext) + "]");
            _log.trace("kindOfCO : {}", objectKindOfChangeOrder);
            
            String objectKindOfChangeRequest = selectResults.getSelectData("type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeRequest(iContext) + "]");
            _log.trace("kindOfCR : {}", objectKindOfChangeRequest);
            
            // The three tests are independent ifs, not else-ifs, so one object can be recorded as,
            // for example, both a Change Order and a Change Request.
            if ((objectKindOfChangeAction != null) && objectKindOfChangeAction.equalsIgnoreCase("TRUE"))
            {
               this._connectedChangeActionsIds.add(objectPhysicalId);
               
            }
            if ((objectKindOfChangeOrder != null) && objectKindOfChangeOrder.equalsIgnoreCase("TRUE"))
            {
               this._connectedChangeOrdersIds.add(objectPhysicalId);
               
            }
            if ((objectKindOfChangeRequest != null) && objectKindOfChangeRequest.equalsIgnoreCase("TRUE"))
            {
               this._connectedChangeRequestsIds.add(objectPhysicalId);
               
            }
         }
         
      }
      finally
      {
         // Closing happens before the commit so the server-side expansion is released inside the
         // transaction that opened it.
         if (iConnectedChanges != null)
         {
            iConnectedChanges.close();
         }
         
         // Commits only the transaction started above; when the caller owned one, nothing is
         // committed here.
         if (!transactionActive)
         {
            iContext.commit();
         }
      }
      
      _log.trace("loadAssociatedChanges end with _connectedChangeActionsIds:{}, _connectedChangeOrdersIds:{}, _connectedChangeRequestsIds:{}", this._connectedChangeActionsIds,
         this._connectedChangeOrdersIds, this._connectedChangeRequestsIds);
   }
   
   /**
    * Adds an error to oReportObject for each associated change that blocks releasing this
    * Decision; it throws only for license, query or lookup failures, and signals blocking changes
    * only through the report.
    */
   public void checkAssociatedChangesForDecisionRelease(final Context iContext, final ECMReport oReportObject) throws Exception
   {
      
      _log.trace("checkAssociatedChangesForDecisionRelease start");
      
      // Refreshes the id lists so the check reflects the current connections rather than any
      // earlier call.
      loadAssociatedChanges(iContext);
      
      // A Decision with no associated changes passes without a full license check, and no report
      // entry is added.
      if (this._connectedChangeActionsIds.isEmpty() && this._connectedChangeOrdersIds.isEmpty() && this._connectedChangeRequestsIds.isEmpty())
      {
         return;
      }
      
      // From here on a full license is required; this call runs before any query, so a user
      // lacking it gets no partial report.
      PLMJUnifiedChangeUtils.checkForFullLicenseAllowed(iContext);
      
      // Change Actions and Change Orders share one rule: blocked when cancelled, past the policy's
      // In Approval state, or on hold.
      if (!this._connectedChangeActionsIds.isEmpty())
      {
         _log.trace("processing Change Actions");
         // Query Selectables for connected object :
         StringList objectSelects = new StringList();
         objectSelects.add("physicalid");
         objectSelects.add("policy");
         objectSelects.add("current");
         // The interface selectable reports whether the Change On Hold interface is applied to the
         // object; it is read as "TRUE" or not.
         objectSelects.add("interface[Change On Hold]");
         
         QueryParams queryParameters = QueryParams.getParams();
         
         // One query fetches all listed ids at once; the list is copied into a StringList as the
         // query API needs.
         queryParameters.setIds(new StringList(this._connectedChangeActionsIds));
         queryParameters.setSelectStatements(objectSelects);
         // Substitution is turned off, the same setting the expansion uses.
         queryParameters.setSubstitute(false);
         
         QueryIterator iConnectedChanges = null;
         
         try
         {
            // Assigned inside try so the finally block below always closes the iterator.
            iConnectedChanges = queryParameters.exec(iContext);
            
            while ((iConnectedChanges != null) && iConnectedChanges.hasNext())
            {
               // The cast is needed because the query iterator returns objects typed more broadly
               // than BusinessObjectWithSelect.
               BusinessObjectWithSelect selectResults = (BusinessObjectWithSelect) iConnectedChanges.next();
               
               String objectPhysicalId = selectResults.getSelectData("physicalid");
               _log.trace("objectPhysicalId: {}", objectPhysicalId);
               
               String objectPolicy = selectResults.getSelectData("policy");
               _log.trace("objectPolicy: {}", objectPolicy);
               
               String objectCurrent = selectResults.getSelectData("current");
               _log.trace("objectCurrent: {}", objectCurrent);
               
               String objectOnHold = selectResults.getSelectData("interface[Change On Hold]");
               _log.trace("objectOnHold: {}", objectOnHold);
               
               // State names are resolved per object from its own policy's symbolic properties, so
               // changes under different policies are compared against their own Cancelled and In
               // Approval states.
               String cancelledState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_Cancelled");
               _log.trace("cancelledState: {}", cancelledState);
               
               String inApprovalState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_InApproval");
               _log.trace("inApprovalState: {}", inApprovalState);
               
               // Cancelled is checked first and yields only the cancelled error; the
               // maturity-graph comparison below is skipped for it.
               if (objectCurrent.equals(cancelledState))
               {
                  oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                     "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeCancelled"));
                  
               }
               else
               {
                  // Gets the graph from policy
                  ECMMaturityGraphServices.MaturityGraph maturityGraph = ECMMaturityGraphServices.getGraphFromPolicy(iContext, objectPolicy);
                  
                  // Both states are turned into positions on the same policy graph so progress can
                  // be compared numerically.
                  int inApprovalStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, inApprovalState);
                  _log.trace("inApprovalIndex: {}", inApprovalStateIndex);
                  
                  int currentStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, objectCurrent);
                  _log.trace("currentIndex: {}", currentStateIndex);
                  
                  // Strictly greater means the change has moved past In Approval. Example: with In
                  // Approval at index 3, a change at index 4 is reported as beyond approval, while
                  // one at index 3 or lower goes on to the on-hold test.
                  if (currentStateIndex > inApprovalStateIndex)
                  {
                     
                     oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                        "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeBeyondApproval"));
                     
                  }
                  else
                  {
                     // On hold is only reported for changes not already flagged as beyond
                     // approval, so each change gets at most one error.
                     if ((objectOnHold != null) && objectOnHold.equalsIgnoreCase("TRUE"))
                     {
                        oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                           "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeOnHold"));
                        
                     }
                  }
               }
            }
         }
         finally
         {
            if (iConnectedChanges != null)
            {
               iConnectedChanges.close();
            }
         }
      }
      
      // Same checks as for Change Actions, applied to the Change Order ids with the same In
      // Approval limit and notices.
      if (!this._connectedChangeOrdersIds.isEmpty())
      {
         
         _log.trace("processing Change Orders");
         // Query Selectables for connected object :
         StringList objectSelects = new StringList();
         objectSelects.add("physicalid");
         objectSelects.add("policy");
         objectSelects.add("current");
         objectSelects.add("interface[Change On Hold]");
         
         QueryParams queryParameters = QueryParams.getParams();
         
         queryParameters.setIds(new StringList(this._connectedChangeOrdersIds));
         queryParameters.setSelectStatements(objectSelects);
         queryParameters.setSubstitute(false);
         
         QueryIterator iConnectedChanges = null;
         
         try
         {
            iConnectedChanges = queryParameters.exec(iContext);
            
            while ((iConnectedChanges != null) && iConnectedChanges.hasNext())
            {
               BusinessObjectWithSelect selectResults = (BusinessObjectWithSelect) iConnectedChanges.next();
               
               String objectPhysicalId = selectResults.getSelectData("physicalid");
               _log.trace("objectPhysicalId: {}", objectPhysicalId);
               
               String objectPolicy = selectResults.getSelectData("policy");
               _log.trace("objectPolicy: {}", objectPolicy);
               
               String objectCurrent = selectResults.getSelectData("current");
               _log.trace("objectCurrent: {}", objectCurrent);
               
               String objectOnHold = selectResults.getSelectData("interface[Change On Hold]");
               _log.trace("objectOnHold: {}", objectOnHold);
               
               String cancelledState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_Cancelled");
               _log.trace("cancelledState: {}", cancelledState);
               
               String inApprovalState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_InApproval");
               _log.trace("inApprovalState: {}", inApprovalState);
               
               // Each object matching more than one kind is checked once per list it is in, so it
               // may receive the same error more than once.
               if (objectCurrent.equals(cancelledState))
               {
                  oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                     "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeCancelled"));
                  
               }
               else
               {
                  // Gets the graph from policy
                  ECMMaturityGraphServices.MaturityGraph maturityGraph = ECMMaturityGraphServices.getGraphFromPolicy(iContext, objectPolicy);
                  
                  int inApprovalStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, inApprovalState);
                  _log.trace("inApprovalIndex: {}", inApprovalStateIndex);
                  
                  int currentStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, objectCurrent);
                  _log.trace("currentIndex: {}", currentStateIndex);
                  
                  if (currentStateIndex > inApprovalStateIndex)
                  {
                     
                     oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                        "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeBeyondApproval"));
                     
                  }
                  else
                  {
                     if ((objectOnHold != null) && objectOnHold.equalsIgnoreCase("TRUE"))
                     {
                        oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                           "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeOnHold"));
                        
                     }
                  }
               }
            }
         }
         finally
         {
            if (iConnectedChanges != null)
            {
               iConnectedChanges.close();
            }
         }
      }
      
      // Change Requests follow the same flow, but the limit is the policy's Approved state and the
      // error notice is the "beyond approved" variant.
      if (!this._connectedChangeRequestsIds.isEmpty())
      {
         
         _log.trace("processing Change Requests");
         // Query Selectables for connected object :
         StringList objectSelects = new StringList();
         objectSelects.add("physicalid");
         objectSelects.add("policy");
         objectSelects.add("current");
         objectSelects.add("interface[Change On Hold]");
         
         QueryParams queryParameters = QueryParams.getParams();
         
         queryParameters.setIds(new StringList(this._connectedChangeRequestsIds));
         queryParameters.setSelectStatements(objectSelects);
         queryParameters.setSubstitute(false);
         
         QueryIterator iConnectedChanges = null;
         
         try
         {
            iConnectedChanges = queryParameters.exec(iContext);
            
            while ((iConnectedChanges != null) && iConnectedChanges.hasNext())
            {
               BusinessObjectWithSelect selectResults = (BusinessObjectWithSelect) iConnectedChanges.next();
               
               String objectPhysicalId = selectResults.getSelectData("physicalid");
               _log.trace("objectPhysicalId: {}", objectPhysicalId);
               
               String objectPolicy = selectResults.getSelectData("policy");
               _log.trace("objectPolicy: {}", objectPolicy);
               
               String objectCurrent = selectResults.getSelectData("current");
               _log.trace("objectCurrent: {}", objectCurrent);
               
               String objectOnHold = selectResults.getSelectData("interface[Change On Hold]");
               _log.trace("objectOnHold: {}", objectOnHold);
               
               String cancelledState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_Cancelled");
               _log.trace("cancelledState: {}", cancelledState);
               
               // Uses the symbolic Approved state rather than In Approval, so a request is allowed
               // up to and including Approved.
               String approvedState = PropertyUtil.getSchemaProperty(iContext, "policy", objectPolicy, "state_Approved");
               _log.trace("approvedState: {}", approvedState);
               
               if (objectCurrent.equals(cancelledState))
               {
                  oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                     "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeCancelled"));
                  
               }
               else
               {
                  // Gets the graph from policy
                  ECMMaturityGraphServices.MaturityGraph maturityGraph = ECMMaturityGraphServices.getGraphFromPolicy(iContext, objectPolicy);
                  
                  // Example: with Approved at index 2, a request at index 3 is reported as beyond
                  // approved, and one at index 2 is only checked for on hold.
                  int approvedStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, approvedState);
                  _log.trace("approvedIndex: {}", approvedStateIndex);
                  
                  int currentStateIndex = maturityGraph.getStateIndexOnPolicy(iContext, objectCurrent);
                  _log.trace("currentIndex: {}", currentStateIndex);
                  
                  if (currentStateIndex > approvedStateIndex)
                  {
                     
                     oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                        "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeBeyondApproved"));
                     
                  }
                  else
                  {
                     // As for the other kinds, on hold is only tested when the request is within
                     // the allowed range, so at most one error per request.
                     if ((objectOnHold != null) && objectOnHold.equalsIgnoreCase("TRUE"))
                     {
                        oReportObject.addError(ChangeCommonServices.getFormattedNoticeFromChangeObjectId(iContext, objectPhysicalId, "emxEnterpriseChangeMgtStringResource",
                           "UnifiedChangeMgt.Notice.DecisionReleaseCheckChangeOnHold"));
                        
                     }
                  }
               }
            }
         }
         finally
         {
            if (iConnectedChanges != null)
            {
               iConnectedChanges.close();
            }
         }
      }
      // Final trace emitted after all three lists have been processed.
      _log.trace("checkAssociatedChangesForDecisionRelease start");
   }
   
   /**
    * Copies the Decision's applicability, as XML, onto every associated change in the
    * change-evolution domain.
    */
   public void pushAssociatedApplicabilityOnDecisionrelease(final Context iContext) throws Exception
   {
      
      _log.trace("pushAssociatedApplicabilityOnDecisionrelease start");
      
      // Loads the connected ids before reading the expression, so the targets are current.
      loadAssociatedChanges(iContext);
      
      String xmlValue = getXMLApplicabilityExpression(iContext);
      _log.trace("xmlValue: {}", xmlValue);
      
      // A null or empty expression means there is nothing to copy, so no associated change is
      // modified.
      if ((xmlValue == null) || xmlValue.isEmpty())
      {
         return;
      }

      // Each change gets the identical XML value; an id present in several lists is written once
      // per list.
      for (String aConnectedChangeActionId : this._connectedChangeActionsIds)
      {
         _log.trace("aConnectedChangeActionId: {}", aConnectedChangeActionId);
         
         BusinessObject aConnectedChangeAction = new BusinessObject(aConnectedChangeActionId);
         // A fresh applicability expression is initialized per change and overwritten with the
         // Decision's XML in the change-evolution domain; a failure on one change throws and
         // leaves later changes unwritten.
         ConfigExpressionFactory.initApplicabilityExpression(iContext, aConnectedChangeAction)
            .setExpressions(iContext, new IConfigExpressionServices.CfgExpressionDomain[] { IConfigExpressionServices.CfgExpressionDomain.set(xmlValue, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) });
      }
      
      // Same write for Change Orders.
      for (String aConnectedChangeOrderId : this._connectedChangeOrdersIds)
      {
         _log.trace("aConnectedChangeOrderId: {}", aConnectedChangeOrderId);
         
         BusinessObject aConnectedChangeOrder = new BusinessObject(aConnectedChangeOrderId);
         ConfigExpressionFactory.initApplicabilityExpression(iContext, aConnectedChangeOrder)
            .setExpressions(iContext, new IConfigExpressionServices.CfgExpressionDomain[] { IConfigExpressionServices.CfgExpressionDomain.set(xmlValue, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) });
      }
      
      // Same write for Change Requests.
      for (String aConnectedChangeRequestId : this._connectedChangeRequestsIds)
      {
         _log.trace("aConnectedChangeRequestId: {}", aConnectedChangeRequestId);
         
         BusinessObject aConnectedChangeRequest = new BusinessObject(aConnectedChangeRequestId);
         ConfigExpressionFactory.initApplicabilityExpression(iContext, aConnectedChangeRequest)
            .setExpressions(iContext, new IConfigExpressionServices.CfgExpressionDomain[] { IConfigExpressionServices.CfgExpressionDomain.set(xmlValue, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) });
      }
      
      _log.trace("pushAssociatedApplicabilityOnDecisionrelease end");
   }
   
   // Getter / Setter
   
   public IApplicabilityExpression getApplicabilityExpression(final Context iContext) throws Exception
   {
      // Returns a freshly loaded expression on each call rather than a cached one, so edits made
      // through setApplicabilityExpression are visible.
      _log.trace("getApplicabilityExpression start");
      
      // Replaces _applicabilityExpression with a newly initialized instance for this Decision.
      loadApplicabilityExpression(iContext);
      
      return this._applicabilityExpression;
   }
   
   /**
    * Produces the Decision's applicability in XML form; used by
    * pushAssociatedApplicabilityOnDecisionrelease as the value copied onto each change.
    */
   private String getXMLApplicabilityExpression(final Context iContext) throws Exception
   {
      _log.trace("getXMLApplicabilityExpression start");
      
      // Loading first ensures _applicabilityExpression is non-null before getExpression is called
      // on it.
      loadApplicabilityExpression(iContext);
      
      // EnumTypeExpr.TypeXML selects the XML representation, matching what setExpressions receives
      // when the value is copied onto the changes.
      String xmlValue = this._applicabilityExpression.getExpression(iContext, EnumTypeExpr.TypeXML);
      _log.trace("xmlValue: {}", xmlValue);
      
      return xmlValue;
   }
   
   /**
    * Shared loader used by the getter, the XML reader and the setter; each call overwrites the
    * field.
    */
   private void loadApplicabilityExpression(final Context iContext) throws Exception
   {
      _log.trace("loadApplicabilityExpression start");
      
      // Builds the expression from the physical id cached by the constructor, so it always targets
      // this Decision.
      this._applicabilityExpression = ConfigExpressionFactory.initApplicabilityExpression(iContext, new BusinessObject(this._objectPhysicalId));
   }
   
   /**
    * Replaces the Decision's applicability in the change-evolution domain with the given
    * expression while holding a lock on the Decision.
    */
   public void setApplicabilityExpression(final Context iContext, final String iApplicabilityExpression) throws Exception
   {
      _log.trace("setApplicabilityExpression start {}", iApplicabilityExpression);
      // The same BusinessObject instance is locked, re-read and updated, so lock and update apply
      // to one handle.
      BusinessObject currentBO = new BusinessObject(this._objectPhysicalId);        
      // Locking before the write keeps other sessions from modifying the Decision while its
      // expression is replaced.
      currentBO.lockForUpdate(iContext); 
      
      // Loads the current expression so setExpressions is applied to an instance bound to this
      // Decision.
      loadApplicabilityExpression(iContext);
      
      // Local applicability expression
      IConfigExpressionServices.CfgExpressionDomain[] pApplicabilityExpression = new IConfigExpressionServices.CfgExpressionDomain[] { IConfigExpressionServices.CfgExpressionDomain.set(iApplicabilityExpression, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) };
      
      // The array holds a single entry, so only the change-evolution domain is set here.
      this._applicabilityExpression.setExpressions(iContext, pApplicabilityExpression);      
      // Re-initializes from the locked object so the cached expression reflects what was just
      // stored.
      this._applicabilityExpression = ConfigExpressionFactory.initApplicabilityExpression(iContext, currentBO);            
      
      // Calls update on the locked object after the expression write, ending the lock-guarded
      // sequence.
      currentBO.update(iContext);
      _log.trace("setApplicabilityExpression end {}", iApplicabilityExpression);
   }
   
}
