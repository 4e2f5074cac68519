// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): region names (only the one the app uses).
package com.amazonaws.regions;

public enum Regions {
    EU_WEST_1
}
