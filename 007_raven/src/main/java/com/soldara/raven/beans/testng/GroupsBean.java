package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Wrapper for group elements; each group child becomes one entry of a list that starts empty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupsBean {
    @XmlElement(name = "group")
    private List<GroupBean> groupList = new ArrayList<>();

    public List<GroupBean> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<GroupBean> groupList) {
        this.groupList = groupList;
    }
}
