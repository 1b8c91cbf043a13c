package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatro.carAid.mid.RunTimeManager;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void withoutSavedLoginTheLoginScreenOpens() {
        startApp();
        assertTrue(currentTab() instanceof MainPageActivity);
        openNext(LoginActivity.class);
    }

    @Test
    public void savedLoginLogsInByItself() throws Exception {
        startLoggedIn();
        waitForToast("登录成功");
        assertEquals(userName, RunTimeManager.getUserName());
    }
}
