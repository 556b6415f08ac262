package com.mivorio.dev540217.app748421;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Knows which store installed the app, from the installer package name, and opens store links.
 */
public final class StoreHelper
{
	static final String AMAZON_INSTALLER = "com.amazon.venezia";
	static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";
	static final String HUAWEI_INSTALLER = "com.huawei.appmarket";

	private static final String DETAILS_PREFIX = "details?id=";

	private static String installer;

	private StoreHelper()
	{
	}

	/** Reads the installer of this app; called when the app starts. */
	static void setInstaller(Context context)
	{
		installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	public static boolean isAmazonStore()
	{
		return AMAZON_INSTALLER.equals(installer);
	}

	/** An alternative store is one whose app pages findStoreId can address. */
	public static boolean isAltStore()
	{
		return SAMSUNG_INSTALLER.equals(installer) || HUAWEI_INSTALLER.equals(installer);
	}

	/**
	 * Maps a Play sub-link to Amazon's query, "android?p=package" for an app's page, or "" when the
	 * link names no app.
	 */
	public static String toAmazonId(String link)
	{
		return link.startsWith(DETAILS_PREFIX) ? "android?p=" + link.substring(DETAILS_PREFIX.length()) : "";
	}

	/** The installing store's page for the app a Play sub-link names, or null. */
	public static String findStoreId(Context context, String link)
	{
		if (!link.startsWith(DETAILS_PREFIX))
			return null;

		String packageName = link.substring(DETAILS_PREFIX.length());

		if (SAMSUNG_INSTALLER.equals(installer))
			return "samsungapps://ProductDetail/" + packageName;

		if (HUAWEI_INSTALLER.equals(installer))
			return "appmarket://details?id=" + packageName;

		return null;
	}

	/**
	 * Opens the store app's page, or the web page when no app handles the store's address.
	 */
	public static void openStore(Context context, String appUri, String webUrl)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));

		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (intent.resolveActivity(context.getPackageManager()) == null)
			intent.setData(Uri.parse(webUrl));

		context.startActivity(intent);
	}
}
