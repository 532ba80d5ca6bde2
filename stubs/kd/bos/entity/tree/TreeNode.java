package kd.bos.entity.tree;

/** Stand-in for the platform's tree node: a node of an org tree, identified by the org id as text. */
public class TreeNode {
    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
