/*
 * Holds one queued command: an integer code, a payload object and the View it applies to.
 */
package com.bravivex.lib;

import android.view.View;

public class ActifQueue {
    public int cmd;
    public Object obj;
    public View view;

    public ActifQueue(int cmd, Object obj, View view) {
        this.cmd = cmd;
        this.obj = obj;
        this.view = view;
    }
}
