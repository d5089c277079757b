/*
 * Immutable response for an export dialog that pairs a sub-context ID and filter name with an
 * ExportPermissionBean carrying the validity flag, error text and templates.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ExportDialogBean {
    @XmlElement
    private final String subContextID;
    @XmlElement
    private final String subContextFilterName;
    @XmlElement
    private final ExportPermissionBean permission;

    /**
     * The permission bean is stored by reference, not copied, so later changes to its template map
     * show through getPermission.
     */
    public ExportDialogBean(String subContextID, String subContextFilterName, ExportPermissionBean permissionBean) {
        this.subContextID = subContextID;
        this.subContextFilterName = subContextFilterName;
        this.permission = permissionBean;
    }

    public String getSubContextID() {
        return subContextID;
    }

    public ExportPermissionBean getPermission() {
        return permission;
    }
}
