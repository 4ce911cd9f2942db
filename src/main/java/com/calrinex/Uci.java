/*
 * Builds opaque identity keys for contacts from Twitter, Facebook, phone, email or device ids.
 * Each key is a protocol prefix followed by Hash.encode of that prefix joined to the raw id. Keys
 * compare by that whole string, so they can serve as map keys. The isX checks read the prefix. The
 * factories return null for null or empty input. Phone numbers are normalized before hashing, so
 * different spellings of one number give the same key.
 */
package com.calrinex;

import com.calrinex.security.Hash;

class Uci {

	public static final String PROTOCOL_DEVICE = "device:";
	public static final String PROTOCOL_TWITTER = "twitter:";
	public static final String PROTOCOL_PHONE = "phone:";
	public static final String PROTOCOL_FACEBOOK = "facebook:";
	public static final String PROTOCOL_EMAIL = "email:";
	public static final String PROTOCOL_DUMMY = "dummy:";

	/**
	 * Always non-empty. Equality, hashCode and the isX checks all rely on this string alone.
	 */
	private final String hashed;

	/**
	 * Accepts any non-empty string, so a Uci built directly without a prefix answers false to
	 * every isX check.
	 */
	Uci(String hashed) {
		if (hashed == null || hashed.length() < 1) {
			throw new IllegalArgumentException();
		}

		this.hashed = hashed;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Uci)) {
			return false;
		}
		Uci b = (Uci)o;
		return this.hashed.equals(b.hashed);
	}
	
    @Override
    public int hashCode() {
        return this.hashed.hashCode();
    }

	@Override
	public final String toString() {
		return hashed;
	}

	private static String enhash(String protocol, String src) {
		return Hash.encode(protocol + src);
	}

	public static String regularizePhone(String nativeNumber) {
    	if (nativeNumber == null) {
    		return null;
    	}
    	// Only hyphens are removed. For example, 090-1234-5678 becomes 09012345678 and then
    	// +819012345678, while spaces and parentheses stay.
    	String ret = nativeNumber.replaceAll("-", "");
    	if (ret.startsWith("+")) {
    		// do nothing
    	} else if (ret.startsWith("0")) {
    		ret = "+81" + ret.substring(1);
    	} else {
    		// do nothing
    	}
    	
    	return ret;
    }

    public static String enhashDevice(String deviceNativeId) {

		if (deviceNativeId == null || deviceNativeId.length() == 0) {
		    return null;
		}

		// The prefix appears twice in effect: once inside the hashed input and once in plain text,
		// so isDevice can recognize the key.
		return PROTOCOL_DEVICE + enhash(PROTOCOL_DEVICE, deviceNativeId);
	}

    public static String enhashEmail(String emailAddress) {

		if (emailAddress == null || emailAddress.length() == 0) {
		    return null;
		}

		return PROTOCOL_EMAIL + enhash(PROTOCOL_EMAIL, emailAddress);
	}
    
	public static String enhashPhone(String phoneNumber) {

		if (phoneNumber == null || phoneNumber.length() == 0) {
		    return null;
		}

		// Normalizing before hashing lets 090-1234-5678 and +819012345678 map to the same key.
		String regularized = regularizePhone(phoneNumber);
		if (regularized == null) {
		    return null;
		}

		return PROTOCOL_PHONE + enhash(PROTOCOL_PHONE, regularized);
	}

	public static String enhashFacebook(String fbId) {

		if (fbId == null || fbId.length() == 0) {
		    return null;
		}

		return PROTOCOL_FACEBOOK + enhash(PROTOCOL_FACEBOOK, fbId);
	}

	public static String enhashTwitter(String screenName) {

		if (screenName == null || screenName.length() == 0) {
		    return null;
		}

		return PROTOCOL_TWITTER + enhash(PROTOCOL_TWITTER, screenName);
	}

	public static final Uci facebook(String facebookID) {
		if (facebookID == null || facebookID.length() < 1) {
			return null;
		}
		// The two empty checks overlap, so any null or empty id yields null before hashing.
		String hashed = enhashFacebook(facebookID);
		if (hashed == null) {
		    return null;
		}

		return new Uci(hashed);
	}

	public static final Uci phone(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.length() < 1) {
			return null;
		}
		
		String hashed = enhashPhone(phoneNumber);
		if (hashed == null) {
		    return null;
		}
		
		return new Uci(hashed);
	}

	public static final Uci email(String emailAddress) {

		// Relies on enhashEmail's own null and empty check, so the result matches facebook and
		// phone.
		String hashed = enhashEmail(emailAddress);
		if (hashed == null) {
		    return null;
		}

		return new Uci(hashed);
	}

	public static final Uci device(String deviceNativeId) {

		String hashed = enhashDevice(deviceNativeId);
        if (hashed == null) {
            return null;
        }

        return new Uci(hashed);
	}

	public static Uci twitter(String twitterId) {
		if (twitterId == null || twitterId.length() < 1) {
			return null;
		}
		
		// Passed the numeric user id, as asyncFetchFriends does, so keys are stable across
		// screen-name changes only when callers use ids.
		String hashed = enhashTwitter(twitterId);
        if (hashed == null) {
            return null;
        }
        
		return new Uci(hashed);
	}
	
	public boolean isDevice() {
		// Works only for keys from the factories, because they put the plain prefix at the start.
		return this.hashed.startsWith(PROTOCOL_DEVICE);
	}
	
	public boolean isFacebook() {
		return this.hashed.startsWith(PROTOCOL_FACEBOOK);
	}
	
	public boolean isTwitter() {
		return this.hashed.startsWith(PROTOCOL_TWITTER);
	}
	
	public boolean isPhone() {
	    return this.hashed.startsWith(PROTOCOL_PHONE);
	}
}
