/*
 * Base for background jobs that keep a Context and do their work in process; the screen hooks do
 * nothing unless a subclass overrides them.
 */
package com.talvonix.android;

import android.content.Context;

abstract class Transaction {
    protected Context mContext;

    public Transaction(Context context) {
        mContext = context;
    }

    public void AddScreen(Context context, String windowname) {

    }

    public void RemoveScreen(Context context, String windowname) {

    }

    abstract void process();
}
