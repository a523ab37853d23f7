package priletix.co.kr.ism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    @Test
    public void keepsTheDeviceTokenUntilCleared() {
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());
        assertNull(session.getToken());

        session.storeToken("device-token-1");
        assertEquals("device-token-1", session.getToken());

        session.clearAll();
        assertNull(session.getToken());
    }
}
