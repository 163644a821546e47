package com.jalrator.rfidlib.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags grouped under named nodes, for export.
 */
public class TagTree {
    private final List<TagNode> roots = new ArrayList<>();

    /**
     * Adds a group (tag null) or a tag leaf under parent; a null parent adds at the top level.
     */
    public TagNode add(TagNode parent, String name, Object tag) {
        TagNode node = new TagNode(name, tag, parent == null ? 0 : parent.level + 1);
        (parent == null ? roots : parent.children).add(node);
        return node;
    }

    // Every node, each before its children.
    public ArrayList<TagNode> doExport() {
        ArrayList<TagNode> list = new ArrayList<>();
        walk(roots, list);
        return list;
    }

    private void walk(List<TagNode> nodes, ArrayList<TagNode> list) {
        for (TagNode node : nodes) {
            list.add(node);
            walk(node.children, list);
        }
    }
}
