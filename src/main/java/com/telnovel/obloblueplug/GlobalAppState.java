/*
 * Keeps one app-wide phase value from a fixed set in the Application object, starting at IDLE,
 * which any component can set and read.
 */
package com.telnovel.obloblueplug;

import android.app.Application;

public class GlobalAppState extends Application {

    public enum AppStateEnum {
        SCANNING,
        CONNECTING,
        DISCOVERING_SERVICES,
        INTERACTING,
        IDLE
    }

    private AppStateEnum currentState = AppStateEnum.IDLE;

    public void setState(AppStateEnum _newState) {
        currentState = _newState;
    }

    public AppStateEnum getCurrentState() {
        return currentState;
    }
}
