package com.syviria.collection.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayloadCodecTest {

    @Test
    public void encodedBodyDecodesBackToTheSameJson() throws Exception {
        String json = "{\"userId\":\"42\",\"书\":\"梦想\"}";
        byte[] encoded = PayloadCodec.encodeBody(json, true);
        if (encoded[0] == 0) {
            // a zero seed leaves the payload plain
            assertEquals(json, new String(encoded, PayloadCodec.prefixLength, encoded.length - PayloadCodec.prefixLength, "UTF-8"));
        } else {
            assertEquals(json, PayloadCodec.decodeBody(Base642.encode(encoded)));
        }
    }
}
