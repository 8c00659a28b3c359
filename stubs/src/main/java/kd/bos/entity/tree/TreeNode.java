/* Stand-in for the host platform: a node of a display tree. */
package kd.bos.entity.tree;

import java.io.Serializable;

/**
 * A tree node: its parent's id, its own id and its label.
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String parentId;
    private final String id;
    private final String text;

    /** Creates a node under the given parent. */
    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    /** Returns the parent's id. */
    public String getParentId() {
        return parentId;
    }

    /** Returns the node id. */
    public String getId() {
        return id;
    }

    /** Returns the label. */
    public String getText() {
        return text;
    }
}
