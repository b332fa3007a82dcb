package com.ark;

import java.util.List;

/** Stand-in for the com.ark hearing-aid SDK (see README): one memory of a product. */
public class ParameterMemory {
    private final ParameterList parameters;

    ParameterMemory(List<String> names) {
        parameters = new ParameterList(names);
    }

    public ParameterList getParameters() {
        return parameters;
    }
}
