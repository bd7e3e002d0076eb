// Stand-in for the loader of the native CGE library (libCGE), which can't be had here. It loads
// nothing and only records that it was asked, so the native methods of the CGE wrappers stay
// unlinked and calling them throws UnsatisfiedLinkError.
package org.wysaid.nativePort;

public class NativeLibraryLoader {

    private static boolean requested = false;

    public static void load() {
        requested = true;
    }

    public static boolean isRequested() {
        return requested;
    }
}
