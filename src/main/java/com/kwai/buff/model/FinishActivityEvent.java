package com.kwai.buff.model;

/**
 * Finishes every open BaseActivity and BaseFragmentActivity that receives it.
 */
public class FinishActivityEvent {
}
