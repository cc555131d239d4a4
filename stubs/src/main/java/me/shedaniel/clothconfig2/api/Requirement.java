// Stand-in for Cloth Config's entry requirement: the entry is shown only while it holds.
package me.shedaniel.clothconfig2.api;

@FunctionalInterface
public interface Requirement {
    boolean check();
}
