package com.velbeno.gifshow.magicemoji.util;

import android.content.Context;

/**
 * The decryption setup the swap filters make before they read their encrypted shaders. The keys
 * are EncryptionUtils' own (placeholders here), so the context adds nothing to them.
 */
public class Encryption {
    public Encryption(Context context) {
    }
}
