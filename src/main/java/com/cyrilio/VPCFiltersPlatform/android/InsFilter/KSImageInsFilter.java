/*
 * Concrete wrapper whose type enum maps each named filter to an integer code from 0 to 9;
 * CFilter_alloc gives 0 as the handle.
 */
package com.cyrilio.VPCFiltersPlatform.android.InsFilter;

import com.cyrilio.VPCFiltersPlatform.android.CGPUImageFilterWrapper;

public class KSImageInsFilter extends CGPUImageFilterWrapper {

    public enum InsFilterType {

        Clarendon(0),
        Gingham(1),
        Moon(2),
        Lark(3),
        Reyes(4),
        Juno(5),
        Nashville(6),
        Toaster(7),
        Kelvin(8),
        Marvel(9),
        /**
         * Its value, 10, equals the number of named types before it, so it acts as a count.
         */
        GPUIMAGE_KSFILTER_NUMFILTERS(10);

        private final int value;
        InsFilterType(int i)
        {
            this.value  = i;
        }

        public final int getValue() {
            return value;
        }
    }

    @Override
    protected long CFilter_alloc() {
        return 0;
    }

}
