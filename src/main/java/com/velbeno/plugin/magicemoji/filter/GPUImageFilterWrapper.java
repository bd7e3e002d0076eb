package com.velbeno.plugin.magicemoji.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The last stage a preview appends to its effect group: it copies the group's result unchanged to
 * the preview's target.
 */
public class GPUImageFilterWrapper extends GPUImageFilter {
}
