/*
 * Stand-in for Play services' connection result: the stand-in client never fails to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
