/*
 * Describes one suspected memory leak as a text description plus two lists of paths to its
 * accumulation point, one of shortest paths and one of common paths, held as plain bean fields
 * with no logic.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.model.leaksuspect.CommonPath;
import com.eat.model.leaksuspect.ShortestPath;

import java.util.List;

public class PotentialMemoryLeak {

    private String description;
    /**
     * Both path lists are stored as the very lists passed in, not copies, and stay null until set,
     * so readers must handle null as well as empty lists.
     */
    private List<ShortestPath> shortestPathToAccumulationPoint;
    private List<CommonPath> commonPathToAccumulationPoint;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ShortestPath> getShortestPathToAccumulationPoint() {
        return shortestPathToAccumulationPoint;
    }

    public void setShortestPathToAccumulationPoint(List<ShortestPath> shortestPathToAccumulationPoint) {
        this.shortestPathToAccumulationPoint = shortestPathToAccumulationPoint;
    }

    public List<CommonPath> getCommonPathToAccumulationPoint() {
        return commonPathToAccumulationPoint;
    }

    public void setCommonPathToAccumulationPoint(List<CommonPath> commonPathToAccumulationPoint) {
        this.commonPathToAccumulationPoint = commonPathToAccumulationPoint;
    }
}
