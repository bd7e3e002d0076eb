/*
 * Serializable holder of age, gender flag, face score, pass results and thresholds, and an age
 * probability. Gson reads the fields marked @SerializedName from snake_case keys such as age_max
 * and pass_score. The other fields keep their Java names.
 */
package com.bralalin.api.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FaceScoreData implements Serializable{

    public int age;
    public boolean gender;
    public int faceScore;

    @SerializedName("tested_face_count")
    public long testedFaceCount;

    public boolean pass;

    @SerializedName("age_max")
    public int maxAge;

    @SerializedName("age_min")
    public int minAge;

    @SerializedName("pass_score")
    public int passScore;

    @SerializedName("pass_age")
    public int passAge;

    @SerializedName("age_prob")
    public float agePossibility;
}
