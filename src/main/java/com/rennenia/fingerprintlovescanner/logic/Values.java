package com.rennenia.fingerprintlovescanner.logic;

/**
 * Interface contains constants
 */

public interface Values {

    /*
        Constant for indicate time of scanning.
     */
    static final int SCAN_TIME = 2600;

        /*
        Constant for indicate time interval for changing of image during scanning.
     */
    static final int SCAN_INTERVAL = 500;

        /*
        Constant for indicate transmission of first name
     */
    static final String FIRST_NAME = "FIRST_NAME";

        /*
        Constant for indicate transmission of second name
     */
    static final String SECOND_NAME = "SECOND_NAME";

        /*
        Constant for indicate transmission of %
     */
    static final String RESULT = "RESULT";
}
