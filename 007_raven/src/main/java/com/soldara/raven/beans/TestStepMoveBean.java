package com.soldara.raven.beans;

import java.net.URI;
import javax.xml.bind.annotation.*;

/**
 * Request body for moving a step. after, index and position are objects, so each may arrive null.
 */
@XmlRootElement(name = "move")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestStepMoveBean {
    private URI after;
    private Integer index;
    private Position position;

    public TestStepMoveBean() {
    }

    public URI getAfter() {
        return after;
    }

    public void setAfter(URI after) {
        this.after = after;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Constants are read from the request by name, so renaming one changes the value clients must
     * send.
     */
    public enum Position {
        Earlier, Later, First, Last
    }
}
