package com.soldara.raven.service.impl;

/**
 * The data of the requirement completeness gadget.
 */
public class GadgetRequirementCompletenessDataBean {
}
