/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.kwai.buff.effect.model;

public class EffectPlaceholder {
}
