/*
 * Lists the selectables a caller may pass to IXChangeGovernanceServices.getChangeIdCardSelect.
 * Each constant carries the query string it stands for, and toString returns that string. A
 * deprecated helper maps each constant of the older IChangeGovernanceServices.ChangeIdCardENUM to
 * its renamed counterpart here.
 */
package com.lanvebex.changegovernance.interfaces;

/**
 * This enum provides the list of possible requests when doing getChangeIDCardSelect on a given ChangeOrder/ChangeRequest
 */
public enum XChangeIdCard {
    NAME_SELECTABLE("name"),
    TYPE_SELECTABLE("type"),
    CURRENT_SELECTABLE("current"),
    OWNER_SELECTABLE("owner"),
    POLICY_SELECTABLE("policy"),
    DESCRIPTION_SELECTABLE("description"),
    ORIGINATED_SELECTABLE("originated.generic"),
    ORGANIZATION_SELECTABLE("organization"),
    PROJECT_SELECTABLE("project"),
    MODIFIED_SELECTABLE("modified.generic"),

    /**
     * Attribute selectables name the attribute in brackets. Change orders and change actions read
     * their titles from different attributes, Title and Synopsis.
     */
    CO_TITLE_SELECTABLE("attribute[Title].value"),
    CA_TITLE_SELECTABLE("attribute[Synopsis].value"),
    ORIGINATOR_SELECTABLE("attribute[Originator].value"),
    SEVERITY_SELECTABLE("attribute[Severity].value"),
    DUE_DATE_SELECTABLE("attribute[Estimated Completion Date].generic"),

    ON_HOLD_SELECTABLE("interface[Change On Hold]"),

    /**
     * These three test whether the object's type is a kind of the named type, so one request can
     * tell change orders, actions and requests apart.
     */
    IS_TYPE_CHANGE_ORDER_SELECTABLE("type.kindof[Change Order]"),
    IS_TYPE_CHANGE_ACTION_SELECTABLE("type.kindof[Change Action]"),
    IS_TYPE_CHANGE_REQUEST_SELECTABLE("type.kindof[Change Request]"),

    /**
     * Follows the Change Coordinator relationship to a Person and selects that person's name.
     */
    CHANGE_COORDINATOR_PERSON_SELECTABLE("from[Change Coordinator].to[Person].name");

    /**
     * Holds the query string, so stringifying CO_TITLE_SELECTABLE yields "attribute[Title].value"
     * rather than the constant's name.
     */
    private String name;

    XChangeIdCard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @params ChangeGovernanceServices.ChangeIdCardENUM
     * @return XChangeIdCard to be used in new method
     * @deprecated kept only to translate the old enum
     *
     * Method to help customer transform old enum into new one
     */
    @Deprecated
    public static XChangeIdCard translateFromOldEnum(IChangeGovernanceServices.ChangeIdCardENUM cardEnum) {
        // Each old constant maps one to one onto the new constant whose name adds underscores, so
        // COTITLESELECTABLE becomes CO_TITLE_SELECTABLE. A null argument makes the switch throw
        // NullPointerException.
        switch (cardEnum) {
            case NAMESELECTABLE:
                return NAME_SELECTABLE;
            case TYPESELECTABLE:
                return TYPE_SELECTABLE;
            case CURRENTSELECTABLE:
                return CURRENT_SELECTABLE;
            case OWNERSELECTABLE:
                return OWNER_SELECTABLE;
            case POLICYSELECTABLE:
                return POLICY_SELECTABLE;
            case DESCRIPTIONSELECTABLE:
                return DESCRIPTION_SELECTABLE;
            case ORIGINATEDSELECTABLE:
                return ORIGINATED_SELECTABLE;
            case ORGANIZATIONSELECTABLE:
                return ORGANIZATION_SELECTABLE;
            case PROJECTSELECTABLE:
                return PROJECT_SELECTABLE;
            case MODIFIEDSELECTABLE:
                return MODIFIED_SELECTABLE;
            case COTITLESELECTABLE:
                return CO_TITLE_SELECTABLE;
            case CATITLESELECTABLE:
                return CA_TITLE_SELECTABLE;
            case ORIGINATORSELECTABLE:
                return ORIGINATOR_SELECTABLE;
            case SEVERITYSELECTABLE:
                return SEVERITY_SELECTABLE;
            case DUEDATESELECTABLE:
                return DUE_DATE_SELECTABLE;
            case ONHOLDSELECTABLE:
                return ON_HOLD_SELECTABLE;
            case ISTYPECHANGEORDERSELECTABLE:
                return IS_TYPE_CHANGE_ORDER_SELECTABLE;
            case ISTYPECHANGEACTIONSELECTABLE:
                return IS_TYPE_CHANGE_ACTION_SELECTABLE;
            case ISTYPECHANGEREQUESTSELECTABLE:
                return IS_TYPE_CHANGE_REQUEST_SELECTABLE;
            case CHANGECOORDINATORPERSONSELECTABLE:
                return CHANGE_COORDINATOR_PERSON_SELECTABLE;
        }
        // Reached only for an old constant that no case names; the caller then receives null.
        return null;
    }
}
