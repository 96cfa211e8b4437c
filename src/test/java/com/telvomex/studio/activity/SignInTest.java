package com.telvomex.studio.activity;

import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void managerSignsInToTheTabs() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        assertNotNull(tabs);
    }
}
