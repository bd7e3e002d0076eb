/*
 * Chains two GPUImageFilters, each built from its own vertex and fragment shader, into a filter
 * group in the order given.
 */
package jp.co.cyberagent.android.gpuimage;

public class TwoPassFilter extends GPUImageFilterGroup {

    public TwoPassFilter(String vertex1, String fragment1,
                         String vertex2, String fragment2) {
        super(null);
        addFilter(new GPUImageFilter(vertex1,fragment1));
        addFilter(new GPUImageFilter(vertex2,fragment2));
    }

}
