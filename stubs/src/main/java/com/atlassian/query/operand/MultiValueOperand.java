// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MultiValueOperand implements Operand {
    private final List<Operand> values;

    public MultiValueOperand(List<Operand> values) {
        this.values = new ArrayList<>(values);
    }

    public List<Operand> getValues() {
        return values;
    }

    public String getName() {
        return "MultiValueOperand";
    }

    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }
}
