/*
 * Carries the parameters of one table query as a plain mutable bean: paging (page size and
 * number), sorting (an Order and a column), a search text and grouping key, plus indexes, ids and
 * flags for locating a node in a result tree. No method validates or derives anything, so every
 * getter returns exactly what its setter stored. Numeric fields left unset read as 0, booleans as
 * false and references as null.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.util.entity.Order;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DataTableRequest {

    private int draw;
    private int pageSize;
    private int pageNumber;
    private Order order;
    private String column;
    /**
     * Exposed as the bean property search, not searchText, because getSearch and setSearch are its
     * accessors; binders and serialisers that work through accessors must use that name.
     */
    private String searchText;
    private String groupBy;
    private int parentId;
    private int originId;
    /**
     * Holds the servlet request object alongside the query values, so code that receives only this
     * bean can still reach the request.
     */
    private HttpServletRequest request;
    /**
     * Stored as the caller's own list, not a copy, so later changes to that list show through
     * getIdPathInResultTree.
     */
    private List<Integer> idPathInResultTree;
    private String type;
    private int rootNodeIndex;
    private int classNodeIndex;
    private int skip;
    /**
     * Because the accessors are isFirstNonNativeFrame and setFirstNonNativeFrame, bean tools see
     * this field as the property firstNonNativeFrame; in the same way, isRootNode is seen as
     * rootNode.
     */
    private boolean isFirstNonNativeFrame;
    private int stackNodeIndex;
    private boolean isRootNode;
    private String packageName;
    /**
     * Unlike the other numeric fields this is a double, so fractional values are kept exactly as
     * given rather than truncated.
     */
    private double parentPercentage;
    private int totalServerSideRecords;

    public int getDraw() {
        return draw;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getSearch() {
        return searchText;
    }

    public void setSearch(String searchText) {
        this.searchText = searchText;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public List<Integer> getIdPathInResultTree() {
        return idPathInResultTree;
    }

    public void setIdPathInResultTree(List<Integer> idPathInResultTree) {
        this.idPathInResultTree = idPathInResultTree;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRootNodeIndex() {
        return rootNodeIndex;
    }

    public void setRootNodeIndex(int rootNodeIndex) {
        this.rootNodeIndex = rootNodeIndex;
    }

    public int getClassNodeIndex() {
        return classNodeIndex;
    }

    public void setClassNodeIndex(int classNodeIndex) {
        this.classNodeIndex = classNodeIndex;
    }

    public int getOriginId() {
        return originId;
    }

    public void setOriginId(int originId) {
        this.originId = originId;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean isFirstNonNativeFrame() {
        return isFirstNonNativeFrame;
    }

    public void setFirstNonNativeFrame(boolean firstNonNativeFrame) {
        isFirstNonNativeFrame = firstNonNativeFrame;
    }

    public int getStackNodeIndex() {
        return stackNodeIndex;
    }

    public void setStackNodeIndex(int stackNodeIndex) {
        this.stackNodeIndex = stackNodeIndex;
    }

    public boolean isRootNode() {
        return isRootNode;
    }

    public void setRootNode(boolean rootNode) {
        isRootNode = rootNode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public double getParentPercentage() {
        return parentPercentage;
    }

    public void setParentPercentage(double parentPercentage) {
        this.parentPercentage = parentPercentage;
    }

    public int getTotalServerSideRecords() {
        return totalServerSideRecords;
    }

    public void setTotalServerSideRecords(int totalServerSideRecords) {
        this.totalServerSideRecords = totalServerSideRecords;
    }
}
