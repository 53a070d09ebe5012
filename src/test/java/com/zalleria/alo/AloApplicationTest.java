/*
 * Runs under Robolectric, which creates the application class named in the manifest. The test
 * checks that this application installed an AloSoftFactory as the global SoftFactory, and that it
 * supplies chat, database, UI intent and preference objects of the expected kinds.
 */
package com.zalleria.alo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.zalleria.alo.apps.UiIntentsImpl;
import com.zalleria.alo.database.DataBaseService;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AloApplicationTest {

    @Test
    public void manifestApplicationSetsUpTheFactory() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AloApplication);
        SoftFactory factory = SoftFactory.get();
        assertTrue(factory instanceof AloSoftFactory);
        assertTrue(factory.getChatService() instanceof ChatSoftService);
        // assertSame checks identity: the factory must return the very object
        // ChatSoftService.get() returns, not a second instance.
        assertSame(factory.getChatService(), ChatSoftService.get());
        assertTrue(factory.getDataBase() instanceof DataBaseService);
        assertTrue(factory.getUiIntents() instanceof UiIntentsImpl);
        assertTrue(factory.getApplicationPrefs() instanceof AloApplicationPrefs);
        // The factory's preferences must likewise be the same object that Prefs.getPrefs()
        // returns.
        assertSame(factory.getApplicationPrefs(), Prefs.getPrefs());
    }
}
