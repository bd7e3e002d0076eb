/*
 * Marker type for the image loading service; it declares no methods.
 */
package com.bralalin.android.service.image;

public interface ImageService {
}
