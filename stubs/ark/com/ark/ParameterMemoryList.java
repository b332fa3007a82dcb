package com.ark;

import java.util.List;

/** Stand-in for the com.ark hearing-aid SDK (see README): the program memories of a product. */
public class ParameterMemoryList {
    private final List<ParameterMemory> items;

    ParameterMemoryList(List<ParameterMemory> items) {
        this.items = items;
    }

    /** The memory at that index, or null past the list. */
    public ParameterMemory getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
