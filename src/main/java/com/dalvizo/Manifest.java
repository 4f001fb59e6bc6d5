/*
 * Holds the package's C2D_MESSAGE permission name as a single string constant.
 */
package com.dalvizo;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dalvizo.permission.C2D_MESSAGE";
	}
}
