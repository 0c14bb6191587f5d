package com.velrito.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here, as a phone would be: Robolectric runs the Application and the launcher activity of the
 * manifest, then each activity the app starts, and carries out the steps of the system property host.steps
 * (separated by newlines or ';;'):
 * tap:ID (ID text=TEXT: the view showing TEXT), hold:ID=MS (press MS milliseconds, then release), type:ID=TEXT, enter:ID,
 * swipe:ID (a finger drags leftwards across the view), scroll:ID, back, wait:MS, shot:FILE.png, gallery:FILE (puts a picture or video in
 * the phone's gallery), notification (taps the newest notification). After each step it prints the current activity, the texts on
 * screen and any toast or dialog. The app's data folder is host.data (see HostApplication). Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Each activity's starter and the intent it was started with: a result goes back to the starter. */
    private final java.util.Map<Activity, Object[]> starters = new java.util.HashMap<>();
    /** Activities started together with others above them: as on a phone, created when they come to the front. */
    private final java.util.Set<ActivityController<? extends Activity>> unborn = new java.util.HashSet<>();

    private Application app;
    private final java.util.Set<Notification> shown = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String steps = System.getProperty("host.steps", "");
        settle(300);
        launch(launcherIntent());
        settle(500);
        report("start");
        for (String step : steps.split("\n|;;")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            perform(step);
            report(step);
        }
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo info = found.get(0);
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void perform(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap": {
                View view = find(arg);
                // a touch on a view that takes no clicks reaches the nearest parent that does
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (!view.isEnabled()) {
                    // a disabled view takes the touch and does nothing
                    System.out.println("!! " + arg + " is disabled: the tap does nothing");
                } else {
                    view.performClick();
                }
                settle(300);
                break;
            }
            case "swipe": {
                // a finger drags the row leftwards across the view (ID#N), through the touch listeners of the
                // list and its parents; it lets go there
                android.graphics.Rect rect = new android.graphics.Rect();
                View view = find(arg);
                view.getGlobalVisibleRect(rect);
                drag(view.getRootView(), rect.left + rect.width() * 0.9f, rect.exactCenterY(),
                        rect.left + rect.width() * 0.1f, rect.exactCenterY());
                settle(300);
                break;
            }
            case "hold": {
                int eq = arg.indexOf('=');
                View view = find(arg.substring(0, eq));
                long down = android.os.SystemClock.uptimeMillis();
                // as a touch does: a view that does not take the press passes it to its parent (a list row's long press)
                while (!view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0))
                        && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                settle(Long.parseLong(arg.substring(eq + 1)));
                long up = android.os.SystemClock.uptimeMillis();
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                settle(300);
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                View view = find(arg.substring(0, eq));
                ((EditText) view).setText(arg.substring(eq + 1));
                settle(100);
                break;
            }
            case "enter": {
                // the keyboard's action key (search, send, done: the field's imeOptions)
                EditText field = (EditText) find(arg);
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                settle(300);
                break;
            }
            case "scroll": {
                // a swipe to the end of the list, to a pager's next page, or one screen down in any other scrolling view
                View view = find(arg);
                if (view instanceof RecyclerView) {
                    // a finger swipes the list a screen at a time (its scroll listeners see it drag, fling and
                    // stop) until it can go no further or shows more than it had
                    RecyclerView list = (RecyclerView) view;
                    boolean vertical = list.getLayoutManager().canScrollVertically();
                    int count = list.getAdapter().getItemCount();
                    int swipes = 0;
                    do {
                        android.graphics.Rect rect = new android.graphics.Rect();
                        list.getGlobalVisibleRect(rect);
                        drag(list.getRootView(), rect.left + rect.width() * (vertical ? 0.5f : 0.8f),
                                rect.top + rect.height() * (vertical ? 0.8f : 0.5f),
                                rect.left + rect.width() * (vertical ? 0.5f : 0.2f),
                                rect.top + rect.height() * (vertical ? 0.2f : 0.5f));
                        for (int i = 0; i < 100 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
                            settle(20);
                        }
                    } while (++swipes < 50 && (vertical ? list.canScrollVertically(1) : list.canScrollHorizontally(1))
                            && list.getAdapter().getItemCount() == count);
                } else if (view instanceof ViewPager) {
                    // a swipe to the next page
                    ((ViewPager) view).setCurrentItem(((ViewPager) view).getCurrentItem() + 1);
                } else if (view instanceof ViewPager2) {
                    ((ViewPager2) view).setCurrentItem(((ViewPager2) view).getCurrentItem() + 1);
                } else {
                    view.scrollBy(0, view.getHeight());
                }
                settle(300);
                break;
            }
            case "back": {
                View top = roots().get(roots().size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle(300);
                break;
            }
            case "gallery": {
                // the file is put in the phone's camera folder and the media scanner adds it to the gallery
                File source = new File(arg);
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                folder.mkdirs();
                File file = new File(folder, source.getName());
                Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                settle(100);
                break;
            }
            case "notification": {
                // the user pulls down the notification shade and taps the newest notification
                NotificationManager manager = app.getSystemService(NotificationManager.class);
                android.service.notification.StatusBarNotification newest = null;
                for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
                    if (newest == null || n.getNotification().when >= newest.getNotification().when) newest = n;
                }
                if (newest == null) throw new IllegalStateException("no notification");
                if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(newest.getTag(), newest.getId());
                }
                newest.getNotification().contentIntent.send();
                settle(300);
                break;
            }
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "shot":
                shot(new File(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Runs the main looper for about ms milliseconds, starting and finishing activities as the app asks. */
    private long clock = System.currentTimeMillis();

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // the looper clock follows the real clock, so the app's delayed tasks come due
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            startedActivities();
            finishedActivities();
            drawFrame();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Canvas frame;

    /** Draws the windows that changed, as a phone draws each frame: views that move as they draw (a pager's scroll) move on. */
    private void drawFrame() {
        for (View root : roots()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null) {
                    frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
                }
                root.draw(frame);
            }
        }
    }

    /** A finger on the window of root: down at (x0, y0), moved to (x1, y1) in 20 steps, then lifted. */
    private void drag(View root, float x0, float y0, float x1, float y1) throws InterruptedException {
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            settle(16);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void startedActivities() {
        // Robolectric hands the started intents back newest first: launch them in the order the app started them,
        // then those that they started as they were created, before any activity under them comes back
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        for (int i = 0; i < started.size(); i++) {
            launch(started.get(i), i < started.size() - 1);
        }
        if (!started.isEmpty()) startedActivities();
    }

    private void launch(Intent intent) {
        launch(intent, false);
    }

    /** Brings an activity under the front one to the front: created now if it was not yet (see unborn). */
    private void toFront(ActivityController<? extends Activity> controller) {
        if (unborn.remove(controller)) {
            controller.setup();
        } else if (!resumed(controller)) {
            controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, boolean under) {
        if (intent.getComponent() == null) {
            // an implicit intent: the app's own activity that takes it, or another app's (not on this phone)
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("!! opens another app: " + intent);
                return;
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        String name = intent.getComponent().getClassName();
        // as the manifest's launch mode asks: an existing singleTask activity comes to the front, those above it
        // finish, and it gets the new intent
        boolean singleTask = false;
        try {
            int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            singleTask = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                    || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        } catch (android.content.pm.PackageManager.NameNotFoundException notInTheManifest) {
        }
        boolean running = stack.stream().anyMatch(c -> c.get().getClass().getName().equals(name));
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0 || singleTask && running) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                boolean same = controller.get().getClass().getName().equals(name);
                if (same && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
                    toFront(controller);
                    controller.newIntent(intent);
                    return;
                }
                if (!controller.get().isFinishing()) {
                    controller.get().finish();
                }
                destroy(controller);
                stack.remove(i);
            }
        }
        // as on a phone, the activity in front is paused before the next one resumes (finishing or not), and
        // stopped after it
        ActivityController<? extends Activity> top = null;
        for (ActivityController<? extends Activity> each : stack) if (!unborn.contains(each)) top = each;
        if (top != null && resumed(top)) {
            top.pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            if (top != null) starters.put(controller.get(), new Object[]{top.get(), intent});
            if (under) {
                unborn.add(controller);
                return;
            }
            controller.setup();
            if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
        } catch (ClassNotFoundException e) {
            System.out.println("!! no activity " + name);
        }
    }

    private void finishedActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                Object[] starter = starters.remove(controller.get());
                if (starter != null) {
                    // as startActivityForResult asks: the starter gets the result (nothing for a plain start)
                    try {
                        shadowOf((Activity) starter[0]).receiveResult((Intent) starter[1],
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                    }
                }
                destroy(controller);
                stack.remove(i);
                changed = true;
            }
        }
        if (changed && !stack.isEmpty()) {
            toFront(stack.get(stack.size() - 1));
        }
    }

    private static boolean resumed(ActivityController<? extends Activity> controller) {
        return !(controller.get() instanceof LifecycleOwner) || ((LifecycleOwner) controller.get()).getLifecycle()
                .getCurrentState() == Lifecycle.State.RESUMED;
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        try {
            lifecycleToDestroyed(controller);
        } finally {
            // as on a phone, the windows the activity opened (dialogs, sheets, popups) go with it
            for (View root : windows()) {
                if (activityOf(root.getContext()) == controller.get()) {
                    controller.get().getWindowManager().removeViewImmediate(root);
                }
            }
        }
    }

    private static Activity activityOf(android.content.Context context) {
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void lifecycleToDestroyed(ActivityController<? extends Activity> controller) {
        try {
            if (controller.get() instanceof LifecycleOwner) {
                Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
                if (state == Lifecycle.State.RESUMED) {
                    controller.pause();
                }
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    controller.stop();
                }
                controller.destroy();
                return;
            }
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already past that state
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The root views of every window on screen, bottom first. */
    private List<View> roots() {
        List<View> out = new ArrayList<>();
        for (View view : windows()) {
            if (view.isShown()) {
                out.add(view);
            }
        }
        // only the front activity's window shows (those under it are stopped), with its dialogs and popups above it
        if (!stack.isEmpty()) {
            Activity activity = stack.get(stack.size() - 1).get();
            View front = activity.getWindow().getDecorView();
            out.removeIf(view -> isActivityWindow(view) ? view != front
                    : activityOf(view.getContext()) != null && activityOf(view.getContext()) != activity);
        }
        out.sort((a, b) -> Boolean.compare(!isActivityWindow(a), !isActivityWindow(b)));
        return out;
    }

    /** The root views of every window the window manager holds. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isActivityWindow(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /** The view with that id name on screen that a touch reaches, top window first; ID#N is the N-th (from 1) of several. */
    private View find(String idName) {
        String[] parts = idName.split("#");
        // text=TEXT: the view showing that text (a view made in code, or a menu item, has no id name)
        String text = parts[0].startsWith("text=") ? parts[0].substring(5) : null;
        int id = text != null ? View.NO_ID : app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        int wanted = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        List<View> found = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), id, found);
            // a modal window (a dialog, a focusable popup) takes the touches meant for the windows under it
            int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
            if ((flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                break;
            }
        }
        found.removeIf(v -> text != null && !(v instanceof TextView && ((TextView) v).getText().toString().equals(text)));
        if (found.size() < wanted) {
            throw new IllegalStateException("no view with id " + idName + " on screen");
        }
        return found.get(wanted - 1);
    }

    private static void collect(View view, int id, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id || id == View.NO_ID) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private void report(String step) {
        System.out.println("== " + step);
        if (stack.isEmpty()) {
            System.out.println("activity: (none: the app has left)");
        } else {
            System.out.println("activity: " + stack.get(stack.size() - 1).get().getClass().getName());
        }
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            List<String> texts = new ArrayList<>();
            texts(roots.get(i), texts);
            String kind = i == 0 ? "screen" : "window " + i + " (dialog or popup)";
            System.out.println(kind + ": " + String.join(" | ", texts));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.add(n)) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            List<String> texts = new ArrayList<>();
            if (toast.getView() != null) {
                texts(toast.getView(), texts);
            } else {
                texts.add(ShadowToast.getTextOfLatestToast());
            }
            System.out.println("toast: " + String.join(" | ", texts));
            ShadowToast.reset();
        }
    }

    private void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString().replace('\n', ' '));
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                out.add("[" + ((EditText) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private void shot(File file) throws IOException {
        List<View> roots = roots();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (root != base && at[0] == 0 && at[1] == 0) {
                // a dialog window that was not placed: centre it as the window manager would
                at[0] = (base.getWidth() - root.getWidth()) / 2;
                at[1] = (base.getHeight() - root.getHeight()) / 2;
                canvas.drawColor(0x66000000);
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
