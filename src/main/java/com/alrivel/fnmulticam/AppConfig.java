/*
 * Fills the static version strings and on/off flags of BuildFlags with fixed values; code reading
 * those fields gets these values once initConfig has run.
 */
package com.alrivel.fnmulticam;

import com.zenlavik.fnmulticam.BuildFlags;

public class AppConfig {

	/**
	 * Each call assigns the same constants again, so repeated calls change nothing.
	 */
	public static void initConfig() {
		//version
		BuildFlags.VERSION_NAME = "v2.0.1";
		BuildFlags.BUILD_NAME = "b62";

        // Nine flags are set true: M, T, U, V, Y, G2, H2, N2 and O2; each other flag assigned here
        // is false.
        BuildFlags.FLAG_C = false;
        BuildFlags.FLAG_D = false;
        BuildFlags.FLAG_E = false;
        BuildFlags.FLAG_F = false;
        BuildFlags.FLAG_G = false;
        BuildFlags.FLAG_H = false;
        BuildFlags.FLAG_I = false;
        BuildFlags.FLAG_J = false;
        BuildFlags.FLAG_K = false;
        BuildFlags.FLAG_L = false;
        BuildFlags.FLAG_M = true;
        BuildFlags.FLAG_N = false;
        BuildFlags.FLAG_O = false;
        BuildFlags.FLAG_P = false;
        BuildFlags.FLAG_Q = false;
        BuildFlags.FLAG_R = false;
        BuildFlags.FLAG_S = false;
        BuildFlags.FLAG_T = true;
        BuildFlags.FLAG_U = true;
        BuildFlags.FLAG_V = true;
        BuildFlags.FLAG_W = false;
        BuildFlags.FLAG_X = false;
        BuildFlags.FLAG_Y = true;
        BuildFlags.FLAG_Z = false;
        BuildFlags.FLAG_A = false;
        BuildFlags.FLAG_B = false;
        BuildFlags.FLAG_C2 = false;

        BuildFlags.FLAG_D2 = false;
        BuildFlags.FLAG_E2 = false;
        BuildFlags.FLAG_F2 = false;
        BuildFlags.FLAG_G2 = true;
        BuildFlags.FLAG_H2 = true;
        BuildFlags.FLAG_I2 = false;
        BuildFlags.FLAG_J2 = false;
        BuildFlags.FLAG_K2 = false;
        BuildFlags.FLAG_L2 = false;
        BuildFlags.FLAG_M2 = false;
        BuildFlags.FLAG_N2 = true;
        BuildFlags.FLAG_O2 = true;
        BuildFlags.FLAG_P2 = false;
    }
}
