package jp.co.cyberagent.android.gpuimage;

public class TwoPassFilter extends FilterGroup {

    /**
     * Both filters are added in argument order, first pair first.
     */
    public TwoPassFilter(String vertex1, String fragment1,
                         String vertex2, String fragment2) {
        super(null);
        addFilter(new GPUFilter(vertex1,fragment1));
        addFilter(new GPUFilter(vertex2,fragment2));
    }

}
