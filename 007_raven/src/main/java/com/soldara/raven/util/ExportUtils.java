/*
 * Turns a map of custom field names to values into JAXB elements for XML export. Each key becomes
 * an element name with spaces replaced by underscores, so "Step Result" becomes Step_Result.
 */
package com.soldara.raven.util;

import com.soldara.raven.beans.export.OptionCustomFieldXMLBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ExportUtils {

  private ExportUtils() {
  }

  public static List<JAXBElement> mapTestStepCustomFieldsToXML(final Map<String, Object> testStepCustomFieldsXMLBeanMap) {
    return testStepCustomFieldsXMLBeanMap.entrySet().stream()
        .map(ExportUtils::mapStepToXML)
        .collect(Collectors.toList());
  }

  /**
   * A Collection value is wrapped in an OptionCustomFieldXMLBean. Any other value is cast to
   * String.
   */
  private static JAXBElement mapStepToXML(final Map.Entry<String, Object> customFieldsEntry){
    final Object value =  customFieldsEntry.getValue();
    if(value instanceof Collection){
      final List customFieldOptionBeans = (List) customFieldsEntry.getValue();
      return new JAXBElement(new QName(customFieldsEntry.getKey().replace(" ","_")), OptionCustomFieldXMLBean.class, new OptionCustomFieldXMLBean(
          customFieldOptionBeans));
    } else {
      return new JAXBElement(new QName(customFieldsEntry.getKey().replace(" ", "_")), String.class, (String) customFieldsEntry.getValue());
    }
  }

}
