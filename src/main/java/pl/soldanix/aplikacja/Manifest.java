package pl.soldanix.aplikacja;

/**
 * Manifest dla tego projektu. Zawiera uprawnienia dla aplikacji.
 */
public final class Manifest {

	/**
	 * Custom permission names, each prefixed with the application package name.
	 */
	public static final class permission {
		/**
		 * Permission to receive Google Maps data
		 */
		public static final String MAPS_RECEIVE = "pl.soldanix.aplikacja.permission.MAPS_RECEIVE";
		/**
		 * Permission for GCM
		 */
		public static final String C2D_MESSAGE = "pl.soldanix.aplikacja.permission.C2D_MESSAGE";
	}
}
