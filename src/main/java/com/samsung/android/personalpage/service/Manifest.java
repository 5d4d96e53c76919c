/*
 * Declares one permission name as a string constant inside a nested permission class.
 */
package com.samsung.android.personalpage.service;

public final class Manifest
{

    public static final class permission
    {

        public static final String LAUNCH_PERSONAL_PAGE_SERVICE = "com.sec.android.permission.LAUNCH_PERSONAL_PAGE_SERVICE";
    }
}
