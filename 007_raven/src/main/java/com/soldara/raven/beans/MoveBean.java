package com.soldara.raven.beans;

import java.net.URI;
import javax.xml.bind.annotation.*;

/**
 * The root element is "move", and JAXB binds the fields directly by name.
 */
@XmlRootElement(name = "move")
@XmlAccessorType(XmlAccessType.FIELD)
public class MoveBean {
    /**
     * after, before, index and position are separate ways to give a target, and each may be null.
     */
    private URI after;
    private URI before;
    private Integer index;
    private Position position;

    public MoveBean() {
    }

    public URI getAfter() {
        return after;
    }

    public void setAfter(URI after) {
        this.after = after;
    }

    public URI getBefore() {
        return before;
    }

    public void setBefore(URI before) {
        this.before = before;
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
     * JAXB binds these by their exact names, so renaming one changes the input that is accepted.
     */
    public enum Position {
        Earlier, Later, First, Last
    }
}
