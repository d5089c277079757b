package com.soldara.raven.beans.ccc;

/**
 * Has no fields or methods, so an instance carries no data.
 */
public class CCCDataBean {
}
