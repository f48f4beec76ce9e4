// Stand-in for the AdMob SDK (com.google.ads), which is not served: an ad request carries nothing here.
package com.google.ads;

public class AdRequest {
}
