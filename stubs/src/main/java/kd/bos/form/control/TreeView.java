// Stand-in of the platform's tree view: nodes added, checked and focused, and its check and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private TreeNode focus;
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> checked.add(n.getId()));
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    public void uncheckNode(String id) {
        checked.remove(id);
    }

    /** The person checks or unchecks a node. */
    public void setChecked(String id, boolean check) {
        if (check) {
            checked.add(id);
        } else {
            checked.remove(id);
        }
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    /** The node and its parent id, found anywhere in the tree. */
    public TreeNode find(String id) {
        return find(nodes, id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        for (TreeNode n : list == null ? new ArrayList<TreeNode>() : list) {
            if (id.equals(n.getId())) {
                return n;
            }
            TreeNode c = find(n.getChildren(), id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    public TreeState getTreeState() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : checked) {
            TreeNode n = find(id);
            Map<String, Object> m = new HashMap<>();
            m.put("id", id);
            m.put("parentid", n == null ? null : n.getParentid());
            m.put("text", n == null ? null : n.getText());
            list.add(m);
        }
        return new TreeState(list);
    }

    @Override
    public String display() {
        String text = (checked.isEmpty() ? "" : "checked " + checked) + (focus == null ? "" : " focus " + focus.getId());
        return text.isEmpty() ? null : text.trim();
    }

    /** The tree's state as the client reports it: the checked nodes. */
    public static class TreeState {
        private final List<Map<String, Object>> checkedNodes;

        public TreeState(List<Map<String, Object>> checkedNodes) {
            this.checkedNodes = checkedNodes;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }
    }
}
