// Stand-in for the AdColony SDK's ad (not served; an ad network can't be reached here).
package com.jirbo.adcolony;

public class AdColonyAd {
}
