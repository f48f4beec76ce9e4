// Stand-in for the AdMob SDK (com.google.ads), which is not served: the banner size AdmobHandler asks for.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
