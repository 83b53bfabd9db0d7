/* Stand-in for the host platform: listens to a tree view's node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
