/*
 * Holds one permission name constant, looked up as Manifest.permission.
 */
package com.fendalor.fortirecorder;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.google.android.gcm.demo.app.permission.C2D_MESSAGE";
    }
}
