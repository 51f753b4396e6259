/*
 * Holds one round's puzzle: grid size, start and end squares, instruction count, barriers and
 * optional solutions, read from and written to XML by Simple XML, with the round number stored as
 * an attribute of the board element rather than a child element.
 */
package com.bravalia.robomaze.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Board {

    @ElementList
    private List<Barrier> barriers = new ArrayList<Barrier>();

    /**
     * Marked optional, so XML without a solutions list still reads; the barriers list has no such
     * flag and must appear.
     */
    @ElementList(required = false)
    private List<Solution> solutions = new ArrayList<Solution>();

    @Element
    private Integer instructionCount;

    @Attribute
    private Integer round;

    @Element
    private Integer size;

    @Element
    private Square startPos;

    @Element
    private Square endPos;

    public Integer getInstructionCount() {
        return this.instructionCount;
    }

    /**
     * Used by Simple XML when reading a board; the lists start as empty defaults until the library
     * fills them.
     */
    private Board() {

    }

    public Board(
        final Integer cnt, final Integer round, final Integer size, final Square startPos,
        final Square endPos) {
        this.instructionCount = cnt;
        this.round = round;
        this.size = size;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public List<Solution> getSolutions() {
        return this.solutions;
    }

    public void setSolutions(final List<Solution> solutions) {
        this.solutions = solutions;
    }

    /**
     * Returns the live list, so callers that add barriers change this board directly.
     */
    public List<Barrier> getBarriers() {
        return this.barriers;
    }

    public void setBarriers(final List<Barrier> barriers) {
        this.barriers = barriers;
    }

    public Square getStartPos() {
        return this.startPos;
    }

    public Square getEndPos() {
        return this.endPos;
    }

    public Integer getSize() {
        return this.size;
    }

    public Integer getRound() {
        return this.round;
    }

    /**
     * Leaves out round, instruction count and barriers.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("size: ").append(this.size).append("\n");
        sb.append("start square: ").append(this.startPos.toString()).append("\n");
        sb.append("end square: ").append(this.endPos.toString()).append("\n");
        sb.append("solutions: ").append(this.solutions);
        return sb.toString();
    }
}
