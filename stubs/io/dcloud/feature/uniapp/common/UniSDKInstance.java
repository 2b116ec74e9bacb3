/*
 * Stand-in for the uni-app runtime's SDK instance (a host program that no registry serves): the
 * page a module runs in, whose context is the host Activity.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
