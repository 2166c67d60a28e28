/*
 * Runs the Android host's part for Robolectric tests through static state, which start() resets at
 * the top of each test. One ServiceController per service class lives in services, and every bind
 * and start reaches that single instance. step() is one round of work: it delivers started intents
 * while skipping those Robolectric lists only for a bind, idles the main looper, and destroys an
 * IntentService once its stopSelf id matches the last start id it was given. until and settle call
 * step in a loop, sleeping 10 ms when a round finds nothing, so worker threads get time to post
 * back.
 */
package com.galtetro.kamela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android does for the app on a device: it runs the app's services (one
 * instance each, bound ones from the start), delivers started-service intents to them, ends an
 * IntentService once it has stopped itself after its last intent, gives MediaPlayer the media's
 * info, and runs the main looper while worker threads run.
 */
final class Host {
    /**
     * The length the host's media framework gives every file; streams have none.
     */
    static final int FILE_MILLIS = 3000;
    /**
     * Controller of the last launched screen; tests pause, stop or destroy the screen through it.
     */
    static ActivityController<Audio408566> controller;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last delivered to each started service, compared below with the id of its
     * stopSelf.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * start() never resets it, so ids keep growing across tests in one JVM.
     */
    private static int startId;
    /**
     * The previous intent taken from the started list. When the same object comes right after it,
     * that is the PLAY bind, which uses the intent object the screen has just started.
     */
    private static Intent lastStarted;
    private static Intent[] bindOnly;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh host: ends the services left from before, clears the app's static state, and
     * creates the bound services with their binders registered.
     */
    static void start() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            try {
                // Destroying an instance that belongs to an earlier application can throw, which
                // is ignored below.
                service.destroy();
            } catch (RuntimeException e) {
                // A service of an earlier test's application; nothing to end.
            }
        }
        services.clear();
        // What they started as they ended belongs to the earlier test.
        shadowOf(app()).clearStartedServices();
        lastStartIds.clear();
        // Clearing the static cacheMaps field makes AudioCacheService build its maps anew, rather
        // than reuse an earlier test's.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        Audio408566_PlaylistManager.setCurrentPlaylist(null);
        // Each start is a new process on a device: no broadcast receivers are left from before.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // A device's shared storage is mounted, and its MediaStore takes the DATA column from an
        // app that targets 28 (Robolectric's refuses it, as Android does for a target of 34).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        // DataSource's private string field is read so that streams can be told apart from files
        // by their location.
        final Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                try {
                    // Any source without "/live" is treated as a file of FILE_MILLIS.
                    if (!((String) source.get(dataSource)).contains("/live")) {
                        return new ShadowMediaPlayer.MediaInfo(FILE_MILLIS, 0);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                // The duration is set to -1 after construction, so a live stream reports no length
                // and the screen shows "0:00" as its total.
                stream.duration = -1;
                return stream;
            }
        });
        // The intents the app binds with: the screen's START and the plain cache intent only bind,
        // and the screen's PLAY is started with the same intent object that it binds with.
        bindOnly = new Intent[]{new Intent("com.galtetro.kamela.audio.action.START", null, app(), AudioService.class),
                new Intent(app(), AudioCacheService.class)};
        // The cache's binder first: the playback service binds the cache when it is created.
        for (Intent bind : new Intent[]{bindOnly[1], bindOnly[0],
                new Intent("com.galtetro.kamela.audio.action.PLAY", null, app(), AudioService.class)}) {
            // Each bind intent is answered with the binder of the host's own instance, so bound
            // clients and later starts reach the same service object.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class)).onBind(bind));
        }
    }

    /**
     * Launches the manifest's launcher activity, with the extras of intent when it is not null,
     * runs it to resumed, and settles.
     */
    @SuppressWarnings("unchecked")
    static Audio408566 launch(Intent intent) throws Exception {
        // The launch intent comes from the manifest, so the test launches whatever activity class
        // the manifest names.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent != null) launch.putExtras(intent);
        Class<? extends Audio408566> type =
                (Class<? extends Audio408566>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume.
        controller = (ActivityController<Audio408566>) Robolectric.buildActivity(type, launch).setup();
        settle();
        return controller.get();
    }

    /**
     * The instance the host runs for the service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<T> service = (ServiceController<T>) services.get(type);
        if (service == null) {
            // The service is created but not started; started commands arrive only through step.
            service = Robolectric.buildService(type, new Intent(app(), type)).create();
            services.put(type, service);
        }
        return service.get();
    }

    /**
     * Ends the instance the host runs for the service class, as a device may at any time.
     */
    static void end(Class<? extends Service> type) {
        // The next call to service() for the class creates a new instance.
        services.remove(type).destroy();
    }

    /**
     * One round of the host's work; true when it found any.
     */
    @SuppressWarnings("unchecked")
    private static boolean step() throws Exception {
        boolean busy = false;
        // Drains every pending started intent in this round.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true) {
            // Robolectric lists bound intents with the started ones; a device starts no service
            // for a bind.
            boolean bound = intent == lastStarted;
            // filterEquals compares action, data, type, class and categories, not extras.
            for (Intent bind : bindOnly) bound |= bind.filterEquals(intent);
            // Recorded even for skipped intents, so the identity check always compares against the
            // previous entry.
            lastStarted = intent;
            if (bound) continue;
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            // The id is stored before startCommand, so a stopSelf issued during the command
            // compares against it.
            lastStartIds.put(service, ++startId);
            ((ServiceController<Service>) services.get(type)).withIntent(intent).startCommand(0, startId);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            busy = true;
        }
        // The controllers are copied to an array because the loop removes entries from the map.
        for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
            Service service = controller.get();
            if (!(service instanceof IntentService) || !lastStartIds.containsKey(service)) continue;
            // An IntentService calls stopSelf with the id of each intent it finishes. A match with
            // the last id delivered means no later intent is waiting.
            if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                // Stopped after its last intent: a device ends it, and the next start makes a new one.
                controller.destroy();
                services.remove(service.getClass());
                lastStartIds.remove(service);
            } else {
                // Still working on a later intent, so the round counts as busy.
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Runs the host until the condition holds; fails after 20 s.
     */
    static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Waited in vain for " + what);
            // Sleeps only after an idle round, giving worker threads time to finish and post.
            if (!step()) Thread.sleep(10);
        }
    }

    /**
     * Runs the host until it has found nothing to do for half a second, 20 s at most.
     */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // Ends after 500 ms without work, or at the deadline. Unlike until, it does not fail at
        // the deadline.
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            if (step()) quietSince = System.currentTimeMillis();
            else Thread.sleep(10);
        }
    }
}
