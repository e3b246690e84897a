/*
 * Declares one method that returns an int resource id.
 */
package com.rennenia.applib.activity;

public interface ResourceIdProvider {

    public int getResourceId();

}
