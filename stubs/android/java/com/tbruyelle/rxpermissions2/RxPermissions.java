// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions for RxJava 2), which no Maven
// registry serves. Keeps the members the app calls: the FragmentActivity and Fragment constructors
// and requestEachCombined. Permissions the Activity lacks (checkSelfPermission) are asked for through
// the Activity's ActivityResultRegistry (RequestMultiplePermissions, which calls
// ActivityCompat.requestPermissions); the answer comes back through onRequestPermissionsResult and is
// emitted as one combined Permission. Disposing before the answer unregisters the request.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class RxPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Observable<Permission> requestEachCombined(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final ComponentActivity host = activity != null ? activity : fragment.requireActivity();
                final List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (host.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(combine(host, permissions, missing));
                    emitter.onComplete();
                    return;
                }
                final ActivityResultLauncher<String[]> launcher = host.getActivityResultRegistry().register(
                        "RxPermissions#" + nextKey.getAndIncrement(),
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                List<String> denied = new ArrayList<>();
                                for (String permission : missing) {
                                    if (!Boolean.TRUE.equals(result.get(permission))) {
                                        denied.add(permission);
                                    }
                                }
                                emitter.onNext(combine(host, permissions, denied));
                                emitter.onComplete();
                            }
                        });
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        launcher.unregister();
                    }
                });
                launcher.launch(missing.toArray(new String[0]));
            }
        });
    }

    /**
     * Granted only when nothing was denied; shouldShowRequestPermissionRationale when the Activity
     * would explain any denied permission before asking again (that is, not denied for good).
     */
    private static Permission combine(Activity host, String[] permissions, List<String> denied) {
        boolean rationale = false;
        for (String permission : denied) {
            rationale |= host.shouldShowRequestPermissionRationale(permission);
        }
        return new Permission(String.join(", ", permissions), denied.isEmpty(), rationale);
    }
}
