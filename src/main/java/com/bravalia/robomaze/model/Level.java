/*
 * Root XML element grouping a level's boards as an ordered list of rounds, read and written by
 * Simple XML.
 */
package com.bravalia.robomaze.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Level {

    @ElementList
    private List<Board> rounds = new ArrayList<Board>();

    public List<Board> getRounds() {
        return rounds;
    }

    public void setRounds(List<Board> rounds) {
        this.rounds = rounds;
    }
}
