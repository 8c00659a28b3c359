/*
 * Tests that EntityFieldNodeHandle turns the frm_task entity into a field tree and that
 * EntityFieldTreeResult and DapUtil shape and filter it. Each test builds an option with option(),
 * narrows it by field type, expression type, parent node or a bill parameter, then flattens the
 * result with nodes() into "parent>id" strings and checks membership or exact order. The depth
 * test changes a shared bill parameter and clears it in finally, so later tests see the default
 * depth again.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.fi.frm.common.TestData;

class EntityFieldTreeTest {

    /**
     * Every test starts from this frm_task option; readEntries decides whether the entry entities
     * planentry and ruleentry are walked at all.
     */
    static EntityFieldTreeOption option(boolean readEntries) {
        EntityFieldTreeOption option = new EntityFieldTreeOption();
        option.setEntityType(DapUtil.getEntityTypeByNumber("frm_task"));
        option.setReadEntryEntity(readEntries);
        return option;
    }

    /**
     * The nodes as "parent>id".
     */
    static List<String> nodes(EntityFieldTreeResult result) {
        // The root's parent id is empty, so the root shows as ">frm_task"; order is kept, which
        // the exact-list assertions rely on.
        return result.getNodes().stream().map(n -> n.getParentId() + ">" + n.getId()).collect(Collectors.toList());
    }

    @Test
    void fieldTreeWalksEntriesAndBaseDataOneLevelDownAndKeepsThreeUserFields() {
        EntityFieldTreeResult result = new EntityFieldNodeHandle(option(true)).getNodes();
        List<String> nodes = nodes(result);
        // Fields under entries keep their full dotted path, e.g. the datatype node's id is
        // planentry.ruleentry.datatype while its parent is just ruleentry.
        assertTrue(nodes.containsAll(List.of("frm_task>id", "frm_task>createtime", "org>org.number", "org>org.name",
                "frm_task>org", "creator>creator.number", "creator>creator.name", "creator>creator.masterid", "frm_task>creator",
                "planentry>planentry.seq", "ruleentry>planentry.ruleentry.datatype", "amttype>planentry.ruleentry.amttype.number",
                "ruleentry>amttype", "planentry>ruleentry", "frm_task>planentry")), nodes.toString());
        // Of the user base data only number, name and masterid appear, so phone and id must be
        // absent.
        assertFalse(nodes.contains("creator>creator.phone"));
        assertFalse(nodes.contains("creator>creator.id"));
        // Base data inside base data is walked too: org.parent gets its own child
        // org.parent.number.
        assertTrue(nodes.containsAll(List.of("org>org.parent", "org.parent>org.parent.number")), nodes.toString());
        // The root is added after all of its children, so it is the last node.
        TreeNode root = result.getNodes().get(result.getNodes().size() - 1);
        assertEquals(">frm_task", root.getParentId() + ">" + root.getId());
        assertEquals("对账任务", root.getText());
        // nonFields collects the entity and entry ids, which group fields rather than being fields
        // themselves.
        assertTrue(result.getNonFields().containsAll(Set.of("frm_task", "planentry", "ruleentry")));

        EntityFieldTreeResult header = new EntityFieldNodeHandle(option(false)).getNodes();
        // Without entries no planentry node is emitted, yet planentry is still reported among the
        // nonFields.
        assertFalse(nodes(header).stream().anyMatch(n -> n.contains("planentry")));
        assertTrue(header.getNonFields().contains("planentry"));
    }

    @Test
    void fieldTypeKeepsOnlyThatKindAndDecimalLeavesOutLongs() {
        EntityFieldTreeOption dates = option(false);
        dates.setFieldType(DateTimeProp.class);
        // Only date fields survive, plus period as the parent of its two dates and the root at the
        // end, in this exact order.
        assertEquals(List.of("frm_task>createtime", "period>period.begindate", "period>period.enddate", "frm_task>period",
                "frm_task>begintime", ">frm_task"), nodes(new EntityFieldNodeHandle(dates).getNodes()));

        EntityFieldTreeOption decimals = option(true);
        decimals.setFieldType(DecimalProp.class);
        // With DecimalProp not even the root is returned, since no decimal field is left.
        assertEquals(List.of(), nodes(new EntityFieldNodeHandle(decimals).getNodes()));
    }

    @Test
    void dynamicTextBracesFieldIdsAndAddsTheTwoFixedNodes() {
        EntityFieldTreeOption option = option(false);
        option.setExprType(ExpressionType.DynamicText);
        // The given parent node becomes the root's parent, which yields "bill7>frm_task".
        option.setParentNode(new TreeNode("", "bill7", "单据"));
        List<String> nodes = nodes(new EntityFieldNodeHandle(option).getNodes());
        assertTrue(nodes.containsAll(List.of("frm_task>{id}", "org>{org.number}", "frm_task>org", "creator>{creator.name}")), nodes.toString());
        // The two brace-wrapped fixed nodes are appended after the root, so they are the last two
        // nodes.
        assertEquals(List.of("bill7>frm_task", "frm_task>{sscApproveMsg}", "frm_task>{sscInnerMsg}"),
                nodes.subList(nodes.size() - 3, nodes.size()));
    }

    @Test
    void pathDepthIsFourUnlessTheBillParameterSetsIt() {
        EntityFieldTreeResult byDefault = new EntityFieldTreeResult();
        // Depth is counted in dotted segments: a.b.c.d has four and is kept, a.b.c.d.e has five
        // and addNode drops it.
        byDefault.addNode(new TreeNode("a", "a.b.c.d", "d"));
        byDefault.addNode(new TreeNode("a", "a.b.c.d.e", "e"));
        assertEquals(List.of("a>a.b.c.d"), nodes(byDefault));

        // With depth 3, planentry.ruleentry.datatype (3 segments) stays and
        // planentry.ruleentry.amttype.number (4) is cut.
        TestData.billParam("prop.path.deep", "3");
        try {
            List<String> nodes = nodes(new EntityFieldNodeHandle(option(true)).getNodes());
            assertTrue(nodes.contains("ruleentry>planentry.ruleentry.datatype"));
            assertFalse(nodes.contains("amttype>planentry.ruleentry.amttype.number"));
        } finally {
            // Clearing the parameter restores the default depth of four for any later test.
            TestData.billParam("prop.path.deep", null);
        }
    }

    @Test
    void vchFieldsGatherFieldsOfEveryEntryLevelAndEntityTypesComeByNumber() {
        Set<String> fields = DapUtil.getVchFields(DapUtil.getEntityTypeByNumber("frm_task"));
        // Field keys are gathered from the header and both entry levels, e.g. seq and datatype,
        // while the entry keys themselves are not included.
        assertTrue(fields.containsAll(Set.of("id", "org", "createtime", "seq", "fbasedataid", "datatype", "bizobj")), fields.toString());
        assertFalse(fields.contains("planentry") || fields.contains("ruleentry") || fields.contains("account"));
        // A StringBuilder holding the number is accepted as well; a null number yields null.
        assertEquals("bos_user", DapUtil.getEntityTypeByNumber(new StringBuilder("bos_user")).getName());
        assertNull(DapUtil.getEntityTypeByNumber(null));
    }
}
