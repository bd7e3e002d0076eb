package com.velbeno.gifshow.magicemoji.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-frame extras that go out with the frame data: the sensor values each filter reads, by sensor
 * tag, and the filters' timestamp.
 */
public class AdditionData {
    public Map<String, float[]> values = new HashMap<>();
    public long timestamp;
}
