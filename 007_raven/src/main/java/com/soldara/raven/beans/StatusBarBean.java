package com.soldara.raven.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusBarBean {

    @XmlElement(name = "count")
    private int count;

    @XmlElement(name = "todo")
    private double todo;

    @XmlElement(name = "pass")
    private double pass;

    @XmlElement(name = "fail")
    private double fail;

    /**
     * The private no-arg constructor lets JAXB instantiate the bean reflectively; other callers
     * must supply all four values.
     */
    private StatusBarBean(){
    }

    /**
     * Values are stored as given, with no range or sum checks.
     */
    public StatusBarBean(int count, double todo, double pass, double fail){
        this.count = count;
        this.todo = todo;
        this.pass = pass;
        this.fail = fail;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getTodo() {
        return todo;
    }

    public void setTodo(double todo) {
        this.todo = todo;
    }

    public double getPass() {
        return pass;
    }

    public void setPass(double pass) {
        this.pass = pass;
    }

    public double getFail() {
        return fail;
    }

    public void setFail(double fail) {
        this.fail = fail;
    }
}
