/*
 * Holds the nodes and non-field ids gathered by EntityFieldNodeHandle, dropping nodes whose id
 * path is too deep.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {
	/**
	 * Read from fa_billparam key prop.path.deep each time an instance is created; 4 when unset or
	 * empty.
	 */
	private int maxDeep = FaBillParamUtils.getIntegerValue(null,"prop.path.deep",4);//字段路径深度，默认为4
    private List<TreeNode> nodes = new ArrayList<>();
	private Set<String> nonFields = new HashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

	public Set<String> getNonFields() {
		return nonFields;
	}

	public void setNonFields(Set<String> nonFields) {
		this.nonFields = nonFields;
	}

	public void addNode(TreeNode node) {
		String propPath = node.getId();
		// Example: with depth 4, id "a.b.c.d" has four segments and is kept, while "a.b.c.d.e" is
		// silently dropped.
		String[] deep = propPath.split("\\.");

		if(deep.length <= maxDeep){
			this.nodes.add(node);
		}
    }

}
