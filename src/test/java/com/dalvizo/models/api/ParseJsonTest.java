/*
 * Each test makes its own ParseJson and checks the returned HashMap by key, value and boxed type,
 * so the tests share no state and can run in any order.
 */
package com.dalvizo.models.api;

import com.dalvizo.models.api.parse.ParseJson;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The shapes ParseJson gives the models: objects as maps with typed values, top-level arrays
 * under "array" with their scalars as text, anything else as an empty map.
 */
public class ParseJsonTest {

    @Test
    public void objectKeepsTypesNullsAndNesting() {
        HashMap<String, Object> parsed = new ParseJson().parseString(
                " {\"i\": 3, \"l\": 5000000000, \"d\": 1.5, \"b\": true, \"n\": null, \"s\": \"x\","
                        + " \"o\": {\"k\": [1, {\"z\": \"y\"}]}} ");
        assertEquals(3, parsed.get("i"));
        // 5000000000 is above Integer.MAX_VALUE, so it must come back as a Long while 3 stays an
        // Integer. Both asserts compare boxed objects, and an Integer 3 never equals a Long 3.
        assertEquals(5000000000L, parsed.get("l"));
        assertEquals(1.5, parsed.get("d"));
        assertEquals(true, parsed.get("b"));
        // containsKey tells a JSON null apart from a missing key, since get gives null for both.
        assertTrue(parsed.containsKey("n"));
        assertNull(parsed.get("n"));
        List<?> list = (List<?>) ((HashMap<?, ?>) parsed.get("o")).get("k");
        // Scalars inside arrays become text even in nested arrays, so 1 reads as "1", while an
        // object in the array stays a map.
        assertEquals("1", list.get(0));
        assertEquals("y", ((HashMap<?, ?>) list.get(1)).get("z"));
    }

    @Test
    public void topLevelArrayIsWrappedWithScalarsAsText() {
        HashMap<String, Object> parsed = new ParseJson().parseString("[1, true, \"a\", [2]]");
        assertEquals(1, parsed.size());
        List<?> array = (List<?>) parsed.get("array");
        assertEquals(Arrays.asList("1", "true", "a"), array.subList(0, 3));
        assertEquals(Arrays.asList("2"), array.get(3));
    }

    @Test
    public void anythingElseGivesAnEmptyMap() {
        assertTrue(new ParseJson().parseString("Error 500").isEmpty());
        assertTrue(new ParseJson().parseString("{broken").isEmpty());
        assertTrue(new ParseJson().parseString("").isEmpty());
    }
}
