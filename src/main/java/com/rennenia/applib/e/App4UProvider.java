/*
 * Supplies parallel arrays describing promoted apps: names, descriptions, links and icon resource
 * ids.
 */
package com.rennenia.applib.e;

public interface App4UProvider {
    public String[] getNames();
    public String[] getDescriptions();
    public String[] getLinks();
    public int[] getIconIds();
}
