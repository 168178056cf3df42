// Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here): a request that contacts nothing.
package com.google.ads;

public class AdRequest
{
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice (String device)
	{
		// The stand-in serves no ads, real or test ones, so the device changes nothing
	}
}
