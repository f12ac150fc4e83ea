/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener): the callback
 * interface LocationClient reports to. Both of the app's listeners override both methods.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
