/*
 * Parses JSON into generic types built with TypeBuilder. It covers a nested
 * BuffDTO<ListData<Item>> envelope through the JsonParser, a list through JsonUtils, and a round
 * trip through JsonHelper. The second test shows that TypeBuilder requires every beginSubType to
 * be closed by endSubType, throwing IllegalStateException otherwise.
 */
package com.bralalin.android.service.json;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.reflect.TypeBuilder;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.api.dto.ListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    /**
     * Public and static with public fields, so the parser can create it and fill it by reflection.
     */
    public static class Item {
        public String qq;
        public long time;
    }

    @Test
    public void parsesNestedGenericEnvelopes() {
        // beginSubType makes ListData the type argument of BuffDTO, addTypeParam inside it gives
        // ListData<Item>, and endSubType must close it before build.
        Type type = TypeBuilder.newInstance(BuffDTO.class)
                .beginSubType(ListData.class).addTypeParam(Item.class).endSubType()
                .build();
        String json = "{\"meta\":{\"code\":1,\"desc\":\"ok\"},\"data\":{\"nextCursor\":\"c2\",\"hasNext\":true,"
                + "\"list\":[{\"qq\":\"10001\",\"time\":5},{\"qq\":\"10002\",\"time\":6}]}}";

        BuffDTO<ListData<Item>> dto = BralaLin.create(JsonParser.class).fromJson(json, type);
        assertEquals(1, dto.meta.code);
        assertEquals("c2", dto.data.nextCursor);
        assertEquals("10002", dto.data.list.get(1).qq);
        // The JSON number is read into the long field.
        assertEquals(6, dto.data.list.get(1).time);

        List<Item> items = JsonUtils.getInstance().fromJsonList("[{\"qq\":\"1\"},{\"qq\":\"2\"}]", Item.class);
        assertEquals("2", items.get(1).qq);

        // Serialises the first item and parses it back, so writer and parser agree on the field
        // names.
        Item back = BralaLin.create(JsonParser.class).parse(JsonHelper.getInstance().toJson(items.get(0)), Item.class);
        assertEquals("1", back.qq);
    }

    @Test
    public void unbalancedSubTypesAreRejected() {
        try {
            // build while a sub type is still open throws.
            TypeBuilder.newInstance(BuffDTO.class).beginSubType(ListData.class).addTypeParam(Item.class).build();
            fail("build inside a sub type");
        } catch (IllegalStateException expected) {
        }
        try {
            // endSubType with no open sub type throws.
            TypeBuilder.newInstance(BuffDTO.class).endSubType();
            fail("endSubType at the top");
        } catch (IllegalStateException expected) {
        }
    }
}
