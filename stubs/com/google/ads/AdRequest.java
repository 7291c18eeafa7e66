// Stand-in for the ad service's SDK, which is not served here: only the members the app calls.
package com.google.ads;

public class AdRequest {

	public enum Gender {
		FEMALE
	}

	/**
	 * No error codes here; the SDK's enum lists failure reasons.
	 */
	public enum ErrorCode {
	}

	private Gender mGender;

	public void setGender(Gender gender) {
		mGender = gender;
	}
}
