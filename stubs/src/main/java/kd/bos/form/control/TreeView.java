/*
 * Stand-in for the host platform: a tree view. It keeps the nodes added, the focused, expanded
 * and checked ones and the user's selection, and tells its listeners of node clicks.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Keeps the expanded, checked and focused nodes only in its own fields, where the platform's tree
 * view sends these changes to the browser client.
 */
public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();
    private String focused;

    /** The user's selection in the tree. */
    public class TreeState {

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (String id : selected) {
                TreeNode node = find(id);
                Map<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("parentid", node == null ? null : node.getParentid());
                map.put("text", node == null ? null : node.getText());
                result.add(map);
            }
            return result;
        }

        public String getFocusNodeId() {
            return focused;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    /** Deletes the node with the nodes below it. */
    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        selected.remove(nodeId);
        for (TreeNode node : new ArrayList<>(nodes.values())) {
            if (nodeId.equals(node.getParentid())) {
                deleteNode(node.getId());
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        selected.clear();
        checked.clear();
        expanded.clear();
        focused = null;
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void focusNode(TreeNode node) {
        focused = node == null ? null : node.getId();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    /**
     * Built from the ids last passed to select, not from the tree state the client posts back, as
     * the platform's control reads it.
     */
    public TreeState getTreeState() {
        return new TreeState();
    }

    /** Stand-in: the node of the id, among the nodes added and their children. */
    public TreeNode find(String id) {
        for (TreeNode node : nodes.values()) {
            TreeNode found = node.getTreeNode(id, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Stand-in: the nodes added, in order. */
    public List<TreeNode> nodes() {
        return new ArrayList<>(nodes.values());
    }

    public String focused() {
        return focused;
    }

    public Set<String> checked() {
        return checked;
    }

    /** Stand-in: the user selects these nodes. */
    public void select(String... ids) {
        selected.clear();
        for (String id : ids) {
            selected.add(id);
        }
    }

    /** Stand-in: the user clicks a node. */
    public void fireNodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        focused = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }
}
