package com.velbeno.gifshow.magicemoji.expressiondetect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An expression a game config defines under its own id: the ExpressionDetect type it stands for.
 */
public class Expression implements Serializable {
    @SerializedName("id") public int id;
    @SerializedName("type") public int type;
}
