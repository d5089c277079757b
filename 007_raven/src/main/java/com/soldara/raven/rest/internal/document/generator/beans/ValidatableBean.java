/*
 * Declares an empty abstract JAXB root-element type with no fields or methods of its own.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public abstract class ValidatableBean
{
}
