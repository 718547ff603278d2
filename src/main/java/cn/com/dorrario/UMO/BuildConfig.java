package cn.com.dorrario.UMO;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
