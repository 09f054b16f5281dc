/*
 * Callback through which asynchronous work reports one boolean outcome.
 */
package com.talvodor.worldofsex.interfaces;

public interface AsyncResponse {
    void onResult(boolean response);
}
