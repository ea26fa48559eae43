/* Stand-in for the tax base module's rule types (replacement written for this project): each type with the entity holding its rules. */
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    INCOME("tcvat_rule_income"),
    APPORTION("tcvat_rule_apportion");

    private final String entityName;

    RuleTypeEnum(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
