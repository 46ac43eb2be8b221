package kr.co.welbenia.andagent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.receipt.Tag;

/** The program's start under Robolectric: the Application's onCreate, then what it set up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationSetsPathsAndDefaultRealm() {
        KisAgentApplication app = (KisAgentApplication) RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + ", storage " + KisAgentApplication.storagePath);

        assertTrue(KisAgentApplication.kisPath.startsWith(KisAgentApplication.storagePath));
        assertTrue(KisAgentApplication.kisPath.endsWith("KIS/"));
        assertTrue(KisAgentApplication.signPath.endsWith("KISAgent/sign/"));

        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm);
        assertEquals(3L, realm.getVersion());
        int before = realm.where(Tag.class).equalTo("title", "reader").findAll().size();
        Tag tag = new Tag();
        tag.setTitle("reader");
        realm.beginTransaction();
        realm.copyToRealm(tag);
        realm.commitTransaction();
        assertEquals(before + 1, Realm.getDefaultInstance().where(Tag.class).equalTo("title", "reader").findAll().size());
    }
}
