package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A forest built from nodes by their parent ids. A node whose parent is not among the nodes is a
 * root. Children keep the order in which the nodes were given.
 */
public class Tree {
    private final List<TreeNode> roots;

    private Tree(List<TreeNode> roots) {
        this.roots = roots;
    }

    public static Tree buildTreeByPid(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            byId.put(node.id, node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.pid);
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.children.add(node);
            }
        }
        return new Tree(roots);
    }

    /**
     * Every node, depth first: each parent before its children, with its level set.
     */
    public List<TreeNode> getList() {
        List<TreeNode> list = new ArrayList<>();
        for (TreeNode root : roots) {
            addDepthFirst(root, 1, list);
        }
        return list;
    }

    private static void addDepthFirst(TreeNode node, int level, List<TreeNode> list) {
        node.level = level;
        list.add(node);
        for (TreeNode child : node.children) {
            addDepthFirst(child, level + 1, list);
        }
    }
}
