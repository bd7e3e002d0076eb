/*
 * Stand-in for Matisse's Glide image engine (the picker's thumbnail loader; the app names it by its
 * one-letter class com.zhihu.matisse.a.a.a). The stand-in has no picker screen, so it loads nothing.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
