package com.jalrator.rfidlib.data;

/**
 * One entry of a TagTree: a named group or a tag leaf. tag holds this node itself for a group, or
 * the TagItem of a leaf; level is the depth below the root.
 */
public class TagNode {
    public Object tag;
    public int level;
    private final String name;
    final java.util.List<TagNode> children = new java.util.ArrayList<>();

    public TagNode(String name, Object tag, int level) {
        this.name = name;
        this.tag = tag == null ? this : tag;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    // Tags under this node, at any depth.
    public int getCount() {
        int count = 0;
        for (TagNode child : children)
            count += child.tag instanceof TagNode ? child.getCount() : 1;
        return count;
    }
}
