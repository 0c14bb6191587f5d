package com.velrito.host;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.startup.InitializationProvider;

import com.amap.api.location.AMapLocationClient;
import com.velrito.stub.device.Camera;
import com.velrito.stub.device.MediaStoreProvider;
import com.velrito.witty.WittyApplication;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.stream.Stream;

/**
 * The app's Application as the host starts it: Robolectric creates no content provider of the manifest, so the
 * androidx-startup provider (ProcessLifecycleOwner) the gallery and camera stand-ins are set up first and the key store stand-in is registered; the
 * permissions of the manifest are granted; with host.data set, the app's data folder is
 * restored from there before the app starts, as a phone keeps it between starts, and saved back by saveData.
 */
public class HostApplication extends WittyApplication {

    @Override
    public void onCreate() {
        String data = System.getProperty("host.data");
        if (data != null) {
            copy(new File(data, "data").toPath(), getDataDir().toPath());
            copy(new File(data, "external").toPath(), external(this).toPath());
        }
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

    static void saveData(Application app) {
        String data = System.getProperty("host.data");
        if (data != null) {
            delete(new File(data));
            copy(app.getDataDir().toPath(), new File(data, "data").toPath());
            copy(external(app).toPath(), new File(data, "external").toPath());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static File external(Application app) {
        File files = app.getExternalFilesDir(null);
        return files == null ? new File(app.getDataDir(), "external") : files.getParentFile();
    }

    private static void copy(Path from, Path to) {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
