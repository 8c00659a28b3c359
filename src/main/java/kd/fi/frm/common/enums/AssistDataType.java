/*
 * Names the two kinds of assist dimension by their type code: base data ("1") and assistant data
 * ("2"). An assist key joins a type code and an entity number or group id with a dot, for example
 * "1.bd_material" or "2.1234"; the static checks accept only the exact codes and return false for
 * anything else, including null and the empty string.
 */
package kd.fi.frm.common.enums;

/**
 * 核算维度数据类型
 */
public enum AssistDataType {
    /**
     * 基础资料
     */
    BASEDATA("1"),
    /**
     * 辅助资料
     */
    ASSISTASNT("2");

    private final String bdType;

    AssistDataType(String bdType) {
        this.bdType = bdType;
    }

    public String getBdType() {
        return bdType;
    }

    /**
     * Example: ("1", "bos_org") gives "1.bos_org". Nothing is checked, so a null part is written as
     * "null".
     */
    public static String makeAssistKey(String bdType, String entityId) {
        return bdType + "." + entityId;
    }

    public static boolean isBaseDataType(String type) {
        return BASEDATA.bdType.equals(type);
    }

    public static boolean isAssistantDataType(String type) {
        return ASSISTASNT.bdType.equals(type);
    }
}
