/*
 * Static wrappers for the Activity permission API. The check methods return the int from
 * checkSelfPermission, either granted or denied. The request methods pass a fixed request code,
 * which Android returns to onRequestPermissionsResult so the activity can tell the requests apart.
 */
package app.tv;

public abstract class PermissionHelper {
	public static int hasReadStoragePermission(MainActivity activity) {
		return activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
	}

	public static int hasWriteStoragePermission(ManagementActivity activity) {
		return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
	}

	public static void requestStoragePermissions(MainActivity activity, String[] mode) {
		// The codes 4206, 4602, 4201 and 4205 must match the ones the receiving activity compares
		// against.
		activity.requestPermissions(mode, 4206);
	}

	public static void requestManagementPermissions(ManagementActivity activity, String[] mode) {
		activity.requestPermissions(mode, 4602);
	}

	public static int hasLocalNetworkPermission(MainActivity activity) {
		return activity.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK");
	}

	public static void requestNetworkPermissions(MainActivity activity, String[] mode) {
		activity.requestPermissions(mode, 4201);
	}

	public static void requestAccessPermissions(MainActivity activity, String[] mode) {
		activity.requestPermissions(mode, 4205);
	}
}
