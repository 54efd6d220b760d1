/*
 * Callback received through onCreatedView; HistoryFragment uses it to configure its child list.
 */
package net.welnevel.simpleclusterdiary;

public interface LiveCycleListener {

    public void onCreatedView();

}
