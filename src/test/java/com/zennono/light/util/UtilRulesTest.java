package com.zennono.light.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennono.light.AppTest;
import com.zennono.light.Global;

import org.junit.Test;

public class UtilRulesTest extends AppTest {

    @Test
    public void errorToString() {
        assertEquals("This email is already taken.", Util.errorToString("EMAIL_TAKEN"));
        assertEquals("Check your internet connection.", Util.errorToString("NETWORK_ERROR"));
        assertEquals("Check your internet connection.", Util.errorToString("DISCONNECTED"));
        assertEquals("That's an error.", Util.errorToString("INVALID_TOKEN"));
    }

    @Test
    public void isUpdate() {
        assertFalse(Util.isUpdate());
        Global.currentVersion = "1.4";
        assertTrue(Util.isUpdate());
        Global.currentVersion = "1.33";
        assertFalse(Util.isUpdate());
        Global.currentVersion = "1.2";
        assertFalse(Util.isUpdate());
    }
}
