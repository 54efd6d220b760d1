package net.welnevel.simpleclusterdiary;

import android.app.Application;

/**
 * Application-wide state: the database password, "" until it is set.
 */
public class GlobalData extends Application {
    private String mState = "";

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }
}
