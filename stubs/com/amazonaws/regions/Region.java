// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): a region object.
package com.amazonaws.regions;

public class Region {

    private Region() {
    }

    public static Region getRegion(Regions region) {
        return new Region();
    }
}
