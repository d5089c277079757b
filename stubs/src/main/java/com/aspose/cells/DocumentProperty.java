// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** A named property of a workbook, read from and written to the workbook's core properties. */
public class DocumentProperty {
    private final String name;
    private final Supplier<String> getter;
    private final Consumer<String> setter;

    DocumentProperty(String name, Supplier<String> getter, Consumer<String> setter) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        String value = getter.get();
        return value == null ? "" : value;
    }

    public void setValue(Object value) {
        setter.accept(value == null ? null : value.toString());
    }
}
