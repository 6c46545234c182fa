package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the status provider as another app reaches it through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class VolteStatusProviderTest {
    private static final Uri STATUS = Uri.parse("content://org.beldanex.qcom32ims.status");

    @Test
    public void getStatusAnswersOtherMethodsAreNullAndWritesThrow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle status = resolver.call(STATUS, "get_status", null, null);
        assertEquals("2.11-qcom32-volte", status.getString("version"));
        assertFalse(status.getBoolean("service_running", true));
        assertNull(resolver.call(STATUS, "set_status", null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(STATUS, new ContentValues()));
    }
}
