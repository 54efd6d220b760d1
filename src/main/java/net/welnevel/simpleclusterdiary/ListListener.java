/*
 * Callback for a tap on a DayEntry in a list; the default ignores it.
 */
package net.welnevel.simpleclusterdiary;

public interface ListListener {
    default void onListClick(DayEntry d) {
        //Nothing here.
    }
}
