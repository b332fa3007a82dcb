package com.ark;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the com.ark hearing-aid SDK (see README): the parameters of one memory, by name. */
public class ParameterList {
    private final Map<String, Parameter> byId = new LinkedHashMap<>();

    ParameterList(List<String> names) {
        for (String name : names) {
            byId.put(name, new Parameter());
        }
    }

    /** The parameter of that name, or null when the memory has none. */
    public Parameter getById(String id) {
        return byId.get(id);
    }

    Map<String, Integer> values() {
        Map<String, Integer> values = new LinkedHashMap<>();
        byId.forEach((name, parameter) -> values.put(name, parameter.getValue()));
        return values;
    }

    void load(Map<String, Integer> values) {
        values.forEach((name, value) -> byId.get(name).setValue(value));
    }
}
