/*
 * Integer request codes. PermissionRequest passes the PERMISSION values to requestPermissions, and
 * they come back in the result callback, so every value must stay distinct to tell results apart.
 */
package com.nortedor.util;

public class Rq
{
    public static final int PERMISSION_CAMERA = 352;
    public static final int PERMISSION_WRITE = 353;
    public static final int PERMISSION_CAMERA_WRITE = 354;
    public static final int PERMISSION_READ_PHONE_STATE = 355;
    public static final int PERMISSION_NOTIFICATION = 356;

    public static final int ACTIVITY_SHARE = 627;
    public static final int ACTIVITY_LOCATION_FILTER = 628;
    public static final int ACTIVITY_VIDEO = 629;
    public static final int ACTIVITY_NOTIF_METHOD = 630;
    public static final int ACTIVITY_LOGIN = 631;
    public static final int ACTIVITY_ANSWERS = 632;
    public static final int ACTIVITY_REGION_FILTER = 633;
}
