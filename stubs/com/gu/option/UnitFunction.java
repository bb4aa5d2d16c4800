// Stand-in for the com.gu option library (a dirchooser dependency, not served): an action on a value.
package com.gu.option;

public interface UnitFunction<T> {

    void apply(T value);
}
