/*
 * Holds one node of a chart tree: each node carries a name, a percentage kept as text, a retained
 * size and an object id, and nests its child nodes in a list, so a whole tree serialises as one
 * nested JSON structure.
 */
package com.renvalor.heaphero.entity.eat;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Null fields, such as an unset children list or object id, are left out of the JSON; retainedSize
 * is a primitive, so it is always written, as 0 when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChartNode {

    private String name;
    private List<ChartNode> children;
    private String percentage = "0";
    private long retainedSize;
    private String objectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ChartNode> getChildren() {
        return children;
    }

    public void setChildren(List<ChartNode> children) {
        this.children = children;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }
}
