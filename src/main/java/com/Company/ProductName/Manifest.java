package com.Company.ProductName;

public final class Manifest {
	public static final class permission {
		/**
		 * Compile-time constant string, so other classes inline its value when compiled.
		 */
		public static final String C2D_MESSAGE = "com.acmegames.foodtruckchef.permission.C2D_MESSAGE";
	}
}
