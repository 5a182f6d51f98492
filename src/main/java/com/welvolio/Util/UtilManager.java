package com.welvolio.Util;

import android.app.Activity;

/** The game's entry, through callUtil, to the Util tools that have no other entry. */
public class UtilManager {
    /** param1: the recording's file name. */
    public static final int START_RECORD = 1;
    public static final int STOP_RECORD = 2;
    final Activity activity;

    public UtilManager(Activity activity) {
        this.activity = activity;
    }

    public void call(int code, String param1, String param2, String param3) {
        switch (code) {
            case START_RECORD:
                RecordTools.getInstance(activity).startRecord(param1);
                break;
            case STOP_RECORD:
                RecordTools.getInstance(activity).stopRecord();
                break;
            default:
                System.out.println("UtilManager: unknown code " + code);
                break;
        }
    }
}
