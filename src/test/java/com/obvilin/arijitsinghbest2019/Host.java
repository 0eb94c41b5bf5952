package com.obvilin.arijitsinghbest2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part for the app under Robolectric, and no more: it opens the launcher
 * activity, creates each service the app starts or binds, delivers its intents, hands its binder to
 * the connection and waits for IntentService and AsyncTask work to finish.
 */
public final class Host {

    /** Media the shadow player cannot prepare: data sources whose text contains one of these. */
    public final Set<String> failingMedia = new HashSet<>();
    public final Application app;
    public ActivityController<Audio576426> controller;
    public Audio576426 activity;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger asyncPending = new AtomicInteger();
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();

    public Host() {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        resetStatics();
        // shared storage is there, as on a device
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            asyncPending.incrementAndGet();
            asyncThreads.execute(() -> {
                try {
                    command.run();
                } finally {
                    asyncPending.decrementAndGet();
                }
            });
        });
        // Every data source plays as a five-second track unless a test marks it as failing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            // DataSource has no toString of its own; its text is the private field dataSource
            String text = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
            for (String bad : failingMedia) {
                if (text.contains(bad)) {
                    return null;
                }
            }
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
    }

    /** Opens the launcher activity that the manifest names, as a tap on the app's icon does. */
    public Audio576426 launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    public Audio576426 launch(Intent intent) {
        bindable(AudioService.class, "com.obvilin.arijitsinghbest2019.audio.action.START",
                "com.obvilin.arijitsinghbest2019.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.obvilin.arijitsinghbest2019.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio576426.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Stops the app as a whole, so that the next launch starts from what is stored. */
    public void restart() {
        if (controller != null) {
            controller.pause().stop().destroy();
            settle();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        settle();
        resetStatics();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        return service == null ? null : (T) service.get();
    }

    /** Runs everything the app has asked for until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStartedServices();
            for (ServiceController<? extends Service> service : services.values()) {
                Looper looper = workerLooper(service.get());
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (asyncPending.get() > 0 && System.currentTimeMillis() < deadline) {
                busy = true;
                sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
            if (!busy && !hasStartedServices()) {
                return;
            }
        }
    }

    /**
     * Delivers what the app has started so far without waiting for background work, so a test can
     * act while a download still runs.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, as a playing track or a blink timer needs. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Lays the screen out so the list's rows exist. */
    public void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View row(int position) {
        layout();
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Builds a row's long-press menu as the system does. */
    public ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the entry with the given title. */
    public boolean chooseContextItem(int position, int titleRes) {
        ContextMenuBuilder menu = contextMenu(position);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Picks an options-menu entry. */
    public void chooseMenuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** What the screen shows: title, one line a row, then the controls. */
    public String screen() {
        layout();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar() != null
                ? activity.getSupportActionBar().getTitle() : activity.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            out.append("row ").append(i).append(": ")
                    .append(holder == null ? "(off screen)" : texts(holder.itemView)).append('\n');
        }
        out.append("track: ").append(text(R.id.track_title)).append('\n');
        out.append("time: ").append(text(R.id.time_current)).append(" / ")
                .append(text(R.id.time_total)).append('\n');
        out.append("play: ").append(shown(R.id.play)).append(", pause: ").append(shown(R.id.pause))
                .append('\n');
        return out.toString();
    }

    public String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    public boolean isShown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String shown(int id) {
        return isShown(id) ? "shown" : "hidden";
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (text.length() > 0) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    /** Draws the screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        layout();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Robolectric keeps one default binder for all bindService calls, so each service's binder is
     * also registered for the intents the app binds it with (action and component).
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> service = controllerFor(type, null);
        Intent intent = new Intent(app, type);
        ComponentName name = new ComponentName(app, type);
        android.os.IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, binder);
        }
    }

    private ServiceController<? extends Service> controllerFor(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        return service;
    }

    private boolean hasStartedServices() {
        return shadowOf(app).peekNextStartedService() != null;
    }

    private boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            deliver(intent);
        }
        // An IntentService that stopped itself is gone, as on a device; the next intent makes a new one.
        for (Class<?> type : new HashSet<>(services.keySet())) {
            Service service = services.get(type).get();
            if (service instanceof IntentService) {
                Looper looper = workerLooper(service);
                if (looper != null) {
                    shadowOf(looper).idle();
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(type).destroy();
                }
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            controllerFor(type, intent).withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Static state outlives a process only in this JVM; a new app process starts without it. */
    private static void resetStatics() {
        setStatic(AudioCacheService.class, "cacheMaps", null);
        setStatic(Audio576426_PlaylistManager.class, "currentPlaylist", null);
        // the support library's singleton would keep the last test's receivers and context
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
