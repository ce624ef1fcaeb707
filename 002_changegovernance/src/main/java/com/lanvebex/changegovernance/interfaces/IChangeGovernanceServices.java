package com.lanvebex.changegovernance.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Service used in Change Governance to offer APIs
 *
 */
@Deprecated
public interface IChangeGovernanceServices {

    /**
     * Cached user group data, reloaded only when the object's cestamp has changed
     *
     */
    @Deprecated
    public class UserGroup {
        public String _title            = null;
        public String _uri              = null;
        public String _physicalid       = null;
        public String _ceStamp          = null;

        private List<String> _associatedUsers = new ArrayList<>();

        public UserGroup(final String physicalid) {
            _physicalid = physicalid;
        }

        /** load or reload object if not loaded or if modified */
        public void checkAndReloadUserGroup(final Context context) throws Exception {

            boolean reloadWanted = true;
            // The handle is built on every call because both the stamp check and the full reload
            // select from it.
            BusinessObject userGroupObject = new BusinessObject(_physicalid); //always create the object
            // Until a first load sets _ceStamp, the stamp check is skipped and a full load always
            // runs.
            if ((_ceStamp != null) && (reloadWanted==true)) {
                final String cestamp = userGroupObject.select(context,"cestamp");
                // Equal stamps mean the object is unchanged, so the cached title, URI and users
                // are kept and no further query runs.
                if (cestamp.equals(_ceStamp)) {
                    reloadWanted = false;
                } else {
                    reloadWanted = true;
                }
            }

            if (reloadWanted == false) {
                return;
            }

            final StringList vSelects = new StringList();
            vSelects.add("cestamp");
            // Names of Person objects reached through Group Member relationships; one group can
            // yield several names, read back as a list.
            final String memberNamesSelect = "from[Group Member].to[Person].name";

            vSelects.add(memberNamesSelect);
            vSelects.add("attribute[Title]");
            vSelects.add("attribute[Group URI]");
            final BusinessObjectWithSelect bows = userGroupObject.select(context, vSelects, false);
            // The new stamp is stored together with the data it was read with, so the next call
            // compares against this exact load.
            _ceStamp  = bows.getSelectData("cestamp");    
            _title = bows.getSelectData("attribute[Title]");
            _uri = bows.getSelectData("attribute[Group URI]");
            final StringList associatedUsers= bows.getSelectDataList(memberNamesSelect);

            // A fresh list replaces the old one, so users removed from the group do not survive a
            // reload; a null result leaves the group with no users.
            _associatedUsers = new ArrayList<>();
            if (associatedUsers != null) {
                for (final String associatedUser : associatedUsers) {
                    _associatedUsers.add(associatedUser);
                }
            }
        }

        public List<String> getAssociatedUsers() {
            // A copy is returned so callers cannot change the cached members.
            return new ArrayList<>(_associatedUsers);
        }


    }

    /**
     * Enumeration of selectables for getting a change in the form of an ID card
     * Used by method getChangeIdCard
     *
     */
    enum ChangeIdCardENUM   
    {NAMESELECTABLE                        ("name"),
        TYPESELECTABLE                         ("type"),
        CURRENTSELECTABLE                      ("current"),
        OWNERSELECTABLE                        ("owner"),
        POLICYSELECTABLE                       ("policy"),
        DESCRIPTIONSELECTABLE                  ("description"),
        /**
         * The .generic suffix on date selectables asks for the date in a locale-independent form
         * rather than the display format.
         */
        ORIGINATEDSELECTABLE                   ("originated.generic"),
        ORGANIZATIONSELECTABLE                 ("organization"),
        PROJECTSELECTABLE                      ("project"),
        MODIFIEDSELECTABLE                     ("modified.generic"),
        COTITLESELECTABLE                      ("attribute[Title].value"),
        CATITLESELECTABLE                      ("attribute[Synopsis].value"),
        ORIGINATORSELECTABLE                   ("attribute[Originator].value"),
        SEVERITYSELECTABLE                     ("attribute[Severity].value"),
        DUEDATESELECTABLE                      ("attribute[Estimated Completion Date].generic"),
        /**
         * Selecting an interface name reports whether the object carries it, which is how the
         * on-hold state is read.
         */
        ONHOLDSELECTABLE                       ("interface[Change On Hold]"),
        ISTYPECHANGEORDERSELECTABLE            ("type.kindof[Change Order]"),
        ISTYPECHANGEACTIONSELECTABLE           ("type.kindof[Change Action]"),
        ISTYPECHANGEREQUESTSELECTABLE          ("type.kindof[Change Request]"),
        CHANGECOORDINATORPERSONSELECTABLE      ("from[Change Coordinator].to[Person].name");

        private String name;

        private ChangeIdCardENUM (final String name) 
        {   this.name = name; }

        @Override
        public String toString() 
        {   return name; }
    };

    /**
     * Enumeration to indicate the criteria to use for dispatching performed in buildDispatchProposal
     *
     */
    enum DispatchMethodKind
    {
        ORGANIZATION,
        COLLABSPACE,
        ORGANIZATIONANDCOLLABSPACE,
        GROUPBY
    };

    /**
     * Builds a dispatch proposal for the change object using the given dispatch method
     *
     */
    public IDispatchProposal buildDispatchProposal( Context context
            , IChangeGovernanceEntity changeObject
            , DispatchMethodKind dispatchMethodKind
            , List<String> associatedObjId ) throws Exception;

    /**
     * Orchestrates the ids of the given dispatch proposal under the change object.
     */
    public Map<String,String> orchestrateIdsUnderChangeObject( Context context, final IDispatchProposal dispatchProposal
            )
                    throws Exception;




    /**
     * Return phyicalIds of context object for a given affected item object or for the same referenced object into change object
     * It is used for applicability
     */
    List<String>   getIdsOfReferenceObjectsForApplicability(Context context, String affectedItemPhyId) throws Exception;

    /**
     * The result is keyed by physical id; only the selectables in the given list are fetched for
     * each object.
     */
    public Map<String,BusinessObjectWithSelect> getChangeIdCard(Context context, List<String>  physicalid, List<IChangeGovernanceServices.ChangeIdCardENUM> selectableEnumList ) throws Exception; 
}
