/*
 * Checks that the constant ids in the CommonViewResources holder classes and ResourceIds.StringIds
 * point at real app resources of the expected type and name. check reflects over each holder's
 * public fields, reads each static int, and compares the resource's type name and entry name with
 * the field. The test then ties one id to R directly and inflates one layout by its constant.
 */
package com.kwai.chat.commonview;

import android.content.res.Resources;
import android.view.LayoutInflater;

import com.kwai.buff.R;
import com.kwai.chat.components.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CommonViewResourcesTest {

    @Test
    public void hardCodedIdsNameTheAppsResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        check(res, CommonViewResources.Id.class, "id");
        check(res, CommonViewResources.Layout2.class, "layout");
        check(res, CommonViewResources.Color2.class, "color");
        check(res, CommonViewResources.String2.class, "string");
        check(res, CommonViewResources.Style.class, "style");
        check(res, ResourceIds.StringIds.class, "string");
        assertEquals(R.id.swipe_refresh_layout, CommonViewResources.Id.swipe_refresh_layout);
        assertNotNull(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(CommonViewResources.Layout2.my_progress_dialog, null));
    }

    private static void check(Resources res, Class<?> holder, String type) throws IllegalAccessException {
        for (Field field : holder.getFields()) {
            // getInt(null) reads a static field.
            int id = field.getInt(null);
            assertEquals(field.getName(), type, res.getResourceTypeName(id));
            // Dots in entry names become underscores, the way Android turns a style named A.B into
            // the Java field A_B.
            assertEquals(field.getName(), field.getName(), res.getResourceEntryName(id).replace('.', '_'));
        }
    }
}
