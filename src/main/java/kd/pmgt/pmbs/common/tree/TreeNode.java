package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree built by parent id, carrying its row as data.
 */
public class TreeNode {
    final String id;
    final String pid;
    final String name;
    final Object data;
    final List<TreeNode> children = new ArrayList<>();
    int level = 1;

    public TreeNode(String id, String pid, String name, Object data) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.data = data;
    }

    /** 1 for a root, and one more per level below it. */
    public int getLevel() {
        return level;
    }

    public Object getData() {
        return data;
    }
}
