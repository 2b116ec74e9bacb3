/*
 * Stand-in for the uni-app runtime's module base class: the runtime is a host program that no
 * registry serves. It holds the SDK instance that the host hands each module, and receives the
 * Activity results that the host forwards.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    protected UniSDKInstance mUniSDKInstance;
    protected UniSDKInstance mWXSDKInstance;

    /** Called by the host once, right after it creates the module. */
    public void setSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
