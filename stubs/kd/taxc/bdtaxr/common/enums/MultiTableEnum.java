/* Stand-in for the tax base module's multi-table models (replacement written for this project): model number and id. */
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", 1L);

    private final String model;
    private final Long modelId;

    MultiTableEnum(String model, Long modelId) {
        this.model = model;
        this.modelId = modelId;
    }

    public String getModel() {
        return model;
    }

    public static Long getModelIdByNumber(String model) {
        for (MultiTableEnum value : values()) {
            if (value.model.equals(model)) {
                return value.modelId;
            }
        }
        return null;
    }
}
