/*
 * The host's part that Robolectric leaves empty: Android gives every installed package the
 * certificate it was signed with, and VK's SDK reads it (VKUtil.getCertificateFingerprint).
 * Robolectric's package manager gives none, so this one adds a certificate made from the
 * package's name. Named in robolectric.properties.
 */
package com.lanvotec.yummywars;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager
{
	@Implementation
	@Override
	protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		PackageInfo info = super.getPackageInfo(packageName, flags);
		if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
			info.signatures = new Signature[] { new Signature(packageName.getBytes(StandardCharsets.UTF_8)) };
		}
		return info;
	}
}
