package com.ark;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): the memories of a hearing aid. The four
 * spaces that are no program come first, so kNvmMemoryN has the ordinal N + 4.
 */
public enum ParameterSpace {
    kActiveMemory, kSystemActiveMemory, kSystemNvmMemory, kUnspecifiedMemory,
    kNvmMemory0, kNvmMemory1, kNvmMemory2, kNvmMemory3, kNvmMemory4
}
