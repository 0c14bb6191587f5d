package com.velrito.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.startup.InitializationProvider;

import com.amap.api.location.AMapLocationClient;
import com.velrito.stub.device.Camera;
import com.velrito.stub.device.MediaStoreProvider;
import com.velrito.witty.WittyApplication;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Security;

/**
 * The app's Application as the host starts it: Robolectric creates no content provider of the manifest, so the
 * androidx-startup provider (ProcessLifecycleOwner) the gallery and camera stand-ins are set up first and the key store stand-in is registered; the
 * permissions of the manifest are granted; with host.data set, the app's folders lie there and stay between starts,
 * as on a phone.
 */
public class HostApplication extends WittyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        String data = System.getProperty("host.data");
        if (data != null) {
            // the app's folders lie in host.data, at the same place at each start, as on a phone: its data folder
            // (files, cache, databases) and the phone's external storage (the app's external files and cache)
            File dir = new File(data, "data");
            dir.mkdirs();
            Object apk = ReflectionHelpers.getField(base, "mPackageInfo");
            ReflectionHelpers.setField(apk, "mDataDir", dir.getAbsolutePath());
            ReflectionHelpers.setField(apk, "mDataDirFile", dir);
            ReflectionHelpers.setField(apk, "mCredentialProtectedDataDirFile", dir);
            base.getApplicationInfo().dataDir = dir.getAbsolutePath();
            base.getApplicationInfo().credentialProtectedDataDir = dir.getAbsolutePath();
            File storage = new File(data, "sdcard");
            storage.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // one provider for this sandbox: a provider of an earlier test's sandbox knows other Android classes
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            // the user of this phone has allowed what the app asks for
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            Shadows.shadowOf(this).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the phone's build properties (-Dro.NAME=VALUE; ./start makes it a Xiaomi phone, whose push service is MiPush)
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("ro.")) ShadowSystemProperties.override(key, System.getProperty(key));
        }
        Microphone.install();
        Speaker.install();
        Camera.install(this);
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        // the phone's gallery
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // the served AMap location SDK starts only once the user's privacy consent is passed on (the user has agreed)
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        super.onCreate();
    }
}
