// App-store stand-in for Play Core's OnSuccessListener: not Google's code.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT>
{
    void onSuccess(ResultT result);
}
