// App-store stand-in for Play Core's Task: not Google's code. A task that has already succeeded
// with its result; a success listener runs at once.
package com.google.android.play.core.tasks;

public class Task<ResultT>
{
    private final ResultT result;

    public Task(ResultT result)
    {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener)
    {
        listener.onSuccess(result);
        return this;
    }
}
