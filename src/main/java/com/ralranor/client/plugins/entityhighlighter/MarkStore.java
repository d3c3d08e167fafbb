/*
 * Config-backed holder, under the entityHighlighterMarks group, for the saved mark list and a
 * format version; getMarks never returns null, and setMarks resets the version to 1.
 */
package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.client.api.config.ConfigGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted storage for marks.
 */
@ConfigGroup(value = "entityHighlighterMarks")
public class MarkStore {

    private int version = 1;
    private List<EntityMark> marks = new ArrayList<>();

    List<EntityMark> getMarks() {
        return marks == null ? new ArrayList<>() : marks;
    }

    void setMarks(List<EntityMark> marks) {
        this.marks = marks;
        this.version = 1;
    }
}
