// Stand-in for Google Play services' Task: the finished outcome of a call, either a result or an exception.
package com.google.android.gms.tasks;

public final class Task<TResult>
{
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forFailure(Exception exception)
    {
        return new Task<TResult>(null, exception);
    }

    /**
     * Throws the task's exception when it is of the given type; any other failure is thrown wrapped in an
     * IllegalStateException.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X
    {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }

            throw new IllegalStateException(exception);
        }

        return result;
    }
}
