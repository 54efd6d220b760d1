/*
 * Row shape for getNumEntriesByDay results: a date string paired with a count.
 */
package net.welnevel.simpleclusterdiary;

public class EntryTuple {
    public int num;
    public String date;
}
