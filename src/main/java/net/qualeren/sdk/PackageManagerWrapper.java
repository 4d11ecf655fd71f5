package net.qualeren.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The package manager an addon sees through PluginContext. The addon apk is not installed, so the
 * host's package manager does not know it: its PackageInfo and ApplicationInfo are answered from
 * the parsed apk. Every other call goes to the host's package manager. (The forwarding methods
 * cover every abstract method of PackageManager in the android-all the project builds against.)
 */
public class PackageManagerWrapper extends PackageManager {

	private final PackageManager host;
	private final PackageInfo packageInfo;

	public PackageManagerWrapper(PackageManager host, PackageInfo packageInfo) {
		this.host = host;
		this.packageInfo = packageInfo;
	}

	private boolean isAddon(String packageName) {
		return packageInfo != null && packageInfo.packageName.equals(packageName);
	}

	@Override
	public PackageInfo getPackageInfo(String p0, int p1) throws NameNotFoundException {
		if (isAddon(p0)) {
			return packageInfo;
		}
		return host.getPackageInfo(p0, p1);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String p0, int p1) throws NameNotFoundException {
		if (isAddon(p0)) {
			return packageInfo.applicationInfo;
		}
		return host.getApplicationInfo(p0, p1);
	}

	@Override
	public android.content.pm.PackageInfo getPackageInfo(android.content.pm.VersionedPackage p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		if (p0 != null && isAddon(p0.getPackageName())) {
			return packageInfo;
		}
		return host.getPackageInfo(p0, p1);
	}

	@Override
	public android.content.pm.PackageInfo getPackageInfoAsUser(String p0, int p1, int p2) throws android.content.pm.PackageManager.NameNotFoundException {
		if (isAddon(p0)) {
			return packageInfo;
		}
		return host.getPackageInfoAsUser(p0, p1, p2);
	}

	@Override
	public String[] currentToCanonicalPackageNames(String[] p0) {
		return host.currentToCanonicalPackageNames(p0);
	}

	@Override
	public String[] canonicalToCurrentPackageNames(String[] p0) {
		return host.canonicalToCurrentPackageNames(p0);
	}

	@Override
	public android.content.Intent getLaunchIntentForPackage(String p0) {
		return host.getLaunchIntentForPackage(p0);
	}

	@Override
	public android.content.Intent getLeanbackLaunchIntentForPackage(String p0) {
		return host.getLeanbackLaunchIntentForPackage(p0);
	}

	@Override
	public android.content.Intent getCarLaunchIntentForPackage(String p0) {
		return host.getCarLaunchIntentForPackage(p0);
	}

	@Override
	public int[] getPackageGids(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPackageGids(p0);
	}

	@Override
	public int[] getPackageGids(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPackageGids(p0, p1);
	}

	@Override
	public int getPackageUid(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPackageUid(p0, p1);
	}

	@Override
	public int getPackageUidAsUser(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPackageUidAsUser(p0, p1);
	}

