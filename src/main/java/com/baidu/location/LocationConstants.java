/*
 * Shared constants for the location package: a service name string, small type values, numeric
 * codes, and an external-storage folder path; the int and String constants are compile-time
 * constants that the compiler copies into the classes using them.
 */
package com.baidu.location;

import android.os.Environment;

/**
 * Package-private, so only this package sees it; each field is implicitly public, static and
 * final.
 */
interface LocationConstants {
	static final String serviceName = "baidu_location_service";
	
	/**
	 * Consecutive values 0 to 4.
	 */
	static final int TYPE_0 = 0;
	static final int TYPE_1 = 1;
	static final int TYPE_2 = 2;
	static final int TYPE_3 = 3;
	static final int TYPE_4 = 4;
	/**
	 * Each value matches its name, so changing a value without renaming leaves the name
	 * misleading.
	 */
	static final int CODE_1 = 1;
	static final int CODE_5120 = 5120;
	static final int CODE_204 = 204;
	static final int CODE_205 = 205;
	static final int CODE_207 = 207;
	static final int CODE_208 = 208;
	static final int CODE_203 = 203;
	static final int CODE_206 = 206;
	static final int CODE_201 = 201;
	static final int CODE_202 = 202;
	static final int CODE_101 = 101;
	static final int CODE_111 = 111;
	static final int CODE_110 = 110;
	static final int CODE_81 = 81;
	static final int CODE_92 = 92;
	static final int CODE_91 = 91;
	static final int CODE_65 = 65;
	static final int CODE_64 = 64;
	static final int CODE_63 = 63;
	static final int CODE_62 = 62;
	static final int CODE_61 = 61;
	static final int CODE_23 = 23;
	static final int CODE_24 = 24;
	static final int CODE_26 = 26;
	static final int CODE_25 = 25;
	static final int CODE_28 = 28;
	static final int CODE_27 = 27;
	static final int CODE_31 = 31;
	static final int CODE_43 = 43;
	static final int CODE_42 = 42;
	static final int CODE_52 = 52;
	static final int CODE_53 = 53;
	static final int CODE_54 = 54;
	static final int CODE_13 = 13;
	static final int CODE_55 = 55;
	static final int CODE_56 = 56;
	static final int CODE_57 = 57;
	static final int CODE_51 = 51;
	static final int CODE_21 = 21;

	static final int CODE_12 = 12;
	static final int CODE_22 = 22;
	static final int CODE_11 = 11;
	static final int CODE_41 = 41;
	static final int CODE_71 = 71;

	static final int CODE_12000 = 12000;
	static final int CODE_14 = 14;
	/**
	 * The path built below is not a compile-time constant, so it is computed when this interface
	 * is first initialized.
	 */
	static final int CODE_15 = 15;
	// Temporary data folder on external storage
	static final String tempDataPath = Environment.getExternalStorageDirectory().getPath() + "/baidu/tempdata";
}
