/*
 * Stand-in for the uni-app runtime's older callback into JS (the runtime is a host program that no
 * registry serves): what invoke gets is what the JS side reads.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
