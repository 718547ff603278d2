/*
 * Callbacks to show and hide a count badge; CaptureActivity implements both.
 */
package cn.com.dorrario.UMO.capture;

interface BadgeInterface {
	public void showBadeView();

	public void dismissBadge();
}
