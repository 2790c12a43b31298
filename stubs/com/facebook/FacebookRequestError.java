// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed. The stand-in's requests never
// fail, so none is made.
package com.facebook;

public final class FacebookRequestError
{
    private final String errorMessage;

    private FacebookRequestError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
