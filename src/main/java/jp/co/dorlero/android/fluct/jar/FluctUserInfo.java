/*
 * Keeps the user's age and gender in a lazily created singleton, holding values set during this
 * run apart from values read from the database by load. The getters and save prefer the set value
 * and fall back to the stored one, with -1 meaning unset; age counts as valid when 0 or more, and
 * gender only when 0 or 1. save writes the chosen pair through FluctDbAccess, with -1 for a field
 * that has no valid value.
 */
package jp.co.dorlero.android.fluct.jar;

import android.content.Context;

import jp.co.dorlero.android.fluct.jar.db.FluctDbAccess;
import jp.co.dorlero.android.fluct.jar.util.FluctUser;
import jp.co.dorlero.android.fluct.jar.util.Log;

public class FluctUserInfo {

    /**
     * Gender値の上限（この値未満が有効）
     */
    private static final int MAX_GENDER     = 2;
    private static final int UNREACHABLE_VALUE   = -1;
    
    private static final String TAG = "FluctUserInfo";
    
    private static FluctUserInfo sInstance;

    /**
     * mAge and mGender come from the setters; mDBAge and mDBGender come only from load.
     */
    private int mAge = -1;
    private int mGender = -1;
    private int mDBAge = -1;
    private int mDBGender = -1;
    
    private FluctUserInfo() {
    }

    public static FluctUserInfo getInstance() {
        Log.d(TAG, "getInstance : ");
        if (sInstance == null) {
            sInstance = new FluctUserInfo();
        }
        return sInstance;
    }
    
    public static String getAgeWithString() {
        Log.d(TAG, "getAgeWithString : ");
        String ageString = "";
        // Returns an empty string before getInstance has been called, and also when neither age is
        // valid; for example, setAge(-5) with a stored 30 gives "30".
        if (sInstance != null) {
            if (sInstance.mAge > UNREACHABLE_VALUE) {
                ageString = String.valueOf(sInstance.mAge);
            } else if (sInstance.mDBAge > UNREACHABLE_VALUE) {
                ageString = String.valueOf(sInstance.mDBAge);
            }
        }
        Log.v(TAG, "getAgeWithString : age is " + ageString);
        return ageString;
    }
    
    public static String getGenderWithString() {
        Log.d(TAG, "getGenderWithString : ");
        String genderString = "";
        if (sInstance != null) {
            // For example, setGender(2) fails the upper bound, so a stored gender of 1 is returned
            // instead.
            if (sInstance.mGender > UNREACHABLE_VALUE && sInstance.mGender < MAX_GENDER) {
                genderString = String.valueOf(sInstance.mGender);
            } else if (sInstance.mDBGender > UNREACHABLE_VALUE && sInstance.mDBGender < MAX_GENDER) {
                genderString = String.valueOf(sInstance.mDBGender);
            }
        }
        Log.v(TAG, "getGenderWithString : gender is " + genderString);
        return genderString;
    }

    public void setAge(int age) {
        Log.d(TAG, "setAge : ");
        mAge = age;
    }

    public void setGender(int gender) {
        Log.d(TAG, "setGender : ");
        mGender = gender;
    }
    
    public void save(Context context) {
        Log.d(TAG, "save : ");
        int ageToSave = UNREACHABLE_VALUE;
        if (mAge > UNREACHABLE_VALUE) {
            ageToSave = mAge;
        } else if (mDBAge > UNREACHABLE_VALUE) {
            ageToSave = mDBAge;
        }
        
        int genderToSave = UNREACHABLE_VALUE;
        if (mGender > UNREACHABLE_VALUE && mGender < MAX_GENDER) {
            genderToSave = mGender;
        } else if (mDBGender > UNREACHABLE_VALUE && mDBGender < MAX_GENDER) {
            genderToSave = mDBGender;
        }
        FluctDbAccess.setUserInfo(context, ageToSave, genderToSave);
    }
    
    public void load(Context context) {
        Log.d(TAG, "load : ");
        FluctUser user = FluctDbAccess.getUserInfo(context);
        if (user != null) {
            // load writes into sInstance rather than this; the two are the same object because the
            // private constructor leaves getInstance as the only creator. If no record comes back,
            // the previously loaded values stay.
            sInstance.mDBAge = user.mAge;
            sInstance.mDBGender = user.mGender;
        }
    }
}
