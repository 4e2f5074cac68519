// Stand-in for the Crashlytics crash reporter (com.crashlytics.android). Reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
