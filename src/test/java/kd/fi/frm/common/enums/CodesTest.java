/*
 * Checks three code lookups. DataTypeEnum maps from an int, and a code with no constant gives
 * null. ReconDataTypeEnum maps from a string, with DIFF for any code but "0", null included. For
 * SummaryApiCodeEnum, each constant's name leads back to its value, and an empty or unknown name
 * gives null.
 */
package kd.fi.frm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CodesTest {

    @Test
    void dataTypeCodesReadBackAndAnUnknownCodeIsNull() {
        assertEquals(DataTypeEnum.Detail, DataTypeEnum.getEnum(3));
        assertEquals(DataTypeEnum.SUMMARY_API, DataTypeEnum.getEnum(5));
        assertNull(DataTypeEnum.getEnum(9));
    }

    @Test
    void reconDataTypeCodesReadBackAndOthersFallToDiff() {
        assertEquals(ReconDataTypeEnum.ALL, ReconDataTypeEnum.getEnum("0"));
        assertEquals(ReconDataTypeEnum.DIFF, ReconDataTypeEnum.getEnum("1"));
        assertEquals(ReconDataTypeEnum.DIFF, ReconDataTypeEnum.getEnum("9"));
        assertEquals(ReconDataTypeEnum.DIFF, ReconDataTypeEnum.getEnum(null));
    }

    @Test
    void everySummaryCodeHasANameThatLeadsBackToIt() {
        for (SummaryApiCodeEnum code : SummaryApiCodeEnum.values()) {
            // code.name() is the assertion message, so a failure names the constant whose round
            // trip broke.
            assertEquals(code.getValue(), SummaryApiCodeEnum.getValue(code.getName()), code.name());
        }
        assertEquals("失败。", SummaryApiCodeEnum.FAIL.getName());
        assertNull(SummaryApiCodeEnum.getValue(""));
        assertNull(SummaryApiCodeEnum.getValue("未知。"));
    }
}
