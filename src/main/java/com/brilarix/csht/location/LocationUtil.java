/*
 * Builds the Baidu location client options used to take a single fix.
 */
package com.brilarix.csht.location;

import com.baidu.location.LocationClientOption;

public class LocationUtil {

    /**
     * One high-accuracy fix with its address, in bd09ll coordinates.
     */
    public static LocationClientOption getOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll is Baidu's latitude and longitude system, so results line up with Baidu maps
        // rather than raw GPS coordinates.
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        return option;
    }
}
