/*
 * Hooks for the activity's '+' button: hidePlus defaults to false, onPlusClick to nothing.
 */
package net.welnevel.simpleclusterdiary;

public interface PlusInterface {

    default boolean hidePlus() {
        return false;
    }

    default void onPlusClick() {
        //Nothing here.
    }
}
