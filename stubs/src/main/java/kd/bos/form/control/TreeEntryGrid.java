/* Stand-in for the host platform: the grid of a tree entry, whose rows hold their parent's id in pid. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
