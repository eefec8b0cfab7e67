/*
 * Declares one check that reports whether an implementing object is currently selected.
 */
package app.fragments;

public interface Selectable {
    public boolean isSelected();

}
