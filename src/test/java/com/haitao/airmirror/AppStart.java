/*
 * Manual Robolectric run: logs in through TestSupport with the email given as a system property,
 * prints the code and status text, then closes the server so its threads do not outlive the run.
 */
package com.haitao.airmirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on the stand-in server, logs in with -Demail and prints the screen. Not in the default run. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.login(System.getProperty("email", "me@example.com")).get();
        System.out.println("授权码: " + activity.codeView.getText() + "\n状态: " + activity.statusView.getText());
        TestSupport.server.server.close();
    }
}