	@Override
	public int getPackageUidAsUser(String p0, int p1, int p2) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPackageUidAsUser(p0, p1, p2);
	}

	@Override
	public android.content.pm.PermissionInfo getPermissionInfo(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPermissionInfo(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.PermissionInfo> queryPermissionsByGroup(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.queryPermissionsByGroup(p0, p1);
	}

	@Override
	public boolean arePermissionsIndividuallyControlled() {
		return host.arePermissionsIndividuallyControlled();
	}

	@Override
	public boolean isWirelessConsentModeEnabled() {
		return host.isWirelessConsentModeEnabled();
	}

	@Override
	public android.content.pm.PermissionGroupInfo getPermissionGroupInfo(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getPermissionGroupInfo(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.PermissionGroupInfo> getAllPermissionGroups(int p0) {
		return host.getAllPermissionGroups(p0);
	}

	@Override
	public android.content.pm.ApplicationInfo getApplicationInfoAsUser(String p0, int p1, int p2) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getApplicationInfoAsUser(p0, p1, p2);
	}

	@Override
	public android.content.pm.ActivityInfo getActivityInfo(android.content.ComponentName p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityInfo(p0, p1);
	}

	@Override
	public android.content.pm.ActivityInfo getReceiverInfo(android.content.ComponentName p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getReceiverInfo(p0, p1);
	}

	@Override
	public android.content.pm.ServiceInfo getServiceInfo(android.content.ComponentName p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getServiceInfo(p0, p1);
	}

	@Override
	public android.content.pm.ProviderInfo getProviderInfo(android.content.ComponentName p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getProviderInfo(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.PackageInfo> getInstalledPackages(int p0) {
		return host.getInstalledPackages(p0);
	}

	@Override
	public java.util.List<android.content.pm.PackageInfo> getPackagesHoldingPermissions(String[] p0, int p1) {
		return host.getPackagesHoldingPermissions(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.PackageInfo> getInstalledPackagesAsUser(int p0, int p1) {
		return host.getInstalledPackagesAsUser(p0, p1);
	}

	@Override
	public int checkPermission(String p0, String p1) {
		return host.checkPermission(p0, p1);
	}

	@Override
	public boolean isPermissionRevokedByPolicy(String p0, String p1) {
		return host.isPermissionRevokedByPolicy(p0, p1);
	}

	@Override
	public boolean addPermission(android.content.pm.PermissionInfo p0) {
		return host.addPermission(p0);
	}

	@Override
	public boolean addPermissionAsync(android.content.pm.PermissionInfo p0) {
		return host.addPermissionAsync(p0);
	}

	@Override
	public void removePermission(String p0) {
		host.removePermission(p0);
	}

	@Override
	public void grantRuntimePermission(String p0, String p1, android.os.UserHandle p2) {
		host.grantRuntimePermission(p0, p1, p2);
	}

	@Override
	public void revokeRuntimePermission(String p0, String p1, android.os.UserHandle p2) {
		host.revokeRuntimePermission(p0, p1, p2);
	}

	@Override
	public int getPermissionFlags(String p0, String p1, android.os.UserHandle p2) {
		return host.getPermissionFlags(p0, p1, p2);
	}

	@Override
	public void updatePermissionFlags(String p0, String p1, int p2, int p3, android.os.UserHandle p4) {
		host.updatePermissionFlags(p0, p1, p2, p3, p4);
	}

	@Override
	public boolean shouldShowRequestPermissionRationale(String p0) {
		return host.shouldShowRequestPermissionRationale(p0);
	}

	@Override
	public int checkSignatures(String p0, String p1) {
		return host.checkSignatures(p0, p1);
	}

	@Override
	public int checkSignatures(int p0, int p1) {
		return host.checkSignatures(p0, p1);
	}

	@Override
	public String[] getPackagesForUid(int p0) {
		return host.getPackagesForUid(p0);
	}

	@Override
	public String getNameForUid(int p0) {
		return host.getNameForUid(p0);
	}

	@Override
	public String[] getNamesForUids(int[] p0) {
		return host.getNamesForUids(p0);
	}

	@Override
	public int getUidForSharedUser(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getUidForSharedUser(p0);
	}

	@Override
	public java.util.List<android.content.pm.ApplicationInfo> getInstalledApplications(int p0) {
		return host.getInstalledApplications(p0);
	}

	@Override
	public java.util.List<android.content.pm.ApplicationInfo> getInstalledApplicationsAsUser(int p0, int p1) {
		return host.getInstalledApplicationsAsUser(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.InstantAppInfo> getInstantApps() {
		return host.getInstantApps();
	}

	@Override
	public android.graphics.drawable.Drawable getInstantAppIcon(String p0) {
		return host.getInstantAppIcon(p0);
	}

	@Override
	public boolean isInstantApp() {
		return host.isInstantApp();
	}

	@Override
	public boolean isInstantApp(String p0) {
		return host.isInstantApp(p0);
	}

	@Override
	public int getInstantAppCookieMaxBytes() {
		return host.getInstantAppCookieMaxBytes();
	}

	@Override
	public int getInstantAppCookieMaxSize() {
		return host.getInstantAppCookieMaxSize();
	}

	@Override
	public byte[] getInstantAppCookie() {
		return host.getInstantAppCookie();
	}

	@Override
	public void clearInstantAppCookie() {
		host.clearInstantAppCookie();
	}

	@Override
	public void updateInstantAppCookie(byte[] p0) {
		host.updateInstantAppCookie(p0);
	}

	@Override
	public boolean setInstantAppCookie(byte[] p0) {
		return host.setInstantAppCookie(p0);
	}

	@Override
	public String[] getSystemSharedLibraryNames() {
		return host.getSystemSharedLibraryNames();
	}

	@Override
	public java.util.List<android.content.pm.SharedLibraryInfo> getSharedLibraries(int p0) {
		return host.getSharedLibraries(p0);
	}

	@Override
	public java.util.List<android.content.pm.SharedLibraryInfo> getSharedLibrariesAsUser(int p0, int p1) {
		return host.getSharedLibrariesAsUser(p0, p1);
	}

	@Override
	public String getServicesSystemSharedLibraryPackageName() {
		return host.getServicesSystemSharedLibraryPackageName();
	}

	@Override
	public String getSharedSystemSharedLibraryPackageName() {
		return host.getSharedSystemSharedLibraryPackageName();
	}

	@Override
	public android.content.pm.ChangedPackages getChangedPackages(int p0) {
		return host.getChangedPackages(p0);
	}

	@Override
	public android.content.pm.FeatureInfo[] getSystemAvailableFeatures() {
		return host.getSystemAvailableFeatures();
	}

	@Override
	public boolean hasSystemFeature(String p0) {
		return host.hasSystemFeature(p0);
	}

	@Override
	public boolean hasSystemFeature(String p0, int p1) {
		return host.hasSystemFeature(p0, p1);
	}

	@Override
	public android.content.pm.ResolveInfo resolveActivity(android.content.Intent p0, int p1) {
		return host.resolveActivity(p0, p1);
	}

	@Override
	public android.content.pm.ResolveInfo resolveActivityAsUser(android.content.Intent p0, int p1, int p2) {
		return host.resolveActivityAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentActivities(android.content.Intent p0, int p1) {
		return host.queryIntentActivities(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentActivitiesAsUser(android.content.Intent p0, int p1, int p2) {
		return host.queryIntentActivitiesAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentActivityOptions(android.content.ComponentName p0, android.content.Intent[] p1, android.content.Intent p2, int p3) {
		return host.queryIntentActivityOptions(p0, p1, p2, p3);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryBroadcastReceivers(android.content.Intent p0, int p1) {
		return host.queryBroadcastReceivers(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryBroadcastReceiversAsUser(android.content.Intent p0, int p1, int p2) {
		return host.queryBroadcastReceiversAsUser(p0, p1, p2);
	}

	@Override
	public android.content.pm.ResolveInfo resolveService(android.content.Intent p0, int p1) {
		return host.resolveService(p0, p1);
	}

	@Override
	public android.content.pm.ResolveInfo resolveServiceAsUser(android.content.Intent p0, int p1, int p2) {
		return host.resolveServiceAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentServices(android.content.Intent p0, int p1) {
		return host.queryIntentServices(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentServicesAsUser(android.content.Intent p0, int p1, int p2) {
		return host.queryIntentServicesAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentContentProvidersAsUser(android.content.Intent p0, int p1, int p2) {
		return host.queryIntentContentProvidersAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ResolveInfo> queryIntentContentProviders(android.content.Intent p0, int p1) {
		return host.queryIntentContentProviders(p0, p1);
	}

	@Override
	public android.content.pm.ProviderInfo resolveContentProvider(String p0, int p1) {
		return host.resolveContentProvider(p0, p1);
	}

	@Override
	public android.content.pm.ProviderInfo resolveContentProviderAsUser(String p0, int p1, int p2) {
		return host.resolveContentProviderAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.ProviderInfo> queryContentProviders(String p0, int p1, int p2) {
		return host.queryContentProviders(p0, p1, p2);
	}

	@Override
	public android.content.pm.InstrumentationInfo getInstrumentationInfo(android.content.ComponentName p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getInstrumentationInfo(p0, p1);
	}

	@Override
	public java.util.List<android.content.pm.InstrumentationInfo> queryInstrumentation(String p0, int p1) {
		return host.queryInstrumentation(p0, p1);
	}

	@Override
	public android.graphics.drawable.Drawable getDrawable(String p0, int p1, android.content.pm.ApplicationInfo p2) {
		return host.getDrawable(p0, p1, p2);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityIcon(android.content.ComponentName p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityIcon(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityIcon(android.content.Intent p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityIcon(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityBanner(android.content.ComponentName p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityBanner(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityBanner(android.content.Intent p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityBanner(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getDefaultActivityIcon() {
		return host.getDefaultActivityIcon();
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationIcon(android.content.pm.ApplicationInfo p0) {
		return host.getApplicationIcon(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationIcon(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getApplicationIcon(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationBanner(android.content.pm.ApplicationInfo p0) {
		return host.getApplicationBanner(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationBanner(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getApplicationBanner(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityLogo(android.content.ComponentName p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityLogo(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getActivityLogo(android.content.Intent p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getActivityLogo(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationLogo(android.content.pm.ApplicationInfo p0) {
		return host.getApplicationLogo(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getApplicationLogo(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getApplicationLogo(p0);
	}

	@Override
	public android.graphics.drawable.Drawable getUserBadgedIcon(android.graphics.drawable.Drawable p0, android.os.UserHandle p1) {
		return host.getUserBadgedIcon(p0, p1);
	}

	@Override
	public android.graphics.drawable.Drawable getUserBadgedDrawableForDensity(android.graphics.drawable.Drawable p0, android.os.UserHandle p1, android.graphics.Rect p2, int p3) {
		return host.getUserBadgedDrawableForDensity(p0, p1, p2, p3);
	}

	@Override
	public android.graphics.drawable.Drawable getUserBadgeForDensity(android.os.UserHandle p0, int p1) {
		return host.getUserBadgeForDensity(p0, p1);
	}

	@Override
	public android.graphics.drawable.Drawable getUserBadgeForDensityNoBackground(android.os.UserHandle p0, int p1) {
		return host.getUserBadgeForDensityNoBackground(p0, p1);
	}

	@Override
	public CharSequence getUserBadgedLabel(CharSequence p0, android.os.UserHandle p1) {
		return host.getUserBadgedLabel(p0, p1);
	}

	@Override
	public CharSequence getText(String p0, int p1, android.content.pm.ApplicationInfo p2) {
		return host.getText(p0, p1, p2);
	}

	@Override
	public android.content.res.XmlResourceParser getXml(String p0, int p1, android.content.pm.ApplicationInfo p2) {
		return host.getXml(p0, p1, p2);
	}

	@Override
	public CharSequence getApplicationLabel(android.content.pm.ApplicationInfo p0) {
		return host.getApplicationLabel(p0);
	}

	@Override
	public android.content.res.Resources getResourcesForActivity(android.content.ComponentName p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getResourcesForActivity(p0);
	}

	@Override
	public android.content.res.Resources getResourcesForApplication(android.content.pm.ApplicationInfo p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getResourcesForApplication(p0);
	}

	@Override
	public android.content.res.Resources getResourcesForApplication(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getResourcesForApplication(p0);
	}

	@Override
	public android.content.res.Resources getResourcesForApplicationAsUser(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.getResourcesForApplicationAsUser(p0, p1);
	}

	@Override
	public int installExistingPackage(String p0) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.installExistingPackage(p0);
	}

	@Override
	public int installExistingPackage(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.installExistingPackage(p0, p1);
	}

	@Override
	public int installExistingPackageAsUser(String p0, int p1) throws android.content.pm.PackageManager.NameNotFoundException {
		return host.installExistingPackageAsUser(p0, p1);
	}

	@Override
	public void verifyPendingInstall(int p0, int p1) {
		host.verifyPendingInstall(p0, p1);
	}

	@Override
	public void extendVerificationTimeout(int p0, int p1, long p2) {
		host.extendVerificationTimeout(p0, p1, p2);
	}

	@Override
	public void verifyIntentFilter(int p0, int p1, java.util.List<String> p2) {
		host.verifyIntentFilter(p0, p1, p2);
	}

	@Override
	public int getIntentVerificationStatusAsUser(String p0, int p1) {
		return host.getIntentVerificationStatusAsUser(p0, p1);
	}

	@Override
	public boolean updateIntentVerificationStatusAsUser(String p0, int p1, int p2) {
		return host.updateIntentVerificationStatusAsUser(p0, p1, p2);
	}

	@Override
	public java.util.List<android.content.pm.IntentFilterVerificationInfo> getIntentFilterVerifications(String p0) {
		return host.getIntentFilterVerifications(p0);
	}

	@Override
	public java.util.List<android.content.IntentFilter> getAllIntentFilters(String p0) {
		return host.getAllIntentFilters(p0);
	}

	@Override
	public String getDefaultBrowserPackageNameAsUser(int p0) {
		return host.getDefaultBrowserPackageNameAsUser(p0);
	}

	@Override
	public boolean setDefaultBrowserPackageNameAsUser(String p0, int p1) {
		return host.setDefaultBrowserPackageNameAsUser(p0, p1);
	}

	@Override
	public void setInstallerPackageName(String p0, String p1) {
		host.setInstallerPackageName(p0, p1);
	}

	@Override
	public void setUpdateAvailable(String p0, boolean p1) {
		host.setUpdateAvailable(p0, p1);
	}

	@Override
	public void deletePackage(String p0, android.content.pm.IPackageDeleteObserver p1, int p2) {
		host.deletePackage(p0, p1, p2);
	}

	@Override
	public void deletePackageAsUser(String p0, android.content.pm.IPackageDeleteObserver p1, int p2, int p3) {
		host.deletePackageAsUser(p0, p1, p2, p3);
	}

	@Override
	public String getInstallerPackageName(String p0) {
		return host.getInstallerPackageName(p0);
	}

	@Override
	public void clearApplicationUserData(String p0, android.content.pm.IPackageDataObserver p1) {
		host.clearApplicationUserData(p0, p1);
	}

	@Override
	public void deleteApplicationCacheFiles(String p0, android.content.pm.IPackageDataObserver p1) {
		host.deleteApplicationCacheFiles(p0, p1);
	}

	@Override
	public void deleteApplicationCacheFilesAsUser(String p0, int p1, android.content.pm.IPackageDataObserver p2) {
		host.deleteApplicationCacheFilesAsUser(p0, p1, p2);
	}

	@Override
	public void freeStorageAndNotify(String p0, long p1, android.content.pm.IPackageDataObserver p2) {
		host.freeStorageAndNotify(p0, p1, p2);
	}

	@Override
	public void freeStorage(String p0, long p1, android.content.IntentSender p2) {
		host.freeStorage(p0, p1, p2);
	}

	@Override
	public void getPackageSizeInfoAsUser(String p0, int p1, android.content.pm.IPackageStatsObserver p2) {
		host.getPackageSizeInfoAsUser(p0, p1, p2);
	}

	@Override
	public void addPackageToPreferred(String p0) {
		host.addPackageToPreferred(p0);
	}

	@Override
	public void removePackageFromPreferred(String p0) {
		host.removePackageFromPreferred(p0);
	}

	@Override
	public java.util.List<android.content.pm.PackageInfo> getPreferredPackages(int p0) {
		return host.getPreferredPackages(p0);
	}

	@Override
	public void addPreferredActivity(android.content.IntentFilter p0, int p1, android.content.ComponentName[] p2, android.content.ComponentName p3) {
		host.addPreferredActivity(p0, p1, p2, p3);
	}

	@Override
	public void replacePreferredActivity(android.content.IntentFilter p0, int p1, android.content.ComponentName[] p2, android.content.ComponentName p3) {
		host.replacePreferredActivity(p0, p1, p2, p3);
	}

	@Override
	public void clearPackagePreferredActivities(String p0) {
		host.clearPackagePreferredActivities(p0);
	}

	@Override
	public int getPreferredActivities(java.util.List<android.content.IntentFilter> p0, java.util.List<android.content.ComponentName> p1, String p2) {
		return host.getPreferredActivities(p0, p1, p2);
	}

	@Override
	public android.content.ComponentName getHomeActivities(java.util.List<android.content.pm.ResolveInfo> p0) {
		return host.getHomeActivities(p0);
	}

	@Override
	public void setComponentEnabledSetting(android.content.ComponentName p0, int p1, int p2) {
		host.setComponentEnabledSetting(p0, p1, p2);
	}

	@Override
	public int getComponentEnabledSetting(android.content.ComponentName p0) {
		return host.getComponentEnabledSetting(p0);
	}

	@Override
	public void setApplicationEnabledSetting(String p0, int p1, int p2) {
		host.setApplicationEnabledSetting(p0, p1, p2);
	}

	@Override
	public int getApplicationEnabledSetting(String p0) {
		return host.getApplicationEnabledSetting(p0);
	}

	@Override
	public void flushPackageRestrictionsAsUser(int p0) {
		host.flushPackageRestrictionsAsUser(p0);
	}

	@Override
	public boolean setApplicationHiddenSettingAsUser(String p0, boolean p1, android.os.UserHandle p2) {
		return host.setApplicationHiddenSettingAsUser(p0, p1, p2);
	}

	@Override
	public boolean getApplicationHiddenSettingAsUser(String p0, android.os.UserHandle p1) {
		return host.getApplicationHiddenSettingAsUser(p0, p1);
	}

	@Override
	public boolean isSafeMode() {
		return host.isSafeMode();
	}

	@Override
	public void addOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener p0) {
		host.addOnPermissionsChangeListener(p0);
	}

	@Override
	public void removeOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener p0) {
		host.removeOnPermissionsChangeListener(p0);
	}

	@Override
	public android.content.pm.KeySet getKeySetByAlias(String p0, String p1) {
		return host.getKeySetByAlias(p0, p1);
	}

	@Override
	public android.content.pm.KeySet getSigningKeySet(String p0) {
		return host.getSigningKeySet(p0);
	}

	@Override
	public boolean isSignedBy(String p0, android.content.pm.KeySet p1) {
		return host.isSignedBy(p0, p1);
	}

	@Override
	public boolean isSignedByExactly(String p0, android.content.pm.KeySet p1) {
		return host.isSignedByExactly(p0, p1);
	}

	@Override
	public boolean isPackageSuspendedForUser(String p0, int p1) {
		return host.isPackageSuspendedForUser(p0, p1);
	}

	@Override
	public void setApplicationCategoryHint(String p0, int p1) {
		host.setApplicationCategoryHint(p0, p1);
	}

	@Override
	public int getMoveStatus(int p0) {
		return host.getMoveStatus(p0);
	}

	@Override
	public void registerMoveCallback(android.content.pm.PackageManager.MoveCallback p0, android.os.Handler p1) {
		host.registerMoveCallback(p0, p1);
	}

	@Override
	public void unregisterMoveCallback(android.content.pm.PackageManager.MoveCallback p0) {
		host.unregisterMoveCallback(p0);
	}

	@Override
	public int movePackage(String p0, android.os.storage.VolumeInfo p1) {
		return host.movePackage(p0, p1);
	}

	@Override
	public android.os.storage.VolumeInfo getPackageCurrentVolume(android.content.pm.ApplicationInfo p0) {
		return host.getPackageCurrentVolume(p0);
	}

	@Override
	public java.util.List<android.os.storage.VolumeInfo> getPackageCandidateVolumes(android.content.pm.ApplicationInfo p0) {
		return host.getPackageCandidateVolumes(p0);
	}

	@Override
	public int movePrimaryStorage(android.os.storage.VolumeInfo p0) {
		return host.movePrimaryStorage(p0);
	}

	@Override
	public android.os.storage.VolumeInfo getPrimaryStorageCurrentVolume() {
		return host.getPrimaryStorageCurrentVolume();
	}

	@Override
	public java.util.List<android.os.storage.VolumeInfo> getPrimaryStorageCandidateVolumes() {
		return host.getPrimaryStorageCandidateVolumes();
	}

	@Override
	public android.content.pm.VerifierDeviceIdentity getVerifierDeviceIdentity() {
		return host.getVerifierDeviceIdentity();
	}

	@Override
	public boolean isUpgrade() {
		return host.isUpgrade();
	}

	@Override
	public android.content.pm.PackageInstaller getPackageInstaller() {
		return host.getPackageInstaller();
	}

	@Override
	public void addCrossProfileIntentFilter(android.content.IntentFilter p0, int p1, int p2, int p3) {
		host.addCrossProfileIntentFilter(p0, p1, p2, p3);
	}

	@Override
	public void clearCrossProfileIntentFilters(int p0) {
		host.clearCrossProfileIntentFilters(p0);
	}

	@Override
	public android.graphics.drawable.Drawable loadItemIcon(android.content.pm.PackageItemInfo p0, android.content.pm.ApplicationInfo p1) {
		return host.loadItemIcon(p0, p1);
	}

	@Override
	public android.graphics.drawable.Drawable loadUnbadgedItemIcon(android.content.pm.PackageItemInfo p0, android.content.pm.ApplicationInfo p1) {
		return host.loadUnbadgedItemIcon(p0, p1);
	}

	@Override
	public boolean isPackageAvailable(String p0) {
		return host.isPackageAvailable(p0);
	}

	@Override
	public int getInstallReason(String p0, android.os.UserHandle p1) {
		return host.getInstallReason(p0, p1);
	}

	@Override
	public boolean canRequestPackageInstalls() {
		return host.canRequestPackageInstalls();
	}

	@Override
	public android.content.ComponentName getInstantAppResolverSettingsComponent() {
		return host.getInstantAppResolverSettingsComponent();
	}

	@Override
	public android.content.ComponentName getInstantAppInstallerComponent() {
		return host.getInstantAppInstallerComponent();
	}

	@Override
	public String getInstantAppAndroidId(String p0, android.os.UserHandle p1) {
		return host.getInstantAppAndroidId(p0, p1);
	}

	@Override
	public void registerDexModule(String p0, android.content.pm.PackageManager.DexModuleRegisterCallback p1) {
		host.registerDexModule(p0, p1);
	}
}
