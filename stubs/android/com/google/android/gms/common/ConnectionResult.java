// Stand-in for Google Play services' ConnectionResult (the Play services app can't run here): the
// reason a GoogleApiClient failed to connect, which never happens with the stand-in.
package com.google.android.gms.common;

public class ConnectionResult {
}
