// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, String... args) {
        this(name, Arrays.asList(args));
    }

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = new ArrayList<>(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public String getDisplayString() {
        return name + "(" + String.join(", ", args) + ")";
    }
}
