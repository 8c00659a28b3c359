/*
 * Builds a flat list of tree nodes describing the selectable field paths of an entity, driven by
 * an EntityFieldTreeOption. getNodes first computes the voucher-capable field names.
 * buildFldTreeNodes then walks header, entry and base-data properties, and buildBDFldRefPropNodes
 * walks properties of referenced base data. buildFldTreeNode turns one property into a node whose
 * id is its dotted path. Every node goes into the one shared EntityFieldTreeResult, and its
 * addNode drops paths deeper than its limit. Repeated getNodes calls on one instance add nodes
 * again to the same result.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

class EntityFieldNodeHandle {
    private static Log log = LogFactory.getLog(EntityFieldNodeHandle.class);
    private EntityFieldTreeOption option;
    /**
     * Set only by getNodes; buildFldTreeNodes reads it, so it must be filled before the walk
     * starts.
     */
    private Set<String> vchAbleFields; //可输出凭证
    /**
     * Shared by every recursive call; all nodes and non-field ids of one walk accumulate here.
     */
    private EntityFieldTreeResult result = new EntityFieldTreeResult();


    public EntityFieldNodeHandle(EntityFieldTreeOption option) {
        this.option = option;
    }

    public EntityFieldTreeResult getNodes() {
        // Computed before the walk because the top-level field filter in buildFldTreeNodes depends
        // on it.
        vchAbleFields = DapUtil.getVchFields(option.getEntityType());
        //可导出凭证的字段
        try {
            // No current node is passed, so the root entity node is created with the option's
            // parent node id, an empty prefix and base-data expansion on.
            this.buildFldTreeNodes(option.getEntityType(), option.getParentNode(), option.isReadEntryEntity(), true, null, "");
        }
        catch (CloneNotSupportedException e) {
            // A clone failure is only logged; whatever nodes were built so far are still returned.
            log.error(e);
        }
        // In DynamicText mode two fixed placeholder nodes are appended under the root entity id,
        // with braced ids like the field ids in that mode.
        if(option.getExprType()==ExpressionType.DynamicText){
            //此处写死处理的值
            TreeNode sscApproveMsg = new TreeNode(option.getEntityType().getName(), "{sscApproveMsg}", ResManager.loadKDString("共享审批信息","EntityTreeUtil_1","fi-ai-common"));
            TreeNode sscInnerMsg = new TreeNode(option.getEntityType().getName(), "{sscInnerMsg}", ResManager.loadKDString("共享内部说明","EntityTreeUtil_2","fi-ai-common"));
            result.addNode(sscApproveMsg);
            result.addNode(sscInnerMsg);
        }

        return result;
    }


    /**
     * 递归生成字段树
     *
     * @param entityType
     * @param readEntryEntity
     * @param searchSubBaseData
     * @param currentEntityNode
     * @param prefix            属性前缀
     * @throws CloneNotSupportedException
     */
    private void buildFldTreeNodes(IDataEntityType entityType, TreeNode parentNode, boolean readEntryEntity, boolean searchSubBaseData, TreeNode currentEntityNode, String prefix) throws CloneNotSupportedException {
        // Only the root call arrives without a node. The entity node id is the entity name, which
        // is also recorded in nonFields so it is not treated as a field.
        if (currentEntityNode == null) {
            String parentId = "";
            if (parentNode != null) {
                parentId = parentNode.getId();
            }
            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            if (((EntityType) entityType).getDisplayName() != null) {
                entityNodeName = (((EntityType) entityType).getDisplayName()).toString();
            }
            result.getNonFields().add(entityNodeId);
            currentEntityNode = new TreeNode(parentId, entityNodeId, entityNodeName);
        }
        // Node count before the loop, so the entity node is added only if this pass added at least
        // one node below it.
        int oriNodeCount = result.getNodes().size();
        for (IDataEntityProperty property : entityType.getProperties()) {
            TreeNode fldNode = null;
            String dbAlias = property.getAlias();
            // A missing DB alias skips only plain fields and base data; entries and other
            // properties still go on.
            if (StringUtils.isEmpty(dbAlias))
                if (property instanceof FieldProp || property instanceof BasedataProp) {
                    continue;
                }
            // Under a creator, modifier or disabler prefix the person handler consumes every
            // property, adding at most number, name and masterid.
            boolean personNodeFlag = createPersonNode(prefix, property, currentEntityNode);
            if (personNodeFlag) {
                continue;
            }
            if (property instanceof EntryProp) {//分录属性，递归调用
                // The entry name is marked as a non-field even when entries are not read.
                result.getNonFields().add(property.getName());
                if (readEntryEntity) {
                    IDataEntityType childEntity = ((EntryProp) property).getItemType();
                    // Entries whose item type has no alias are skipped entirely.
                    if (StringUtils.isBlank(childEntity.getAlias())) {
                        continue;
                    }
                    //分录要作为中间多余节点
                    TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), ((EntryProp) property).getDisplayName().toString());
                    // Example: an entry "entryentity" at the root gets prefix "entryentity"; a
                    // sub-entry "subentry" inside it gets "entryentity.subentry". The entry node's
                    // own id stays the bare entry name.
                    String pfx = property.getName();
                    if (!StringUtils.isBlank(prefix))
                        pfx = prefix + "." + property.getName();
                    // The entry node is passed as the current node, so its fields hang under it,
                    // and it enters the result only if it received fields.
                    buildFldTreeNodes(childEntity, currentEntityNode, readEntryEntity, searchSubBaseData, entityNode, pfx);
                }
            } else {
                // The voucher-field filter applies only in the top-level pass and only when the
                // set is non-empty; inside base data (searchSubBaseData false) every property is
                // considered.
                if (searchSubBaseData && vchAbleFields.size() > 0 && !vchAbleFields.contains(property.getName())) //只处理可输出凭证的字段
                    continue;
                // At the top level a base-data property gets an intermediate node instead of a
                // field node. It is then walked with entries and further expansion turned off, so
                // its own base-data fields become field nodes plus referenced sub-nodes.
                if (property instanceof BasedataProp && searchSubBaseData) {//基础资料字段，继续往下一层一层找
                    BasedataProp bdProp = (BasedataProp) property;
                    IDataEntityType bdType = bdProp.getComplexType();
                    //基础资料属性增加一层中间多余节点
                    TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), bdProp.getDisplayName().toString());
                    String pfx = property.getName();
                    if (!StringUtils.isBlank(prefix))
                        pfx = prefix + "." + property.getName();
                    buildFldTreeNodes(bdType, currentEntityNode, false, false, entityNode, pfx);//递归,下一级不加载
                } else {
                    fldNode = buildFldTreeNode(property, currentEntityNode, prefix);
                    if (fldNode != null) {

                        result.addNode(fldNode);
                        if (property instanceof BasedataProp) {
                            BasedataProp bdProp = (BasedataProp) property;
                            IDataEntityType bdType = bdProp.getComplexType();
                            // For non-flex base data the full entity type is reloaded by name so
                            // all its properties are present; if that throws KDException the
                            // property's own complex type is used.
                            if (!(property instanceof FlexProp))
                                try {
                                    bdType = MetadataServiceHelper.getDataEntityType(bdType.getName());
                                } catch (KDException ex) {
                                    ex.printStackTrace();
                                }
                            String pfx = property.getName();
                            if (!StringUtils.isBlank(prefix))
                                pfx = prefix + "." + property.getName();
                            // loadSubBaseMeta true lets the next level reload full metadata once
                            // more; deeper levels do not.
                            buildBDFldRefPropNodes(bdType, fldNode, pfx, true);
                        }
                    }
                }
            }
        }
        // Example: a root entity contributing three field nodes ends with four nodes, the entity
        // node added last.
        if (oriNodeCount != result.getNodes().size()) //没加任何字段的实体不添加到tree中
            result.addNode(currentEntityNode);

    }


    /**
     * 生成基础资料字段属性下一级节点
     *
     * @param bdType
     * @param bdFldNode
     * @param prefix
     * @param loadSubBaseMeta
     */
    private void buildBDFldRefPropNodes(IDataEntityType bdType, TreeNode bdFldNode, String prefix, boolean loadSubBaseMeta) {
        // Entries are skipped here. Each nested base-data property yields a field node and then
        // its own referenced properties, with the prefix growing one segment per level.
        for (IDataEntityProperty property : bdType.getProperties()) {
            TreeNode fldNode = null;
            String dbAlias = property.getAlias();
            if (StringUtils.isEmpty(dbAlias))
                if (property instanceof FieldProp || property instanceof BasedataProp) {
                    continue;
                }
            boolean personNodeFlag = createPersonNode(prefix, property, bdFldNode);
            if (personNodeFlag) {
                continue;
            }
            if (property instanceof EntryProp) {//分录属性跳过
                continue;
            } else {
                fldNode = buildFldTreeNode(property, bdFldNode, prefix);
                if (fldNode != null) {

                    result.addNode(fldNode);
                    if (property instanceof BasedataProp) {
                        BasedataProp bdProp = (BasedataProp) property;
                        IDataEntityType refBdType = bdProp.getComplexType();
                        // Full metadata is reloaded only on the first level; deeper levels use the
                        // property's complex type as given.
                        if (loadSubBaseMeta && !(property instanceof FlexProp))
                            try {
                                refBdType = MetadataServiceHelper.getDataEntityType(refBdType.getName());
                            } catch (KDException ex) {
                                ex.printStackTrace();
                            }
                        // Example: prefix "customer" and property "group" give "customer.group".
                        String pfx = prefix + "." + bdProp.getName();
                        buildBDFldRefPropNodes(refBdType, fldNode, pfx, false);
                    }
                }
            }
        }
    }

    /**
     * 构造字段树节点
     *
     * @param parentNode
     * @param prefix
     * @return
     */
    private TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, TreeNode parentNode, String prefix) {
        TreeNode fldNode = null;
        boolean isMatch = true;
        // With a field type set, the property must be an instance of it. A DecimalProp request
        // additionally rejects BigIntProp properties.
        if (option.getFieldType() != null) {
            if (!(option.getFieldType().isInstance(fldProperty)))
                isMatch = false;
            if (DecimalProp.class.equals(option.getFieldType()) && BigIntProp.class.isInstance(fldProperty))
                isMatch = false;
        }
        DynamicProperty prop = (DynamicProperty) fldProperty;
        // A node is built only if the type matches and the property has a DB alias. It also needs
        // a display name, or must be the id field with includeID on; otherwise null is returned.
        if (isMatch && prop != null &&
                ((option.isIncludeID()
                        && "id".equalsIgnoreCase(prop.getName())) ||
                        prop.getDisplayName() != null) && StringUtils.isNotEmpty(fldProperty.getAlias())) {
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            // In DynamicText mode the id is wrapped in braces, e.g. "{customer.name}".
            if(option.getExprType()== ExpressionType.DynamicText){
                fldNodeId = "{"+fullPropName+"}";
            }
            // The name falls back to the property name, which covers an id field without a display
            // name.
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
        }

        return fldNode;
    }

    /**
     * 生成创建人、修改人及禁用人节点(仅保留用户的number、name和masterid三个属性节点)
     *
     * @param prefix
     * @param property
     * @param node
     * @return
     */
    private boolean createPersonNode(String prefix, IDataEntityProperty property, TreeNode node) {
        // The check is on the prefix suffix, so any path ending in creator, modifier or disabler,
        // e.g. "customer.creator", counts as a person reference.
        boolean personFlag = (prefix.endsWith("creator") || prefix.endsWith("modifier") || prefix.endsWith("disabler"));
        boolean personPropertyFlag = "number".equals(property.getName()) || "name".equals(property.getName()) || "masterid".equals(property.getName());

        if (personFlag) {
            if (personPropertyFlag) {
                TreeNode fldNode = buildFldTreeNode(property, node, prefix);
                if (fldNode != null)
                    result.addNode(fldNode);
            }
            // Returns true even for properties not kept, so the caller skips all other properties
            // of the person data.
            return true;
        }
        return false;
    }


}
