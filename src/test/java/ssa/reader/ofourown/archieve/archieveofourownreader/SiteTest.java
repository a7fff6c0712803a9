package ssa.reader.ofourown.archieve.archieveofourownreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sitestub.SiteStandIn;

/**
 * Base of the tests that run the app against the site stand-in: a fresh site per test class, and
 * the site.url setting that ReaderApplication reads when it builds its HTTP client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected static SiteStandIn site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteStandIn.start();
        System.setProperty("site.url", site.baseUrl());
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /** Every later request of the app fails, as with the device offline. */
    protected static void goOffline() {
        ReaderApplication.httpClient = ReaderApplication.httpClient.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
    }

    /** Runs the main looper until the condition holds, as network answers arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
