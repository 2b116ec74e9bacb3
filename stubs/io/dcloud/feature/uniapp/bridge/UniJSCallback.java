/*
 * Stand-in for the uni-app runtime's callback into JS (the runtime is a host program that no
 * registry serves): what invoke gets is what the JS side reads.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
