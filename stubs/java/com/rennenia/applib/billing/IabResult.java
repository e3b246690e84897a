// Stand-in for the result of Google's in-app billing helper, which is not served; every result
// is a failure.
package com.rennenia.applib.billing;

public class IabResult {

    private final String message;

    public IabResult(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return false;
    }

    public boolean isFailure() {
        return true;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
