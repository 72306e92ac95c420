/*
 * Checks JsonUtils.parse, which builds one object per JSONArray element by matching keys to fields
 * or setters. Also checks toJsonString, which copies a Bundle's entries into a JSONObject.
 */
package id.fenvibex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /**
     * The fields are private, so parse must reach them by reflection. The "set:" prefix shows a
     * key with a setter goes through the setter.
     */
    public static class Juz {
        private Integer juz;
        private int start;
        private String name;
        private boolean checked;
        private double share;
        private String viaSetter;

        public void setViaSetter(String value) {
            viaSetter = "set:" + value;
        }
    }

    @Test
    public void mapsKeysOntoFieldsAndSetters() throws Exception {
        // "start" is given as the string "22" for an int field. "unknown" has no matching field.
        // The second element omits juz and sets name to null.
        JSONArray array = new JSONArray("[{\"juz\":2,\"start\":\"22\",\"name\":\"Al-Baqarah\",\"checked\":true,"
                + "\"share\":0.5,\"viaSetter\":\"x\",\"unknown\":1},{\"start\":42,\"name\":null}]");
        List<Juz> list = JsonUtils.parse(array, Juz.class);
        assertEquals(2, list.size());
        Juz first = list.get(0);
        assertEquals(Integer.valueOf(2), first.juz);
        assertEquals(22, first.start);
        assertEquals("Al-Baqarah", first.name);
        assertTrue(first.checked);
        assertEquals(0.5, first.share, 0);
        assertEquals("set:x", first.viaSetter);
        // An absent key leaves the Integer field null rather than 0.
        assertNull(list.get(1).juz);
        assertNull(list.get(1).name);
        assertEquals(42, list.get(1).start);
    }

    @Test
    public void bundleBecomesJsonObject() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Promo");
        bundle.putBoolean("clickable", true);
        JSONObject json = JsonUtils.toJsonString(bundle);
        assertEquals("Promo", json.optString("title"));
        assertTrue(json.optBoolean("clickable"));
    }
}
