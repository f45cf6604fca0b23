/*
 * Stand-in for the Play Store's in-app update API (play:core is not served).
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
